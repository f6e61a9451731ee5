/*
 * Drives MonetrixAdapter under Robolectric with Events-wrapped requests and checks logged
 * outcomes, errors and the Monetrix SDK's global gdprFlag and ccpaFlag. The local init helper
 * stores the request in adapter.initRequest before calling initAds. @Before initialises with a
 * valid id and clears the log, so every test starts from an initialised adapter with an empty log.
 * The remaining tests cover COPPA refusal, privacy mapping, each ad format, repeat shows and bid
 * routing by format.
 */
package com.velvovik.adapters

import com.cleversolutions.ads.AdError
import com.monetrix.adsdk.Monetrix
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class MonetrixAdapterTest {
    private val adapter = MonetrixAdapter()
    private val events = Events()

    private fun init(appId: String, privacy: MediationUserPrivacy = noPrivacy) {
        val request = events.on(MediationInitAdRequest(context, privacy, appId))
        // Set before initAds, so the adapter holds the same request it is initialising with.
        adapter.initRequest = request
        adapter.initAds(request)
    }

    @Before
    fun initialize() {
        init("mx-app")
        events.log.clear()
    }

    @Test
    fun initSucceedsOrReportsTheSdkFailureAndFollowsTheSdk() {
        // A blank id fails with MX code 1001 in the message and no code argument, and it leaves
        // the adapter not initialised.
        init(" ")
        assertEquals(AdError("App id is blank (MX Code 1001)"), events.error)
        assertFalse(adapter.isInitialized())
        init("")
        assertEquals(AdError(10, "App Id is empty"), events.error)
        init("mx-app", MediationUserPrivacy(mapOf(33 to false), null, true))
        // Two failures, then the success; vendor 33 false gives gdprFlag false, and the third flag
        // true gives ccpaFlag false.
        assertEquals(listOf("failure", "failure", "success"), events.log)
        assertTrue(adapter.isInitialized())
        assertEquals(false to false, Monetrix.gdprFlag to Monetrix.ccpaFlag)
    }

    @Test
    fun coppaIsRefusedWithCode2BeforeTheSdk() {
        // COPPA true is refused with code 2 even for a blank id, and isInitialized stays true from
        // the setup's init.
        init(" ", MediationUserPrivacy(emptyMap(), true, null))
        assertEquals(AdError(2, "Blocked under COPPA restrictions"), events.error)
        assertTrue(adapter.isInitialized())
    }

    @Test
    fun privacySetsGdprFromVendor33AndCcpaAsTheOppositeOfOptOut() {
        adapter.onUserPrivacyChanged(MediationUserPrivacy(mapOf(33 to true), null, false))
        assertEquals(true to true, Monetrix.gdprFlag to Monetrix.ccpaFlag)
        // A map without vendor 33 and a null opt-out change neither flag, so the previous values
        // stay.
        adapter.onUserPrivacyChanged(MediationUserPrivacy(mapOf(5 to false), null, null))
        assertEquals(true to true, Monetrix.gdprFlag to Monetrix.ccpaFlag)
    }

    @Test
    fun bannerShowsItsViewAndSize3GoesToTheBase() {
        // The size id is left at its default; the attached view then logs the impression and the
        // click.
        val request = events.on(MediationBannerAdRequest(context, noPrivacy, "b"))
        adapter.loadAd(request)
        attach((events.result as MediationBannerAd).createView(request, events))
        Screen.shown!!.click()
        assertEquals(listOf("success", "impression", "clicked"), events.log)

        assertNull(adapter.loadAd(events.on(MediationBannerAdRequest(context, noPrivacy, "b", adSizeId = 3))))
        assertEquals("Not supported by MonetrixAdapter", events.error?.message)
    }

    @Test
    fun interstitialShowsOnceAndFailedLoadsReportTheSdkCode() {
        adapter.loadAd(events.on(MediationInterstitialAdRequest(context, noPrivacy, "i")))
        val ad = events.result as MediationScreenAd
        ad.showScreen(events)
        Screen.shown!!.close()
        ad.showScreen(events)
        // The second show of the same ad fails with MX code 3001 through onAdFailedToShow, not
        // through the request callback.
        assertEquals(listOf("success", "impression", "dismissed", "show failed"), events.log)
        assertEquals(AdError("Ad was already shown (MX Code 3001)"), events.error)

        // A blank placement id fails the load with MX code 2002.
        adapter.loadAd(events.on(MediationInterstitialAdRequest(context, noPrivacy, "")))
        assertEquals(AdError("Placement id is blank (MX Code 2002)"), events.error)
    }

    @Test
    fun rewardedRewardsThenCloses() {
        adapter.loadAd(events.on(MediationRewardedAdRequest(context, noPrivacy, "r")))
        (events.result as MediationScreenAd).showScreen(events)
        Screen.shown!!.close()
        assertEquals(listOf("success", "impression", "reward", "dismissed"), events.log)
    }

    @Test
    fun bidRequestsRouteByFormat() {
        adapter.fetchAdBid(events.on(MediationBannerAdRequest(context, noPrivacy, "b")))
        assertTrue(events.result is MediationBannerAd)
        adapter.fetchAdBid(events.on(MediationRewardedAdRequest(context, noPrivacy, "r")))
        (events.result as MediationScreenAd).showScreen(events)
        Screen.shown!!.close()
        // Two fetch successes, then the rewarded show sequence; a native bid request returns null
        // with the unsupported error.
        assertEquals(listOf("success", "success", "impression", "reward", "dismissed"), events.log)

        assertNull(adapter.fetchAdBid(events.on(MediationNativeAdRequest(context, noPrivacy, "n"))))
        assertEquals("Not supported by MonetrixAdapter", events.error?.message)
    }
}
