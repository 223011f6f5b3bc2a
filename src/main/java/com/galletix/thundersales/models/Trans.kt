/*
 * Holds one sales transaction header as a Serializable bag of fields named after the temp_trans
 * and trans columns, and keeps the calculations and database writes for it. getCustTax sets the
 * tax flags from company and customer data, and the tax helpers read them. calculateTotalDiscount
 * reads those flags and lowers total_amt. coinConversion fills coin_amt, which calculateCoin then
 * subtracts. The update methods write through DatabaseManager to the row keyed by id, and
 * updateTransactionInfo and updatePaymentToHistory move rows from the temp tables into the history
 * tables. copyTrans clones a transaction into a new temp row under a number from generateTransNo.
 */
package com.galletix.thundersales.models

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.util.Log
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.utils.extension.toTwoDigits
import java.io.Serializable
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date

/**
 * Integer flag fields are compared against 0 or 1 by the methods below, and trans_type is one of
 * the codes mapped in getTransTypeFull.
 */
class Trans : Serializable {
    var id : Long = 0
    var company_name : String = ""
    var company_id : Int = 0
    var cust_code : String = ""
    var cust_name : String = ""
    var cust_name2 : String = ""
    var cust_tax_code : String = ""
    var cust_tax_rate : String = ""
    var cust_price_tag : String = ""
    var currency_code : String = ""
    var currency_rate : String = ""
    var area : String = ""
    var country : String = ""
    var agent : String = ""
    var term : String = ""
    var bef_tax_amt : Double = 0.0
    var tax_amt : Double = 0.0
    var total_amt : Double = 0.0
    var one_cent_adj : Double = 0.0
    var five_cent_adj : Double = 0.0
    var is_one_cent : Int = 0
    var is_five_cent : Int = 0
    var trans_no : String = ""
    /**
     * Type codes 1 to 6, 10 and 11 are named in getTransTypeFull and getTransServerFileName, and
     * isSO, isInvoice, isCashSales and isIVOrCSOrDO test them directly.
     */
    var trans_type : Int = 0
    /**
     * Set to 3 when a transaction or payment is moved to history, and reset to 1 by copyTrans.
     */
    var trans_status_id : Int = 0
    var trans_item_count : Int = 0
    var is_cancelled : Int = 0
    var is_tax_inclusive : Int = 0
    var is_confirm : Int = 0
    var created_at : String = ""
    var created_by : String = ""
    var updated_at : String = ""
    var updated_by : String = ""
    var sent_at : String = ""
    var app_version : String = ""
    var print_count : Int = 0
    var project : String = ""
    var latitude : String = ""
    var longitude : String = ""
    var address1 : String = ""
    var address2 : String = ""
    var address3 : String = ""
    var address4 : String = ""
    var phone : String = ""
    var fax : String = ""
    var email : String = ""
    var branch_type : String = ""
    var branch_name : String = ""
    var d_address1 : String = ""
    var d_address2 : String = ""
    var d_address3 : String = ""
    var d_address4 : String = ""
    var d_phone : String = ""
    var d_fax : String = ""
    var d_email : String = ""
    var remark1 : String = ""
    var remark2 : String = ""
    var remark3 : String = ""
    var remark4 : String = ""
    var remark5 : String = ""
    var user_type : Int = 0
    var location : String = ""
    var coordinate_x : Double = 0.0
    var coordinate_y : Double = 0.0
    var checkin_address : String = ""
    var type : String = ""
    var is_tax : Int = 0
    var udf1 : String = ""
    var udf2 : String = ""
    var udf3 : String = ""
    var udf4 : String = ""
    var udf5 : String = ""
    /**
     * A "+"-separated list of discounts applied in order. An entry containing "%" is a rate, and
     * any other entry is an amount.
     */
    var disc_pattern : String = ""
    var disc_total_amt : Double = 0.0
    /**
     * Filled by calculateTotalDiscount with one discount amount per non-empty disc_pattern entry,
     * in the same order.
     */
    var disc_amt_pattern : String = ""
    var deliver_by : String = ""
    var delivery_date : String = ""
    var trans_group : String = ""
    /**
     * A count that coinConversion divides by 100 to get coin_amt.
     */
    var coin : Int = 0
    var coin_amt : Double = 0.0
    var branch_code : String = ""
    var d_branch_code : String = ""
    var d_branch_name : String = ""
    var tax_inclusive_type : Int = 0
    var credit_limit_ctrl : Int = 0
    var overdue_ctrl : Int = 0
    var attention : String = ""
    var total_point : Double = 0.0
    var d_attention : String = ""
    var signature : String = ""
    var ref_id : String = ""

