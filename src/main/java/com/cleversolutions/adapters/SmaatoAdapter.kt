/*
 * Plugs the Smaato SDK into the mediation framework. prepareSettings fills appID from the network
 * settings, getVerifyError rejects an empty appID, and initMain starts the SDK with that appID.
 */
package com.cleversolutions.adapters

import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInfo
import com.smaato.sdk.core.Config
import com.smaato.sdk.core.SmaatoSdk
import com.smaato.sdk.core.log.LogLevel
import org.json.JSONException

class SmaatoAdapter : MediationAdapter("Smaato") {
    override fun getAdapterVersion(): String {
        return "22.0.2.0"
    }

    override fun getRequiredVersion(): String = "22.0.2"

    override fun getVersionAndVerify(): String {
        return SmaatoSdk.getVersion()
    }

    /**
     * An empty string means no error was found.
     */
    override fun getVerifyError(): String {
        if (appID.isEmpty()) {
            return "App Id is empty"
        }
        return ""
    }

    override fun initMain() {
        val config = Config.builder()
            .setLogLevel(LogLevel.DEBUG)
            .setHttpsOnly(true)
            .build()
        SmaatoSdk.init(contextService.application, config, appID)
        // Readiness is reported as soon as init returns, without waiting for any SDK callback.
        onInitialized()
    }

    @Throws(JSONException::class)
    override fun prepareSettings(info: MediationInfo) {
        // An appID that is already set is kept, and the settings are then not read.
        if (appID.isEmpty()) {
            val data = info.readSettings()
            appID = data.optString("appId")
        }
    }
}
