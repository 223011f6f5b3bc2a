package com.galletix.thundersales.views.tab.order.summary.printer.view.printer4

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

/**
 * Runs doAfterGrand at once when every permission is held. Otherwise it asks for the missing ones
 * (after showing the reason, where the system says to) with REQUEST_CODE, so the answer reaches
 * the activity's onRequestPermissionsResult; a refused reason dialog calls doAfterDenied.
 */
class PermissionUtils(private val activity: Activity) {

    interface PermissionListener {
        fun doAfterGrand(vararg permission: String)

        fun doAfterDenied(vararg permission: String)
    }

    fun requestPermissions(reason: String, listener: PermissionListener, vararg permissions: String) {
        val missing = permissions.filter {
            ActivityCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        if (missing.isEmpty()) {
            listener.doAfterGrand(*permissions)
        } else if (missing.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
            AlertDialog.Builder(activity)
                .setMessage(reason)
                .setPositiveButton(android.R.string.ok) { _, _ -> ActivityCompat.requestPermissions(activity, missing, REQUEST_CODE) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> listener.doAfterDenied(*missing) }
                .show()
        } else {
            ActivityCompat.requestPermissions(activity, missing, REQUEST_CODE)
        }
    }

    companion object {
        /** BluetoothConnection's LOCATION_PERMISSION_REQUEST_CODE, whose answer it handles. */
        const val REQUEST_CODE = 1
    }
}
