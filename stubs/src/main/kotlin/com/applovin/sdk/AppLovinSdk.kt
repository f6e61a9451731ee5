// Stand-in for AppLovin's SDK (an ad service, not rebuilt; no network): the SDK instance, its
// settings, init configuration and privacy settings. It records what it is given, so that it can
// be read back.
package com.applovin.sdk

import android.content.Context

class AppLovinSdk private constructor(private val appContext: Context) {
    val settings = AppLovinSdkSettings()
    val adService = AppLovinAdService(this)
    var isInitialized = false
        private set
    var initializationConfiguration: AppLovinSdkInitializationConfiguration? = null
        private set
    var isMediationDebuggerShown = false
        private set

    /** A blank SDK key never completes. */
    fun initialize(configuration: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener) {
        // Completes synchronously with no network call, unlike AppLovin's SDK, which initialises
        // in the background and calls the listener later.
        initializationConfiguration = configuration
        if (configuration.sdkKey.isBlank()) return
        isInitialized = true
        listener.onSdkInitialized(AppLovinSdkConfiguration())
    }

    /**
     * Only sets a flag here; AppLovin's SDK opens the mediation debugger screen.
     */
    fun showMediationDebugger() {
        isMediationDebuggerShown = true
    }

    fun interface SdkInitializationListener {
        fun onSdkInitialized(config: AppLovinSdkConfiguration)
    }

    companion object {
        const val VERSION = "13.6.3"
        private var instance: AppLovinSdk? = null

        /** One instance an application. */
        fun getInstance(context: Context): AppLovinSdk {
            val current = instance
            if (current != null && current.appContext === context.applicationContext) return current
            return AppLovinSdk(context.applicationContext).also { instance = it }
        }
    }
}

class AppLovinSdkConfiguration internal constructor()

class AppLovinSdkSettings internal constructor() {
    val extraParameters = HashMap<String, String?>()
    var isVerboseLoggingEnabled = false
        private set
    var userIdentifier: String? = null
    var isMuted = false
    var isCreativeDebuggerEnabled = true
    val termsAndPrivacyPolicyFlowSettings = TermsAndPrivacyPolicyFlowSettings()

    fun setExtraParameter(key: String, value: String?) {
        extraParameters[key] = value
    }

    fun setVerboseLogging(enabled: Boolean) {
        isVerboseLoggingEnabled = enabled
    }

    class TermsAndPrivacyPolicyFlowSettings {
        var isEnabled = true
            private set

        fun setEnabled(enabled: Boolean) {
            isEnabled = enabled
        }
    }
}

class AppLovinSdkInitializationConfiguration private constructor(
    val sdkKey: String,
    val pluginVersion: String?,
    val mediationProvider: String?,
    val adUnitIds: List<String>
) {
    class Builder internal constructor(private val sdkKey: String) {
        private var pluginVersion: String? = null
        private var mediationProvider: String? = null
        private var adUnitIds: List<String> = emptyList()
        fun setPluginVersion(version: String) = apply { pluginVersion = version }
        fun setMediationProvider(provider: String) = apply { mediationProvider = provider }
        fun setAdUnitIds(ids: List<String>) = apply { adUnitIds = ids }
        fun build() = AppLovinSdkInitializationConfiguration(sdkKey, pluginVersion, mediationProvider, adUnitIds)
    }

    companion object {
        fun builder(sdkKey: String) = Builder(sdkKey)
    }
}

object AppLovinPrivacySettings {
    var userConsent: Boolean? = null
        private set
    var doNotSell: Boolean? = null
        private set

    fun setHasUserConsent(value: Boolean) {
        userConsent = value
    }

    @Deprecated("Kept for older integrations")
    fun setDoNotSell(value: Boolean) {
        doNotSell = value
    }
}
