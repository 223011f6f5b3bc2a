package com.galletix.thundersales.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galletix.thundersales.App
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PaymentDtl
import com.galletix.thundersales.models.TransNumber
import com.galletix.thundersales.models.TransType

/**
 * Each method opens the database on entry and closes it before returning, so myDataBase is only
 * used between those two calls.
 */
class DatabaseManager(var context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    private var myDataBase: SQLiteDatabase? = null

    private var compID = 0

    /**
     * Column layout depends on the flags. When isSent, select must yield method, total, then
     * unapplied amount (isIV) or print count; otherwise only the total in column 0. whrSql must be
     * empty or start with a clause such as WHERE.
     */
    fun getDailyTotalSales(select: String, table: String, whrSql: String, isSent: Boolean, isIV: Boolean): ArrayList<Payment> {
        val list = ArrayList<Payment>()
        openDatabase()
        val cursor = myDataBase!!.rawQuery("$select FROM $table $whrSql", null)
        if (cursor.moveToFirst()) {
            do {
                val value = Payment()
                if (isSent) {
                    // A null payment method becomes an empty string so grouped rows without a
                    // method still produce an entry.
                    value.payment_method = cursor.getString(0) ?: ""
                    value.total_amt = cursor.getDouble(1)

                    if (isIV){
                        value.unapplied_amt = cursor.getDouble(2)
                    }else{
                        value.print_count = cursor.getInt(2)
                    }

                } else {
                    value.total_amt = cursor.getDouble(0)
                }
                list.add(value)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    /**
     * Returns the new row id, or -1 if the insert fails, since SQLiteDatabase.insert reports
     * failure that way instead of throwing.
     */
    fun insertIntoPaymentDtl(pDtl: PaymentDtl): Long {
        openDatabase()
        myDataBase!!.beginTransaction()

        val cv = ContentValues()
        cv.put("trans_id", pDtl.trans_id)
        cv.put("ko_trans_id", pDtl.ko_trans_id)
        cv.put("ko_trans_no", pDtl.ko_trans_no)
        cv.put("ko_created_at", pDtl.ko_created_at)
        cv.put("ko_trans_type", pDtl.ko_trans_type)
        cv.put("ko_total_amt", pDtl.ko_total_amt)
        cv.put("ko_pay_amt", pDtl.ko_pay_amt)
        cv.put("ko_outstanding_amt", pDtl.ko_outstanding_amt)
        cv.put("doc_trans_date", pDtl.doc_trans_date)
        cv.put("doc_term", pDtl.doc_term)

        val id = myDataBase!!.insert("temp_payment_dtl", null, cv)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()

        return id
    }

    /**
     * Only the paid and outstanding amounts change; the rest of the knock-off line keeps its
     * values.
     */
    fun updateSomePaymentDtl(paymentDtl: PaymentDtl, pID: Long): Boolean {
        var isSuccess = false

        val cv = ContentValues()
        cv.put("ko_pay_amt", paymentDtl.ko_pay_amt)
        cv.put("ko_outstanding_amt", paymentDtl.ko_outstanding_amt)

        openDatabase()
        val id = myDataBase!!.update("temp_payment_dtl", cv, "id = ?", arrayOf(pID.toString()))

        closeDataBase()

        if (id.toString().toInt() != -1) {
            isSuccess = true
        }
        return isSuccess
    }

    fun getAllPaymentDtl(table: String, paymentID: Long): ArrayList<PaymentDtl> {
        val list = ArrayList<PaymentDtl>()
        openDatabase()
        // Indexes below assume the table's columns are in the same order as the ones written by
        // insertIntoPaymentDtl, with id first.
        val cursor = myDataBase!!.rawQuery("SELECT * FROM $table WHERE trans_id = $paymentID ORDER BY ID", null)
        if (cursor.moveToFirst()) {
            do {
                val paymentDtl = PaymentDtl()
                paymentDtl.id = cursor.getLong(0)
                paymentDtl.trans_id = cursor.getLong(1)
                paymentDtl.ko_trans_id = cursor.getLong(2)
                paymentDtl.ko_trans_no = cursor.getString(3)
                paymentDtl.ko_created_at = cursor.getString(4)
                paymentDtl.ko_trans_type = cursor.getInt(5)
                paymentDtl.ko_total_amt = cursor.getDouble(6)
                paymentDtl.ko_pay_amt = cursor.getDouble(7)
                paymentDtl.ko_outstanding_amt = cursor.getDouble(8)
                paymentDtl.doc_trans_date = cursor.getString(9)
                paymentDtl.doc_term = cursor.getString(10)

                list.add(paymentDtl)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    /**
     * Not idempotent: each call subtracts the paid amounts again, and a document appearing on two
     * lines is reduced twice.
     */
    fun updateCustomerPaymentKnockoff(pay: Payment, pID: Long){
        val cID = pay.company_id
        openDatabase()

        val list = ArrayList<PaymentDtl>()
        // Lines of cancelled payments are excluded by the header join, so they never reduce the
        // outstanding amount.
        val cursor = myDataBase!!.rawQuery("SELECT ko_trans_no, ko_pay_amt FROM temp_payment_dtl d " +
                                    "INNER JOIN temp_payment h ON h.id = d.trans_id WHERE d.trans_id = $pID AND h.is_cancelled = 0", null)
        if (cursor.moveToFirst()) {
            do {
                val paymentDtl = PaymentDtl()
                paymentDtl.ko_trans_no = cursor.getString(0) ?: ""
                paymentDtl.ko_pay_amt = cursor.getDouble(1)

                list.add(paymentDtl)
            } while (cursor.moveToNext())
        }
        // All lines are read and the cursor closed before any update runs.
        cursor.close()
        closeDataBase()

        openDatabase()
        val db = myDataBase!!
        for (data in list){
            // The adjustment is limited to the payment's own company_id, so a document number
            // shared across companies is not touched.
            db.execSQL("UPDATE customer_payment_knockoff SET outstanding_amt = outstanding_amt - ${data.ko_pay_amt} WHERE trans_no = ? AND company_id = $cID", arrayOf<Any?>(data.ko_trans_no))
        }

        closeDataBase()
    }

    /**
     * One transaction for the whole list. A row whose insert fails, such as a duplicate id, is
     * skipped with -1 and the rest still commit, so the result is always true.
     */
    fun insertIntoTransNumber(tempList: ArrayList<TransNumber>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        for (i in 0 until tempList.size) {
            val temp = tempList[i]

            val cv = ContentValues()
            cv.put("id", temp.id)
            cv.put("trans_type_id", temp.trans_type_id)
            cv.put("prefix", temp.prefix)
            cv.put("digit", temp.digit)
            cv.put("next_number", temp.next_number)
            cv.put("pivot_id", temp.pivot_id)
            myDataBase!!.insert("trans_number", null, cv)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    private fun insertIntoSingleTransNumber(temp: TransNumber): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        val cv = ContentValues()
        cv.put("id", temp.id)
        cv.put("trans_type_id", temp.trans_type_id)
        cv.put("prefix", temp.prefix)
        cv.put("digit", temp.digit)
        cv.put("next_number", temp.next_number)
        cv.put("pivot_id", temp.pivot_id)
        myDataBase!!.insert("trans_number", null, cv)

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getTransNumber(whereSql: String): ArrayList<TransNumber> {
        val list = ArrayList<TransNumber>()
        openDatabase()
        // whereSql must be empty or start with WHERE. Column 0 (id) is not copied into the result.
        val cursor = myDataBase!!.rawQuery("SELECT * FROM trans_number $whereSql", null)
        if (cursor.moveToFirst()) {
            do {
                val data = TransNumber()
                data.trans_type_id = cursor.getInt(1)
                data.prefix = cursor.getString(2)
                data.digit = cursor.getInt(3)
                data.next_number = cursor.getInt(4)
                data.pivot_id = cursor.getInt(5)
                list.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    fun getTransNumberWithType(whereSql: String): ArrayList<TransNumber> {
        val list = ArrayList<TransNumber>()
        openDatabase()
        // SELECT * puts the six trans_number columns first, so index 7 is the joined type's name
        // (6 is its id). Adding a column to trans_number shifts that index.
        val cursor = myDataBase!!.rawQuery("SELECT * FROM trans_number s INNER JOIN trans_type st ON s.trans_type_id = st.id $whereSql", null)
        if (cursor.moveToFirst()) {
            do {
                val data = TransNumber()
                data.trans_type_id = cursor.getInt(1)
                data.prefix = cursor.getString(2)
                data.digit = cursor.getInt(3)
                data.next_number = cursor.getInt(4)
                data.pivot_id = cursor.getInt(5)
                data.trans_type = cursor.getString(7)
                list.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    /**
     * Stores the number after the one in temp. For example, a next_number of 15 is saved as 16.
     * Every row with the same type and pivot is updated.
     */
    fun updateTransNumber(temp: TransNumber): Boolean {
        var isSuccess = false

        val cv = ContentValues()
        cv.put("next_number", temp.next_number + 1)

        openDatabase()
        val id = myDataBase!!.update("trans_number", cv, "trans_type_id = ? AND pivot_id = ?", arrayOf(temp.trans_type_id.toString(), temp.pivot_id.toString()))
        closeDataBase()
        if (id.toString().toInt() != -1) {
            isSuccess = true
        }
        return isSuccess
    }

    /**
     * Merges incoming numbering. Missing type/pivot pairs are inserted; existing ones are left
     * alone unless isUpdate is set.
     */
    fun compareTransNumber(tempList: ArrayList<TransNumber>, isUpdate: Boolean){
        openDatabase()
        val db = myDataBase!!
        for(i in 0 until tempList.size){
            val temp = tempList[i]
            val transTypeID = temp.trans_type_id
            val pivotID = temp.pivot_id

            val transNumCount = getIntFromTable("COUNT(id)", "trans_number", "WHERE trans_type_id = $transTypeID AND pivot_id = $pivotID")

            if (transNumCount > 0){
                if (isUpdate) {
                    // The counter only moves forward. With a local value of 20, an incoming 18
                    // changes nothing, while an incoming 25 sets it to 25.
                    val sndCount = getIntFromTable("COUNT(id)", "trans_number", "WHERE trans_type_id = $transTypeID AND pivot_id = $pivotID AND next_number < ${temp.next_number}")
                    if (sndCount > 0) {
                        val cv = ContentValues()
                        cv.put("next_number", temp.next_number)
                        db.update("trans_number", cv, "trans_type_id = ? AND pivot_id = ?", arrayOf(transTypeID.toString(), pivotID.toString()))
                    }
                }
            }else{
                insertIntoSingleTransNumber(temp)
            }

        }
        closeDataBase()
    }

    fun insertIntoTransType(tempList: ArrayList<TransType>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        for (i in 0 until tempList.size) {
            val temp = tempList[i]
            val cv = ContentValues()
            cv.put("id", temp.id)
            cv.put("trans_type", temp.trans_type)
            myDataBase!!.insert("trans_type", null, cv)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllTransType(): ArrayList<TransType> {
        val list = ArrayList<TransType>()
        openDatabase()
        // GROUP BY b.id keeps one row per type when several module rows map to the same type name.
        val cursor = myDataBase!!.rawQuery("SELECT b.id, b.trans_type FROM module a INNER JOIN trans_type b on a.sub_module = b.trans_type WHERE a.module_id = 6 AND a.company_id = $compID GROUP BY b.id ORDER BY b.id ASC", null)
        if (cursor.moveToFirst()) {
            do {
                val temp = TransType()
                temp.id = cursor.getInt(0)
                temp.trans_type = cursor.getString(1)
                list.add(temp)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    fun getAllTransTypeAndCount(tbl: String, tblPay: String, tblCheckin: String): ArrayList<TransType> {
        val list = ArrayList<TransType>()
        openDatabase()

        // The count comes from a different table per type id: 6 from tblPay, 9 from tblCheckin,
        // all others from tbl. LEFT JOINs keep types with no documents, which then count 0.
        val sql = "SELECT b.id, b.trans_type, CASE WHEN b.id = 6 THEN COUNT(d.trans_type) WHEN b.id = 9 THEN COUNT(e.trans_type) ELSE COUNT(c.trans_type) END AS trans_count " +
                "FROM module a INNER JOIN trans_type b on a.sub_module = b.trans_type " +
                "LEFT JOIN $tbl c on c.trans_type = b.id AND c.company_id = a.company_id " +
                "LEFT JOIN $tblPay d on d.trans_type = b.id AND d.company_id = a.company_id AND d.trans_type <> 4 " +
                "LEFT JOIN $tblCheckin e on e.trans_type = b.id AND e.company_id = a.company_id " +
                "WHERE (a.module_id = 6 OR a.module_id = 14) AND a.company_id = $compID " +
                "GROUP BY b.id ORDER BY b.id ASC"

        val cursor = myDataBase!!.rawQuery(sql, null)
        if (cursor.moveToFirst()) {
            do {
                val temp = TransType()
                temp.id = cursor.getInt(0)
                temp.trans_type = cursor.getString(1)
                temp.trans_count = cursor.getInt(2)
                list.add(temp)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    /**
     * One transaction. A customer whose insert fails is skipped and the others still commit, so
     * true is returned regardless.
     */
    fun insertIntoCust(custList: ArrayList<Customer>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        for (i in 0 until custList.size) {
            val customer = custList[i]

            val cv = ContentValues()
            cv.put("id", customer.id)
            cv.put("company_id", customer.company_id)
            cv.put("cust_code", customer.cust_code)
            cv.put("cust_name", customer.cust_name)
            cv.put("cust_name2", customer.cust_name2)
            cv.put("cust_type", customer.cust_type)
            cv.put("register_no", customer.register_no)
            cv.put("area", customer.area)
            cv.put("agent", customer.agent)
            cv.put("email", customer.email)
            cv.put("currency_code", customer.currency_code)
            cv.put("credit_terms", customer.credit_terms)
            cv.put("credit_limit", customer.credit_limit)
            cv.put("outstanding", customer.outstanding)
            cv.put("overdue_limit", customer.overdue_limit)
            cv.put("overdue", customer.overdue)
            cv.put("price_tag", customer.price_tag)
            cv.put("discount_percent", customer.discount_percent)
            cv.put("rounding_method", customer.rounding_method)
            cv.put("web_url", customer.web_url)
            cv.put("tax_code", customer.tax_code)
            cv.put("tax_rate", customer.tax_rate)
            cv.put("tax_register_no", customer.tax_register_no)
            cv.put("tax_type", customer.tax_type)
            cv.put("is_tax_registered", customer.is_tax_registered)
            cv.put("is_exceed", customer.is_exceed)
            cv.put("is_active", customer.is_active)
            cv.put("created_type", customer.created_type)
            cv.put("created_at", customer.created_at)
            cv.put("created_by", customer.created_by)
            cv.put("updated_at", customer.updated_at)
            cv.put("updated_by", customer.updated_by)
            cv.put("deleted_at", customer.deleted_at)
            cv.put("deleted_by", customer.deleted_by)
            cv.put("sync_count", customer.sync_count)
            cv.put("is_tax_inclusive", customer.is_tax_inclusive)
            cv.put("business_nature", customer.business_nature)

            myDataBase!!.insert("customer", null, cv)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    private fun getCustListSorting(): String{
        // The preference is read through the application context, not the context passed to
        // getCustListWithSorting.
        val sharedPref = App.getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // Unknown values, including the default 0, fall back to name ascending.
        return when(sharedPref.getInt("appPrefCustomerSorting", 0)){
            1 -> "c.cust_name DESC"
            2 -> "c.cust_code ASC"
            3 -> "c.cust_code DESC"
            else -> "c.cust_name ASC"
        }
    }

    fun getCustListWithSorting(context: Context, whrSql: String, bindValue: Array<String>?, isFilterActive: Boolean, isActiveCust: Boolean): ArrayList<Customer>{
        val sort = getCustListSorting()
        // isActiveCust is only applied when isFilterActive is set; otherwise whrSql is passed
        // through unchanged.
        return if (!isFilterActive){
            getAllCust("ORDER BY $sort", whrSql, bindValue)
        }else{
            var whrSqlUpdated = ""
            if (whrSql.isNotBlank()){
                whrSqlUpdated = if (isActiveCust){
                    "$whrSql AND c.is_active = 1"
                }else{
                    "$whrSql AND c.is_active = 0"
                }
            }else {
                // Even with no other filter, the fragment begins with AND, so it only fits after
                // an existing condition.
                whrSqlUpdated = if (isActiveCust){
                    "AND c.is_active = 1"
                }else {
                    "AND c.is_active = 0"
                }
            }

            getAllCust("ORDER BY $sort", whrSqlUpdated, bindValue)
        }
    }
}
