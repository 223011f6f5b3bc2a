package com.galletix.thundersales.database

import android.content.ContentValues
import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galletix.thundersales.models.Trans
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class DatabaseManager(private var myContext: Context, private var DATABASE_VERSION: Int) :
    SQLiteOpenHelper(myContext, DATABASE_NAME, null, DATABASE_VERSION) {

    private var myDataBase: SQLiteDatabase? = null
    private var dbPath: String = ""
    private var compID: Int = 0
    private lateinit var userSqlite: String

    // copy the bundled database from assets into the database directory
    @Throws(IOException::class)
    private fun copyDatabase() {
        // This writes to the unprefixed DATABASE_NAME path, and the asset must carry the same
        // name.
        val os: OutputStream = FileOutputStream(myContext.getDatabasePath(DATABASE_NAME).toString())
        val `is`: InputStream = myContext.assets!!.open(DATABASE_NAME)
        val buffer = ByteArray(1024)
        var length = `is`.read(buffer)
        // read returns -1 at end of stream, and with a 1024-byte buffer it never returns 0 before
        // then, so the loop ends exactly at EOF.
        while (length > 0) {
            os.write(buffer, 0, length)
            length = `is`.read(buffer)
        }
        `is`.close()
        os.flush()
        os.close()
    }

    // rename an existing database file (and its journal) to a new name
    private fun checkAndRenameDatabase(dbV: String, newDbV: String) {
        val dbFile = myContext.getDatabasePath(dbV)
        val journalFile = myContext.getDatabasePath("$dbV-journal")

        if (dbFile.exists() || journalFile.exists()) {
            // The open handle is closed before its files are moved underneath it.
            myDataBase?.close()
            val newDbFile = myContext.getDatabasePath(newDbV)
            val newJournalFile = myContext.getDatabasePath("$newDbV-journal")
            if (dbFile.exists()) {
                // Any file already at the target name is removed so the renamed file takes its
                // place.
                if (newDbFile.exists()) {
                    newDbFile.delete()
                }
                dbFile.renameTo(newDbFile)
            }
            if (journalFile.exists()) {
                if (newJournalFile.exists()) {
                    newJournalFile.delete()
                }
                journalFile.renameTo(newJournalFile)
            }
            // userSqlite is lateinit, so openDatabase must have run before this point or the
            // access throws.
            dbPath = myContext.getDatabasePath(userSqlite).toString()
        }
    }

    //delete database file
    fun deleteDatabase() {
        closeDataBase()
        // These cover the main file plus its shared-memory, write-ahead-log and rollback-journal
        // companions. userSqlite must already be set by openDatabase.
        val suffix = arrayOf("", "-shm", "-wal", "-journal")

        for (s in suffix) {
            val file = File(myContext.getDatabasePath(userSqlite + s).toString())
            if (file.exists()) {
                file.delete()
                println("delete database file.")
            }
        }
    }

    // open database if not opened
    @Throws(SQLException::class)
    fun openDatabase() {
        // closeDataBase leaves the connection open, so every later call reuses this handle. Only
        // closeEntireDb sets it back to null and forces a fresh open.
        if (myDataBase != null)
            return

        if (dbPath.isEmpty()) {
            // The first open reads the user name from "MyPref" and falls back to "default", so the
            // file becomes "<username>-" plus DATABASE_NAME. Without CREATE_IF_NECESSARY the open
            // throws if that file is absent.
            val sp = myContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
            val name = sp.getString("username", "default")
            // companyID defaults to 0 when it is not stored.
            compID = sp.getInt("companyID", 0)
            userSqlite = "$name-$DATABASE_NAME"
            dbPath = myContext.getDatabasePath(userSqlite).toString()
            myDataBase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)
        } else
            myDataBase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)
    }

    // close database
    @Throws(SQLException::class)
    @Synchronized
    fun closeDataBase() {
        // do nothing
    }

    // close database
    fun closeEntireDb() {
        if (myDataBase != null) {
            myDataBase!!.close()
            myDataBase = null
        }
        super.close()
    }

    fun deleteTable(tbl: String): Boolean {
        openDatabase();  //open database
        // execSQL returns nothing, so this returns true whenever no exception is thrown. Failures
        // surface as SQLException. tbl is spliced into the SQL text, not bound.
        var result = myDataBase!!.execSQL("DELETE FROM $tbl")
        closeDataBase();     //close database

        return !result.equals(-1)
    }

    //delete data from table (delete row)
    fun deleteDataFromTable(tbl: String, whr: String) = deleteDataFromTable(tbl, whr, arrayOf())

    fun deleteDataFromTable(tbl: String, whr: String, bindValue: Array<String>?): Boolean {
        openDatabase(); //open database
        // whr is the whole clause text, for example "WHERE id = ?", and its placeholders are
        // filled from bindValue in order.
        val result = myDataBase!!.execSQL("DELETE FROM $tbl $whr", bindValue);
        closeDataBase();  //close database

        return !result.equals(-1)
    }

    // run any sql query
    fun runAnySQLQuery(sql: String) = runAnySQLQuery(sql, arrayOf())
    fun runAnySQLQuery(sql: String, bindValue: Array<String>?): Boolean {
        try {
            openDatabase();
            // False comes back only from the IOException path.
            val result = myDataBase!!.execSQL(sql, bindValue);
            closeDataBase();
            return !result.equals(-1);

        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false
    }

    private fun runQueryWithBT(sql: Array<String>): Boolean {
        openDatabase();  //open database
        // All statements commit together, and only after every one of them has run.
        myDataBase!!.beginTransaction()
        for (sqlQ in sql)
            myDataBase!!.execSQL(sqlQ)
        myDataBase!!.setTransactionSuccessful()
        val result = myDataBase!!.endTransaction()
        closeDataBase();  //close database

        return !result.equals(-1);
    }

    // update table row
    fun updateTableRow(tbl: String, values: ContentValues, whrCol: String, whrVal: String) =
            updateTableRow(tbl, values, whrCol, arrayOf(whrVal))

    fun updateTableRow(tbl: String, values: ContentValues, whrCol: String, whereArgs: Array<String>): Boolean {
        openDatabase();  //open database
        // update returns the number of affected rows, so zero matches still yields true. whrCol is
        // a full WHERE clause with ? placeholders.
        val result = myDataBase!!.update(tbl, values, whrCol, whereArgs).toString()
        closeDataBase();  // close database

        return result != "-1"
    }

    fun getTableCount(tbl: String, whr: String): String {
        // This stays "0" when the query yields no row. COUNT(*) gives exactly one row, so the loop
        // reads it once.
        var id_count = "0";
        val ex_sql = "SELECT COUNT(*) FROM $tbl $whr";
        openDatabase();  //open database
        val cursor = myDataBase!!.rawQuery(ex_sql, null)
        if (cursor.moveToFirst()) {
            do {
                id_count = cursor.getInt(0).toString()
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase();  //close database

        return id_count
    }

    fun getTableCountInt(tbl: String, whr: String): Int {
        var id_count = 0;
        val ex_sql = "SELECT COUNT(*) FROM $tbl $whr";
        openDatabase();  //open database
        val cursor = myDataBase!!.rawQuery(ex_sql, null)
        if (cursor.moveToFirst()) {
            do {
                id_count = cursor.getInt(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase();  //close database

        return id_count
    }

    fun getIntFromTable(select: String, tbl: String, whr: String) =
            getIntFromTable(select, tbl, whr, "")

    fun getIntFromTable(select: String, tbl: String, whr: String, orderBy: String): Int {
        // This returns 0 when nothing matches. If several rows match, the value from the last row
        // wins.
        var int = 0
        openDatabase();  //open database
        val cursor = myDataBase!!.rawQuery("SELECT $select FROM $tbl $whr", null)
        if (cursor.moveToFirst()) {
            do {
                int = cursor.getInt(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase();  // close database

        return int
    }

    fun getLongFromTable(select: String, tbl: String, whr: String): Long {
        var long: Long = 0
        openDatabase();  //open database
        val cursor = myDataBase!!.rawQuery("SELECT $select FROM $tbl $whr", null)
        if (cursor.moveToFirst()) {
            do {
                long = cursor.getLong(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase();  // close database

        return long
    }

    fun getStringFromTable(select: String, tbl: String, whr: String) =
            getStringFromTable(select, tbl, whr, arrayOf())

    fun getStringFromTable(select: String, tbl: String, whr: String, bindValue: Array<String>?): String {
        var string = ""
        openDatabase();  //open database
        val cursor = myDataBase!!.rawQuery("SELECT $select FROM $tbl $whr", bindValue)
        if (cursor.moveToFirst()) {
            do {
                val cString = cursor.getString(0)
                // A NULL column is returned as "", the same as no match.
                string = cString ?: ""
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase();  // close database

        return string
    }

    fun getDoubleFromTable(select: String, tbl: String, whr: String) = getDoubleFromTable(select, tbl, whr, true)

    private fun getDoubleFromTable(select: String, tbl: String, whr: String, isOpen: Boolean) =
            getDoubleFromTable(select, tbl, whr, isOpen, null)

    fun getDoubleFromTable(select: String, tbl: String, whr: String, isOpen: Boolean, bindValue: Array<String>?): Double {
        var double = 0.0
        // With isOpen false the caller must already have opened the database, or the !! below
        // throws.
        if (isOpen)
            openDatabase();  //open database
        // The last matching row's value is kept, and 0.0 is returned when nothing matches.
        val cursor = myDataBase!!.rawQuery("SELECT $select FROM $tbl $whr", bindValue)
        if (cursor.moveToFirst()) {
            do {
                double = cursor.getDouble(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        if (isOpen)
           closeDataBase();  // close database

        return double
    }

    /********************* Transactions **************************/

    fun insertIntoTrans(trans: Trans): Long {
        openDatabase();  //open database
        // The single insert is wrapped in a transaction, and it is marked successful even if
        // insert reports failure.
        myDataBase!!.beginTransaction()
        val cv = ContentValues()
        cv.put("company_name", trans.company_name)
        cv.put("company_id", trans.company_id)
        cv.put("cust_code", trans.cust_code)
        cv.put("cust_name", trans.cust_name)
        cv.put("cust_name2", trans.cust_name2)
        cv.put("cust_tax_code", trans.cust_tax_code)
        cv.put("cust_tax_rate", trans.cust_tax_rate)
        cv.put("cust_price_tag", trans.cust_price_tag)
        cv.put("currency_code", trans.currency_code)
        cv.put("currency_rate", trans.currency_rate)
        cv.put("area", trans.area)
        cv.put("country", trans.country)
        cv.put("agent", trans.agent)
        cv.put("term", trans.term)
        cv.put("bef_tax_amt", trans.bef_tax_amt)
        cv.put("tax_amt", trans.tax_amt)
        cv.put("total_amt", trans.total_amt)
        cv.put("one_cent_adj", trans.one_cent_adj)
        cv.put("five_cent_adj", trans.five_cent_adj)
        cv.put("is_one_cent", trans.is_one_cent)
        cv.put("is_five_cent", trans.is_five_cent)

        cv.put("trans_no", trans.trans_no)
        cv.put("trans_type", trans.trans_type)
        cv.put("trans_status_id", trans.trans_status_id)
        cv.put("trans_item_count", trans.trans_item_count)
        cv.put("is_cancelled", trans.is_cancelled)
        cv.put("is_tax_inclusive", trans.is_tax_inclusive)
        cv.put("is_confirm", trans.is_confirm)
        cv.put("created_at", trans.created_at)
        cv.put("created_by", trans.created_by)
        cv.put("updated_at", trans.updated_at)
        cv.put("updated_by", trans.updated_by)
        cv.put("sent_at", trans.sent_at)
        cv.put("app_version", trans.app_version)
        cv.put("print_count", trans.print_count)

        cv.put("project", trans.project)
        cv.put("latitude", trans.latitude)
        cv.put("longitude", trans.longitude)

        cv.put("address1", trans.address1)
        cv.put("address2", trans.address2)
        cv.put("address3", trans.address3)
        cv.put("address4", trans.address4)
        cv.put("phone", trans.phone)
        cv.put("fax", trans.fax)
        cv.put("email", trans.email)
        cv.put("attention", trans.attention)

        cv.put("branch_type", trans.branch_type)
        cv.put("branch_name", trans.branch_name)
        cv.put("d_address1", trans.d_address1)
        cv.put("d_address2", trans.d_address2)
        cv.put("d_address3", trans.d_address3)
        cv.put("d_address4", trans.d_address4)
        cv.put("d_phone", trans.d_phone)
        cv.put("d_fax", trans.d_fax)
        cv.put("d_email", trans.d_email)
        cv.put("d_attention", trans.d_attention)

        cv.put("credit_limit_ctrl", trans.credit_limit_ctrl)
        cv.put("overdue_ctrl", trans.overdue_ctrl)

        cv.put("remark1", trans.remark1)
        cv.put("remark2", trans.remark2)
        cv.put("remark3", trans.remark3)
        cv.put("remark4", trans.remark4)
        cv.put("remark5", trans.remark5)

        cv.put("user_type", trans.user_type)
        cv.put("location", trans.location)

        // The check-in columns take their values from fields with different names (coordinate_x,
        // coordinate_y, checkin_address, type).
        cv.put("check_in_lat", trans.coordinate_x)
        cv.put("check_in_lon", trans.coordinate_y)
        cv.put("check_in_addr", trans.checkin_address)
        cv.put("check_in_type", trans.type)
        cv.put("is_tax", trans.is_tax)
        cv.put("udf1", trans.udf1)
        cv.put("udf2", trans.udf2)
        cv.put("udf3", trans.udf3)
        cv.put("udf4", trans.udf4)
        cv.put("udf5", trans.udf5)

        cv.put("disc_pattern", trans.disc_pattern)
        cv.put("disc_total_amt", trans.disc_total_amt)
        cv.put("disc_amt_pattern", trans.disc_amt_pattern)

        cv.put("deliver_by", trans.deliver_by)
        cv.put("delivery_date", trans.delivery_date)
        cv.put("trans_group", trans.trans_group)
        cv.put("coin", trans.coin)
        cv.put("coin_amt", trans.coin_amt)

        cv.put("branch_code", trans.branch_code)
        cv.put("d_branch_code", trans.d_branch_code)
        cv.put("d_branch_name", trans.d_branch_name)
        cv.put("tax_inclusive_type", trans.tax_inclusive_type)
        cv.put("total_point", trans.total_point)
        cv.put("signature", trans.signature)
        cv.put("ref_id", trans.ref_id)

        // insert returns the new row id, or -1 when the row could not be written. That value is
        // passed back unchanged.
        val result = myDataBase!!.insert("temp_trans", null, cv)

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase();  //close database

        return result;
    }


}
