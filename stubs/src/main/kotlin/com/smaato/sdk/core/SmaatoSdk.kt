// Stand-in for Smaato's SDK (an ad service, not rebuilt): init and version only.
package com.smaato.sdk.core

import android.app.Application
import com.smaato.sdk.core.log.LogLevel

object SmaatoSdk {
    @JvmStatic
    fun getVersion(): String = "22.0.2"

    /** A blank publisher id is refused, as the service would. */
    @JvmStatic
    fun init(application: Application, config: Config, publisherId: String) {
        require(publisherId.isNotBlank()) { "Smaato publisher id is blank" }
    }
}

class Config private constructor(val logLevel: LogLevel, val httpsOnly: Boolean) {
    class Builder {
        private var logLevel = LogLevel.INFO
        private var httpsOnly = false
        fun setLogLevel(level: LogLevel) = apply { logLevel = level }
        fun setHttpsOnly(value: Boolean) = apply { httpsOnly = value }
        fun build() = Config(logLevel, httpsOnly)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
