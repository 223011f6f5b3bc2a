package com.galletix.thundersales.database

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galletix.thundersales.models.SalesInvHist
import com.galletix.thundersales.models.SalesInvHistDtl
import com.galletix.thundersales.models.Stock

/*
 * Queries that read sales invoice history, top customers, top stock items,
 * stock groups and categories, and monthly sales totals from the database.
 */
class DatabaseManager : SQLiteOpenHelper {

    private var myDataBase: SQLiteDatabase? = null

    /**
     * Company id that scopes the stock group and category description lookups.
     */
    private var compID = 0

    /************************* Queries for Sales History *****************************************************************/

    fun getSalesInvHistory(whereQuery: String, orderBy: String, bindValue: Array<String>?, isReport: Boolean): ArrayList<SalesInvHist>{
        val arr: ArrayList<SalesInvHist> = ArrayList()

        // open the database
        openDatabase()
        // openDatabase must leave myDataBase set, or this throws NullPointerException.
        val db = myDataBase!!

        // The detail and stock joins are added only when isReport is true, and only then may
        // whereQuery filter on d. and s. columns. Each invoice then yields one row per detail
        // line, and GROUP BY h.trans_no folds them back to one row per invoice. whereQuery sits
        // between the joins and GROUP BY, so it must be empty or start with WHERE. orderBy follows
        // GROUP BY, so it must be empty or start with ORDER BY.
        val cursor = db.rawQuery(
            "SELECT h.trans_no, DATE(h.created_at), h.cust_code, h.cust_name, c.cust_name2, h.term, h.agent, h.total_amt, h.trans_id, " +
                    "h.company_id, h.remark1, h.tax_amt, h.address1, h.address2, h.address3, h.address4, h.attention, h.phone, " +
                    "h.d_address1, h.d_address2, h.d_address3, h.d_address4, h.d_phone, h.d_attention, h.ref1, c.cust_name FROM sales_inv_history h " +
                    (if(isReport) "INNER JOIN sales_inv_history_dtl d ON h.trans_no = d.trans_no AND h.company_id = d.company_id " else "") +
                            (if(isReport) "LEFT JOIN stock s ON s.stock_code = d.stock_code AND d.company_id = s.company_id " else "") +
            "LEFT JOIN customer c ON h.cust_code = c.cust_code AND h.company_id = c.company_id " +
                    whereQuery + " GROUP BY h.trans_no " + orderBy,
            bindValue)

        if(cursor.moveToFirst()){
            do{
                val w = SalesInvHist()
                // Cursor indexes follow the SELECT list order, so adding or moving a column shifts
                // every index after it.
                w.trans_no = if(cursor.getString(0) == null) "" else cursor.getString(0)
                w.created_at = if(cursor.getString(1) == null) "" else cursor.getString(1)
                w.cust_code = if(cursor.getString(2) == null) "" else cursor.getString(2)
                w.cust_name = if(cursor.getString(3) == null) "" else cursor.getString(3)
                w.cust_name2 = if(cursor.getString(4) == null) "" else cursor.getString(4)
                w.term = if(cursor.getString(5) == null) "" else cursor.getString(5)
                w.agent = if(cursor.getString(6) == null) "" else cursor.getString(6)
                w.total_amt = cursor.getDouble(7)
                w.trans_id = cursor.getLong(8)
                w.company_id = cursor.getInt(9)
                w.remark1 = if(cursor.getString(10) == null) "" else cursor.getString(10)
                w.tax_amt = cursor.getDouble(11)
                w.address1 = if(cursor.getString(12) == null) "" else cursor.getString(12)
                w.address2 = if(cursor.getString(13) == null) "" else cursor.getString(13)
                w.address3 = if(cursor.getString(14) == null) "" else cursor.getString(14)
                w.address4 = if(cursor.getString(15) == null) "" else cursor.getString(15)
                w.attention = if(cursor.getString(16) == null) "" else cursor.getString(16)
                w.phone = if(cursor.getString(17) == null) "" else cursor.getString(17)
                w.d_address1 = if(cursor.getString(18) == null) "" else cursor.getString(18)
                w.d_address2 = if(cursor.getString(19) == null) "" else cursor.getString(19)
                w.d_address3 = if(cursor.getString(20) == null) "" else cursor.getString(20)
                w.d_address4 = if(cursor.getString(21) == null) "" else cursor.getString(21)
                w.d_phone = if(cursor.getString(22) == null) "" else cursor.getString(22)
                w.d_attention = if(cursor.getString(23) == null) "" else cursor.getString(23)
                w.ref1 = if(cursor.getString(24) == null) "" else cursor.getString(24)

                // fall back to the customer table's name when the invoice has none
                if(w.cust_name.isEmpty())
                    // Index 25 is c.cust_name, which is null when the LEFT JOIN finds no customer
                    // row, so the name then stays empty.
                    w.cust_name = if(cursor.getString(25) == null) "" else cursor.getString(25)

                arr.add(w)

            }while (cursor.moveToNext())
        }
        // The cursor is closed before the database, so no rows are read after its connection is
        // gone.
        cursor.close()

        // close the database
        closeDataBase()

        return arr
    }


