/*
 * Turns an HTTP response holding one order into a PDF report header and its detail lines, then
 * hands both to the caller's function. OkHttp calls either onFailure or onResponse. The failure,
 * non-200, success and JSONException paths each call myCallback before counting down the latch, so
 * a thread waiting on the latch resumes only after the result has been delivered. Header fields
 * come from the JSON "order" object, and the company block comes from the local database through
 * apiManager. Gross and discount totals are summed while the "transaction_detail" array is walked.
 */
package com.galletix.thundersales.utils

import android.util.Log
import com.galletix.thundersales.models.PDFReport
import com.galletix.thundersales.models.PDFReportDtl
import com.galletix.thundersales.utils.extension.clearNull
import com.galletix.thundersales.utils.extension.clearNullZero
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * dateType chooses which timestamp becomes trans_date, and compId picks the company rows read from
 * the local database.
 */
class SummaryDetailCallback(
        private val myCallback: (PDFReport, ArrayList<PDFReportDtl>) -> Unit,
        private val countDownLatch: CountDownLatch,
        private val apiManager: APIManager,
        private val dateType: Int,
        private val compId: Int): Callback {
    /**
     * The report and the list are kept as fields so every outcome passes the same objects, and
     * anything set before a JSONException stays in them.
     */
    var pdfReport = PDFReport()
    var tempArr = ArrayList<PDFReportDtl>()
    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error", "Failed to connect: $e")
        myCallback(pdfReport, tempArr)
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        if(response.code == 200){
            // Reading the body as a string consumes it, and all parsing below works on this
            // string.
            val response_string :String? = response.body?.string()
            try {
                val jsonOrder = JSONObject(response_string).getJSONObject("order")
                val dtl_arr = jsonOrder.getJSONArray("transaction_detail")
                // The type name is looked up in the local trans_type table by the order's numeric
                // id, and 0 is used when the key is absent.
                pdfReport.trans_type = apiManager.db.getStringFromTable("trans_type", "trans_type", "WHERE id = ${jsonOrder.optInt("trans_type", 0)}")
                pdfReport.trans_no  = jsonOrder.optString("trans_no", "").clearNull()
                // A dateType of 1 takes sent_at, and any other value takes created_at.
                pdfReport.trans_date  = if(dateType == 1) jsonOrder.optString("sent_at", "").clearNull() else jsonOrder.optString("created_at", "").clearNull()
                pdfReport.term = jsonOrder.optString("term", "").clearNull()
                pdfReport.agent = jsonOrder.optString("agent", "").clearNull()
                pdfReport.b_cust_name = jsonOrder.optString("cust_name", "").clearNull()
                // Billing and shipping names both come from the same cust_name key; only the
                // addresses differ (address1 to address4 against d_address1 to d_address4).
                pdfReport.s_cust_name = jsonOrder.optString("cust_name", "").clearNull()
                pdfReport.cust_code = jsonOrder.optString("cust_code", "").clearNull()

                var comp_info = apiManager.db.getCompanyInfo(compId)
                // If several rows come back, the last row's values remain; with none, the company
                // fields keep whatever PDFReport starts with.
                for(info in comp_info) {
                    pdfReport.company_name = info.company_name
                    pdfReport.comp_address1 = info.address_1
                    pdfReport.comp_address2 = info.address_2
                    pdfReport.comp_address3 = info.address_3
                    pdfReport.comp_address4 = info.address_4
                    pdfReport.reg_no = info.reg_no
                    pdfReport.bank_detail = info.bank_detail
                }

                pdfReport.b_cust_address1 = jsonOrder.optString("address1", "").clearNull()
                pdfReport.b_cust_address2 = jsonOrder.optString("address2", "").clearNull()
                pdfReport.b_cust_address3 = jsonOrder.optString("address3", "").clearNull()
                pdfReport.b_cust_address4 = jsonOrder.optString("address4", "").clearNull()
                pdfReport.b_attention = jsonOrder.optString("attention", "").clearNull()
                pdfReport.b_phone_no = jsonOrder.optString("phone", "").clearNull()
                pdfReport.s_cust_address1 = jsonOrder.optString("d_address1", "").clearNull()
                pdfReport.s_cust_address2 = jsonOrder.optString("d_address2", "").clearNull()
                pdfReport.s_cust_address3 = jsonOrder.optString("d_address3", "").clearNull()
                pdfReport.s_cust_address4 = jsonOrder.optString("d_address4", "").clearNull()
                pdfReport.remark1 = jsonOrder.optString("remark1", "").clearNull()
                pdfReport.total_amount = jsonOrder.optString("total_amt", "0.0").clearNullZero().toDouble()
                pdfReport.tax_amount = jsonOrder.optString("tax_amt", "0.0").clearNullZero().toDouble()
                pdfReport.coin_amount = jsonOrder.optString("coin_amt", "0.0").clearNullZero().toDouble()
                pdfReport.rounding = jsonOrder.optString("five_cent_adj", "0.0").clearNullZero().toDouble()
                // is_tax is 1 only for a positive tax amount, so a zero or negative amount gives
                // 0.
                if(pdfReport.tax_amount > 0.0) pdfReport.is_tax = 1 else pdfReport.is_tax = 0
                // Gross and discount are summed from the detail lines below
                pdfReport.gross = 0.0
                pdfReport.discount = 0.0

                for (i in 0 until dtl_arr.length()) {
                    var temp = PDFReportDtl()
                    temp.item_code = dtl_arr.getJSONObject(i).optString("stock_code", "").clearNull()
                    temp.item_desc = dtl_arr.getJSONObject(i).optString("description", "").clearNull()
                    temp.item_desc2 = dtl_arr.getJSONObject(i).optString("description2", "").clearNull()
                    temp.item_batch = dtl_arr.getJSONObject(i).optString("batch_code", "").clearNull()
                    temp.item_remark1 = dtl_arr.getJSONObject(i).optString("remark_dtl1", "").clearNull()
                    temp.qty = dtl_arr.getJSONObject(i).optString("quantity", "0.0").clearNullZero().toDouble()
                    temp.uom = dtl_arr.getJSONObject(i).optString("uom", "").clearNull()
                    temp.price = dtl_arr.getJSONObject(i).optString("unit_price", "0.0").clearNullZero().toDouble()
                    temp.tax_code = dtl_arr.getJSONObject(i).optString("tax_code", "").clearNull()
                    temp.disc_pattern = dtl_arr.getJSONObject(i).optString("disc_pattern", "").clearNull()
                    temp.sub_total = dtl_arr.getJSONObject(i).optString("sub_total", "0.0").clearNullZero().toDouble()
                    temp.barcode = dtl_arr.getJSONObject(i).optString("barcode", "").clearNull()
                    tempArr.add(temp)

                    // Gross is the undiscounted line value, so qty 2 at price 3.5 adds 7.0; the
                    // server's sub_total is stored on the line but not summed here.
                    pdfReport.gross += (temp.qty * temp.price)
                    // The line discount is added only to the header total and is not kept on the
                    // detail row.
                    pdfReport.discount += dtl_arr.getJSONObject(i).optString("disc_total_amt", "0.0").clearNullZero().toDouble()
                }

                myCallback(pdfReport, tempArr)
            } catch(e: JSONException){
                Log.e("Error", e.toString())
                // The report is still delivered after a parse error, holding the fields and lines
                // filled before it.
                myCallback(pdfReport, tempArr)
            }

        } else {
            // The body is not read on a non-200 code, so the response is closed here instead.
            response.close()
            myCallback(pdfReport, tempArr)
        }
        // This is reached after the success, non-200 and JSONException branches alike.
        countDownLatch.countDown()
    }
}
