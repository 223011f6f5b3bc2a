package com.galletix.thundersales.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.models.SalesDoHist
import com.galletix.thundersales.models.SalesDoHistDtl
import com.galletix.thundersales.models.SyncLog
import java.util.ArrayList
import java.util.HashMap

/**
 * Reads and writes the sales delivery order history, sync log and related lookup tables. Several
 * queries are scoped to compID.
 */
class DatabaseManager : SQLiteOpenHelper {

    private var myDataBase: SQLiteDatabase? = null
    private var compID: Int = 0

    fun insertIntoSalesDoHistory(tempList: ArrayList<SalesDoHist>) {
        this.openDatabase()
        // openDatabase must leave myDataBase non-null, or !! throws a NullPointerException here.
        // Every method opens and closes the database around its own work, so calls do not share an
        // open connection.
        val db = this.myDataBase!!
        // All rows go in under one transaction, so the batch commits once instead of once per row.
        // SQLiteDatabase.insert returns -1 rather than throwing when a row fails, so that row is
        // left out and the others still commit. An empty list commits an empty transaction.
        db.beginTransaction()
        for (i in 0 until tempList.size) {
            val tsl = tempList[i]
            val values = ContentValues()
            values.put("trans_id", tsl.trans_id)
            values.put("company_name", tsl.company_name)
            values.put("company_id", tsl.company_id)
            values.put("cust_code", tsl.cust_code)
            values.put("cust_name", tsl.cust_name)
            values.put("cust_name2", tsl.cust_name2)
            values.put("cust_tax_code", tsl.cust_tax_code)
            values.put("cust_tax_rate", tsl.cust_tax_rate)
            values.put("cust_price_tag", tsl.cust_price_tag)
            values.put("currency_code", tsl.currency_code)
            values.put("currency_rate", tsl.currency_rate)
            values.put("area", tsl.area)
            values.put("country", tsl.country)
            values.put("agent", tsl.agent)
            values.put("term", tsl.term)
            values.put("bef_tax_amt", tsl.bef_tax_amt)
            values.put("tax_amt", tsl.tax_amt)
            values.put("total_amt", tsl.total_amt)
            values.put("one_cent_adj", tsl.one_cent_adj)
            values.put("five_cent_adj", tsl.five_cent_adj)
            values.put("is_one_cent", tsl.is_one_cent)
            values.put("is_five_cent", tsl.is_five_cent)
            values.put("trans_no", tsl.trans_no)
            values.put("trans_type", tsl.trans_type)
            // trans_status is always written as 0, whatever value the item carries.
            values.put("trans_status", 0)
            values.put("trans_item_count", tsl.trans_item_count)
            values.put("is_cancelled", tsl.is_cancelled)
            values.put("is_tax_inclusive", tsl.is_tax_inclusive)
            values.put("is_confirm", tsl.is_confirm)
            values.put("created_at", tsl.created_at)
            values.put("created_by", tsl.created_by)
            values.put("updated_at", tsl.updated_at)
            values.put("updated_by", tsl.updated_by)
            values.put("sent_at", tsl.sent_at)
            values.put("app_version", tsl.app_version)
            values.put("print_count", tsl.print_count)
            values.put("project", tsl.project)
            values.put("latitude", tsl.latitude)
            values.put("longitude", tsl.longitude)
            values.put("address1", tsl.address1)
            values.put("address2", tsl.address2)
            values.put("address3", tsl.address3)
            values.put("address4", tsl.address4)
            values.put("phone", tsl.phone)
            values.put("fax", tsl.fax)
            values.put("email", tsl.email)
            values.put("attention", tsl.attention)
            values.put("branch_type", tsl.branch_type)
            values.put("branch_name", tsl.branch_name)
            values.put("d_address1", tsl.d_address1)
            values.put("d_address2", tsl.d_address2)
            values.put("d_address3", tsl.d_address3)
            values.put("d_address4", tsl.d_address4)
            values.put("d_phone", tsl.d_phone)
            values.put("d_fax", tsl.d_fax)
            values.put("d_email", tsl.d_email)
            values.put("d_attention", tsl.d_attention)
            values.put("credit_limit_ctrl", tsl.credit_limit_ctrl)
            values.put("overdue_ctrl", tsl.overdue_ctrl)
            values.put("remark1", tsl.remark1)
            values.put("remark2", tsl.remark2)
            values.put("remark3", tsl.remark3)
            values.put("remark4", tsl.remark4)
            values.put("remark5", tsl.remark5)
            values.put("user_type", tsl.user_type)
            values.put("sync_count", tsl.sync_count)
            values.put("id", tsl.id)
            values.put("ref1", tsl.ref1)
            db.insert("temp_sales_do_history", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
    }

    fun insertIntoSalesDoHistoryDtl(tempList: ArrayList<SalesDoHistDtl>) {
        this.openDatabase()
        val db = this.myDataBase!!
        // Same single-transaction batch as the header insert: rows that fail are skipped and the
        // rest commit together.
        db.beginTransaction()
        for (i in 0 until tempList.size) {
            val tsld = tempList[i]
            val values = ContentValues()
            values.put("id", tsld.id)
            values.put("trans_id", tsld.trans_id)
            values.put("stock_id", tsld.stock_id)
            values.put("stock_code", tsld.stock_code)
            values.put("description", tsld.description)
            values.put("description2", tsld.description2)
            values.put("description3", tsld.description3)
            values.put("uom", tsld.uom)
            values.put("rate", tsld.rate)
            values.put("unit_price", tsld.unit_price)
            values.put("quantity", tsld.quantity)
            values.put("disc_pattern", tsld.disc_pattern)
            values.put("disc_total_amt", tsld.disc_total_amt)
            values.put("sub_total", tsld.sub_total)
            values.put("tax_amt", tsld.tax_amt)
            values.put("tax_inc_amt", tsld.tax_inc_amt)
            values.put("tax_code", tsld.tax_code)
            values.put("tax_rate", tsld.tax_rate)
            values.put("is_tax_inclusive", tsld.is_tax_inclusive)
            values.put("project", tsld.project)
            values.put("location", tsld.location)
            values.put("seq", tsld.seq)
            values.put("delivery_date", tsld.delivery_date)
            values.put("printable", tsld.printable)
            values.put("barcode", tsld.barcode)
            values.put("type", tsld.type)
            values.put("img_path", tsld.img_path)
            values.put("remark_dtl1", tsld.remark_dtl1)
            values.put("remark_dtl2", tsld.remark_dtl2)
            values.put("remark_dtl3", tsld.remark_dtl3)
            values.put("remark_dtl4", tsld.remark_dtl4)
            values.put("remark_dtl5", tsld.remark_dtl5)
            values.put("remark_dtl6", tsld.remark_dtl6)
            values.put("remark_dtl7", tsld.remark_dtl7)
            values.put("remark_dtl8", tsld.remark_dtl8)
            values.put("remark_dtl9", tsld.remark_dtl9)
            values.put("remark_dtl10", tsld.remark_dtl10)
            values.put("sync_count", tsld.sync_count)
            values.put("trans_no", tsld.trans_no)
            values.put("company_id", tsld.company_id)
            db.insert("temp_sales_do_history_dtl", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
    }

    fun getCustListSalesDo(): ArrayList<Customer> {
        val custList = ArrayList<Customer>()
        this.openDatabase()
        val db = this.myDataBase!!

        // GROUP BY c.cust_code gives one row per customer code. Only customers of compID with at
        // least one delivery order history row are listed.
        val selectQuery = "SELECT c.company_id, c.cust_code, c.cust_name, c.cust_name2 " +
                "FROM sales_do_history a " +
                "INNER JOIN customer c ON a.cust_code = c.cust_code AND a.company_id = c.company_id " +
                "WHERE a.company_id = $compID " +
                "GROUP BY c.cust_code ORDER BY c.cust_name ASC"
        // Logs the full SQL text, including the company id.
        Log.d("db_trace", selectQuery)

        val cursor = db.rawQuery(selectQuery, null)

        if (cursor.moveToFirst()) {
            do {
                val cust = Customer()

                cust.company_id = cursor.getInt(0)
                // NULL text columns become empty strings, so callers never see null names.
                cust.cust_code = cursor.getString(1) ?: ""
                cust.cust_name = cursor.getString(2) ?: ""
                cust.cust_name2 = cursor.getString(3) ?: ""
                custList.add(cust)
            } while (cursor.moveToNext())
        }
        cursor.close()
        this.closeDataBase()

        return custList
    }

    /**
     * whereQuery is pasted in as-is, so it must be empty or begin with WHERE. It may filter on h,
     * c, d or s columns, and its ? placeholders are filled from bindValue in order. orderBy goes
     * after the GROUP BY, so it must be empty or a full ORDER BY clause.
     */
    fun getSalesDOHistory(whereQuery: String, orderBy: String, bindValue: Array<String>?): ArrayList<SalesDoHist> {
        val dataList = ArrayList<SalesDoHist>()

        this.openDatabase()
        val db = this.myDataBase!!

        // Columns are read by position below, so adding or reordering a column here means shifting
        // every later index. The last column, c.cust_name, is index 24 and feeds the name
        // fallback.
        val selectQuery = "SELECT h.trans_no, DATE(h.created_at), h.cust_code, h.cust_name, " +
                "c.cust_name2, h.term, h.agent, h.total_amt, h.trans_id, h.company_id, " +
                "h.phone,h.attention," +
                "h.address1,h.address2, h.address3, h.address4, " +
                "h.d_address1,h.d_address2,h.d_address3,h.d_address4," +
                "h.d_phone,h.d_attention,h.remark1,h.ref1,c.cust_name " +
                "FROM sales_do_history h " +
                "INNER JOIN customer c ON h.cust_code = c.cust_code AND h.company_id = c.company_id " +
                "INNER JOIN sales_do_history_dtl d ON h.trans_no = d.trans_no AND h.company_id = d.company_id " +
                "LEFT JOIN stock s ON s.stock_code = d.stock_code AND s.company_id = d.company_id " +
                whereQuery + " GROUP BY h.trans_no " + orderBy
        val cursor = db.rawQuery(selectQuery, bindValue)

        if (cursor.moveToFirst()) {
            do {
                val trans = SalesDoHist()
                trans.trans_no = cursor.getString(0) ?: ""
                // DATE() keeps only the date part of created_at, for example "2023-04-05 14:30:00"
                // becomes "2023-04-05", so this field holds no time of day.
                trans.created_at = cursor.getString(1) ?: ""
                trans.cust_code = cursor.getString(2) ?: ""
                trans.cust_name = cursor.getString(3) ?: ""
                trans.cust_name2 = cursor.getString(4) ?: ""
                trans.term = cursor.getString(5) ?: ""
                trans.agent = cursor.getString(6) ?: ""
                trans.total_amt = cursor.getDouble(7)
                trans.trans_id = cursor.getLong(8)
                trans.company_id = cursor.getInt(9)
                trans.phone = cursor.getString(10) ?: ""
                trans.attention = cursor.getString(11) ?: ""
                trans.address1 = cursor.getString(12) ?: ""
                trans.address2 = cursor.getString(13) ?: ""
                trans.address3 = cursor.getString(14) ?: ""
                trans.address4 = cursor.getString(15) ?: ""
                trans.d_address1 = cursor.getString(16) ?: ""
                trans.d_address2 = cursor.getString(17) ?: ""
                trans.d_address3 = cursor.getString(18) ?: ""
                trans.d_address4 = cursor.getString(19) ?: ""
                trans.d_phone = cursor.getString(20) ?: ""
                trans.d_attention = cursor.getString(21) ?: ""
                trans.remark1 = cursor.getString(22) ?: ""
                trans.ref1 = cursor.getString(23) ?: ""

                // Fall back to the customer master name when the document has none
                if(trans.cust_name.isEmpty()) {
                    trans.cust_name = cursor.getString(24) ?: ""
                }

                dataList.add(trans)
            } while (cursor.moveToNext())
        }

        cursor.close()
        this.closeDataBase()

        return dataList
    }

    fun getSalesDOHistoryDtl(whereQuery: String, orderBy: String): ArrayList<SalesDoHistDtl> {
        val dataList = ArrayList<SalesDoHistDtl>()

        this.openDatabase()
        val db = this.myDataBase!!

        // whereQuery and orderBy are pasted in unbound, so each must be empty or a complete
        // clause, such as one starting with WHERE and ORDER BY.
        val selectQuery = "SELECT d.stock_code, d.description, d.description2, d.remark_dtl1, " +
                "d.quantity, d.uom, d.unit_price, d.tax_code, d.disc_pattern, " +
                "d.sub_total, su.ref_cost, d.seq, d.tax_rate " +
                "FROM sales_do_history h " +
                " INNER JOIN sales_do_history_dtl d ON h.trans_no = d.trans_no AND h.company_id = d.company_id " +
                "LEFT JOIN stock_uom su ON d.stock_code = su.stock_code AND d.uom = su.uom AND d.company_id = su.company_id " +
                whereQuery + " " + orderBy
        Log.d("db_trace", selectQuery)
        val cursor = db.rawQuery(selectQuery, null)

        if (cursor.moveToFirst()) {
            do {
                val dtl = SalesDoHistDtl()
                dtl.stock_code = cursor.getString(0) ?: ""
                dtl.description = cursor.getString(1) ?: ""
                dtl.description2 = cursor.getString(2) ?: ""
                dtl.remark_dtl1 = cursor.getString(3) ?: ""
                dtl.quantity = cursor.getDouble(4)
                dtl.uom = cursor.getString(5) ?: ""
                dtl.unit_price = cursor.getDouble(6)
                dtl.tax_code = cursor.getString(7) ?: ""
                dtl.disc_pattern = cursor.getString(8) ?: ""
                dtl.sub_total = cursor.getDouble(9)
                dtl.ref_cost = cursor.getDouble(10)
                // tax_rate is index 12, not 11, because index 11 is d.seq.
                dtl.tax_rate = cursor.getString(12) ?: ""

                dataList.add(dtl)
            } while (cursor.moveToNext())
        }

        cursor.close()
        this.closeDataBase()

        return dataList
    }

    /**
     * The query must return at least two columns. The first is stored under "h" and the second
     * under "d", and NULL becomes an empty string.
     */
    fun getReportFilterData(query: String): ArrayList<HashMap<Any, Any>> {
        val filterList = ArrayList<HashMap<Any, Any>>()
        this.openDatabase()
        val db = this.myDataBase!!

        Log.d("db_trace", query)

        val selectQuery = query
        val cursor = db.rawQuery(selectQuery, null)

        if (cursor.moveToFirst()) {
            do {
                val filters = HashMap<Any, Any>()
                filters["h"] = cursor.getString(0) ?: ""
                filters["d"] = cursor.getString(1) ?: ""

                filterList.add(filters)
            } while (cursor.moveToNext())
        }
        cursor.close()

        this.closeDataBase()
        return filterList
    }

    fun insertIntoSyncLog(tempList: ArrayList<SyncLog>): Boolean {
        this.openDatabase()
        val db = this.myDataBase!!
        // Same single-transaction batch; a row that fails insert is skipped without affecting the
        // others.
        db.beginTransaction()
        for (i in 0 until tempList.size) {
            val tsl = tempList[i]
            val values = ContentValues()
            values.put("id", tsl.id)
            values.put("company_id", tsl.company_id)
            values.put("module_id", tsl.module_id)
            values.put("sub_module_id", tsl.sub_module_id)
            values.put("created_at", tsl.created_at)
            values.put("finished_at", tsl.finished_at)
            values.put("status", tsl.status)
            db.insert("sync_log", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
        // Always true. It does not reflect whether any row was actually inserted.
        return true
    }

    fun getSyncLog(moduleID: Int, subModuleID: Int): ArrayList<SyncLog> {
        val dataList = ArrayList<SyncLog>()
        this.openDatabase()
        val db = this.myDataBase!!

        // SELECT * is read by position, so sync_log's columns must stay in the order id,
        // company_id, module_id, sub_module_id, created_at, finished_at, status.
        val selectQuery = "SELECT * FROM sync_log WHERE module_id = $moduleID " +
                "AND sub_module_id = $subModuleID AND company_id = $compID"
        val cursor = db.rawQuery(selectQuery, null)

        if (cursor.moveToFirst()) {
            do {
                val sl = SyncLog()
                sl.id = cursor.getInt(0)
                sl.company_id = cursor.getInt(1)
                sl.module_id = cursor.getInt(2)
                sl.sub_module_id = cursor.getInt(3)
                sl.created_at = cursor.getString(4)
                sl.finished_at = cursor.getString(5)
                sl.status = cursor.getString(6)
                dataList.add(sl)
            } while (cursor.moveToNext())
        }

        cursor.close()
        this.closeDataBase()

        return dataList
    }
}
