/*
 * Holds one payment, whose header fields match a temp_payment row while it is a draft and a
 * payment row once it has been moved. Every method that touches storage gets the DatabaseManager
 * instance from the given Context and finds rows by this object's id. A draft gets its trans_no
 * from generateTransNoForPayment. That uses the first TransNumber setting for trans_type and the
 * user company, or a local number when there is none, and retries while another row has the same
 * number. updatePaymentInfo then copies the temp rows into payment and payment_dtl, rekeys them to
 * the given transID and deletes the temp rows.
 */
package com.galletix.thundersales.models

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils

import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.MyUtils

import java.io.Serializable
import java.util.ArrayList

class Payment : Serializable {
    /**
     * Key of the temp_payment row; updatePaymentInfo moves the stored row to transID but leaves
     * this field unchanged.
     */
    var id: Long = 0
    var doc_trans_id: Long = 0
    var trans_no: String = ""
    var doc_trans_no: String = ""
    var cust_name: String = ""
    var cust_code: String = ""
    var company_id = 0
    var company_name = ""
    var trans_type = 0
    /**
     * updatePaymentInfo writes 3 here before moving the row; updatePaymentStatus can write any
     * value.
     */
    var trans_status_id = 0
    var total_amt = 0.0
    var payment_method: String = ""
    var cheque_number: String = ""
    var cheque_date: String = ""
    var journal: String = ""
    var currency_code: String = ""
    var currency_rate: String = ""
    var description: String = ""
    var remark1: String = ""
    var remark2: String = ""
    var project: String = ""
    /**
     * Any nonzero value counts as set in isPaymentEditable, and so does is_cancelled below.
     */
    var is_confirm = 0
    var is_cancelled = 0
    var unapplied_amt = 0.0
    /**
     * Raised in memory and written back by updatePrintCount.
     */
    var print_count = 0
    var is_deleted = 0
    var area: String = ""
    var agent: String = ""
    var location: String = ""
    var latitude: String = ""
    var longitude: String = ""
    var coordinate_x = 0.0
    var coordinate_y = 0.0
    var created_at: String = ""
    var created_by: String = ""
    var updated_at: String = ""
    var updated_by: String = ""
    var sent_at: String = ""
    var deleted_at: String = ""
    var app_version: String = ""
    var checkin_address: String = ""
    var type: String = ""
    var payment_img: String = ""
    var ref_id: String = ""

    constructor()

    //Functions
    fun isPaymentEditable(): Boolean {
        // Editable only while both flags are zero; for example, is_confirm = 1 and is_cancelled =
        // 0 gives false.
        var cancel = true

        if (is_confirm != 0 || is_cancelled != 0) {
            cancel = false
        }

        return cancel
    }

    /**
     * The id argument, not the id field, picks the row, and isHistory picks payment over
     * temp_payment.
     */
    fun updatePrintCount(ctx: Context, id: Long, isHistory: Boolean) {
        val db = DatabaseManager.getInstance(ctx)
        // The count rises in memory even if no row matches the update.
        print_count += 1

        val values = ContentValues()
        values.put("print_count", print_count)

        if (isHistory) {
            //Update In Payment History Table
            db.updateTableRow("payment", values, "id = ?", "$id")
        } else {
            //Update In Payment Table
            db.updateTableRow("temp_payment", values, "id = ?", "$id")
        }
    }

    /**
     * Builds one labelled line per field; empty fields still print their label.
     */
    fun getPayDetails(): String {
        var details = "Payment No. : $trans_no"
        details += "\nMethod : $payment_method"
        details += "\nRef/Cheque No. : $cheque_number"
        details += "\nRef/Cheque Date : $cheque_date"
        details += "\nDescription : $description"
        details += "\nRemark : $remark1"

        return details
    }

    /**
     * Sets CASH for both method and journal only when no method is set; a method that is already
     * set leaves journal as it is.
     */
    fun checkPaymentMethod() {
        if (payment_method.isEmpty()) {
            payment_method = "CASH"
            journal = "CASH"
        }
    }

    fun generateTransNoForPayment(ctx: Context) {
        val db = DatabaseManager.getInstance(ctx)
        //The last user company wins
        var userCompanyID = 0
        // With several companies, only the id of the last one returned is used; with none, 0
        // stays.
        for (company in db.getAllUserHasCompany()) {
            userCompanyID = company.id
        }
        val settingList: ArrayList<TransNumber> =
            db.getTransNumber("WHERE trans_type_id = '$trans_type' AND pivot_id = '${userCompanyID}' ")

        // Only the first matching setting is used; without one, MyUtils.localPayNumber builds the
        // number from this payment.
        if (settingList.size > 0) {
            settingList.firstOrNull()
                ?.let {
                    trans_no = it.generateNumber(it)
                }
        } else {
            trans_no = MyUtils.localPayNumber(this)
        }

        //Update The Payment
        val values = ContentValues()
        values.put("trans_no", trans_no)
        // The number is stored before the duplicate check, so on a clash the retry overwrites it.
        db.updateTableRow("temp_payment", values, "id = ?", "$id")

        //Update TransNumber Also
        settingList.firstOrNull()
            ?.let {
                // The setting is saved after each number, and a retry reads it again from the
                // database.
                db.updateTransNumber(it)
            }

        //Regenerate If The Number Is Already Used
        if (trans_no.isNotEmpty()) {
            // Counts other temp_payment rows with the same number; this row is excluded because it
            // already holds the number after the write above.
            val isExist = db.getIntFromTable(
                "COUNT(id)",
                "temp_payment",
                "WHERE trans_no = ${DatabaseUtils.sqlEscapeString(trans_no)} AND id <> $id"
            )

            if (isExist > 0) {
                // Recursion stops only once no other row has the number, or when trans_no is
                // empty.
                generateTransNoForPayment(ctx)
            }
        }
    }

