// Stand-in for Huawei Mobile Services' availability check (HMS is not served here): HMS is never
// available, so callers take their other branch.
package com.huawei.hms.api

import android.content.Context
import com.google.android.gms.common.ConnectionResult

class HuaweiApiAvailability private constructor() {

    fun isHuaweiMobileServicesAvailable(context: Context): Int = ConnectionResult.SERVICE_MISSING

    companion object {
        private val instance = HuaweiApiAvailability()

        @JvmStatic
        fun getInstance() = instance
    }
}
