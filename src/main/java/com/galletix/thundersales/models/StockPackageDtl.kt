/*
 * Serializable line of a stock package: stock code, unit, reference price, quantity and discount
 * pattern, plus the amount and disc_total_amt derived from them. Callers set qty, ref_price and
 * disc_pattern and then call calculateSubTotal; assigning those fields does not recompute anything
 * by itself.
 */
package com.galletix.thundersales.models

import com.galletix.thundersales.utils.extension.toTwoDigits
import java.io.Serializable

class StockPackageDtl : Serializable {


    var company_id :Int = 0
    var id : Long = 0
    var seq :Int = 0
    var sync_count :Int = 0

    var package_code  :String=""
    var stock_code  :String=""
    var description :String =""
    var description2 :String =""
    var description3 :String =""
    var uom  :String=""
    var ref_cost  =0.0
    var ref_price  =0.0
    var qty = 0.00
    var amount = 0.0
    var disc_pattern :String=""
    var disc_total_amt = 0.0
    var balQty =0.0
    var foc = 0
    var stock_location:String = ""
    var udf1:String = ""
    var udf2:String = ""
    var udf3:String = ""
    var remark1:String = ""
    var remark2:String = ""
    var remark3:String = ""
    var created_at:String = ""
    var created_by:String = ""
    var updated_at:String = ""
    var updated_by:String = ""
    var deleted_at:String = ""
    var deleted_by:String = ""
    var img_path:String = ""
    var action_status : Int = 0
    var batch_code : String =""
    var batch_desc :String =""
    var type : Int =1

    // Applies the "+"-separated discount chain (percentages or fixed amounts) to qty * ref_price
    fun calculateSubTotal(){

        // Gross line value before any discount; the discounts below work on the running resultAmt.
        var linAmt = this.qty * this.ref_price
        var resultAmt = linAmt

        if (!this.disc_pattern.isEmpty()) {
            val arrDiscsS = disc_pattern.split("+")

            // Segments apply in order and compound, so order matters: with a gross of 100, "10%+5"
            // gives 90 and then 85, while "5+10%" gives 95 and then 85.5. Empty segments, for
            // example from "10%++5", are skipped.
            for (tD in arrDiscsS) {

                if (!tD.isEmpty()) {

                    if(tD.contains("%")){
                        val percentage = tD.replace("%","").toDoubleOrNull()
                        if(percentage == null)
                            continue
                        // A percentage above 100 zeroes the amount instead of making it negative.
                        if(percentage <= 100) resultAmt *= (100.0 - percentage) / 100.0
                        else resultAmt = 0.0
                    }
                    else{
                        // Segments that don't parse as numbers are skipped silently.
                        val discAmt = tD.toDoubleOrNull()
                        if(discAmt == null)
                            continue
                        // A fixed discount larger than what remains clamps the amount to zero.
                        if (resultAmt >= discAmt) resultAmt -= discAmt
                        else resultAmt = 0.0
                    }
                }
            }

            this.amount = toTwoDigits(resultAmt)
            // The discount is the toTwoDigits gross minus the stored amount, so amount plus
            // disc_total_amt comes back to that gross.
            this.disc_total_amt = toTwoDigits(toTwoDigits(linAmt) - this.amount)

        } else {

            this.amount = toTwoDigits(linAmt)
            this.disc_total_amt = 0.0
        }
    }
}
