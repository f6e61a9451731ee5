/*
 * Wraps one Mintegral campaign as a mediation native ad. The constructor copies text, rating,
 * image URIs and drawables from the campaign and works out the media aspect ratio. The request is
 * completed in loadSuccess, which the image-load callbacks drive, loadError included. On render,
 * the view is registered with the bid handler if there is one, else the plain handler; for video,
 * a delayed job re-adds the media view to its parent unless onVideoStart cancels it first.
 * Detaching cancels that job and unregisters views; destroy releases the media view and both
 * handlers and clears the campaign, after which isExpired reports true.
 */
package com.velvovik.adapters.mintegral

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup

import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.cleversolutions.ads.AdError
import com.mbridge.msdk.foundation.entity.CampaignEx
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.OnImageLoadListener
import com.mbridge.msdk.out.OnMBMediaViewListener
import com.mbridge.msdk.widget.MBAdChoice

internal class MintegralNativeAdContent(
    ad: Campaign,
    request: MediationNativeAdRequest,
    private var nativeHandler: MBNativeHandler?,
    private var bidNativeHandler: MBBidNativeHandler?
) : MediationNativeAdContent(),
    OnMBMediaViewListener, OnImageLoadListener {

    /**
     * Cleared right after onSuccess, so image callbacks that arrive later return early and never
     * report twice.
     */
    private var request: MediationNativeAdRequest? = request
    /**
     * Set to null only by destroy; ad choices, media view creation, loadSuccess, rendering and
     * isExpired all check it.
     */
    private var campaign: Campaign? = ad
    private var mediaView: MBMediaView? = null

    private val videoMuted = request.isStartVideoMuted
    /**
     * Delay in milliseconds before the media view is re-added when video has not started; taken
     * from the request parameter, 500 when absent.
     */
    private var restoreMs = request.getIntParameter("native_restore_ms", 500)
    /**
     * Scheduled on render; cancelled by onVideoStart and onDetachFromView, and cleared by the job
     * itself when it runs.
     */
    private var restoreJob: CASJob? = null

    init {
        headline = ad.appName
        body = ad.appDesc
        callToAction = ad.adCall
        starRating = ad.rating
        reviewCount = ad.numberRating
        adLabel = null
        // Blank URLs and the literal text "null" leave the URI unset.
        if (isNotBlankUrl(ad.iconUrl)) {
            iconUri = Uri.parse(ad.iconUrl)
        }
        if (isNotBlankUrl(ad.imageUrl)) {
            mediaImageUri = Uri.parse(ad.imageUrl)
        }
        icon = ad.iconDrawable
        mediaImage = ad.bigDrawable
        hasAdChoices = true
        // First guess: video only for a CampaignEx with a usable encoded video URL; the size
        // checks below can override it.
        hasVideoContent = ad is CampaignEx && isNotBlankUrl(ad.videoUrlEncode)
        // Fallbacks for when no size string parses; parseAspectRatio replaces the ratio on
        // success.
        setMediaContentAspectRatio(16f / 9f) // As Default
        setMediaContentHeightRequired(0)
        if (ad is CampaignEx) {
            // A parseable video resolution wins and marks video; failing that, a parseable image
            // size marks image only; if neither parses, the first guess and 16:9 stay.
            if (parseAspectRatio(ad.videoResolution)) {
                hasVideoContent = true
            } else if (parseAspectRatio(ad.imageSize)) {
                hasVideoContent = false
            }
        }
    }

    /**
     * Splits "WxH" on 'x' and stores width divided by height, e.g. "1280x720" gives about 1.78;
     * anything that is not two parts, or not numbers, returns false and leaves the ratio
     * unchanged.
     */
    private fun parseAspectRatio(raw: String?): Boolean = try {
        val values = raw?.split('x')
        if (values?.size == 2) {
            mediaContentAspectRatio =
                values[0].toFloat() / values[1].toFloat()
            true
        } else false
    } catch (_: Throwable) {
        false
    }

    // Re-adds the media view to its parent when the video has not started in time.
    private fun reattachMediaView(adContent: MintegralNativeAdContent) {
        // This runs as the restore job itself, so the stored reference is dropped first.
        adContent.restoreJob = null
        val mediaView = adContent.mediaView
        val parent = mediaView?.parent as? ViewGroup
        if (parent != null) {
            // Removes the view from its parent and adds it back to the same parent.
            parent.removeView(mediaView)
            parent.addView(mediaView)
        }
    }

    override fun createAdChoicesContentView(context: Context): View? {
        return if (campaign != null)
            MBAdChoice(context).also { it.setCampaign(campaign) } else null
    }

    override fun createMediaContentView(context: Context): View? {
        // Created once and reused on later calls; returns null if the campaign was cleared before
        // the first call.
        if (mediaView == null && campaign != null) {
            mediaView = MBMediaView(context).apply {
                setVideoSoundOnOff(!videoMuted)
                // Makes this object the media view's listener, so onVideoStart can cancel the
                // restore job and video clicks reach onVideoAdClicked.
                setOnMediaViewListener(this@MintegralNativeAdContent)
                setAllowVideoRefresh(false)
                setNativeAd(campaign)
            }
        }
        return mediaView
    }

    override fun onVideoStart() {
        restoreJob?.cancelJob()
        restoreJob = null
    }

    override fun onVideoAdClicked(campaign: Campaign?) {
        listener?.onAdClicked(this)
    }

    override fun onEnterFullscreen() {}
    override fun onExitFullscreen() {}
    override fun onStartRedirection(campaign: Campaign?, url: String?) {}
    override fun onFinishRedirection(campaign: Campaign?, url: String?) {}
    override fun onRedirectionFailed(campaign: Campaign?, url: String?) {}

    override fun destroy() {
        super.destroy()
        mediaView?.destory()
        mediaView = null
        bidNativeHandler?.apply {
            setAdListener(null)
            bidRelease()
        }
        bidNativeHandler = null
        nativeHandler?.apply {
            setAdListener(null)
            release()
        }
        nativeHandler = null
        campaign = null
    }

    override fun isExpired(): Boolean = super.isExpired() || campaign == null

    override fun loadError(message: String?) {
        // A failed image still completes the request: type 100 matches no branch, so it reaches
        // onSuccess with whatever images are already set.
        loadSuccess(null, 100) // Force call loadSuccess()
    }

    override fun loadSuccess(drawable: Drawable?, type: Int) {
        val request = request ?: return
        val ad = campaign
        // The campaign is gone only after destroy, so a load that finishes after teardown fails
        // the request.
        if (ad == null) {
            request.onFailure(AdError(0, "Loaded ad is lost"))
            return
        }
        when (type) {
            // After the icon arrives, a missing big image is loaded with this object as listener,
            // and onSuccess waits for that second callback, type 3, or for loadError.
            2 -> { // Load icon
                icon = ad.iconDrawable
                if (mediaImageUri != null && mediaImage == null) {
                    ad.loadImageUrlAsyncWithBlock(this@MintegralNativeAdContent)
                    return
                }
            }
            3 -> { // Load bigImage
                mediaImage = ad.bigDrawable
            }
        }
        request.onSuccess(this@MintegralNativeAdContent)
        this.request = null
    }

    override fun onRenderedInView(
        view: ViewGroup, container: ViewGroup,
        assets: NativeAdAssetViews, listener: MediationAdListener
    ) {
        // Rendering after destroy throws.
        val ad = campaign ?: throw UnsupportedOperationException()

        // Scheduled only when a media view exists and the ad is marked as video; it fires after
        // restoreMs unless onVideoStart cancels it first.
        if (mediaView != null && hasVideoContent) {
            restoreJob = CASHandler.main(restoreMs) {
                reattachMediaView(this@MintegralNativeAdContent)
            }
        }

        val clickableViews = assets.clickableViews
        // registerView returns Unit, so the Elvis branch runs only when there is no bid handler.
        bidNativeHandler?.registerView(view, clickableViews, ad)
            ?: nativeHandler?.registerView(view, clickableViews, ad)
    }

    override fun onDetachFromView(
        view: ViewGroup, container: ViewGroup,
        assets: NativeAdAssetViews
    ) {
        super.onDetachFromView(view, container, assets)

        // Cancelled so the reattach does not fire after the ad has left this view.
        restoreJob?.cancelJob()
        restoreJob = null

        val ad = campaign ?: return

        // Unlike registration, this unregisters from every handler that is still present.
        bidNativeHandler?.unregisterView(null, assets.clickableViews, ad)
        nativeHandler?.unregisterView(null, assets.clickableViews, ad)
    }

    private fun isNotBlankUrl(value: String?): Boolean {
        return value != null && value.trim().isNotEmpty() && value != "null"
    }

}
