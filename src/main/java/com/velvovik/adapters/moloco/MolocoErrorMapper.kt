/*
 * Translates Moloco SDK errors into the mediation AdError type. Load and show errors map by their
 * ErrorType, and creation errors map by AdCreateError, where a null creation error still yields a
 * generic failure.
 */
package com.velvovik.adapters.moloco

import com.cleversolutions.ads.AdError
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.MolocoAdError.AdCreateError
import com.moloco.sdk.publisher.MolocoAdError.ErrorType

fun MolocoAdError.toAdError(): AdError {
    return when (errorType) {
        ErrorType.SDK_INIT_ERROR, ErrorType.AD_LOAD_FAILED_SDK_NOT_INIT -> {
            AdError.NOT_INITIALIZED
        }

        // Configuration and bid-parse problems share code 10 and keep the SDK's own description.
        ErrorType.SDK_INVALID_CONFIGURATION, ErrorType.AD_BID_PARSE_ERROR -> {
            AdError(
                10,
                description
            )
        }

        ErrorType.AD_LOAD_FAILED, ErrorType.AD_LOAD_BID_FAILED -> {
            AdError.NO_FILL
        }

        ErrorType.AD_LOAD_TIMEOUT_ERROR -> {
            AdError.TIMEOUT
        }

        ErrorType.AD_SHOW_ERROR_NOT_LOADED -> {
            AdError.NOT_READY
        }

        ErrorType.AD_LOAD_LIMIT_REACHED -> {
            AdError.REACHED_CAP
        }


        // Each remaining type becomes code 0 with the SDK description; because this when is
        // exhaustive over ErrorType, any new type needs a branch here.
        ErrorType.UNKNOWN,
        ErrorType.SDK_PERSISTENT_HTTP_REQUEST_FAILED_TO_INIT,
        ErrorType.AD_LOAD_WEBVIEW_FAILED,
        ErrorType.AD_SHOW_ERROR,
        ErrorType.AD_SHOW_ERROR_ALREADY_DISPLAYING,
        ErrorType.AD_SIGNAL_COLLECTION_FAILED -> {
            AdError(0, description)
        }
    }
}

fun AdCreateError?.toCreateAdError(): AdError {
    // The receiver is nullable because creation callbacks pass the error as given; null yields
    // code 0 with a fixed message.
    if (this == null) return AdError(0, "Moloco failed to create ad")
    return when (this) {
        AdCreateError.SDK_INIT_WAS_NOT_COMPLETED, AdCreateError.SDK_INIT_FAILED -> {
            AdError.NOT_INITIALIZED
        }

        AdCreateError.UNABLE_TO_CREATE_AD -> {
            AdError(0, description)
        }
    }
}
