package com.galletix.thundersales.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galletix.thundersales.models.AccCreditTerm
import com.galletix.thundersales.models.AccSalesAgent
import com.galletix.thundersales.models.CoinHistory
import com.galletix.thundersales.models.CoinStock
import com.galletix.thundersales.models.NewCustomerInfo
import com.galletix.thundersales.models.SalesTarget

/**
 * Local store for customer, sales target, coin, credit term and sales agent data, kept in one
 * SQLite file through SQLiteOpenHelper. Each public method works on myDataBase after calling
 * openDatabase and calls closeDataBase before returning.
 */
class DatabaseManager(private var myContext: Context?) : SQLiteOpenHelper(myContext, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Every getAll query below that filters on company_id compares it to this value, so only rows
     * for this compID are returned.
     */
    private var compID = 0
    private var myDataBase: SQLiteDatabase? = null

    /********
     * Load Customer Data
     */
    fun insertIntoNewCustInfo(custInfoList: ArrayList<NewCustomerInfo>): Boolean {
        openDatabase()
        val db = myDataBase!!
        // All rows of the list are inserted inside one transaction and committed together. An
        // empty list commits nothing and still returns true.
        db.beginTransaction()
        for (i in custInfoList.indices) {
            val custInfo = custInfoList[i]
            val values = ContentValues()
            values.put("cust_id", custInfo.cust_id)
            values.put("company_id", custInfo.company_id)
            values.put("branch_type", custInfo.branch_type)
            values.put("branch_name", custInfo.branch_name)
            values.put("address1", custInfo.address1)
            values.put("address2", custInfo.address2)
            values.put("address3", custInfo.address3)
            values.put("address4", custInfo.address4)
            values.put("attention", custInfo.attention)
            values.put("phone1", custInfo.phone1)
            values.put("phone2", custInfo.phone2)
            values.put("fax1", custInfo.fax1)
            values.put("fax2", custInfo.fax2)
            values.put("email", custInfo.email)
            values.put("seq", custInfo.seq)
            values.put("created_at", custInfo.created_at)
            values.put("created_by", custInfo.created_by)
            values.put("updated_at", custInfo.updated_at)
            values.put("updated_by", custInfo.updated_by)
            values.put("deleted_at", custInfo.deleted_at)
            values.put("deleted_by", custInfo.deleted_by)
            values.put("branch_code", custInfo.branch_code)
            values.put("parent_id", custInfo.parent_id)

            // The id column is not put here, so its value is left to the table's own default.
            // getNewCustomerInfo reads it back from column 0.
            db.insert(TABLE_NEW_CUSTOMER_INFO, null, values)
        }

        // insert reports a rejected row by returning -1 instead of throwing, so that row is
        // skipped and the others are still committed.
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * whereSql and orderBy are pasted in as written, so each must carry its own keyword, as in
     * "WHERE ..." or "ORDER BY ...", or be empty.
     */
    fun getNewCustomerInfo(whereSql : String, orderBy : String): ArrayList<NewCustomerInfo> {
        val mList: ArrayList<NewCustomerInfo> = ArrayList()
        openDatabase()
        val db = myDataBase!!
        val cursor = db.rawQuery("SELECT * FROM " + TABLE_NEW_CUSTOMER_INFO + " " + whereSql + " " + orderBy, null)

        // An empty result leaves moveToFirst false and returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                val data = NewCustomerInfo()
                // Columns are read by position from SELECT *, so these indexes depend on the
                // table's column order. A column added or moved in the table shifts every later
                // index.
                data.id = cursor.getLong(0)
                data.cust_id = cursor.getLong(1)
                data.company_id = cursor.getInt(2)
                data.branch_type = cursor.getString(3)
                data.branch_name = cursor.getString(4)
                data.address1 = cursor.getString(5)
                data.address2 = cursor.getString(6)
                data.address3 = cursor.getString(7)
                data.address4 = cursor.getString(8)
                data.attention = cursor.getString(9)
                data.phone1 = cursor.getString(10)
                data.phone2 = cursor.getString(11)
                data.fax1 = cursor.getString(12)
                data.fax2 = cursor.getString(13)
                data.email = cursor.getString(14)
                data.seq = cursor.getInt(15)
                data.created_at = cursor.getString(16)
                data.created_by = cursor.getString(17)
                data.updated_at = cursor.getString(18)
                data.updated_by = cursor.getString(19)
                data.deleted_at = cursor.getString(20)
                data.deleted_by = cursor.getString(21)
                data.branch_code = cursor.getString(22)
                // A NULL parent_id comes back from getInt as 0.
                data.parent_id = cursor.getInt(23)

                mList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return mList
    }

    /**
     * This method neither opens nor closes the database, so myDataBase must already be open when
     * it is called. It takes the same whrSql and orderBy form as getNewCustomerInfo.
     */
    private fun getNewCustomerAddress(whrSql: String, orderBy: String): ArrayList<NewCustomerInfo> {
        val mList: ArrayList<NewCustomerInfo> = ArrayList()
        val db = myDataBase!!
        // Only the four address columns are selected, so they are read at indexes 0 to 3. Every
        // other field of each result keeps its default.
        val cursor = db.rawQuery("SELECT address1,address2,address3,address4 FROM " + TABLE_NEW_CUSTOMER_INFO + " " + whrSql + " " + orderBy, null)

        if (cursor.moveToFirst()) {
            do {
                val data = NewCustomerInfo()
                data.address1 = cursor.getString(0)
                data.address2 = cursor.getString(1)
                data.address3 = cursor.getString(2)
                data.address4 = cursor.getString(3)

                mList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return mList
    }

    fun insertIntoSalesTarget(tempList: ArrayList<SalesTarget>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (i in tempList.indices) {
            val mData = tempList[i]
            val values = ContentValues()
            // Unlike customer info, the id here comes from the SalesTarget list itself.
            values.put("id", mData.id)
            values.put("company_id", mData.company_id)
            values.put("pivot_id", mData.pivot_id)
            values.put("month", mData.month)
            values.put("year", mData.year)
            values.put("target_amt", mData.target_amt)

            db.insert(TABLE_SALES_TARGET, null, values)
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllSalesTarget(): ArrayList<SalesTarget> {
        val mList: ArrayList<SalesTarget> = ArrayList()
        openDatabase()
        val db = myDataBase!!
        // Sorting by year and then month keeps targets in calendar order, so month 12 of one year
        // comes before month 1 of the next.
        val cursor = db.rawQuery("SELECT * FROM " + TABLE_SALES_TARGET + " WHERE company_id = ? ORDER BY year ASC, month ASC", arrayOf(compID.toString()))

        if (cursor.moveToFirst()) {
            do {
                val data = SalesTarget()
                data.id = cursor.getLong(0)
                data.company_id = cursor.getInt(1)
                data.pivot_id = cursor.getLong(2)
                data.month = cursor.getInt(3)
                data.year = cursor.getInt(4)
                data.target_amt = cursor.getDouble(5)

                // This runs for every row while the cursor is still open, before the row is added
                // to the list.
                data.getSalesAmtByMonth(myContext)

                mList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return mList
    }

    fun insertIntoCoinHistory(tempList: ArrayList<CoinHistory>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (i in tempList.indices) {
            val mData = tempList[i]
            val values = ContentValues()
            // No id is put, and getAllCoinHistory reads coin at column 0, so the table's columns
            // must begin with coin.
            values.put("coin", mData.coin)
            values.put("company_id", mData.company_id)
            values.put("cust_code", mData.cust_code)
            values.put("group_used", mData.group_used)

            db.insert(TABLE_COIN_HISTORY, null, values)
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * bindValue fills the ? placeholders in whrSql in order. Pass null when whrSql has none.
     * whrSql must include its own WHERE or be empty.
     */
    fun getAllCoinHistory(whrSql: String, bindValue: Array<String>?): ArrayList<CoinHistory> {
        val mList: ArrayList<CoinHistory> = ArrayList()
        openDatabase()
        val db = myDataBase!!
        val cursor = db.rawQuery("SELECT * FROM " + TABLE_COIN_HISTORY + " " + whrSql, bindValue)

        if (cursor.moveToFirst()) {
            do {
                val data = CoinHistory()
                data.coin = cursor.getInt(0)
                data.company_id = cursor.getInt(1)
                data.cust_code = cursor.getString(2)
                data.group_used = cursor.getString(3)

                mList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return mList
    }

    fun insertIntoCoinStock(tempList: ArrayList<CoinStock>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (i in tempList.indices) {
            val data = tempList[i]
            val values = ContentValues()
            values.put("id", data.id)
            values.put("company_id", data.company_id)
            values.put("group_col", data.group_col)
            values.put("group_col_name", data.group_col_name)
            values.put("group_used", data.group_used)
            values.put("rate", data.rate)
            values.put("created_at", data.created_at)
            values.put("updated_at", data.updated_at)

            db.insert(TABLE_COIN_STOCK, null, values)
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllCoinStock(): ArrayList<CoinStock> {
        val mList: ArrayList<CoinStock> = ArrayList()
        openDatabase()
        val db = myDataBase!!
        // compID is an Int, so joining it into the SQL text always yields a plain number.
        val cursor = db.rawQuery("SELECT * FROM " + TABLE_COIN_STOCK + " WHERE company_id = " + compID + " ORDER BY id ASC", null)

        if (cursor.moveToFirst()) {
            do {
                val data = CoinStock()
                data.id = cursor.getLong(0)
                data.company_id = cursor.getInt(1)
                data.group_col = cursor.getString(2)
                data.group_col_name = cursor.getString(3)
                data.group_used = cursor.getString(4)
                // rate is read as an integer, so any fractional part stored in the column is
                // dropped.
                data.rate = cursor.getInt(5)
                data.created_at = cursor.getString(6)
                data.updated_at = cursor.getString(7)

                mList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return mList
    }

    fun insertIntoCreditTerm(tempList: ArrayList<AccCreditTerm>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (i in tempList.indices) {
            val mData = tempList[i]
            val values = ContentValues()
            values.put("id", mData.id)
            values.put("company_id", mData.company_id)
            values.put("terms", mData.terms)
            values.put("description", mData.description)
            values.put("desc2", mData.desc2)
            values.put("term_type", mData.term_type)
            values.put("term_days", mData.term_days)
            values.put("term_month", mData.term_month)
            values.put("discount_days", mData.discount_days)
            values.put("discount_percent", mData.discount_percent)
            values.put("remark1", mData.remark1)
            values.put("sync_count", mData.sync_count)
            values.put("action_status", mData.action_status)
            values.put("parent_id", mData.parent_id)

            db.insert(TABLE_CREDIT_TERM, null, values)
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllCreditTerm(): ArrayList<AccCreditTerm> {
        val mList: ArrayList<AccCreditTerm> = ArrayList()
        openDatabase()
        val db = myDataBase!!
        // Terms come back sorted by the terms column.
        val cursor = db.rawQuery("SELECT * FROM " + TABLE_CREDIT_TERM + " WHERE company_id = " + compID + " ORDER BY terms ASC", null)

        if (cursor.moveToFirst()) {
            do {
                val data = AccCreditTerm()
                data.id = cursor.getLong(0)
                data.company_id = cursor.getInt(1)
                data.terms = cursor.getString(2)
                data.description = cursor.getString(3)
                data.desc2 = cursor.getString(4)
                data.term_type = cursor.getString(5)
                data.term_days = cursor.getInt(6)
                data.term_month = cursor.getInt(7)
                data.discount_days = cursor.getInt(8)
                // discount_percent is read with getDouble, so fractional percentages are kept.
                data.discount_percent = cursor.getDouble(9)
                data.remark1 = cursor.getString(10)
                data.sync_count = cursor.getInt(11)
                data.action_status = cursor.getInt(12)
                data.parent_id = cursor.getInt(13)

                mList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return mList
    }

    fun insertIntoSalesAgent(tempList: ArrayList<AccSalesAgent>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (i in tempList.indices) {
            val mData = tempList[i]
            val values = ContentValues()
            values.put("id", mData.id)
            values.put("company_id", mData.company_id)
            values.put("sales_agent", mData.sales_agent)
            values.put("description", mData.description)
            values.put("desc2", mData.desc2)
            values.put("remark1", mData.remark1)
            values.put("sync_count", mData.sync_count)
            values.put("action_status", mData.action_status)
            values.put("parent_id", mData.parent_id)

            db.insert(TABLE_SALES_AGENT, null, values)
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllSalesAgent(): ArrayList<AccSalesAgent> {
        val mList: ArrayList<AccSalesAgent> = ArrayList()
        openDatabase()
        val db = myDataBase!!
        // Agents are returned in sales_agent order for this compID only.
        val cursor = db.rawQuery("SELECT * FROM " + TABLE_SALES_AGENT + " WHERE company_id = " + compID + " ORDER BY sales_agent ASC", null)

        if (cursor.moveToFirst()) {
            do {
                val data = AccSalesAgent()
                data.id = cursor.getLong(0)
                data.company_id = cursor.getInt(1)
                data.sales_agent = cursor.getString(2)
                data.description = cursor.getString(3)
                data.desc2 = cursor.getString(4)
                data.remark1 = cursor.getString(5)
                data.sync_count = cursor.getInt(6)
                data.action_status = cursor.getInt(7)
                data.parent_id = cursor.getInt(8)

                mList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return mList
    }

    companion object {
        //New customer info table
        private const val TABLE_NEW_CUSTOMER_INFO = "new_customer_info"

        private const val TABLE_COIN_HISTORY = "coin_history"
        private const val TABLE_COIN_STOCK = "coin_stock"

        private const val TABLE_SALES_TARGET = "sales_target"

        //Credit Term
        private const val TABLE_CREDIT_TERM = "acc_credit_term"

        //Sales Agent
        private const val TABLE_SALES_AGENT = "acc_sales_agent"

        // Database Version
        private const val DATABASE_VERSION = 3

        /**
         * This is the database file name on the device. Changing it opens a new, empty file and
         * leaves the old data in the previous one.
         */
        private const val DATABASE_NAME = "Field Orders DB"
    }

}
