/*
 * Exposes the assets of a loaded Moloco native ad to the mediation layer, using Moloco's own media
 * view when one is supplied and the base class's view otherwise. Impressions and clicks seen on
 * the rendered view go to the Moloco ad. The loader relays Moloco's interaction callbacks to the
 * listener stored here.
 */
package com.velvovik.adapters.moloco

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.moloco.sdk.publisher.NativeAd

internal class MolocoNativeAdContent(
    private val nativeAd: NativeAd,
    private val assets: NativeAd.Assets
) : MediationNativeAdContent() {

    private var mediaView: View? = assets.mediaView

    init {
        headline = assets.title
        body = assets.description
        advertiser = assets.sponsorText
        callToAction = assets.callToActionText
        starRating = assets.rating?.toDouble()
        iconUri = assets.iconUri
        mediaImageUri = assets.mainImageUri
        hasAdChoices = false
        // A supplied Moloco media view is treated as video; media content needs either that view
        // or a main image URI.
        hasVideoContent = mediaView != null
        hasMediaContent = mediaView != null || mediaImageUri != null
    }

    override fun createMediaContentView(context: Context): View? {
        // Provide already created Moloco media view when available.
        return mediaView ?: super.createMediaContentView(context)
    }

    override fun destroy() {
        super.destroy()
        mediaView = null
        nativeAd.destroy()
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        // Stored so the loader's interaction callbacks can reach it.
        this.listener = listener
        // onViewImpression and onClick below pass each detected event on to the Moloco ad.
        overrideClickHandling(assets.clickableViews)
        overrideImpressionHandling(view)
    }

    override fun onViewImpression(view: View) {
        nativeAd.handleImpression()
    }

    override fun onClick(view: View?) {
        nativeAd.handleGeneralAdClick()
    }

}
