// Stand-in for the host mediation SDK: the ads and loaders an adapter hands back.
package com.velvovik.mediation.core

import android.view.View
import com.velvovik.mediation.api.MediationAdListener

open class MediationAdBase {
    var listener: MediationAdListener? = null

    open fun destroy() {}
}

/** A single ad that is its own loader. */
open class MediationSingleAdBase : MediationAdBase(), MediationAdLoader

interface MediationScreenAd {
    fun showScreen(listener: MediationAdListener)
}

interface MediationBannerAd {
    fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View
}

/** What loadAd returns. The host hands it the request it was returned for. */
interface MediationAdLoader {
    fun loadAd(request: MediationAdUnitRequest) {}
}
