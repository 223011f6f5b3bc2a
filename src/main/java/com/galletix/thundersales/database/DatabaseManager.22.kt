package com.galletix.thundersales.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galletix.thundersales.models.AccReportSetting
import com.galletix.thundersales.models.OutletStockTake
import com.galletix.thundersales.models.OutletStockTakeDtl

// Reads and writes the account report settings and the outlet stock take records and their detail
// lines in the local SQLite database.
class DatabaseManager(context: Context) :
    SQLiteOpenHelper(context, getDatabaseName(context), null, getFirstDBVersion()) {

    /**
     * Every public method opens the database before use and calls closeDataBase before it returns,
     * so this field is only relied on within a single call.
     */
    private var myDataBase: SQLiteDatabase? = null
    /**
     * Every read of the report settings and of the stock take headers filters on this value, so
     * rows stored under any other company_id are not returned.
     */
    private var compID: Int = 0

    /**
     * Acc Report Setting
     * */
    fun insertIntoAccReportSetting(tempList: ArrayList<AccReportSetting>): Boolean {
        openDatabase()
        // Throws NullPointerException if openDatabase has left the field null.
        val myDataBase = this.myDataBase!!
        // All rows go in one transaction, so they are committed together at the end. An empty list
        // commits nothing and still returns true.
        myDataBase.beginTransaction()
        for (index in tempList.indices) {
            val accReportPojo = tempList[index]

            val content = ContentValues()
            content.put("company_id", accReportPojo.company_id)
            content.put("report_agent_used", accReportPojo.report_agent_used)

            // The -1 that insert returns for a rejected row is not checked, so this method returns
            // true whenever no exception is thrown.
            myDataBase.insert("acc_report_setting", null, content)
        }
        myDataBase.setTransactionSuccessful()
        myDataBase.endTransaction()
        closeDataBase()
        return true
    }
    fun getAllAccReportSetting(): ArrayList<AccReportSetting> {

        val accReportSettingList = ArrayList<AccReportSetting>()
        openDatabase()
        val myDataBase = this.myDataBase!!
        // SELECT * returns columns in table order, so the reads below depend on company_id being
        // column 0 and report_agent_used column 1.
        val selectQuery = "SELECT * FROM acc_report_setting WHERE company_id = ${compID}"
        val cursor = myDataBase.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val accReportPojo = AccReportSetting()
                accReportPojo.company_id = cursor.getInt(0)
                accReportPojo.report_agent_used = cursor.getString(1)

                accReportSettingList.add(accReportPojo)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return accReportSettingList
    }

    /**
     * Outlet Stock Take
     */
    fun insertIntoOutletStockTake(trans: OutletStockTake): Long {
        // New headers always go into the temp table. Reads with isTemp false use outlet_stock_take
        // instead.
        openDatabase()
        val myDataBase = this.myDataBase!!
        myDataBase.beginTransaction()
        // id is not put, so the row gets whatever value the database assigns to that column.
        val cv = ContentValues()
        cv.put("company_id", trans.company_id)
        cv.put("trans_id", trans.trans_id)
        cv.put("trans_no", trans.trans_no)
        cv.put("trans_status", trans.trans_status)
        cv.put("cust_code", trans.cust_code)
        cv.put("cust_name", trans.cust_name)
        cv.put("cust_name2", trans.cust_name2)
        cv.put("description", trans.description)
        cv.put("agent", trans.agent)
        cv.put("project", trans.project)
        cv.put("location", trans.location)
        cv.put("total_amt", trans.total_amt)
        cv.put("branch_code", trans.branch_code)
        cv.put("branch_type", trans.branch_type)
        cv.put("branch_name", trans.branch_name)
        cv.put("address1", trans.address1)
        cv.put("address2", trans.address2)
        cv.put("address3", trans.address3)
        cv.put("address4", trans.address4)
        cv.put("phone", trans.phone)
        cv.put("fax", trans.fax)
        cv.put("email", trans.email)
        cv.put("attention", trans.attention)
        cv.put("d_branch_code", trans.d_branch_code)
        cv.put("d_branch_name", trans.d_branch_name)
        cv.put("d_address1", trans.d_address1)
        cv.put("d_address2", trans.d_address2)
        cv.put("d_address3", trans.d_address3)
        cv.put("d_address4", trans.d_address4)
        cv.put("d_phone", trans.d_phone)
        cv.put("d_fax", trans.d_fax)
        cv.put("d_email", trans.d_email)
        cv.put("d_attention", trans.d_attention)
        cv.put("remark1", trans.remark1)
        cv.put("remark2", trans.remark2)
        cv.put("remark3", trans.remark3)
        cv.put("remark4", trans.remark4)
        cv.put("remark5", trans.remark5)
        cv.put("user_type", trans.user_type)
        cv.put("created_by", trans.created_by)
        cv.put("created_at", trans.created_at)
        cv.put("updated_at", trans.updated_at)
        cv.put("updated_by", trans.updated_by)
        cv.put("sent_at", trans.sent_at)
        cv.put("imported_at", trans.imported_at)
        cv.put("imported_by", trans.imported_by)
        cv.put("is_cancelled", trans.is_cancelled)
        cv.put("is_deleted", trans.is_deleted)
        cv.put("deleted_at", trans.deleted_at)
        cv.put("app_version", trans.app_version)
        cv.put("print_count", trans.print_count)
        cv.put("device_os", trans.device_os)
        cv.put("os_version", trans.os_version)
        cv.put("device_model", trans.device_model)
        cv.put("parent_id", trans.parent_id)

        // Holds the new row ID, or -1 if the insert failed.
        val returnValue = myDataBase.insert("temp_outlet_stock_take", null, cv)
        myDataBase.setTransactionSuccessful()
        myDataBase.endTransaction()
        closeDataBase()
        return returnValue
    }
    fun getAllOutletStockTake(isTemp: Boolean): ArrayList<OutletStockTake> {
        val transacrionList = ArrayList<OutletStockTake>()
        openDatabase()
        val myDataBase = this.myDataBase!!
        // Temp rows come back oldest first and the other table newest first.
        val orderBy = if (isTemp) "ORDER BY id ASC" else "ORDER BY id DESC"
        val tempTable = if (isTemp) "temp_outlet_stock_take" else "outlet_stock_take"
        val selectQuery = "SELECT * FROM $tempTable WHERE company_id = $compID $orderBy"
        val cursor = myDataBase.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val trans = OutletStockTake()
                // Indices assume id is column 0, followed by the columns in the same order as
                // insertIntoOutletStockTake puts them. For example, company_id is 1 and parent_id
                // is 55. Adding or reordering a table column shifts every index after it.
                trans.id = cursor.getLong(0)
                trans.company_id = cursor.getInt(1)
                trans.trans_id = cursor.getLong(2)
                trans.trans_no = cursor.getString(3)
                trans.trans_status = cursor.getString(4)
                trans.cust_code = cursor.getString(5)
                trans.cust_name = cursor.getString(6)
                trans.cust_name2 = cursor.getString(7)
                trans.description = cursor.getString(8)
                trans.agent = cursor.getString(9)
                trans.project = cursor.getString(10)
                trans.location = cursor.getString(11)
                trans.total_amt = cursor.getDouble(12)
                trans.branch_code = cursor.getString(13)
                trans.branch_type = cursor.getString(14)
                trans.branch_name = cursor.getString(15)
                trans.address1 = cursor.getString(16)
                trans.address2 = cursor.getString(17)
                trans.address3 = cursor.getString(18)
                trans.address4 = cursor.getString(19)
                trans.phone = cursor.getString(20)
                trans.fax = cursor.getString(21)
                trans.email = cursor.getString(22)
                trans.attention = cursor.getString(23)
                trans.d_branch_code = cursor.getString(24)
                trans.d_branch_name = cursor.getString(25)
                trans.d_address1 = cursor.getString(26)
                trans.d_address2 = cursor.getString(27)
                trans.d_address3 = cursor.getString(28)
                trans.d_address4 = cursor.getString(29)
                trans.d_phone = cursor.getString(30)
                trans.d_fax = cursor.getString(31)
                trans.d_email = cursor.getString(32)
                trans.d_attention = cursor.getString(33)
                trans.remark1 = cursor.getString(34)
                trans.remark2 = cursor.getString(35)
                trans.remark3 = cursor.getString(36)
                trans.remark4 = cursor.getString(37)
                trans.remark5 = cursor.getString(38)
                trans.user_type = cursor.getInt(39)
                trans.created_by = cursor.getInt(40)
                trans.created_at = cursor.getString(41)
                trans.updated_at = cursor.getString(42)
                trans.updated_by = cursor.getInt(43)
                trans.sent_at = cursor.getString(44)
                trans.imported_at = cursor.getString(45)
                trans.imported_by = cursor.getInt(46)
                trans.is_cancelled = cursor.getInt(47)
                trans.is_deleted = cursor.getInt(48)
                trans.deleted_at = cursor.getString(49)
                trans.app_version = cursor.getString(50)
                trans.print_count = cursor.getInt(51)
                trans.device_os = cursor.getString(52)
                trans.os_version = cursor.getString(53)
                trans.device_model = cursor.getString(54)
                trans.parent_id = cursor.getInt(55)

                transacrionList.add(trans)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return transacrionList
    }
    fun insertIntoOutletStockTakeDtl(dtl: OutletStockTakeDtl): Long {
        openDatabase()
        val myDataBase = this.myDataBase!!
        myDataBase.beginTransaction()

        // The same value builder is used by updateOutletStockTakDtl, so inserts and updates always
        // write the same set of columns.
        val id = myDataBase.insert("temp_outlet_stock_take_dtl", null, getAllSTDtlContentValue(dtl))

        myDataBase.setTransactionSuccessful()
        myDataBase.endTransaction()
        closeDataBase()
        return id
    }
    fun updateOutletStockTakDtl(dtl: OutletStockTakeDtl): Boolean {
        openDatabase()
        val myDataBase = this.myDataBase!!
        myDataBase.beginTransaction()
        val values = getAllSTDtlContentValue(dtl)

        // "ID" matches the id column because SQLite column names are case-insensitive. update
        // returns the number of rows changed, which is 0 when no row has this id.
        val id = myDataBase.update("temp_outlet_stock_take_dtl", values, "ID = ?", arrayOf(dtl.id.toString())).toString()

        myDataBase.setTransactionSuccessful()
        myDataBase.endTransaction()
        closeDataBase()
        return id.toInt() != -1
    }
    fun getAllOutletStockTakeDtl(tId: Long, isTemp: Boolean): ArrayList<OutletStockTakeDtl> {
        val dtlList = ArrayList<OutletStockTakeDtl>()
        openDatabase()
        val myDataBase = this.myDataBase!!
        // Ascending id keeps lines in insertion order, and the renumbered seq below follows this
        // order.
        val orderBy = "ORDER BY id ASC"
        val tblName = if (isTemp) "temp_outlet_stock_take_dtl" else "outlet_stock_take_dtl"
        // Only lines belonging to the given header are read. The temp and final detail tables are
        // chosen the same way as the headers.
        val selectQuery = "SELECT * FROM $tblName WHERE trans_id = $tId $orderBy"
        val cursor = myDataBase.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            // Line sequence is renumbered from 1 in read order instead of taken from the stored column
            var seq = 1
            do {
                val dtl = OutletStockTakeDtl()
                // Indices follow the order of getAllSTDtlContentValue with id at 0, so trans_id is
                // 1 and parent_id is 30.
                dtl.id = cursor.getLong(0)
                dtl.trans_id = cursor.getLong(1)
                dtl.stock_id = cursor.getInt(2)
                dtl.stock_code = cursor.getString(3)
                dtl.description = cursor.getString(4)
                dtl.description2 = cursor.getString(5)
                dtl.description3 = cursor.getString(6)
                dtl.uom = cursor.getString(7)
                dtl.rate = cursor.getDouble(8)
                dtl.bal_quantity = cursor.getDouble(9)
                dtl.quantity = cursor.getDouble(10)
                dtl.diff_quantity = cursor.getDouble(11)
                // Column 12 holds the stored seq and is skipped. The third row read gets 3
                // whatever value was saved.
                dtl.seq = seq++

                dtl.project = cursor.getString(13)
                dtl.location = cursor.getString(14)
                dtl.unit_price = cursor.getDouble(15)
                dtl.sub_total = cursor.getDouble(16)
                dtl.barcode = cursor.getString(17)
                dtl.batch_code = cursor.getString(18)
                dtl.batch_desc = cursor.getString(19)
                dtl.shelf = cursor.getString(20)
                dtl.stock_group = cursor.getString(21)
                dtl.stock_category = cursor.getString(22)
                dtl.type = cursor.getInt(23)
                dtl.img_path = cursor.getString(24)
                dtl.remark_dtl1 = cursor.getString(25)
                dtl.remark_dtl2 = cursor.getString(26)
                dtl.remark_dtl3 = cursor.getString(27)
                dtl.remark_dtl4 = cursor.getString(28)
                dtl.expired_date = cursor.getString(29)
                dtl.parent_id = cursor.getInt(30)

                dtlList.add(dtl)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return dtlList
    }
    /**
     * id is left out, so an update never changes a line's key and an insert leaves the key for the
     * database to assign. The order of the puts matches the cursor indices in
     * getAllOutletStockTakeDtl.
     */
    private fun getAllSTDtlContentValue(dtl: OutletStockTakeDtl): ContentValues {
        val cv = ContentValues()
        cv.put("trans_id", dtl.trans_id)
        cv.put("stock_id", dtl.stock_id)
        cv.put("stock_code", dtl.stock_code)
        cv.put("description", dtl.description)
        cv.put("description2", dtl.description2)
        cv.put("description3", dtl.description3)
        cv.put("uom", dtl.uom)
        cv.put("rate", dtl.rate)
        cv.put("bal_quantity", dtl.bal_quantity)
        cv.put("quantity", dtl.quantity)
        cv.put("diff_quantity", dtl.diff_quantity)
        // Stored as given by the caller, but it is not read back from the table.
        cv.put("seq", dtl.seq)
        cv.put("project", dtl.project)
        cv.put("location", dtl.location)
        cv.put("unit_price", dtl.unit_price)
        cv.put("sub_total", dtl.sub_total)
        cv.put("barcode", dtl.barcode)
        cv.put("batch_code", dtl.batch_code)
        cv.put("batch_desc", dtl.batch_desc)
        cv.put("shelf", dtl.shelf)
        cv.put("stock_group", dtl.stock_group)
        cv.put("stock_category", dtl.stock_category)
        cv.put("type", dtl.type)
        cv.put("img_path", dtl.img_path)
        cv.put("remark_dtl1", dtl.remark_dtl1)
        cv.put("remark_dtl2", dtl.remark_dtl2)
        cv.put("remark_dtl3", dtl.remark_dtl3)
        cv.put("remark_dtl4", dtl.remark_dtl4)
        cv.put("expired_date", dtl.expired_date)
        cv.put("parent_id", dtl.parent_id)
        return cv
    }
}
