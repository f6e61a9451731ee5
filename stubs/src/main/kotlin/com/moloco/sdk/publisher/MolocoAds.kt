// Stand-in for Moloco's SDK: its ads, their listeners and errors. An ad loads from a non-blank bid
// response; once shown it stands on the stand-in screen, where a user may click and close it.
package com.moloco.sdk.publisher

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import com.moloco.sdk.publisher.MolocoAdError.ErrorType
import org.json.JSONException
import org.json.JSONObject
import standin.showOnScreen

class MolocoAd(val adUnitId: String)

class MolocoAdError(val adUnitId: String, val errorType: ErrorType) {
    val description: String get() = errorType.description

    enum class ErrorType {
        UNKNOWN, SDK_INIT_ERROR, SDK_PERSISTENT_HTTP_REQUEST_FAILED_TO_INIT, SDK_INVALID_CONFIGURATION,
        AD_LOAD_FAILED_SDK_NOT_INIT, AD_LOAD_FAILED, AD_LOAD_BID_FAILED, AD_BID_PARSE_ERROR,
        AD_LOAD_TIMEOUT_ERROR, AD_LOAD_LIMIT_REACHED, AD_LOAD_WEBVIEW_FAILED, AD_SHOW_ERROR,
        AD_SHOW_ERROR_NOT_LOADED, AD_SHOW_ERROR_ALREADY_DISPLAYING, AD_SIGNAL_COLLECTION_FAILED;

        val description: String get() = name.lowercase().replace('_', ' ')
    }

    enum class AdCreateError {
        SDK_INIT_WAS_NOT_COMPLETED, SDK_INIT_FAILED, UNABLE_TO_CREATE_AD;

        val description: String get() = name.lowercase().replace('_', ' ')
    }
}

interface AdLoad {
    fun load(bidResponse: String, listener: Listener?)

    interface Listener {
        fun onAdLoadSuccess(molocoAd: MolocoAd)
        fun onAdLoadFailed(molocoAdError: MolocoAdError)
    }
}

interface AdShowListener {
    fun onAdShowSuccess(molocoAd: MolocoAd)
    fun onAdShowFailed(molocoAdError: MolocoAdError)
    fun onAdClicked(molocoAd: MolocoAd)
    fun onAdHidden(molocoAd: MolocoAd)
}

interface BannerAdShowListener : AdShowListener

interface InterstitialAdShowListener : AdShowListener

interface RewardedInterstitialAdShowListener : AdShowListener {
    fun onRewardedVideoStarted(molocoAd: MolocoAd)
    fun onRewardedVideoCompleted(molocoAd: MolocoAd)
    fun onUserRewarded(molocoAd: MolocoAd)
}

/** Loads from the bid response; true when it loaded. */
private fun loadBid(adUnitId: String, bidResponse: String, listener: AdLoad.Listener?): Boolean {
    // Any non-blank text loads here, however malformed; the Moloco SDK parses the bid response and
    // fails the load when it cannot read it.
    if (bidResponse.isBlank()) {
        listener?.onAdLoadFailed(MolocoAdError(adUnitId, ErrorType.AD_BID_PARSE_ERROR))
        return false
    }
    listener?.onAdLoadSuccess(MolocoAd(adUnitId))
    return true
}

open class FullscreenAd internal constructor(val adUnitId: String) : AdLoad {
    protected var loaded = false
    protected var showListener: AdShowListener? = null

    override fun load(bidResponse: String, listener: AdLoad.Listener?) {
        loaded = loadBid(adUnitId, bidResponse, listener)
    }

