/*
 * Connects the Chartboost SDK to the CAS mediation framework as a MediationAdapter.
 * prepareSettings reads the app ID and signature first. initMain then passes GDPR and CCPA
 * consent, the plugin framework and mediation info to Chartboost, and starts the SDK once. A
 * single DelegateListener receives SDK-wide events. Interstitial and rewarded agents are
 * registered by location in the delegate's maps, because those callbacks carry only a location
 * string. Banner agents instead own a ChartboostBanner and act as its listener. Auto-caching is
 * switched off, so ads are cached only when an agent requests one.
 */
package com.cleversolutions.adapters.chartboost

import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.Keep
import com.chartboost.sdk.Banner.BannerSize
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ChartboostBanner
import com.chartboost.sdk.ChartboostBannerListener
import com.chartboost.sdk.ChartboostDelegate
import com.chartboost.sdk.Events.ChartboostCacheError
import com.chartboost.sdk.Events.ChartboostCacheEvent
import com.chartboost.sdk.Events.ChartboostClickError
import com.chartboost.sdk.Events.ChartboostClickEvent
import com.chartboost.sdk.Events.ChartboostShowError
import com.chartboost.sdk.Events.ChartboostShowEvent
import com.chartboost.sdk.Libraries.CBLogging
import com.chartboost.sdk.Model.CBError
import com.chartboost.sdk.Privacy.model.CCPA
import com.chartboost.sdk.Privacy.model.GDPR
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import java.util.concurrent.atomic.AtomicBoolean

@Keep
class ChartboostAdapter : MediationAdapter("Chartboost") {

    init {
        Log.v("CAS", "Chartboost SDK version " + Chartboost.getSDKVersion())
    }

    /**
     * Filled by prepareSettings; an empty value means not configured, which both initMain and
     * isEarlyInit check.
     */
    private var appSignature = ""
    /**
     * One delegate serves every interstitial and rewarded agent; it is handed to Chartboost in
     * initMain right after the SDK starts.
     */
    private val delegate = DelegateListener(this)

    override fun getRequiredVersion() = "8.2.0"

    override fun getVersionAndVerify(): String = Chartboost.getSDKVersion()

    override fun initMain() {
        // Below API 21 the adapter reports failure without calling into the SDK at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            onInitialized(false, "Not supported below LOLLIPOP")
            return
        }
        // Both credentials are required, so prepareSettings must have run and found them, or
        // initialization fails here.
        if (appID.isEmpty() || appSignature.isEmpty()) {
            onInitialized(false, "App ID not found")
            return
        }

        val context = contextService.context

