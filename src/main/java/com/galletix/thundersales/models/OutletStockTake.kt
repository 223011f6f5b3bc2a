/*
 * Creates an outlet stock-take header for a customer in temp_outlet_stock_take and later moves it,
 * with its detail lines, into the permanent outlet_stock_take tables. newStockTake fills the
 * fields from the customer, the first user-company entry, user info and settings, then inserts the
 * row and keeps the returned row id in id. updateTotalAmt and updateSeqInDtlList read st_dtl_list
 * and write rows by id, so newStockTake must have stored a row first. updateToHistory marks the
 * row sent, copies the header and detail rows across, then deletes the temp rows.
 */
package com.galletix.thundersales.models

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.util.Log
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.MyUtils
import java.io.Serializable

class OutletStockTake : Serializable {

    /**
     * Row id in temp_outlet_stock_take; it stays 0L when the insert fails, and every later update,
     * copy and delete keys on it.
     */
    var id : Long = 0L

    var company_id : Int = 0

    /**
     * Zero until updateToHistory stores the sId passed to it.
     */
    var trans_id : Long = 0L

    var trans_no : String = ""

    /**
     * Set to "new" by newStockTake; updateToHistory writes "sent" to the stored row only and
     * leaves this field unchanged.
     */
    var trans_status : String = ""

    var cust_code : String = ""

    var cust_name : String = ""

    var cust_name2 : String = ""

    var description : String = ""

    var agent : String = ""

    var project : String = ""

    var location : String = ""

    var total_amt : Double = 0.0

    var branch_code : String = ""

    var branch_type : String = ""

    var branch_name : String = ""

    var address1 : String = ""

    var address2 : String = ""

    var address3 : String = ""

    var address4 : String = ""

    var phone : String = ""

    var fax : String = ""

    var email : String = ""

    var attention : String = ""

    /**
     * The d_ fields are copied from the same branch row as the matching fields above.
     */
    var d_branch_code : String = ""

    var d_branch_name : String = ""

    var d_address1 : String = ""

    var d_address2 : String = ""

    var d_address3 : String = ""

    var d_address4 : String = ""

    var d_phone : String = ""

    var d_fax : String = ""

    var d_email : String = ""

    var d_attention : String = ""

    var remark1 : String = ""

    var remark2 : String = ""

    var remark3 : String = ""

    var remark4 : String = ""

    var remark5 : String = ""

    var user_type : Int = 0

    var created_by : Int = 0

    var created_at : String = ""

    var updated_at : String = ""

    var updated_by : Int = 0

    var sent_at : String = ""

    var imported_at : String = ""

    var imported_by : Int = 0

    var is_cancelled : Int = 0

    var is_deleted : Int = 0

    var deleted_at : String = ""

    var app_version : String = ""

    var print_count : Int = 0

    var device_os : String = "ANDROID"

    var os_version : String = ""

    var device_model : String = ""

    /**
     * Taken from the first user info row whose pivot_id equals the first company entry's id; with
     * no match it stays 0.
     */
    var parent_id : Int = 0

    /**
     * Detail lines; updateTotalAmt sums them and updateSeqInDtlList renumbers them, and nothing in
     * this class adds to the list.
     */
    var st_dtl_list : ArrayList<OutletStockTakeDtl> = ArrayList()

