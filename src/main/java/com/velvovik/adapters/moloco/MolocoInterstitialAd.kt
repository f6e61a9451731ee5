/*
 * Creates a Moloco interstitial asynchronously, starting from the constructor, and loads it with
 * the given bid response once it exists. The load result goes to the mediation request at most
 * once, and the request is cleared after each report. showScreen stores the listener and shows the
 * ad only once it has loaded; the show callbacks pass impression, failure, click and dismissal on
 * to that listener. destroy clears the request, and that tells a creation callback that arrives
 * later to release the new ad.
 */
package com.velvovik.adapters.moloco

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationSingleAdBase
import com.cleversolutions.ads.AdError
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.InterstitialAdShowListener
import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

internal class MolocoInterstitialAd(
    request: MediationInterstitialAdRequest,
    mediationInfo: MediationInfo,
    private val bidResponse: String
) : MediationSingleAdBase(), MediationScreenAd,
    AdLoad.Listener, InterstitialAdShowListener {

    private var request: MediationInterstitialAdRequest? = request
    private var interstitialAd: InterstitialAd? = null

    private fun onInterstitialCreated(
        ad: InterstitialAd?,
        createError: MolocoAdError.AdCreateError?
    ) {
        if (ad == null) {
            request?.onFailure(createError.toCreateAdError())
            this.request = null
            return
        }
        if (request == null) {
            // Destroyed before creation finished: the late ad is released, not kept or loaded.
            ad.destroy()
            return
        }

        interstitialAd = ad
        // The result comes back through this object's AdLoad.Listener methods.
        ad.load(bidResponse, this)
    }

    override fun destroy() {
        super.destroy()
        // A null request here is what onInterstitialCreated checks before it discards an ad that
        // arrives late.
        request = null
        interstitialAd?.destroy()
        interstitialAd = null
    }

    override fun showScreen(listener: MediationAdListener) {
        this.listener = listener
        val ad = interstitialAd
        // Fails at once with NOT_READY if creation or loading has not finished, or after destroy.
        if (ad == null || !ad.isLoaded) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }
        ad.show(this)
    }

    /** InterstitialAdShowListener */
    override fun onAdShowSuccess(molocoAd: MolocoAd) {
        listener?.onAdImpression(this)
    }

    override fun onAdShowFailed(molocoAdError: MolocoAdError) {
        listener?.onAdFailedToShow(this, molocoAdError.toAdError())
    }

    override fun onAdClicked(molocoAd: MolocoAd) {
        listener?.onAdClicked(this)
    }

    override fun onAdHidden(molocoAd: MolocoAd) {
        listener?.onAdDismissed(this)
    }

    /** AdLoad.Listener */
    override fun onAdLoadSuccess(molocoAd: MolocoAd) {
        // Clearing the request keeps any later load callback from reporting again.
        request?.onSuccess(this)
        request = null
    }

    override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
        request?.onFailure(molocoAdError.toAdError())
        request = null
    }

    /**
     * Declared after the properties because Kotlin runs initializers in textual order, so request
     * and interstitialAd are already set even if the callback arrives synchronously.
     */
    init {
        Moloco.createInterstitial(
            mediationInfo,
            request.unitId,
            null
        ) { ad, createError ->
            onInterstitialCreated(ad, createError)
        }
    }

}
