// Stand-in for the host mediation SDK: the request objects it hands an adapter. Each hands its one
// result on to the host's callback.
package com.velvovik.mediation.core

import android.content.Context
import android.view.ViewGroup
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSize

open class MediationParameters(private val parameters: Map<String, String?>) {
    val parameterKeys: Set<String> get() = parameters.keys
    fun getStrParameter(key: String): String? = parameters[key]
    fun getIntParameter(key: String, defaultValue: Int): Int =
        parameters[key]?.toIntOrNull() ?: defaultValue
}

/** One of the app's mediation units, as configured for this network. */
class MediationUnitConfig(val unitLabel: String, parameters: Map<String, String?>) :
    MediationParameters(parameters)

open class MediationRequest(
    val context: Context,
    val privacy: MediationUserPrivacy,
    parameters: Map<String, String?> = emptyMap()
) : MediationParameters(parameters) {
    /** Gets the result (or null) and the error (or null). */
    var callback: ((Any?, AdError?) -> Unit)? = null

    fun onFailure(error: AdError) {
        callback?.invoke(null, error)
    }

    protected fun success(result: Any?) {
        callback?.invoke(result, null)
    }
}

class MediationInitAdRequest(
    context: Context,
    privacy: MediationUserPrivacy,
    val appID: String,
    val configurations: List<MediationUnitConfig> = emptyList(),
    parameters: Map<String, String?> = emptyMap(),
    val isTestRequest: Boolean = false,
    val isDebugLogsEnabled: Boolean = false
) : MediationRequest(context, privacy, parameters) {
    /** The app id, or null after reporting the failure when it is empty. */
    fun requireAppID(): String? {
        if (appID.isEmpty()) {
            onFailure(AdError(10, "App Id is empty"))
            return null
        }
        return appID
    }

    fun onSuccess() = success(null)
}

class MediationAdSignalRequest(context: Context, privacy: MediationUserPrivacy) :
    MediationRequest(context, privacy) {
    fun onSuccess(token: String) = success(token)
}

interface MediationAdBidRequest {
    val format: AdFormat
    fun onFailure(error: AdError)
}

open class MediationAdUnitRequest(
    override val format: AdFormat,
    context: Context,
    privacy: MediationUserPrivacy,
    val unitId: String,
    val unitLabel: String,
    val bidResponse: String?
) : MediationRequest(context, privacy), MediationAdBidRequest {
    fun onSuccess(ad: MediationAdBase) = success(ad)
}

class MediationBannerAdRequest(
    context: Context, privacy: MediationUserPrivacy, unitId: String,
    unitLabel: String = "", bidResponse: String? = null,
    val adSizeId: Int = 0, val adSize: AdSize = AdSize(320, 50, false)
) : MediationAdUnitRequest(AdFormat.BANNER, context, privacy, unitId, unitLabel, bidResponse) {
    fun createAdLayout(): ViewGroup.LayoutParams {
        val density = context.resources.displayMetrics.density
        return ViewGroup.LayoutParams((adSize.width * density).toInt(), (adSize.height * density).toInt())
    }
}

class MediationInterstitialAdRequest(
    context: Context, privacy: MediationUserPrivacy, unitId: String,
    unitLabel: String = "", bidResponse: String? = null
) : MediationAdUnitRequest(AdFormat.INTERSTITIAL, context, privacy, unitId, unitLabel, bidResponse)

class MediationRewardedAdRequest(
    context: Context, privacy: MediationUserPrivacy, unitId: String,
    unitLabel: String = "", bidResponse: String? = null
) : MediationAdUnitRequest(AdFormat.REWARDED, context, privacy, unitId, unitLabel, bidResponse)

class MediationAppOpenAdRequest(
    context: Context, privacy: MediationUserPrivacy, unitId: String,
    unitLabel: String = "", bidResponse: String? = null
) : MediationAdUnitRequest(AdFormat.APP_OPEN, context, privacy, unitId, unitLabel, bidResponse)

class MediationNativeAdRequest(
    context: Context, privacy: MediationUserPrivacy, unitId: String,
    unitLabel: String = "", bidResponse: String? = null
) : MediationAdUnitRequest(AdFormat.NATIVE, context, privacy, unitId, unitLabel, bidResponse)