    fun newStockTake(ctx : Context, cust : Customer, uCompList : ArrayList<UserHasCompany>, uInfoList : ArrayList<UserInfo>, uSetList : ArrayList<UserHasSetting>){

        val db = DatabaseManager.getInstance(ctx)

        val todayDate = MyUtils.getTodayDate()

        // only the first company entry is used
        var tempCompID = 0
        var uID = ""
        // uCompList must not be empty: otherwise uID stays "" and uID.toInt() below throws
        // NumberFormatException.
        for(uc in uCompList) { tempCompID = uc.id; uID = uc.user_id.toString(); break }

        company_id = cust.company_id
        cust_code = cust.cust_code
        cust_name = cust.cust_name
        cust_name2 = cust.cust_name2
        trans_status = "new"

        val wh1 = "WHERE pivot_id = $tempCompID"
        for (tmpuInfo in db.getAllUserInfo(wh1)){ parent_id = tmpuInfo.parent_id; break }

        created_at = todayDate
        created_by = uID.toInt()
        updated_at = todayDate
        updated_by = uID.toInt()

        app_version = "3.2.7"
        os_version = Build.VERSION.SDK_INT.toString()
        device_model = Build.BRAND + "-" + Build.MODEL

        user_type = 1

        // Doubling quotes keeps the code as one double-quoted SQL literal, e.g. A"1 becomes A""1.
        val safeCustCode = cust.cust_code.replace("\"", "\"\"")
        val wh2 = "WHERE company_id = ${cust.company_id} AND cust_code = \"${safeCustCode}\" AND branch_type = 'B'"
        val sort = "ORDER BY Seq ASC"

        // Only the first 'B' branch row by Seq is used; with no such row the address and branch
        // fields stay "".
        for(bcustInfo in db.getCustomerInfo(wh2, sort)) {

            address1 = bcustInfo.address1
            address2 = bcustInfo.address2
            address3 = bcustInfo.address3
            address4 = bcustInfo.address4
            phone = bcustInfo.phone1
            fax = bcustInfo.fax1
            email = bcustInfo.email
            attention = bcustInfo.attention
            branch_type = bcustInfo.branch_type
            branch_name = bcustInfo.branch_name
            branch_code = bcustInfo.branch_code

            d_address1 = bcustInfo.address1
            d_address2 = bcustInfo.address2
            d_address3 = bcustInfo.address3
            d_address4 = bcustInfo.address4
            d_phone = bcustInfo.phone1
            d_fax = bcustInfo.fax1
            d_email = bcustInfo.email
            d_attention = bcustInfo.attention
            d_branch_name = bcustInfo.branch_name
            d_branch_code = bcustInfo.branch_code

            break
        }

        // On a fresh object agent is "", so the else branch runs; a preset agent is replaced only
        // when setting 12 has value "own". In both branches the last non-empty code in uInfoList
        // wins.
        if(agent.isNotEmpty()){
            for(us in uSetList) { if( us.setting_id == 12 ){ if(us.value == "own"){ for(uj in uInfoList){ if(uj.code.isNotEmpty()){ agent = uj.code } } } } }
        }else { for(uj in uInfoList){ if(uj.code.isNotEmpty()){ agent = uj.code } } }

        // The last location that is neither empty nor the literal text "null" wins.
        for(uj in uInfoList){ if(uj.location.isNotEmpty() && uj.location != "null"){ location = uj.location } }

        var dtime = MyUtils.getTodayWithFormat("yyMMddHHmmss")
        // User id followed by yyMMddHHmmss, so user 15 gives "15" and then twelve digits.
        trans_no = String.format("%s%s", uID, dtime)

        // A returned value above zero is taken as the new row id.
        val insertedId = db.insertIntoOutletStockTake(this) //temp outlet id

        if(insertedId > 0){
            id = insertedId
        }else{
            Log.d("stocktake_dev", "failed to insert record")
        }

    }

    fun updateTotalAmt (ctx : Context){

        // Reset first so repeated calls don't accumulate; an empty list stores 0.0.
        total_amt = 0.0

        for(outletStDtl in st_dtl_list){
            total_amt += outletStDtl.sub_total
        }

        val db = DatabaseManager.getInstance(ctx)
        val value = ContentValues()

        value.put("total_amt", total_amt)
        db.updateTableRow("temp_outlet_stock_take", value, "id = ?", id.toString())

    }

    fun updateSeqInDtlList (ctx : Context){

        val db = DatabaseManager.getInstance(ctx)
        // Numbers lines from 1 in list order and saves each seq to its own row by that row's id.
        var seq = 1

        for(outletStDtl in st_dtl_list){
            outletStDtl.seq = seq
            seq++

            val value = ContentValues()
            value.put("seq", outletStDtl.seq)
            db.updateTableRow("temp_outlet_stock_take_dtl", value, "id = ?", outletStDtl.id.toString())
        }

    }

    fun updateToHistory (ctx : Context, sId : Long){

        val db = DatabaseManager.getInstance(ctx)

        trans_id = sId

        val value = ContentValues()
        value.put("trans_id", trans_id)
        value.put("trans_status", "sent")
        // The status and trans_id are written before the copy so the copied header row carries
        // them.
        db.updateTableRow("temp_outlet_stock_take", value, "id = ?", id.toString())

        // SELECT * needs both table pairs to have the same columns in the same order; detail rows
        // are matched by their trans_id equal to this header's temp id.
        db.runAnySQLQuery("INSERT INTO outlet_stock_take SELECT * FROM temp_outlet_stock_take WHERE id = ${id}")
        db.runAnySQLQuery("INSERT INTO outlet_stock_take_dtl SELECT * FROM temp_outlet_stock_take_dtl WHERE trans_id = ${id}")
        // Temp rows are deleted only after both copies have run.
        db.deleteDataFromTable("temp_outlet_stock_take", "WHERE id = ${id}")
        db.deleteDataFromTable("temp_outlet_stock_take_dtl", "WHERE trans_id = ${id}")

    }

}
