// Stand-in for Moloco's SDK (an ad service, not rebuilt; no network): init, bid tokens and ad
// creation. It answers from its input: a blank app key, unit id or bid response fails.
package com.moloco.sdk.publisher

import android.content.Context
import com.moloco.sdk.publisher.MolocoAdError.AdCreateError
import com.moloco.sdk.publisher.MolocoAdError.ErrorType
import com.moloco.sdk.publisher.init.MolocoInitParams
import com.moloco.sdk.publisher.privacy.MolocoPrivacy

class MediationInfo(val name: String)

enum class Initialization { SUCCESS, FAILURE }

class MolocoInitStatus(val initialization: Initialization, val description: String)

object Moloco {
    private var params: MolocoInitParams? = null

    fun initialize(params: MolocoInitParams, listener: (MolocoInitStatus) -> Unit) {
        // Any non-blank key succeeds here, even a wrong one, whereas the Moloco SDK checks the key
        // with its servers during init and fails on one they reject.
        if (params.appKey.isBlank()) {
            this.params = null
            listener(MolocoInitStatus(Initialization.FAILURE, "App key is blank"))
        } else {
            this.params = params
            listener(MolocoInitStatus(Initialization.SUCCESS, "Initialized"))
        }
    }

    /** The token carries the app, the mediator and the privacy settings in force. */
    fun getBidToken(
        mediationInfo: MediationInfo,
        context: Context,
        listener: (String, ErrorType?) -> Unit
    ) {
        val params = params
        if (params == null) listener("", ErrorType.SDK_INIT_ERROR)
        else listener("${params.appKey}|${mediationInfo.name}|${MolocoPrivacy.privacySettings}", null)
    }

    fun createBanner(info: MediationInfo, adUnitId: String, watermarkString: String?, callback: (Banner?, AdCreateError?) -> Unit) =
        create(adUnitId, callback) { Banner(it, adUnitId, 320, 50) }

    fun createBannerTablet(info: MediationInfo, adUnitId: String, watermarkString: String?, callback: (Banner?, AdCreateError?) -> Unit) =
        create(adUnitId, callback) { Banner(it, adUnitId, 728, 90) }

    fun createMREC(info: MediationInfo, adUnitId: String, watermarkString: String?, callback: (Banner?, AdCreateError?) -> Unit) =
        create(adUnitId, callback) { Banner(it, adUnitId, 300, 250) }

    fun createInterstitial(info: MediationInfo, adUnitId: String, watermarkString: String?, callback: (InterstitialAd?, AdCreateError?) -> Unit) =
        create(adUnitId, callback) { InterstitialAd(adUnitId) }

    fun createRewardedInterstitial(info: MediationInfo, adUnitId: String, watermarkString: String?, callback: (RewardedInterstitialAd?, AdCreateError?) -> Unit) =
        create(adUnitId, callback) { RewardedInterstitialAd(adUnitId) }

    fun createNativeAd(info: MediationInfo, adUnitId: String, watermarkString: String?, callback: (NativeAd?, AdCreateError?) -> Unit) =
        create(adUnitId, callback) { NativeAd(it, adUnitId) }

    private fun <T> create(adUnitId: String, callback: (T?, AdCreateError?) -> Unit, make: (Context) -> T) {
        val params = params
        when {
            params == null -> callback(null, AdCreateError.SDK_INIT_WAS_NOT_COMPLETED)
            adUnitId.isBlank() -> callback(null, AdCreateError.UNABLE_TO_CREATE_AD)
            else -> callback(make(params.appContext), null)
        }
    }
}
