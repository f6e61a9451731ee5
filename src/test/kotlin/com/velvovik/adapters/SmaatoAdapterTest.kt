/*
 * Checks how SmaatoAdapter handles its settings. The app id comes from the first settings JSON,
 * and a later one does not replace it. An empty settings object gives the "App Id is empty" verify
 * error, and initMain with an id calls onInitializedListener.
 */
package com.velvovik.adapters

import com.cleversolutions.adapters.SmaatoAdapter
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmaatoAdapterTest {
    @Test
    fun initReadsTheAppIdFromSettingsKeepsOneSetAndReportsAnEmptyOne() {
        val adapter = SmaatoAdapter()
        adapter.contextService = ContextService(RuntimeEnvironment.getApplication())
        var initialized = false
        adapter.onInitializedListener = { initialized = true }

        adapter.prepareSettings(MediationInfo("""{"appId":"1100042525"}"""))
        // This second id is ignored, as the appID assertion below shows.
        adapter.prepareSettings(MediationInfo("""{"appId":"other"}"""))
        assertEquals("1100042525", adapter.appID)
        assertEquals("", adapter.getVerifyError())
        assertEquals("22.0.2", adapter.getVersionAndVerify())
        adapter.initMain()
        assertTrue(initialized)

        val empty = SmaatoAdapter()
        empty.prepareSettings(MediationInfo("{}"))
        assertEquals("App Id is empty", empty.getVerifyError())
    }
}
