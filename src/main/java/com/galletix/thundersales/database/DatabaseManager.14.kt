package com.galletix.thundersales.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galletix.thundersales.models.CustPaymentKnockOff
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.models.PaymentMethod
import com.galletix.thundersales.models.ReportHasModule
import com.galletix.thundersales.models.ReportSection
import com.galletix.thundersales.models.SalesOutstandingSO

/**
 * Local SQLite access for outstanding sales orders, customer payment knock-offs, payment methods
 * and report sections. Every public method opens the database, does its work and closes it again
 * before returning.
 */
class DatabaseManager : SQLiteOpenHelper {

    /**
     * Filters most reads by company. It is an Int, so putting it straight into the SQL text always
     * gives a plain number.
     */
    private var compID: Int = 0
    private var myDataBase: SQLiteDatabase? = null

    //INSERT TO SALES OUTSTANDING SO TABLE
    fun insertIntoOutstandingSO(tempList: ArrayList<SalesOutstandingSO>): Boolean {
        openDatabase()
        // All rows go in one transaction, so the batch is committed once. An empty list commits
        // nothing and still returns true.
        myDataBase!!.beginTransaction()

        val arrayLength = tempList.size

        for (i in 0 until arrayLength) {
            val temp = tempList[i]

            val contentValues = ContentValues()
            contentValues.put("company_id", temp.company_id)
            contentValues.put("cust_code", temp.cust_code)
            contentValues.put("cust_name", temp.cust_name)
            contentValues.put("cust_name2", temp.cust_name2)
            contentValues.put("trans_no", temp.trans_no)
            contentValues.put("created_at", temp.created_at)
            contentValues.put("agent", temp.agent)
            contentValues.put("term", temp.term)
            contentValues.put("total_amt", temp.total_amt)
            contentValues.put("stock_id", temp.stock_id)
            contentValues.put("stock_code", temp.stock_code)
            contentValues.put("description", temp.description)
            contentValues.put("description2", temp.description2)
            contentValues.put("description3", temp.description3)
            contentValues.put("uom", temp.uom)
            contentValues.put("unit_price", temp.unit_price)
            contentValues.put("order_qty", temp.order_qty)
            contentValues.put("transfer_qty", temp.transfer_qty)
            contentValues.put("outstanding_qty", temp.outstanding_qty)
            contentValues.put("outstanding_amount", temp.outstanding_amount)
            contentValues.put("sync_count", temp.sync_count)
            contentValues.put("delivery_date", temp.delivery_date)
            contentValues.put("location_info", temp.location_info)
            contentValues.put("shipping_info", temp.shipping_info)

            // insert() returns -1 on a failed row instead of throwing. That result is not checked,
            // so the method returns true whatever happened.
            myDataBase!!.insert("sales_outstanding_so", null, contentValues)
        }

        // Without this call, endTransaction rolls back every row inserted above.
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()

        return true
    }

