package com.galletix.thundersales.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galletix.thundersales.models.AccShipper
import com.galletix.thundersales.models.DefaultTransUDF
import com.galletix.thundersales.models.DefaultTransUDFDtl
import com.galletix.thundersales.models.PriceEncoding
import com.galletix.thundersales.models.Project
import com.galletix.thundersales.models.StockAddtInfo

class DatabaseManager : SQLiteOpenHelper {

    override fun onCreate(db: SQLiteDatabase) {}

    /**
     * Every company-scoped read filters on this value, so it must be set before reading data for
     * any company other than 1.
     */
    var compID: Int = 1
    fun runDatabaseChecking() {}

    private var myDataBase: SQLiteDatabase? = null

    /**
     * All rows go into one transaction, so they are committed together. An empty list commits an
     * empty transaction. The row ids returned by insert are not read, and the method always
     * returns true.
     */
    fun insertDefaultTransUdf(tempList: ArrayList<DefaultTransUDF>): Boolean {

        openDatabase()

        myDataBase!!.beginTransaction()
        for (i in tempList.indices) {
            val temp: DefaultTransUDF = tempList[i]
            val initialValues = ContentValues()
            initialValues.put("id", temp.id)
            initialValues.put("company_id", temp.company_id)
            initialValues.put("caption", temp.caption)
            initialValues.put("is_mandatory", temp.is_mandatory)
            initialValues.put("max_len", temp.max_len)
            initialValues.put("value", temp.value)
            initialValues.put("type", temp.type)
            initialValues.put("seq", temp.seq)
            initialValues.put("hint", temp.hint)
            initialValues.put("updated_at", temp.updated_at)
            initialValues.put("deleted_at", temp.deleted_at)
            myDataBase!!.insert("default_trans_udf", null, initialValues)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()

        closeDataBase()
        return true
    }

    /**
     * Same batching as insertDefaultTransUdf: one transaction for the whole list, and the result
     * is always true.
     */
    fun insertDefaultTransUdfDtl(tempList: ArrayList<DefaultTransUDFDtl>): Boolean {

        openDatabase()

        myDataBase!!.beginTransaction()
        for (i in tempList.indices) {
            val temp: DefaultTransUDFDtl = tempList[i]
            val initialValues = ContentValues()
            initialValues.put("id", temp.id)
            initialValues.put("udf_id", temp.udf_id)
            initialValues.put("udf_code", temp.udf_code)
            initialValues.put("description", temp.description)
            initialValues.put("seq", temp.seq)
            initialValues.put("updated_at", temp.updated_at)
            initialValues.put("deleted_at", temp.deleted_at)
            myDataBase!!.insert("default_trans_udf_dtl", null, initialValues)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()

        closeDataBase()
        return true
    }

    fun getDefaultTransUdf(): ArrayList<DefaultTransUDF> {
        val tempList = ArrayList<DefaultTransUDF>()

        openDatabase()

        // The indexes below follow this SELECT list, not the order used in insertDefaultTransUdf.
        // Rows are limited to the current company and ordered by seq.
        val cursor = myDataBase!!.rawQuery(
            "SELECT id,company_id,caption,value,type,max_len,is_mandatory,seq,hint,updated_at,deleted_at FROM default_trans_udf WHERE company_id = " + compID + " ORDER BY seq",
            null
        )
        if (cursor.moveToFirst()) {
            do {
                val cls = DefaultTransUDF()
                cls.id = cursor.getLong(0)
                cls.company_id = cursor.getInt(1)
                cls.caption = cursor.getString(2)
                cls.value = cursor.getString(3)
                cls.type = cursor.getInt(4)
                cls.max_len = cursor.getInt(5)
                cls.is_mandatory = cursor.getInt(6)
                cls.seq = cursor.getInt(7)
                cls.hint = cursor.getString(8)
                cls.updated_at = cursor.getString(9)
                cls.deleted_at = cursor.getString(10)
                tempList.add(cls)
            } while (cursor.moveToNext())
        }
        // The cursor is closed before the database, and this order is kept in every reader.
        cursor.close()
        closeDataBase()
        return tempList
    }

    /**
     * whr is placed between the table name and ORDER BY, so it must be empty or a complete clause
     * starting with WHERE, and it must not add its own ordering.
     */
    fun getDefaultTransUdfDtlList(whr: String): ArrayList<DefaultTransUDFDtl> {
        val tempList = ArrayList<DefaultTransUDFDtl>()

        openDatabase()

        val cursor = myDataBase!!.rawQuery(
            "SELECT id,udf_id,udf_code,description,seq,updated_at,deleted_at FROM default_trans_udf_dtl " + whr + " ORDER BY seq", null
        )
        if (cursor.moveToFirst()) {
            do {
                val cls = DefaultTransUDFDtl()
                cls.id = cursor.getLong(0)
                cls.udf_id = cursor.getLong(1)
                cls.udf_code = cursor.getString(2)
                cls.description = cursor.getString(3)
                cls.seq = cursor.getInt(4)
                cls.updated_at = cursor.getString(5)
                cls.deleted_at = cursor.getString(6)
                tempList.add(cls)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return tempList
    }

    fun insertIntoPriceEncoding(temp: PriceEncoding): Boolean {

        openDatabase()

        myDataBase!!.beginTransaction()
        // This block only scopes the ContentValues. A single row is still written inside its own
        // transaction.
        run {

            val initialValues = ContentValues()
            initialValues.put("id", temp.id)
            initialValues.put("company_id", temp.company_id)
            initialValues.put("column_encode", temp.column_encode)
            initialValues.put("price_dtl", temp.price_dtl)
            myDataBase!!.insert("price_encoding", null, initialValues)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()

        closeDataBase()
        return true
    }

    /**
     * Every row overwrites the same object, so the last row for the company wins. With no rows, a
     * fresh PriceEncoding is returned instead of null.
     */
    fun getPriceEncoding(): PriceEncoding? {
        val cls = PriceEncoding()

        openDatabase()

        val cursor = myDataBase!!.rawQuery(
            "SELECT id,company_id,column_encode,price_dtl FROM price_encoding WHERE company_id = " + compID, null
        )
        if (cursor.moveToFirst()) {
            do {
                cls.id = cursor.getInt(0)
                cls.company_id = cursor.getInt(1)
                cls.column_encode = cursor.getString(2)
                cls.price_dtl = cursor.getString(3)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return cls
    }

    fun insertIntoAccShipper(tempList: ArrayList<AccShipper>): Boolean {

        openDatabase()

        myDataBase!!.beginTransaction()
        for (i in tempList.indices) {
            val temp: AccShipper = tempList[i]
            val initialValues = ContentValues()
            initialValues.put("company_id", temp.company_id)
            initialValues.put("shipper_code", temp.shipper_code)
            initialValues.put("description", temp.description)
            initialValues.put("account", temp.account)
            initialValues.put("address1", temp.address1)
            initialValues.put("address2", temp.address2)
            initialValues.put("address3", temp.address3)
            initialValues.put("address4", temp.address4)
            initialValues.put("phone1", temp.phone1)
            initialValues.put("phone2", temp.phone2)
            initialValues.put("remark1", temp.remark1)
            initialValues.put("remark2", temp.remark2)
            initialValues.put("is_default", temp.is_default)
            myDataBase!!.insert("acc_shipper", null, initialValues)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()

        closeDataBase()
        return true
    }

    fun getAllAccShipper(): ArrayList<AccShipper> {
        val tempList = ArrayList<AccShipper>()

        openDatabase()

        // SELECT * is read by position, so the first three table columns must stay company_id,
        // shipper_code and description. Only those three fields are filled, even though more are
        // stored.
        val cursor = myDataBase!!.rawQuery(
            "SELECT * FROM acc_shipper WHERE company_id = " + compID, null
        )
        if (cursor.moveToFirst()) {
            do {
                val cls = AccShipper()
                cls.company_id = cursor.getInt(0)
                cls.shipper_code = cursor.getString(1)
                cls.description = cursor.getString(2)
                tempList.add(cls)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return tempList
    }

    fun insertIntoStockAddtInfo(tempList: ArrayList<StockAddtInfo>): Boolean {

        openDatabase()

        myDataBase!!.beginTransaction()
        for (i in tempList.indices) {
            val temp: StockAddtInfo = tempList[i]
            val initialValues = ContentValues()
            initialValues.put("company_id", temp.company_id)
            initialValues.put("stock_code", temp.stock_code)
            initialValues.put("attachment", temp.attachment)
            initialValues.put("updated_at", temp.updated_at)
            myDataBase!!.insert("stock_addt_info", null, initialValues)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()

        closeDataBase()
        return true
    }

    /**
     * As with price encoding, later matching rows overwrite earlier ones, and an unmatched code
     * yields a default object rather than null. The attachment list is rebuilt after each row is
     * read.
     */
    fun getStockAddtInfo(code: String): StockAddtInfo? {
        val info = StockAddtInfo()

        openDatabase()

        val cursor = myDataBase!!.rawQuery(
            "SELECT * FROM stock_addt_info WHERE company_id = ? AND stock_code = ?",
            arrayOf(compID.toString(), code)
        )
        if (cursor.moveToFirst()) {
            do {
                info.company_id = cursor.getInt(0)
                info.stock_code = cursor.getString(1)
                info.attachment = cursor.getString(2)
                info.updated_at = cursor.getString(3)
                info.getAttachmentList_2()
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return info
    }

    /**
     * Projects are stored in acc_project, the same table getProjectList reads.
     */
    fun insertIntoProject(tempList: ArrayList<Project>): Boolean {

        openDatabase()

        myDataBase!!.beginTransaction()
        for (i in tempList.indices) {
            val temp: Project = tempList[i]
            val initialValues = ContentValues()
            initialValues.put("company_id", temp.company_id)
            initialValues.put("project_code", temp.project_code)
            initialValues.put("description", temp.description)
            initialValues.put("desc2", temp.desc2)
            myDataBase!!.insert("acc_project", null, initialValues)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()

        closeDataBase()
        return true
    }

    fun getProjectList(): ArrayList<Project> {
        val tempList = ArrayList<Project>()

        openDatabase()

        // Read by position, so acc_project must keep company_id, project_code, description and
        // desc2 as its first four columns.
        val cursor = myDataBase!!.rawQuery(
            "SELECT * FROM acc_project WHERE company_id = ?", arrayOf(compID.toString())
        )
        if (cursor.moveToFirst()) {
            do {
                val cls = Project()
                cls.company_id = cursor.getInt(0)
                cls.project_code = cursor.getString(1)
                cls.description = cursor.getString(2)
                cls.desc2 = cursor.getString(3)
                tempList.add(cls)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return tempList
    }

    /**
     * Each fragment begins with AND and ends with a space, so it is appended after an existing
     * WHERE clause. Types 2 to 5 add one ? placeholder and types 6 and 7 add two, so the bound
     * arguments must match the type. Any other type adds nothing.
     */
    private fun getStockFilterSql(type: Int): String? {
        return when (type) {
            2 -> "AND stk.stock_group = ? "
            3 -> "AND stk.stock_category = ? "
            4 -> "AND stk.stock_brand = ? "
            5 -> "AND sp.id = ? "
            6 -> "AND sp.id = ? AND spg.name = ? "
            7 -> "AND stk.stock_group = ? AND stk.stock_category = ? "
            else -> ""
        }
    }

    /**
     * Any unlisted type, including 1, falls back to stock_code ascending. Types 9 and 10 sort the
     * same keys in opposite directions. Types 11 and 12 rely on the surrounding query exposing a
     * sold_qty column.
     */
    private fun getStockSortingSql(type: Int): String? {
        return when (type) {
            2 -> "ORDER BY stk.stock_code DESC"
            3 -> "ORDER BY stk.description ASC"
            4 -> "ORDER BY stk.description DESC"
            5 -> "ORDER BY stk.description2 ASC"
            6 -> "ORDER BY stk.description2 DESC"
            7 -> "ORDER BY stk.created_at DESC"
            8 -> "ORDER BY stk.created_at ASC"
            9 -> "ORDER BY sp.parent_id ASC, sp.seq ASC, spg.seq ASC, spi.seq ASC"
            10 -> "ORDER BY sp.parent_id DESC, sp.seq DESC, spg.seq DESC, spi.seq DESC"
            11 -> "ORDER BY sold_qty ASC"
            12 -> "ORDER BY sold_qty DESC"
            else -> "ORDER BY stk.stock_code ASC"
        }
    }

    companion object {
        private var instance: DatabaseManager? = null

        /**
         * Synchronized so concurrent callers on different threads still share a single instance
         * for the life of the process.
         */
        @Synchronized
        fun getInstance(ctx: Context): DatabaseManager {

            // Use the application context, which will ensure that you
            // don't accidentally leak an Activity's context.
            if (instance == null) {
                instance = DatabaseManager(ctx.applicationContext)
            }
            return instance!!
        }
    }
}
