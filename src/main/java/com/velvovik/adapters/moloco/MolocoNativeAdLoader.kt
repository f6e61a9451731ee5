/*
 * Creates a Moloco native ad from the constructor, loads it with the bid response and, on success,
 * wraps its assets in a MolocoNativeAdContent that it hands to the request. Every outcome clears
 * the request, so the request hears back at most once. The loader stays the ad's interaction
 * listener and passes impressions and clicks to the content's listener. It does nothing until the
 * content exists and has a listener.
 */
package com.velvovik.adapters.moloco

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.cleversolutions.ads.AdError
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAd

internal class MolocoNativeAdLoader(
    request: MediationNativeAdRequest,
    mediationInfo: MediationInfo,
    private val bidResponse: String
) : MediationAdLoader, AdLoad.Listener, NativeAd.InteractionListener {

    private var request: MediationNativeAdRequest? = request
    private var nativeAd: NativeAd? = null
    private var content: MolocoNativeAdContent? = null

    private fun onNativeAdCreated(
        ad: NativeAd?,
        createError: MolocoAdError.AdCreateError?
    ) {
        // Creation failed, so there is nothing to load and the request fails.
        if (ad == null) {
            request?.onFailure(createError.toCreateAdError())
            this.request = null
            return
        }

        nativeAd = ad
        // Set before load so interaction callbacks reach this loader for as long as the ad exists.
        ad.setInteractionListener(this)
        ad.load(bidResponse, this)
    }

    /** AdLoad.Listener */
    override fun onAdLoadSuccess(molocoAd: MolocoAd) {
        // Ignores a load result that arrives after the request was already completed.
        val request = request ?: return
        val nativeAd = nativeAd
        if (nativeAd == null) {
            request.onFailure(AdError(0, "Moloco native ad is null"))
            this.request = null
            return
        }

        val assets = nativeAd.assets
        // Missing assets fail with code 10 instead of producing empty content.
        if (assets == null) {
            request.onFailure(
                AdError(10, "Moloco native assets are null")
            )
            this.request = null
            return
        }

        val content = MolocoNativeAdContent(nativeAd, assets)
        // Kept so the interaction callbacks below can find the content's listener.
        this.content = content
        request.onSuccess(content)
        this.request = null
    }

    override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
        request?.onFailure(molocoAdError.toAdError())
        request = null
    }

    /** NativeAd.InteractionListener */
    override fun onImpressionHandled() {
        // The ?. chain stops unless content has been built and rendered with a listener.
        content?.listener?.onAdImpression(content!!)
    }

    override fun onGeneralClickHandled() {
        content?.listener?.onAdClicked(content!!)
    }

    /**
     * Placed after the properties so request and nativeAd are already set if the creation callback
     * runs synchronously.
     */
    init {
        Moloco.createNativeAd(
            mediationInfo,
            request.unitId,
            null,
        ) { ad, createError ->
            onNativeAdCreated(ad, createError)
        }
    }

}
