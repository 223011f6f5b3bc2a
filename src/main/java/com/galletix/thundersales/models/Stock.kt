/*
 * Holds one stock item's record, covering pricing, tax, quantities and audit fields, and reads
 * per-user option lists from JSON text stored in udf1 and udf1_uom. Each list method parses its
 * JSON again on every call. It keeps entries whose comma-separated user_id contains the given id,
 * or whose user_id is empty. As a side effect it switches on an editable flag in stockPrice when
 * that JSON carries editable "1", so a flag is only set once its method has run. toClosingJson
 * packs the code, unit and quantities into a map keyed by field name.
 */
package com.galletix.thundersales.models

import com.galletix.thundersales.utils.extension.clearNull
import org.json.JSONObject
import java.io.Serializable

class Stock : Serializable {

    var id: Int = 0
    var parent_id: Int = 0
    var company_id: Int = 0
    var stock_code: String = ""
    var description: String = ""
    var description2: String = ""
    var description3: String = ""
    var tax_code: String = ""
    var tax_rate: String = ""
    var tax_type: String = ""
    var stock_group: String = ""
    var stock_category: String = ""
    var stock_brand: String = ""
    var stock_type: String = ""
    var back_order_control: String = ""
    var is_active: Int = 0
    var udf1: String = ""
    var udf2: String = ""
    var udf3: String = ""
    var remark1: String = ""
    var remark2: String = ""
    var remark3: String = ""
    var remark4: String = ""
    var remark5: String = ""
    var created_type: String = ""
    var created_at: String = ""
    var created_by: String = ""
    var updated_at: String = ""
    var updated_by: String = ""
    var deleted_at: String = ""
    var deleted_by: String = ""
    var sync_count: Int = 0

    var max_sales_price: Double = 0.0
    var min_sales_price: Double = 0.0

    var uom: String = ""
    var barcode: String = ""
    var img_path: String = ""
    var ref_price: Double = 0.0
    var ref_cost: Double = 0.0
    var shelf: String = ""
    var udf1_uom: String = ""

    var is_service_item: Int = 0
    var name: String = ""
    var rate: Double = 0.0

    var bal_qty: Double = 0.0
    var sold_qty: Double = 0.0
    var iv_sold_qty: Double = 0.0
    var location: String = ""

    /**
     * The three list methods below can switch these editable flags on, but nothing in this class
     * switches them back off.
     */
    var stockPrice = StockPriceEditable()

    /**
     * Builds the list by scanning the "stock.udf1" array in the udf1 JSON and keeping the entries
     * that the given user id may see.
     */
    fun getUdfList(uId: String): ArrayList<JSONObject> {
        val jsonArrayList = arrayListOf<JSONObject>()
        // An empty udf1 returns an empty list and leaves udfEditable untouched; text that is not
        // valid JSON makes the JSONObject constructor throw JSONException.
        if (udf1.length > 0) {
            val jsonObjectMain = JSONObject(udf1)
            if (jsonObjectMain.has("stock.udf1")) {
                val jsonArray = jsonObjectMain.getJSONArray("stock.udf1")
                val jsonArraySize = jsonArray.length()
                // When the size is 0 the range 0..-1 is empty, so no entries are read.
                for (jsonArrayIndex in 0..jsonArraySize.dec()) {
                    val jsonObject = jsonArray.getJSONObject(jsonArrayIndex)
                    // Entries come in two shapes: a value object holding a price_info array, where
                    // user ids sit on each price_info element, or a flat entry carrying user_id
                    // itself.
                    if (jsonObject.opt("value") is JSONObject && jsonObject.getJSONObject("value").has("price_info")) {

                        val jsonArrayData = jsonObject.getJSONObject("value").getJSONArray("price_info")
                        val jsonArraySize1 = jsonArrayData.length()
                        // If price_info is empty this loop never runs, so the entry is not added
                        // for any user.
                        for (jsonArrayIndex1 in 0..jsonArraySize1.dec()) {
                            val jsonObject1 = jsonArrayData.getJSONObject(jsonArrayIndex1)
                            val user_id = jsonObject1.optString("user_id")
                            if(user_id.length > 0){
                                val userIdArray = user_id.split(",")
                                for(u_id in userIdArray) {
                                    // Ids are compared exactly with no trimming. For example,
                                    // user_id "3,7" matches uId "7", but "3, 7" splits into "3"
                                    // and " 7" and does not match.
                                    if(u_id.equals(uId)) {
                                        // The outer entry is added, not the price_info element,
                                        // and this happens once for each matching price_info
                                        // element, so the same entry can appear in the list more
                                        // than once.
                                        jsonArrayList.add(jsonObject)
                                        break;
                                    }
                                }
                            } else {
                                // A price_info element with an empty user_id makes the entry
                                // visible to every user.
                                jsonArrayList.add(jsonObject)
                            }
                        }

                    } else {
                        // In the flat shape an entry with an empty user_id is kept for everyone.
                        val user_id = jsonObject.optString("user_id", "").clearNull()
                        if(user_id.length > 0){
                            val userIdArray = user_id.split(",")
                            for(u_id in userIdArray) {
                                if(u_id.equals(uId)) {
                                    jsonArrayList.add(jsonObject)
                                    break;
                                }
                            }
                        } else {
                            jsonArrayList.add(jsonObject)
                        }
                    }
                }
            }

            // The editable check runs whether or not "stock.udf1" is present. It only sets the
            // flag to true and never to false.
            if(jsonObjectMain.has("editable") && jsonObjectMain.getString("editable").equals("1")) {
                stockPrice.udfEditable = true
            }
        }
        return jsonArrayList
    }

