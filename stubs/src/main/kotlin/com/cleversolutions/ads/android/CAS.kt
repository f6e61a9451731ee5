// Stand-in for the host mediation SDK: its app-wide targeting and ad settings.
package com.cleversolutions.ads.android

object CAS {
    val targetingOptions = TargetingOptions()
    val settings = AdsSettings()

    class TargetingOptions {
        var userID: String? = null
    }

    class AdsSettings {
        var mutedAdSounds = false
    }
}
