/*
 * Connects the Smaato SDK to the mediation framework. prepareSettings takes the app ID from the
 * network info when none is set yet, and initMain refuses to start without it. Otherwise initMain
 * starts the SDK with debug logging and HTTPS-only traffic, then leaves the result to be reported
 * later through onInitializeDelayed. The init methods build banner, interstitial and rewarded
 * agents, each from its own placement key in the info.
 */
package com.cleversolutions.adapters.smaato

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.smaato.sdk.core.Config
import com.smaato.sdk.core.SmaatoSdk
import com.smaato.sdk.core.Task
import com.smaato.sdk.core.log.LogLevel

class SmaatoAdapter : MediationAdapter("Smaato"), Task {

    override fun getAdapterVersion(): String = "21.6.3.0"

    override fun getRequiredVersion(): String = ""

    /**
     * An empty app ID is the only condition checked here, and an empty string means the adapter
     * passes.
     */
    override fun getVerifyError(): String {
        if (getAppID().isEmpty()) return "App Id is empty"
        return ""
    }

    override fun getVersionAndVerify(): String {
        return SmaatoSdk.getVersion()
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return SmaatoBannerAgent(info.getString("banner_id", "130626424", null))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return SmaatoInterstitialAgent(info.getString("inter_id", "130626426", null))
    }

    override fun initMain() {
        // This is the same check as in getVerifyError, so an adapter that failed verification also
        // fails here without calling SmaatoSdk.init.
        if (getAppID().isEmpty()) {
            onInitialized(false, "App Id is empty")
            return
        }
        val sdkConfig = Config.builder()
                .setLogLevel(LogLevel.DEBUG)
                .setHttpsOnly(true)
                .build()
        SmaatoSdk.init(getContextService().getApplication(), sdkConfig, getAppID())
        // Success is not reported here at once but deferred through onInitializeDelayed after the
        // SDK call.
        onInitializeDelayed()
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return SmaatoRewardedAgent(info.getString("reward_id", "130626428", null))
    }

    override fun prepareSettings(info: MediationInfo) {
        // An app ID that is already set wins, so repeated calls never overwrite it.
        if (getAppID().isEmpty()) {
            setAppID(info.getString("appId", "", ""))
        }
    }

    override fun start() {
    }

    override fun cancel() {
        // Nothing to cancel
    }
}