    /**
     * Applies the same filtering as getUdfList, but reads the "stock.uom.udf1" array from udf1_uom
     * and sets udfUOMEditable instead.
     */
    fun getUdfUOMList(uId: String): ArrayList<JSONObject> {
        val jsonArrayList = arrayListOf<JSONObject>()
        // An empty udf1_uom returns an empty list and does not change udfUOMEditable.
        if (udf1_uom.length > 0) {
            val jsonObjectMain = JSONObject(udf1_uom)
            if (jsonObjectMain.has("stock.uom.udf1")) {
                val jsonArray = jsonObjectMain.getJSONArray("stock.uom.udf1")
                val jsonArraySize = jsonArray.length()
                for (jsonArrayIndex in 0..jsonArraySize.dec()) {
                    val jsonObject = jsonArray.getJSONObject(jsonArrayIndex)
                    if (jsonObject.opt("value") is JSONObject && jsonObject.getJSONObject("value").has("price_info")) {

                        val jsonArrayData = jsonObject.getJSONObject("value").getJSONArray("price_info")
                        val jsonArraySize1 = jsonArrayData.length()
                        for (jsonArrayIndex1 in 0..jsonArraySize1.dec()) {
                            val jsonObject1 = jsonArrayData.getJSONObject(jsonArrayIndex1)
                            val user_id = jsonObject1.optString("user_id")
                            if(user_id.length > 0){
                                val userIdArray = user_id.split(",")
                                for(u_id in userIdArray) {
                                    if(u_id.equals(uId)) {
                                        // As in getUdfList, the outer entry is added once for each
                                        // matching price_info element.
                                        jsonArrayList.add(jsonObject)
                                        break;
                                    }
                                }
                            } else {
                                jsonArrayList.add(jsonObject)
                            }
                        }

                    } else {
                        val user_id = jsonObject.optString("user_id", "").clearNull()
                        if(user_id.length > 0){
                            val userIdArray = user_id.split(",")
                            for(u_id in userIdArray) {
                                if(u_id.equals(uId)) {
                                    jsonArrayList.add(jsonObject)
                                    break;
                                }
                            }
                        } else {
                            jsonArrayList.add(jsonObject)
                        }
                    }
                }
            }

            // This reads the editable key of udf1_uom, which is separate from the key that the
            // udf1-based methods check.
            if(jsonObjectMain.has("editable") && jsonObjectMain.getString("editable").equals("1")) {
                stockPrice.udfUOMEditable = true
            }

        }
        return jsonArrayList
    }

    /**
     * Reads the "stock.bom" array from the same udf1 text as getUdfList, using only the flat
     * user_id check on each entry.
     */
    fun getUdfStockBomList(uId: String): ArrayList<JSONObject> {
        val jsonArrayList = arrayListOf<JSONObject>()
        if (udf1.length > 0) {
            val jsonObjectMain = JSONObject(udf1)
            if (jsonObjectMain.has("stock.bom")) {
                val jsonArray = jsonObjectMain.getJSONArray("stock.bom")
                val jsonArraySize = jsonArray.length()
                for (jsonArrayIndex in 0..jsonArraySize.dec()) {
                    val jsonObject = jsonArray.getJSONObject(jsonArrayIndex)
                    val user_id = jsonObject.optString("user_id", "").clearNull()
                    if(user_id.length > 0){
                        val userIdArray = user_id.split(",")
                        for(u_id in userIdArray) {
                            if(u_id.equals(uId)) {
                                jsonArrayList.add(jsonObject)
                                break;
                            }
                        }
                    } else {
                        // A BOM entry with an empty user_id is returned for every user.
                        jsonArrayList.add(jsonObject)
                    }
                }
            }
            // udf1 has a single editable key, so editable "1" sets udfEditable and
            // udfStockBomEditable alike once both methods have been called.
            if(jsonObjectMain.has("editable") && jsonObjectMain.getString("editable").equals("1")) {
                stockPrice.udfStockBomEditable = true
            }
        }
        return jsonArrayList
    }

    /**
     * The map holds a boxed Double for each quantity and the raw strings for code and unit.
     */
    fun toClosingJson(): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        map["stock_code"] = stock_code
        map["uom"] = uom
        // The available quantity is the balance minus the sold quantity. For example, bal_qty 10.0
        // and sold_qty 3.0 give 7.0, and the result goes negative when more has been sold than the
        // balance.
        map["available_qty"] = bal_qty - sold_qty
        map["sold_qty"] = sold_qty
        return map
    }
}
