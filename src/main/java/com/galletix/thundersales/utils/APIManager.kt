/*
 * Turns each server request into a blocking method. Every request gets its URL and bearer token
 * from request. Bulk data arrives by two routes. syncPages follows a chain of page links for one
 * table, while syncTables asks the tables endpoint for several tables at once and storeTables
 * writes each array. Both routes replace stored rows and append a line to syncResult. Posting
 * methods serialize with Gson and hand the server's message and JSON back through answer. The sync
 * menus chain these calls inside syncWithProgress, which runs them on an IO thread.
 */
package com.galletix.thundersales.utils

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Environment
import com.galletix.thundersales.constant.serverAPIURL
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.*
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's calls to its company's server. Each call enqueues its request with the callback that
 * handles the response and waits on that callback's latch, so it returns only after the callback
 * ran. The master-data calls write what they fetch into the local database and add one line per
 * table to syncResult. The server is the MyPref "serverAPIURL" when set, else serverAPIURL.
 */
class APIManager(val ctx: Context) {

    /**
     * The same DatabaseManager instance receives every store lambda's inserts and deletes.
     */
    val db: DatabaseManager = DatabaseManager.getInstance(ctx)
    private val prefs = ctx.getSharedPreferences("MyPref", 0)
    /**
     * The token is read once here, so a token saved to MyPref after this object exists is not used
     * unless this field is reassigned.
     */
    var accessToken: String = prefs.getString("accessToken", "")!!
    /**
     * Lines keep accumulating across calls; only the Close button of the sync-complete dialog
     * clears them.
     */
    var syncResult = ""
    // Callers set a fresh latch before uploadImage and await it afterwards.
    var sendPhotoLatch = CountDownLatch(0)

    /**
     * The base URL is re-read on every access, so a changed server setting applies to the next
     * request. Paths are appended as they are: a base ending in "/api/" plus "login" gives
     * ".../api/login".
     */
    private val baseURL: String
        get() = prefs.getString("serverAPIURL", "")!!.ifEmpty { serverAPIURL }
    /**
     * These per-request timeouts are separate from send's three-minute wait.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * A path that already starts with "http" is used unchanged, which lets syncPages pass the full
     * next-page links it receives.
     */
    private fun request(path: String): Request.Builder =
        Request.Builder().url(if (path.startsWith("http")) path else baseURL + path)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $accessToken")

    /**
     * Form URL encoding turns spaces into "+" and escapes reserved characters, e.g. "A B&C"
     * becomes "A+B%26C".
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Gson serializes whatever body is given, whether a map, a model or a JsonObject, as the JSON
     * request body.
     */
    private fun post(path: String, body: Any): Request =
        request(path).post(gson.toJson(body).toRequestBody(jsonType)).build()

    /** Enqueues the call and waits until its callback counted the latch down. */
    private fun send(req: Request, callback: (CountDownLatch) -> Callback) {
        // Each call gets its own latch, which the callback factory receives so the callback can
        // count it down.
        val latch = CountDownLatch(1)
        client.newCall(req).enqueue(callback(latch))
        // After three minutes the wait ends even if the callback has not run, and callers then see
        // their starting values, such as fetch's empty string.
        latch.await(3, TimeUnit.MINUTES)
    }

    /** The body of a 200 reply, or "" when the call failed. */
    private fun fetch(req: Request): String {
        var body = ""
        // body stays "" unless the callback hands a body over before the wait ends.
        send(req) { SingleStockImgCallback({ body = it }, it) }
        return body
    }

    /**
     * The reified T lets Gson build T objects instead of generic maps. T is taken from the
     * parameter type that the receiving insert method expects.
     */
    private inline fun <reified T> rows(arr: JSONArray): ArrayList<T> =
        gson.fromJson(arr.toString(), TypeToken.getParameterized(ArrayList::class.java, T::class.java).type)

