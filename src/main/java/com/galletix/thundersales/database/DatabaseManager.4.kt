package com.galletix.thundersales.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl

// This file shows part 4 of the DatabaseManager class. This part holds the
// queries and updates that read transactions, change transaction amounts and
// numbers, and insert transaction detail rows. The members below are declared
// in other parts of the class and are used here:
//   fun openDatabase()
//   fun closeDataBase()
class DatabaseManager : SQLiteOpenHelper {

    private var compID: Int = 0
    private var myDataBase: SQLiteDatabase? = null

    // Reads all transactions of the current company from the given table,
    // or from temp_trans when no table is given
    fun getAllTrans(table: String, where: String, orderBy: String): ArrayList<Trans> {
        val transList: ArrayList<Trans> = ArrayList<Trans>()
        this.openDatabase()
        val myDataBase = this.myDataBase!!
        var query = "SELECT * FROM temp_trans WHERE company_id = $compID $where $orderBy"
        if (table.isNotEmpty()) {
            query = "SELECT * FROM $table WHERE company_id = $compID $where $orderBy"
        }
        Log.d("devtag", query)
        val cursor: Cursor = myDataBase.rawQuery(query, null)
        if (cursor.moveToFirst()) {
            do {
                val trans = Trans()
                trans.id = cursor.getLong(0)
                trans.company_name = cursor.getString(1) ?: ""
                trans.company_id = cursor.getInt(2)
                trans.cust_code = cursor.getString(3) ?: ""
                trans.cust_name = cursor.getString(4) ?: ""
                trans.cust_name2 = cursor.getString(5) ?: ""
                trans.cust_tax_code = cursor.getString(6) ?: ""
                trans.cust_tax_rate = cursor.getString(7) ?: ""
                trans.cust_price_tag = cursor.getString(8) ?: ""
                trans.currency_code = cursor.getString(9) ?: ""
                trans.currency_rate = cursor.getString(10) ?: ""
                trans.area = cursor.getString(11) ?: ""
                trans.country = cursor.getString(12) ?: ""
                trans.agent = cursor.getString(13) ?: ""
                trans.term = cursor.getString(14) ?: ""
                trans.bef_tax_amt = cursor.getDouble(15)
                trans.tax_amt = cursor.getDouble(16)
                trans.total_amt = cursor.getDouble(17)
                trans.one_cent_adj = cursor.getDouble(18)
                trans.five_cent_adj = cursor.getDouble(19)
                trans.is_one_cent = cursor.getInt(20)
                trans.is_five_cent = cursor.getInt(21)
                trans.trans_no = cursor.getString(22) ?: ""
                trans.trans_type = cursor.getInt(23)
                trans.trans_status_id = cursor.getInt(24)
                trans.trans_item_count = cursor.getInt(25)
                trans.is_cancelled = cursor.getInt(26)
                trans.is_tax_inclusive = cursor.getInt(27)
                trans.is_confirm = cursor.getInt(28)
                trans.created_at = cursor.getString(29) ?: ""
                trans.created_by = cursor.getString(30) ?: ""
                trans.updated_at = cursor.getString(31) ?: ""
                trans.updated_by = cursor.getString(32) ?: ""
                trans.sent_at = cursor.getString(33) ?: ""
                trans.app_version = cursor.getString(34) ?: ""
                trans.print_count = cursor.getInt(35)
                trans.project = cursor.getString(36) ?: ""
                trans.latitude = cursor.getString(37) ?: ""
                trans.longitude = cursor.getString(38) ?: ""
                trans.address1 = cursor.getString(39) ?: ""
                trans.address2 = cursor.getString(40) ?: ""
                trans.address3 = cursor.getString(41) ?: ""
                trans.address4 = cursor.getString(42) ?: ""
                trans.phone = cursor.getString(43) ?: ""
                trans.fax = cursor.getString(44) ?: ""
                trans.email = cursor.getString(45) ?: ""
                trans.attention = cursor.getString(46) ?: ""
                trans.branch_type = cursor.getString(47) ?: ""
                trans.branch_name = cursor.getString(48) ?: ""
                trans.d_address1 = cursor.getString(49) ?: ""
                trans.d_address2 = cursor.getString(50) ?: ""
                trans.d_address3 = cursor.getString(51) ?: ""
                trans.d_address4 = cursor.getString(52) ?: ""
                trans.d_phone = cursor.getString(53) ?: ""
                trans.d_fax = cursor.getString(54) ?: ""
                trans.d_email = cursor.getString(55) ?: ""
                trans.d_attention = cursor.getString(56) ?: ""
                trans.credit_limit_ctrl = cursor.getInt(57)
                trans.overdue_ctrl = cursor.getInt(58)
                trans.remark1 = cursor.getString(59) ?: ""
                trans.remark2 = cursor.getString(60) ?: ""
                trans.remark3 = cursor.getString(61) ?: ""
                trans.remark4 = cursor.getString(62) ?: ""
                trans.remark5 = cursor.getString(63) ?: ""
                trans.user_type = cursor.getInt(64)
                trans.location = cursor.getString(65) ?: ""
                trans.coordinate_x = cursor.getDouble(66)
                trans.coordinate_y = cursor.getDouble(67)
                trans.checkin_address = cursor.getString(68) ?: ""
                trans.type = cursor.getString(69) ?: ""
                trans.is_tax = cursor.getInt(70)
                trans.udf1 = cursor.getString(71) ?: ""
                trans.udf2 = cursor.getString(72) ?: ""
                trans.udf3 = cursor.getString(73) ?: ""
                trans.udf4 = cursor.getString(74) ?: ""
                trans.udf5 = cursor.getString(75) ?: ""
                trans.disc_pattern = cursor.getString(76) ?: ""
                trans.disc_total_amt = cursor.getDouble(77)
                trans.disc_amt_pattern = cursor.getString(78) ?: ""
                trans.deliver_by = cursor.getString(79) ?: ""
                trans.delivery_date = cursor.getString(80) ?: ""
                trans.trans_group = cursor.getString(81) ?: ""
                trans.coin = cursor.getInt(82)
                trans.coin_amt = cursor.getDouble(83)
                trans.branch_code = cursor.getString(84) ?: ""
                trans.d_branch_code = cursor.getString(85) ?: ""
                trans.d_branch_name = cursor.getString(86) ?: ""
                trans.tax_inclusive_type = cursor.getInt(87)
                trans.total_point = cursor.getDouble(88)
                trans.signature = cursor.getString(89) ?: ""
                trans.ref_id = cursor.getString(90) ?: ""
                transList.add(trans)
            } while (cursor.moveToNext())
        }
        cursor.close()
        this.closeDataBase()
        return transList
    }

