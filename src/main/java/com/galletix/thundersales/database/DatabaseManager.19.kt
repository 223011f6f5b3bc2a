package com.galletix.thundersales.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galletix.thundersales.models.CustomerAddTInfo
import com.galletix.thundersales.models.EClaims
import com.galletix.thundersales.models.MobileAppLength
import com.galletix.thundersales.models.MobileSyncLog
import com.galletix.thundersales.models.StockBatch
import com.galletix.thundersales.models.SyncLogDtl
import com.galletix.thundersales.models.TempCustomerAddTInfo

/**
 * Every method opens the database, works on myDataBase and closes it again before returning. The
 * !! calls rely on openDatabase having set myDataBase.
 */
class DatabaseManager : SQLiteOpenHelper {

    private var myDataBase: SQLiteDatabase? = null
    /**
     * Company-scoped queries read compID each time they run, so they only see rows whose
     * company_id equals its current value.
     */
    private var compID: Int = 0

    /**
     * Cust Add Info
     */
    fun getAllTempCustAddTInfo(): ArrayList<TempCustomerAddTInfo> {
        var custAddTInfoList = ArrayList<TempCustomerAddTInfo>()
        var querySrt =
            "SELECT * FROM temp_customer_addt_info WHERE company_id=" + compID
        openDatabase()
        var cursor: Cursor = myDataBase!!.rawQuery(querySrt, null)
        if (cursor.moveToFirst()) {
            do {
                var custAddInfo = TempCustomerAddTInfo()
                // Indexes follow the column order of temp_customer_addt_info under SELECT *.
                // Adding or reordering table columns shifts every read below.
                custAddInfo.id = cursor.getInt(0)
                custAddInfo.company_id = cursor.getInt(1)
                custAddInfo.cust_code = cursor.getString(2)
                custAddInfo.cust_img = cursor.getString(3)
                custAddInfo.coordinate_x = cursor.getString(4)
                custAddInfo.coordinate_y = cursor.getString(5)
                custAddInfo.created_at = cursor.getString(6)
                custAddInfo.created_by = cursor.getInt(7)
                custAddInfo.updated_at = cursor.getString(8)
                custAddInfo.updated_by = cursor.getInt(9)
                custAddInfo.sync_at = cursor.getString(10)
                // Column 11 is read as an integer and applied through set_sync rather than
                // assigned directly.
                custAddInfo.set_sync(cursor.getInt(11))
                custAddTInfoList.add(custAddInfo)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return custAddTInfoList
    }

    /**
     * sync from online to offline table customer_addt_info
     */
    fun insertIntoCustomerAddTInfo(tempList: ArrayList<CustomerAddTInfo>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        for (entry in tempList) {
            val values = ContentValues()
            values.put("id", entry.id)
            values.put("cust_code", entry.cust_code)
            values.put("company_id", entry.company_id)
            values.put("memo", entry.memo)
            values.put("update_at", entry.update_at)
            // insert returns -1 on failure instead of throwing, so a rejected row stops neither
            // the loop nor the commit, and the method still returns true.
            myDataBase!!.insert("customer_addt_info", null, values)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * getting offline customer add info memo
     */
    fun getCustAddTInfo(bindValue: Array<String>?): CustomerAddTInfo {
        val querySrt =
            "SELECT memo FROM customer_addt_info WHERE company_id = " + compID + " AND cust_code = ?"
        openDatabase()
        var custAddTInfo = CustomerAddTInfo()
        // bindValue must supply exactly one value, the cust_code for the ? placeholder.
        var cursor: Cursor = myDataBase!!.rawQuery(querySrt, bindValue)
        if (cursor.moveToFirst()) {
            do {
                // Each row overwrites memo, so with several matches the last row's memo is
                // returned. With none, memo keeps its default.
                custAddTInfo.memo = cursor.getString(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return custAddTInfo
    }

    /**
     * sync from online to offline table mobile_app_length
     */
    fun insertIntoMobileAppLength(tempList: ArrayList<MobileAppLength>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        for (entry in tempList) {
            val values = ContentValues()
            values.put("id", entry.id)
            values.put("name", entry.name)
            values.put("type", entry.type)
            values.put("length", entry.length)
            values.put("created_at", entry.created_at)
            values.put("created_by", entry.created_by)
            values.put("updated_at", entry.updated_at)
            values.put("updated_by", entry.updated_by)
            myDataBase!!.insert("mobile_app_length", null, values)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * getting all mobile app length offline
     */
    fun getAllMobileAppLength(): ArrayList<MobileAppLength> {
        var appLengthList = ArrayList<MobileAppLength>()
        // This table is not filtered by compID, so every row is returned whatever company is set.
        var querySrt = "SELECT * FROM mobile_app_length"
        openDatabase()
        var cursor: Cursor = myDataBase!!.rawQuery(querySrt, null)
        if (cursor.moveToFirst()) {
            do {
                var appLength = MobileAppLength()
                appLength.id = cursor.getLong(0)
                appLength.name = cursor.getString(1)
                appLength.type = cursor.getInt(2)
                appLength.length = cursor.getInt(3)
                appLength.created_at = cursor.getString(4)
                appLength.created_by = cursor.getString(5)
                appLength.updated_at = cursor.getString(6)
                appLength.updated_by = cursor.getString(7)
                appLengthList.add(appLength)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return appLengthList
    }

    /**
     * sync from online to offline table mobile_sync_log
     */
    fun insertIntoMobileSyncLog(tempList: ArrayList<MobileSyncLog>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        for (entry in tempList) {
            val values = ContentValues()
            values.put("id", entry.id)
            values.put("name", entry.name)
            values.put("status", entry.status)
            values.put("count", entry.count)
            values.put("last_sync", entry.last_sync)
            values.put("next_sync", entry.next_sync)
            myDataBase!!.insert("mobile_sync_log", null, values)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * inserting a single mobile sync log
     */
    fun insertIntoMobileSyncLog(temp: MobileSyncLog): Boolean {
        openDatabase()
        // A transaction around a single insert adds no batching. It keeps this method in the same
        // shape as the bulk inserts.
        myDataBase!!.beginTransaction()
        val values = ContentValues()
        values.put("id", temp.id)
        values.put("name", temp.name)
        values.put("status", temp.status)
        values.put("count", temp.count)
        values.put("last_sync", temp.last_sync)
        values.put("next_sync", temp.next_sync)
        myDataBase!!.insert("mobile_sync_log", null, values)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * getting all mobile sync log offline
     */
    fun getAllMobileSyncLog(): ArrayList<MobileSyncLog> {
        var syncLogList = ArrayList<MobileSyncLog>()
        // Sorting by id keeps the list order stable between calls.
        var querySrt = "SELECT * FROM mobile_sync_log ORDER BY id ASC"
        openDatabase()
        var cursor: Cursor = myDataBase!!.rawQuery(querySrt, null)
        if (cursor.moveToFirst()) {
            do {
                var syncLog = MobileSyncLog()
                syncLog.id = cursor.getInt(0)
                syncLog.name = cursor.getString(1)
                syncLog.status = cursor.getInt(2)
                syncLog.count = cursor.getInt(3)
                syncLog.last_sync = cursor.getString(4)
                syncLog.next_sync = cursor.getString(5)
                syncLogList.add(syncLog)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return syncLogList
    }

    /**
     * getting mobile sync log by id
     */
    fun getMobileSyncLog(id: Int): MobileSyncLog {
        var syncLog = MobileSyncLog()
        // id is an Int, so concatenating it adds no quoting or text into the SQL.
        var querySrt = "SELECT * FROM mobile_sync_log WHERE id = " + id
        openDatabase()
        var cursor: Cursor = myDataBase!!.rawQuery(querySrt, null)
        // If no row matches, the returned log keeps its default field values. If several match,
        // the last one wins.
        if (cursor.moveToFirst()) {
            do {
                syncLog.id = cursor.getInt(0)
                syncLog.name = cursor.getString(1)
                syncLog.status = cursor.getInt(2)
                syncLog.count = cursor.getInt(3)
                syncLog.last_sync = cursor.getString(4)
                syncLog.next_sync = cursor.getString(5)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return syncLog
    }

    /**
     * update mobile sync log status, count and sync times
     */
    fun updateMobileSyncLog(syncLog: MobileSyncLog): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        // The result is true only when at least one row has a matching id. An id with no row
        // inserts nothing and returns false.
        var update = myDataBase!!.update(
            "mobile_sync_log",
            getMobileSyncLogContentValue(syncLog),
            "id = ?",
            arrayOf(syncLog.id.toString())
        ) != 0
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return update
    }

    /**
     * Only status, count and the two sync times are written, so an update never changes the id or
     * name of a log.
     */
    private fun getMobileSyncLogContentValue(mobileSyncLog: MobileSyncLog): ContentValues {
        val values = ContentValues()
        values.put("status", mobileSyncLog.status)
        values.put("count", mobileSyncLog.count)
        values.put("last_sync", mobileSyncLog.last_sync)
        values.put("next_sync", mobileSyncLog.next_sync)
        return values
    }

    /**
     * inserting sync detail log
     */
    fun insertIntoMobileSyncLogDtl(temp: SyncLogDtl): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        val values = ContentValues()
        values.put("sync_id", temp.sync_id)
        values.put("title", temp.title)
        values.put("description", temp.desc)
        values.put("sync_time", temp.sync_time)
        myDataBase!!.insert("mobile_sync_log_dtl", null, values)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * getting sync detail log
     */
    fun getMobileSyncLogDtl(): ArrayList<SyncLogDtl> {
        var syncLogList = ArrayList<SyncLogDtl>()
        // The newest 1000 entries by id, newest first. Older detail rows stay in the table but are
        // never returned.
        var querySrt = "SELECT * FROM mobile_sync_log_dtl ORDER BY id desc LIMIT 1000"
        openDatabase()
        var cursor: Cursor = myDataBase!!.rawQuery(querySrt, null)
        if (cursor.moveToFirst()) {
            do {
                var syncLog = SyncLogDtl()
                syncLog.id = cursor.getInt(0)
                syncLog.sync_id = cursor.getInt(1)
                syncLog.title = cursor.getString(2)
                syncLog.desc = cursor.getString(3)
                syncLog.sync_time = cursor.getString(4)
                syncLogList.add(syncLog)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return syncLogList
    }

    /**
     * inserting to expense claim data
     */
    fun insertIntoEClaim(temp: EClaims): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        val values = ContentValues()
        values.put("trans_id ", temp.trans_id)
        values.put("company_id", temp.comp_id)
        values.put("receipt_no", temp.repNo)
        values.put("username", temp.username)
        values.put("category", temp.category)
        values.put("trans_no", temp.trans_no)
        values.put("trans_date", temp.trans_date)
        values.put("amount", temp.amount)
        values.put("is_tax_inc", temp.is_tax_inc())
        values.put("remark", temp.remark)
        values.put("file_path", temp.file_path)
        values.put("created_date", temp.created_date)
        values.put("created_by", temp.created_by)
        values.put("trans_status", temp.trans_status)
        myDataBase!!.insert("e_claims", null, values)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * getting expense claims data; an empty condition returns all claims
     */
    @JvmOverloads
    fun getEClaims(whr: String = ""): ArrayList<EClaims> {
        var eClaimList = ArrayList<EClaims>()
        // whr is appended verbatim after WHERE with no bind arguments, so it must be a complete
        // SQL condition. For example, "trans_status = 0" gives "SELECT * FROM e_claims WHERE
        // trans_status = 0", and an empty string reads every claim.
        var querySrt = "SELECT * FROM e_claims" + if (whr.isEmpty()) "" else " WHERE " + whr
        openDatabase()
        var cursor: Cursor = myDataBase!!.rawQuery(querySrt, null)
        if (cursor.moveToFirst()) {
            do {
                var eClaim = EClaims()
                // Columns are read by position from SELECT *, so this mapping follows the e_claims
                // column order, not the order used by insertIntoEClaim.
                eClaim.id = cursor.getInt(0)
                eClaim.trans_id = cursor.getInt(1)
                eClaim.comp_id = cursor.getInt(2)
                eClaim.username = cursor.getString(3)
                eClaim.category = cursor.getString(4)
                eClaim.trans_no = cursor.getString(5)
                eClaim.repNo = cursor.getString(6)
                eClaim.trans_date = cursor.getString(7)
                eClaim.amount = cursor.getDouble(8)
                // The flag is stored as an integer and passed to set_tax_inc. insertIntoEClaim
                // writes it from is_tax_inc().
                eClaim.set_tax_inc(cursor.getInt(9))
                eClaim.remark = cursor.getString(10)
                eClaim.file_path = cursor.getString(11)
                eClaim.created_date = cursor.getString(12)
                eClaim.created_by = cursor.getString(13)
                eClaim.trans_status = cursor.getInt(14)
                eClaimList.add(eClaim)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return eClaimList
    }

    /**
     * sync from online to offline table stock_batch
     */
    fun insertIntoStockBatch(tempList: ArrayList<StockBatch>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        for (entry in tempList) {
            var values = ContentValues()
            values.put("id", entry.id)
            values.put("company_id", entry.company_id)
            values.put("batch_code", entry.batch_code)
            values.put("description", entry.description)
            values.put("mfg_date", entry.mfg_date)
            values.put("exp_date", entry.exp_date)
            values.put("stock_code", entry.stock_code)
            values.put("bal_qty", entry.bal_qty)
            values.put("remark1", entry.remark1)
            values.put("remark2", entry.remark2)
            values.put("created_at", entry.created_at)
            values.put("created_by", entry.created_by)
            values.put("updated_at", entry.updated_at)
            values.put("updated_by", entry.updated_by)
            values.put("deleted_at", entry.deleted_at)
            values.put("deleted_by", entry.deleted_by)
            values.put("sync_count", entry.sync_count)
            values.put("action_status", entry.action_status)
            // As with the other bulk inserts, a failed row yields -1 and the rest of the batch is
            // still committed.
            myDataBase!!.insert("stock_batch", null, values)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * getting all stock batch by company_id
     */
    fun getAllStockBatch(whereQuery: String, bindValue: Array<String>?): ArrayList<StockBatch> {
        var stockBatchList = ArrayList<StockBatch>()
        // whereQuery goes straight after the company filter, so it must be empty or start with a
        // connector such as AND. For example, with compID 3, "AND stock_code = ?" gives "... WHERE
        // company_id = 3 AND stock_code = ? ORDER BY batch_code ASC". bindValue must hold one
        // value per ? in whereQuery.
        var querySrt =
            "SELECT batch_code,description,mfg_date,exp_date,stock_code,bal_qty,remark1 FROM stock_batch WHERE company_id = " + compID + " " + whereQuery + " ORDER BY batch_code ASC"
        openDatabase()
        var cursor: Cursor = myDataBase!!.rawQuery(querySrt, bindValue)
        if (cursor.moveToFirst()) {
            do {
                // Only the seven selected columns are filled. All other StockBatch fields keep
                // their defaults.
                var stockBatch = StockBatch()
                stockBatch.batch_code = cursor.getString(0)
                stockBatch.description = cursor.getString(1)
                stockBatch.mfg_date = cursor.getString(2)
                stockBatch.exp_date = cursor.getString(3)
                stockBatch.stock_code = cursor.getString(4)
                // bal_qty is read as a double, so fractional quantities survive the round trip.
                stockBatch.bal_qty = cursor.getDouble(5)
                stockBatch.remark1 = cursor.getString(6)
                stockBatchList.add(stockBatch)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return stockBatchList
    }


}
