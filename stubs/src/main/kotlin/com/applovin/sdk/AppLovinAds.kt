// Stand-in for AppLovin's SDK: direct (non-MAX) ads loaded by zone id, and their listeners. A blank
// zone id, or an SDK not initialized, fails with a code.
package com.applovin.sdk

class AppLovinAdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AppLovinAdSize(320, 50)
        @JvmField val MREC = AppLovinAdSize(300, 250)
        @JvmField val LEADER = AppLovinAdSize(728, 90)
        @JvmField val INTERSTITIAL = AppLovinAdSize(0, 0)
    }
}

class AppLovinAd internal constructor(val zoneId: String, val size: AppLovinAdSize)

object AppLovinErrorCodes {
    const val NO_FILL = 204
    const val SDK_DISABLED = -22
}

interface AppLovinAdLoadListener {
    fun adReceived(ad: AppLovinAd)
    fun failedToReceiveAd(errorCode: Int)
}

interface AppLovinAdDisplayListener {
    fun adDisplayed(ad: AppLovinAd)
    fun adHidden(ad: AppLovinAd)
}

interface AppLovinAdClickListener {
    fun adClicked(ad: AppLovinAd)
}

interface AppLovinAdRewardListener {
    fun userRewardVerified(ad: AppLovinAd)
}

class AppLovinAdService internal constructor(private val sdk: AppLovinSdk) {
    fun loadNextAdForZoneId(zoneId: String, size: AppLovinAdSize, listener: AppLovinAdLoadListener) {
        // Answers at once with no network request, unlike AppLovin's service, which loads
        // asynchronously; any non-blank zone always fills here.
        when {
            !sdk.isInitialized -> listener.failedToReceiveAd(AppLovinErrorCodes.SDK_DISABLED)
            zoneId.isBlank() -> listener.failedToReceiveAd(AppLovinErrorCodes.NO_FILL)
            else -> listener.adReceived(AppLovinAd(zoneId, size))
        }
    }
}