    fun updateTransAmount(trans: Trans): Boolean {
        val cv = ContentValues()
        cv.put("bef_tax_amt", trans.bef_tax_amt)
        cv.put("tax_amt", trans.tax_amt)
        cv.put("total_amt", trans.total_amt)
        cv.put("one_cent_adj", trans.one_cent_adj)
        cv.put("five_cent_adj", trans.five_cent_adj)
        cv.put("disc_pattern", trans.disc_pattern)
        cv.put("disc_total_amt", trans.disc_total_amt)
        cv.put("disc_amt_pattern", trans.disc_amt_pattern)
        cv.put("coin", trans.coin)
        cv.put("coin_amt", trans.coin_amt)
        cv.put("total_point", trans.total_point)
        this.openDatabase()
        val row = myDataBase!!.update("temp_trans", cv, "ID = ?", arrayOf<String>(trans.id.toString()))
        this.closeDataBase()
        return Integer.parseInt("" + row) != -1
    }

    fun updateTransNo(trans: Trans): Boolean {
        val cv = ContentValues()
        cv.put("trans_no", trans.trans_no)
        this.openDatabase()
        val row = myDataBase!!.update("temp_trans", cv, "ID = ?", arrayOf<String>(trans.id.toString()))
        this.closeDataBase()
        return Integer.parseInt("" + row) != -1
    }

    private fun getTransDtlContentValue(dtl: TransDtl, skipSeq: Boolean): ContentValues {
        val cv = ContentValues()
        cv.put("trans_id", dtl.trans_id)
        cv.put("stock_id", dtl.stock_id)
        cv.put("stock_code", dtl.stock_code)
        cv.put("description", dtl.description)
        cv.put("description2", dtl.description2)
        cv.put("description3", dtl.description3)
        cv.put("uom", dtl.uom)
        cv.put("rate", dtl.rate)
        cv.put("unit_price", dtl.unit_price)
        cv.put("quantity", dtl.quantity)
        cv.put("disc_pattern", dtl.disc_pattern)
        cv.put("disc_amt", dtl.disc_amt)
        cv.put("disc_total_amt", dtl.disc_total_amt)
        cv.put("sub_total", dtl.sub_total)
        cv.put("tax_amt", dtl.tax_amt)
        cv.put("tax_inc_amt", dtl.tax_inc_amt)
        cv.put("tax_code", dtl.tax_code)
        cv.put("tax_rate", dtl.tax_rate)
        cv.put("is_tax_inclusive", dtl.is_tax_inclusive)
        cv.put("project", dtl.project)
        cv.put("location", dtl.location)
        if (!skipSeq) {
            cv.put("seq", dtl.seq)
        }
        cv.put("delivery_date", dtl.delivery_date)
        cv.put("printable", dtl.printable)
        cv.put("barcode", dtl.barcode)
        cv.put("stock_group", dtl.stock_group)
        cv.put("stock_category", dtl.stock_category)
        cv.put("type", dtl.type)
        cv.put("img_path", dtl.img_path)
        cv.put("remark_dtl1", dtl.remark_dtl1)
        cv.put("remark_dtl2", dtl.remark_dtl2)
        cv.put("remark_dtl3", dtl.remark_dtl3)
        cv.put("remark_dtl4", dtl.remark_dtl4)
        cv.put("remark_dtl5", dtl.remark_dtl5)
        cv.put("remark_dtl6", dtl.remark_dtl6)
        cv.put("remark_dtl7", dtl.remark_dtl7)
        cv.put("remark_dtl8", dtl.remark_dtl8)
        cv.put("remark_dtl9", dtl.remark_dtl9)
        cv.put("remark_dtl10", dtl.remark_dtl10)
        cv.put("is_parent", dtl.is_parent)
        cv.put("package_code", dtl.package_code)
        cv.put("package_line", dtl.package_line)
        cv.put("package_id", dtl.package_id)
        cv.put("batch_code", dtl.batch_code)
        cv.put("batch_desc", dtl.batch_desc)
        cv.put("disc_amt_pattern", dtl.disc_amt_pattern)
        cv.put("point", dtl.point)
        return cv
    }

    fun insertIntoTransDtl(dtl: TransDtl): Long {
        this.openDatabase()
        myDataBase!!.beginTransaction()
        val status = myDataBase!!.insert("temp_trans_dtl", null, getTransDtlContentValue(dtl, false))
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        this.closeDataBase()
        return status
    }
}
