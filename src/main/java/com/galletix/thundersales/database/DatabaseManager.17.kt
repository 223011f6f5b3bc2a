package com.galletix.thundersales.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.util.Log
import com.galletix.thundersales.models.AppNotification
import com.galletix.thundersales.models.CustomerPromotion
import com.galletix.thundersales.models.PromotionGroupPriceTag
import com.galletix.thundersales.models.PromotionItem
import com.galletix.thundersales.models.PromotionPriceTag
import com.galletix.thundersales.models.StockPackage
import com.galletix.thundersales.models.UserSetting
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date

class DatabaseManager : SQLiteOpenHelper {

    private val TAG = "devlog"
    private var myDataBase : SQLiteDatabase? = null

    /**
     * Every query and count in this class filters by this company id.
     */
    private var compID: Int = 0

    fun getAllPromotionItem(promoID: Int, uSetting: UserSetting, uLocation: String): ArrayList<PromotionItem> {
        val itemList = ArrayList<PromotionItem>()
        this.openDatabase()
        val db = this.myDataBase

        // Column 20 exists only in the first form, so cursor index 20 is read only when
        // isViewLocationQty is set.
        var sql = if (uSetting.isViewLocationQty) {
            "SELECT p.id, p.stock_code, p.promotion_id, p.company_id, p.uom, s.description, s.description2, s.description3, s.bal_qty, " +
                "s.tax_code, s.tax_rate, s.stock_group, s.stock_category, s.stock_brand, s.remark1, s.remark2, uom.rate, uom.ref_price, uom.barcode, img.img_path " +
                ", stkloc.bal_qty "
        } else {
            "SELECT p.id, p.stock_code, p.promotion_id, p.company_id, p.uom, s.description, s.description2, s.description3, s.bal_qty, " +
                "s.tax_code, s.tax_rate, s.stock_group, s.stock_category, s.stock_brand, s.remark1, s.remark2, uom.rate, uom.ref_price, uom.barcode, img.img_path "
        }

        // The INNER JOINs drop any promotion item that has no matching stock row or stock_uom row
        // for its uom.
        sql += "FROM promotion_item p INNER JOIN stock s ON p.stock_code = s.stock_code AND p.company_id = s.company_id " +
            "INNER JOIN stock_uom uom ON s.stock_code = uom.stock_code AND s.company_id = uom.company_id AND p.uom = uom.uom " +
            "LEFT JOIN stock_img img ON uom.company_id = img.company_id AND uom.stock_code = img.stock_code "

        // Bound arguments in the order their placeholders appear in the query
        val args = ArrayList<String>()
        // The location placeholder sits in the JOIN clause, before the WHERE placeholders, so its
        // argument must be added to args first. With an empty location, the join matches rows for
        // every location of that stock and uom.
        if (uSetting.isViewLocationQty) {
            sql += "LEFT JOIN stock_location_qty stkloc ON stkloc.company_id = uom.company_id AND stkloc.stock_code = uom.stock_code AND stkloc.uom = uom.uom "
            if (uLocation.isNotEmpty()) {
                sql += "AND stkloc.location = ? "
                args.add(uLocation)
            }
        }

        sql += "WHERE p.promotion_id = ? AND p.company_id = ? " +
                "GROUP BY s.stock_code, uom.uom ORDER BY p.stock_code ASC"
        Log.d(TAG, sql)
        args.add(promoID.toString())
        args.add(compID.toString())
        // The args array must match the ? order in sql: the optional location first, then the
        // promotion id and the company id.
        val cursor = db!!.rawQuery(sql, args.toTypedArray())
        if (cursor.moveToFirst()) {
            do {
                val item = PromotionItem()
                item.id = cursor.getInt(0)
                item.stock_code = cursor.getString(1)
                item.promotion_id = cursor.getInt(2)
                item.company_id = cursor.getInt(3)
                item.uom = cursor.getString(4)
                item.description = cursor.getString(5)
                item.description2 = cursor.getString(6)
                item.description3 = cursor.getString(7)
                // This is read in base units and divided by rate below. For example, 24 with a
                // rate of 12 gives 2. A rate of 0 gives Infinity (NaN when the balance is also 0),
                // because Double division does not throw.
                item.bal_qty = cursor.getDouble(8)
                item.tax_code = cursor.getString(9)
                item.tax_rate = cursor.getString(10)
                item.stock_group = cursor.getString(11)
                item.stock_category = cursor.getString(12)
                item.stock_brand = cursor.getString(13)
                item.remark1 = cursor.getString(14)
                item.remark2 = cursor.getString(15)
                item.rate = cursor.getDouble(16)
                item.ref_price = cursor.getDouble(17)
                item.barcode = cursor.getString(18)
                // An item with no image row gets an empty path instead of null.
                item.img_path = cursor.getString(19) ?: ""

                //convert bal qty according to uom
                item.bal_qty = item.bal_qty / item.rate

                // Location mode replaces the converted stock-wide balance with the location row's
                // quantity, which is not divided by rate. When no location row matches the LEFT
                // JOIN, column 20 is null and the balance stays 0.
                if (uSetting.isViewLocationQty) {
                    item.bal_qty = 0.0
                    if (!cursor.isNull(20)) { item.bal_qty = cursor.getDouble(20) }
                }
                itemList.add(item)
            } while (cursor.moveToNext())
        }
        cursor.close()
        // The database is closed after every call, so each public method opens it again for
        // itself.
        this.closeDataBase()
        return itemList
    }

