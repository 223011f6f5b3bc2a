package com.galletix.thundersales.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.models.Module
import com.galletix.thundersales.models.SalesInvHist
import com.galletix.thundersales.models.SalesInvHistDtl
import java.util.ArrayList

/**
 * Each public method opens the database on entry and closes it before returning, so callers never
 * hold a connection between calls.
 */
class DatabaseManager : SQLiteOpenHelper {

    /**
     * Company filter for the history and customer queries; it starts at 0, so those queries match
     * company_id 0 until it is assigned.
     */
    private var compID: Int = 0
    private var myDataBase: SQLiteDatabase? = null


    /**
     * Returns one entry per company_info row joined to the company, or an empty list when
     * companyID matches nothing.
     */
    fun getCompanyInfo(companyID: Int): ArrayList<CompanyInfo> {
        var temp: CompanyInfo
        val tempList = ArrayList<CompanyInfo>()
        var SelectQUERY: String

        openDatabase()

        SelectQUERY = "SELECT a.company_name, b.id,b.company_id,b.email,b.reg_no,b.address_1,b.address_2,b.address_3,b.address_4,b.tax_code,b.tax_rate,b.phone,b.fax,b.website,b.logo_img_path,b.price_decimal,b.stock_decimal,b.tax_starting_date,b.is_tax,b.is_tax_inclusive,b.package_calculation,b.tax_inclusive_by,b.tax_inclusive_type,b.bill_addr_type,b.disc_round_type,b.banner_img,b.cheque_length,b.bank_detail,b.is_show_multi_uom,b.so_qty_checking,b.is_deduct_qty,b.is_server_report, b.is_show_sales_uom "
        SelectQUERY += " FROM company a"
        SelectQUERY += " INNER JOIN company_info b ON a.id = b.company_id"
        // companyID is an Int, so splicing it into the SQL text can only produce a number.
        SelectQUERY += " WHERE a.id = $companyID"

        // The getX indexes below follow the SELECT column order; adding or reordering a column
        // means shifting every index after it.
        val c = myDataBase!!.rawQuery(SelectQUERY, null)
        if (c.moveToFirst()) {
            do {

                temp = CompanyInfo()
                temp.company_name = c.getString(0)
                temp.id = c.getInt(1)
                temp.company_id = c.getInt(2)
                temp.email = c.getString(3)
                temp.reg_no = c.getString(4)
                temp.address_1 = c.getString(5)
                temp.address_2 = c.getString(6)
                temp.address_3 = c.getString(7)
                temp.address_4 = c.getString(8)
                temp.tax_code = c.getString(9)
                // tax_rate is read as a double, so a rate such as 6.5 keeps its fraction.
                temp.tax_rate = c.getDouble(10)
                temp.phone = c.getString(11)
                temp.fax = c.getString(12)
                temp.website = c.getString(13)
                temp.logo_img_path = c.getString(14)
                temp.price_decimal = c.getInt(15)
                temp.stock_decimal = c.getInt(16)
                temp.tax_starting_date = c.getString(17)
                temp.is_tax = c.getInt(18)
                temp.is_tax_inclusive = c.getInt(19)
                temp.package_calculation = c.getInt(20)
                temp.tax_inclusive_by = c.getInt(21)
                temp.tax_inclusive_type = c.getInt(22)
                temp.bill_addr_type = c.getInt(23)
                temp.disc_round_type = c.getInt(24)
                temp.banner_img = c.getString(25)
                temp.cheque_length = c.getInt(26)
                temp.bank_detail = c.getString(27)
                temp.is_show_multi_uom = c.getInt(28)
                temp.so_qty_checking = c.getInt(29)
                temp.is_deduct_qty = c.getInt(30)
                temp.is_server_report = c.getInt(31)
                temp.is_show_sales_uom = c.getInt(32)
                tempList.add(temp)

            } while (c.moveToNext())
        }
        c.close()

        closeDataBase()
        return tempList
    }

