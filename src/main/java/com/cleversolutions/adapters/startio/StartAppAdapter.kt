/*
 * Connects the Start.io SDK to the mediation framework. initMain posts run to the main thread,
 * which passes age and gender targeting, turns off the splash and sets up consent before calling
 * StartAppSDK.init, and then defers the result. getVerifyError refuses an empty app ID and
 * low-memory Android 8 devices. Banner requests build an Mrec, Banner3D or Banner inside a wrapper
 * FrameLayout. Interstitial and rewarded requests share one agent class whose StartAppAd.AdMode
 * decides the format and which events count as completion.
 */
package com.cleversolutions.adapters.startio

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.startapp.sdk.ads.banner.Banner
import com.startapp.sdk.ads.banner.BannerBase
import com.startapp.sdk.ads.banner.BannerListener
import com.startapp.sdk.ads.banner.Mrec
import com.startapp.sdk.ads.banner.banner3d.Banner3D
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.SDKAdPreferences
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import com.startapp.sdk.adsbase.adlisteners.VideoListener
import com.startapp.sdk.adsbase.model.AdPreferences
import org.json.JSONObject

class StartAppAdapter : MediationAdapter("StartApp"), Runnable, VideoListener {

    /**
     * A failure while applying consent is only logged, and initialization still goes on to
     * onInitializeDelayed. Any other exception ends initialization at once as failed, with the
     * exception text as the message.
     */
    override fun run() {
        try {
            val context = getContextService().getContext()

            // Create the preferences object
            val targetingOptions = CAS.getTargetingOptions()
            val preferences = SDKAdPreferences()

            // Age 0 counts as unset and is not passed, so 25 is sent but 0 is skipped.
            targetingOptions.getAge().takeIf { it != 0 }?.let {
                preferences.setAge(it)
            }
            // Only codes 1 and 2 set a gender, and any other value leaves it unset.
            when (targetingOptions.getGender()) {
                1 -> preferences.setGender(SDKAdPreferences.Gender.MALE)
                2 -> preferences.setGender(SDKAdPreferences.Gender.FEMALE)
            }

            // Enable test ads
            if (isDemoAdMode()) StartAppSDK.setTestAdsEnabled(true)

            StartAppAd.disableSplash()
            StartAppAd.enableConsent(context, false)
            StartAppSDK.init(context, getAppID(), preferences, false)

            try {
                applyUserConsent(context)
            } catch (ex: Throwable) {
                warning(ex.toString())
            }
            onInitializeDelayed()
        } catch (ex: Throwable) {
            onInitialized(false, ex.toString())
        }
    }

    /**
     * Strings come back unchanged and a missing key gives null. Any other value becomes its
     * toString text, so a numeric tag 12 becomes "12".
     */
    private fun readSetting(json: JSONObject, field: String): String? {
        return when (val value = json.opt(field)) {
            is String -> value
            null -> null
            else -> value.toString()
        }
    }

    private fun applyUserConsent(context: Context) {
        // Metadata under StA_gdpr overrides the framework setting: "1" grants consent and any
        // other non-null value denies it. Without that metadata, user consent 1 grants, 0 returns
        // without calling setUserConsent, and any other value denies.
        val hasConsent = when (getMetaData("StA_gdpr")) {
            null -> {
                // 0 means consent is unknown
                when (getSettings().getUserConsent()) {
                    0 -> return
                    1 -> true
                    else -> false
                }
            }
            "1" -> true
            else -> false
        }
        StartAppSDK.setUserConsent(context, "pas", System.currentTimeMillis(), hasConsent)
    }

    override fun getAdapterVersion(): String = "4.8.11.0"

    override fun getRequiredVersion(): String = "4.8.11"

