// Stand-in for the device's screen: the ad that the SDK stand-ins last put in front of the user,
// so that the host's example can click and close it as a user would.
package standin

interface UserFacingAd {
    fun click()
    fun close()
}

object Screen {
    var shown: UserFacingAd? = null
}

/** Puts an ad in front of the user, who may click it and close it. */
fun showOnScreen(onClick: () -> Unit, onClose: () -> Unit) {
    Screen.shown = object : UserFacingAd {
        override fun click() = onClick()

        override fun close() {
            Screen.shown = null
            onClose()
        }
    }
}
