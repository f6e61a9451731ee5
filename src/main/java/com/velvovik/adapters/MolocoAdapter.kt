/*
 * Connects the mediation framework to the Moloco SDK for loads that come with a bid response.
 * initAds starts the SDK with the app id and a shared MediationInfo. Its callback goes to
 * handleInitStatus, which applies privacy and reports success, or else fails with code 7.
 * collectSignals refreshes privacy, asks Moloco for a bid token and hands the result to
 * handleBidToken. Each loadAd overload needs the request's bidResponse through requireBidResponse
 * and passes it, with the same mediationInfo, to a format-specific Moloco ad class.
 */
package com.velvovik.adapters

import com.velvovik.adapters.moloco.MolocoBannerAd
import com.velvovik.adapters.moloco.MolocoInterstitialAd
import com.velvovik.adapters.moloco.MolocoNativeAdLoader
import com.velvovik.adapters.moloco.MolocoRewardedAd
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError
import com.moloco.sdk.BuildConfig
import com.moloco.sdk.publisher.FullscreenAdActivity
import com.moloco.sdk.publisher.Initialization
import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.MolocoInitStatus
import com.moloco.sdk.publisher.init.MolocoInitParams
import com.moloco.sdk.publisher.privacy.MolocoPrivacy

class MolocoAdapter : MediationAdapterBase() {

    /**
     * A single MediationInfo named "MAX" is shared by init, bid tokens and every ad, so all of
     * these calls send the same mediation name.
     */
    private val mediationInfo = MediationInfo("MAX")

    /**
     * Reads SDK_VERSION_NAME from the Moloco BuildConfig through getConstValue instead of
     * returning a fixed string.
     */
    override fun getSDKVersion(): String =
        getConstValue(BuildConfig::class.java, "SDK_VERSION_NAME")

    override fun getAdapterVersion(): String = "4.9.0.0"

    override fun getMinSDKVersion(): String = "4.9.0"

    override fun getActivityClass(): Class<*> = FullscreenAdActivity::class.java

    override fun supportBidding(): Int = 14383

    override fun initAds(request: MediationInitAdRequest) {
        // When requireAppID gives null, init stops here and Moloco is never called.
        val appKey = request.requireAppID() ?: return
        val params = MolocoInitParams(request.context, appKey, mediationInfo)
        // The callback passes this adapter to handleInitStatus, so privacy is pushed only after a
        // successful init.
        Moloco.initialize(params) { status ->
            handleInitStatus(this, request, status)
        }
    }

    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        // Builds a new PrivacySettings on every call from consent, COPPA and US opt-out, passing
        // each value as the privacy object returns it, nulls included.
        MolocoPrivacy.setPrivacy(
            MolocoPrivacy.PrivacySettings(
                privacy.hasConsent(76),
                privacy.isAppliesCOPPA(),
                privacy.isOptOutSaleUS()
            )
        )
    }

    override fun collectSignals(request: MediationAdSignalRequest) {
        // Privacy is applied first, so the token request runs with the current settings already in
        // place.
        onUserPrivacyChanged(request.privacy)
        Moloco.getBidToken(mediationInfo, request.context) { token, error ->
            handleBidToken(request, token, error)
        }
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        // Banners with adSizeId 3 go to the base adapter; all other sizes need a bid response.
        if (request.adSizeId == 3) {
            return super.loadAd(request)
        }
        val bidResponse = requireBidResponse(request) ?: return null
        return MolocoBannerAd(request, mediationInfo, bidResponse)
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        val bidResponse = requireBidResponse(request) ?: return null
        return MolocoInterstitialAd(request, mediationInfo, bidResponse)
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        val bidResponse = requireBidResponse(request) ?: return null
        return MolocoRewardedAd(request, mediationInfo, bidResponse)
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        val bidResponse = requireBidResponse(request) ?: return null
        return MolocoNativeAdLoader(request, mediationInfo, bidResponse)
    }

    /**
     * Returns the bid response when there is one. Otherwise it reports code 10 and returns null,
     * so a load without a bid response fails at once and no Moloco ad is created.
     */
    private fun requireBidResponse(request: MediationAdUnitRequest): String? {
        return request.bidResponse ?: run {
            request.onFailure(AdError(10, "Moloco supports bidding load only"))
            return null
        }
    }

    companion object {
        private fun handleBidToken(
            request: MediationAdSignalRequest,
            token: String,
            error: MolocoAdError.ErrorType?
        ) {
            // A non-null error type takes precedence even when a token was also given, and its
            // description becomes the failure message.
            if (error != null) {
                request.onFailure(AdError(error.description))
            } else {
                request.onSuccess(token)
            }
        }

        private fun handleInitStatus(
            adapter: MolocoAdapter,
            request: MediationInitAdRequest,
            status: MolocoInitStatus
        ) {
            // Any status other than SUCCESS fails init with code 7 and the SDK's own description.
            when (status.initialization) {
                Initialization.SUCCESS -> {
                    adapter.onUserPrivacyChanged(request.privacy)
                    request.onSuccess()
                }
                else -> request.onFailure(
                    AdError(7, status.description)
                )
            }
        }
    }
}