        // 1 - consent accepted, 2 - consent denied
        when (settings.userConsent) {
            // Any userConsent other than 1 or 2 (for example 0) falls to the else branch and
            // clears the stored "gdpr" entry, so a consent choice left over from earlier is not
            // reused.
            1 ->
                Chartboost.addDataUseConsent(context, GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL))
            2 ->
                Chartboost.addDataUseConsent(context, GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL))
            else ->
                Chartboost.clearDataUseConsent(context, "gdpr")
        }
        // 1 - opted out of sale, 2 - opted in to sale
        when (settings.ccpaStatus) {
            // Same pattern for CCPA: any other status value clears the "us_privacy" entry.
            1 ->
                Chartboost.addDataUseConsent(context, CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE))
            2 ->
                Chartboost.addDataUseConsent(context, CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE))
            else ->
                Chartboost.clearDataUseConsent(context, "us_privacy")
        }

        // Report the plugin framework to Chartboost
        val pluginName = settings.pluginPlatformName
        val pluginVersion = settings.pluginPlatformVersion
        // The framework is reported only when both name and version are known, and only "Unity" is
        // matched; any other name is ignored.
        if (pluginName != null && pluginVersion != null) {
            when (pluginName) {
                "Unity" -> Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkUnity, pluginVersion)
            }
        }

        // Starting of SDK
        if (Chartboost.isSdkStarted()) {
            // On this early return the delegate, mediation info, auto-cache and logging settings
            // below are not applied again.
            onInitialized(true, "")
            return
        }

        // Success is not reported here; it arrives later through DelegateListener.didInitialize,
        // which calls onInitialized.
        Chartboost.startWithAppId(context, appID, appSignature)
        Chartboost.setDelegate(delegate)
        Chartboost.setMediation(
            Chartboost.CBMediation.CBMediationOther,
            Chartboost.getSDKVersion(),
            CAS.getSDKVersion()
        )

        // With auto-caching off, Chartboost caches nothing until an agent calls a cache method.
        Chartboost.setAutoCacheAds(false)
        onDebugModeChanged(settings.debugMode)
    }

    override fun onDebugModeChanged(debug: Boolean) {
        // The debug flag maps to full SDK logging or none.
        Chartboost.setLoggingLevel(if (debug) CBLogging.Level.ALL else CBLogging.Level.NONE)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // The location comes from the "BannerLoc" setting and falls back to "Default".
        return BannerAgent(info.getString("BannerLoc", "Default", "Default"))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val agent = InterstitialAgent(info.getString("InterLoc", "Default", "Default"))
        // The map is written only on the main thread via CASHandler.main. A later agent with the
        // same location replaces the earlier one, so only the newest receives that location's
        // callbacks.
        CASHandler.main {
            delegate.interstitials[agent.location] = agent
        }
        return agent
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val agent = RewardedAgent(info.getString("RewardedLoc", "Default", "Default"))
        CASHandler.main {
            delegate.rewardedVideos[agent.location] = agent
        }
        return agent
    }

    override fun isEarlyInit(): Boolean {
        // Early init is allowed only once both credentials are known.
        return appID.isNotEmpty() && appSignature.isNotEmpty()
    }

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(2)
        // Read app credentials when they are not set yet
        if (appID.isEmpty() || appSignature.isEmpty()) {
            // Demo mode uses fixed credentials. Otherwise, missing keys give empty strings, and
            // initMain then fails with "App ID not found". Once both values are set, they are
            // never read again.
            if (info.isDemo()) {
                appID = "YOUR_CHARTBOOST_APP_ID"
                appSignature = "YOUR_CHARTBOOST_APP_SIGNATURE"
            } else {
                val data = info.readSettings()
                appID = data.optString("AppID", "")
                appSignature = data.optString("AppSignature", "")
            }
        }
    }

    /**
     * Rewarded ads for one location: loads and shows go through static Chartboost calls, and
     * results come back through DelegateListener.rewardedVideos.
     */
    private class RewardedAgent(val location: String) : MediationAgent() {
        override fun getVersionInfo(): String {
            return Chartboost.getSDKVersion()
        }

        override fun isAdReady(): Boolean {
            return super.isAdReady() && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return Chartboost.hasRewardedVideo(location)
        }

        override fun requestAd() {
            // If Chartboost already holds an ad for this location, success is reported at once.
            // Otherwise caching starts, and the result arrives as didCacheRewardedVideo or
            // didFailToLoadRewardedVideo.
            if (isAdReady()) onAdLoaded()
            else Chartboost.cacheRewardedVideo(location)
        }

        override fun showAd() {
            Chartboost.showRewardedVideo(location)
        }
    }

    /**
     * Interstitial counterpart of RewardedAgent; results return through
     * DelegateListener.interstitials.
     */
    private class InterstitialAgent(val location: String) : MediationAgent() {
        override fun getVersionInfo(): String {
            return Chartboost.getSDKVersion()
        }

        override fun isAdReady(): Boolean {
            return super.isAdReady() && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return Chartboost.hasInterstitial(location)
        }

        override fun requestAd() {
            if (isAdReady()) onAdLoaded()
            else Chartboost.cacheInterstitial(location)
        }

        override fun showAd() {
            Chartboost.showInterstitial(location)
        }
    }

    /**
     * Hosts at most one ChartboostBanner inside its own FrameLayout and receives that banner's
     * cache, show and click events directly.
     */
    private class BannerAgent(private val location: String) : MediationBannerAgent(),
        ChartboostBannerListener {
        private val view = FrameLayout(contextService.context)
        /**
         * Set by onAdLoaded and cleared by showAd, so each cached banner is shown once.
         */
        private var loaded = false
        private var banner: ChartboostBanner? = null
        /**
         * Becomes true on the first onAdCached for the current banner and is reset in
         * onDestroyMainThread. While it is true, later cache callbacks are ignored and requestAd
         * may build a new banner.
         */
        private val cacheCallbackGuard = AtomicBoolean(false)

        override fun getVersionInfo(): String {
            return Chartboost.getSDKVersion()
        }

        override fun getView(): FrameLayout = view

        override fun isAdCached(): Boolean {
            return super.isAdCached() && banner != null
        }

        override fun onRefreshed(): Float = 10f

        override fun disposeAd() {
            // The reference is cleared before the base dispose, so isAdCached reports false
            // afterwards.
            destroyMainThread(banner)
            banner = null
            super.disposeAd()
        }

        override fun onDestroyMainThread(target: Any) {
            // Detaches and removes the banner, then resets the guard so the next banner's cache
            // result is handled. The base class gets the container, not the banner.
            if (target is ChartboostBanner) {
                target.detachBanner()
                view.removeView(target)
            }
            cacheCallbackGuard.set(false)
            super.onDestroyMainThread(view)
        }

        private fun destroyBanner() {
            // Tears down synchronously before a new banner is built; errors are only logged, so
            // the request continues.
            try {
                banner?.let {
                    onDestroyMainThread(it)
                    banner = null
                }
            } catch (e: Throwable) {
                warning("Destroy error: $e")
            }
        }

        override fun onRequestMainThread() {
            // Index 0, 1 and 2 map to standard, leaderboard and medium sizes. Any other index
            // throws before the current banner is destroyed.
            val size = when (loadedSizeIndex) {
                0 -> BannerSize.STANDARD
                1 -> BannerSize.LEADERBOARD
                2 -> BannerSize.MEDIUM
                else -> throw Exception("Wrong size")
            }
            val context = contextService.context
            destroyBanner()
            try {
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.CENTER_HORIZONTAL
                val cb = ChartboostBanner(context, location, size, this)
                // Chartboost's own refresh is turned off, so a new banner appears only through
                // requestAd.
                cb.setAutomaticallyRefreshesContent(false)
                view.addView(cb, params)
                banner = cb
                cb.cache()
            } catch (e: Throwable) {
                // Removes the half-built banner, then rethrows so the caller sees the failure.
                destroyBanner()
                throw e
            }
        }

        override fun requestAd() {
            if (!validateSize()) return
            if (isAdReady()) {
                onAdLoaded()
                return
            }
            // With no banner, or with a banner whose cache result has already arrived, a new
            // banner is built. A banner still waiting for its first result instead yields "No
            // Fill" right away, with no second request.
            if (banner == null || cacheCallbackGuard.get()) requestMainThread()
            else onAdFailedToLoad("No Fill")
            super.requestAd()
        }

        override fun showAd() {
            super.showAd()
            // Showing is skipped unless a cache result is pending, so calling showAd again does
            // not reshow the same ad.
            if (loaded) {
                loaded = false
                banner!!.show()
            }
        }

        override fun onAdCached(
            event: ChartboostCacheEvent?,
            error: ChartboostCacheError?
        ) {
            // getAndSet lets only the first result per banner through, even if several arrive.
            if (cacheCallbackGuard.getAndSet(true)) return
            if (error == null) {
                onAdLoaded()
                return
            }
            // The banner is disposed before the failure is reported. NO_AD_FOUND becomes "No
            // Fill", any other code reports its name, and BANNER_DISABLED is handled separately
            // below.
            disposeAd()
            onAdFailedToLoad(
                when (error.code) {
                    ChartboostCacheError.Code.NO_AD_FOUND -> "No Fill"
                    ChartboostCacheError.Code.BANNER_DISABLED -> {
                        // This branch reports "Disabled" with 300f and returns, so the outer
                        // onAdFailedToLoad is not called.
                        onAdFailedToLoad("Disabled", 300f)
                        return
                    }
                    else -> error.code.name
                }
            )
        }

        override fun onAdShown(
            event: ChartboostShowEvent?,
            error: ChartboostShowError?
        ) {
            if (error != null) {
                warning("On Ad Show type: ${error.actionType}, Error: ${error.code.name}")
                // INTERNAL errors and errors while the banner is not visible are only logged. Any
                // other error stops the SDK's retry and is reported as a load failure.
                if (error.code != ChartboostShowError.Code.INTERNAL && isVisible()) {
                    error.shouldRetry = false
                    onAdFailedToLoad("Show failed: ${error.code.name}")
                }
            }
        }

        override fun onAdClicked(
            event: ChartboostClickEvent?,
            error: ChartboostClickError?
        ) {
            if (error == null) onAdClicked()
            else warning("Click failed: ${error.code.name}")
        }

        override fun onAdLoaded() {
            // The flag is set before the base call, so showAd can display the banner.
            loaded = true
            super.onAdLoaded()
        }
    }

    /**
     * Routes SDK-wide callbacks to the agent registered for the location; a null or unknown
     * location finds no agent and the event is dropped.
     */
    private class DelegateListener(private val adapter: ChartboostAdapter) : ChartboostDelegate() {

        val interstitials = mutableMapOf<String, InterstitialAgent>()
        val rewardedVideos = mutableMapOf<String, RewardedAgent>()

        override fun didInitialize() {
            // Auto-caching is disabled again once the SDK finishes starting, before success is
            // reported to the adapter.
            Chartboost.setAutoCacheAds(false)
            adapter.onInitialized(true, "")
        }

        override fun didCacheInterstitial(location: String?) {
            interstitials[location]?.onAdLoaded()
        }

        override fun didFailToLoadInterstitial(
            location: String?,
            error: CBError.CBImpressionError?
        ) {
            // NO_AD_FOUND becomes "No Fill"; any other error passes its name, and a null error
            // passes null.
            interstitials[location]?.onAdFailedToLoad(
                if (error == CBError.CBImpressionError.NO_AD_FOUND) "No Fill" else error?.name
            )
        }

        override fun didDismissInterstitial(location: String?) {
            // Both dismiss and close events report onAdClosed.
            interstitials[location]?.onAdClosed()
        }

        override fun didClickInterstitial(location: String?) {
            interstitials[location]?.onAdClicked()
        }

        override fun didDisplayInterstitial(location: String?) {
            interstitials[location]?.onAdShown()
        }

        override fun didCloseInterstitial(location: String?) {
            interstitials[location]?.onAdClosed()
        }

        override fun didCacheRewardedVideo(location: String?) {
            rewardedVideos[location]?.onAdLoaded()
        }

        override fun didFailToLoadRewardedVideo(location: String?, error: CBError.CBImpressionError?) {
            rewardedVideos[location]?.onAdFailedToLoad(
                if (error == CBError.CBImpressionError.NO_AD_FOUND) "No Fill" else error?.name
            )
        }

        override fun didDismissRewardedVideo(location: String?) {
            rewardedVideos[location]?.onAdClosed()
        }

        override fun didClickRewardedVideo(location: String?) {
            rewardedVideos[location]?.onAdClicked()
        }

        override fun didCompleteRewardedVideo(
            location: String?,
            reward: Int
        ) {
            // The reward amount is not passed on; only completion is reported.
            rewardedVideos[location]?.onAdCompleted()
        }

        override fun didDisplayRewardedVideo(location: String?) {
            rewardedVideos[location]?.onAdShown()
        }

        override fun didCloseRewardedVideo(location: String?) {
            rewardedVideos[location]?.onAdClosed()
        }

        /**
         * These three callbacks have empty bodies, so no agent is notified.
         */
        override fun didCompleteInterstitial(location: String?) {}
        override fun willDisplayInterstitial(location: String?) {}
        override fun willDisplayVideo(location: String?) {}
    }
}