    fun getSalesInvHistoryDtl(whereQuery: String, orderBy: String): ArrayList<SalesInvHistDtl> {
        // Runs with no bind values and without the enquiry columns, so whereQuery must hold no ?
        // placeholders.
        return getSalesInvHistoryDtl(whereQuery, orderBy, null, false)
    }

    fun getSalesInvHistoryDtl(whereQuery: String, orderBy: String, bindValue: Array<String>?, isSalesEnquiry: Boolean): ArrayList<SalesInvHistDtl>{
        val arr: ArrayList<SalesInvHistDtl> = ArrayList()

        // open the database
        openDatabase()
        var db = myDataBase!!

        // whereQuery goes after the stock_uom join, so it must be empty or begin with WHERE.
        // ref_cost comes from a LEFT JOIN and has no row behind it when the stock code and uom
        // pair is missing from stock_uom.
        val cursor = db.rawQuery(
                "SELECT d.stock_code, d.description, d.description2, d.remark_dtl1, d.quantity, d.uom, d.unit_price, d.tax_code, " +
                        "d.disc_pattern, d.sub_total, su.ref_cost, d.seq, d.tax_rate " +
                        (if(isSalesEnquiry) ", h.trans_no, h.cust_code, h.cust_name, h.created_at, d.tax_inc_amt " else "") +
                        " FROM sales_inv_history h INNER JOIN sales_inv_history_dtl d ON h.trans_no = d.trans_no AND h.company_id = d.company_id " +
                        "LEFT JOIN stock_uom su ON d.stock_code = su.stock_code AND d.uom = su.uom AND d.company_id = su.company_id " +
                        whereQuery + " " + orderBy, bindValue)

        if(cursor.moveToFirst()){
            do{
                val w = SalesInvHistDtl()
                w.stock_code = if(cursor.getString(0) == null) "" else cursor.getString(0)
                w.description = if(cursor.getString(1) == null) "" else cursor.getString(1)
                w.description2 = if(cursor.getString(2) == null) "" else cursor.getString(2)
                w.remark_dtl1 = if(cursor.getString(3) == null) "" else cursor.getString(3)
                w.quantity = cursor.getDouble(4)
                w.uom = if(cursor.getString(5) == null) "" else cursor.getString(5)
                w.unit_price = cursor.getDouble(6)
                w.tax_code = if(cursor.getString(7) == null) "" else cursor.getString(7)
                w.disc_pattern = if(cursor.getString(8) == null) "" else cursor.getString(8)
                w.sub_total = cursor.getDouble(9)
                w.ref_cost = cursor.getDouble(10)

                // Indexes 13 to 17 exist only when isSalesEnquiry adds its extra columns to the
                // SELECT list. Reading them outside this branch would go past the last column.
                if(isSalesEnquiry){
                    w.tax_rate = if(cursor.getString(12) == null) "" else cursor.getString(12)
                    w.trans_no = if(cursor.getString(13) == null) "" else cursor.getString(13)
                    w.cust_code = if(cursor.getString(14) == null) "" else cursor.getString(14)
                    w.cust_name = if(cursor.getString(15) == null) "" else cursor.getString(15)
                    w.created_at = if(cursor.getString(16) == null) "" else cursor.getString(16)
                    w.tax_inc_amt = cursor.getDouble(17)
                }

                arr.add(w)

            }while (cursor.moveToNext())
        }
        cursor.close()

        // close the database
        closeDataBase()

        return arr
    }