    override fun getVerifyError(): String {
        if (getAppID().isEmpty()) return "App Id is empty"

        // On Android 8.0 and 8.1, total memory is converted to MiB. For example, 1,073,741,824
        // bytes gives 1024, which is below 1500 and so is rejected.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 ||
            Build.VERSION.SDK_INT == Build.VERSION_CODES.O
        ) {
            val ctx = getContextService().getContext()
            val activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE)
                as ActivityManager
            val info = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(info)
            val totalMem = info.totalMem / (1024 * 1024)
            if (totalMem < 1500) return "Not supported Android 8"
        }

        return ""
    }

    override fun getVersionAndVerify(): String {
        return StartAppSDK.getVersion()
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // Demo requests get no tag and a plain banner. Otherwise a banner_3DMode above 0 enables
        // 3D, and a missing key counts as 0.
        if (info.isDemo())
            return StartAppBannerAgent(null, false)
        val json = info.readSettings()
        return StartAppBannerAgent(
            readSetting(json, "banner_tag"),
            json.optInt("banner_3DMode", 0) > 0
        )
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        if (info.isDemo())
            return StartAppFullscreenAgent(StartAppAd.AdMode.AUTOMATIC, null)
        val json = info.readSettings()
        return StartAppFullscreenAgent(
            StartAppAd.AdMode.AUTOMATIC,
            readSetting(json, "inter_tag")
        )
    }

    override fun initMain() {
        // Initialization runs in run, posted to the main thread.
        CASHandler.main(this)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        if (info.isDemo())
            return StartAppFullscreenAgent(StartAppAd.AdMode.REWARDED_VIDEO, null)
        val json = info.readSettings()
        return StartAppFullscreenAgent(
            StartAppAd.AdMode.REWARDED_VIDEO,
            readSetting(json, "reward_tag")
        )
    }

    override fun prepareSettings(info: MediationInfo) {
        if (getAppID().isEmpty()) {
            val key = info.getString("aplicationID", "ApplicationId", "")
            setAppID(key)
        }
    }

    override fun onVideoCompleted() {
    }

    /**
     * Returns a wrapper FrameLayout as its view and keeps the Start.io banner inside it. loaded is
     * true only between onReceiveAd and disposeAd, and resume depends on it.
     */
    private class StartAppBannerAgent(
        private val adTag: String?,
        private val use3DBanner: Boolean
    ) : MediationBannerAgent(), BannerListener {
        private var view: FrameLayout? = null
        private var banner: BannerBase? = null
        private var loaded = false

        override fun getView() = view

        fun setView(value: FrameLayout?) {
            view = value
        }

        override fun getVersionInfo(): String {
            return StartAppSDK.getVersion()
        }

        override fun requestAd() {
            super.requestAd()
            // The banner is built in onRequestMainThread, because that step creates views.
            requestMainThread()
        }

        override fun resume() {
            super.resume()
            val banner = banner
            if (loaded && banner != null) {
                // Re-attach the banner to its container after a short delay
                if (banner is Banner) {
                    view?.removeView(banner)
                    CASHandler.main(500L) { view?.addView(banner) }
                }
            }
        }

        override fun disposeAd() {
            super.disposeAd()
            // Clearing loaded stops a later resume from touching a banner that has been dropped.
            loaded = false
            setView(null)
            banner = null
        }

        override fun onReceiveAd(banner: View?) {
            loaded = true
            onAdLoaded()
        }

        override fun onFailedToReceiveAd(banner: View?) {
            // The message is read from the stored banner field, not the callback argument. Text
            // containing "204" is reported as No Fill, and anything else, including null, is
            // passed through as it is.
            if (this.banner?.errorMessage?.contains("204") == true) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(this.banner?.errorMessage)
            }
        }

        override fun onImpression(banner: View?) {
        }

        override fun onClick(banner: View?) {
            onAdClicked()
        }

        override fun onRequestMainThread() {
            val activity = findActivity()
            val preferences = AdPreferences()
            // The CPM floor is applied only when positive, and the tag only when non-empty.
            if (cpm > 0f) preferences.setMinCpm(cpm)
            if (!adTag.isNullOrEmpty()) preferences.setAdTag(adTag)

            // MEDIUM_RECTANGLE always gives an Mrec, even when use3DBanner is true. Other sizes
            // pick Banner3D or Banner by that flag.
            val newBanner: BannerBase = if (size == AdSize.MEDIUM_RECTANGLE)
                Mrec(activity, preferences, this)
            else if (use3DBanner)
                Banner3D(activity, preferences, this)
            else
                Banner(activity, preferences, this)

            val params = createLayoutParams()
            // The wrapper uses the application context while the banner uses the activity. The
            // banner gets its own copy of the wrapper's layout params.
            val adWrapper = FrameLayout(activity.applicationContext)
            adWrapper.layoutParams = params
            newBanner.layoutParams = FrameLayout.LayoutParams(params)

            // Store stuff into fields
            setView(adWrapper)
            banner = newBanner

            newBanner.loadAd(size.getWidth(), size.getHeight())
            // Add the banner to its container
            adWrapper.addView(newBanner)
        }
    }

    /**
     * Creates a new StartAppAd on each request. The video listener is attached only in
     * REWARDED_VIDEO mode, so only rewarded ads complete through onVideoCompleted.
     */
    private class StartAppFullscreenAgent(
        private val mode: StartAppAd.AdMode,
        private val adTag: String?
    ) : MediationAgent(), AdEventListener, AdDisplayListener, VideoListener {
        private var ad: StartAppAd? = null

        override fun getVersionInfo(): String {
            return StartAppSDK.getVersion()
        }

        override fun isAdReady(): Boolean {
            // Both the framework check and the SDK's own isReady must hold, and isReady is read on
            // the main thread through isAdReadyMainThread.
            return super.isAdReady() && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return ad?.isReady == true
        }

        override fun requestAd() {
            requestMainThread()
        }

        override fun isAdCached(): Boolean {
            return super.isAdCached() && ad != null
        }

        override fun showAd() {
            // showAd expects a request to have stored ad. The ad's context is switched to the
            // current Activity when there is one, and the tag is also passed at show time.
            val ad = ad!!
            getContext().let {
                if (it is Activity) ad.setContext(it)
            }
            ad.showAd(adTag, this)
        }

        override fun disposeAd() {
            super.disposeAd()
            // The video listener is detached before the ad is dropped, so the old ad no longer
            // calls back into this agent.
            ad?.setVideoListener(null)
            ad = null
        }

        override fun onReceiveAd(ad: Ad?) {
            onAdLoaded()
        }

        override fun onFailedToReceiveAd(ad: Ad?) {
            if (ad?.errorMessage?.contains("204") == true) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(ad?.errorMessage)
            }
        }

        override fun adHidden(ad: Ad?) {
            // An interstitial completes on hide; a rewarded video only in onVideoCompleted, before
            // close.
            if (mode != StartAppAd.AdMode.REWARDED_VIDEO) onAdCompleted()
            onAdClosed()
        }

        override fun adDisplayed(ad: Ad?) {
            onAdShown()
        }

        override fun adClicked(ad: Ad?) {
            onAdClicked()
        }

        /**
         * When the SDK gives no message, Internal is reported instead.
         */
        override fun adNotDisplayed(ad: Ad?) {
            // Displayed ad event error
            showFailed(ad?.errorMessage ?: "Internal")
        }

        override fun onVideoCompleted() {
            onAdCompleted()
        }

        override fun isShowWithoutNetwork(): Boolean {
            return false
        }

        override fun onRequestMainThread() {
            // The ad is loaded with the context from the context service, and showAd later swaps
            // in an Activity.
            val newAd = StartAppAd(getContextService().getContext())
            if (mode == StartAppAd.AdMode.REWARDED_VIDEO) newAd.setVideoListener(this)

            val preferences = AdPreferences()
            // The muted-sound setting mutes the video before the load.
            if (getAdSettings().getMutedAdSounds()) preferences.muteVideo()
            if (cpm > 0f) preferences.setMinCpm(cpm)
            if (!adTag.isNullOrEmpty()) preferences.setAdTag(adTag)

            // ad is stored before loadAd, so isAdCached and showAd can see it while the load is
            // still running.
            ad = newAd
            newAd.loadAd(mode, preferences, this)
        }
    }
}
