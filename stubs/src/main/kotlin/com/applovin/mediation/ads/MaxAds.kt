// Stand-in for AppLovin MAX: banner views and full-screen ads. A load needs an initialized SDK and
// a unit id that is not blank; a shown ad stands on the stand-in screen, where a user may click and
// close it.
package com.applovin.mediation.ads

import android.content.Context
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.maxLoadError
import com.applovin.mediation.MaxRewardedAdListener
import standin.showOnScreen

/** Loads a MAX ad of this unit; the ad, or null after reporting the failure. */
internal fun loadMax(context: Context, adUnitId: String, format: MaxAdFormat, listener: MaxAdListener?): MaxAd? {
    val error = maxLoadError(context, adUnitId)
    if (error != null) {
        listener?.onAdLoadFailed(adUnitId, error)
        return null
    }
    return MaxAd(adUnitId, format).also { listener?.onAdLoaded(it) }
}

/** Displays once loaded and attached to a window. */
class MaxAdView(val adUnitId: String, val adFormat: MaxAdFormat, context: Context) : FrameLayout(context) {
    private var listener: MaxAdListener? = null
    private var ad: MaxAd? = null

    fun setListener(listener: MaxAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
        ad = loadMax(context, adUnitId, adFormat, listener)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val ad = ad ?: return
        listener?.onAdDisplayed(ad)
        showOnScreen({ listener?.onAdClicked(ad) }, { listener?.onAdHidden(ad) })
    }

    fun destroy() {
        ad = null
        listener = null
    }
}

abstract class MaxFullscreenAd internal constructor(
    val adUnitId: String,
    private val format: MaxAdFormat,
    private val context: Context
) {
    private var adListener: MaxAdListener? = null
    private var ad: MaxAd? = null

    val isReady: Boolean get() = ad != null

    fun setListener(listener: MaxAdListener?) {
        adListener = listener
    }

    fun loadAd() {
        ad = loadMax(context, adUnitId, format, adListener)
    }

    /** Plays the loaded ad once. */
    fun showAd() {
        val ad = ad ?: return
        this.ad = null
        adListener?.onAdDisplayed(ad)
        showOnScreen({ adListener?.onAdClicked(ad) }) {
            (adListener as? MaxRewardedAdListener)?.onUserRewarded(ad)
            adListener?.onAdHidden(ad)
        }
    }

    fun destroy() {
        ad = null
        adListener = null
    }
}

class MaxInterstitialAd(adUnitId: String, context: Context) :
    MaxFullscreenAd(adUnitId, MaxAdFormat.INTERSTITIAL, context)

class MaxAppOpenAd(adUnitId: String, context: Context) :
    MaxFullscreenAd(adUnitId, MaxAdFormat.APP_OPEN, context)

class MaxRewardedAd private constructor(adUnitId: String, context: Context) :
    MaxFullscreenAd(adUnitId, MaxAdFormat.REWARDED, context) {
    companion object {
        fun getInstance(adUnitId: String, context: Context) = MaxRewardedAd(adUnitId, context)
    }
}
