/*
 * Checks and requests the fine and coarse location permissions, and reports whether a location
 * provider is on. requestPermissions only shows the prompt; the answer comes to the activity's
 * onRequestPermissionsResult under the given requestCode.
 */
package com.galletix.thundersales.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object MyLocationManager {

    /**
     * True only when both permissions are granted, so coarse access alone gives false.
     */
    fun checkPermissions(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun requestPermissions(activity: Activity, requestCode: Int) =
        ActivityCompat.requestPermissions(activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), requestCode)

    /** True when the GPS or the network location provider is on. */
    fun isLocationEnabled(ctx: Context): Boolean {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either provider is enough; with both off this is false, even if permissions are granted.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
