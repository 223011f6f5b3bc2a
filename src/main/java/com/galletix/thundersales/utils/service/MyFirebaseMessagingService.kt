package com.galletix.thundersales.utils.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Push messages from the company's server, and this device's push token (MyPref "fcm_token"). */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    /** Asks for the token and stores it when it comes; where Firebase is not set up there is no token. */
    fun getFBDeviceToken() {
        try {
            val ctx = FirebaseApp.getInstance().applicationContext
            FirebaseMessaging.getInstance().token.addOnSuccessListener { saveToken(ctx, it) }
        } catch (e: IllegalStateException) {
            Log.i("FCM", "No push token: ${e.message}")
        }
    }

    override fun onNewToken(token: String) = saveToken(this, token)

    override fun onMessageReceived(message: RemoteMessage) {
        val notification = message.notification ?: return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel("push", "Messages", NotificationManager.IMPORTANCE_DEFAULT))
        manager.notify(message.messageId.hashCode(), NotificationCompat.Builder(this, "push")
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setAutoCancel(true)
            .build())
    }

    private fun saveToken(ctx: Context, token: String) {
        // A new token has not been sent to the server yet.
        ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
            .putString("fcm_token", token).putBoolean("isUploadFCMToken", false).apply()
    }
}