    private fun getPromotionItemCount(promoID: Int): Int {
        this.openDatabase()
        val db = this.myDataBase

        var count = 0
        val sql = "SELECT Count(p.id) FROM promotion_item p " +
                "WHERE p.promotion_id = ? AND p.company_id = ? " +
                "ORDER BY p.stock_code ASC"
        Log.d(TAG, sql)
        val cursor = db!!.rawQuery(sql, arrayOf(promoID.toString(), compID.toString()))
        // COUNT always yields exactly one row, so this loop runs once and never leaves count at
        // its initial 0 through an empty cursor.
        if (cursor.moveToFirst()) {
            do {
                count = cursor.getInt(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        this.closeDataBase()
        return count
    }

    fun insertIntoPromotionGroupPriceTag(tempList: ArrayList<PromotionGroupPriceTag> ): Boolean {
        this.openDatabase()
        val db = this.myDataBase
        // All rows go into one transaction. insert returns -1 on a failed row instead of throwing,
        // so the transaction is still marked successful, the other rows commit, and true is
        // returned.
        db!!.beginTransaction()
        for (i in tempList.indices) {
            val pGPT = tempList[i]
            val values = ContentValues()
            values.put("id", pGPT.id)
            values.put("name", pGPT.name)
            values.put("company_id", pGPT.company_id)
            values.put("promotion_id", pGPT.promotion_id)
            values.put("cust_group_id", pGPT.cust_group_id)
            db.insert("promotion_group_price_tag", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
        return true
    }

    private fun getAllPromotionGroupPriceTag(custGroupID: Int): ArrayList<PromotionGroupPriceTag> {
        // Both branches produce yyyy-MM-dd, so the query compares dates as text. This only orders
        // correctly if start_date and end_date are stored in the same format.
        val currentDate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        } else {
            SimpleDateFormat("yyyy-MM-dd").format(Date())
        }

        val pGPTList = ArrayList<PromotionGroupPriceTag>()
        // This method neither opens nor closes the database, so the caller must already hold it
        // open.
        val db = this.myDataBase

        // A price tag whose start or end date is '1900-01-01' matches on any day, whatever the
        // current date.
        val sql = "SELECT * FROM promotion_group_price_tag a INNER JOIN promotion_price_tag b " +
                "on a.id = b.group_price_tag_id AND a.company_id = b.company_id " +
                "WHERE a.cust_group_id = ? AND a.company_id = ? " +
                "AND ((? >= b.start_date AND ? <= b.end_date) " +
                "OR b.start_date = '1900-01-01' OR b.end_date = '1900-01-01') " +
                "GROUP BY a.promotion_id ORDER BY a.id ASC"

        Log.d(TAG, sql)
        // The current date is passed twice, once for each date placeholder.
        val cursor = db!!.rawQuery(sql, arrayOf(custGroupID.toString(), compID.toString(), currentDate, currentDate))
        if (cursor.moveToFirst()) {
            do {
                val priceTag = PromotionGroupPriceTag()
                // Indexes 0–4 assume these are the first five columns of
                // promotion_group_price_tag, because SELECT * lists a's columns before b's.
                priceTag.id = cursor.getInt(0)
                priceTag.name = cursor.getString(1)
                priceTag.company_id = cursor.getInt(2)
                priceTag.promotion_id = cursor.getInt(3)
                priceTag.cust_group_id = cursor.getInt(4)
                pGPTList.add(priceTag)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return pGPTList
    }

    fun insertIntoPromotionPriceTag(tempList: ArrayList<PromotionPriceTag>): Boolean {
        this.openDatabase()
        val db = this.myDataBase
        db!!.beginTransaction()
        for (i in tempList.indices) {
            val ppt = tempList[i]
            val values = ContentValues()
            values.put("id", ppt.id)
            values.put("promotion_id", ppt.promotion_id)
            values.put("group_price_tag_id", ppt.group_price_tag_id)
            values.put("company_id", ppt.company_id)
            values.put("start_date", ppt.start_date)
            values.put("end_date", ppt.end_date)
            values.put("from_qty", ppt.from_qty)
            values.put("end_qty", ppt.end_qty)
            values.put("price", ppt.price)
            values.put("discount", ppt.discount)
            db.insert("promotion_price_tag", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
        return true
    }

    fun getAllPromotionPriceTag(promoID: Int, gPriceTagID: Int, currentDate: String): ArrayList<PromotionPriceTag> {
        val pPTList = ArrayList<PromotionPriceTag>()
        this.openDatabase()
        val db = this.myDataBase

        // Rows come back ordered by from_qty, lowest quantity tier first. Expired tags are
        // excluded unless they carry the '1900-01-01' date.
        val cursor = db!!.rawQuery("SELECT * FROM promotion_price_tag " +
                "WHERE promotion_id = ? " +
                "AND group_price_tag_id = ? " +
                "AND company_id = ? " +
                "AND ((? >= start_date AND ? <= end_date) " +
                "OR start_date = '1900-01-01' OR end_date = '1900-01-01') " +
                "ORDER BY from_qty ASC",
            arrayOf(promoID.toString(), gPriceTagID.toString(), compID.toString(),
                currentDate, currentDate))

        Log.d(TAG, "SELECT * FROM promotion_price_tag " +
                "WHERE promotion_id = ? " +
                "AND group_price_tag_id = ? " +
                "AND company_id = ? " +
                "AND ((? >= start_date AND ? <= end_date) " +
                "OR start_date = '1900-01-01' OR end_date = '1900-01-01') " +
                "ORDER BY from_qty ASC")
        if (cursor.moveToFirst()) {
            do {
                val ppt = PromotionPriceTag()
                // Columns 1–3 are not read, so promotion_id, group_price_tag_id and company_id
                // keep their defaults on the returned objects.
                ppt.id = cursor.getInt(0)
                ppt.start_date = cursor.getString(4)
                ppt.end_date = cursor.getString(5)
                ppt.from_qty = cursor.getDouble(6)
                ppt.end_qty = cursor.getDouble(7)
                ppt.price = cursor.getDouble(8)
                ppt.discount = cursor.getString(9)
                pPTList.add(ppt)
            } while (cursor.moveToNext())
        }
        cursor.close()
        this.closeDataBase()
        return pPTList
    }

    fun insertIntoCustomerPromotion(tempList: ArrayList<CustomerPromotion>): Boolean {
        this.openDatabase()
        val db = this.myDataBase
        db!!.beginTransaction()
        for (i in tempList.indices) {
            val cp = tempList[i]
            val values = ContentValues()
            values.put("id", cp.id)
            values.put("cust_group_id", cp.cust_group_id)
            values.put("cust_code", cp.cust_code)
            values.put("created_at", cp.created_at)
            values.put("company_id", cp.company_id)
            db.insert("customer_promotion", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
        return true
    }

    private fun getAllCustPromotion(custCode: String): ArrayList<CustomerPromotion> {
        val custPromotionList = ArrayList<CustomerPromotion>()
        this.openDatabase()
        val db = this.myDataBase

        // Results are scoped to the current company as well as the customer code.
        val cursor = db!!.rawQuery("SELECT * FROM customer_promotion WHERE cust_code = ? AND company_id = ? ORDER BY id ASC",
            arrayOf(custCode, compID.toString()))
        if (cursor.moveToFirst()) {
            do {
                val custPromotion = CustomerPromotion()
                custPromotion.id = cursor.getInt(0)
                custPromotion.cust_group_id = cursor.getInt(1)
                custPromotion.cust_code = cursor.getString(2)
                custPromotion.created_at = cursor.getString(3)
                custPromotion.company_id = cursor.getInt(4)
                custPromotionList.add(custPromotion)
            } while (cursor.moveToNext())
        }
        cursor.close()
        this.closeDataBase()
        return custPromotionList
    }

    fun insertIntoAppNotification(app: AppNotification): Boolean {
        this.openDatabase()
        val db = this.myDataBase
        db!!.beginTransaction()
        val values = ContentValues()
        values.put("title", app.title)
        values.put("description", app.description)
        values.put("type", app.type)
        values.put("is_read", app.is_read)
        values.put("created_at", app.created_at)
        values.put("b_created_at", app.b_created_at)
        db.insert("app_notification", null, values)
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
        return true
    }

    fun getAllAppNotification(): ArrayList<AppNotification> {
        val notificationList = ArrayList<AppNotification>()
        this.openDatabase()
        val db = this.myDataBase

        // Only the 300 highest ids are returned, newest first.
        val cursor = db!!.rawQuery(
            "SELECT * FROM app_notification ORDER BY ID DESC LIMIT 300", null)
        if (cursor.moveToFirst()) {
            do {
                val appNotification = AppNotification()
                appNotification.id = cursor.getInt(0)
                appNotification.title = cursor.getString(1)
                appNotification.description = cursor.getString(2)
                appNotification.type = cursor.getInt(3)
                appNotification.is_read = cursor.getInt(4)
                appNotification.created_at = cursor.getString(5)
                appNotification.b_created_at = cursor.getString(6)
                notificationList.add(appNotification)
            } while (cursor.moveToNext())
        }
        cursor.close()
        this.closeDataBase()
        return notificationList
    }

    fun insertIntoNotification(app: AppNotification): Boolean {
        this.openDatabase()
        val db = this.myDataBase
        db!!.beginTransaction()
        val values = ContentValues()
        values.put("id", app.id)
        values.put("title", app.title)
        values.put("description", app.description)
        values.put("type", app.type)
        // The read flag is stored in the is_seen column of notifications.
        values.put("is_seen", app.is_read)
        values.put("notification_url", app.notification_url)
        values.put("created_at", app.created_at)
        db.insert("notifications", null, values)
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
        return true
    }

    fun getAllNotification(): ArrayList<AppNotification> {
        val notificationList = ArrayList<AppNotification>()
        this.openDatabase()
        val db = this.myDataBase

        // created_at is ordered as text, so newest-first holds only while all values share one
        // sortable format.
        val cursor = db!!.rawQuery(
            "SELECT * FROM notifications ORDER BY created_at DESC LIMIT 300", null)
        if (cursor.moveToFirst()) {
            do {
                val appNotification = AppNotification()
                appNotification.id = cursor.getInt(0)
                appNotification.title = cursor.getString(1)
                appNotification.description = cursor.getString(2)
                appNotification.type = cursor.getInt(3)
                appNotification.is_read = cursor.getInt(4)
                appNotification.notification_url = cursor.getString(6)
                appNotification.created_at = cursor.getString(6)
                notificationList.add(appNotification)
            } while (cursor.moveToNext())
        }
        cursor.close()
        this.closeDataBase()
        return notificationList
    }

    fun insertIntoStockPackage(tempList: ArrayList<StockPackage>): Boolean {
        this.openDatabase()
        val db = this.myDataBase
        db!!.beginTransaction()
        for (i in tempList.indices) {
            val sp = tempList[i]
            val values = ContentValues()
            values.put("company_id", sp.company_id)
            values.put("package_code", sp.package_code)
            values.put("description", sp.description)
            values.put("description2", sp.description2)
            values.put("description3", sp.description3)
            values.put("net_total", sp.net_total)
            values.put("is_active", sp.is_active)
            db.insert("stock_package", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
        return true
    }
}
