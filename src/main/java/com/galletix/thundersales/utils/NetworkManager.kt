package com.galletix.thundersales.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkManager {

    /** True when a network is connected. */
    fun isOnline(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }
}
