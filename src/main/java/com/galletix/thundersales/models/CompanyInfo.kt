/*
 * Holds one company's profile and settings as a Serializable bean whose mutable fields all start
 * from the defaults below, and turns its banner_img JSON text into banner image URLs.
 * getBannerList reads the base image URL from the MyPref shared preferences, so imageURL must be
 * stored there before the call for the links to carry a base. Most Int flags start at 0;
 * is_show_multi_uom, bill_addr_type and disc_round_type start at 1, and price_decimal starts at 2.
 */
package com.galletix.thundersales.models

import android.content.Context
import com.galletix.thundersales.utils.extension.clearNull
import java.io.IOException
import java.io.Serializable
import org.json.JSONArray

class CompanyInfo : Serializable {

        var id: Int = 0
        var company_id: Int = 0
        var company_name: String=""
        var email: String=""
        var reg_no: String=""
        var address_1: String=""
        var address_2: String=""
        var address_3: String=""
        var address_4: String=""
        var tax_code: String=""
        var tax_rate: Double = 0.0
        var is_tax: Int = 0
        var tax_inclusive_type: Int = 0
        var tax_inclusive_by: Int = 0
        var is_tax_inclusive: Int = 0
        var is_show_sales_uom: Int = 0
        var is_show_multi_uom: Int = 1
        var phone: String=""
        var fax: String=""
        var website: String=""
        var logo_img_path: String=""
        var price_decimal: Int = 2
        var tax_starting_date: String=""
        var package_calculation: Int = 0
        var bill_addr_type: Int = 1
        var disc_round_type: Int = 1
        var stock_decimal: Int = 0
        var cheque_length: Int = 0
        var is_deduct_qty: Int = 0
        var is_server_report: Int = 0
        var so_qty_checking: Int = 0
        var banner_img : String = ""
        var bank_detail : String = ""

        /**
         * Returns one URL per element of the banner_img JSON array, kept in array order. For
         * example, a base of B and the element {"path":"a.png"} give Bbanner/a.png.
         */
        fun getBannerList(ctx: Context): ArrayList<String>{

            val pref = ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
            // A missing imageURL key falls back to an empty string, so each link is then just
            // banner/ plus the path.
            val baseUrl = pref.getString("imageURL", "")!!

            var arrLink: ArrayList<String> = ArrayList<String>()
            try {
                // An empty banner_img skips parsing and returns an empty list.
                if (banner_img!!.length>0) {

                    val jsonObject= JSONArray(banner_img)
                    for (i in 0..jsonObject.length() - 1){
                        val temp = jsonObject.getJSONObject(i)
                        // An element with no path key yields an empty string, so its link ends at
                        // banner/. clearNull runs on the value before it is joined.
                        var img =  temp.optString("path","")
                        img = clearNull(img)
                        img = String.format("%sbanner/%s", baseUrl, img)
                        arrLink.add(img)
                    }

                }
                return arrLink
            } catch (e: IOException) {
                throw Error("Error converting to json")
            }
        }

}