    /**
     * Both loops read compInfo. The first sets isAfterTaxDate when any entry's tax_starting_date
     * is today or earlier, so a date from a later entry can enable tax for the first entry. The
     * second looks only at the first entry. An empty list changes nothing. If the first entry is
     * not taxed, the existing tax fields are kept and are not reset.
     */
    fun getCustTax(compInfo : ArrayList<CompanyInfo> , cust : Customer) {
        var isAfterTaxDate = false
        compInfo.forEach { taxInfo ->
            if (taxInfo.tax_starting_date.isNotEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val currentDate = LocalDate.now()
                    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                    // LocalDate.toString already yields yyyy-MM-dd, so this round trip gives
                    // today's date in the same form as the parsed starting date.
                    val currentDateFormatted = LocalDate.parse(currentDate.toString(), formatter)
                    // tax_starting_date must be exactly yyyy-MM-dd, or LocalDate.parse throws.
                    val taxStartingDate = LocalDate.parse(taxInfo.tax_starting_date, formatter)
                    if (currentDateFormatted.isAfter(taxStartingDate) || currentDateFormatted.isEqual(taxStartingDate)) {
                        isAfterTaxDate = true
                    }
                }
                else {
                    val formatter = SimpleDateFormat("yyyy-MM-dd")
                    // Formatting and then parsing today drops the time of day, so it lands on
                    // midnight like the parsed starting date. That makes the equality test below
                    // work for the same day.
                    val currentFormatted = formatter.parse(formatter.format(Date()))
                    val parsedInput = formatter.parse(taxInfo.tax_starting_date)
                    if (currentFormatted.after(parsedInput) || currentFormatted == parsedInput) {
                        isAfterTaxDate = true
                    }
                }
            }
        }

