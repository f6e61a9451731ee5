// Stand-in for the host mediation SDK: ad formats and banner sizes.
package com.velvovik.sdk

enum class AdFormat(val value: Int) {
    BANNER(0), INTERSTITIAL(1), REWARDED(2), APP_OPEN(3), NATIVE(4);

    val isAdView: Boolean get() = this == BANNER
}

/** A banner size in dp; an inline banner may take the width it is given. */
data class AdSize(val width: Int, val height: Int, val isInline: Boolean)
