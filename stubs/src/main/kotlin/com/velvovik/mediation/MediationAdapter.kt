// Stand-in for the host mediation SDK: the adapter base of the settings / verify / initMain flow,
// with only the members the adapters use. It stores what it is given and hands results on.
package com.velvovik.mediation

import android.app.Application
import org.json.JSONObject

open class MediationAdapter(val net: String) {
    var appID: String = ""
    lateinit var contextService: ContextService

    /** Where the host hears that the network finished initializing. */
    var onInitializedListener: (() -> Unit)? = null

    open fun getAdapterVersion(): String = ""
    open fun getRequiredVersion(): String = ""
    open fun getVersionAndVerify(): String = ""
    open fun getVerifyError(): String = ""
    open fun initMain() {}
    open fun prepareSettings(info: MediationInfo) {}

    fun onInitialized() {
        onInitializedListener?.invoke()
    }
}

class ContextService(val application: Application)

/** The adapter's settings as the host received them, a JSON text. */
class MediationInfo(private val settings: String) {
    fun readSettings(): JSONObject = JSONObject(settings)
}