    /**
     * Fetches every page of path (next_page_url) and hands each page's rows to store; the table is
     * emptied once the first page arrived. Returns false when a page failed.
     */
    private fun syncPages(path: String, table: String, title: String, kind: Int = 0, store: (JSONArray) -> Unit): Boolean {
        // Only the first URL is built from the base; each later one is the full link the callback
        // reports.
        var url = baseURL + path
        var ok = true
        var count = 0
        var first = true
        while (url.isNotEmpty()) {
            var body = ""
            var next = ""
            // kind 1 uses StkUomPaginateCallback, and kind 2 uses SalesHistCallback, where success
            // means only that a body arrived. Any other value uses StkPaginateCallback.
            when (kind) {
                1 -> send(request(url).build()) { StkUomPaginateCallback({ b, link, success -> body = b; next = link; ok = success }, it) }
                2 -> send(request(url).build()) { SalesHistCallback({ b, link -> body = b; next = link; ok = b.isNotEmpty() }, it) }
                else -> send(request(url).build()) { StkPaginateCallback({ b, link, success -> body = b; next = link; ok = success }, it) }
            }
            // A failed page stops the loop, and pages already stored stay. If page 3 of 5 fails,
            // the table holds pages 1 and 2 and the title is logged as failed.
            if (!ok) break
            // Kind 2 replies nest the page object under "sales_history".
            val page = JSONObject(body).let { if (kind == 2) it.getJSONObject("sales_history") else it }
            val data = page.getJSONArray("data")
            // The table is emptied only after the first page parsed, so a failed first request
            // keeps the old rows.
            if (first) db.deleteTable(table)
            first = false
            store(data)
            // Pages of 500, 500 and 120 rows give "Customer: 1120".
            count += data.length()
            // An empty next link ends the loop.
            url = next
        }
        syncResult += if (ok) "$title: $count\n" else "$title: failed\n"
        return ok
    }

    /** Stores the named arrays of a {table: rows} body, each table emptied first. */
    private fun storeTables(body: String, title: String, vararg tables: Pair<String, (JSONArray) -> Unit>): Boolean {
        // An empty body (a failed or timed-out call) returns before any table is touched.
        if (body.isEmpty()) {
            syncResult += "$title: failed\n"
            return false
        }
        val obj = JSONObject(body)
        var count = 0
        for ((table, store) in tables) {
            // getJSONArray throws when a named array is missing from the reply, and tables handled
            // before it have already been replaced.
            val arr = obj.getJSONArray(table)
            // Local numbering goes on from what is stored, so trans_number rows are only added.
            if (table != "trans_number") db.deleteTable(table)
            store(arr)
            count += arr.length()
        }
        // One line sums all tables: 3 groups, 10 categories and 5 brands give "Stock group,
        // category and brand: 18".
        syncResult += "$title: $count\n"
        return true
    }

    /**
     * The table names become the path, e.g. "tables/stock_group,stock_category,stock_brand", and
     * the same pairs then store the reply.
     */
    private fun syncTables(title: String, vararg tables: Pair<String, (JSONArray) -> Unit>): Boolean =
        storeTables(fetch(request("tables/" + tables.joinToString(",") { it.first }).build()), title, *tables)

    //** Login and session **

