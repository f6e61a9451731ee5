// Stand-in for the host mediation SDK: the views the host rendered native content into.
package com.velvovik.sdk.nativead

import android.view.View

class NativeAdAssetViews(val clickableViews: List<View>)
