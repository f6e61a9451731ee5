// Stand-in for Monetrix's SDK: the interstitial placement to load and its loader.
package com.monetrix.adsdk.api.interstitial

import com.monetrix.adsdk.api.AdLoadCallback
import com.monetrix.adsdk.api.AdLoaderBase
import com.monetrix.adsdk.api.AdPlacement
import com.monetrix.adsdk.api.InstlAd

class InstlAdLoad private constructor(placementId: String) : AdPlacement(placementId) {
    class Builder {
        private var placementId = ""
        fun withPlacementId(placementId: String) = apply { this.placementId = placementId }
        fun build() = InstlAdLoad(placementId)
    }
}

class InstlAdLoader private constructor(callback: AdLoadCallback?) : AdLoaderBase(callback, ::InstlAd) {
    fun loadAd(load: InstlAdLoad) = load(load)

    class Builder {
        private var callback: AdLoadCallback? = null
        fun withAdLoadCallback(callback: AdLoadCallback) = apply { this.callback = callback }
        fun build() = InstlAdLoader(callback)
    }
}