    //GET OUTSTANDING ORDERS FOR SALES ORDER
    fun getOutstandingSO(whereQuery: String, orderBy: String, bindValue: Array<String>?): ArrayList<SalesOutstandingSO> {
        val list = ArrayList<SalesOutstandingSO>()
        openDatabase()

        // whereQuery and orderBy are added as raw SQL, so each must bring its own WHERE or ORDER
        // BY keyword or be empty. bindValue fills the ? placeholders in whereQuery, in order. The
        // column order here fixes the cursor indexes read below.
        val rawQuery = "SELECT so.trans_no, DATE(so.created_at), so.cust_code, so.cust_name, so.cust_name2, so.stock_code, so.description, so.description2, so.uom, so.order_qty, so.transfer_qty, so.outstanding_qty, so.outstanding_amount, so.term, so.agent, so.delivery_date, so.location_info, so.shipping_info FROM sales_outstanding_so so " +
                "INNER JOIN customer c ON c.cust_code = so.cust_code AND c.company_id = so.company_id " +
                "LEFT JOIN stock s ON s.stock_code = so.stock_code AND s.company_id = so.company_id " + whereQuery + " " +
                "GROUP BY so.trans_no, so.stock_code, so.uom, so.unit_price " +
                orderBy
        // Logs the full SQL text, without the bound values.
        Log.d("morgan", rawQuery)
        val cursor = myDataBase!!.rawQuery(rawQuery, bindValue)
        if (cursor.moveToFirst()) {
            do {
                val temp = SalesOutstandingSO()

                temp.trans_no = cursor.getString(0) ?: ""
                temp.created_at = cursor.getString(1) ?: ""
                temp.cust_code = cursor.getString(2) ?: ""
                temp.cust_name = cursor.getString(3) ?: ""
                temp.cust_name2 = cursor.getString(4) ?: ""
                temp.stock_code = cursor.getString(5) ?: ""
                temp.description = cursor.getString(6) ?: ""
                temp.description2 = cursor.getString(7) ?: ""
                temp.uom = cursor.getString(8) ?: ""
                temp.order_qty = cursor.getDouble(9)
                temp.transfer_qty = cursor.getDouble(10)
                temp.outstanding_qty = cursor.getDouble(11)
                temp.outstanding_amount = cursor.getDouble(12)
                temp.term = cursor.getString(13) ?: ""
                temp.agent = cursor.getString(14) ?: ""
                temp.delivery_date = cursor.getString(15) ?: ""
                temp.location_info = cursor.getString(16) ?: ""
                temp.shipping_info = cursor.getString(17) ?: ""

                list.add(temp)

            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    //GET CUST LIST THAT WITH OUTSTANDING ORDERS
    fun getCustListOutstdSO(): ArrayList<Customer> {
        val list = ArrayList<Customer>()
        openDatabase()

        // DISTINCT gives one entry per customer code and name, however many outstanding lines that
        // customer has.
        val rawQuery = "SELECT DISTINCT so.cust_code, so.cust_name FROM sales_outstanding_so so INNER JOIN customer c ON c.cust_code = so.cust_code AND c.company_id = so.company_id WHERE so.company_id = $compID"
        Log.d("morgan", rawQuery)
        val cursor = myDataBase!!.rawQuery(rawQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val temp = Customer()

                temp.cust_code = cursor.getString(0) ?: ""
                temp.cust_name = cursor.getString(1) ?: ""

                list.add(temp)

            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    //INSERT TO CUSTOMER PAYMENT KNOCK OFF TABLE
    fun insertIntoCustPaymentKnockOff(tempList: ArrayList<CustPaymentKnockOff>): Boolean {
        openDatabase()
        // All rows go in one transaction and are committed together. An empty list still returns
        // true.
        myDataBase!!.beginTransaction()

        val arrayLength = tempList.size

        for (i in 0 until arrayLength) {
            val temp = tempList[i]

            val contentValues = ContentValues()
            contentValues.put("company_id", temp.company_id)
            contentValues.put("trans_no", temp.trans_no)
            contentValues.put("created_at", temp.created_at)
            contentValues.put("trans_type", temp.trans_type)
            contentValues.put("cust_code", temp.cust_code)
            contentValues.put("cust_name", temp.cust_name)
            contentValues.put("agent", temp.agent)
            contentValues.put("total_amt", temp.total_amt)
            contentValues.put("outstanding_amt", temp.outstanding_amt)
            contentValues.put("due_date", temp.due_date)
            contentValues.put("term", temp.term)

            myDataBase!!.insert("customer_payment_knockoff", null, contentValues)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()

        return true
    }

    //GET CUSTOMER PAYMENT KNOCK OFF
    fun getCustPaymentKnockOff(type: Int): ArrayList<CustPaymentKnockOff> {
        val list = ArrayList<CustPaymentKnockOff>()
        openDatabase()

        if (type == 0) { //SHOW ALL CUSTOMER
            val rawQuery = "SELECT a.company_id, a.cust_code, a.cust_name, a.agent, a.area FROM customer a WHERE a.company_id = $compID ORDER BY a.cust_code ASC"
            Log.d("morgan", rawQuery)
            val cursor = myDataBase!!.rawQuery(rawQuery, null)
            if (cursor.moveToFirst()) {
                do {
                    val temp = CustPaymentKnockOff()

                    // Mode 0 lists every customer of the company with empty transaction fields and
                    // zero amounts, so the numbers here are not real balances.
                    temp.no_of_trans = 0
                    temp.company_id = cursor.getInt(0)
                    temp.trans_no = ""
                    temp.created_at = ""
                    temp.trans_type = 0
                    temp.cust_code = cursor.getString(1) ?: ""
                    temp.cust_name = cursor.getString(2) ?: ""
                    temp.agent = cursor.getString(3) ?: ""
                    temp.total_amt = 0.0
                    temp.outstanding_amt = 0.0
                    temp.due_date = ""
                    temp.term = ""
                    temp.area = cursor.getString(4) ?: ""
                    temp.outstanding_amt = 0.0

                    list.add(temp)

                } while (cursor.moveToNext())
            }
            cursor.close()
        } else { //SHOW CUSTOMER WITH OUTSTANDING VALUE
            // The inner query makes one row per customer and payment, where total_pay is what that
            // payment knocked off. The outer query adds up those payments per customer. For
            // example, an outstanding total of 500 with payments of 200 and 100 gives a
            // final_outstanding of 200.
            val rawQuery = "SELECT *, total_outstanding - SUM(total_pay) as final_outstanding FROM (" +
                    "SELECT a.company_id, a.trans_no, a.created_at, a.trans_type, a.cust_code, a.cust_name, cust.agent, a.total_amt, sum(a.outstanding_amt) as total_outstanding, a.due_date, a.term, SUM(COALESCE(c.ko_pay_amt, 0.00)) as total_pay, cust.area " +
                    "FROM customer_payment_knockoff a " +
                    "INNER JOIN customer cust ON cust.company_id = a.company_id AND cust.cust_code = a.cust_code " +
                    "LEFT JOIN temp_payment b ON a.company_id = b.company_id AND a.cust_code = b.cust_code AND b.is_cancelled = 0 " +
                    "LEFT JOIN temp_payment_dtl c ON b.id = c.trans_id AND a.trans_no = c.ko_trans_no " +
                    "WHERE a.company_id = $compID AND a.outstanding_amt > 0 GROUP BY a.cust_code, b.id ORDER BY a.cust_code ASC) " +
                    "GROUP BY cust_code " +
                    "HAVING final_outstanding > 0"
            Log.d("morgan", rawQuery)
            val cursor = myDataBase!!.rawQuery(rawQuery, null)
            if (cursor.moveToFirst()) {
                do {
                    val temp = CustPaymentKnockOff()

                    temp.company_id = cursor.getInt(0)
                    temp.trans_no = cursor.getString(1) ?: ""
                    temp.created_at = cursor.getString(2) ?: ""
                    temp.trans_type = cursor.getInt(3)
                    temp.cust_code = cursor.getString(4) ?: ""
                    temp.cust_name = cursor.getString(5) ?: ""
                    temp.agent = cursor.getString(6) ?: ""
                    temp.total_amt = cursor.getDouble(7)
                    temp.due_date = cursor.getString(9) ?: ""
                    temp.term = cursor.getString(10) ?: ""
                    temp.area = cursor.getString(12) ?: ""
                    // Index 13 is final_outstanding. Indexes 8 (total_outstanding) and 11
                    // (total_pay) are skipped, so the shown amount is what is left after temporary
                    // payments.
                    temp.outstanding_amt = cursor.getDouble(13)

                    list.add(temp)

                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        closeDataBase()
        return list
    }

    //GET KNOCK OFF TRANS BY CUSTOMER CODE
    fun getKnockOffTrans(custCode: String, payID: Long, isIVOnly: Boolean): ArrayList<CustPaymentKnockOff> {
        val list = ArrayList<CustPaymentKnockOff>()
        openDatabase()

        // isIVOnly keeps transactions with a positive remaining amount. Otherwise only negative
        // remaining amounts are kept, and zero is never returned.
        val typeGroup = if (isIVOnly) "HAVING total_outstanding > 0 " else "HAVING total_outstanding < 0 "
        // COALESCE turns a missing payment detail into 0. Without it, SUM over only NULLs is NULL
        // and the whole remaining amount becomes NULL. Example: outstanding 1000 with 400 knocked
        // off by other payments gives 600.
        val rawQuery = "SELECT a.company_id, a.trans_no, a.created_at, a.trans_type, a.cust_code, a.cust_name, a.agent, a.total_amt, a.outstanding_amt - SUM(COALESCE(c.ko_pay_amt, 0.00)) as total_outstanding, a.due_date, a.term " +
                "FROM customer_payment_knockoff a " +
                "LEFT JOIN temp_payment b ON a.company_id = b.company_id AND a.cust_code = b.cust_code AND b.is_cancelled = 0 AND b.id <> $payID "+
                "LEFT JOIN temp_payment_dtl c ON b.id = c.trans_id AND a.trans_no = c.ko_trans_no " +
                "WHERE a.company_id = $compID AND a.cust_code = ? " +
                "GROUP BY a.trans_no " +
                typeGroup +
                " ORDER BY a.created_at ASC"
        val cursor = myDataBase!!.rawQuery(rawQuery, arrayOf(custCode))
        Log.d("morgan", rawQuery)
        if (cursor.moveToFirst()) {
            do {
                val temp = CustPaymentKnockOff()

                temp.company_id = cursor.getInt(0)
                temp.trans_no = cursor.getString(1) ?: ""
                temp.created_at = cursor.getString(2) ?: ""
                temp.trans_type = cursor.getInt(3)
                temp.cust_code = cursor.getString(4) ?: ""
                temp.cust_name = cursor.getString(5) ?: ""
                temp.agent = cursor.getString(6) ?: ""
                temp.total_amt = cursor.getDouble(7)
                temp.outstanding_amt = cursor.getDouble(8)
                temp.due_date = cursor.getString(9) ?: ""
                temp.term = cursor.getString(10) ?: ""

                list.add(temp)

            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    fun insertIntoPaymentMethod(tempList: ArrayList<PaymentMethod>): Boolean {
        openDatabase()
        // All rows go in one transaction and are committed together. The id comes from the input
        // rather than being generated here.
        myDataBase!!.beginTransaction()

        val arrayLength = tempList.size

        for (i in 0 until arrayLength) {
            val temp = tempList[i]

            val contentValues = ContentValues()
            contentValues.put("id", temp.id)
            contentValues.put("company_id", temp.company_id)
            contentValues.put("payment_method", temp.payment_method)
            contentValues.put("bank_account", temp.bank_account)
            contentValues.put("journal_type", temp.journal_type)
            contentValues.put("is_active", temp.is_active)

            myDataBase!!.insert("payment_method", null, contentValues)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()

        return true
    }

    fun getPaymentMethod(): ArrayList<PaymentMethod> {
        val list = ArrayList<PaymentMethod>()
        openDatabase()

        // SELECT * means the indexes below depend on the table's column order: id, company_id,
        // payment_method, bank_account, journal_type, is_active.
        val cursor = myDataBase!!.rawQuery("SELECT * FROM payment_method WHERE company_id = $compID ORDER BY payment_method ASC", null)
        if (cursor.moveToFirst()) {
            do {
                val temp = PaymentMethod()

                temp.id = cursor.getLong(0)
                temp.company_id = cursor.getInt(1)
                temp.payment_method = cursor.getString(2) ?: ""
                temp.bank_account = cursor.getString(3) ?: ""
                temp.journal_type = cursor.getString(4) ?: ""
                // is_active is read as text, whatever values it holds.
                temp.is_active = cursor.getString(5) ?: ""

                list.add(temp)

            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    fun insertIntoReportSection(tempList: ArrayList<ReportSection>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        val arrayLength = tempList.size

        for (i in 0 until arrayLength) {
            val temp = tempList[i]

            val contentValues = ContentValues()
            contentValues.put("id", temp.id)
            contentValues.put("name", temp.name)

            myDataBase!!.insert("report_section", null, contentValues)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()

        return true
    }

    fun getReportSection(): ArrayList<ReportSection> {
        val list = ArrayList<ReportSection>()
        openDatabase()

        // Sections are not filtered by company; only their modules are.
        val cursor = myDataBase!!.rawQuery("SELECT * FROM report_section", null)
        if (cursor.moveToFirst()) {
            do {
                val temp = ReportSection()

                temp.id = cursor.getInt(0)
                temp.name = cursor.getString(1) ?: ""
                // Runs one more query per section row while this cursor is still being read. It
                // also opens and closes the database again inside the loop.
                temp.moduleList = getReportHasModule(temp.name)

                list.add(temp)

            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    fun insertIntoReportHasModule(tempList: ArrayList<ReportHasModule>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        val arrayLength = tempList.size

        for (i in 0 until arrayLength) {
            val temp = tempList[i]

            val contentValues = ContentValues()
            contentValues.put("section", temp.section)
            contentValues.put("sub_module", temp.sub_module)
            contentValues.put("udf", temp.udf)
            contentValues.put("company_id", temp.company_id)

            myDataBase!!.insert("report_has_module", null, contentValues)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()

        return true
    }

    private fun getReportHasModule(section: String): ArrayList<ReportHasModule> {
        val list = ArrayList<ReportHasModule>()
        openDatabase()

        // The section name is passed as a bound value. The indexes below assume the column order
        // section, sub_module, udf, company_id.
        val cursor = myDataBase!!.rawQuery("SELECT * FROM report_has_module WHERE section = ? AND company_id = $compID", arrayOf(section))
        if (cursor.moveToFirst()) {
            do {
                val temp = ReportHasModule()

                temp.section = cursor.getString(0) ?: ""
                temp.sub_module = cursor.getString(1) ?: ""
                temp.udf = cursor.getString(2) ?: ""
                temp.company_id = cursor.getInt(3)

                list.add(temp)

            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

}
