package com.galletix.thundersales.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galletix.thundersales.models.Company
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.PriceRule
import com.galletix.thundersales.models.StockImage
import com.galletix.thundersales.models.StockUOM
import com.galletix.thundersales.models.UserHasCompany
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.models.UserInfo
import java.util.ArrayList

/**
 * As a Kotlin object, this helper is built once, on first use. The name from
 * tempObj.getCurrentDBName() is read only then and stays fixed for the life of the process. The
 * schema version is 1.
 */
object DatabaseManager : SQLiteOpenHelper(
    MyApp.applicationContext(), tempObj.getCurrentDBName(), null, 1) {
    /**
     * Each method calls openDatabase before using myDataBase and calls closeDataBase before
     * returning, so on the normal path no cursor or transaction outlives a single call.
     */
    private var myDataBase: SQLiteDatabase? = null
    /**
     * Every company-scoped query here filters on compID, so only rows for that company come back.
     */
    private var compID = 0

    // Writes into temp_stock_uom when isTemp is set, otherwise into stock_uom
    fun insertIntoStockUOM(tempList: ArrayList<StockUOM>, isTemp: Boolean): Boolean {
        openDatabase()
        // All rows go into one transaction and are committed together. insert returns -1 rather
        // than throwing when a row is rejected, so that row is skipped, the others still commit
        // and the method still returns true. An empty list commits nothing and also returns true.
        myDataBase!!.beginTransaction()

        for(uom in tempList) {
            val cv = ContentValues().apply {
                put("id", uom.id)
                put("company_id", uom.company_id)
                put("stock_code", uom.stock_code)
                put("uom", uom.uom)
                put("rate", uom.rate)
                put("shelf", uom.shelf)
                put("bal_qty", uom.bal_qty)
                put("barcode", uom.barcode)
                put("ref_price", uom.ref_price)
                put("min_sale_price", uom.min_sale_price)
                put("max_sale_price", uom.max_sale_price)
                put("ref_cost", uom.ref_cost)
                put("min_cost", uom.min_cost)
                put("max_cost", uom.max_cost)
                put("bal_qty", uom.bal_qty)
                put("min_qty", uom.min_qty)
                put("max_qty", uom.max_qty)
                put("udf1", uom.udf1)
                put("udf2", uom.udf2)
                put("udf3", uom.udf3)
                put("is_base", uom.is_base)
                put("is_sales_uom", uom.is_sales_uom)
                put("created_type", uom.created_type)
                put("created_at", uom.created_at)
                put("created_by", uom.created_by)
                put("updated_at", uom.updated_at)
                put("updated_by", uom.updated_by)
                put("deleted_at", uom.deleted_at)
                put("deleted_by", uom.deleted_by)
                put("sync_count", uom.sync_count)
                put("parent_id", uom.parent_id)
            }
            // The table is chosen per call, so one batch never mixes temp_stock_uom and stock_uom
            // rows.
            if (isTemp) {
                myDataBase!!.insert("temp_stock_uom", null, cv)
            } else {
                myDataBase!!.insert("stock_uom", null, cv)
            }
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getStockUom(stkCode: String): ArrayList<StockUOM> {
        val sql = "SELECT id,company_id,stock_code,uom,rate,shelf,barcode, ref_price,min_sale_price,max_sale_price," +
                "ref_cost,min_cost,max_cost,bal_qty,min_qty,max_qty FROM stock_uom " +
                "WHERE company_id = ? AND stock_code = ? ORDER BY rate ASC"
        val list = arrayListOf<StockUOM>()

        openDatabase()
        val c = myDataBase!!.rawQuery(sql, arrayOf(compID.toString(), stkCode))
        if (c.moveToFirst()) {
            do {
                list += StockUOM().apply {
                    id = c.getInt(0)
                    company_id = c.getInt(1)
                    stock_code = c.getString(2)
                    uom = c.getString(3)
                    rate = c.getDouble(4)
                    shelf = c.getString(5)
                    barcode = c.getString(6)
                    ref_price = c.getDouble(7)
                    min_sale_price = c.getDouble(8)
                    max_sale_price = c.getDouble(9)
                    ref_cost = c.getDouble(10)
                    min_cost = c.getDouble(11)
                    max_cost = c.getDouble(12)
                    bal_qty = c.getDouble(13)
                    min_qty = c.getDouble(14)
                    max_qty = c.getDouble(15)
                }
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()

        return list
    }

    fun insertIntoStockImg(tempList: ArrayList<StockImage>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        tempList.forEach {
            val cv = ContentValues().apply {
                put("id", it.id)
                put("company_id", it.company_id)
                put("stock_code", it.stock_code)
                put("uom", it.uom)
                put("img_path", it.img_path)
                put("seq", it.seq)
                put("created_at", it.created_at)
                put("updated_at", it.updated_at)
                put("deleted_at", it.deleted_at)
            }
            myDataBase!!.insert("stock_img", null, cv)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()

        closeDataBase()
        return true
    }

    fun getAllStkImg(): ArrayList<StockImage> {
        val list = arrayListOf<StockImage>()
        openDatabase()

        // There is no company filter, so image paths for every company are returned, and only
        // img_path is filled in.
        val c = myDataBase!!.rawQuery("SELECT img_path FROM stock_img", null)
        if (c.moveToFirst()) {
            do {
                list += StockImage().apply {
                    img_path = c.getString(0)
                }
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return list
    }

    /**
     * bindValue must give the company_id and then the stock_code, matching the two placeholders in
     * that order.
     */
    fun getStkImg(bindValue: Array<String>?): ArrayList<String> {
        val list = arrayListOf<String>()
        openDatabase()

        val c = myDataBase!!.rawQuery("SELECT img_path FROM stock_img " +
                "WHERE company_id = ? AND stock_code = ? ORDER BY seq", bindValue)
        if (c.moveToFirst()) {
            do {
                list += c.getString(0)
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return list
    }

    fun insertIntoUserHasCompany(tempList: ArrayList<UserHasCompany>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        for(uc in tempList) {
            val cv = ContentValues()
            cv.put("id", uc.id)
            cv.put("company_id", uc.company_id)
            cv.put("user_id", uc.user_id)

            myDataBase!!.insert("user_has_company",null, cv)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllUserHasCompany(): ArrayList<UserHasCompany> {
        val list = arrayListOf<UserHasCompany>()
        openDatabase()
        // compID is an Int written straight into the SQL, so no bind argument is needed.
        val c = myDataBase!!.rawQuery("SELECT id, company_id, user_id FROM user_has_company " +
                "WHERE company_id = $compID", null)

        if (c.moveToFirst()) {
            do {
                list += UserHasCompany().apply {
                    id = c.getInt(0)
                    company_id = c.getInt(1)
                    user_id = c.getInt(2)
                }
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return list
    }

    /*====User_Info=====*/
    fun insertIntoUserInfo(tempList: ArrayList<UserInfo>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        for(ui in tempList) {
            val cv = ContentValues().apply {
                put("id", ui.id)
                put("pivot_id", ui.pivot_id)
                put("code", ui.code)
                put("active", ui.active)
                put("location", ui.location)
                put("modify_by", ui.modify_by)
                put("created_at", ui.created_at)
                put("updated_at", ui.updated_at)
                put("parent_id", ui.parent_id)
            }
            myDataBase!!.insert("user_info",null, cv)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllUserInfo(filter: String): ArrayList<UserInfo> {
        val list = arrayListOf<UserInfo>()
        openDatabase()
        // filter is placed directly after the table name, so it must be empty or a complete clause
        // such as a WHERE or ORDER BY.
        val c = myDataBase!!.rawQuery("SELECT id, pivot_id, code, active, location, parent_id FROM user_info $filter", null)

        if (c.moveToFirst()) {
            do {
                list += UserInfo().apply {
                    id = c.getInt(0)
                    pivot_id = c.getInt(1)
                    code = c.getString(2)
                    active = c.getInt(3)
                    location = c.getString(4)
                    parent_id = c.getInt(5)
                }
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return list
    }

    fun getPriceRule(settingID: Int): ArrayList<PriceRule> {
        val list = arrayListOf<PriceRule>()
        openDatabase()

        val c = myDataBase!!.rawQuery("SELECT id, caption, value FROM user_has_setting " +
                "WHERE company_id = $compID AND setting_id = $settingID " +
                "ORDER BY CAST(value AS INTEGER) ASC", null)
        if (c.moveToFirst()) {
            do {
                list += PriceRule().apply {
                    id = c.getInt(0)
                    // A NULL caption becomes an empty string, so name is never null.
                    name = c.getString(1) ?: ""
                    // A NULL value becomes seq 0. Text that is not a whole number makes toInt
                    // throw NumberFormatException.
                    seq = (c.getString(2) ?: "0").toInt()
                }
            } while (c.moveToNext())
        }

        c.close()
        closeDataBase()

        return list
    }

    /*=====User Has Setting=====*/
    fun insertIntoUserHasSetting(tempList: ArrayList<UserHasSetting>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        for(us in tempList) {
            val cv = ContentValues().apply {
                put("id", us.id)
                put("company_id", us.company_id)
                put("user_id", us.user_id)
                put("setting_id", us.setting_id)
                put("value", us.value)
                put("pivot_id", us.pivot_id)
                put("setting_detail_id", us.setting_detail_id)
                put("setting", us.setting)
                put("caption", us.caption)
            }

            myDataBase!!.insert("user_has_setting",null, cv)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getUserHasSetting(): ArrayList<UserHasSetting> {
        // Passing null means no setting_id filter, so every matching row for the company is
        // returned.
        return getUserHasSetting(null)
    }

    //get specific fields from user_has_setting with filter
    fun getUserHasSetting(sID: Int?): ArrayList<UserHasSetting> {
        val list = arrayListOf<UserHasSetting>()
        openDatabase()
        val sql = "SELECT setting_id, value, caption FROM user_has_setting " +
                "WHERE company_id = $compID AND user_id <> 0 " +
                (if(sID != null) "AND setting_id = '$sID' " else "") +
                        "ORDER BY id ASC"
        Log.d("tester", sql)
        val c = myDataBase!!.rawQuery(sql, null)
        if (c.moveToFirst()) {
            do {
                // Only setting_id and value are read here. caption is selected but left at its
                // default.
                list += UserHasSetting().apply {
                    setting_id = c.getInt(0)
                    value = c.getString(1)
                }
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return list
    }

    /*=====Company===*/
    fun insertIntoCompany(tempList: ArrayList<Company>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        for(tmp in tempList) {
            val cv = ContentValues().apply {
                put("id", tmp.id)
                put("company_name", tmp.company_name)
                put("active", tmp.active)
                put("created_at", tmp.created_at)
                put("updated_at", tmp.updated_at)
                put("deleted_at", tmp.deleted_at)
            }
            myDataBase!!.insert("company",null, cv)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    //get all company
    fun getAllCompany(isJoinUser: Boolean): ArrayList<Company> {
        val list = arrayListOf<Company>()
        openDatabase()

        // The join keeps a company only when it is active and is linked through user_has_company
        // to an active user_info row (uhc.id = ui.pivot_id). There is no DISTINCT, so a company
        // with several such links is returned once per link.
        val sql = if(isJoinUser) "SELECT c.id, c.company_name FROM company c INNER JOIN user_has_company uhc ON c.id = uhc.company_id " +
                "INNER JOIN user_info ui ON uhc.id = ui.pivot_id WHERE c.active = 1 AND ui.active = 1 ORDER BY c.id ASC"
            else "SELECT id, company_name FROM company WHERE active = 1 ORDER BY id ASC"

        val c = myDataBase!!.rawQuery(sql, null)
        if (c.moveToFirst()) {
            do {
                list += Company().apply {
                    id = c.getInt(0)
                    company_name = c.getString(1)
                }
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return list
    }

    fun getSingleCompany(): Company {
        val company = Company().apply {
            // Inside apply, id and company_name set fields on the new Company, while myDataBase
            // and compID still resolve to this object. If no row has id compID, the Company is
            // returned with its default fields.
            openDatabase()
            val c = myDataBase!!.rawQuery("SELECT id, company_name FROM company " +
                    "WHERE id = $compID ORDER BY id ASC", null)
            if (c.moveToFirst()) {
                do {
                    id = c.getInt(0)
                    company_name = c.getString(1)
                } while (c.moveToNext())
            }
            c.close()
            closeDataBase()
        }
        return company
    }

    /*=====Company Info===*/
    fun insertIntoCompanyInfo(tempList: ArrayList<CompanyInfo>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        for(ci in tempList) {
            val cv = ContentValues().apply {
                put("id", ci.id)
                put("company_id", ci.company_id)
                put("email", ci.email)
                put("reg_no", ci.reg_no)
                put("address_1", ci.address_1)
                put("address_2", ci.address_2)
                put("address_3", ci.address_3)
                put("address_4", ci.address_4)
                put("tax_code", ci.tax_code)
                put("tax_rate", ci.tax_rate)
                put("phone", ci.phone)
                put("fax", ci.fax)
                put("website", ci.website)
                put("logo_img_path", ci.logo_img_path)
                put("price_decimal", ci.price_decimal)
                put("stock_decimal", ci.stock_decimal)
                put("tax_starting_date", ci.tax_starting_date)
                put("is_tax", ci.is_tax)
                put("is_tax_inclusive", ci.is_tax_inclusive)
                put("package_calculation", ci.package_calculation)
                put("tax_inclusive_by", ci.tax_inclusive_by)
                put("tax_inclusive_type", ci.tax_inclusive_type)
                put("bill_addr_type", ci.bill_addr_type)
                put("disc_round_type", ci.disc_round_type)
                put("banner_img", ci.banner_img)
                put("cheque_length", ci.cheque_length)
                put("bank_detail", ci.bank_detail)
                put("is_show_multi_uom", ci.is_show_multi_uom)
                put("so_qty_checking", ci.so_qty_checking)
                put("is_deduct_qty", ci.is_deduct_qty)
                put("is_server_report", ci.is_server_report)
                put("is_show_sales_uom", ci.is_show_sales_uom)
            }
            myDataBase!!.insert("company_info",null, cv)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getCompanyInfo(): ArrayList<CompanyInfo> {
        return getCompanyInfo(compID)
    }

    // Returns the last matching row, or an empty CompanyInfo when there is none
    fun getOneCompanyInfo(): CompanyInfo {
        var ci = CompanyInfo()
        for(x in getCompanyInfo(compID)) {
            ci = x
        }
        return ci
    }
}
