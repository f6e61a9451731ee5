/*
 * Adapts a Moloco banner to the mediation banner interface. Construction picks a create call by
 * request.adSizeId, and the creation callback keeps the banner and starts loading it with the bid
 * response. The load result is reported once through the request, which is then cleared.
 * createView hands out the loaded banner and records the listener that click, hide and show
 * callbacks forward to. The nullable request also marks liveness: destroy clears it, so a banner
 * created afterwards is destroyed instead of loaded.
 */
package com.velvovik.adapters.moloco

import android.view.View

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.MolocoAdError.AdCreateError

internal class MolocoBannerAd(
    request: MediationBannerAdRequest,
    mediationInfo: MediationInfo,
    private val bidResponse: String
) : MediationAdBase(), MediationBannerAd, MediationAdLoader,
    AdLoad.Listener, BannerAdShowListener {

    /**
     * Nullable so it can be cleared after the first result or on destroy, which keeps the request
     * from being completed more than once.
     */
    private var request: MediationBannerAdRequest? = request

    private var banner: Banner? = null

    init {
        // Value 1 creates a tablet banner, 2 an MREC, and any other value a standard banner; all
        // three end in onBannerCreated with the original request.
        when (request.adSizeId) {
            1 -> Moloco.createBannerTablet(
                mediationInfo, request.unitId, null
            ) { ad, e ->
                onBannerCreated(ad, request, e)
            }

            2 -> Moloco.createMREC(
                mediationInfo, request.unitId, null
            ) { ad, e ->
                onBannerCreated(ad, request, e)
            }

            else -> Moloco.createBanner(
                mediationInfo, request.unitId, null
            ) { ad, e ->
                onBannerCreated(ad, request, e)
            }
        }
    }

    private fun onBannerCreated(
        ad: Banner?,
        request: MediationBannerAdRequest,
        e: AdCreateError?
    ) {
        // A null ad fails the request with the mapped creation error, unless destroy has already
        // cleared the request.
        if (ad == null) {
            this.request?.onFailure(e.toCreateAdError())
            this.request = null
        } else if (this.request == null) {
            // Destroyed before creation finished: the late banner is released, not kept or loaded.
            ad.destroy()
        } else {
            banner = ad
            // Layout params come from the parameter request, so they do not depend on the nullable
            // field.
            ad.setLayoutParams(request.createAdLayout())
            ad.setAdShowListener(this)
            ad.load(bidResponse, this)
        }
    }

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        this.listener = listener
        // Valid only once creation has stored a banner; before that, or after destroy, this throws
        // instead of returning a view.
        return banner ?: throw NullPointerException("Moloco banner is not loaded")
    }

    override fun destroy() {
        // Clearing request here is what makes a creation callback arriving later destroy its
        // banner.
        super.destroy()
        request = null
        banner?.destroy()
        banner = null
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
}
