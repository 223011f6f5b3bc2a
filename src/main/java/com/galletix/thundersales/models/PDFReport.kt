/*
 * Builds a flat, mutable header record for a printed transaction document by copying fields from
 * one of several transaction sources and adding details read from the local database. Each map
 * method first calls getCompanyInfo for the record's company. It then resolves the transaction
 * type name from its id, copies header, bill-to, ship-to, remark and total fields, and looks up
 * the customer register number, which goes to both the b_ and s_ fields. The three history mappers
 * clear the signature and zero the discount and coin totals. Fields a call does not assign keep
 * their earlier values, so reusing an instance can carry data over.
 */
package com.galletix.thundersales.models

import android.content.Context

import com.galletix.thundersales.database.DatabaseManager

class PDFReport {
    /**
     * No method here assigns discount, rounding or gross, so they stay 0.0 unless a caller sets
     * them; the other amounts are overwritten by every map method.
     */
    var discount: Double = 0.toDouble()
    var tax_amount: Double = 0.toDouble()
    var rounding: Double = 0.toDouble()
    var total_amount: Double = 0.toDouble()
    var bef_tax_amt: Double = 0.toDouble()
    var five_cent_adj: Double = 0.toDouble()
    var coin_amount: Double = 0.toDouble()
    var gross: Double = 0.toDouble()
    var disc_total_amt: Double = 0.toDouble()

    /**
     * Key that each map method uses to look up the trans_type name; it is set before that lookup
     * runs.
     */
    var trans_type_id: Int = 0
    var is_tax: Int = 0

    /**
     * The map methods assign trans_type, trans_no, term and agent, but never trans_date, currency
     * or cust_code; mapSummary still reads trans_date and cust_code from its source record.
     */
    var trans_type = ""
    var trans_no = ""
    var trans_date = ""
    var term = ""
    var agent = ""
    var currency = ""
    var created_at: String = ""
    var cust_code: String = ""



    /**
     * Company fields are written only by getCompanyInfo; if no company matches, a new instance
     * keeps empty strings here.
     */
    var company_name: String = ""
    var comp_address1: String = ""
    var comp_address2 = ""
    var comp_address3 = ""
    var comp_address4 = ""
    var reg_no = ""
    var bank_detail = ""
    var comp_phone_no = ""
    var comp_email: String = ""
    var comp_fax: String = ""

    /**
     * b_ fields take the source's plain address and contact fields, while s_ fields take its d_
     * counterparts; both groups share the customer name and register number.
     */
    var b_cust_address1 = ""
    var b_cust_address2 = ""
    var b_cust_address3 = ""
    var b_cust_address4 = ""
    var b_cust_name = ""
    var b_regNo = ""
    var b_phone_no = ""
    var b_fax_no = ""
    var b_attention = ""

    var s_cust_address1 = ""
    var s_cust_address2 = ""
    var s_cust_address3 = ""
    var s_cust_address4 = ""
    var s_cust_name = ""
    var s_regNo = ""
    var s_phone_no = ""
    var s_attention = ""

    var currency_code: String = ""

    var remark1: String = ""
    var remark2: String = ""

    var signature: String = ""
    var compLogo = ""

    /**
     * Decimal counts come from the matching company record and stay 0 when no company matches.
     */
    var stock_decimal: Int = 0
    var price_decimal: Int = 0

    var ref1: String = ""

    /**
     * Only this mapper keeps the source signature, discount total and coin amount. It scopes the
     * register-number lookup by company and falls back to a second table, and it fills ref1 from
     * udf1.
     */
    fun mapTrans(ctx: Context, t: Trans) {
        val dbM = DatabaseManager.getInstance(ctx)
        this.getCompanyInfo(ctx,t.company_id)
        this.signature = t.signature
        this.trans_type_id = t.trans_type
        // The id is an Int, so the concatenated clause holds only digits; for example, id 3 gives
        // "WHERE id = 3 ".
        this.trans_type = dbM.getStringFromTable("trans_type","trans_type","WHERE id = "+ this.trans_type_id+" ")
        this.trans_no = t.trans_no
        this.created_at = t.created_at
        this.term = t.term
        this.agent = t.agent
        this.currency_code = t.currency_code

        // Fall back to the new_customer table when the customer has no register number
        var register_no = dbM.getStringFromTable("register_no","customer","WHERE cust_code = ? AND company_id = ?",
            arrayOf(t.cust_code,t.company_id.toString()))

        // The new_customer query runs only when the customer table returns a zero-length string;
        // whatever that second query returns is used unchanged for both register fields.
        if(register_no.length == 0){
            register_no = dbM.getStringFromTable("register_no","new_customer","WHERE cust_code = ? AND company_id = ?",
                arrayOf(t.cust_code, t.company_id.toString()))
        }

        // Bill-to and ship-to share cust_name, so a document cannot show different names for the
        // two parties.
        this.b_cust_name = t.cust_name
        this.b_regNo = register_no
        this.b_cust_address1 = t.address1
        this.b_cust_address2 = t.address2
        this.b_cust_address3 = t.address3
        this.b_cust_address4 = t.address4

        this.b_attention = t.attention
        this.b_phone_no = t.phone
        this.b_fax_no = t.fax

        this.s_cust_name = t.cust_name
        this.s_regNo = register_no
        this.s_cust_address1 = t.d_address1
        this.s_cust_address2 = t.d_address2
        this.s_cust_address3 = t.d_address3
        this.s_cust_address4 = t.d_address4

        this.s_attention = t.d_attention
        this.s_phone_no = t.d_phone



        this.remark1 = t.remark1
        this.remark2 = t.remark2

        this.bef_tax_amt = t.bef_tax_amt
        this.disc_total_amt = t.disc_total_amt
        this.tax_amount = t.tax_amt

        this.coin_amount = t.coin_amt

        this.five_cent_adj = t.five_cent_adj
        this.total_amount = t.total_amt
        // ref1 takes the source's udf1 here, while the history mappers read a ref1 field directly.
        this.ref1 = t.udf1
    }

