/*
 * Exercises MolocoAdapter under Robolectric by wrapping each request with Events, whose callback
 * keeps the latest result and error and logs every outcome. Each test then drives any shown ad
 * through Screen.shown clicks and closes and compares the logged sequence. @Before has already
 * initialised the adapter with a non-blank key and cleared the log, so every test starts from that
 * state. The tests cover init failures, privacy forwarding, bid tokens, each ad format and the
 * error mappers.
 */
package com.velvovik.adapters

import android.app.Activity
import android.widget.FrameLayout
import com.cleversolutions.ads.AdError
import com.velvovik.adapters.moloco.toAdError
import com.velvovik.adapters.moloco.toCreateAdError
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.*
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.MolocoAdError.AdCreateError
import com.moloco.sdk.publisher.MolocoAdError.ErrorType
import com.moloco.sdk.publisher.privacy.MolocoPrivacy
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class MolocoAdapterTest {
    private val adapter = MolocoAdapter()
    /**
     * Shared by every call in a test; result and error hold only the latest callback, so each
     * assertion has to follow the call it checks.
     */
    private val events = Events()
    /**
     * Vendor 76 set to true, a null middle flag and a true third flag; the init test expects these
     * at MolocoPrivacy as PrivacySettings(true, null, true).
     */
    private val consent = MediationUserPrivacy(mapOf(76 to true), null, true)

    /**
     * Wraps the request with events.on so the adapter's answer lands in events; privacy defaults
     * to noPrivacy.
     */
    private fun init(appId: String, privacy: MediationUserPrivacy = noPrivacy) =
        adapter.initAds(events.on(MediationInitAdRequest(context, privacy, appId)))

    @Before
    fun initialize() {
        init("moloco-key")
        // Drops the entry logged by this init so each test's log assertions start from empty.
        events.log.clear()
    }

    @Test
    fun initFailsOnEmptyAppIdOrSdkFailureAndAppliesPrivacyOnSuccess() {
        // An empty id and a blank one fail differently: code 10 with "App Id is empty" against
        // code 7 with "App key is blank".
        init("")
        assertEquals(AdError(10, "App Id is empty"), events.error)
        init(" ")
        assertEquals(AdError(7, "App key is blank"), events.error)
        // A successful init leaves the stored error null and applies the consent settings.
        init("moloco-key", consent)
        assertNull(events.error)
        assertEquals(MolocoPrivacy.PrivacySettings(true, null, true), MolocoPrivacy.privacySettings)
    }

    @Test
    fun privacyReachesMolocoAsGivenNullsToo() {
        // Vendor 5 set to true still gives a null consent, while vendor 76 gave true above, so
        // consent depends on the vendor; the false and null flags pass through unchanged.
        adapter.onUserPrivacyChanged(MediationUserPrivacy(mapOf(5 to true), false, null))
        assertEquals(MolocoPrivacy.PrivacySettings(null, false, null), MolocoPrivacy.privacySettings)
    }

    @Test
    fun bidTokenIsTheTokenOrTheErrorsDescription() {
        adapter.collectSignals(events.on(MediationAdSignalRequest(context, consent)))
        // Only the prefix is checked: the init key, then MAX, then the start of the privacy
        // settings' toString.
        assertTrue((events.result as String).startsWith("moloco-key|MAX|PrivacySettings(isUserConsent=true"))
        // After a blank-key init, signal collection fails and carries SDK_INIT_ERROR's description
        // as the error.
        init(" ")
        adapter.collectSignals(events.on(MediationAdSignalRequest(context, noPrivacy)))
        assertEquals(AdError(ErrorType.SDK_INIT_ERROR.description), events.error)
    }

    @Test
    fun bannerSizeChoosesTheMolocoFormatAndShowsClicksAndCloses() {
        // Size ids 1, 2 and 0 each load a bidding banner and build its view; the widths 728, 300
        // and 320 show which Moloco format each id picks.
        val widths = listOf(1, 2, 0).map { size ->
            val request = events.on(MediationBannerAdRequest(context, noPrivacy, "u", bidResponse = "bid", adSizeId = size))
            adapter.loadAd(request)
            ((events.result as MediationBannerAd).createView(request, events) as Banner).widthDp
        }
        assertEquals(listOf(728, 300, 320), widths)
        // The view comes from the last loaded banner (size 0); putting it in a window is followed
        // by the impression in the log.
        attach(FrameLayout(context).apply { addView((events.result as MediationBannerAd).createView(
            MediationBannerAdRequest(context, noPrivacy, "u"), events)) })
        Screen.shown!!.click()
        Screen.shown!!.close()
        // Three load successes, then one impression, click and dismiss from the attached banner.
        assertEquals(listOf("success", "success", "success", "impression", "clicked", "dismissed"), events.log)

        // Size id 3 has no Moloco format, so loadAd returns null and reports an error.
        assertNull(adapter.loadAd(events.on(MediationBannerAdRequest(context, noPrivacy, "u", bidResponse = "bid", adSizeId = 3))))
        assertEquals("Not supported by MolocoAdapter", events.error?.message)
    }

    @Test
    fun interstitialLoadsShowsClicksAndCloses() {
        adapter.loadAd(events.on(MediationInterstitialAdRequest(context, noPrivacy, "u", bidResponse = "bid")))
        (events.result as MediationScreenAd).showScreen(events)
        Screen.shown!!.click()
        Screen.shown!!.close()
        assertEquals(listOf("success", "impression", "clicked", "dismissed"), events.log)
    }

    @Test
    fun activityClassIsTheActivityFullScreenAdsShowIn() {
        assertTrue(Activity::class.java.isAssignableFrom(adapter.getActivityClass()))
    }

    @Test
    fun loadWithoutBidResponseFailsAndFailedLoadIsNotReadyToShow() {
        // A request without bidResponse fails with code 10, and loadAd returns null.
        assertNull(adapter.loadAd(events.on(MediationRewardedAdRequest(context, noPrivacy, "u"))))
        assertEquals(AdError(10, "Moloco supports bidding load only"), events.error)

        // An empty bid still yields an ad object while reporting AD_BID_PARSE_ERROR; showing that
        // ad then reports NOT_READY through the listener.
        val ad = adapter.loadAd(events.on(MediationInterstitialAdRequest(context, noPrivacy, "u", bidResponse = "")))
        assertEquals(AdError(10, ErrorType.AD_BID_PARSE_ERROR.description), events.error)
        (ad as MediationScreenAd).showScreen(events)
        assertEquals(AdError.NOT_READY, events.error)
    }

    @Test
    fun rewardedGivesTheRewardOnce() {
        adapter.loadAd(events.on(MediationRewardedAdRequest(context, noPrivacy, "u", bidResponse = "bid")))
        (events.result as MediationScreenAd).showScreen(events)
        // Closing the same ad twice logs dismissed twice but the reward only once.
        val user = Screen.shown!!
        user.click()
        user.close()
        user.close()
        assertEquals(listOf("success", "impression", "clicked", "reward", "dismissed", "dismissed"), events.log)
    }

    @Test
    fun nativeMapsAssetsAndPassesImpressionAndClickThroughTheSdk() {
        // The bid is a JSON asset object: its fields become headline, body, advertiser,
        // callToAction and starRating, and video true makes both hasVideoContent and
        // hasMediaContent true.
        val bid = """{"title":"Farm","description":"Grow","sponsor":"Acme","cta":"Install","rating":4.5,"video":true}"""
        adapter.loadAd(events.on(MediationNativeAdRequest(context, noPrivacy, "u", bidResponse = bid)))
        val content = events.result as MediationNativeAdContent
        assertEquals(listOf("Farm", "Grow", "Acme", "Install", 4.5), with(content) {
            listOf(headline, body, advertiser, callToAction, starRating) })
        assertTrue(content.hasVideoContent && content.hasMediaContent)
        assertNotNull(content.createMediaContentView(context))

        val button = FrameLayout(context)
        val view = FrameLayout(context).apply { addView(button) }
        // Registering the button as an asset view is followed by the impression; performClick then
        // logs clicked through the SDK.
        content.onRenderedInView(view, FrameLayout(context), NativeAdAssetViews(listOf(button)), events)
        button.performClick()
        assertEquals(listOf("success", "impression", "clicked"), events.log)
    }

    @Test
    fun creationBeforeInitFailsAsNotInitialized() {
        // After a blank-key init, even a well-formed native bid fails as NOT_INITIALIZED.
        init(" ")
        adapter.loadAd(events.on(MediationNativeAdRequest(context, noPrivacy, "u", bidResponse = "{}")))
        assertEquals(AdError.NOT_INITIALIZED, events.error)
    }

    @Test
    fun errorsMapAsTheMapperSays() {
        // Builds a MolocoAdError of the given type and converts it; types without a shared AdError
        // keep their description, with code 10 for invalid configuration and 0 for a show error.
        fun map(type: ErrorType) = MolocoAdError("u", type).toAdError()
        assertEquals(AdError.NOT_INITIALIZED, map(ErrorType.AD_LOAD_FAILED_SDK_NOT_INIT))
        assertEquals(AdError(10, ErrorType.SDK_INVALID_CONFIGURATION.description), map(ErrorType.SDK_INVALID_CONFIGURATION))
        assertEquals(AdError.NO_FILL, map(ErrorType.AD_LOAD_BID_FAILED))
        assertEquals(AdError.TIMEOUT, map(ErrorType.AD_LOAD_TIMEOUT_ERROR))
        assertEquals(AdError.REACHED_CAP, map(ErrorType.AD_LOAD_LIMIT_REACHED))
        assertEquals(AdError(0, ErrorType.AD_SHOW_ERROR.description), map(ErrorType.AD_SHOW_ERROR))
        // A null create error falls back to a fixed message with code 0.
        assertEquals(AdError(0, "Moloco failed to create ad"), (null as AdCreateError?).toCreateAdError())
        assertEquals(AdError(0, AdCreateError.UNABLE_TO_CREATE_AD.description), AdCreateError.UNABLE_TO_CREATE_AD.toCreateAdError())
    }
}
