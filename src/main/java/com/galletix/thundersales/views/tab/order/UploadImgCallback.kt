package com.galletix.thundersales.views.tab.order

import android.util.Log
import android.widget.Toast
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

// 自定義的 Callback 類別
class UploadImgCallback(
    private val fragment: OrderFragment, // 使用外部 Fragment 實例
    private val countDownLatch: CountDownLatch, // 傳遞 latch
): Callback {

    // 處理網路請求失敗的情況
    override fun onFailure(call: Call, e: IOException) {
        // 在 UI 執行緒中顯示錯誤訊息
        val activity = fragment.activity
        activity?.runOnUiThread {
            // OkHttp calls back on a background thread, so the toast is posted to the UI thread.
            Toast.makeText(activity, "Failed to upload photo!", Toast.LENGTH_SHORT).show()
        }
        Log.i("Error", "Failed to connect: $e")
        // Counting down releases the sender waiting on this latch.
        countDownLatch.countDown()
    }

    // 處理網路請求成功的情況
    override fun onResponse(call: Call, response: Response) {
        // 檢查 HTTP 回應碼是否為 200 (OK)
        if (response.code() == 200) {
            // 從回應中獲取 JSON 字串
            val resultJson = response.body()?.string()

            // 將 JSON 字串解析為 JSONObject
            try {
                val jsonObject = JSONObject(resultJson!!)

                // 檢查 JSON 中的 status 欄位，確認是否為 200，是則累計已上傳照片數
                if (jsonObject.has("status") && jsonObject.get("status") == 200) {
                    // sendCheckInData resets imgCount for each check-in and reports it in its
                    // summary.
                    fragment.imgCount += 1
                }

                // 在 log 中印出上傳結果
                Log.d("Rowan", resultJson)
            } catch (e: JSONException) {
                // 如果解析 JSON 時發生錯誤，則在 log 中印出錯誤訊息，並拋出 JSONException
                Log.e("Error", "$e")
                countDownLatch.countDown()
                throw e
            }
        } else {
            // 如果 HTTP 回應碼不是 200，則在 UI 執行緒中顯示錯誤訊息
            val activity = fragment.activity
            activity?.runOnUiThread {
                Toast.makeText(activity, "Failed to upload photo!", Toast.LENGTH_SHORT).show()
            }
            val resultJson = response.body()?.string()
            // 在 log 中印出上傳結果
            try {
                Log.d("Rowan", resultJson)
            } catch (e: JSONException) {
                Log.e("Error", "$e")
                throw e
            }
        }
        // One count per response lets the single-count latch in sendCheckInData reach zero.
        countDownLatch.countDown()
    }
}