    fun getSalesInvHistoryForSalesEnquiry(whereQuery: String, orderBy: String, bindValue: Array<String>?): ArrayList<HashMap<String, String>>{
        val arr: ArrayList<HashMap<String, String>> = ArrayList()

        // open the database
        openDatabase()
        var db = myDataBase!!

        val sb = StringBuilder()

            // The INNER JOIN on customer drops invoices whose cust_code has no customer row for
            // the same company. DISTINCT merges result rows that match in every selected column,
            // such as one item listed twice on an invoice with the same quantity and price.
            sb.append("SELECT DISTINCT h.cust_code, h.cust_name, c.cust_name2, d.stock_code, d.description, d.quantity, d.uom, d.unit_price, " +
                    "d.disc_pattern, h.trans_no, DATE(h.created_at), d.sub_total, c.cust_name FROM sales_inv_history h INNER JOIN sales_inv_history_dtl d " +
                    "ON h.trans_no = d.trans_no AND h.company_id = d.company_id " +
                    "INNER JOIN customer c ON h.cust_code = c.cust_code AND h.company_id = c.company_id ")
            // the stock table is only joined when the filter refers to stock columns
            sb.append(if( !whereQuery.contains("stock_code") && !whereQuery.contains("stock_group") && !whereQuery.contains("stock_category") ) "" else
                "LEFT JOIN stock s ON s.stock_code = d.stock_code AND h.company_id = s.company_id ")
            // The join test is a plain substring check on whereQuery, so a filter on any other s.
            // column only gets the join if one of those three words also appears. A non-empty
            // whereQuery must start with WHERE.
            sb.append(whereQuery + " " + orderBy)

        Log.d("DbDebug", sb.toString())

        val cursor = db.rawQuery(sb.toString(), bindValue)

        if(cursor.moveToFirst()){

            do{

                var custName: String = if(cursor.getString(1) == null) "" else cursor.getString(1)

                if(custName.isEmpty()){
                    custName = if(cursor.getString(12) == null) "" else cursor.getString(12)
                }

                val hashMap: HashMap<String, String> = HashMap()
                hashMap["cust_code"] = if(cursor.getString(0) == null) "" else cursor.getString(0)
                hashMap["cust_name"] = custName
                hashMap["cust_name2"] = if(cursor.getString(2) == null) "" else cursor.getString(2)
                hashMap["stock_code"] = if(cursor.getString(3) == null) "" else cursor.getString(3)
                hashMap["description"] = if(cursor.getString(4) == null) "" else cursor.getString(4)
                // Numeric columns are stored as the text SQLite returns for them, so callers parse
                // quantity, unit_price and sub_total themselves.
                hashMap["quantity"] = if(cursor.getString(5) == null) "" else cursor.getString(5)
                hashMap["uom"] = if(cursor.getString(6) == null) "" else cursor.getString(6)
                hashMap["unit_price"] = if(cursor.getString(7) == null) "" else cursor.getString(7)
                hashMap["disc_pattern"] = if(cursor.getString(8) == null) "" else cursor.getString(8)
                hashMap["trans_no"] = if(cursor.getString(9) == null) "" else cursor.getString(9)
                hashMap["created_at"] = if(cursor.getString(10) == null) "" else cursor.getString(10)
                hashMap["sub_total"] = if(cursor.getString(11) == null) "" else cursor.getString(11)


                arr.add(hashMap)

            }while (cursor.moveToNext())
        }
        cursor.close()

        // close the database
        closeDataBase()

        return arr
    }

    /************************* Queries for Top Sales and Totals *****************************************************************/

    fun getTopCust(select: String, tbl: String, whr: String): ArrayList<SalesInvHist>{
        val arr: ArrayList<SalesInvHist> = ArrayList()

        // open the database
        openDatabase()
        val db = myDataBase!!

        // select must return the total first, then the customer code and name, in that order. whr
        // carries every clause after the table name, including WHERE, GROUP BY and ORDER BY. No
        // bind values are passed, so any literal has to be written into whr.
        val cursor = db.rawQuery("SELECT "+select+" FROM " + tbl + " " + whr, null)

        if(cursor.moveToFirst()){
            do{
                val w = SalesInvHist()
                w.total_amt = cursor.getDouble(0)
                w.cust_code = if(cursor.getString(1) == null) "" else cursor.getString(1)
                w.cust_name = if(cursor.getString(2) == null) "" else cursor.getString(2)

                arr.add(w)

            }while (cursor.moveToNext())
        }
        cursor.close()

        // close the database
        closeDataBase()

        return arr
    }