    /**
     * Unlike mapTrans, this looks up the register number by cust_code alone, with no company
     * filter and no fallback table. The signature is set to an empty string, and discount and coin
     * totals are forced to 0.0.
     */
    fun mapSalesIv(ctx: Context, t: SalesInvHist) {
        val dbM = DatabaseManager.getInstance(ctx)
        this.getCompanyInfo(ctx,t.company_id)
        this.signature = ""
        this.trans_type_id = t.trans_type
        this.trans_type = dbM.getStringFromTable("trans_type","trans_type","WHERE id = "+ this.trans_type_id+" ")
        this.trans_no = t.trans_no
        this.created_at = t.created_at
        this.term = t.term
        this.agent = t.agent
        this.currency_code = t.currency_code

        val register_no = dbM.getStringFromTable("register_no","customer","WHERE cust_code = ?",arrayOf(t.cust_code))

        this.b_cust_name = t.cust_name
        this.b_regNo = register_no
        this.b_cust_address1 = t.address1
        this.b_cust_address2 = t.address2
        this.b_cust_address3 = t.address3
        this.b_cust_address4 = t.address4

        this.b_attention = t.attention
        this.b_phone_no = t.phone
        this.b_fax_no = t.fax

        this.s_cust_name = t.cust_name
        this.s_regNo = register_no
        this.s_cust_address1 = t.d_address1
        this.s_cust_address2 = t.d_address2
        this.s_cust_address3 = t.d_address3
        this.s_cust_address4 = t.d_address4

        this.s_attention = t.d_attention
        this.s_phone_no = t.d_phone



        this.remark1 = t.remark1
        this.remark2 = t.remark2

        this.bef_tax_amt = t.bef_tax_amt
        // Discount total is zeroed rather than copied, so a value left by an earlier call on this
        // instance is not shown.
        this.disc_total_amt = 0.0
        this.tax_amount = t.tax_amt

        this.coin_amount = 0.0

        this.five_cent_adj = t.five_cent_adj
        this.total_amount = t.total_amt
        this.ref1 = t.ref1
    }

    /**
     * Follows the same steps as mapSalesIv for a SalesDoHist source, including the cust_code-only
     * register lookup and the zeroed discount and coin totals.
     */
    fun mapSalesDO(ctx: Context, t: SalesDoHist) {
        val dbM = DatabaseManager.getInstance(ctx)
        this.getCompanyInfo(ctx,t.company_id)
        this.signature = ""
        this.trans_type_id = t.trans_type
        this.trans_type = dbM.getStringFromTable("trans_type","trans_type","WHERE id = "+ this.trans_type_id+" ")
        this.trans_no = t.trans_no
        this.created_at = t.created_at
        this.term = t.term
        this.agent = t.agent
        this.currency_code = t.currency_code

        val register_no = dbM.getStringFromTable("register_no","customer","WHERE cust_code = ?",arrayOf(t.cust_code))

        this.b_cust_name = t.cust_name
        this.b_regNo = register_no
        this.b_cust_address1 = t.address1
        this.b_cust_address2 = t.address2
        this.b_cust_address3 = t.address3
        this.b_cust_address4 = t.address4

        this.b_attention = t.attention
        this.b_phone_no = t.phone
        this.b_fax_no = t.fax

        this.s_cust_name = t.cust_name
        this.s_regNo = register_no
        this.s_cust_address1 = t.d_address1
        this.s_cust_address2 = t.d_address2
        this.s_cust_address3 = t.d_address3
        this.s_cust_address4 = t.d_address4

        this.s_attention = t.d_attention
        this.s_phone_no = t.d_phone



        this.remark1 = t.remark1
        this.remark2 = t.remark2

        this.bef_tax_amt = t.bef_tax_amt
        this.disc_total_amt = 0.0
        this.tax_amount = t.tax_amt

        this.coin_amount = 0.0

        this.five_cent_adj = t.five_cent_adj
        this.total_amount = t.total_amt
        this.ref1 = t.ref1
    }

