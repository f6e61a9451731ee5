// Stand-in for Monetrix's SDK (an ad service, not rebuilt; no network): init and privacy flags,
// kept so they can be read back. A blank app id fails init with a code and a message.
package com.monetrix.adsdk

import android.content.Context
import com.monetrix.adsdk.api.InitConfig

object Monetrix {
    internal var appContext: Context? = null
        private set
    var gdprFlag: Boolean? = null
        private set
    var ccpaFlag: Boolean? = null
        private set

    fun getSDKVersionName(): String = "1.2.0"

    fun initialize(context: Context, config: InitConfig, listener: InitListener) {
        if (config.appId.isBlank()) {
            appContext = null
            listener.onInitFail(1001, "App id is blank")
        } else {
            appContext = context.applicationContext
            listener.onInitSuccess()
        }
    }

    fun isInitialized(): Boolean = appContext != null

    fun setGDPRFlag(context: Context, value: Boolean) {
        gdprFlag = value
    }

    fun setCCPAFlag(context: Context, value: Boolean) {
        ccpaFlag = value
    }

    interface InitListener {
        fun onInitSuccess()
        fun onInitFail(code: Int, message: String)
    }
}
