// Stand-in for the host mediation SDK: native ad content that the host renders into its own views.
package com.velvovik.mediation

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.sdk.nativead.NativeAdAssetViews

abstract class MediationNativeAdContent : MediationAdBase() {
    var headline: String? = null
    var body: String? = null
    var advertiser: String? = null
    var callToAction: String? = null
    var starRating: Double? = null
    var iconUri: Uri? = null
    var mediaImageUri: Uri? = null
    var hasAdChoices = false
    var hasVideoContent = false
    var hasMediaContent = false

    /** The host shows no media of its own. */
    open fun createMediaContentView(context: Context): View? = null

    abstract fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    )

    open fun onViewImpression(view: View) {}

    open fun onClick(view: View?) {}

    /** Clicks on these views go to onClick instead of the host. */
    fun overrideClickHandling(views: List<View>) {
        for (view in views) view.setOnClickListener { onClick(it) }
    }

    /** The host counts a rendered view as seen at once. */
    fun overrideImpressionHandling(view: View) {
        onViewImpression(view)
    }
}
