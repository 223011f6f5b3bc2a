/*
 * Holds one check-in visit: location, address and date at check-in and check-out, customer and
 * agent details, and a transaction status. updateCheckInInfo promotes a row from temp_checkin to
 * checkin once the server returns an id. It sets the temp row's status to 3, copies that row,
 * renumbers the copy to the server id, then deletes the temp row.
 */
package com.galletix.thundersales.models

import android.content.ContentValues
import android.content.Context

import com.galletix.thundersales.database.DatabaseManager

import java.io.Serializable

class CheckIn : Serializable {

    var id: Long = 0

    var company_id = 0

    var trans_no = ""

    var coordinate_x = 0.0

    var coordinate_y = 0.0

    var checkin_address = ""

    var thoroughfare = ""

    var checkin_date = ""

    var checkout_coordinate_x = 0.0

    var checkout_coordinate_y = 0.0

    var checkout_address = ""

    var checkout_thoroughfare = ""

    var checkout_date = ""

    var type = ""

    var trans_type = 0

    var trans_status_id = 0

    var agent = ""

    var cust_code = ""

    var cust_name = ""

    var memo = ""

    var image = ""

    var is_new_cust = 0

    var app_version = ""

    var remark1 = ""

    var remark2 = ""

    var remark3 = ""

    fun updateCheckInInfo(ctx: Context, serverID: Long) {
        val dm = DatabaseManager.getInstance(ctx)
        //update local transaction
        val cvLocal = ContentValues()
        cvLocal.put("trans_status_id", 3)
        dm.updateTableRow("temp_checkin", cvLocal, "id = ?", id.toString())
        //transfer data to main database
        val sql = "INSERT INTO checkin SELECT * FROM temp_checkin WHERE id = ${id}"
        dm.runAnySQLQuery(sql)
        //update checkin id from server
        val cv2 = ContentValues()
        cv2.put("id", serverID)
        // Matches on the local id, so this must follow the copy and precede the delete.
        dm.updateTableRow("checkin", cv2, "id = ?", id.toString())
        //delete temp data
        dm.deleteDataFromTable("temp_checkin","WHERE id = ${id}")
    }

}
