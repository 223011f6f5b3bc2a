package com.galletix.thundersales.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galletix.thundersales.models.CustomerPromotion
import com.galletix.thundersales.models.Promotion
import com.galletix.thundersales.models.PromotionGroupPriceTag
import com.galletix.thundersales.models.PromotionItem
import com.galletix.thundersales.models.SalesCnHist
import com.galletix.thundersales.models.SalesCnHistDtl

// Sales credit-note and promotion data access methods of DatabaseManager.
// Members used here but declared elsewhere in the class:
//   fun openDatabase()
//   fun closeDataBase()
//   private fun getPromotionItemCount(promoID: Int): Int
//   private fun getAllPromotionGroupPriceTag(custGroupID: Int): ArrayList<PromotionGroupPriceTag>
//   private fun getAllCustPromotion(custCode: String): ArrayList<CustomerPromotion>
class DatabaseManager : SQLiteOpenHelper {

    private var myDataBase: SQLiteDatabase? = null
    private var compID: Int = 0

    fun insertIntoSalesCNHistory(tempList: ArrayList<SalesCnHist>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (salesCnHist in tempList) {
            val values = ContentValues()

            values.put("id", salesCnHist.id)
            values.put("trans_id", salesCnHist.trans_id)
            values.put("company_name", salesCnHist.company_name)
            values.put("company_id", salesCnHist.company_id)
            values.put("cust_code", salesCnHist.cust_code)
            values.put("cust_name", salesCnHist.cust_name)
            values.put("cust_name2", salesCnHist.cust_name2)
            values.put("cust_tax_code", salesCnHist.cust_tax_code)
            values.put("cust_tax_rate", salesCnHist.cust_tax_rate)
            values.put("cust_price_tag", salesCnHist.cust_price_tag)
            values.put("currency_code", salesCnHist.currency_code)
            values.put("currency_rate", salesCnHist.currency_rate)
            values.put("area", salesCnHist.area)
            values.put("country", salesCnHist.country)
            values.put("agent", salesCnHist.agent)
            values.put("term", salesCnHist.term)
            values.put("bef_tax_amt", salesCnHist.bef_tax_amt)
            values.put("tax_amt", salesCnHist.tax_amt)
            values.put("total_amt", salesCnHist.total_amt)
            values.put("one_cent_adj", salesCnHist.one_cent_adj)
            values.put("five_cent_adj", salesCnHist.five_cent_adj)
            values.put("is_one_cent", salesCnHist.is_one_cent)
            values.put("is_five_cent", salesCnHist.is_five_cent)
            values.put("trans_no", salesCnHist.trans_no)
            values.put("trans_type", salesCnHist.trans_type)
            values.put("trans_status", salesCnHist.trans_status)
            values.put("trans_item_count", salesCnHist.trans_item_count)
            values.put("is_cancelled", salesCnHist.is_cancelled)
            values.put("is_tax_inclusive", salesCnHist.is_tax_inclusive)
            values.put("is_confirm", salesCnHist.is_confirm)
            values.put("created_at", salesCnHist.created_at)
            values.put("created_by", salesCnHist.created_by)
            values.put("updated_at", salesCnHist.updated_at)
            values.put("updated_by", salesCnHist.updated_by)
            values.put("sent_at", salesCnHist.sent_at)
            values.put("app_version", salesCnHist.app_version)
            values.put("print_count", salesCnHist.print_count)
            values.put("project", salesCnHist.project)
            values.put("latitude", salesCnHist.latitude)
            values.put("longitude", salesCnHist.longitude)
            values.put("address1", salesCnHist.address1)
            values.put("address2", salesCnHist.address2)
            values.put("address3", salesCnHist.address3)
            values.put("address4", salesCnHist.address4)
            values.put("phone", salesCnHist.phone)
            values.put("fax", salesCnHist.fax)
            values.put("email", salesCnHist.email)
            values.put("attention", salesCnHist.attention)
            values.put("branch_type", salesCnHist.branch_type)
            values.put("branch_name", salesCnHist.branch_name)
            values.put("d_address1", salesCnHist.d_address1)
            values.put("d_address2", salesCnHist.d_address2)
            values.put("d_address3", salesCnHist.d_address3)
            values.put("d_address4", salesCnHist.d_address4)
            values.put("d_phone", salesCnHist.d_phone)
            values.put("d_fax", salesCnHist.d_fax)
            values.put("d_email", salesCnHist.d_email)
            values.put("d_attention", salesCnHist.d_attention)
            values.put("credit_limit_ctrl", salesCnHist.credit_limit_ctrl)
            values.put("overdue_ctrl", salesCnHist.overdue_ctrl)
            values.put("remark1", salesCnHist.remark1)
            values.put("remark2", salesCnHist.remark2)
            values.put("remark3", salesCnHist.remark3)
            values.put("remark4", salesCnHist.remark4)
            values.put("remark5", salesCnHist.remark5)
            values.put("user_type", salesCnHist.user_type)
            values.put("sync_count", salesCnHist.sync_count)


            db.insert("sales_cn_history", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    fun insertIntoSalesCNHistoryDtl(tempList: ArrayList<SalesCnHistDtl>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (salesCnHistDtl in tempList) {
            val values = ContentValues()

            values.put("id", salesCnHistDtl.id)
            values.put("trans_id", salesCnHistDtl.trans_id)
            values.put("company_id", salesCnHistDtl.company_id)
            values.put("stock_id", salesCnHistDtl.stock_id)
            values.put("stock_code", salesCnHistDtl.stock_code)
            values.put("description", salesCnHistDtl.description)
            values.put("description2", salesCnHistDtl.description2)
            values.put("description3", salesCnHistDtl.description3)
            values.put("uom", salesCnHistDtl.uom)
            values.put("rate", salesCnHistDtl.rate)
            values.put("unit_price", salesCnHistDtl.unit_price)
            values.put("quantity", salesCnHistDtl.quantity)
            values.put("disc_pattern", salesCnHistDtl.disc_pattern)
            values.put("disc_total_amt", salesCnHistDtl.disc_total_amt)
            values.put("sub_total", salesCnHistDtl.sub_total)
            values.put("tax_amt", salesCnHistDtl.tax_amt)
            values.put("tax_inc_amt", salesCnHistDtl.tax_inc_amt)
            values.put("tax_code", salesCnHistDtl.tax_code)
            values.put("tax_rate", salesCnHistDtl.tax_rate)
            values.put("is_tax_inclusive", salesCnHistDtl.is_tax_inclusive)
            values.put("project", salesCnHistDtl.project)
            values.put("location", salesCnHistDtl.location)
            values.put("seq", salesCnHistDtl.seq)
            values.put("delivery_date", salesCnHistDtl.delivery_date)
            values.put("printable", salesCnHistDtl.printable)
            values.put("barcode", salesCnHistDtl.barcode)
            values.put("type", salesCnHistDtl.type)
            values.put("img_path", salesCnHistDtl.img_path)
            values.put("remark_dtl1", salesCnHistDtl.remark_dtl1)
            values.put("remark_dtl2", salesCnHistDtl.remark_dtl2)
            values.put("remark_dtl3", salesCnHistDtl.remark_dtl3)
            values.put("remark_dtl4", salesCnHistDtl.remark_dtl4)
            values.put("remark_dtl5", salesCnHistDtl.remark_dtl5)
            values.put("remark_dtl6", salesCnHistDtl.remark_dtl6)
            values.put("remark_dtl7", salesCnHistDtl.remark_dtl7)
            values.put("remark_dtl8", salesCnHistDtl.remark_dtl8)
            values.put("remark_dtl9", salesCnHistDtl.remark_dtl9)
            values.put("remark_dtl10", salesCnHistDtl.remark_dtl10)
            values.put("receive_qty", salesCnHistDtl.receive_qty)
            values.put("return_qty", salesCnHistDtl.return_qty)
            values.put("sync_count", salesCnHistDtl.sync_count)
            values.put("agent", salesCnHistDtl.agent)
            values.put("cust_code", salesCnHistDtl.cust_code)
            values.put("trans_no", salesCnHistDtl.trans_no)

            db.insert("sales_cn_history_detail", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    fun getSalesCNHistoryForReport(whereQuery: String, orderBy: String, bindValue: Array<String>?): ArrayList<SalesCnHist> {
        return getSalesCNHistory(whereQuery, orderBy, bindValue, true)
    }

    fun getSalesCNHistory(whereQuery: String, orderBy: String, bindValue: Array<String>?): ArrayList<SalesCnHist> {
        return getSalesCNHistory(whereQuery, orderBy, bindValue, false)
    }

    fun getSalesCNHistory(whereQuery: String, orderBy: String, bindValue: Array<String>?, isReport: Boolean): ArrayList<SalesCnHist> {
        val salesCNHistories = ArrayList<SalesCnHist>()

        openDatabase()
        val db = myDataBase!!

        var sql = "SELECT h.trans_no, DATE(h.created_at), h.cust_code, " +
                "h.cust_name, c.cust_name2, h.term, h.agent, " +
                "h.total_amt, h.trans_id, h.remark1, h.company_id, " +
                "h.phone, h.attention, c.cust_name " +
                "FROM sales_cn_history h "

        if (isReport) {
            sql += "INNER JOIN sales_cn_history_detail d ON h.trans_no = d.trans_no AND h.company_id = d.company_id "
        }

        if (isReport) {
            sql += "LEFT JOIN stock s ON s.stock_code = d.stock_code AND s.company_id = d.company_id  "
        }

        sql += "LEFT JOIN customer c ON h.cust_code = c.cust_code AND h.company_id = c.company_id "
        sql += whereQuery + " "
        sql += "GROUP BY h.trans_no $orderBy"

        val cur = db.rawQuery(sql, bindValue)

        if (cur.moveToFirst()) {
            do {
                val salesCnHist = SalesCnHist()
                salesCnHist.trans_no = cur.getString(0) ?: ""
                salesCnHist.created_at = cur.getString(1) ?: ""
                salesCnHist.cust_code = cur.getString(2) ?: ""
                salesCnHist.cust_name = cur.getString(3) ?: ""
                salesCnHist.cust_name2 = cur.getString(4) ?: ""
                salesCnHist.term = cur.getString(5) ?: ""
                salesCnHist.agent = cur.getString(6) ?: ""
                salesCnHist.total_amt = cur.getDouble(7)
                salesCnHist.trans_id = cur.getLong(8)
                salesCnHist.remark1 = cur.getString(9) ?: ""
                salesCnHist.company_id = cur.getInt(10)
                salesCnHist.phone = cur.getString(11) ?: ""
                salesCnHist.attention = cur.getString(12) ?: ""
                // Fall back to the customer table's name when the history row has none
                if (salesCnHist.cust_name.isEmpty()) salesCnHist.cust_name = cur.getString(13) ?: ""
                salesCNHistories.add(salesCnHist)
            } while (cur.moveToNext())
        }
        cur.close()
        closeDataBase()

        return salesCNHistories
    }

    fun getSalesCNHistoryDtl(whereQuery: String, orderBy: String): ArrayList<SalesCnHistDtl> {
        val salesCNHistoryDtls = ArrayList<SalesCnHistDtl>()

        openDatabase()
        val db = myDataBase!!

        var sql = "SELECT d.stock_code, d.description, d.description2, d.remark_dtl1, " +
                "d.quantity, d.uom, d.unit_price, d.tax_code, d.disc_pattern, d.sub_total, uom.ref_cost, d.tax_rate " +
                "FROM sales_cn_history_detail d " +
                "INNER JOIN sales_cn_history h ON d.trans_no = h.trans_no AND d.company_id = h.company_id " +
                "LEFT JOIN stock_uom uom ON d.stock_code = uom.stock_code AND d.uom = uom.uom AND d.company_id = uom.company_id "
        sql += whereQuery + " " + orderBy

        Log.d("dbtrace", sql)
        val cur = db.rawQuery(sql, null)

        if (cur.moveToFirst()) {
            do {
                val salesCNHistoryDtl = SalesCnHistDtl()
                salesCNHistoryDtl.stock_code = cur.getString(0) ?: ""
                salesCNHistoryDtl.description = cur.getString(1) ?: ""
                salesCNHistoryDtl.description2 = cur.getString(2) ?: ""
                salesCNHistoryDtl.remark_dtl1 = cur.getString(3) ?: ""
                salesCNHistoryDtl.quantity = cur.getDouble(4)
                salesCNHistoryDtl.uom = cur.getString(5) ?: ""
                salesCNHistoryDtl.unit_price = cur.getDouble(6)
                salesCNHistoryDtl.tax_code = cur.getString(7) ?: ""
                salesCNHistoryDtl.disc_pattern = cur.getString(8) ?: ""
                salesCNHistoryDtl.sub_total = cur.getDouble(9)
                salesCNHistoryDtl.ref_cost = cur.getDouble(10)
                salesCNHistoryDtl.tax_rate = cur.getString(11) ?: ""
                salesCNHistoryDtls.add(salesCNHistoryDtl)
            } while (cur.moveToNext())
        }
        cur.close()
        closeDataBase()

        return salesCNHistoryDtls
    }

    fun insertIntoPromotion(tempList: ArrayList<Promotion>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (promotion in tempList) {
            val values = ContentValues()
            values.put("id", promotion.id)
            values.put("name", promotion.name)
            values.put("company_id", promotion.company_id)
            values.put("price_setting", promotion.price_setting)
            db.insert("promotion", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllPromotion(custCode: String): ArrayList<Promotion> {
        val promotions = ArrayList<Promotion>()
        val custPromotions = getAllCustPromotion(custCode)

        if (custPromotions.isNotEmpty()) {
            openDatabase()
            val db = myDataBase!!
            for (custPromotion in custPromotions) {
                val groupPriceTags = getAllPromotionGroupPriceTag(custPromotion.cust_group_id)
                for (groupPriceTag in groupPriceTags) {
                    val cur = db.rawQuery("SELECT * FROM promotion WHERE company_id = ? AND id = ? ORDER BY id ASC", arrayOf(compID.toString(), groupPriceTag.promotion_id.toString()))
                    if (cur.moveToFirst()) {
                        do {
                            val promotion = Promotion()
                            promotion.id = cur.getInt(0)
                            promotion.name = cur.getString(1)
                            promotion.company_id = cur.getInt(2)
                            promotion.price_setting = cur.getString(3)
                            promotion.item_count = getPromotionItemCount(promotion.id)
                            promotion.group_price_tag_id = groupPriceTag.id
                            promotions.add(promotion)
                        } while (cur.moveToNext())
                    }
                    cur.close()
                }
            }
            closeDataBase()
        }
        return promotions
    }

    fun getPromotion(promoID: Int, custCode: String): Promotion {
        val promotion = Promotion()
        val custPromotions = getAllCustPromotion(custCode)

        if (custPromotions.isNotEmpty()) {
            openDatabase()
            val db = myDataBase!!
            // Only the first customer group and its first price tag are used
            for (custPromotion in custPromotions) {
                val groupPriceTags = getAllPromotionGroupPriceTag(custPromotion.cust_group_id)
                for (groupPriceTag in groupPriceTags) {
                    val cur = db.rawQuery("SELECT * FROM promotion WHERE company_id = ? AND id = ? ORDER BY id ASC", arrayOf(compID.toString(), promoID.toString()))
                    if (cur.moveToFirst()) {
                        do {
                            promotion.id = cur.getInt(0)
                            promotion.name = cur.getString(1)
                            promotion.company_id = cur.getInt(2)
                            promotion.group_price_tag_id = groupPriceTag.id
                        } while (cur.moveToNext())
                    }
                    cur.close()
                    break
                }
                break
            }
            closeDataBase()
        }
        return promotion
    }

    fun insertIntoPromotionItem(tempList: ArrayList<PromotionItem>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (promotionItem in tempList) {
            val values = ContentValues()
            values.put("id", promotionItem.id)
            values.put("stock_code", promotionItem.stock_code)
            values.put("promotion_id", promotionItem.promotion_id)
            values.put("company_id", promotionItem.company_id)
            values.put("uom", promotionItem.uom)
            db.insert("promotion_item", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }
}
