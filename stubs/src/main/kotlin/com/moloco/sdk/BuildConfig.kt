// Stand-in for Moloco's SDK (an ad service, not rebuilt): its version constant.
package com.moloco.sdk

object BuildConfig {
    const val SDK_VERSION_NAME = "4.9.0"
}
