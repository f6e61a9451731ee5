// Stand-in for Monetrix's SDK: the banner placement to load and its loader.
package com.monetrix.adsdk.api.banner

import com.monetrix.adsdk.api.AdLoadCallback
import com.monetrix.adsdk.api.AdLoaderBase
import com.monetrix.adsdk.api.AdPlacement
import com.monetrix.adsdk.api.BannerAd

class BannerAdLoad private constructor(placementId: String) : AdPlacement(placementId) {
    class Builder {
        private var placementId = ""
        fun withPlacementId(placementId: String) = apply { this.placementId = placementId }
        fun build() = BannerAdLoad(placementId)
    }
}

class BannerAdLoader private constructor(callback: AdLoadCallback?) : AdLoaderBase(callback, ::BannerAd) {
    fun loadAd(load: BannerAdLoad) = load(load)

    class Builder {
        private var callback: AdLoadCallback? = null
        fun withAdLoadCallback(callback: AdLoadCallback) = apply { this.callback = callback }
        fun build() = BannerAdLoader(callback)
    }
}
