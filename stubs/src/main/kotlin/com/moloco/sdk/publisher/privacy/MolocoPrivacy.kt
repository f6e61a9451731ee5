// Stand-in for Moloco's SDK: keeps the privacy settings last given, for the SDK and for reading back.
package com.moloco.sdk.publisher.privacy

object MolocoPrivacy {
    var privacySettings: PrivacySettings? = null
        private set

    fun setPrivacy(settings: PrivacySettings) {
        privacySettings = settings
    }

    data class PrivacySettings(
        val isUserConsent: Boolean?,
        val isAgeRestrictedUser: Boolean?,
        val isDoNotSell: Boolean?
    )
}
