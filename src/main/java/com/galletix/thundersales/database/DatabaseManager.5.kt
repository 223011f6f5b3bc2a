package com.galletix.thundersales.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PaymentDtl
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl

class DatabaseManager(context: Context, name: String, version: Int) :
    SQLiteOpenHelper(context, name, null, version) {

    private var compID = 0
    private var myDataBase: SQLiteDatabase? = null

    fun getAllTransDtl(table: String, trans: Trans, whrSql: String, orderBy: String): ArrayList<TransDtl> {
        val arrTransDtl = ArrayList<TransDtl>()
        var detail: TransDtl
        var seq = 1
        openDatabase()
        val myDataBase = myDataBase!!

        // Column indexes below are read by position from SELECT *, so they depend on the table's
        // column order. Any table passed in must share temp_trans_dtl's layout. whrSql is appended
        // after the trans_id filter, so it must be empty or start with a connective such as AND.
        // orderBy must be empty or a full ORDER BY clause.
        var query = "SELECT * FROM temp_trans_dtl WHERE trans_id = ${trans.id} $whrSql $orderBy"
        if (table.isNotEmpty())
            query = "SELECT * FROM $table WHERE trans_id = ${trans.id} $whrSql $orderBy"

        Log.d("devtag", query)

        val cursor: Cursor = myDataBase.rawQuery(query, null)

        if (cursor.moveToFirst()) {
            do {
                detail = TransDtl()
                detail.id = cursor.getLong(0)
                detail.trans_id = cursor.getLong(1)
                detail.stock_id = cursor.getInt(2)
                detail.stock_code = cursor.getString(3)
                detail.description = cursor.getString(4)
                detail.description2 = cursor.getString(5)
                detail.description3 = cursor.getString(6)
                detail.uom = cursor.getString(7)
                detail.rate = cursor.getDouble(8)
                detail.unit_price = cursor.getDouble(9)
                detail.quantity = cursor.getDouble(10)
                detail.disc_pattern = cursor.getString(11)
                detail.disc_amt = cursor.getDouble(12)
                detail.disc_total_amt = cursor.getDouble(13)
                detail.sub_total = cursor.getDouble(14)
                detail.tax_amt = cursor.getDouble(15)
                detail.tax_inc_amt = cursor.getDouble(16)
                detail.tax_code = cursor.getString(17)
                detail.tax_rate = cursor.getString(18)
                detail.is_tax_inclusive = cursor.getInt(19)
                detail.project = cursor.getString(20)
                detail.location = cursor.getString(21)
                // Sequence follows the row order of the result, not the stored column
                detail.seq = seq
                detail.delivery_date = cursor.getString(23)
                detail.printable = cursor.getInt(24)
                detail.barcode = cursor.getString(25)
                detail.stock_group = cursor.getString(26)
                detail.stock_category = cursor.getString(27)
                detail.type = cursor.getInt(28)
                // Some text columns fall back to an empty string when NULL, while the others keep
                // null.
                detail.img_path = cursor.getString(29) ?: ""
                detail.remark_dtl1 = cursor.getString(30)
                detail.remark_dtl2 = cursor.getString(31)
                detail.remark_dtl3 = cursor.getString(32)
                detail.remark_dtl4 = cursor.getString(33)
                detail.remark_dtl5 = cursor.getString(34)
                detail.remark_dtl6 = cursor.getString(35)
                detail.remark_dtl7 = cursor.getString(36)
                detail.remark_dtl8 = cursor.getString(37)
                detail.remark_dtl9 = cursor.getString(38)
                detail.remark_dtl10 = cursor.getString(39)
                detail.is_parent = cursor.getString(40)
                detail.package_code = cursor.getString(41)
                detail.package_line = cursor.getInt(42)
                detail.package_id = cursor.getInt(43)
                detail.batch_code = cursor.getString(44) ?: ""
                detail.batch_desc = cursor.getString(45) ?: ""
                detail.disc_amt_pattern = cursor.getString(46) ?: ""
                detail.point = cursor.getDouble(47)
                detail.is_over_qty = cursor.getInt(48)

                arrTransDtl.add(detail)
                seq++
            } while (cursor.moveToNext())
        }
        cursor.close()

        closeDataBase()

        return arrTransDtl
    }

    fun updateAllTransDtl(dtl: TransDtl): Boolean {
        val values = getTransDtlContentValue(dtl, true)

        openDatabase()
        val myDataBase = myDataBase!!
        val result = myDataBase.update("temp_trans_dtl", values, "ID = ?", arrayOf(dtl.id.toString())).toLong()

        closeDataBase()

        // update returns the number of changed rows, so an ID that matches nothing gives 0 and
        // still yields true.
        return result.toInt() != -1
    }

    /**
     * Only the pricing, discount, tax and point columns are overwritten. Description, stock and
     * remark columns keep their stored values.
     */
    fun updateTransDtlAmount(dtl: TransDtl): Boolean {
        val values = ContentValues()
        values.put("unit_price", dtl.unit_price)
        values.put("quantity", dtl.quantity)
        values.put("rate", dtl.rate)
        values.put("disc_pattern", dtl.disc_pattern)
        values.put("disc_amt", dtl.disc_amt)
        values.put("disc_total_amt", dtl.disc_total_amt)
        values.put("disc_amt_pattern", dtl.disc_amt_pattern)
        values.put("sub_total", dtl.sub_total)
        values.put("tax_amt", dtl.tax_amt)
        values.put("tax_inc_amt", dtl.tax_inc_amt)
        values.put("point", dtl.point)

        openDatabase()
        val myDataBase = myDataBase!!
        val result = myDataBase.update("temp_trans_dtl", values, "ID = ?", arrayOf(dtl.id.toString())).toLong()

        closeDataBase()

        return result.toInt() != -1
    }

    fun deleteFromTransDtl(dtl: TransDtl): Boolean {
        openDatabase()
        val myDataBase = myDataBase!!
        val result = myDataBase.delete("temp_trans_dtl", "ID = ?", arrayOf(dtl.id.toString())).toLong()

        closeDataBase()

        return result.toInt() != -1
    }


    /**
     * Returns the new row ID, or -1 if the insert fails. id and payment_img are not written here.
     */
    fun insertIntoPayment(p: Payment): Long {
        openDatabase()
        val myDataBase = myDataBase!!

        // The single insert runs inside a transaction. Marking it successful before endTransaction
        // is what commits it.
        myDataBase.beginTransaction()

        val values = ContentValues()
        values.put("company_name", p.company_name)
        values.put("company_id", p.company_id)

        values.put("cust_code", p.cust_code)
        values.put("cust_name", p.cust_name)
        values.put("description", p.description)
        values.put("area", p.area)
        values.put("agent", p.agent)
        values.put("trans_no", p.trans_no)
        values.put("trans_type", p.trans_type)
        values.put("trans_status_id", p.trans_status_id)

        values.put("payment_method", p.payment_method)
        values.put("cheque_number", p.cheque_number)
        values.put("cheque_date", p.cheque_date)
        values.put("journal", p.journal)
        values.put("currency_code", p.currency_code)
        values.put("currency_rate", p.currency_rate)

        values.put("remark1", p.remark1)
        values.put("remark2", p.remark2)
        values.put("project", p.project)
        values.put("location", p.location)

        values.put("total_amt", p.total_amt)
        values.put("unapplied_amt", p.unapplied_amt)
        values.put("latitude", p.latitude)
        values.put("longitude", p.longitude)

        values.put("created_at", p.created_at)
        values.put("created_by", p.created_by)
        values.put("updated_at", p.updated_at)
        values.put("updated_by", p.updated_by)
        values.put("sent_at", p.sent_at)
        values.put("is_cancelled", p.is_cancelled)
        values.put("is_deleted", p.is_deleted)
        values.put("deleted_at", p.deleted_at)

        values.put("app_version", p.app_version)
        values.put("print_count", p.print_count)
        values.put("doc_trans_no", p.doc_trans_no)
        values.put("doc_trans_id", p.doc_trans_id)
        values.put("coordinate_x", p.coordinate_x)
        values.put("coordinate_y", p.coordinate_y)
        values.put("checkin_address", p.checkin_address)
        values.put("type", p.type)
        values.put("is_confirm", p.is_confirm)
        values.put("ref_id", p.ref_id)

        val paymentID = myDataBase.insert("temp_payment", null, values)

        myDataBase.setTransactionSuccessful()
        myDataBase.endTransaction()

        closeDataBase()

        return paymentID
    }

    /**
     * The row is matched by pID, not by payment.id. Only the listed columns change.
     */
    fun updateSomePayment(payment: Payment, pID: Long): Boolean {
        val values = ContentValues()

        values.put("description", payment.description)
        values.put("remark1", payment.remark1)
        values.put("payment_method", payment.payment_method)
        values.put("journal", payment.journal)

        values.put("cheque_number", payment.cheque_number)
        values.put("cheque_date", payment.cheque_date)
        values.put("print_count", payment.print_count)
        values.put("sent_at", payment.sent_at)
        values.put("unapplied_amt", payment.unapplied_amt)
        values.put("total_amt", payment.total_amt)

        openDatabase()
        val myDataBase = myDataBase!!

        val result = myDataBase.update("temp_payment", values, "id = ?", arrayOf(pID.toString())).toLong()
        closeDataBase()

        return result.toInt() != -1
    }

    fun getAllPayment(table: String, where: String, orderBy: String): ArrayList<Payment> {
        val arrPayment = ArrayList<Payment>()
        var payment: Payment
        openDatabase()
        val myDataBase = myDataBase!!
        // Only rows whose company_id equals compID are returned. where is appended after that
        // filter, so it must be empty or start with a connective such as AND. An empty table name
        // falls back to temp_payment.
        val cursor: Cursor = if (table.isNotEmpty())
            myDataBase.rawQuery("SELECT * FROM $table WHERE company_id = $compID $where $orderBy", null)
        else
            myDataBase.rawQuery("SELECT * FROM temp_payment WHERE company_id = $compID $where $orderBy", null)

        if (cursor.moveToFirst()) {
            do {
                payment = Payment()
                // Column indexes are read by position from SELECT *, so a table passed in must
                // share temp_payment's column order.
                payment.id = cursor.getLong(0)
                payment.company_name = cursor.getString(1)
                payment.company_id = cursor.getInt(2)

                payment.cust_code = cursor.getString(3)
                payment.cust_name = cursor.getString(4)
                payment.description = cursor.getString(5)
                payment.area = cursor.getString(6) ?: ""
                payment.agent = cursor.getString(7) ?: ""
                payment.trans_no = cursor.getString(8) ?: ""
                payment.trans_type = cursor.getInt(9)
                payment.trans_status_id = cursor.getInt(10)

                payment.payment_method = cursor.getString(11) ?: ""
                payment.cheque_number = cursor.getString(12) ?: ""
                payment.cheque_date = cursor.getString(13) ?: ""
                payment.journal = cursor.getString(14) ?: ""
                payment.currency_code = cursor.getString(15) ?: ""
                payment.currency_rate = cursor.getString(16) ?: ""

                payment.remark1 = cursor.getString(17) ?: ""
                payment.remark2 = cursor.getString(18) ?: ""
                payment.project = cursor.getString(19) ?: ""
                payment.location = cursor.getString(20) ?: ""

                payment.total_amt = cursor.getDouble(21)
                payment.unapplied_amt = cursor.getDouble(22)
                payment.latitude = cursor.getString(23) ?: ""
                payment.longitude = cursor.getString(24) ?: ""

                payment.created_at = cursor.getString(25) ?: ""
                payment.created_by = cursor.getString(26) ?: ""
                payment.updated_at = cursor.getString(27) ?: ""
                payment.updated_by = cursor.getString(28) ?: ""
                payment.sent_at = cursor.getString(29) ?: ""
                payment.is_cancelled = cursor.getInt(30)
                payment.is_deleted = cursor.getInt(31)
                payment.deleted_at = cursor.getString(32) ?: ""

                payment.app_version = cursor.getString(33) ?: ""
                payment.print_count = cursor.getInt(34)
                payment.doc_trans_no = cursor.getString(35) ?: ""
                payment.doc_trans_id = cursor.getLong(36)
                payment.coordinate_x = cursor.getDouble(37)
                payment.coordinate_y = cursor.getDouble(38)
                payment.checkin_address = cursor.getString(39) ?: ""
                payment.type = cursor.getString(40) ?: ""
                payment.is_confirm = cursor.getInt(41)
                payment.payment_img = cursor.getString(42) ?: ""
                payment.ref_id = cursor.getString(43) ?: ""

                arrPayment.add(payment)

            } while (cursor.moveToNext())
        }
        cursor.close()

        closeDataBase()

        return arrPayment
    }

    fun checkIncompletePayment() {
        val paymentList = ArrayList<Payment>()
        var payment : Payment

        openDatabase()
        val myDataBase = myDataBase!!
        // Payments whose stored total is below the sum of their detail amounts
        val cursor: Cursor = myDataBase.rawQuery("SELECT * FROM temp_payment tp WHERE tp.total_amt < (SELECT SUM(ko_pay_amt) FROM temp_payment_dtl WHERE trans_id = tp.id)",null)

        if (cursor.moveToFirst()) {
            do {
                payment = Payment()
                // Only the id is needed here; the amounts are recalculated below from the detail
                // rows.
                payment.id = cursor.getLong(0)

                paymentList.add(payment)

            } while (cursor.moveToNext())
        }
        cursor.close()
        // The cursor and database are closed before the loop, which reads details and updates rows
        // through other calls.
        closeDataBase()


        var paymentDtlList: ArrayList<PaymentDtl>
        var totalAmt : Double
        val values = ContentValues()
        // Each selected payment gets its total rebuilt from its details. For example, a stored
        // total of 50 with details of 30 and 40 becomes total_amt 70, and unapplied_amt becomes 0.
        for (row in paymentList){
            totalAmt = 0.00
            paymentDtlList = getAllPaymentDtl("temp_payment_dtl",row.id)

            // A payment that now has no details is left unchanged rather than set to zero.
            if (paymentDtlList.size > 0){
                for (rowDtl in paymentDtlList){
                    totalAmt += rowDtl.ko_pay_amt
                }

                // The same ContentValues is reused for every payment, so clearing it keeps earlier
                // keys out of this update.
                values.clear()
                values.put("total_amt", totalAmt)
                values.put("unapplied_amt", 0.00)

                updateTableRow("temp_payment", values, "id = ?", row.id.toString())
            }
        }
    }

}
