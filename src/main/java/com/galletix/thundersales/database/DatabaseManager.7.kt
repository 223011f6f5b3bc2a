package com.galletix.thundersales.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.models.CustomerInfo
import com.galletix.thundersales.models.RouteCustomer

class DatabaseManager(var context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object{

        //database name
        private const val DATABASE_NAME = "thunder.db"

        //database version
        private const val DATABASE_VERSION = 3

        //customer table
        const val TABLE_CUSTOMER = "customer"
        //temp table for customer info
        const val TABLE_TEMP_CUSTOMER_ADDT_INFO = "temp_customer_addt_info"
        //customer address table
        const val TABLE_CUSTOMER_INFO = "customer_info"
        //customer to routes
        const val TABLE_ROUTE_CUSTOMER = "route_cust"
    }
    private var myDataBase: SQLiteDatabase? = null

    var compID = 0

//----------------------------------------------------------------------------------------------------------------------


    //list of customer
    private fun getAllCust(sorting: String, whrSql: String,
                           bindValue : Array<String?> ?): ArrayList<Customer> {

        val list: ArrayList<Customer> = ArrayList<Customer>()

        this.openDatabase()
        val db = myDataBase

        val cursor: Cursor = db!!.rawQuery("SELECT c.id,c.company_id,c.cust_code,c.cust_name,c.cust_name2,c.cust_type," +
                "c.register_no,c.area,c.agent,c.email,c.currency_code,c.credit_terms,c.credit_limit," +
                "c.outstanding,c.overdue_limit,c.overdue,c.price_tag,c.discount_percent,c.rounding_method," +
                "c.web_url,c.tax_code,c.tax_rate,c.tax_register_no,c.tax_type,c.is_tax_registered," +
                "c.is_exceed,c.is_active,c.is_tax_inclusive,tc.cust_img,c.business_nature " +
                "FROM " + TABLE_CUSTOMER + " c " +
                "LEFT JOIN " + TABLE_TEMP_CUSTOMER_ADDT_INFO + " tc ON tc.cust_code = c.cust_code AND tc.company_id = c.company_id " +
                "WHERE c.company_id = " + compID + " " + whrSql + " " + sorting, bindValue)

        if (cursor.moveToFirst()) {
            do {
                val cust = Customer()

                cust.id = cursor.getLong(0)
                cust.company_id = cursor.getInt(1)
                cust.cust_code = cursor.getString(2)
                cust.cust_name = cursor.getString(3)
                cust.cust_name2 = cursor.getString(4)
                cust.cust_type = cursor.getString(5)
                cust.register_no = cursor.getString(6)
                cust.area = cursor.getString(7)
                cust.agent = cursor.getString(8)
                cust.email = cursor.getString(9)
                cust.currency_code = cursor.getString(10)
                cust.credit_terms = cursor.getString(11)
                cust.credit_limit = cursor.getDouble(12)
                cust.outstanding = cursor.getDouble(13)
                cust.overdue_limit = cursor.getDouble(14)
                cust.overdue = cursor.getDouble(15)
                cust.price_tag = cursor.getString(16)
                cust.discount_percent = cursor.getString(17)
                cust.rounding_method = cursor.getString(18)
                cust.web_url = cursor.getString(19)
                cust.tax_code = cursor.getString(20)
                cust.tax_rate = cursor.getString(21)
                cust.tax_register_no = cursor.getString(22)
                cust.tax_type = cursor.getString(23)
                cust.set_tax_registered(cursor.getInt(24))
                cust.set_exceed(cursor.getInt(25))
                cust.set_active(cursor.getInt(26))
                cust.set_tax_inclusive(cursor.getInt(27))
                cust.cust_img = cursor.getString(28) ?: ""
                cust.business_nature = cursor.getString(29) ?: ""

                //get customer addresses
                val addressList = getCustomerAddress(
                    "WHERE company_id = " + cust.company_id + " AND cust_code = ? AND branch_type = 'B'",
                    "ORDER BY Seq ASC",
                    arrayOf(cust.cust_code)
                )

                for (info in addressList) {
                    cust.address1 = info.address1
                    cust.address2 = info.address2
                    cust.address3 = info.address3
                    cust.address4 = info.address4
                }

                list.add(cust)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return list
    }

    /**
     * to get list of agent
     */
    fun getAgentList(): ArrayList<Customer>{

        val list: ArrayList<Customer> = ArrayList()

        this.openDatabase()
        val db = myDataBase

        val cursor: Cursor = db!!.rawQuery("SELECT agent FROM $TABLE_CUSTOMER WHERE company_id = $compID GROUP BY agent", null)

        if (cursor.moveToFirst()) {
            do {
                val cust = Customer()
                cust.agent = cursor.getString(0)

                list.add(cust)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return list
    }

    /**
     * to insert list of customer address into the table.
     */
    fun insertIntoCustInfo(custInfoList: ArrayList<CustomerInfo>) : Boolean {

        openDatabase()
        val db = myDataBase
        db!!.beginTransaction()
        for (custInfo in custInfoList){
            val cv = ContentValues()
            cv.put("id", custInfo.id)
            cv.put("company_id", custInfo.company_id)
            cv.put("cust_code", custInfo.cust_code)
            cv.put("branch_type", custInfo.branch_type)
            cv.put("branch_code", custInfo.branch_code)
            cv.put("branch_name", custInfo.branch_name)
            cv.put("address1", custInfo.address1)
            cv.put("address2", custInfo.address2)
            cv.put("address3", custInfo.address3)
            cv.put("address4", custInfo.address4)
            cv.put("attention", custInfo.attention)
            cv.put("phone1", custInfo.phone1)
            cv.put("phone2", custInfo.phone2)
            cv.put("mobile1", custInfo.mobile1)
            cv.put("fax1", custInfo.fax1)
            cv.put("fax2", custInfo.fax2)
            cv.put("email", custInfo.email)
            cv.put("seq", custInfo.seq)
            cv.put("created_at", custInfo.created_at)
            cv.put("created_by", custInfo.created_by)
            cv.put("updated_at", custInfo.updated_at)
            cv.put("updated_by", custInfo.updated_by)
            cv.put("deleted_at", custInfo.deleted_at)
            cv.put("deleted_by", custInfo.deleted_by)
            cv.put("sync_count", custInfo.sync_count)
            db.insert(TABLE_CUSTOMER_INFO, null, cv)
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()

        return true

    }

    /**
     * to insert list of route customers into the sqlite db.
     */
    fun insertIntoRouteCust(routeCustList: ArrayList<RouteCustomer>): Boolean {

        openDatabase()
        val db = myDataBase
        db!!.beginTransaction()
        for (routeCust in routeCustList){
            val cv = ContentValues()
            cv.put("company_id", routeCust.company_id)
            cv.put("cust_code", routeCust.cust_code)

            db.insert(TABLE_ROUTE_CUSTOMER, null, cv)
        }
        db.setTransactionSuccessful()
        db.endTransaction()

        closeDataBase()

        return true
    }

    /**
     * to list route customers, optionally filtered by active/non-active status.
     *
     * @param whrSql - where statement
     * @param bindValue - values bound into the where statement
     * @param isFilterActive - whether to filter customers by their active status
     * @param isActiveCust - a flag to decide whether need to filter active or non-active customer
     */
    fun getRouteCust(whrSql: String, bindValue : Array<String?> ?,
                     isFilterActive: Boolean, isActiveCust: Boolean): ArrayList<Customer> {

        val sorting = getCustListSorting()
        val list: ArrayList<Customer> = ArrayList<Customer>()
        var routeCustWhereSQL = whrSql

        if (isFilterActive){
            routeCustWhereSQL += if (routeCustWhereSQL.isNotBlank())
                if (isActiveCust)
                    " AND c.is_active = 1"
                else
                    " AND c.is_active = 0"
            else
                if (isActiveCust)
                    "AND c.is_active = 1"
                else
                    "AND c.is_active = 0"
        }

        this.openDatabase()
        val db = myDataBase

        val cursor: Cursor = db!!.rawQuery("SELECT c.id,r.company_id,r.cust_code,c.cust_name,c.cust_name2," +
                "c.cust_type,c.register_no,c.area,c.agent,c.email,c.currency_code,c.credit_terms," +
                "c.credit_limit,c.outstanding,c.overdue_limit,c.overdue,c.price_tag,c.discount_percent," +
                "c.rounding_method,c.web_url,c.tax_code,c.tax_rate,c.tax_register_no,c.tax_type," +
                "c.is_tax_registered,c.is_exceed,c.is_active,c.is_tax_inclusive,tc.cust_img,c.business_nature " +
                "FROM $TABLE_ROUTE_CUSTOMER r " +
                "INNER JOIN $TABLE_CUSTOMER c ON c.cust_code = r.cust_code AND c.company_id = r.company_id " +
                "LEFT JOIN $TABLE_TEMP_CUSTOMER_ADDT_INFO tc ON tc.cust_code = r.cust_code AND tc.company_id = r.company_id " +
                "WHERE c.company_id = $compID $routeCustWhereSQL ORDER BY $sorting", bindValue)

        if (cursor.moveToFirst()) {
            do {
                val cust = Customer()

                cust.id = cursor.getLong(0)
                cust.company_id = cursor.getInt(1)
                cust.cust_code = cursor.getString(2)
                cust.cust_name = cursor.getString(3)
                cust.cust_name2 = cursor.getString(4)
                cust.cust_type = cursor.getString(5)
                cust.register_no = cursor.getString(6)
                cust.area = cursor.getString(7)
                cust.agent = cursor.getString(8)
                cust.email = cursor.getString(9)
                cust.currency_code = cursor.getString(10)
                cust.credit_terms = cursor.getString(11)
                cust.credit_limit = cursor.getDouble(12)
                cust.outstanding = cursor.getDouble(13)
                cust.overdue_limit = cursor.getDouble(14)
                cust.overdue = cursor.getDouble(15)
                cust.price_tag = cursor.getString(16)
                cust.discount_percent = cursor.getString(17)
                cust.rounding_method = cursor.getString(18)
                cust.web_url = cursor.getString(19)
                cust.tax_code = cursor.getString(20)
                cust.tax_rate = cursor.getString(21)
                cust.tax_register_no = cursor.getString(22)
                cust.tax_type = cursor.getString(23)
                cust.set_tax_registered(cursor.getInt(24))
                cust.set_exceed(cursor.getInt(25))
                cust.set_active(cursor.getInt(26))
                cust.set_tax_inclusive(cursor.getInt(27))
                cust.cust_img = cursor.getString(28) ?: ""
                cust.business_nature = cursor.getString(29) ?: ""

                //get customer addresses
                val addressList = getCustomerAddress(
                    "WHERE company_id = " + cust.company_id + " AND cust_code = ? AND branch_type = 'B'",
                    "ORDER BY Seq ASC",
                    arrayOf(cust.cust_code)
                )

                for (info in addressList) {
                    cust.address1 = info.address1
                    cust.address2 = info.address2
                    cust.address3 = info.address3
                    cust.address4 = info.address4
                }

                list.add(cust)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return list
    }

    /**
     * get customer addresses
     */
    fun getCustomerInfo(whereSql: String, orderBy: String): ArrayList<CustomerInfo> {

        val custInfoList: ArrayList<CustomerInfo> = ArrayList<CustomerInfo>()

        openDatabase()
        val db = myDataBase

        val cursor: Cursor = db!!.rawQuery("SELECT id,company_id,cust_code,branch_type,branch_code,branch_name,address1,address2,address3," +
                "address4,attention,phone1,phone2,mobile1,fax1,fax2,email,seq FROM $TABLE_CUSTOMER_INFO $whereSql $orderBy",null)

        if (cursor.moveToFirst()) {
            do {
                val custInfo = CustomerInfo()

                custInfo.id = cursor.getLong(0)
                custInfo.company_id = cursor.getInt(1)
                custInfo.cust_code = cursor.getString(2)
                custInfo.branch_type = cursor.getString(3)
                custInfo.branch_code = cursor.getString(4)
                custInfo.branch_name = cursor.getString(5)
                custInfo.address1 = cursor.getString(6)
                custInfo.address2 = cursor.getString(7)
                custInfo.address3 = cursor.getString(8)
                custInfo.address4 = cursor.getString(9)
                custInfo.attention = cursor.getString(10)
                custInfo.phone1 = cursor.getString(11)
                custInfo.phone2 = cursor.getString(12)
                custInfo.mobile1 = cursor.getString(13)
                custInfo.fax1 = cursor.getString(14)
                custInfo.fax2 = cursor.getString(15)
                custInfo.email = cursor.getString(16)
                custInfo.seq = cursor.getInt(17)

                custInfoList.add(custInfo)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return custInfoList

    }

    /**
     * to get the address lines of customer addresses.
     * Uses the already opened database and leaves it open.
     */
    private fun getCustomerAddress(whereSql: String, orderBy: String,
                                   bindArgs: Array<String>? = null): ArrayList<CustomerInfo> {

        val custInfoList: ArrayList<CustomerInfo> = ArrayList<CustomerInfo>()
        val db = myDataBase

        val cursor: Cursor = db!!.rawQuery("SELECT address1,address2,address3,address4 FROM $TABLE_CUSTOMER_INFO $whereSql $orderBy", bindArgs)

        if (cursor.moveToFirst()) {
            do {
                val custInfo = CustomerInfo()

                custInfo.address1 = cursor.getString(0)
                custInfo.address2 = cursor.getString(1)
                custInfo.address3 = cursor.getString(2)
                custInfo.address4 = cursor.getString(3)

                custInfoList.add(custInfo)
            } while (cursor.moveToNext())
        }
        cursor.close()

        return custInfoList

    }

}
