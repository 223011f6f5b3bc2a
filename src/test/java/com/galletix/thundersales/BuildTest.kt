/*
 * Two Robolectric checks: the app's resources, layout and icon resolve, and SalesHistCallback
 * handles a last page without any network.
 */
package com.galletix.thundersales

import android.view.LayoutInflater
import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import com.galletix.thundersales.constant.kAppIcon
import com.galletix.thundersales.utils.SalesHistCallback
import java.util.concurrent.CountDownLatch
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's resources load under Robolectric and its classes run. */
@RunWith(RobolectricTestRunner::class)
class BuildTest {

    @Test
    fun resourcesLoadWithTheIdsTheCodeHolds() {
        val ctx = RuntimeEnvironment.getApplication()
        // The library's R class and the app's hold the same id for app_name, so the merged
        // resources agree.
        assertEquals(q.rorbin.badgeview.R.string.app_name, R.string.app_name)
        assertEquals("Sales", ctx.getString(q.rorbin.badgeview.R.string.app_name))
        val view = LayoutInflater.from(ctx).inflate(R.layout.activity_landing, null)
        val logo = view.findViewById<ImageView>(R.id.appImgView)
        // The drawable is non-null only if kAppIcon names an image resource that exists.
        logo.setImageResource(kAppIcon)
        assertNotNull(logo.drawable)
    }

    @Test
    fun salesHistoryCallbackEndsPagingOnJsonNull() {
        var result: Pair<String, String>? = null
        val latch = CountDownLatch(1)
        val json = """{"sales_history":{"data":[],"next_page_url":null}}"""
        val response = Response.Builder().request(Request.Builder().url("http://localhost/").build())
            .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(json.toResponseBody()).build()
        // onResponse is called directly with a ready-made response, so no request leaves the host.
        // The Call only fills the signature.
        SalesHistCallback({ body, link -> result = body to link }, latch).onResponse(okhttp3.OkHttpClient().newCall(response.request), response)
        assertEquals(0L, latch.count)
        // A JSON null in next_page_url comes back as "" rather than "null", and the whole body is
        // passed on unchanged.
        assertEquals(json to "", result)
    }
}
