// Stand-in for AppLovin's SDK: the activity, banner view and full-screen players of direct ads. A
// shown ad stands on the stand-in screen, where a user may click and close it.
package com.applovin.adview

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdRewardListener
import standin.showOnScreen

open class AppLovinFullscreenActivity : Activity()

/** Shows the ad it renders once attached to a window. */
class AppLovinAdView(context: Context) : FrameLayout(context) {
    private var ad: AppLovinAd? = null
    var displayListener: AppLovinAdDisplayListener? = null
    var clickListener: AppLovinAdClickListener? = null

    fun renderAd(ad: AppLovinAd) {
        this.ad = ad
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val ad = ad ?: return
        displayListener?.adDisplayed(ad)
        showOnScreen({ clickListener?.adClicked(ad) }, { displayListener?.adHidden(ad) })
    }

    fun destroy() {
        ad = null
    }
}

/** Plays one full-screen ad; a rewarded one rewards the user when closed after watching. */
class AppLovinInterstitialAdDialog internal constructor(private val context: Context) {
    var displayListener: AppLovinAdDisplayListener? = null
    var clickListener: AppLovinAdClickListener? = null
    var rewardListener: AppLovinAdRewardListener? = null

    fun showAndRender(ad: AppLovinAd) {
        displayListener?.adDisplayed(ad)
        showOnScreen({ clickListener?.adClicked(ad) }) {
            rewardListener?.userRewardVerified(ad)
            displayListener?.adHidden(ad)
        }
    }
}

object AppLovinInterstitialAd {
    fun create(context: Context) = AppLovinInterstitialAdDialog(context)
}
