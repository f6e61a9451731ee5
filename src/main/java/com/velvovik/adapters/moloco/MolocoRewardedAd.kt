/*
 * Wraps a Moloco rewarded interstitial as a full-screen mediation ad. The constructor asks Moloco
 * to create it, the creation callback keeps and loads it, and the first load result settles the
 * request before it is cleared. showScreen stores the listener and shows only a loaded ad,
 * otherwise reporting NOT_READY. destroy clears the request, so an ad created afterwards is
 * released rather than loaded.
 */
package com.velvovik.adapters.moloco

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationSingleAdBase
import com.cleversolutions.ads.AdError
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.MolocoAdError.AdCreateError
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener

internal class MolocoRewardedAd(
    request: MediationRewardedAdRequest,
    mediationInfo: MediationInfo,
    private val bidResponse: String
) : MediationSingleAdBase(), MediationScreenAd, AdLoad.Listener, RewardedInterstitialAdShowListener {

    private var request: MediationRewardedAdRequest? = request

    private var rewardedAd: RewardedInterstitialAd? = null
    /**
     * Set on the first reward callback and never reset in this class, so each instance reports at
     * most one reward.
     */
    private var rewardGranted = false

    init {
        // The function reference runs the creation result on this instance, with whatever ad and
        // error Moloco supplies.
        Moloco.createRewardedInterstitial(
            mediationInfo,
            request.unitId,
            null,
            ::onRewardedAdCreated
        )
    }

    private fun onRewardedAdCreated(
        ad: RewardedInterstitialAd?,
        e: AdCreateError?
    ) {
        // If destroy already ran, request is null and this failure reaches no one.
        if (ad == null) {
            request?.onFailure(e.toCreateAdError())
            request = null
        } else if (request == null) {
            // Destroyed before creation finished: the late ad is released, not kept or loaded.
            ad.destroy()
        } else {
            rewardedAd = ad
            ad.load(bidResponse, this)
        }
    }

    override fun destroy() {
        super.destroy()
        request = null
        rewardedAd?.destroy()
        rewardedAd = null
    }

    override fun onAdClicked(molocoAd: MolocoAd) {
        listener?.onAdClicked(this)
    }

    override fun onAdHidden(molocoAd: MolocoAd) {
        listener?.onAdDismissed(this)
    }

    override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
        request?.onFailure(molocoAdError.toAdError())
        request = null
    }

    override fun onAdLoadSuccess(molocoAd: MolocoAd) {
        request?.onSuccess(this)
        request = null
    }

    override fun onAdShowFailed(molocoAdError: MolocoAdError) {
        listener?.onAdFailedToShow(this, molocoAdError.toAdError())
    }

    override fun onAdShowSuccess(molocoAd: MolocoAd) {
        listener?.onAdImpression(this)
    }

    /**
     * Start and completion raise no mediation event; only onUserRewarded reports the reward.
     */
    override fun onRewardedVideoCompleted(molocoAd: MolocoAd) {
    }

    override fun onRewardedVideoStarted(molocoAd: MolocoAd) {
    }

    override fun onUserRewarded(molocoAd: MolocoAd) {
        if (rewardGranted) return
        rewardGranted = true
        listener?.onUserEarnedReward(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        this.listener = listener
        val ad = rewardedAd
        // The ad exists from creation onward, before loading finishes, so presence alone is not
        // enough and isLoaded is checked too.
        if (ad != null && ad.isLoaded()) {
            ad.show(this)
        } else {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        }
    }
}
