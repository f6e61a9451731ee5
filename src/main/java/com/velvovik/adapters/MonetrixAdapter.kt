/*
 * Connects the RTB mediation flow to the Monetrix SDK for banner, interstitial and rewarded ads.
 * initAds rejects COPPA traffic, sets privacy flags and starts the SDK with this object as the
 * InitListener, whose callbacks report on initRequest. fetchAdBid routes a bid request by format
 * to the matching loadAd. That loadAd builds a Monetrix load for the unit id, starts it with a
 * MonetrixAdLoader as the callback, and returns that same loader. Formats it does not match go to
 * the base RTB adapter.
 */
package com.velvovik.adapters

import com.velvovik.adapters.monetrix.MonetrixAdLoader
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.monetrix.adsdk.Monetrix
import com.monetrix.adsdk.api.AdActivity
import com.monetrix.adsdk.api.InitConfig
import com.monetrix.adsdk.api.banner.BannerAdLoad
import com.monetrix.adsdk.api.banner.BannerAdLoader
import com.monetrix.adsdk.api.interstitial.InstlAdLoad
import com.monetrix.adsdk.api.interstitial.InstlAdLoader
import com.monetrix.adsdk.api.reward.RwdAdLoad
import com.monetrix.adsdk.api.reward.RwdAdLoader

class MonetrixAdapter : MediationRtbAdapter(), Monetrix.InitListener {

    override fun getSDKVersion(): String = Monetrix.getSDKVersionName()

    override fun getAdapterVersion(): String = "1.2.0.3"

    override fun getActivityClass() = AdActivity::class.java

    override fun supportBidding(): Int = 1063

    override fun initAds(request: MediationInitAdRequest) {
        // When the app id is null, init stops before the COPPA check or any SDK call.
        val appID = request.requireAppID() ?: return

        // Only an explicit COPPA true blocks, always with code 2; null or false continues.
        if (request.privacy.isAppliesCOPPA() == true) {
            request.onFailure(AdError(2, "Blocked under COPPA restrictions"))
            return
        }

        val config =
            InitConfig.Builder().setAppId(appID).build()

        // Privacy flags are set before Monetrix.initialize, so they are already in place when the
        // SDK starts.
        onUserPrivacyChanged(request.privacy)
        Monetrix.initialize(request.context, config, this)
    }

    override fun isInitialized(): Boolean {
        return Monetrix.isInitialized()
    }

    override fun onInitSuccess() {
        initRequest.onSuccess()
    }

    override fun onInitFail(code: Int, message: String) {
        // The SDK code is appended to the message; for example, code 5 with message "msg" becomes
        // "msg (MX Code 5)".
        initRequest.onFailure(AdError("$message (MX Code $code)"))
    }

    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        // The flags are applied with the context held by initRequest, not with a context from the
        // privacy object.
        val context = initRequest.context

        privacy.hasConsent(33)?.let { hasConsent ->
            Monetrix.setGDPRFlag(context, hasConsent)
        }

        // The CCPA flag receives the inverse of the opt-out value: true sends false, false sends
        // true, and null sends nothing.
        privacy.isOptOutSaleUS()?.let { doNotSell ->
            Monetrix.setCCPAFlag(context, !doNotSell)
        }
    }

    override fun fetchAdBid(request: MediationAdBidRequest): MediationAdLoader? {
        // Ad-view formats are checked first, then interstitial and rewarded by comparing format
        // values. Each branch casts the request, so the request object must also be of that
        // request type.
        if (request.format.isAdView) {
            return loadAd(request as MediationBannerAdRequest)
        }
        if (request.format.value == AdFormat.INTERSTITIAL.value) {
            return loadAd(request as MediationInterstitialAdRequest)
        }
        if (request.format.value == AdFormat.REWARDED.value) {
            return loadAd(request as MediationRewardedAdRequest)
        }
        return super.fetchAdBid(request)
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        // Banners with adSizeId 3 are left to the base adapter.
        if (request.adSizeId == 3) {
            return super.loadAd(request)
        }

        // The loader serves as both the Monetrix load callback and the returned object, so results
        // arrive on the instance the caller holds. The interstitial and rewarded overloads repeat
        // this pattern.
        val loader = MonetrixAdLoader(request)
        val load =
            BannerAdLoad.Builder().withPlacementId(request.unitId)
                .build()
        val bannerAdLoader =
            BannerAdLoader.Builder()
                .withAdLoadCallback(loader)
                .build()
        bannerAdLoader.loadAd(load)
        return loader
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        val loader = MonetrixAdLoader(request)
        val load =
            InstlAdLoad.Builder().withPlacementId(request.unitId)
                .build()
        val interstitialAdLoader =
            InstlAdLoader.Builder()
                .withAdLoadCallback(loader)
                .build()
        interstitialAdLoader.loadAd(load)
        return loader
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        val loader = MonetrixAdLoader(request)
        val load =
            RwdAdLoad.Builder().withPlacementId(request.unitId)
                .build()
        val rewardAdLoader =
            RwdAdLoader.Builder()
                .withAdLoadCallback(loader)
                .build()
        rewardAdLoader.loadAd(load)
        return loader
    }
}
