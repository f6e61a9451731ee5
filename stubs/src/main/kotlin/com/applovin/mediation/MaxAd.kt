// Stand-in for AppLovin MAX (an ad service, not rebuilt; no network): formats, ads, errors and the
// listener of MAX ads.
package com.applovin.mediation

import android.content.Context
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.sdk.AppLovinErrorCodes
import com.applovin.sdk.AppLovinSdk

enum class MaxAdFormat { BANNER, LEADER, MREC, INTERSTITIAL, APP_OPEN, REWARDED, NATIVE }

class MaxAd internal constructor(val adUnitId: String, val format: MaxAdFormat, val nativeAd: MaxNativeAd? = null)

class MaxError internal constructor(val code: Int, val message: String)

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
    fun onAdClicked(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd)
}

/** Why a MAX ad of this unit cannot load, or null: it needs an initialized SDK and a unit id. */
internal fun maxLoadError(context: Context, adUnitId: String): MaxError? = when {
    !AppLovinSdk.getInstance(context).isInitialized -> MaxError(AppLovinErrorCodes.SDK_DISABLED, "SDK is not initialized")
    adUnitId.isBlank() -> MaxError(AppLovinErrorCodes.NO_FILL, "No fill")
    else -> null
}
