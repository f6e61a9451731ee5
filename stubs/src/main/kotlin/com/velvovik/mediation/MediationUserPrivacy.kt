// Stand-in for the host mediation SDK: the user's privacy answers and the debug log.
package com.velvovik.mediation

import android.util.Log

/** Consent by vendor id; null wherever the user gave no answer. */
class MediationUserPrivacy(
    private val consents: Map<Int, Boolean> = emptyMap(),
    private val appliesCOPPA: Boolean? = null,
    private val optOutSaleUS: Boolean? = null
) {
    fun hasConsent(vendorId: Int): Boolean? = consents[vendorId]
    fun isAppliesCOPPA(): Boolean? = appliesCOPPA
    fun isOptOutSaleUS(): Boolean? = optOutSaleUS
}

fun debug(source: Any, message: String, level: Int) {
    Log.println(level, source.javaClass.simpleName, message)
}
