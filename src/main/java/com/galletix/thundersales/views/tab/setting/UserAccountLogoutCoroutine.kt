/*
 * Logs the user out by posting the logout request on the IO dispatcher. On success it clears the
 * stored login and sync preferences, empties two tables, broadcasts a service-disable action and
 * closes the database. It then restarts at the login screen in a fresh task. On failure it only
 * shows a toast.
 */
package com.galletix.thundersales.views.tab.setting

import android.app.ProgressDialog
import android.content.Intent
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.views.modules.login.LoginActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun SettingFragment.userAccountLogoutCoroutine(pg: ProgressDialog){
    delay(200)
    // The network call runs on the IO dispatcher, and the dialog is dismissed only after it
    // returns.
    val result = withContext(Dispatchers.IO){
        logoutResultCoroutine()
    }
    pg.dismiss()
    if(result){
        val sp = requireActivity().getSharedPreferences("MyPref", AppCompatActivity.MODE_PRIVATE)
        val e = sp.edit()
        e.remove("username")
        e.remove("password")
        e.remove("accessToken")
        e.remove("companyID")
        e.remove("isLogin")
        e.remove("fromLogin")
        e.remove("transTypeID")
        e.remove("imageURL")
        e.remove("sessionExpireTime")
        e.remove("syncResult")
        e.remove("lastSyncDate")
        e.remove("lastSyncNumber")
        e.remove("isUploadFCMToken")
        e.remove("fcm_token")
        e.apply()

        // Both tables are cleared before closeEntireDb below, while the database is still open.
        db.deleteTable("trans_number")
        db.deleteTable("notifications")

        val intent = Intent()
        intent.action = "com.thundersales.DisableService"
        intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        requireActivity().sendBroadcast(intent)

        db.closeEntireDb()
        val i = Intent(activity, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK drops the back stack, so Back cannot return to logged-in
        // screens.
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        requireActivity().startActivity(i)
        requireActivity().finish()
    }else{
        Toast.makeText(context, "Failed to logout user account.", Toast.LENGTH_SHORT).show()
    }
}