    /** myCallback gets success, token, company id, image URL and the server's message. */
    fun postLoginAPI(username: String, password: String, myCallback: (Boolean, String, Int, String, String) -> Unit) {
        // Login builds its own request without the Authorization header, since no token exists
        // yet.
        val req = Request.Builder().url(baseURL + "login").header("Accept", "application/json")
            .post(gson.toJson(mapOf("username" to username, "password" to password)).toRequestBody(jsonType)).build()
        send(req) { latch ->
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    myCallback(false, "", 0, "", "Failed to connect to the server")
                    latch.countDown()
                }

                override fun onResponse(call: Call, response: Response) {
                    val obj = try {
                        // A missing, empty or unparseable body becomes an empty object, so every
                        // field below falls back to its default.
                        JSONObject(response.body?.string().orEmpty().ifEmpty { "{}" })
                    } catch (e: Exception) {
                        JSONObject()
                    }
                    val token = obj.optString("access_token", "")
                    // A 200 reply without a token counts as a failed login.
                    myCallback(response.code == 200 && token.isNotEmpty(), token, obj.optInt("company_id", 0),
                        obj.optString("image_url", ""), obj.optString("message", ""))
                    latch.countDown()
                }
            }
        }
    }

    /**
     * checkSalesHistory and checkUserInfo treat the Boolean passed to myCallback as "the user is
     * kicked".
     */
    fun getIsActiveFromAPI(myCallback: (Boolean) -> Unit) =
        send(request("user/status").build()) { GetIsActiveFromApiCallback(myCallback, it) }

    fun getMobileSetting(myCallback: (JSONArray?) -> Unit) =
        send(request("mobile-settings").build()) { GetMobileSettingCallback(myCallback, it) }

    fun postFCMTokenAPI() {
        // The uploaded flag is set only when the call returned a body.
        val body = fetch(post("fcm-token", mapOf("token" to prefs.getString("fcm_token", ""))))
        if (body.isNotEmpty()) prefs.edit().putBoolean("isUploadFCMToken", true).apply()
    }

    fun postLogoutAPI(): Boolean {
        val body = fetch(post("logout", mapOf<String, String>()))
        // Success is the JSON field "status" equal to 200, not the HTTP code; a missing field
        // reads as 0.
        return body.isNotEmpty() && JSONObject(body).optInt("status") == 200
    }

    //** User info and settings **

    fun getUserInfoFromAPI() = send(request("tables/user_info,user_has_company,user_has_setting,company,company_info,module," +
            "trans_type,trans_number,payment_method,acc_credit_term,acc_sales_agent,driver,mobile_app_length").build()) {
        // When this reply is stored with insertUserInfoFromAPI, every table named in this path
        // must appear in it, so the two lists change together.
        UserInfoCallback(it, this)
    }

    fun insertUserInfoFromAPI(body: String) {
        storeTables(body, "User info",
            "user_info" to { a: JSONArray -> db.insertIntoUserInfo(rows(a)) },
            "user_has_company" to { a: JSONArray -> db.insertIntoUserHasCompany(rows(a)) },
            "user_has_setting" to { a: JSONArray -> db.insertIntoUserHasSetting(rows(a)) },
            "company" to { a: JSONArray -> db.insertIntoCompany(rows(a)) },
            "company_info" to { a: JSONArray -> db.insertIntoCompanyInfo(rows(a)) },
            "module" to { a: JSONArray -> db.insertIntoModule(rows(a)) },
            "trans_type" to { a: JSONArray -> db.insertIntoTransType(rows(a)) },
            "trans_number" to { a: JSONArray -> db.insertIntoTransNumber(rows(a)) },
            "payment_method" to { a: JSONArray -> db.insertIntoPaymentMethod(rows(a)) },
            "acc_credit_term" to { a: JSONArray -> db.insertIntoCreditTerm(rows(a)) },
            "acc_sales_agent" to { a: JSONArray -> db.insertIntoSalesAgent(rows(a)) },
            "driver" to { a: JSONArray -> db.insertIntoDriver(rows(a)) },
            "mobile_app_length" to { a: JSONArray -> db.insertIntoMobileAppLength(rows(a)) })
    }

    fun getAccSettingFromAPI() = send(request("account-setting").build()) { GetAccSettingCallback(it, this) }

    fun getPriceEncryptFromAPI() = send(request("data/price_encoding").build()) { GetPriceEncryptCallback(it, this) }

    fun getAppNotification() = send(request("data/notifications").build()) { GetAppNotificationCallback(it, this) }

    /** Keeps a message in the transaction updates list (app_notification). */
    fun saveNotification(title: String, message: String, type: Int) {
        // This writes only a local row; nothing is sent to the server.
        val notification = AppNotification()
        notification.title = title
        notification.description = message
        notification.type = type
        db.insertIntoAppNotification(notification)
    }

    fun getSyncLogFromAPI() = syncTables("Sync log", "sync_log" to { a: JSONArray -> db.insertIntoSyncLog(rows(a)) })

    fun getMobileSyncLogFromAPI() = syncTables("Mobile sync log", "mobile_sync_log" to { a: JSONArray -> db.insertIntoMobileSyncLog(rows<MobileSyncLog>(a)) })

    /**
     * Any non-empty reply counts as success.
     */
    fun postSalesSyncLog(lastSyncDate: String, phoneModel: String, appVersion: String): Boolean =
        fetch(post("sync-log", mapOf("last_sync" to lastSyncDate, "phone_model" to phoneModel, "app_version" to appVersion))).isNotEmpty()

    //** Customers **

    fun getCustFromAPI() = syncPages("sync/customer", "customer", "Customer") { db.insertIntoCust(rows(it)) }

    fun getCustInfoFromAPI() = syncPages("sync/customer_info", "customer_info", "Customer address") { db.insertIntoCustInfo(rows(it)) }

    fun getCustAddTInfoFromAPI() =
        syncPages("sync/customer_addt_info", "customer_addt_info", "Customer memo") { db.insertIntoCustomerAddTInfo(rows(it)) }

    /**
     * Both tables come in one request and give one syncResult line.
     */
    fun getCustGroupFromAPI(): Boolean = syncTables("Customer group",
        "parent_info" to { a: JSONArray -> db.insertIntoParentInfo(rows(a)) },
        "route_cust" to { a: JSONArray -> db.insertIntoRouteCust(rows(a)) })

    fun getAgingFromAPI() = syncTables("Aging",
        "customer_aging" to { a: JSONArray -> db.insertIntoCustAging(rows(a)) },
        "customer_payment_knockoff" to { a: JSONArray -> db.insertIntoCustPaymentKnockOff(rows(a)) },
        "sales_outstanding_so" to { a: JSONArray -> db.insertIntoOutstandingSO(rows(a)) })

    fun getSalesTargetFromAPI() = syncTables("Sales target", "sales_target" to { a: JSONArray -> db.insertIntoSalesTarget(rows(a)) })

    fun getCoinByCustFromAPI(custCode: String, companyID: Int) =
        send(request("coin?cust_code=${enc(custCode)}&company_id=$companyID").build()) { GetCoinByCustFromApiCallback(it, this) }

    fun updateCoinFromAPI(body: String) {
        // Only rows for the customers and companies present in the reply are replaced; others keep
        // their coins.
        val obj = JSONObject(body)
        val history = rows<CoinHistory>(obj.getJSONArray("coin_history"))
        val stock = rows<CoinStock>(obj.getJSONArray("coin_stock"))
        history.forEach {
            // A customer with several history rows is deleted once per row; the later deletes find
            // nothing.
            db.deleteDataFromTable("coin_history", "WHERE company_id = ? AND cust_code = ?", arrayOf(it.company_id.toString(), it.cust_code))
        }
        // distinct gives one delete per company, however many stock rows it has.
        stock.map { it.company_id }.distinct().forEach {
            db.deleteDataFromTable("coin_stock", "WHERE company_id = ?", arrayOf(it.toString()))
        }
        db.insertIntoCoinHistory(history)
        db.insertIntoCoinStock(stock)
    }

    fun getCheckinFromAPI(companyID: Int, custCode: String, myCallback: (ArrayList<CheckIn>?) -> Unit) =
        send(request("data/checkin?company_id=$companyID&cust_code=${enc(custCode)}").build()) { GetCheckinFromApiCallback(myCallback, it) }

    //** Stock **

    fun callAndWaitStockAPI() = syncPages("sync/stock", "stock", "Stock") { db.insertIntoStock(rows(it), false) }

    fun callAndWaitStockUOMAPI() = syncPages("sync/stock_uom", "stock_uom", "Stock UOM", 1) { db.insertIntoStockUOM(rows(it), false) }

    fun getStkMISCOnlyFromAPI(): Boolean = syncTables("Stock group, category and brand",
        "stock_group" to { a: JSONArray -> db.insertIntoStockGroup(rows(a)) },
        "stock_category" to { a: JSONArray -> db.insertIntoStockCategory(rows(a)) },
        "stock_brand" to { a: JSONArray -> db.insertIntoStockBrand(rows(a)) })

    fun getStkPriceTagFromAPI(): Boolean =
        syncPages("sync/stock_price_tag", "stock_price_tag", "Price tag") { db.insertIntoStockPriceTag(rows(it)) }

    fun getAppLabelFromAPI() = syncTables("App label", "app_label" to { a: JSONArray -> db.insertIntoAppLabel(rows(a)) })

    fun getPromotionFromAPI(): Boolean = syncTables("Promotion",
        "promotion" to { a: JSONArray -> db.insertIntoPromotion(rows(a)) },
        "promotion_item" to { a: JSONArray -> db.insertIntoPromotionItem(rows(a)) },
        "promotion_group_price_tag" to { a: JSONArray -> db.insertIntoPromotionGroupPriceTag(rows(a)) },
        "promotion_price_tag" to { a: JSONArray -> db.insertIntoPromotionPriceTag(rows(a)) },
        "customer_promotion" to { a: JSONArray -> db.insertIntoCustomerPromotion(rows(a)) })

    fun getStkPackageFromAPI(): Boolean = syncTables("Package",
        "stock_package" to { a: JSONArray -> db.insertIntoStockPackage(rows(a)) },
        "stock_package_detail" to { a: JSONArray -> db.insertIntoStockPackageDtl(rows(a)) },
        "stock_package_addt_info" to { a: JSONArray -> db.insertIntoStockPackageAddTInfo(rows(a)) })

    fun getStkLocationFromAPI(): Boolean = syncTables("Location", "stock_location" to { a: JSONArray -> db.insertIntoStockLocation(rows(a)) })

    /** With isClear the table is replaced; else each fetched row updates the stored one. */
    fun getStkLocationQtyFromAPI(isClear: Boolean): Boolean {
        // With isClear the whole table is replaced through syncPages and logged in syncResult.
        if (isClear) return syncPages("sync/stock_location_qty", "stock_location_qty", "Location quantity") {
            db.insertIntoStockLocationQty(rows(it))
        }
        // This path deletes nothing and adds no syncResult line; each fetched row goes through
        // updateStockLocationQty.
        var url = baseURL + "sync/stock_location_qty"
        var ok = true
        while (url.isNotEmpty() && ok) {
            var body = ""
            // The callback overwrites url with the next link; a failure sets ok false and ends the
            // loop.
            send(request(url).build()) { StkPaginateCallback({ b, link, success -> body = b; url = link; ok = success }, it) }
            if (ok) rows<StockLocationQty>(JSONObject(body).getJSONArray("data")).forEach { db.updateStockLocationQty(it) }
        }
        return ok
    }

    /** Replaces the stored balance of one stock, UOM and location with the server's. */
    fun getStkLocationQtyFromAPI(stockCode: String, companyID: Int, uom: String, location: String): Boolean {
        // The text parameters are encoded because stock codes, UOMs and locations may hold spaces
        // or symbols.
        val body = fetch(request("data/stock_location_qty?stock_code=${enc(stockCode)}&company_id=$companyID&uom=${enc(uom)}&location=${enc(location)}").build())
        // A failed call leaves the stored balance as it was.
        if (body.isEmpty()) return false
        // The delete is narrowed to the four keys, so balances of other stock, UOMs or locations
        // stay.
        db.deleteDataFromTable("stock_location_qty", "WHERE company_id = ? AND stock_code = ? AND uom = ? AND location = ?",
            arrayOf(companyID.toString(), stockCode, uom, location))
        db.insertIntoStockLocationQty(rows<StockLocationQty>(JSONObject(body).getJSONArray("data")))
        return true
    }

    fun getStkBatchFromAPI(): Boolean = syncPages("sync/stock_batch", "stock_batch", "Batch") { db.insertIntoStockBatch(rows(it)) }

    fun getStockPageFromAPI(): Boolean = syncTables("Catalog page", "stock_page" to { a: JSONArray -> db.insertIntoStockPage(rows(a)) })

    fun getStockPageGroupFromAPI(): Boolean =
        syncTables("Catalog group", "stock_page_group" to { a: JSONArray -> db.insertIntoStockPageGroup(rows(a)) })

    fun getStockPageItemFromAPI(): Boolean =
        syncTables("Catalog item", "stock_page_item" to { a: JSONArray -> db.insertIntoStockPageItem(rows(a)) })

    fun getStkImgFromAPI(): Boolean = syncPages("sync/stock_img", "stock_img", "Stock image") { db.insertIntoStockImg(rows(it)) }

    /** parameters: "<stock code>/<company id>", each base64-encoded. */
    fun getSingleStockImg(parameters: String, myCallback: (String) -> Unit) =
        send(request("stock-image/$parameters").build()) { SingleStockImgCallback(myCallback, it) }

    fun getStockAddtInfoFromAPI() = send(request("data/stock_addt_info").build()) { StockAddtInfoCallback(it, this) }

    fun insertStockAddtInfoFromAPI(body: String) {
        // The reply keeps its rows under "data". Rewrapping them as {"stock_addt_info": rows} lets
        // storeTables find them by table name.
        storeTables(JSONObject(body).let { JSONObject().put("stock_addt_info", it.getJSONArray("data")).toString() },
            "Stock attachment", "stock_addt_info" to { a: JSONArray -> db.insertIntoStockAddtInfo(rows(a)) })
    }

    //** Sales history **

    fun callAndWaitSalesHistAPI() = fromTemp("sales_inv_history", syncPages("sales-history/sales_inv_history", "temp_sales_inv_history", "Invoice history", 2) {
        // syncPages empties and fills the temp table; fromTemp copies it into the report table
        // only if every page succeeded.
        db.insertIntoSalesInvHistory(rows(it))
    })

    fun callAndWaitSalesHistDtlAPI() = fromTemp("sales_inv_history_dtl", syncPages("sales-history/sales_inv_history_dtl", "temp_sales_inv_history_dtl", "Invoice history detail", 2) {
        db.insertIntoSalesInvHistoryDtl(rows(it))
    })

    fun callAndWaitSalesDoHistAPI() = fromTemp("sales_do_history", syncPages("sales-history/sales_do_history", "temp_sales_do_history", "DO history", 2) {
        db.insertIntoSalesDoHistory(rows(it))
    })

    fun callAndWaitSalesDoHistDtlAPI() = fromTemp("sales_do_history_dtl", syncPages("sales-history/sales_do_history_dtl", "temp_sales_do_history_dtl", "DO history detail", 2) {
        db.insertIntoSalesDoHistoryDtl(rows(it))
    })

    /** The history pages land in temp_<table> (DatabaseManager's inserts); the reports read <table>. */
    private fun fromTemp(table: String, ok: Boolean): Boolean {
        // On failure the report table keeps its old rows, and the temp table keeps the partial
        // pages.
        if (ok) {
            db.deleteTable(table)
            // SELECT * copies by column position, so both tables need the same columns in the same
            // order.
            db.runAnySQLQuery("INSERT INTO $table SELECT * FROM temp_$table")
            db.deleteTable("temp_$table")
        }
        return ok
    }

    /**
     * CN history is written straight into its tables without a temp copy. The detail sync runs
     * only if the header sync succeeded.
     */
    fun getCNHistFromAPI(): Boolean =
        syncPages("sales-history/sales_cn_history", "sales_cn_history", "CN history", 2) { db.insertIntoSalesCNHistory(rows(it)) } &&
            syncPages("sales-history/sales_cn_history_detail", "sales_cn_history_detail", "CN history detail", 2) {
                db.insertIntoSalesCNHistoryDtl(rows(it))
            }

    //** Reports **

    fun getReportFromAPI() =
        send(request("tables/report_section,report_has_module,acc_report_setting").build()) { GetReportFromApiCallback(it, this) }

    fun insertReportFromAPI(body: String) {
        storeTables(body, "Report",
            "report_section" to { a: JSONArray -> db.insertIntoReportSection(rows(a)) },
            "report_has_module" to { a: JSONArray -> db.insertIntoReportHasModule(rows(a)) },
            "acc_report_setting" to { a: JSONArray -> db.insertIntoAccReportSetting(rows(a)) })
    }

    fun getSummarySalesFromAPI(companyID: Int, dateFrom: String, dateTo: String, dateType: Int,
                               myCallback: (ArrayList<SummaryReport>, ArrayList<String>, ArrayList<String>) -> Unit) =
        send(post("summary/sales", mapOf("company_id" to companyID, "date_from" to dateFrom, "date_to" to dateTo, "date_type" to dateType))) {
            SummarySalesCallback(myCallback, it)
        }

    fun getSummaryDetailFromAPI(companyID: Int, transNo: String, dateType: Int, myCallback: (PDFReport, ArrayList<PDFReportDtl>) -> Unit) =
        send(post("summary/detail", mapOf("company_id" to companyID, "trans_no" to transNo, "date_type" to dateType))) {
            SummaryDetailCallback(myCallback, it, this, dateType, companyID)
        }

    fun getOrderStatusFromAPI(myCallback: (JSONArray?) -> Unit) =
        send(request("order-status").build()) { GetOrderStatusFromApiCallback(myCallback, it) }

    /** myCallback gets the URL of the server's PDF of the document. */
    fun generateServerReport(transNo: String, companyID: Int, fileName: String, myCallback: (String?, Boolean) -> Unit) =
        send(post("report/generate", mapOf("trans_no" to transNo, "company_id" to companyID, "file_name" to fileName))) {
            GenerateServerReportCallback(myCallback, it)
        }

    //** Order summary pickers **

    fun getAccShipperFromAPI() = send(request("tables/acc_shipper").build()) { GetAccShipperCallback(it, this) }

    fun insertAccShipperFromAPI(body: String) {
        storeTables(body, "Shipper", "acc_shipper" to { a: JSONArray -> db.insertIntoAccShipper(rows(a)) })
    }

    fun getProjectFromAPI() = send(request("tables/acc_project").build()) { GetProjectFromApiCallback(it, this) }

    fun insertProjectFromAPI(body: String) {
        storeTables(body, "Project", "acc_project" to { a: JSONArray -> db.insertIntoProject(rows(a)) })
    }

    fun getDefaultTransUdfFromAPI() = syncTables("Trans UDF",
        "default_trans_udf" to { a: JSONArray -> db.insertDefaultTransUdf(rows(a)) },
        "default_trans_udf_dtl" to { a: JSONArray -> db.insertDefaultTransUdfDtl(rows(a)) })

    //** Posting documents **

    /** myCallback gets the message, the server's id, success and the server's answer. */
    fun postTransDataAPI(trans: Trans, nextNumber: Int, pivotID: Int, myCallback: (String, Long, Boolean, JSONObject) -> Unit) {
        // The first query passes an empty table name; "trans_dtl" is used only when that returns
        // no lines.
        var details = db.getAllTransDtl("", trans, "", "ORDER BY id ASC")
        if (details.isEmpty()) details = db.getAllTransDtl("trans_dtl", trans, "", "ORDER BY id ASC")
        // Payments are the temp_payment rows tied to this document, each turned into a JSON object
        // with its details nested under "details".
        val payments = db.getAllPayment("temp_payment", "AND doc_trans_id = ${trans.id}", "ORDER BY id").map {
            gson.toJsonTree(it).asJsonObject.apply { add("details", gson.toJsonTree(db.getAllPaymentDtl("temp_payment_dtl", it.id))) }
        }
        val body = fetch(post("trans", mapOf("trans" to trans, "details" to details.map { it.toJson() }, "payment" to payments,
            "next_number" to nextNumber, "pivot_id" to pivotID)))
        // The id comes from "trans_id" and is 0 when absent; success is the JSON status 200.
        answer(body) { msg, obj -> myCallback(msg, obj.optLong("trans_id", 0), obj.optInt("status") == 200, obj) }
    }

    fun postPaymentDataAPI(payment: Payment, nextNumber: Int, myCallback: (String, Long, Boolean) -> Unit) {
        val pay = gson.toJsonTree(payment).asJsonObject
        // The details are nested in the payment object, as postTransDataAPI does for its payments.
        pay.add("details", gson.toJsonTree(db.getAllPaymentDtl("temp_payment_dtl", payment.id)))
        val body = fetch(post("payment", mapOf("payment" to pay, "next_number" to nextNumber)))
        answer(body) { msg, obj -> myCallback(msg, obj.optLong("payment_id", 0), obj.optInt("status") == 200) }
    }

    fun postCheckInDataAPI(checkIn: CheckIn, myCallback: (String, Long, Boolean) -> Unit) =
        answer(fetch(post("checkin", checkIn))) { msg, obj -> myCallback(msg, obj.optLong("id", 0), obj.optInt("status") == 200) }

    fun postNewCustDataAPI(newCust: NewCustomer, myCallback: (String, Boolean, JSONObject) -> Unit) =
        answer(fetch(post("new-customer", newCust.toJson()))) { msg, obj -> myCallback(msg, obj.optInt("status") == 200, obj) }

    fun postStockTakeDataAPI(header: OutletStockTake, myCallback: (String, Long, Boolean, JSONObject) -> Unit) {
        // Details are loaded from the database only when the header arrives without them.
        if (header.st_dtl_list.isEmpty()) header.st_dtl_list = db.getAllOutletStockTakeDtl(header.id, true)
        answer(fetch(post("stock-take", header))) { msg, obj -> myCallback(msg, obj.optLong("id", 0), obj.optInt("status") == 200, obj) }
    }

    /** Hands the message and the parsed answer on; a failed call gives an empty answer. */
    private fun answer(body: String, handle: (String, JSONObject) -> Unit) {
        // A non-empty body that is not JSON makes JSONObject throw here.
        val obj = if (body.isEmpty()) JSONObject() else JSONObject(body)
        // The connection message is used only for an empty body; a reply without "message" gives
        // "".
        handle(obj.optString("message", if (body.isEmpty()) "Failed to connect to the server" else ""), obj)
    }

    fun checkServerData(transNo: String, companyID: Int, transType: Int, id: Long,
                        myCallback: (HashMap<String, Any>?, Int, Boolean) -> Unit) =
        send(post("check-trans", mapOf("trans_no" to transNo, "company_id" to companyID, "trans_type" to transType))) {
            CheckServerDataCallback(myCallback, it, transType, this, id)
        }

    /**
     * Uploads the pictures named in imgList (maps or JSON objects with "img_name", or the names
     * themselves) from the app's Pictures folder, one at a time; returns how many the server took
     * and then counts sendPhotoLatch down.
     */
    fun uploadImage(imgList: ArrayList<*>?, type: String): Int {
        // IntRef lets UploadImageCallback add to the count from inside each call.
        val imgCount = Ref.IntRef()
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // A null list uploads nothing, but sendPhotoLatch is still counted down below.
        imgList?.forEach { img ->
            val name = when (img) {
                is Map<*, *> -> img["img_name"]?.toString()
                is JSONObject -> img.optString("img_name")
                else -> img?.toString()
            }
            val file = File(dir, name ?: "")
            // Blank names and missing files are skipped and not counted.
            if (name.isNullOrEmpty() || !file.isFile) return@forEach
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("type", type)
                .addFormDataPart("image", name, file.asRequestBody("image/jpeg".toMediaType()))
                .build()
            // Each upload waits for the previous one, so the files go one after another.
            send(request("upload/image").post(body).build()) { UploadImageCallback(it, this, imgCount) }
        }
        // Counting down only after the loop releases the caller once every upload has ended.
        sendPhotoLatch.countDown()
        return imgCount.element
    }

    /** Backs the database file up to the server; UploadDbCallback shows the outcome. */
    fun uploadDB(file: File) {
        // ProgressDialog is a view, so this must be called on a thread with a Looper, normally the
        // main one.
        val progressDialog = ProgressDialog(ctx)
        progressDialog.setCancelable(false)
        progressDialog.setMessage("Uploading....")
        progressDialog.show()
        val body: RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("database", file.name, file.asRequestBody("application/octet-stream".toMediaType()))
            .build()
        GlobalScope.launch(Dispatchers.Main) {
            uploadDbTask(client, request("upload/database").post(body).build(), progressDialog, this@APIManager)
        }
    }

    //** Van sales **

    fun getVanSalesOpening(location: String, companyID: Int, myCallback: (JSONObject?) -> Unit) =
        send(post("vansales/opening", mapOf("location" to location, "company_id" to companyID))) { VanSalesOpeningCallback(myCallback, it) }

    fun getVanSalesOpeningStk(location: String, companyID: Int): Boolean {
        // The flag starts false, so a failed or timed-out call returns false.
        val isSuccess = Ref.BooleanRef()
        send(post("vansales/stock", mapOf("location" to location, "company_id" to companyID))) {
            VanSalesOpeningStkCallback(it, this, isSuccess)
        }
        return isSuccess.element
    }

    fun postClosingDataAPI(stkList: ArrayList<Stock>, location: String, myCallback: (JSONObject?) -> Unit) =
        send(post("vansales/closing", mapOf("location" to location, "company_id" to db.compID, "stocks" to stkList))) {
            PostClosingDataCallback(myCallback, it)
        }

    //** Sync menus **

    /** Sales history, part 1: the session check, then the invoice history. True when the user is kicked. */
    fun checkSalesHistory(countDownLatch: CountDownLatch): Boolean {
        var isKick = false
        // getIsActiveFromAPI blocks until its callback runs, so isKick is set before it is tested.
        // The caller's latch is counted down inside that callback.
        getIsActiveFromAPI { isKick = it; countDownLatch.countDown() }
        if (!isKick) callAndWaitSalesHistAPI()
        return isKick
    }

    /**
     * Part 2 only fetches the invoice history detail; its result is returned unchanged.
     */
    fun syncSalesHistoryPart2() = callAndWaitSalesHistDtlAPI()

    /**
     * These run in order, each blocking, and their results are ignored.
     */
    fun syncSalesHistoryPart3() {
        callAndWaitSalesDoHistAPI()
        callAndWaitSalesDoHistDtlAPI()
        getCNHistFromAPI()
    }

    /** User info, part 1: the session check, then the user's companies and settings. True when the user is kicked. */
    fun checkUserInfo(countDownLatch: CountDownLatch): Boolean {
        var isKick = false
        getIsActiveFromAPI { isKick = it; countDownLatch.countDown() }
        if (!isKick) getUserInfoFromAPI()
        return isKick
    }

    /**
     * Both calls block in turn; they return nothing to the caller.
     */
    fun syncUserInfoPart2() {
        getAccSettingFromAPI()
        getPriceEncryptFromAPI()
    }

    fun syncUserInfoPart3() {
        getReportFromAPI()
        getAppNotification()
    }

    fun syncAllData() = syncWithProgress {
        // Each step finishes before the next because every call blocks. A failed step adds its own
        // line, and the later steps still run.
        getUserInfoFromAPI(); getCustFromAPI(); getCustInfoFromAPI(); getCustAddTInfoFromAPI(); getCustGroupFromAPI()
        callAndWaitStockAPI(); callAndWaitStockUOMAPI(); getStkMISCOnlyFromAPI(); getStkPriceTagFromAPI(); getPromotionFromAPI()
        getStkPackageFromAPI(); getStkLocationFromAPI(); getStkLocationQtyFromAPI(true); getStkBatchFromAPI()
        getStockPageFromAPI(); getStockPageGroupFromAPI(); getStockPageItemFromAPI(); getStockAddtInfoFromAPI()
        getAgingFromAPI(); getSalesTargetFromAPI(); getReportFromAPI(); getSyncLogFromAPI()
    }

    fun syncCustomerOnly() = syncWithProgress {
        // Aging is part of the customer sync, so balances refresh together with the customers.
        getCustFromAPI(); getCustInfoFromAPI(); getCustAddTInfoFromAPI(); getCustGroupFromAPI(); getAgingFromAPI()
    }

    fun syncWarehouseOnly() = syncWithProgress {
        // Location quantities are always fully replaced here (isClear true).
        callAndWaitStockAPI(); callAndWaitStockUOMAPI(); getStkMISCOnlyFromAPI(); getStkLocationFromAPI(); getStkLocationQtyFromAPI(true)
        getStkBatchFromAPI()
    }

    /** Runs the steps off the main thread behind a progress dialog, then shows syncResult. */
    private fun syncWithProgress(steps: () -> Unit) = GlobalScope.launch(Dispatchers.Main) {
        // The dialog is made on the main thread, and the steps move to IO so the blocking sends do
        // not freeze the screen.
        val pd = ProgressDialog(ctx)
        pd.setCancelable(false)
        pd.setMessage("Syncing...")
        pd.show()
        withContext(Dispatchers.IO) { steps() }
        pd.dismiss()
        // The dialog shows every line gathered since the last Close, and Close clears syncResult
        // for the next run.
        AlertDialog.Builder(ctx).setTitle("Sync complete").setMessage(syncResult).setCancelable(false)
            .setNegativeButton("Close") { dialog, _ -> dialog.cancel(); syncResult = "" }
            .create().show()
    }
}
