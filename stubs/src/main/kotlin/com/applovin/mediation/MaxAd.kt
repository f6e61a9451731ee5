// Stand-in for AppLovin MAX (an ad service, not rebuilt; no network): formats, ads, errors and the
// listener of MAX ads.
package com.applovin.mediation

import com.applovin.mediation.nativeAds.MaxNativeAd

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
