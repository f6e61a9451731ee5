// Stand-in for the host mediation SDK: an ad error, with the named errors the adapters use.
package com.cleversolutions.ads

data class AdError(val code: Int, val message: String) {
    constructor(message: String) : this(0, message)

    companion object {
        @JvmField val NO_FILL = AdError(3, "No Fill")
        @JvmField val TIMEOUT = AdError(4, "Timeout")
        @JvmField val NOT_READY = AdError(6, "Ad are not ready")
        @JvmField val NOT_INITIALIZED = AdError(7, "Not initialized")
        @JvmField val REACHED_CAP = AdError(9, "Reached cap")
    }
}