        //Only the first company info decides the tax setting
        run loop@ {
            // return@loop exits the run block after the first element, whether or not tax was
            // applied.
            compInfo.forEach { taxInfo ->
                val isTaxForComp = taxInfo.is_tax
                if (isTaxForComp == 1 && isAfterTaxDate) {
                    is_tax = isTaxForComp
                    cust_tax_code = cust.tax_code
                    cust_tax_rate = cust.tax_rate
                    is_tax_inclusive = taxInfo.is_tax_inclusive
                    // When tax_inclusive_by is 1, the customer's inclusive setting replaces the
                    // company's.
                    if (taxInfo.tax_inclusive_by == 1) {
                        is_tax_inclusive = cust.is_tax_inclusive
                    }
                    tax_inclusive_type = taxInfo.tax_inclusive_type
                }
                return@loop
            }
        }
    }

    /**
     * Maps trans_type to a display label. Unknown codes give "-".
     */
    fun getTransTypeFull() : String {
        return when(trans_type) {
            1 -> "Quotation"
            2 -> "Sales Order"
            3 -> "Invoice"
            4 -> "Cash Sales"
            5 -> "Credit Note"
            6 -> "Payment"
            11 -> "Delivery Order"
            10 -> "Good Receive Note"
            else -> "-"
        }
    }

    /**
     * Uses the same codes as getTransTypeFull but returns server file names. Unknown codes give
     * "-".
     */
    fun getTransServerFileName() : String {
        return when(trans_type) {
            1 -> "sales_quotation"
            2 -> "sales_order"
            3 -> "sales_invoice"
            4 -> "cash_sales"
            5 -> "credit_note"
            6 -> "payment"
            11 -> "delivery_order"
            10 -> "good_receive_note"
            else -> "-"
        }
    }

    private fun getTaxInclusive() : Boolean {
        return is_tax == 1 && is_tax_inclusive == 1
    }

    private fun getTaxExclusive() : Boolean {
        // Any is_tax_inclusive value other than 1 counts as exclusive once is_tax is 1.
        return is_tax == 1 && is_tax_inclusive != 1
    }

    /**
     * True only for taxed, inclusive transactions whose tax_inclusive_type is 1.
     */
    fun getTaxIncByHeader() : Boolean {
        return getTaxInclusive() && getTaxTypeByHeader()
    }

    fun getTaxExcByHeader() : Boolean {
        return getTaxExclusive() && getTaxTypeByHeader()
    }

    private fun getTaxTypeByHeader() : Boolean {
        return this.tax_inclusive_type == 1
    }

    /**
     * Any nonzero cancel or confirm flag blocks editing, so updateTransToConfirm makes this false.
     */
    fun isTransEditable() : Boolean {
        return is_cancelled == 0 && is_confirm == 0
    }

    fun isSO() : Boolean {
        return this.trans_type == 2
    }

    fun isInvoice() : Boolean {
        return this.trans_type == 3
    }

    fun isCashSales() : Boolean {
        return this.trans_type == 4
    }

    /**
     * True for type codes 3, 4 and 11.
     */
    fun isIVOrCSOrDO() : Boolean {
        return isInvoice() || isCashSales() || this.trans_type == 11
    }

    /**
     * Appends one amount to disc_amt_pattern, putting "+" before every amount except the first.
     */
    private fun setDiscPatternAmt(discAmt:Double) {
        if(this.disc_amt_pattern.isNotEmpty()) {
            this.disc_amt_pattern += "+" + discAmt.toStringAsFixed(2)
        }
        else {
            this.disc_amt_pattern += discAmt.toStringAsFixed(2)
        }
    }

    /**
     * Keeps the number already stored for this id in temp_trans while no other temp_trans row
     * uses it. Otherwise it takes the next
     * number from the numbering row for this type and company, falling back to
     * MyUtils.localNumber. It calls itself again until no other temp_trans row has the same
     * number.
     */
    fun generateTransNo(ctx: Context)
    {
        // Example: if temp_trans row 7 already holds "SO-1" and no other row uses it, "SO-1" is
        // kept and nothing is written.
        val dbManager = DatabaseManager.getInstance(ctx)
        val transType = this.trans_type


        var companyId = 0

        // An empty result, such as for a copy whose id is still 0, falls through to generating a
        // fresh number.
        val allTransNo = dbManager.getStringFromTable("trans_no","temp_trans","WHERE id = ${this.id}")
        // Single quotes are doubled so the stored number can sit inside the SQL string literal.
        if (allTransNo.isNotEmpty() && dbManager.getIntFromTable("COUNT(id)","temp_trans","WHERE trans_no = '${allTransNo.replace("'", "''")}' AND id <> ${this.id}") == 0) {
            this.trans_no = allTransNo
        }
        else {
            //Get Pivot Id by doing looping to get user company
            dbManager.getAllUserHasCompany().forEach { uHc ->
                companyId = uHc.id
            }

            //Get Trans Number based on trans type
            val transNumbers = dbManager.getTransNumber("WHERE trans_type_id = '${transType}' AND pivot_id = '${companyId}' ")
            // Only the first numbering row is used. MyUtils.localNumber is the fallback when none
            // matches.
            if(transNumbers.size > 0)
            {
                transNumbers.firstOrNull()?.let {
                    this.trans_no = it.generateNumber(it)
                }
            }
            else {
                this.trans_no = MyUtils.localNumber(this)
            }

            //Update Trans No ID based on trans type
            dbManager.updateTransNo(this)

            transNumbers.firstOrNull()?.let {
                dbManager.updateTransNumber(it)
            }
        }

        //Generate again while the number is already used by another transaction
        if(this.trans_no.isNotEmpty()) {
            val wh = "WHERE trans_no = '${this.trans_no.replace("'", "''")}' AND id <> ${this.id}"
            if(dbManager.getIntFromTable("COUNT(id)","temp_trans",wh) > 0) {
                generateTransNo(ctx)
            }
        }
    }

    /**
     * Copies a fixed subset of header fields from t into this receiver. It returns the argument t
     * itself, not the receiver.
     */
    fun summaryReportHeaderMapping(t : Trans) : Trans {
        this.trans_no = t.trans_no
        this.trans_type = t.trans_type
        this.cust_code = t.cust_code
        this.cust_name = t.cust_name
        this.address1 = t.address1
        this.address2 = t.address2
        this.address3 = t.address3
        this.address4 = t.address4
        this.d_address1 = t.d_address1
        this.d_address2 = t.d_address2
        this.d_address3 = t.d_address3
        this.d_address4 = t.d_address4
        this.print_count = t.print_count
        this.remark1 = t.remark1
        this.created_at = t.created_at
        this.bef_tax_amt = t.bef_tax_amt
        this.five_cent_adj = t.five_cent_adj
        this.tax_amt = t.tax_amt
        return t
    }

    /**
     * Discounts compound. Example: with disc_pattern "10%+5" on a base of 100, the 10% leaves 90
     * and the 5 leaves 85. disc_amt_pattern then holds the two amounts 10 and 5, and
     * disc_total_amt is 15. The base is bef_tax_amt for tax-exclusive transactions and total_amt
     * otherwise, but the total discount is always subtracted from total_amt.
     */
    fun calculateTotalDiscount(compInfo : CompanyInfo) {
        val b4DiscAmt : Double
        if (getTaxExclusive()) {
            b4DiscAmt = this.bef_tax_amt
        }
        else {
            b4DiscAmt = this.total_amt
        }

        val zeroAmt = 0.0
        var newSubTotal : Double = b4DiscAmt
        // Both are cleared before the empty-pattern check, so an empty disc_pattern still resets
        // them and leaves total_amt unchanged.
        this.disc_amt_pattern = ""
        this.disc_total_amt = zeroAmt
        if(this.disc_pattern.isNotEmpty())
        {
            val discPatterns = disc_pattern.split("+")
            discPatterns.forEach { discPattern ->
                if (discPattern.isNotEmpty()) {
                    val refSubTotal = newSubTotal
                    // A rate above 100 drops the running subtotal to zero. An entry that does not
                    // parse changes nothing but still records a zero discount.
                    if (discPattern.contains("%")) {
                        //If user key in with discount rate
                        val disc = discPattern.replace("%", "").toDoubleOrNull()
                        if (disc != null) {
                            if (disc <= 100.0) {
                                val compulsoryHundred = 100.0
                                newSubTotal =
                                    (compulsoryHundred - disc) / compulsoryHundred * newSubTotal
                            }
                            else {
                                newSubTotal = (zeroAmt)
                            }
                        }
                    }
                    else {
                        //If user key in with discount amount
                        val discAmt = discPattern.toDoubleOrNull()
                        if (discAmt != null) {
                            // An amount larger than the running subtotal clamps it to zero instead
                            // of going negative.
                            if (newSubTotal >= discAmt) {
                                newSubTotal -= discAmt
                            } else {
                                newSubTotal = (zeroAmt)
                            }
                        }
                    }

                    //Round each discount to 2 decimal points
                    if (compInfo.disc_round_type == 2) {
                        // Under type 2, each step's discount is rounded before it is added, so the
                        // total is a sum of rounded parts.
                        val tempDiscAmt = refSubTotal - newSubTotal
                        setDiscPatternAmt(tempDiscAmt)
                        this.disc_total_amt += tempDiscAmt.toTwoDigits()
                    }
                    else {
                        setDiscPatternAmt(refSubTotal - newSubTotal)
                    }
                }

            }

            //Round on the total discount only
            if(compInfo.disc_round_type != 2)
            {
                //Formula : Sub Total Before Disc - Sub Total After Disc
                val tempSubTotalB4Disc = b4DiscAmt.toTwoDigits()
                val tempSubTotalAfterDisc = newSubTotal.toTwoDigits()
                this.disc_total_amt = (tempSubTotalB4Disc - tempSubTotalAfterDisc).toTwoDigits()
            }

            this.total_amt = (this.total_amt - disc_total_amt).toTwoDigits()
        }
    }

    /**
     * Example: total_amt 5.00 with coin_amt 0.30 gives 4.70. A coin_amt larger than the total
     * gives 0, and a coin_amt of zero or less leaves the total alone.
     */
    fun calculateCoin() {
        if(coin_amt > 0.0) {
            if(total_amt >= coin_amt) {
                this.total_amt = (total_amt - coin_amt).toTwoDigits()
            }
            else {
                this.total_amt = 0.0
            }
        }
    }

    /**
     * Converts the coin count into coin_amt, which calculateCoin then reads. Example: 250 coins
     * give 2.50. A count of zero or less sets coin_amt to 0. total_amt is not touched here.
     */
    fun coinConversion() {
        if(coin>0) {
            val tempCoin = coin.toDouble()
            if(tempCoin>0)
            {
                this.coin_amt = ((tempCoin / 100.0).toTwoDigits())
            }
            else {
                this.coin = 0
            }
        }
        else {
            this.coin_amt = 0.0
        }
    }

    fun updateTransactionInfo(ctx: Context , transID : Long) {
        val dbManager = DatabaseManager.getInstance(ctx)

        //Update status and sent time in temporary table
        val transActivity = ContentValues()
        // The status and sent_at are written before the copy so the history row carries them.
        transActivity.put("trans_status_id",3)
        transActivity.put("sent_at",MyUtils.getTodayDate())
        dbManager.updateTableRow("temp_trans",transActivity,"id = ?",this.id.toString())

        //Copy Trans Info from temporary table
        dbManager.runAnySQLQuery("INSERT INTO trans SELECT * FROM temp_trans WHERE id = ${this.id}")

        //Copy Trans Dtl Info from temporary table
        dbManager.runAnySQLQuery("INSERT INTO trans_dtl SELECT * FROM temp_trans_dtl WHERE trans_id = ${this.id}")

        val dataValToUpdate = ContentValues()
        dataValToUpdate.put("id",transID)
        // The copied rows still carry the local id, so they are looked up by it and renumbered to
        // transID. The detail rows follow the header.
        dbManager.updateTableRow("trans",dataValToUpdate,"id = ?",this.id.toString())

        val dataValUpdate = ContentValues()
        dataValUpdate.put("trans_id",transID)
        dbManager.updateTableRow("trans_dtl",dataValUpdate,"trans_id = ?",this.id.toString())

        //Delete by ID
        dbManager.deleteDataFromTable("temp_trans","WHERE id = ${this.id}")
        dbManager.deleteDataFromTable("temp_trans_dtl","WHERE trans_id = ${this.id}")
    }

    /**
     * Handles each temp payment linked to this transaction with number paymentNo. Each one is
     * marked sent, copied to payment and payment_dtl, repointed at the server ids and then deleted
     * from the temp tables, in the same order as updateTransactionInfo.
     */
    fun updatePaymentToHistory(ctx: Context,serverTransID : Long, paymentNo : String,paymentID : Long) {
        val dbManager = DatabaseManager.getInstance(ctx)

        // The quote in paymentNo is doubled for the SQL literal. The filter text starts with AND,
        // so getAllPayment appends it to its own condition.
        val paymentInfo = dbManager.getAllPayment("temp_payment","AND doc_trans_id = ${this.id} AND trans_no = '${paymentNo.replace("'", "''")}' ","ORDER BY ID")
        paymentInfo.forEach{ pay ->
            //Update status and sent time in temporary table
            val transActivity = ContentValues()
            transActivity.put("trans_status_id",3)
            transActivity.put("sent_at",MyUtils.getTodayDate())
            dbManager.updateTableRow("temp_payment",transActivity,"id = ?",pay.id.toString())

            //Copy Payment Info from temporary table
            dbManager.runAnySQLQuery("INSERT INTO payment SELECT * FROM temp_payment WHERE id = ${pay.id}")

            //Copy Payment Dtl Info from temporary table
            dbManager.runAnySQLQuery("INSERT INTO payment_dtl SELECT * FROM temp_payment_dtl WHERE trans_id = ${pay.id}")

            //Update doc trans ID and payment ID to the server's
            val dataValToUpdate = ContentValues()
            dataValToUpdate.put("doc_trans_id",serverTransID)
            dataValToUpdate.put("id",paymentID)
            dbManager.updateTableRow("payment",dataValToUpdate,"id = ?",pay.id.toString())


            val dataValUpdate = ContentValues()
            dataValUpdate.put("trans_id",paymentID)

            // Only cash sales (type 4) also link the payment detail rows to the server transaction
            // through ko_trans_id.
            if(this.trans_type == 4) {
                dataValUpdate.put("ko_trans_id",serverTransID)
            }
            dbManager.updateTableRow("payment_dtl",dataValUpdate,"trans_id = ?",pay.id.toString())

            //Delete by ID
            dbManager.deleteDataFromTable("temp_payment","WHERE id = ${pay.id}")
            dbManager.deleteDataFromTable("temp_payment_dtl","WHERE trans_id = ${pay.id}")
        }
    }

    /**
     * Copies the branch, address, first phone and fax, email and attention from cInfo into the d_
     * fields. The same values are then written to this transaction's temp_trans row, so the object
     * and the row stay in step.
     */
    fun updateDeliveryAddress(ctx: Context,cInfo: CustomerInfo) : Unit {
        val dbManager = DatabaseManager.getInstance(ctx)
        this.d_branch_code = cInfo.branch_code
        this.d_branch_name  = cInfo.branch_name
        this.d_address1 = cInfo.address1
        this.d_address2 = cInfo.address2
        this.d_address3 = cInfo.address3
        this.d_address4 = cInfo.address4
        this.d_phone = cInfo.phone1
        this.d_fax = cInfo.fax1
        this.d_email = cInfo.email
        this.d_attention = cInfo.attention
        val dT = ContentValues()
        dT.put("d_branch_code",this.d_branch_code)
        dT.put("d_branch_name",this.d_branch_name)
        dT.put("d_address1",this.d_address1)
        dT.put("d_address2",this.d_address2)
        dT.put("d_address3",this.d_address3)
        dT.put("d_address4",this.d_address4)
        dT.put("d_phone",this.d_phone)
        dT.put("d_fax",this.d_fax)
        dT.put("d_email",this.d_email)
        dT.put("d_attention",this.d_attention)
        dbManager.updateTableRow("temp_trans",dT,"id = ?", this.id.toString())
    }

    /**
     * Same as updateDeliveryAddress but for the billing fields. branch_type is left unchanged.
     */
    fun updateBillingAddress(ctx: Context,cInfo: CustomerInfo) : Unit {
        val dbManager = DatabaseManager.getInstance(ctx)
        this.branch_code = cInfo.branch_code
        this.branch_name  = cInfo.branch_name
        this.address1 = cInfo.address1
        this.address2 = cInfo.address2
        this.address3 = cInfo.address3
        this.address4 = cInfo.address4
        this.phone = cInfo.phone1
        this.fax = cInfo.fax1
        this.email = cInfo.email
        this.attention = cInfo.attention
        val dT = ContentValues()
        dT.put("branch_code",this.branch_code)
        dT.put("branch_name",this.branch_name)
        dT.put("address1",this.address1)
        dT.put("address2",this.address2)
        dT.put("address3",this.address3)
        dT.put("address4",this.address4)
        dT.put("phone",this.phone)
        dT.put("fax",this.fax)
        dT.put("email",this.email)
        dT.put("attention",this.attention)
        dbManager.updateTableRow("temp_trans",dT,"id = ?", this.id.toString())
    }

    /**
     * Once this is set, isTransEditable returns false for the object and for a reload of the row.
     */
    fun updateTransToConfirm(ctx: Context) : Unit {
        val dbManager = DatabaseManager.getInstance(ctx)
        this.is_confirm = 1
        val dT = ContentValues()
        dT.put("is_confirm",this.is_confirm)
        dbManager.updateTableRow("temp_trans",dT,"id = ?", this.id.toString())
    }

    /**
     * Increments the in-memory count and writes it to the row given by transID rather than
     * this.id: temp_trans when isHistory is false, trans otherwise. Example: a count of 2 becomes
     * 3.
     */
    fun updateTransPrintCount(ctx: Context,transID : Long,isHistory : Boolean) : Unit {
        val dbManager = DatabaseManager.getInstance(ctx)
        print_count++
        val dT = ContentValues()
        dT.put("print_count", print_count)
        dbManager.updateTableRow(if(!isHistory) "temp_trans" else "trans",dT,"id = ?", transID.toString())
    }

    /**
     * Writes only to temp_trans, so it does not change a row that is already in trans.
     */
    fun updateTransStatus(ctx: Context,sId : Int) : Unit {
        val dbManager = DatabaseManager.getInstance(ctx)
        trans_status_id = sId
        val dT = ContentValues()
        dT.put("trans_status_id",trans_status_id)
        dbManager.updateTableRow("temp_trans",dT,"id = ?",id.toString())
    }

    /**
     * Builds a new temp transaction of type typeID from this one, along with its detail lines read
     * from the temp or history detail table. Header fields are copied, then the status, print,
     * send, check-in and delivery fields are reset. The copy gets a new number and a new ref_id.
     * signature is not copied and stays empty.
     */
    fun copyTrans(ctx: Context,typeID : Int,isHistory : Boolean) {
        val dbManager = DatabaseManager.getInstance(ctx)

        val newTrans = Trans()
        newTrans.id = this.id
        newTrans.company_name = this.company_name
        newTrans.company_id = this.company_id
        newTrans.cust_code = this.cust_code
        newTrans.cust_name = this.cust_name
        newTrans.cust_name2 = this.cust_name2
        newTrans.cust_tax_code = this.cust_tax_code
        newTrans.cust_tax_rate = this.cust_tax_rate
        newTrans.cust_price_tag = this.cust_price_tag
        newTrans.currency_code = this.currency_code
        newTrans.currency_rate = this.currency_rate
        newTrans.area = this.area
        newTrans.country = this.country
        newTrans.agent = this.agent
        newTrans.term = this.term
        newTrans.bef_tax_amt = this.bef_tax_amt
        newTrans.tax_amt = this.tax_amt
        newTrans.total_amt = this.total_amt
        newTrans.one_cent_adj = this.one_cent_adj
        newTrans.five_cent_adj = this.five_cent_adj
        newTrans.is_one_cent = this.is_one_cent
        newTrans.is_five_cent = this.is_five_cent
        newTrans.trans_no = this.trans_no
        newTrans.trans_type = this.trans_type
        newTrans.trans_status_id = this.trans_status_id
        newTrans.trans_item_count = this.trans_item_count
        newTrans.is_cancelled = this.is_cancelled
        newTrans.is_tax_inclusive = this.is_tax_inclusive
        newTrans.is_confirm = this.is_confirm
        // Both timestamps are set to today instead of being copied.
        newTrans.created_at = MyUtils.getTodayDate()
        newTrans.created_by = this.created_by
        newTrans.updated_at = MyUtils.getTodayDate()
        newTrans.updated_by = this.updated_by
        newTrans.sent_at = this.sent_at
        newTrans.app_version = this.app_version
        newTrans.print_count = this.print_count
        newTrans.project = this.project
        newTrans.latitude = this.latitude
        newTrans.longitude = this.longitude
        newTrans.address1 = this.address1
        newTrans.address2 = this.address2
        newTrans.address3 = this.address3
        newTrans.address4 = this.address4
        newTrans.phone = this.phone
        newTrans.fax = this.fax
        newTrans.email = this.email
        newTrans.attention = this.attention
        newTrans.branch_type = this.branch_type
        newTrans.branch_name = this.branch_name
        newTrans.d_address1 = this.d_address1
        newTrans.d_address2 = this.d_address2
        newTrans.d_address3 = this.d_address3
        newTrans.d_address4 = this.d_address4
        newTrans.d_phone = this.d_phone
        newTrans.d_fax = this.d_fax
        newTrans.d_email = this.d_email
        newTrans.d_attention = this.d_attention
        newTrans.credit_limit_ctrl = this.credit_limit_ctrl
        newTrans.overdue_ctrl = this.overdue_ctrl
        newTrans.remark1 = this.remark1
        newTrans.remark2 = this.remark2
        newTrans.remark3 = this.remark3
        newTrans.remark4 = this.remark4
        newTrans.remark5 = this.remark5
        newTrans.user_type = this.user_type
        newTrans.location = this.location
        newTrans.coordinate_x = this.coordinate_x
        newTrans.coordinate_y = this.coordinate_y
        newTrans.checkin_address = this.checkin_address
        newTrans.type = this.type
        newTrans.is_tax = this.is_tax
        newTrans.udf1 = this.udf1
        newTrans.udf2 = this.udf2
        newTrans.udf3 = this.udf3
        newTrans.udf4 = this.udf4
        newTrans.udf5 = this.udf5
        newTrans.disc_pattern = this.disc_pattern
        newTrans.disc_total_amt = this.disc_total_amt
        newTrans.disc_amt_pattern = this.disc_amt_pattern
        newTrans.deliver_by = this.deliver_by
        newTrans.delivery_date = this.delivery_date
        newTrans.trans_group = this.trans_group
        newTrans.coin = this.coin
        newTrans.coin_amt = this.coin_amt
        newTrans.branch_code = this.branch_code
        newTrans.d_branch_code = this.d_branch_code
        newTrans.d_branch_name = this.d_branch_name
        newTrans.tax_inclusive_type = this.tax_inclusive_type
        newTrans.total_point = this.total_point

        val currentDateStr = MyUtils.getTimeStamp()
        val uID = dbManager.getAllUserHasCompany().firstOrNull()?.user_id?.toString() ?: ""
        // ref_id joins the first user id, the source's trans_type (before typeID is applied) and
        // the current timestamp.
        newTrans.ref_id = uID + this.trans_type + currentDateStr
        // newTrans still carries the source id when it is passed here. It is cleared only on the
        // next line, after the details have been read.
        val transDtl = dbManager.getAllTransDtl(if(!isHistory) "temp_trans_dtl" else "trans_dtl" , newTrans,"","")
        newTrans.id = 0L
        newTrans.trans_status_id = 1
        newTrans.is_confirm = 0
        newTrans.is_cancelled = 0
        newTrans.print_count = 0
        newTrans.trans_type = typeID
        newTrans.sent_at = ""
        newTrans.coordinate_x = 0.0
        newTrans.coordinate_y = 0.0
        newTrans.checkin_address = ""
        newTrans.type = ""
        newTrans.delivery_date = MyUtils.getTodayWithFormat("yyyy-MM-dd")

        // Numbering runs with id 0 and the new trans_type, before the insert assigns a real id.
        newTrans.generateTransNo(ctx)
        val x = dbManager.insertIntoTrans(newTrans)
        // A positive insert result becomes the new id. Otherwise id stays 0 and a log line is
        // written.
        if (x > 0) {
            newTrans.id = x
        } else {
            Log.d("morgan","failed to insert record")
        }
        transDtl.forEach { dtl ->
            dtl.trans_id = newTrans.id
            dtl.delivery_date = MyUtils.getTodayWithFormat("yyyy-MM-dd")
            dbManager.insertIntoTransDtl(dtl)
        }
    }

    /**
     * Returns a fixed name, whatever trans_type is.
     */
    fun getProformaIV() : String {
        return "proforma_invoice"
    }
}
