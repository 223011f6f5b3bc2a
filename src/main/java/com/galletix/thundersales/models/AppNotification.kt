/*
 * Carries one in-app notification as a Serializable object; created_at is stamped with the
 * device's local time at construction, while the other fields start empty or zero.
 */
package com.galletix.thundersales.models

import android.annotation.SuppressLint
import android.os.Build

import java.io.Serializable
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

class AppNotification : Serializable {

    var id = 0
    var type = 0
    var title = ""
    var description = ""
    /**
     * Evaluated once for each new instance, so it records when the object was built; assigning it
     * later replaces the value.
     */
    var created_at = getCreatedAt()
    var b_created_at = ""
    var is_read = 0
    var notification_url = ""

    /**
     * Formats the current local time as yyyy-MM-dd HH:mm:ss, using java.time on API 26 and above
     * and SimpleDateFormat on older devices, so both paths give the same layout.
     */
    private fun getCreatedAt(): String {
        var strCreatedDate = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val current = LocalDateTime.now()
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            strCreatedDate = current.format(formatter)
        } else {
            val date = Date()
            @SuppressLint("SimpleDateFormat") val simpleDateFormat =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            strCreatedDate = simpleDateFormat.format(date)
        }
        return strCreatedDate
    }

}
