// Stand-in for the host mediation SDK: what a shown ad reports to the host.
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.core.MediationAdBase

interface MediationAdListener {
    fun onAdImpression(ad: MediationAdBase)
    fun onAdClicked(ad: MediationAdBase)
    fun onAdDismissed(ad: MediationAdBase)
    fun onAdFailedToShow(ad: MediationAdBase, error: AdError)
    fun onUserEarnedReward(ad: MediationAdBase)
}