    protected fun showAd(listener: AdShowListener) {
        showListener = listener
        if (!loaded) {
            listener.onAdShowFailed(MolocoAdError(adUnitId, ErrorType.AD_SHOW_ERROR_NOT_LOADED))
            return
        }
        loaded = false
        val ad = MolocoAd(adUnitId)
        listener.onAdShowSuccess(ad)
        // This stub never calls onRewardedVideoStarted, while the Moloco SDK reports it when a
        // rewarded video begins playing; here only completion and the reward are sent, both just
        // before the ad hides.
        showOnScreen({ showListener?.onAdClicked(ad) }) {
            // Watched to the end: a rewarded video completes and rewards the user before it hides.
            (showListener as? RewardedInterstitialAdShowListener)?.run {
                onRewardedVideoCompleted(ad)
                onUserRewarded(ad)
            }
            showListener?.onAdHidden(ad)
        }
    }

    fun destroy() {
        loaded = false
        showListener = null
    }
}

/** The activity the SDK's full-screen ads show in; here they stand on the stand-in screen instead. */
open class FullscreenAdActivity : Activity()

class InterstitialAd internal constructor(adUnitId: String) : FullscreenAd(adUnitId) {
    val isLoaded: Boolean get() = loaded

    fun show(listener: InterstitialAdShowListener) = showAd(listener)
}

class RewardedInterstitialAd internal constructor(adUnitId: String) : FullscreenAd(adUnitId) {
    fun isLoaded(): Boolean = loaded

    fun show(listener: RewardedInterstitialAdShowListener) = showAd(listener)
}

/** Shows itself once loaded and attached to a window. */
class Banner internal constructor(context: Context, val adUnitId: String, val widthDp: Int, val heightDp: Int) :
    FrameLayout(context), AdLoad {
    private var loaded = false
    private var showListener: BannerAdShowListener? = null

    fun setAdShowListener(listener: BannerAdShowListener?) {
        showListener = listener
    }

    override fun load(bidResponse: String, listener: AdLoad.Listener?) {
        loaded = loadBid(adUnitId, bidResponse, listener)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!loaded) {
            showListener?.onAdShowFailed(MolocoAdError(adUnitId, ErrorType.AD_SHOW_ERROR_NOT_LOADED))
            return
        }
        val ad = MolocoAd(adUnitId)
        showListener?.onAdShowSuccess(ad)
        showOnScreen({ showListener?.onAdClicked(ad) }, { showListener?.onAdHidden(ad) })
    }

    fun destroy() {
        loaded = false
        showListener = null
    }
}

/** Its assets come from the bid response, a JSON object; a "video" bid brings a media view. */
class NativeAd internal constructor(private val context: Context, val adUnitId: String) : AdLoad {
    var assets: Assets? = null
        private set
    private var interactionListener: InteractionListener? = null

    fun setInteractionListener(listener: InteractionListener?) {
        interactionListener = listener
    }

    override fun load(bidResponse: String, listener: AdLoad.Listener?) {
        val bid = try {
            JSONObject(bidResponse)
        } catch (e: JSONException) {
            listener?.onAdLoadFailed(MolocoAdError(adUnitId, ErrorType.AD_BID_PARSE_ERROR))
            return
        }
        assets = Assets(
            bid.optString("title"), bid.optString("description"), bid.optString("sponsor"),
            bid.optString("cta"), bid.optDouble("rating").takeUnless { it.isNaN() }?.toFloat(),
            bid.optString("icon").takeIf { it.isNotEmpty() }?.let(Uri::parse),
            bid.optString("image").takeIf { it.isNotEmpty() }?.let(Uri::parse),
            if (bid.optBoolean("video")) View(context) else null
        )
        listener?.onAdLoadSuccess(MolocoAd(adUnitId))
    }

    fun handleImpression() {
        interactionListener?.onImpressionHandled()
    }

    fun handleGeneralAdClick() {
        interactionListener?.onGeneralClickHandled()
    }

    fun destroy() {
        assets = null
        interactionListener = null
    }

    interface InteractionListener {
        fun onImpressionHandled()
        fun onGeneralClickHandled()
    }

    class Assets(
        val title: String?, val description: String?, val sponsorText: String?,
        val callToActionText: String?, val rating: Float?, val iconUri: Uri?,
        val mainImageUri: Uri?, val mediaView: View?
    )
}