    /**
     * Writes the number into pay, not this object.
     */
    fun generatePaymentNo(ctx: Context, typeID: Int, pay: Payment) {
        // Same scheme as generateTransNoForPayment, but the number is never written to
        // temp_payment, so the duplicate check counts every temp_payment row.
        val db = DatabaseManager.getInstance(ctx)
        //The last user company wins
        var userCompanyID = 0
        for (company in db.getAllUserHasCompany()) {
            userCompanyID = company.id
        }
        val settingList: ArrayList<TransNumber> =
            db.getTransNumber("WHERE trans_type_id = '$typeID' AND pivot_id = '${userCompanyID}' ")

        if (settingList.size > 0) {
            settingList.firstOrNull()
                ?.let {
                    pay.trans_no = it.generateNumber(it)
                }
        } else {
            pay.trans_no = MyUtils.localPayNumber(pay)
        }

        // The TransNumber setting is saved only when a number was produced.
        if (pay.trans_no.isNotEmpty()) {
            //Update TransNumber
            settingList.firstOrNull()
                ?.let {
                    db.updateTransNumber(it)
                }

            //Regenerate If The Number Is Already Used
            val isExist = db.getIntFromTable(
                "COUNT(id)",
                "temp_payment",
                "WHERE trans_no = ${DatabaseUtils.sqlEscapeString(pay.trans_no)}"
            )
            if (isExist > 0) {
                // The retry chooses the setting by pay.trans_type, not by typeID.
                generatePaymentNo(ctx, pay.trans_type, pay)
            }
        }
    }

    /**
     * Removes the draft header and the detail rows linked to it through trans_id.
     */
    fun deletePayment(ctx: Context) {
        val db = DatabaseManager.getInstance(ctx)
        db.deleteDataFromTable("temp_payment", "WHERE id = $id")
        db.deleteDataFromTable("temp_payment_dtl", "WHERE trans_id = $id")
    }

    fun updatePaymentInfo(ctx: Context, transID: Long) {
        val db = DatabaseManager.getInstance(ctx)
        var values = ContentValues()

        //Update In Temp Payment
        values.put("trans_status_id", 3)
        // Status and sent_at go on the temp row first, so the copied permanent row carries them.
        values.put("sent_at", MyUtils.getTodayDate())
        db.updateTableRow("temp_payment", values, "id = ?", "$id")

        //Add To Permanent Table
        db.runAnySQLQuery("INSERT INTO payment SELECT * FROM temp_payment WHERE id = $id")
        // SELECT * copies columns by position, so each temp table needs the same column order as
        // its permanent table.
        db.runAnySQLQuery("INSERT INTO payment_dtl SELECT * FROM temp_payment_dtl WHERE trans_id = $id")

        //Update Doc_trans_id If Exist
        if (doc_trans_id > 0) {
            // Takes the doc_trans_id that a payment row holds for the same doc_trans_no under a
            // different id; if one is found, it replaces this row's value.
            val localDocID: Long = db.getLongFromTable(
                "doc_trans_id",
                "payment",
                "WHERE doc_trans_no = ${DatabaseUtils.sqlEscapeString(doc_trans_no)} AND doc_trans_id <> $doc_trans_id"
            )
            if (localDocID > 0) {
                values = ContentValues()
                values.put("doc_trans_id", localDocID)
                db.updateTableRow("payment", values, "id = ?", "$id")
            }
        }

        //Update Payment Trans ID & Info
        values = ContentValues()
        values.put("id", transID)
        // Rekeys the moved header from the local id to transID; the detail rows are relinked next
        // by trans_id.
        db.updateTableRow("payment", values, "id = ?", "$id")

        values = ContentValues()
        values.put("trans_id", transID)
        db.updateTableRow("payment_dtl", values, "trans_id = ?", "$id")

        //Update Customer Payment Knockoff
        db.updateCustomerPaymentKnockoff(this, id)

        //Delete From Temp Tables
        db.deleteDataFromTable("temp_payment", "WHERE id = $id")
        // The temp rows are deleted last, only after they have been copied and rekeyed.
        db.deleteDataFromTable("temp_payment_dtl", "WHERE trans_id = $id")
    }

    fun updatePaymentStatus(ctx: Context, sId: Int) {
        val db = DatabaseManager.getInstance(ctx)

        // Changes both this object and the temp_payment row, but not a row already moved to
        // payment.
        trans_status_id = sId

        val values = ContentValues()
        values.put("trans_status_id", trans_status_id)
        db.updateTableRow("temp_payment", values, "id = ?", "$id")
    }
}
