/*
 * Connects the FairBid SDK to the CAS mediation layer by building banner, interstitial and
 * rewarded agents from placement ids read out of MediationInfo and by starting the SDK once.
 * prepareSettings can fill appID before initMain runs, and initMain reports failure at once if
 * appID is still empty. initMain passes audience flags and privacy consent to the SDK. It then
 * reports success right away if FairBid has already started, or otherwise passes itself, as a
 * function object, to CASHandler.main. When that function is invoked, startSdk configures and
 * starts FairBid, applies targeting and reports the result through onInitialized.
 */
package com.cleversolutions.adapters.fyberbid

import android.app.Activity
import androidx.annotation.Keep
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.fyber.FairBid
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.user.Gender
import com.fyber.fairbid.user.UserInfo
import java.util.Calendar

@Keep
class FairBidAdapter : MediationAdapter("FairBid"), () -> Unit {

    override val requiredVersion: String
        get() = "3.14.1"

    /**
     * Reads SDK_VERSION by reflection, so if the FairBid class is absent this call throws instead
     * of returning a version.
     */
    override fun getVersionAndVerify(): String {
        val fyberClass = Class.forName("com.fyber.FairBid")
        return fyberClass.getField("SDK_VERSION").get(null) as String
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val placementId = info.getInt("banner_Id", 310722, null)
        return FairBidBannerAgent(placementId)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val placementId = info.getInt("inter_Id", 320318, null).toString()
        return FairBidInterstitialAgent(placementId)
    }

    override fun initMain() {
        if (appID.isEmpty()) {
            return onInitialized(false, "AppId is Empty")
        }
        val context: Activity? = contextService.activity

        // Only for taggedAudience 1. Each partner flag is set by reflection in its own try, so an
        // absent Tapjoy or Facebook SDK is skipped without blocking the other.
        if (settings.taggedAudience == 1) {
            try {
                val tapjoyClass = Class.forName("com.tapjoy.Tapjoy")
                val privacyPolicy = tapjoyClass.getMethod("getPrivacyPolicy")
                    .invoke(null, null)
                val tjPrivacyPolicyClass = Class.forName("com.tapjoy.TJPrivacyPolicy")
                tjPrivacyPolicyClass.getMethod("setBelowConsentAge")
                    .invoke(privacyPolicy, true)
            } catch (ignored: Throwable) {
            }
            try {
                val facebookClass = Class.forName("com.facebook.ads.AdsSettings")
                facebookClass.getMethod("setMixedAudience").invoke(null, true)
            } catch (ignored: Throwable) {
            }
        }

        // Metadata values take precedence over the CAS settings
        getMetaData("F_ccpa")?.also {
            // Metadata "0" selects "1NNN", and any other value selects "1NYN".
            UserInfo.setIabUsPrivacyString(if (it == "0") "1NNN" else "1NYN", context)
        } ?: run {
            val ccpaStatus = settings.ccpaStatus
            // Status 0 leaves the privacy string unset, status 2 matches metadata "0", and any
            // other nonzero status gives "1NYN".
            if (ccpaStatus != 0) {
                UserInfo.setIabUsPrivacyString(if (ccpaStatus == 2) "1NNN" else "1NYN", context)
            }
        }
        // let returns Unit, which is non-null, so the settings branch runs only when F_gdpr is
        // absent. Metadata "1" grants consent, and anything else denies it.
        getMetaData("F_gdpr")?.let {
            UserInfo.setGdprConsent(it == "1", context)
        } ?: run {
            // userConsent 0 sends nothing, 1 grants consent, and any other nonzero value denies
            // it.
            if (settings.userConsent != 0) {
                UserInfo.setGdprConsent(settings.userConsent == 1, context)
            }
        }

        // Avoids starting FairBid a second time when it is already running.
        if (FairBid.hasStarted()) {
            onInitialized(true, "")
        } else {
            CASHandler.main(0L, this)
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val placementId = info.getInt("reward_Id", 310733, null).toString()
        return FairBidRewardedAgent(placementId)
    }

    override fun invoke() {
        startSdk()
    }

    private fun startSdk() {
        try {
            val startOptions = FairBid
                .configureForAppId(appID)
                .disableAutoRequesting()
            if (settings.debugMode) {
                startOptions.enableLogs()
            }
            startOptions.start(contextService.activity)
            // Targeting errors are only logged, so a started SDK still reports a successful
            // initialization.
            try {
                CAS.getTargetingOptions().run {
                    // 1 - male, 2 - female
                    if (gender == 1) {
                        UserInfo.setGender(Gender.MALE)
                    } else if (gender == 2) {
                        UserInfo.setGender(Gender.FEMALE)
                    }
                    location?.let { UserInfo.setLocation(location) }
                    // For example, age 30 moves the current calendar back 30 years and clears the
                    // month and day fields before the result is stored as the birth date.
                    if (age > 0){
                        Calendar.getInstance().apply {
                            add(Calendar.YEAR, -age)
                            clear(Calendar.MONTH)
                            clear(Calendar.DATE)
                        }.also { UserInfo.setBirthDate(it.time) }
                    }
                }
            } catch (t: Throwable) {
                warning("Set User info failed: $t")
            }
            onInitialized(true, "")
        } catch (t: Throwable) {
            onInitialized(false, t.toString())
        }
    }

    override fun onDebugModeChanged(debug: Boolean) {
        Logger.setDebugLogging(debug)
        if (debug) {
            Logger.enableAutomationLogging()
        } else {
            Logger.disableAutomationLogging()
        }
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        FairBid.Settings.setMuted(muted)
    }

    override fun prepareSettings(info: MediationInfo) {
        if (appID.isEmpty()) {
            // appID is taken from info only while it is empty and only if the value read is
            // positive; otherwise it stays empty and initMain fails.
            val appId = info.getInt("appId", 118303, 0)
            if (appId > 0) appID = appId.toString()
        }
    }
}
