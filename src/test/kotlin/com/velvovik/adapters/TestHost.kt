/*
 * Test helpers shared by the adapter tests: an Events listener that requests report into, the
 * application context, an empty privacy, and attach, which shows a view in a Robolectric activity.
 */
package com.velvovik.adapters

import android.app.Activity
import android.os.Looper
import android.view.View
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A getter, so each use asks Robolectric for the current test's application.
 */
val context get() = RuntimeEnvironment.getApplication()

val noPrivacy = MediationUserPrivacy()

/** Plays the host in tests: records what requests and shown ads report, in order. */
class Events : MediationAdListener {
    val log = ArrayList<String>()
    var result: Any? = null
    var error: AdError? = null

    fun <T : MediationRequest> on(request: T): T {
        // Replaces any earlier callback; result and error are overwritten on every call, and a
        // null error is logged as success.
        request.callback = { result, error ->
            this.result = result
            this.error = error
            log += if (error == null) "success" else "failure"
        }
        return request
    }

    override fun onAdImpression(ad: MediationAdBase) { log += "impression" }
    override fun onAdClicked(ad: MediationAdBase) { log += "clicked" }
    override fun onAdDismissed(ad: MediationAdBase) { log += "dismissed" }
    override fun onAdFailedToShow(ad: MediationAdBase, error: AdError) {
        this.error = error
        log += "show failed"
    }
    override fun onUserEarnedReward(ad: MediationAdBase) { log += "reward" }
}

/** Puts a banner's view on screen as the host does. */
fun attach(view: View) {
    Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
    // Runs the main looper's queued tasks, so work started on attach, such as a banner's
    // impression, happens before the test goes on.
    shadowOf(Looper.getMainLooper()).idle()
}