    /**
     * Follows the same steps as mapSalesIv, but ref1 is not assigned, so a reused instance keeps
     * the ref1 from its previous mapping.
     */
    fun mapSalesCN(ctx: Context, t: SalesCnHist) {
        val dbM = DatabaseManager.getInstance(ctx)
        this.getCompanyInfo(ctx,t.company_id)
        this.signature = ""
        this.trans_type_id = t.trans_type
        this.trans_type = dbM.getStringFromTable("trans_type","trans_type","WHERE id = "+ this.trans_type_id+" ")
        this.trans_no = t.trans_no
        this.created_at = t.created_at
        this.term = t.term
        this.agent = t.agent
        this.currency_code = t.currency_code

        val register_no = dbM.getStringFromTable("register_no","customer","WHERE cust_code = ?",arrayOf(t.cust_code))

        this.b_cust_name = t.cust_name
        this.b_regNo = register_no
        this.b_cust_address1 = t.address1
        this.b_cust_address2 = t.address2
        this.b_cust_address3 = t.address3
        this.b_cust_address4 = t.address4

        this.b_attention = t.attention
        this.b_phone_no = t.phone
        this.b_fax_no = t.fax

        this.s_cust_name = t.cust_name
        this.s_regNo = register_no
        this.s_cust_address1 = t.d_address1
        this.s_cust_address2 = t.d_address2
        this.s_cust_address3 = t.d_address3
        this.s_cust_address4 = t.d_address4

        this.s_attention = t.d_attention
        this.s_phone_no = t.d_phone



        this.remark1 = t.remark1
        this.remark2 = t.remark2

        this.bef_tax_amt = t.bef_tax_amt
        this.disc_total_amt = 0.0
        this.tax_amount = t.tax_amt

        this.coin_amount = 0.0
        this.five_cent_adj = t.five_cent_adj
        this.total_amount = t.total_amt

    }

    /**
     * Copies from another PDFReport, but the company comes from compID rather than from the
     * source. The trans_type name and register number are looked up again instead of copied.
     */
    fun mapSummary(ctx: Context, t: PDFReport,compID :Int) {
        val dbM = DatabaseManager.getInstance(ctx)
        this.getCompanyInfo(ctx,compID)

        this.signature = t.signature
        this.trans_type_id = t.trans_type_id
        this.trans_type = dbM.getStringFromTable("trans_type","trans_type","WHERE id = "+ this.trans_type_id+" ")
        this.trans_no = t.trans_no
        // created_at is filled from the source's trans_date, not from its created_at.
        this.created_at = t.trans_date
        this.term = t.term
        this.agent = t.agent
        this.currency_code = t.currency_code

        // The lookup uses t.cust_code, which none of the map methods here assign; the source
        // record must already hold it for a row to match.
        val register_no = dbM.getStringFromTable("register_no","customer","WHERE cust_code = ?",arrayOf(t.cust_code))
        this.b_cust_name = t.b_cust_name
        this.b_regNo = register_no
        this.b_cust_address1 = t.b_cust_address1
        this.b_cust_address2 = t.b_cust_address2
        this.b_cust_address3 = t.b_cust_address3
        this.b_cust_address4 = t.b_cust_address4

        this.b_attention = t.b_attention
        this.b_phone_no = t.b_phone_no
        this.b_fax_no = t.b_fax_no

        this.s_cust_name = t.s_cust_name
        this.s_regNo = register_no
        this.s_cust_address1 = t.s_cust_address1
        this.s_cust_address2 = t.s_cust_address2
        this.s_cust_address3 = t.s_cust_address3
        this.s_cust_address4 = t.s_cust_address4

        this.s_attention = t.s_attention
        this.s_phone_no = t.s_phone_no



        this.remark1 = t.remark1
        this.remark2 = t.remark2

        this.bef_tax_amt = t.bef_tax_amt
        this.disc_total_amt = t.disc_total_amt
        this.tax_amount = t.tax_amount

        this.coin_amount = t.coin_amount

        this.five_cent_adj = t.five_cent_adj
        this.total_amount = t.total_amount
        this.ref1 = t.ref1

    }

    /**
     * Loads the full company list and scans it in order; the first row whose company_id equals
     * compID fills the company, logo and decimal fields, and the loop stops there. With no match,
     * every company field keeps its previous value.
     */
    private fun getCompanyInfo(ctx: Context, compID: Int) {
        val dbM = DatabaseManager.getInstance(ctx)
        val companyInfoList = dbM.getCompanyInfo()

        for (ciL: CompanyInfo in companyInfoList) {
            if (ciL.company_id == compID) {
                this.company_name = ciL.company_name
                this.compLogo = ciL.logo_img_path
                this.comp_address1 = ciL.address_1
                this.comp_address2 = ciL.address_2
                this.comp_address3 = ciL.address_3
                this.comp_address4 = ciL.address_4
                this.reg_no = ciL.reg_no
                this.bank_detail = ciL.bank_detail
                this.stock_decimal = ciL.stock_decimal
                this.price_decimal = ciL.price_decimal
                this.comp_email = ciL.email
                this.comp_fax = ciL.fax
                this.comp_phone_no = ciL.phone
                // Stops after the first match, so if two rows share a company_id, the later one is
                // ignored.
                break
            }
        }
    }


}