    fun insertIntoModule(tempList: ArrayList<Module>): Boolean {
        var temp: Module
        openDatabase()

        // All rows go in under one transaction, so the batch commits together and SQLite does not
        // sync to disk once per row.
        myDataBase!!.beginTransaction()
        for (i in 0 until tempList.size) {
            temp = tempList[i]
            val values = ContentValues()
            values.put("id", temp.id)
            values.put("company_id", temp.company_id)
            values.put("module_id", temp.module_id)
            values.put("sub_module_id", temp.sub_module_id)
            values.put("sub_module", temp.sub_module)
            // insert() reports a rejected row by returning -1 rather than throwing, so the other
            // rows still commit.
            myDataBase!!.insert("module", null, values)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        // The result is true whenever the method returns, however many rows were written.
        return true
    }


    /**
     * Fills the temp_ history table in one transaction; an empty list commits nothing.
     */
    fun insertIntoSalesInvHistory(tempList: ArrayList<SalesInvHist>) {
        var temp: SalesInvHist
        openDatabase()

        myDataBase!!.beginTransaction()

        for (i in 0 until tempList.size) {

            temp = tempList[i]
            val values = ContentValues()
            values.put("trans_id", temp.trans_id)
            values.put("company_name", temp.company_name)
            values.put("company_id", temp.company_id)
            values.put("cust_code", temp.cust_code)
            values.put("cust_name", temp.cust_name)
            values.put("cust_name2", temp.cust_name2)
            values.put("cust_tax_code", temp.cust_tax_code)
            values.put("cust_tax_rate", temp.cust_tax_rate)
            values.put("cust_price_tag", temp.cust_price_tag)
            values.put("currency_code", temp.currency_code)
            values.put("currency_rate", temp.currency_rate)
            values.put("area", temp.area)
            values.put("country", temp.country)
            values.put("agent", temp.agent)
            values.put("term", temp.term)
            values.put("bef_tax_amt", temp.bef_tax_amt)
            values.put("tax_amt", temp.tax_amt)
            values.put("total_amt", temp.total_amt)
            values.put("one_cent_adj", temp.one_cent_adj)
            values.put("five_cent_adj", temp.five_cent_adj)
            values.put("is_one_cent", temp.is_one_cent)
            values.put("is_five_cent", temp.is_five_cent)
            values.put("trans_no", temp.trans_no)
            values.put("trans_type", temp.trans_type)
            // trans_status is always written as 0, whatever the incoming record holds.
            values.put("trans_status", 0)
            values.put("trans_item_count", temp.trans_item_count)
            values.put("is_cancelled", temp.is_cancelled)
            values.put("is_tax_inclusive", temp.is_tax_inclusive)
            values.put("is_confirm", temp.is_confirm)
            values.put("created_at", temp.created_at)
            values.put("created_by", temp.created_by)
            values.put("updated_at", temp.updated_at)
            values.put("updated_by", temp.updated_by)
            values.put("sent_at", temp.sent_at)
            values.put("app_version", temp.app_version)
            values.put("print_count", temp.print_count)
            values.put("project", temp.project)
            values.put("latitude", temp.latitude)
            values.put("longitude", temp.longitude)
            values.put("address1", temp.address1)
            values.put("address2", temp.address2)
            values.put("address3", temp.address3)
            values.put("address4", temp.address4)
            values.put("phone", temp.phone)
            values.put("fax", temp.fax)
            values.put("email", temp.email)
            values.put("attention", temp.attention)
            values.put("branch_type", temp.branch_type)
            values.put("branch_name", temp.branch_name)
            values.put("d_address1", temp.d_address1)
            values.put("d_address2", temp.d_address2)
            values.put("d_address3", temp.d_address3)
            values.put("d_address4", temp.d_address4)
            values.put("d_phone", temp.d_phone)
            values.put("d_fax", temp.d_fax)
            values.put("d_email", temp.d_email)
            values.put("d_attention", temp.d_attention)
            values.put("credit_limit_ctrl", temp.credit_limit_ctrl)
            values.put("overdue_ctrl", temp.overdue_ctrl)
            values.put("remark1", temp.remark1)
            values.put("remark2", temp.remark2)
            values.put("remark3", temp.remark3)
            values.put("remark4", temp.remark4)
            values.put("remark5", temp.remark5)
            values.put("user_type", temp.user_type)
            values.put("sync_count", temp.sync_count)
            values.put("id", temp.id)
            values.put("ref1", temp.ref1)

            myDataBase!!.insert("temp_sales_inv_history", null, values)

        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
    }

    /**
     * Same batch pattern as the header insert, targeting temp_sales_inv_history_dtl.
     */
    fun insertIntoSalesInvHistoryDtl(tempList: ArrayList<SalesInvHistDtl>) {
        var temp: SalesInvHistDtl
        openDatabase()

        myDataBase!!.beginTransaction()

        for (i in 0 until tempList.size) {

            temp = tempList[i]
            val values = ContentValues()
            values.put("id", temp.id)
            values.put("trans_id", temp.trans_id)
            values.put("stock_id", temp.stock_id)
            values.put("stock_code", temp.stock_code)
            values.put("description", temp.description)
            values.put("description2", temp.description2)
            values.put("description3", temp.description3)
            values.put("uom", temp.uom)
            values.put("rate", temp.rate)
            values.put("unit_price", temp.unit_price)
            values.put("quantity", temp.quantity)
            values.put("disc_pattern", temp.disc_pattern)
            values.put("disc_total_amt", temp.disc_total_amt)
            values.put("sub_total", temp.sub_total)
            values.put("tax_amt", temp.tax_amt)
            values.put("tax_inc_amt", temp.tax_inc_amt)
            values.put("tax_code", temp.tax_code)
            values.put("tax_rate", temp.tax_rate)
            values.put("is_tax_inclusive", temp.is_tax_inclusive)
            values.put("project", temp.project)
            values.put("location", temp.location)
            values.put("seq", temp.seq)
            values.put("delivery_date", temp.delivery_date)
            values.put("printable", temp.printable)
            values.put("barcode", temp.barcode)
            values.put("type", temp.type)
            values.put("img_path", temp.img_path)
            values.put("remark_dtl1", temp.remark_dtl1)
            values.put("remark_dtl2", temp.remark_dtl2)
            values.put("remark_dtl3", temp.remark_dtl3)
            values.put("remark_dtl4", temp.remark_dtl4)
            values.put("remark_dtl5", temp.remark_dtl5)
            values.put("remark_dtl6", temp.remark_dtl6)
            values.put("remark_dtl7", temp.remark_dtl7)
            values.put("remark_dtl8", temp.remark_dtl8)
            values.put("remark_dtl9", temp.remark_dtl9)
            values.put("remark_dtl10", temp.remark_dtl10)
            values.put("sync_count", temp.sync_count)
            values.put("trans_no", temp.trans_no)
            values.put("company_id", temp.company_id)

            myDataBase!!.insert("temp_sales_inv_history_dtl", null, values)

        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
    }

    /**
     * Returns past invoice lines for one customer and item, newest first, within the compID
     * company.
     */
    fun getHistoryDtlBasedOnItem(custCode: String, stkCode: String, uom: String): ArrayList<SalesInvHistDtl> {
        var SelectQUERY: String
        var data: SalesInvHistDtl

        val tempList = ArrayList<SalesInvHistDtl>()


        // Starts with three arguments for the uom-filtered query; it must hold exactly as many
        // values as the chosen query has ? placeholders.
        var whereArg = arrayOf(custCode, stkCode, uom)

        openDatabase()

        // An empty uom matches the item in any unit of measure
        if (uom.isEmpty()) {
            SelectQUERY = "SELECT a.trans_id, a.trans_no, a.company_id, a.cust_code, a.created_at, b.stock_code, b.uom, b.quantity, b.unit_price, b.disc_pattern"
            SelectQUERY += " FROM sales_inv_history a"
            // Lines are matched to their header by trans_no together with company_id, so equal
            // trans_no values in different companies do not mix.
            SelectQUERY += " INNER JOIN sales_inv_history_dtl b ON a.trans_no = b.trans_no AND a.company_id = b.company_id"
            SelectQUERY += " WHERE a.cust_code = ? AND b.stock_code = ? AND a.company_id = $compID "
            SelectQUERY += "ORDER BY a.created_at DESC"
            // The query without a uom filter has only two placeholders, so uom is dropped from the
            // arguments.
            whereArg = arrayOf(custCode, stkCode)

        } else {
            SelectQUERY = "SELECT a.trans_id, a.trans_no, a.company_id, a.cust_code, a.created_at, b.stock_code, b.uom, b.quantity, b.unit_price, b.disc_pattern"
            SelectQUERY += " FROM sales_inv_history a"
            SelectQUERY += " INNER JOIN sales_inv_history_dtl b ON a.trans_no = b.trans_no AND a.company_id = b.company_id"
            SelectQUERY += " WHERE a.cust_code = ? AND b.stock_code = ? AND b.uom = ? AND a.company_id = $compID "
            SelectQUERY += "ORDER BY a.created_at DESC"
        }


        // Customer, stock code and uom go in as bound arguments, so quotes in them cannot alter
        // the SQL.
        val c = myDataBase!!.rawQuery(SelectQUERY, whereArg)
        if (c.moveToFirst()) {
            do {
                data = SalesInvHistDtl()
                data.trans_id = c.getLong(0)
                // getString returns null for a NULL column; the fallback keeps the fields non-null
                // as empty strings.
                data.trans_no = c.getString(1) ?: ""
                data.created_at = c.getString(4) ?: ""
                data.stock_code = c.getString(5) ?: ""
                data.uom = c.getString(6) ?: ""
                data.quantity = c.getDouble(7)
                data.unit_price = c.getDouble(8)
                data.disc_pattern = c.getString(9) ?: ""
                tempList.add(data)
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return tempList
    }

    /**
     * Lists customers of the compID company that appear in sales_inv_history, sorted by name.
     */
    fun getCustListSalesInv(): ArrayList<Customer> {
        var data: Customer

        val tempList = ArrayList<Customer>()
        var SelectQUERY: String
        openDatabase()

        SelectQUERY = "SELECT c.company_id, c.cust_code, c.cust_name, c.cust_name2 FROM sales_inv_history a"
        SelectQUERY += " INNER JOIN customer c ON a.cust_code = c.cust_code AND a.company_id = c.company_id"
        SelectQUERY += " WHERE a.company_id = $compID"
        // A customer with many invoices still appears once, because rows are grouped by cust_code.
        SelectQUERY += " GROUP BY c.cust_code"
        SelectQUERY += " ORDER BY c.cust_name ASC"

        // Writes the full query text to logcat under the dbtrace tag.
        Log.d("dbtrace", SelectQUERY)

        val c = myDataBase!!.rawQuery(SelectQUERY, null)
        if (c.moveToFirst()) {
            do {
                data = Customer()
                data.company_id = c.getInt(0)
                data.cust_code = c.getString(1) ?: ""
                data.cust_name = c.getString(2) ?: ""
                data.cust_name2 = c.getString(3) ?: ""
                tempList.add(data)
            } while (c.moveToNext())
        }
        c.close()

        closeDataBase()
        return tempList
    }

    /**
     * Forwards to the same four-argument getSalesInvHistory as the plain variant; the two differ
     * only in passing true as the last argument instead of false.
     */
    fun getSalesInvHistoryForReport(whereQuery: String, orderBy: String, bindValue: Array<String>?): ArrayList<SalesInvHist> {
        return getSalesInvHistory(whereQuery, orderBy, bindValue, true)
    }

    fun getSalesInvHistory(whereQuery: String, orderBy: String, bindValue: Array<String>?): ArrayList<SalesInvHist> {
        return getSalesInvHistory(whereQuery, orderBy, bindValue, false)
    }

}
