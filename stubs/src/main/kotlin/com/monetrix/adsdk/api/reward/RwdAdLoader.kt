// Stand-in for Monetrix's SDK: the reward placement to load and its loader.
package com.monetrix.adsdk.api.reward

import com.monetrix.adsdk.api.AdLoadCallback
import com.monetrix.adsdk.api.AdLoaderBase
import com.monetrix.adsdk.api.AdPlacement
import com.monetrix.adsdk.api.RwdAd

class RwdAdLoad private constructor(placementId: String) : AdPlacement(placementId) {
    class Builder {
        private var placementId = ""
        fun withPlacementId(placementId: String) = apply { this.placementId = placementId }
        fun build() = RwdAdLoad(placementId)
    }
}

class RwdAdLoader private constructor(callback: AdLoadCallback?) : AdLoaderBase(callback, ::RwdAd) {
    fun loadAd(load: RwdAdLoad) = load(load)

    class Builder {
        private var callback: AdLoadCallback? = null
        fun withAdLoadCallback(callback: AdLoadCallback) = apply { this.callback = callback }
        fun build() = RwdAdLoader(callback)
    }
}
