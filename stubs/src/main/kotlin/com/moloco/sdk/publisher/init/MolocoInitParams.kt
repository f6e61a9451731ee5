// Stand-in for Moloco's SDK: what initialize takes.
package com.moloco.sdk.publisher.init

import android.content.Context
import com.moloco.sdk.publisher.MediationInfo

class MolocoInitParams(val appContext: Context, val appKey: String, val mediationInfo: MediationInfo)
