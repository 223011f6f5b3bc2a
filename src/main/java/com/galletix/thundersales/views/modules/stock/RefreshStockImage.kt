/*
 * Fetches the image list for the activity's current stock from the API and stores it locally. The
 * reply is parsed from its "data" array into StockImage objects. When at least one image comes
 * back, it replaces the stored rows for that stock and company. The activity's image list is then
 * reread from the database and the pager is rebuilt. The work runs on the IO dispatcher, and the
 * loading dialog is dismissed once that block returns.
 */
package com.galletix.thundersales.views.modules.stock

import android.app.ProgressDialog
import com.galletix.thundersales.models.StockImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

suspend fun StockDetailActivity.refreshStockImage(
    loading: ProgressDialog,
    parameters: String
) {
    withContext(Dispatchers.IO) {
        apiManager.getSingleStockImg(parameters) { returnDataString ->
            if (returnDataString.isNotEmpty()) {

                // A non-empty reply that is not valid JSON makes this constructor throw
                // JSONException; such a reply is treated as having no data.
                val jsonObject = try {
                    JSONObject(returnDataString)
                } catch (e: JSONException) {
                    JSONObject()
                }
                // A reply without a "data" key leaves the database and pager unchanged, and so
                // does the empty object from a parse failure.
                if (jsonObject.has("data")) {
                    val data = jsonObject.getJSONArray("data")

                    val impList = ArrayList<StockImage>()

                    for (i in 0 until data.length()) {
                        val json = data.getJSONObject(i)

                        val stkImg = StockImage().apply {
                            // Missing fields fall back to empty strings, 0 for company_id and 1
                            // for seq.
                            stock_code = json.optString("stock_code", "")
                            company_id = json.optInt("company_id", 0)
                            uom = json.optString("uom", "")
                            img_path = json.optString("img_path", "")
                            seq = json.optInt("seq", 1)
                            created_at = json.optString("created_at", "")
                            updated_at = json.optString("updated_at", "")
                            deleted_at = json.optString("deleted_at", "")

                        }
                        impList.add(stkImg)

                    }

                    // An empty array keeps the images already stored instead of deleting them.
                    if (impList.size > 0) {
                        // The old rows for this stock and company are deleted before the insert,
                        // so the reply replaces the stored images instead of adding to them.
                        dbManager.deleteDataFromTable(
                            "stock_img",
                            "WHERE stock_code = ? AND company_id = ?",
                            arrayOf(stk.stock_code, stk.company_id.toString())
                        )
                        dbManager.insertIntoStockImg(impList)

                        stkImgList = dbManager.getStkImg(
                            arrayOf(
                                stk.company_id.toString(), stk.stock_code
                            )
                        )

                        // Building views must happen on the main thread, so the pager rebuild is
                        // posted there from this callback.
                        runOnUiThread {
                            createImageViewPager()
                        }
                    }
                }
            }
        }

    }
    loading.dismiss()

}
