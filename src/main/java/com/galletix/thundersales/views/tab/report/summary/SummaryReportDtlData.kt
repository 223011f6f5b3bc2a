/*
 * Loads the summary report for SummaryReportDtlActivity through three extensions that share the
 * activity's fields. loadReportData posts the filter as JSON and blocks its thread on a latch
 * until SummaryHeaderCallback has handed over the documents and agents. It then rebuilds the tabs
 * and the list on the UI thread. loadPdfReportData and printReceipt both start with
 * getSummaryDtlList, then read pdfReportHeader and pdfReportDtlList, so that call has to come
 * first.
 */
package com.galletix.thundersales.views.tab.report.summary

import android.app.ProgressDialog
import android.content.Intent
import com.galletix.thundersales.constant.serverAPIURL
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.SummaryHeaderCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CountDownLatch

/**
 * Asks the server for the documents of the filter (summary/header) and waits for the answer, which
 * SummaryHeaderCallback parses; the agents it names become the agent tabs, "0" (ALL) first.
 */
internal fun SummaryReportDtlActivity.loadReportData(
    comp_id: Int, dateF: Double, dateT: Double, dateO: String, search: String, agent: String,
    importStatus: Int, transType: Int, dateType: Int, userId: String, headerMap: HashMap<String, String>
) {
    // Dates arrive as epoch seconds, and multiplying by 1000 gives the milliseconds that format
    // takes: 86400.0 becomes 86400000, which is 1970-01-02 in UTC. The formatter uses the device's
    // time zone, so the printed day can differ from UTC. Locale.US keeps the digits ASCII.
    val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val body = JSONObject(mapOf("company_id" to comp_id, "date_from" to day.format((dateF * 1000).toLong()),
        "date_to" to day.format((dateT * 1000).toLong()), "order_by" to dateO, "search" to search, "agent" to agent,
        "import_status" to importStatus, "trans_type" to transType, "date_type" to dateType, "user_id" to userId))
    // A saved serverAPIURL takes precedence, and a missing or empty one falls back to the built-in
    // serverAPIURL. Either base must end with "/" because the path is appended directly.
    val url = getSharedPreferences("MyPref", 0).getString("serverAPIURL", "")!!.ifEmpty { serverAPIURL } + "summary/header"
    val request = Request.Builder().url(url).headers(headerMap.toHeaders()).header("Accept", "application/json")
        .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
    // The latch starts at one and is handed to the callback, and await below waits for it to reach
    // zero.
    val latch = CountDownLatch(1)
    OkHttpClient().newCall(request).enqueue(SummaryHeaderCallback({ transList, agents ->
        allDataArr = transList
        // Both fields refer to the same list object until something replaces one of them.
        filteredDataArr = transList
        agentFilterTitleArr = arrayListOf("0")
        agents.mapTo(agentFilterTitleArr) { it.agent }
    }, latch))
    // await has no timeout and blocks the current thread, so this function has to be called off
    // the main thread. The tab setup below only sees the new lists once the latch is released.
    latch.await()
    // setupTab and the adapter refresh touch views, so they run on the UI thread, after the lists
    // were set.
    runOnUiThread {
        setupTab()
        rv.adapter?.notifyDataSetChanged()
    }
}

/** Fetches the document with its lines and loads its PDF page; the page's end writes the file. */
internal suspend fun SummaryReportDtlActivity.loadPdfReportData(trans: Trans, progress: ProgressDialog) {
    // No dispatcher switch happens here, so the fetch and the HTML build run in whatever context
    // called this suspend function.
    getSummaryDtlList(trans)
    pdfHTMLStr = pdfM.generatePDFStrForSummary(this, pdfReportHeader, pdfReportDtlList, trans.company_id)
    // Only the WebView load and the dialog dismissal are moved to Main.
    withContext(Dispatchers.Main) {
        pdfWebView.loadDataWithBaseURL(null, pdfHTMLStr, "text/html", "utf-8", null)
        progress.dismiss()
    }
}

/** Fetches the document's lines and opens the printer screen of intent with them. */
internal suspend fun printReceipt(activity: SummaryReportDtlActivity, intent: Intent, progress: ProgressDialog, trans: Trans) {
    // Only the fetch moves to IO. The extras and startActivity run back in the caller's context.
    withContext(Dispatchers.IO) { activity.getSummaryDtlList(trans) }
    intent.putExtra("trans", trans)
    intent.putExtra("transDtlList", TransDtl().summaryReportDetailMapping(activity.pdfReportDtlList))
    // An empty payment list goes with the isSummary flag, so the printer screen gets no payments
    // for a summary.
    intent.putExtra("payList", ArrayList<Payment>())
    intent.putExtra("isSummary", true)
    progress.dismiss()
    activity.startActivity(intent)
}
