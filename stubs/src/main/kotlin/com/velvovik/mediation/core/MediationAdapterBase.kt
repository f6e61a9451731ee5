// Stand-in for the host mediation SDK: the adapter base of the request-driven flow, with only the
// members the adapters use. What an adapter does not take fails its request here.
package com.velvovik.mediation.core

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationUserPrivacy

open class MediationAdapterBase {
    /** Set by the host before initAds. */
    lateinit var initRequest: MediationInitAdRequest

    /** The app's metadata, by key. */
    val metaData = HashMap<String, String>()

    open fun getSDKVersion(): String = ""
    open fun getAdapterVersion(): String = ""
    open fun getMinSDKVersion(): String = ""
    open fun getActivityClass(): Class<*>? = null
    open fun supportBidding(): Int = 0
    open fun isInitialized(): Boolean = false
    open fun initAds(request: MediationInitAdRequest) = request.onSuccess()
    open fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {}
    open fun onMuteAdSoundsChanged(muted: Boolean) {}
    open fun collectSignals(request: MediationAdSignalRequest) = request.onFailure(notSupported())
    open fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? = notSupported(request)
    open fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? = notSupported(request)
    open fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? = notSupported(request)
    open fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? = notSupported(request)
    open fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? = notSupported(request)

    fun getMetaData(key: String): String? = metaData[key]

    /** A public static constant's value, read by reflection. */
    fun getConstValue(type: Class<*>, name: String): String = type.getField(name).get(null).toString()

    protected fun notSupported(request: MediationAdBidRequest): MediationAdLoader? {
        request.onFailure(notSupported())
        return null
    }

    private fun notSupported() = AdError(0, "Not supported by ${javaClass.simpleName}")
}

open class MediationRtbAdapter : MediationAdapterBase() {
    open fun fetchAdBid(request: MediationAdBidRequest): MediationAdLoader? = notSupported(request)
}