    fun getTopStk(select: String, tbl: String, whr: String): ArrayList<SalesInvHistDtl>{
        val arr: ArrayList<SalesInvHistDtl> = ArrayList()

        // open the database
        openDatabase()
        val db = myDataBase!!

        // Same column contract as getTopCust: quantity first, then stock code and description.
        val cursor = db.rawQuery("SELECT "+select+" FROM " + tbl + " " + whr, null)

        if(cursor.moveToFirst()){
            do{
                val w = SalesInvHistDtl()
                w.quantity = cursor.getDouble(0)
                w.stock_code = if(cursor.getString(1) == null) "" else cursor.getString(1)
                w.description = if(cursor.getString(2) == null) "" else cursor.getString(2)

                arr.add(w)

            }while (cursor.moveToNext())
        }
        cursor.close()

        // close the database
        closeDataBase()

        return arr
    }

    fun getTopStkGrp(select: String, tbl: String, whr: String): ArrayList<Stock>{
        val arr: ArrayList<Stock> = ArrayList()

        // open the database
        openDatabase()
        val db = myDataBase!!

        // select must return the quantity first, then the stock group.
        val cursor = db.rawQuery("SELECT "+select+" FROM " + tbl + " " + whr, null)

        if(cursor.moveToFirst()){
            do{
                val w = Stock()
                w.bal_qty = cursor.getDouble(0)
                w.stock_group = if(cursor.getString(1) == null) "" else cursor.getString(1)

                // The description is looked up with the raw group value, before an empty group
                // becomes "-", and only within compID.
                w.description = getStringFromTable("description", "stock_group",
                    "WHERE stock_group = ? AND company_id = ?", arrayOf(w.stock_group, compID.toString()))

                // Empty values are shown as "-". This runs after the lookup, so the lookup never
                // searches for "-".
                if(w.stock_group.isEmpty()){
                    w.stock_group = "-"
                }

                if(w.description.isEmpty()){
                    w.description = "-"
                }


                arr.add(w)

            }while (cursor.moveToNext())
        }
        cursor.close()

        // close the database
        closeDataBase()

        return arr
    }

    fun getTopStkCat(select: String, tbl: String, whr: String): ArrayList<Stock>{
        val arr: ArrayList<Stock> = ArrayList()

        // open the database
        openDatabase()
        val db = myDataBase!!

        // select must return the quantity first, then the stock category.
        val cursor = db.rawQuery("SELECT "+select+" FROM " + tbl + " " + whr, null)

        if(cursor.moveToFirst()){
            do{
                val w = Stock()
                w.bal_qty = cursor.getDouble(0)
                w.stock_category = if(cursor.getString(1) == null) "" else cursor.getString(1)

                // Same order as for groups: look up with the raw category first, then replace an
                // empty category or description with "-".
                w.description = getStringFromTable("description", "stock_category",
                    "WHERE stock_category = ? AND company_id = ?", arrayOf(w.stock_category, compID.toString()))

                if(w.stock_category.isEmpty()){
                    w.stock_category = "-"
                }

                if(w.description.isEmpty()){
                    w.description = "-"
                }


                arr.add(w)

            }while (cursor.moveToNext())
        }
        cursor.close()

        // close the database
        closeDataBase()

        return arr
    }

    fun getMonthlyTotalSales(select: String, tbl: String, whr: String): Double{
        var amount = 0.0
        // open the database
        openDatabase()
        val db = myDataBase!!

        val cursor = db.rawQuery("SELECT "+select+" FROM " + tbl + " " + whr, null)

        if(cursor.moveToFirst()){
            do{

                // the value of the last row is returned
                amount = cursor.getDouble(0)


            }while (cursor.moveToNext())
        }
        cursor.close()

        // close the database
        closeDataBase()

        return amount
    }

}
