// Stand-in for AppLovin MAX: native ads and their loader. The assets name the unit they came from.
package com.applovin.mediation.nativeAds

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxError
import com.applovin.mediation.maxLoadError

class MaxNativeAd internal constructor(
    val title: String,
    val body: String,
    val advertiser: String,
    val callToAction: String,
    val starRating: Double?,
    internal val onClick: () -> Unit
) {
    /** Clicks on these views count as the ad's clicks. */
    fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        for (view in clickableViews) view.setOnClickListener { onClick() }
        return true
    }
}

abstract class MaxNativeAdListener {
    open fun onNativeAdLoaded(ad: MaxAd) {}
    open fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {}
    open fun onNativeAdClicked(ad: MaxAd) {}
}

class MaxNativeAdLoader(val adUnitId: String, private val context: Context) {
    private var listener: MaxNativeAdListener? = null

    fun setNativeAdListener(listener: MaxNativeAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
        val error = maxLoadError(context, adUnitId)
        if (error != null) return listener?.onNativeAdLoadFailed(adUnitId, error) ?: Unit
        lateinit var ad: MaxAd
        // The assets are fixed strings here, unlike AppLovin's loader, which fills them from the
        // served ad.
        val native = MaxNativeAd("Ad of $adUnitId", "Native ad", "AppLovin", "Open", null) {
            listener?.onNativeAdClicked(ad)
        }
        ad = MaxAd(adUnitId, MaxAdFormat.NATIVE, native)
        listener?.onNativeAdLoaded(ad)
    }

    /**
     * Empty in this stub; AppLovin's loader frees the ad.
     */
    fun destroy(ad: MaxAd) {}
}
