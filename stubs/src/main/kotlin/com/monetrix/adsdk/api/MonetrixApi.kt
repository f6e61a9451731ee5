// Stand-in for Monetrix's SDK: init config, its ads, their callbacks and the load all formats
// share. A load needs an initialized SDK and a placement id; a shown ad stands on the stand-in
// screen, where a user may click and close it.
package com.monetrix.adsdk.api

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.monetrix.adsdk.Monetrix
import standin.showOnScreen

class InitConfig private constructor(val appId: String) {
    class Builder {
        private var appId = ""
        fun setAppId(appId: String) = apply { this.appId = appId }
        fun build() = InitConfig(appId)
    }
}

open class AdActivity : Activity()

interface AdLoadCallback {
    fun onAdLoaded(ad: MonetrixAd)
    fun onAdLoadFailed(code: Int, message: String)
}

interface AdEventListener {
    fun onAdShown()
    fun onAdShowFailed(code: Int, message: String)
    fun onAdClicked()
    fun onAdClosed()
    fun onUserRewarded()
}

abstract class MonetrixAd(val placementId: String) {
    protected var eventListener: AdEventListener? = null

    fun setAdEventListener(listener: AdEventListener?) {
        eventListener = listener
    }

    /** A rewarded ad watched to the end rewards the user before it closes. */
    protected fun showToUser(rewarded: Boolean) {
        eventListener?.onAdShown()
        showOnScreen({ eventListener?.onAdClicked() }) {
            if (rewarded) eventListener?.onUserRewarded()
            eventListener?.onAdClosed()
        }
    }

    open fun destroy() {
        eventListener = null
    }
}

/** Shown once its view is attached to a window. */
class BannerAd internal constructor(placementId: String) : MonetrixAd(placementId) {
    val view: View = object : FrameLayout(Monetrix.appContext!!) {
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            showToUser(false)
        }
    }
}

open class FullscreenAd internal constructor(placementId: String, private val rewarded: Boolean) :
    MonetrixAd(placementId) {
    private var shown = false

    fun show() {
        if (shown) {
            eventListener?.onAdShowFailed(3001, "Ad was already shown")
            return
        }
        shown = true
        showToUser(rewarded)
    }
}

class InstlAd internal constructor(placementId: String) : FullscreenAd(placementId, false)

class RwdAd internal constructor(placementId: String) : FullscreenAd(placementId, true)

abstract class AdPlacement(val placementId: String)

abstract class AdLoaderBase(private val callback: AdLoadCallback?, private val make: (String) -> MonetrixAd) {
    protected fun load(placement: AdPlacement) {
        when {
            !Monetrix.isInitialized() -> callback?.onAdLoadFailed(2001, "SDK is not initialized")
            placement.placementId.isBlank() -> callback?.onAdLoadFailed(2002, "Placement id is blank")
            else -> callback?.onAdLoaded(make(placement.placementId))
        }
    }
}
