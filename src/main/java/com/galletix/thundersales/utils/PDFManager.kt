/*
 * Builds HTML documents from bundled asset templates by replacing #TOKEN# placeholders with report
 * data, then prints a loaded WebView to PDF and can stamp a watermark image under every page. The
 * generatePDFStr entry points load template preferences into pdfTempleteType, pdfSignatureFormat
 * and pdfSignFieldList. They fill a PDFReport header and PDFReportDtl rows from a Trans, from
 * history tables or from caller data, and download missing item images through getPdfImg. They
 * then hand everything to generatePDFReport, which returns the filled HTML. Optional sections are
 * hidden by turning their START and END markers into HTML or CSS comment delimiters. The companion
 * getInstance must run first, because it sets the static db and setM that the report and query
 * paths dereference with !!.
 */
package com.galletix.thundersales.utils

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.print.PdfView
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView
import com.itextpdf.text.Image
import com.itextpdf.text.PageSize
import com.itextpdf.text.pdf.PdfContentByte
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.PdfStamper
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.PDFReport
import com.galletix.thundersales.models.PDFReportDtl
import com.galletix.thundersales.models.SalesCnHist
import com.galletix.thundersales.models.SalesCnHistDtl
import com.galletix.thundersales.models.SalesDoHist
import com.galletix.thundersales.models.SalesDoHistDtl
import com.galletix.thundersales.models.SalesInvHist
import com.galletix.thundersales.models.SalesInvHistDtl
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.tab.mCurrency
import com.galletix.thundersales.views.tab.setting.configuration.pdfDOSignFormat
import com.galletix.thundersales.views.tab.setting.configuration.pdfSignField
import com.galletix.thundersales.views.tab.setting.configuration.pdfTemplete
import org.json.JSONArray
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Keeps template choices and the ConfigureManager in mutable fields that each entry point
 * overwrites. A report therefore uses whatever the most recent getPdfTempleteSetting call and
 * ConfigureManager construction left behind on this shared instance.
 */
class PDFManager(private val myCtx: Context){

    /**
     * Replaced with a new ConfigureManager by every entry point, again inside generatePDFReport,
     * and by getPdfImg. Because it is lateinit, reading it before any of these has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var confM: ConfigureManager
    private var im: ImageManager? = null

    /**
     * trans_type_id values whose PDFs get the signature area. getPdfTempleteSetting replaces the
     * list on every call, and generatePDFReport tests membership once near its end.
     */
    private var pdfSignFieldList : ArrayList<Int> = arrayListOf()
    /**
     * 0 selects html/invoice.html and 1 selects html/invoice_4.html. The same value also picks the
     * company header layout, column widths, colspans and coin-row rule in generatePDFReport.
     */
    var pdfTempleteType = 0
    /**
     * 0 shows the FORMAT1 signature block, which has two image slots. Any other value shows the
     * FORMAT2 block, which has three.
     */
    var pdfSignatureFormat = 0

    /**
     * Inserted as-is into #WATERMARK_IMG# when the user setting enables the watermark. It is
     * separate from the file that addWatermark stamps into a finished PDF.
     */
    private var watermarkImg = "watermark_draft.png";

    /**
     * Picks the invoice template from the current pdfTempleteType, so getPdfTempleteSetting has to
     * run before this for the preference to take effect.
     */
    private fun getTempleteFile(ctx: Context): String?{
        var template : String
        var filename: String?=null
        when(pdfTempleteType){
            0 -> { filename="html/invoice.html" }
            1 -> { filename="html/invoice_4.html" }
            else -> filename = " "
        }

        template = getFromAssetsFile(ctx, filename)

        return template
    }

    /**
     * Returns the per-row template html/item.html, which both invoice templates share. As a side
     * effect it re-reads pdfTempleteType from MyPref after getTempleteFile has already used the
     * field.
     */
    private fun getTempleteItemFile(ctx: Context): String?{
        var template : String
        val sharedPref = ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        pdfTempleteType = sharedPref.getInt(pdfTemplete,0)
        template = getFromAssetsFile(ctx, "html/item.html")

        return template
    }

    /**
     * Reads a whole asset into a String, sizing the buffer from available() and decoding with the
     * platform default charset. A missing asset makes open() throw an IOException, which reaches
     * the entry point's caller.
     */
    private fun getFromAssetsFile(ctx: Context, fileName: String?) :String{
        val inputStream: InputStream = ctx.getAssets().open(fileName)
        val buffer = ByteArray(inputStream.available())
        inputStream.read(buffer)
        inputStream.close()
        return String(buffer)
    }

    /**
     * HTML-encodes text before it goes into the template, so <, > and & in stored data show as
     * characters rather than markup; null becomes an empty string. Example: Tom & Co becomes Tom
     * &amp; Co.
     */
    private fun esc(text: String?): String {
        return TextUtils.htmlEncode(text ?: "")
    }

    /**
     * Loads all three template settings from the MyPref preferences. Every database or summary
     * entry point calls this first, so a changed setting applies to the next report built.
     */
    private fun getPdfTempleteSetting(ctx: Context){
        val sharedPref = ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        pdfTempleteType = sharedPref.getInt(pdfTemplete,0)
        pdfSignatureFormat = sharedPref.getInt(pdfDOSignFormat, 0)
        val dataStr = sharedPref.getString(pdfSignField,"")
        // pdfSignField holds comma-separated trans_type_id values, e.g. "3,11"; a non-integer
        // entry throws NumberFormatException. With no setting, only type 11 gets signatures. On
        // that path the list is replaced with one holding only 11; only contains() reads it.
        if(dataStr!!.isNotEmpty()){
            pdfSignFieldList = dataStr.split(",").map{it.toInt()}.toCollection(ArrayList())
        }else{
            pdfSignFieldList = arrayListOf(11)
        }
    }

    /**
     * Fills the invoice template in a fixed sequence: logo and watermark, title and company block,
     * bill and ship parties, column layout, item rows, remarks, totals and then signatures. Each
     * step is a String.replace over the whole document and replaces every occurrence of its token.
     * Any token that no branch replaces stays in the HTML as literal text. It needs
     * pdfTempleteType, pdfSignatureFormat and pdfSignFieldList from getPdfTempleteSetting, and
     * setM from getInstance. It also rewrites text fields of the passed PDFReportDtl objects.
     */
    private fun generatePDFReport(ctx: Context, pdf: PDFReport, pdfDtlList: ArrayList<PDFReportDtl>): String{

        var templete = ""
        // Rebuilt from the caller's context, replacing the instance the entry point created from
        // myCtx. All configure checks below read this one.
        confM = ConfigureManager(ctx)
        // getTempleteFile only returns a String here; the !! just narrows its declared String?
        // type.
        templete = getTempleteFile(ctx)!!
        var templeteItem = getTempleteItemFile(ctx)!!

        var logo = pdf.compLogo
        if (logo.isNotEmpty()) {
            val data = "file:///" + ctx.externalCacheDir!!.absolutePath + "/Pictures/" + logo
            templete = templete.replace("#LOGO_START#","")
                                .replace("#COMPANY_LOGO#", data)
                                .replace("#LOGO_END#", "")
        }else{
            templete = templete.replace("#LOGO_START#","<!-- ")
                                .replace("#LOGO_END#", " -->")
        }

        //get watermark option from the user setting
        val isWatermark= setM!!.userSetting.isShowWaterMark
        if (isWatermark){
            templete = templete.replace("#WATERMARK_START#","")
                .replace("#WATERMARK_IMG#", watermarkImg)
                .replace("#WATERMARK_END#", "")
        }else{
            templete = templete.replace("#WATERMARK_START#","/*")
                .replace("#WATERMARK_IMG#", "")
                .replace("#WATERMARK_END#","*/")
        }

        // Display "Proforma Invoice" as title for trans type 2 when configured
        val isChangeTitle = confM.configure.pdfSetSOTitle
        // Any type other than 2, or type 2 with the pdfSetSOTitle setting off, prints
        // pdf.trans_type as the document title.
        if(isChangeTitle && (pdf.trans_type_id == 2)) {
            templete = templete.replace("#DOCTYPE#", "Proforma Invoice")
        }else{
            templete = templete.replace("#DOCTYPE#", pdf.trans_type)
        }

        templete = templete.replace("#COMPANY_NAME#", esc(pdf.company_name))

        // A non-empty registration number becomes a small bracketed line ending in <br>, for
        // example ( 12345-X ) on its own line, and an empty one becomes an empty string. The !!
        // throws if reg_no is null.
        var regNo = pdf.reg_no
        if(regNo!!.length > 0){
            regNo =("<span style='font-size:11px'>( "+esc(pdf.reg_no)+" )</span><br>")
        }else regNo=("")
        // Template 1 has separate tokens for the reg no, phone, fax and email, each given a label
        // such as Tel : when non-empty. Template 0 instead puts the reg no line at the front of
        // #COMPANY_INFO# and fills none of the phone, fax or email tokens.
        if(pdfTempleteType == 1) {
            templete = templete.replace("#COMPANY_REG_NO#", regNo)
            var phone = "" + pdf.comp_phone_no
            if(phone!!.length > 0){
                phone =("Tel : "+esc(pdf.comp_phone_no))
            }else phone=("")
            templete = templete.replace("#COMPANY_PHONE#",phone)

            var fax = "" + pdf.comp_fax
            if(fax!!.length > 0){
                fax =("Fax : "+esc(pdf.comp_fax))
            }else fax=("")
            templete = templete.replace("#COMPANY_FAX#",fax)
            var email = "" + pdf.comp_email
            if(email!!.length > 0){
                email =("Email : "+esc(pdf.comp_email))
            }else email=("")
            templete = templete.replace("#COMPANY_EMAIL#", email)

            // The four address lines are joined by <br> in both layouts, so an empty address line
            // still leaves its line break.
            val comp_info = (esc(pdf.comp_address1) + "<br>" + esc(pdf.comp_address2) + "<br>" + esc(pdf.comp_address3) + "<br>" + esc(pdf.comp_address4))
            templete = templete.replace("#COMPANY_INFO#", comp_info)
        }else{
            val comp_info = (regNo + " "+esc(pdf.comp_address1) + "<br>" + esc(pdf.comp_address2) + "<br>" + esc(pdf.comp_address3) + "<br>" + esc(pdf.comp_address4))
            templete = templete.replace("#COMPANY_INFO#", comp_info)
        }

        var bank_dtl = pdf.bank_detail
        // Bank details are shown only when non-empty. When hidden, the START and END markers
        // comment out the block and #BANK_DETAIL# is blanked as well.
        if(bank_dtl!!.length > 0){
            templete = templete.replace("#BANK_DETAIL_START#","")
                    .replace("#BANK_DETAIL_END#", "")
            templete = templete.replace("#BANK_DETAIL#", bank_dtl)
        }else{
            templete = templete.replace("#BANK_DETAIL_START#","<!--")
                    .replace("#BANK_DETAIL_END#", "-->")
                    .replace("#BANK_DETAIL#","")
        }

        templete = templete.replace("#INVOICE_NUMBER#", esc(pdf.trans_no))
        templete = templete.replace("#INVOICE_DATE#", esc(pdf.created_at))
        templete = templete.replace("#TERMS#", esc(pdf.term))

        templete = templete.replace("#AGENT#", esc(pdf.agent))

        // The length test runs on the escaped text, which is empty only when ref1 is null or
        // empty. In the hidden case #REF1# is never replaced, but it sits inside the HTML comment,
        // so it does not render.
        var ref1 = esc(pdf.ref1)
        if(ref1!!.length > 0){
            templete = templete.replace("#START_REF1#","")
                .replace("#REF1#", ref1)
                .replace("#END_REF1#", "")
        }else{
            templete = templete.replace("#START_REF1#","<!-- ")
                .replace("#END_REF1#", " -->")
        }

        templete = templete.replace("#BILL_CUSTOMER_NAME#", esc(pdf.b_cust_name))
        // Billing block: an optional bracketed reg no line, then the four address parts joined by
        // spaces rather than <br>, so they flow as one wrapped paragraph. A null b_regNo throws at
        // the !!.
        var bill_info = ("")
        if (pdf.b_regNo!!.length > 0) {
            bill_info = ("<span style='font-size:11px'>( " + esc(pdf.b_regNo) + " )</span><br>")
        }
        bill_info = (bill_info + " " + esc(pdf.b_cust_address1) + " " + esc(pdf.b_cust_address2) + " " + esc(pdf.b_cust_address3) + " " + esc(pdf.b_cust_address4))
        templete = templete.replace("#BILL_INFO#", bill_info)

        // Attention and phone below follow the same pattern as ref1. Hidden sections keep their
        // inner token, which is harmless because it is commented out.
        val attn = esc(pdf.b_attention)
        if(attn!!.length > 0){
            templete = templete.replace("#ATTENTION_START#","")
                .replace("#ATTENTION#", attn)
                .replace("#ATTENTION_END#", "")
        }else{
            templete = templete.replace("#ATTENTION_START#","<!-- ")
                .replace("#ATTENTION_END#", " -->")
        }

        val phone = esc(pdf.b_phone_no)
        if(phone!!.length > 0){
            templete = templete.replace("#PHONE_NO_START#","")
                .replace("#PHONE_NO#", phone)
                .replace("#PHONE_NO_END#", "")
        }else{
            templete = templete.replace("#PHONE_NO_START#","<!-- ")
                .replace("#PHONE_NO_END#", " -->")
        }

        // The ship-to block mirrors the bill-to block field for field, using the s_ values and the
        // S_-prefixed tokens.
        templete = templete.replace("#SHIP_CUSTOMER_NAME#", esc(pdf.s_cust_name))

        var ship_info = ("")
        if (pdf.s_regNo!!.length > 0) {
            ship_info = ("<span style='font-size:11px'>( " + esc(pdf.s_regNo) + " )</span><br>")
        }
        ship_info = (ship_info + " " + esc(pdf.s_cust_address1) + " " + esc(pdf.s_cust_address2) + " " + esc(pdf.s_cust_address3) + " " + esc(pdf.s_cust_address4))
        templete = templete.replace("#SHIP_INFO#", ship_info)

        val sattn = esc(pdf.s_attention)
        if(sattn!!.length > 0){
            templete = templete.replace("#S_ATTENTION_START#","")
                .replace("#S_ATTENTION#", sattn)
                .replace("#S_ATTENTION_END#", "")
        }else{
            templete = templete.replace("#S_ATTENTION_START#","<!-- ")
                .replace("#S_ATTENTION_END#", " -->")
        }

        val sphone = esc(pdf.s_phone_no)
        if(sphone!!.length > 0){
            templete = templete.replace("#S_PHONE_NO_START#","")
                .replace("#S_PHONE_NO#", sphone)
                .replace("#S_PHONE_NO_END#", "")
        }else{
            templete = templete.replace("#S_PHONE_NO_START#","<!-- ")
                .replace("#S_PHONE_NO_END#", " -->")
        }

        // #TEL# and #FAX# always receive the billing party's numbers, whether or not the PHONE_NO
        // section above was shown.
        templete = templete.replace("#TEL#", esc(pdf.b_phone_no))
        templete = templete.replace("#FAX#", esc(pdf.b_fax_no))
        // The currency label comes from the imported top-level mCurrency, not from any field of
        // the report.
        templete = templete.replace("#CURRENCY#", mCurrency)

        // column layout depends on whether item images are shown
        if(confM!!.configure!!.pdfShowItemImg){
            templete = templete.replace("#IMAGE_START#","")
                .replace("#IMAGE_END#", "")
            when(pdfTempleteType){
                0 -> templete = templete.replace("#ITEM_COLSPAN#", "9")
                            .replace("#UNDERLINE_COLSPAN#", "9")
                            .replace("#TOTAL_COLSPAN#", "5")
                            .replace("#NO_WIDTH#", "3%")
                            .replace("#DESC_WIDTH#", "50%")
                            .replace("#QTY_WIDTH#", "9%")
                            .replace("#PRICE_WIDTH#", "12%")
                            .replace("#TAX_WIDTH#", "8%")
                1 -> templete = templete.replace("#NO_WIDTH#", "5%")
                            .replace("#DESC_WIDTH#", "48%")
                            .replace("#QTY_WIDTH#", "8%")
                            .replace("#PRICE_WIDTH#", "10%")
                            .replace("#TAX_WIDTH#", "10%")
            }
            templete = templete.replace("#DISC_WIDTH#", "8%")
                .replace("#AMOUNT_WIDTH#", "12%")
        }else{
            // The image markers in the header template are commented out here. Each item row hides
            // its own image cell separately inside the row loop.
            templete = templete.replace("#IMAGE_START#","<!--")
                .replace("#IMAGE_END#", "-->")
            when(pdfTempleteType){
                0->templete = templete.replace("#ITEM_COLSPAN#", "8")
                            .replace("#UNDERLINE_COLSPAN#", "8")
                            .replace("#TOTAL_COLSPAN#", "4")
                            .replace("#DESC_WIDTH#", "50%")
                1->templete = templete.replace("#DESC_WIDTH#", "45%")
            }
            templete = templete.replace("#NO_WIDTH#", "5%")
                .replace("#QTY_WIDTH#", "12%")
                .replace("#PRICE_WIDTH#", "12%")
                .replace("#DISC_WIDTH#", "8%")
                .replace("#TAX_WIDTH#", "8%")
                .replace("#AMOUNT_WIDTH#", "12%")
        }

        //Items
        var items = ""
        // Sums the sub_total of every row whose price columns are shown. Skipped package rows and
        // rows with hidden prices add nothing. The sum is used for #GROSS# only when bef_tax_amt
        // is not positive.
        var sub_total = 0.00
        if (pdfDtlList.isNotEmpty()) {
            // Row number for #NUMBER#. It advances only for rows that are not skipped, so hidden
            // package rows leave no gap in the numbering.
            var idx = 1
            for (trans in pdfDtlList) {
                //hide the package header unless configured
                if(trans.is_parent == "T" && trans.type == 4){
                    if(!confM!!.configure!!.isShowPackageHeader){
                        continue
                    }
                }

                //hide the package details unless configured
                if(trans.is_parent == "F" && trans.type == 4){
                    if(!confM!!.configure!!.isShowPackageDtl){
                        continue
                    }
                }
                // Each row starts from a fresh copy of the item template and is appended to items
                // once all its tokens are handled.
                var items_tmp = templeteItem.replace("#NUMBER#", idx.toString())

                // These assignments overwrite the fields of the PDFReportDtl itself, so a list
                // should pass through here once; a second pass would escape the text again,
                // turning & into &amp;amp;.
                trans.item_code = esc(trans.item_code)
                trans.item_desc = esc(trans.item_desc)
                trans.item_desc2 = esc(trans.item_desc2)
                // Only a local copy of the barcode is escaped. trans.barcode stays raw, and the
                // isNotEmpty checks below test that raw value.
                val barcodeText = esc(trans.barcode)

                val isDescToStkCode = confM!!.configure!!.pdfDesc1ToStockCode
                // The barcode is appended to exactly one field. It goes to item_code when codes
                // are shown or swapped. Otherwise it goes to description 2 when that is shown and
                // non-empty, wrapping description 2 in brackets, and failing that to description
                // 1. Example: with code A1, barcode 888 and codes shown, item_code becomes
                // A1</br>888.
                if (confM!!.configure!!.pdfShowBarcode && trans.barcode!!.isNotEmpty()) {
                    if(isDescToStkCode || confM!!.configure!!.pdfShowItemCode){
                        trans.item_code = trans.item_code + "</br>" + barcodeText
                    }else{
                        if(confM!!.configure!!.pdfShowDescription2!!
                            && trans.item_desc2!!.isNotEmpty()) {
                            trans.item_desc2 = "(" + trans.item_desc2 + ")" + "</br>" + barcodeText
                        }else{
                            trans.item_desc = trans.item_desc + "</br>" + barcodeText
                        }
                    }
                }

                var item_desc = trans.item_desc
                var item_desc2 = trans.item_desc2
                // In the barcode branch description 2 is joined with a plain space; it carries
                // brackets only if the step above added them. Outside that branch it is added in
                // brackets here. Example: Pen and Blue give Pen (Blue).
                if(confM!!.configure!!.pdfShowBarcode
                    && trans.barcode!!.isNotEmpty()
                    && !isDescToStkCode) {
                    if(confM!!.configure!!.pdfShowDescription2!!
                        && item_desc2!!.isNotEmpty()){
                        item_desc = String.format("%s %s", item_desc, item_desc2)
                    }
                }else{
                    if(confM!!.configure!!.pdfShowDescription2!!
                        && item_desc2!!.isNotEmpty()){
                        item_desc = String.format("%s (%s)", item_desc, item_desc2)
                    }
                }

                // Despite the names, item_code holds the description text and barcode holds the
                // item code. When pdfDesc1ToStockCode is on they swap, so #ITEM_DESC# shows the
                // code and #CODE# shows the description.
                var item_code = item_desc
                var barcode = trans.item_code
                if (isDescToStkCode) {
                    item_code = barcode
                    barcode = item_desc
                }

                // Package parent rows, marked by is_parent T, get an underlined bold description
                // and code. Child and plain rows get plain text.
                if (trans.is_parent == "T") {
                    items_tmp = items_tmp.replace("#ITEM_DESC#", String.format("<u><b>%s</b></u>", item_code))
                } else {
                    items_tmp = items_tmp.replace("#ITEM_DESC#", String.format("%s", item_code))
                }

                if(trans.is_parent=="T"){
                    items_tmp = items_tmp.replace("#CODE#", String.format("<u><b>%s</b></u>", barcode))
                }else{
                    // With item codes hidden, the literal pair </br>#CODE# is removed in one step.
                    // The item template must keep the break directly before the token, or the
                    // token would remain as text. Parent rows always show the code.
                    if(!confM!!.configure!!.pdfShowItemCode){
                        items_tmp = items_tmp.replace("</br>#CODE#", "")
                    }else{
                        items_tmp = items_tmp.replace("#CODE#", barcode)
                    }
                }

                // The path is rebuilt from the Pictures/Stock folder. An empty img_path or a file
                // that does not exist falls back to the bundled stock_dummy drawable, so a failed
                // download still gives an image cell.
                if(confM!!.configure!!.pdfShowItemImg){
                    val data = "file:///" + ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/Stock/" + trans.img_path
                    val imgFile = File("" + ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/Stock/" + trans.img_path)
                    items_tmp = items_tmp.replace("#IMAGE_START#","").replace("#IMAGE_END#", "")
                    if (!trans.img_path.isNullOrEmpty() && imgFile.exists()) {
                        items_tmp = items_tmp.replace("#IMAGE#",  data)
                    } else {
                        items_tmp = items_tmp.replace("#IMAGE#", "file:///android_res/drawable/stock_dummy")
                    }
                }else{
                    items_tmp = items_tmp.replace("#IMAGE_START#","<!--").replace("#IMAGE_END#", "-->")
                }

                // Batch and remark text each start on a new line with </br> only when non-empty,
                // so empty values add no blank line.
                var item_batch = ""
                if(trans.item_batch!!.isNotEmpty()){
                    item_batch = "</br>"+esc(trans.item_batch)
                }
                items_tmp = items_tmp.replace("#BATCH#", item_batch)

                if(!confM!!.configure!!.pdfShowItemRemark1){
                    items_tmp = items_tmp.replace("#ITEM_REMARK#", "")
                }else{
                    var item_remark1 = ""
                    if(trans.item_remark1!!.isNotEmpty()){
                        item_remark1 = "</br>"+esc(trans.item_remark1)
                    }
                    items_tmp = items_tmp.replace("#ITEM_REMARK#", item_remark1)
                }

                // Quantity is formatted with the report's stock_decimal and followed by the unit
                // of measure, separated by a space.
                val dec_pattern = pdf.stock_decimal
                val qty = String.format("%s %s",trans.qty.toStringAsFixed(dec_pattern),trans.uom)
                items_tmp = items_tmp.replace("#QTY#", qty)

                // For trans type 11 with pdfShowPrice off, the template's and each row's price
                // sections are commented out. The row's #PRICE#, #COST#, #DISC# and #AMOUNT# stay
                // unfilled inside that comment, and nothing is added to sub_total. The
                // template-level replace repeats on every row, but only the first one finds the
                // markers.
                if(pdf.trans_type_id==11 && !confM!!.configure!!.pdfShowPrice){
                    templete = templete.replace("#PRICE_START#","<!--")
                        .replace("#PRICE_END#", "-->")
                    items_tmp = items_tmp.replace("#PRICE_START#","<!--")
                        .replace("#PRICE_END#", "-->")
                }else{
                    templete = templete.replace("#PRICE_START#","")
                        .replace("#PRICE_END#", "")
                    items_tmp = items_tmp.replace("#PRICE_START#","")
                        .replace("#PRICE_END#", "")

                    items_tmp = items_tmp.replace("#PRICE#", trans.price.toStringAsFixed(pdf.price_decimal))

                    //show item cost only when both the user setting and the configuration allow it
                    val isShowItemCost = setM!!.userSetting.isShowItemCost
                    if(isShowItemCost){
                        if(confM!!.configure!!.pdfShowItemCost!!){
                            // Cost is shown in brackets with the price decimals. Both hiding paths
                            // remove the </br>#COST# pair together, so the template must keep them
                            // adjacent.
                            items_tmp = items_tmp.replace("#COST#", "("+trans.cost.toStringAsFixed(pdf.price_decimal)+")")
                        }else{
                            items_tmp = items_tmp.replace("</br>#COST#", "")
                        }
                    }else{
                        items_tmp = items_tmp.replace("</br>#COST#", "")
                    }

                    // Tax rate and discount pattern are stored text and are escaped like other
                    // strings. The amount uses two decimals, for example 10.5 becomes 10.50.
                    items_tmp = items_tmp.replace("#TAX#",esc(trans.tax_rate))
                    items_tmp = items_tmp.replace("#DISC#", esc(trans.disc_pattern))
                    items_tmp = items_tmp.replace("#AMOUNT#", String.format("%.2f", trans.sub_total))
                    sub_total += (trans.sub_total)
                }
                // Rows are concatenated in list order, so callers must supply the lines already
                // sorted. Both the history queries and the caller-supplied lists keep their given
                // order.
                items += items_tmp!!
                idx++
            }
        }else{
            //hide the price columns for DO when prices are not shown
            if(pdf.trans_type_id==11 && !confM!!.configure!!.pdfShowPrice){
                templete = templete.replace("#PRICE_START#","<!--")
                                    .replace("#PRICE_END#", "-->")
            }else{
                templete = templete.replace("#PRICE_START#","")
                                    .replace("#PRICE_END#", "")
            }
        }
        // Inserted in a single replace after the loop, so per-row markers such as #PRICE_START#
        // never reach the header template through this string.
        templete = templete.replace("#ITEMS#", items)

        //Remarks
        if(pdf.remark1!!.isNotEmpty()) {
            // Escaping runs before newlines become <br>, so the inserted tags are not escaped.
            // Remark 1 has no hide markers and is simply blanked when empty; remark 2 is hidden as
            // a whole.
            templete = templete.replace("#REMARK1#", esc(pdf.remark1).replace("\n","<br>"))
        }else{
            templete = templete.replace("#REMARK1#","")
        }
        if(pdf.remark2!!.isNotEmpty()) {
            templete = templete.replace("#REMARK2_START#", "")
                                .replace("#REMARK2_END#", "")
                                .replace("#REMARK2#", esc(pdf.remark2).replace("\n","<br>"))
        }else{
            templete = templete.replace("#REMARK2_START#","<!--")
                                .replace("#REMARK2_END#", "-->")
        }
        // #TC# is always blanked, so the template's terms block gets no content from this method.
        templete = templete.replace("#TC#","")

        //secondary list
        var gross = sub_total
        // A positive bef_tax_amt takes precedence over the summed rows. Example: rows of 10.00 and
        // 5.50 with bef_tax_amt 0 give a gross of 15.50.
        if(pdf.bef_tax_amt > 0.0){
            gross = pdf.bef_tax_amt.toDouble()
        }
        templete = templete.replace("#GROSS#", String.format("%.2f",gross))
                            .replace("#SUBTOTAL_CURRENCY#", String.format("(%s)", mCurrency))

        // The discount always prints in brackets, and a zero or negative value prints as (0.00).
        // Example: 3 gives (3.00).
        if(pdf.disc_total_amt > 0.0){
            templete = templete.replace("#DISCOUNT#", String.format("(%.2f)", pdf.disc_total_amt))
        }else{
            templete = templete.replace("#DISCOUNT#", String.format("(%.2f)", 0.00))
        }

        // The tax line is always shown. #TAX# is replaced across the whole document, which now
        // includes the item rows. Rows that filled their own #TAX# are unaffected, while rows with
        // hidden prices get this total inside their comment.
        templete = templete.replace("#TAXAMT_START#","")
                            .replace("#TAXAMT_END#", "")
                            .replace("#TAX#", String.format("%.2f", pdf.tax_amount))

        // A positive coin amount is shown in brackets. Otherwise template 0 hides the coin line,
        // and template 1 hides it except for a type 11 report with prices off.
        if(pdf.coin_amount > 0.0){
            templete = templete.replace("#COINAMT_START#","")
                                .replace("#COINAMT_END#", "")
                                .replace("#COIN#", String.format("(%.2f)", pdf.coin_amount))
        }else{
            when(pdfTempleteType){
                0 -> templete = templete.replace("#COINAMT_START#","<!--")
                            .replace("#COINAMT_END#", "-->")
                1 -> {
                    if(pdf.trans_type_id==11 && !confM!!.configure!!.pdfShowPrice){
                        templete = templete.replace("#COINAMT_START#","")
                            .replace("#COINAMT_END#", "")
                    }else{
                        templete = templete.replace("#COINAMT_START#","<!--")
                            .replace("#COINAMT_END#", "-->")
                    }
                }
            }
        }

        // Rounding and total always print with two decimals, and the total carries the same
        // bracketed currency label as the subtotal.
        templete = templete.replace("#ROUND#", String.format("%.2f", pdf.five_cent_adj))
        templete = templete.replace("#TOTAL_AMOUNT#", String.format("%.2f", pdf.total_amount))
        templete = templete.replace("#TOTAL_CURRENCY#", String.format("(%s)", mCurrency))

        val isSignature = pdfSignFieldList.contains(pdf.trans_type_id)
        // Every type in pdfSignFieldList shows the underline section. pdfSignatureFormat then
        // shows one of the two signature blocks and comments out the other.
        if(isSignature){
            val path = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            templete = templete.replace("#START_SIGN_UNDERLINE#","")
                .replace("#END_SIGN_UNDERLINE#", "")
            if(pdfSignatureFormat==0){
                templete = templete.replace("#START_SIGN_FORMAT1#","")
                    .replace("#END_SIGN_FORMAT1#", "")
                    .replace("#START_SIGN_FORMAT2#","<!--")
                    .replace("#END_SIGN_FORMAT2#", "-->")
                // pdf.signature holds a JSON array of file names under Pictures/Signature, and
                // each index fills its own slot. Text that is not valid JSON makes JSONArray throw
                // a JSONException, and a null value throws at the !!.
                if(pdf.signature!!.isNotEmpty()){
                    val jArray = JSONArray(pdf.signature)
                    if(jArray.length()==1){
                        //only one signature: hide the signature 2 image
                        templete = templete.replace("#SIGNATURE2_FORMAT1_START#","")
                            .replace("#SIGNATURE2_FORMAT1_END#", "")
                            .replace("#SIGNATURE2_FORMAT1_IMG_START#","<!--")
                            .replace("#SIGNATURE2_FORMAT1_IMG_END#", "-->")
                    }
                    // For each slot, an existing file shows its image and comments out the
                    // text-only alternative, and a missing file does the reverse. Format 1 handles
                    // only indexes 0 and 1, so further entries are ignored.
                    for (i in 0 until jArray.length()) {
                        var imgPath = path.toString() + "/Signature/" + jArray.getString(i)
                        val signImg = File(imgPath)
                        when(i){
                            0 -> {
                                if (signImg.exists()) {
                                    templete = templete.replace("#SIGNATURE1_FORMAT1_IMG_START#","")
                                        .replace("#SIGNATURE1_FORMAT1_IMG_END#", "")
                                        .replace("#SIGNATURE1#",  "file:///" + imgPath)
                                        .replace("#SIGNATURE1_FORMAT1_START#","<!--")
                                        .replace("#SIGNATURE1_FORMAT1_END#", "-->")
                                }else{
                                    //show no image
                                    templete = templete.replace("#SIGNATURE1_FORMAT1_START#","")
                                        .replace("#SIGNATURE1_FORMAT1_END#", "")
                                        .replace("#SIGNATURE1_FORMAT1_IMG_START#","<!--")
                                        .replace("#SIGNATURE1_FORMAT1_IMG_END#", "-->")
                                }
                            }
                            1 -> {
                                if (signImg.exists()) {
                                    templete = templete.replace("#SIGNATURE2_FORMAT1_IMG_START#","")
                                        .replace("#SIGNATURE2_FORMAT1_IMG_END#", "")
                                        .replace("#SIGNATURE2#",  "file:///" + imgPath)
                                        .replace("#SIGNATURE2_FORMAT1_START#","<!--")
                                        .replace("#SIGNATURE2_FORMAT1_END#", "-->")
                                }else{
                                    //show no image
                                    templete = templete.replace("#SIGNATURE2_FORMAT1_START#","")
                                        .replace("#SIGNATURE2_FORMAT1_END#", "")
                                        .replace("#SIGNATURE2_FORMAT1_IMG_START#","<!--")
                                        .replace("#SIGNATURE2_FORMAT1_IMG_END#", "-->")
                                }
                            }
                        }
                    }
                }else{
                    //show no image
                    templete = templete.replace("#SIGNATURE1_FORMAT1_START#","")
                        .replace("#SIGNATURE1_FORMAT1_END#", "")
                        .replace("#SIGNATURE2_FORMAT1_START#","")
                        .replace("#SIGNATURE2_FORMAT1_END#", "")
                        .replace("#SIGNATURE1_FORMAT1_IMG_START#","<!--")
                        .replace("#SIGNATURE1_FORMAT1_IMG_END#", "-->")
                        .replace("#SIGNATURE2_FORMAT1_IMG_START#","<!--")
                        .replace("#SIGNATURE2_FORMAT1_IMG_END#", "-->")
                }
            }else{
                // Format 2 has three slots. The when below pre-hides images for the slots that an
                // array of one or two entries will not reach; with three or more entries nothing
                // is pre-hidden.
                templete = templete.replace("#START_SIGN_FORMAT1#","<!--")
                    .replace("#END_SIGN_FORMAT1#", "-->")
                    .replace("#START_SIGN_FORMAT2#","")
                    .replace("#END_SIGN_FORMAT2#", "")
                // An empty signature string shows every slot's text-only alternative and hides all
                // three images.
                if(pdf.signature!!.isNotEmpty()){
                    val jArray = JSONArray(pdf.signature)
                    when(jArray.length()){
                        1 -> { //hide the signature 2 and 3 images
                            templete = templete.replace("#SIGNATURE2_FORMAT2_IMG_START#","<!--")
                                .replace("#SIGNATURE2_FORMAT2_IMG_END#", "-->")
                                .replace("#SIGNATURE2_FORMAT2_START#","")
                                .replace("#SIGNATURE2_FORMAT2_END#", "")
                                .replace("#SIGNATURE3_FORMAT2_IMG_START#","<!--")
                                .replace("#SIGNATURE3_FORMAT2_IMG_END#", "-->")
                                .replace("#SIGNATURE3_FORMAT2_START#","")
                                .replace("#SIGNATURE3_FORMAT2_END#", "")
                        }
                        2 -> { //hide the signature 3 image
                            templete = templete.replace("#SIGNATURE3_FORMAT2_IMG_START#","<!--")
                                .replace("#SIGNATURE3_FORMAT2_IMG_END#", "-->")
                                .replace("#SIGNATURE3_FORMAT2_START#","")
                                .replace("#SIGNATURE3_FORMAT2_END#", "")
                        }
                    }
                    // Same per-slot rule as format 1, extended to index 2. Entries past the third
                    // are ignored. #SIGNATURE1# and #SIGNATURE2# are shared with format 1, which
                    // is harmless because that block is commented out.
                    for (i in 0 until jArray.length()) {
                        var imgPath = path.toString() + "/Signature/" + jArray.getString(i)
                        val signImg = File(imgPath)
                        when(i){
                            0 -> {
                                if (signImg.exists()) {
                                    templete = templete.replace("#SIGNATURE1_FORMAT2_IMG_START#","")
                                        .replace("#SIGNATURE1_FORMAT2_IMG_END#", "")
                                        .replace("#SIGNATURE1#",  "file:///" + imgPath)
                                        .replace("#SIGNATURE1_FORMAT2_START#","<!--")
                                        .replace("#SIGNATURE1_FORMAT2_END#", "-->")
                                }else{
                                    //show no image
                                    templete = templete.replace("#SIGNATURE1_FORMAT2_START#","")
                                        .replace("#SIGNATURE1_FORMAT2_END#", "")
                                        .replace("#SIGNATURE1_FORMAT2_IMG_START#","<!--")
                                        .replace("#SIGNATURE1_FORMAT2_IMG_END#", "-->")
                                }
                            }
                            1 -> {
                                if (signImg.exists()) {
                                    templete = templete.replace("#SIGNATURE2_FORMAT2_IMG_START#","")
                                        .replace("#SIGNATURE2_FORMAT2_IMG_END#", "")
                                        .replace("#SIGNATURE2#",  "file:///" + imgPath)
                                        .replace("#SIGNATURE2_FORMAT2_START#","<!--")
                                        .replace("#SIGNATURE2_FORMAT2_END#", "-->")
                                }else{
                                    //show no image
                                    templete = templete.replace("#SIGNATURE2_FORMAT2_START#","")
                                        .replace("#SIGNATURE2_FORMAT2_END#", "")
                                        .replace("#SIGNATURE2_FORMAT2_IMG_START#","<!--")
                                        .replace("#SIGNATURE2_FORMAT2_IMG_END#", "-->")
                                }
                            }
                            2 -> {
                                if (signImg.exists()) {
                                    templete = templete.replace("#SIGNATURE3_FORMAT2_IMG_START#","")
                                        .replace("#SIGNATURE3_FORMAT2_IMG_END#", "")
                                        .replace("#SIGNATURE3#",  "file:///" + imgPath)
                                        .replace("#SIGNATURE3_FORMAT2_START#","<!--")
                                        .replace("#SIGNATURE3_FORMAT2_END#", "-->")
                                }else{
                                    //show no image
                                    templete = templete.replace("#SIGNATURE3_FORMAT2_START#","")
                                        .replace("#SIGNATURE3_FORMAT2_END#", "")
                                        .replace("#SIGNATURE3_FORMAT2_IMG_START#","<!--")
                                        .replace("#SIGNATURE3_FORMAT2_IMG_END#", "-->")
                                }
                            }
                        }
                    }
                }else{
                    //show no image
                    templete = templete.replace("#SIGNATURE1_FORMAT2_START#","")
                        .replace("#SIGNATURE1_FORMAT2_END#", "")
                        .replace("#SIGNATURE1_FORMAT2_IMG_START#","<!--")
                        .replace("#SIGNATURE1_FORMAT2_IMG_END#", "-->")
                    .replace("#SIGNATURE2_FORMAT2_START#","")
                        .replace("#SIGNATURE2_FORMAT2_END#", "")
                        .replace("#SIGNATURE2_FORMAT2_IMG_START#","<!--")
                        .replace("#SIGNATURE2_FORMAT2_IMG_END#", "-->")
                        .replace("#SIGNATURE3_FORMAT2_START#","")
                        .replace("#SIGNATURE3_FORMAT2_END#", "")
                        .replace("#SIGNATURE3_FORMAT2_IMG_START#","<!--")
                        .replace("#SIGNATURE3_FORMAT2_IMG_END#", "-->")
                }
            }
        }else{
            //hide all signature
            templete = templete.replace("#START_SIGN_UNDERLINE#","<!--")
                .replace("#END_SIGN_UNDERLINE#", "-->")
                .replace("#START_SIGN_FORMAT1#","<!--")
                .replace("#END_SIGN_FORMAT1#", "-->")
                .replace("#START_SIGN_FORMAT2#","<!--")
                .replace("#END_SIGN_FORMAT2#", "-->")
        }

        return templete
    }

    /**
     * Builds the stock catalogue HTML in two passes. The first downloads each image missing from
     * Pictures/Stock, clearing img_path on the Stock object when the download fails. The second
     * renders each stock through catalog_items.html in groups of twenty. getPdfImg is called with
     * isStkCatalog true, so those downloads skip the item-image and online checks.
     */
    fun generateStkCatalog(ctx: Context, stockList: ArrayList<Stock>, compName :String): String{
        var dymicItems = ""
        var data: String
        for (stk in stockList){
            data = "" + ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/Stock/" + stk.img_path
            val imgFile = File(data!!)
            // Only non-empty paths whose file is absent trigger a download, so files already on
            // disk are reused.
            if (stk.img_path.length > 0 && !imgFile.exists()) {
                if(!getPdfImg(stk.img_path, true)){
                    stk.img_path = ""
                }
            }
        }

        var templete = getFromAssetsFile(ctx, "html/stk_catalog.html")
        var templeteItem = getFromAssetsFile(ctx, "html/catalog_items.html")
        templete = templete.replace("#COMP_NAME#", esc(compName))
        // The header carries the company name, escaped, and the generation time in yyyy-MM-dd
        // HH:mm:ss.
        templete = templete.replace("#CURRENT_TIME#", MyUtils.getTodayWithFormat("yyyy-MM-dd HH:mm:ss"))

        // count runs from 1 to 20 within each group of items. The first item opens the top div.
        // The 20th item, or the list's last item, emits the bottom div and resets count. Example:
        // 45 items form groups of 20, 20 and 5.
        var count = 0
        var index = 0
        for(stk: Stock in stockList){
            data = "file:///" + ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/Stock/" + stk.img_path
            val imgFile = File("" + ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/Stock/" + stk.img_path)
            // A cleared or missing image falls back to the bundled stock_dummy drawable, the same
            // placeholder the invoice rows use.
            var stkImg = if (stk.img_path.length > 0) if (imgFile.exists()) data
                         else "file:///android_res/drawable/stock_dummy" else "file:///android_res/drawable/stock_dummy"

            // The description and stock code are escaped and joined without a separator. The price
            // uses two decimals and then the currency extension.
            var item = templeteItem.replace("#STK_IMG#", stkImg)
                                        .replace("#STK_DESC#", esc(stk.description) + esc(stk.stock_code))
                                        .replace("#STK_PRICE#", stk.ref_price.toStringAsFixed(2).currency())

            count++
            index++

            if(count==1){
                // A group that holds a single final item opens and closes its div in the same row.
                // Example: with 41 items, the 41st has count 1 and is last.
                val isLast = index==stockList.size
                item = item.replace("#START_DIV_TOP#","").replace("#END_DIV_TOP#", "")
                    .replace("#START_DIV_BOTTOM#", if(isLast) "" else "<!--")
                    .replace("#END_DIV_BOTTOM#", if(isLast) "" else "-->")
            }else if(count==20 || index==stockList.size){
                item = item.replace("#START_DIV_TOP#","<!--").replace("#END_DIV_TOP#", "-->")
                                .replace("#START_DIV_BOTTOM#","").replace("#END_DIV_BOTTOM#", "")
                count = 0
            }else{
                item = item.replace("#START_DIV_TOP#","<!--").replace("#END_DIV_TOP#", "-->")
                                .replace("#START_DIV_BOTTOM#","<!--").replace("#END_DIV_BOTTOM#", "-->")
            }
            dymicItems += item
        }

        templete = templete.replace("#ITEMS#", dymicItems)
        return templete
    }

    /**
     * Renders a Trans and its lines. Settings load first, each TransDtl is mapped to a
     * PDFReportDtl, and a missing item image is downloaded while item images are enabled.
     * generatePDFReport then fills the template.
     */
    fun generatePDFStr(ctx: Context, trans: Trans, transDtlList: ArrayList<TransDtl>) : String{
        getPdfTempleteSetting(ctx)
        confM = ConfigureManager(myCtx)
        val pdfReport = PDFReport()
        pdfReport.mapTrans(ctx, trans)

        val pdfDtlList: ArrayList<PDFReportDtl> by lazy { arrayListOf<PDFReportDtl>() }
        for (dtl: TransDtl in transDtlList) {
            val pdfDtl = PDFReportDtl()
            pdfDtl.mapTransDtl(dtl)
            pdfDtlList.add(pdfDtl)

            if(confM!!.configure!!.pdfShowItemImg){
                val data = "" + ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/Stock/" + dtl.img_path
                val imgFile = File(data!!)
                // A download is tried only for a non-empty path whose file is absent. A failed
                // download clears img_path on the source TransDtl.
                if (!dtl.img_path.isNullOrEmpty() && !imgFile.exists()) {
                    if(!getPdfImg(dtl.img_path, false)){
                        dtl.img_path = ""
                    }
                }
            }
        }
        return generatePDFReport(ctx, pdfReport, pdfDtlList)
    }
    /*
    SALES INVOICE PDF
     */
    fun generatePDFStrForSalesSIV(ctx: Context, transNo: String) : String{
        // Loads one sales-invoice history header and its lines by trans_no for the current
        // company, sets type 3 and the title Invoice, and renders them. Settings must load before
        // generatePDFReport reads them.
        getPdfTempleteSetting(ctx)
        // escape quotes for the SQL string literal
        val safeTransNo = transNo.replace("'", "''")
        val whereStr = String.format("WHERE h.company_id = %d AND h.trans_no = '%s'"
                                        , db!!.compID, safeTransNo)
        val sorderHis = db!!.getSalesInvHistory(whereStr, "ORDER BY h.trans_no DESC LIMIT 1", null)

        val dwhereStr = "WHERE h.company_id = ${db!!.compID} AND h.trans_no = '${safeTransNo}' "
        val dorderHisDtl = db!!.getSalesInvHistoryDtl(dwhereStr, "ORDER BY d.seq ASC")

        confM = ConfigureManager(myCtx)
        val pdfReport = PDFReport()
        // The break means only the first header row is used. With no matching header, the
        // PDFReport is left as constructed, without a type or title set here.
        for (sohis: SalesInvHist in sorderHis) {
            pdfReport.mapSalesIv(ctx, sohis)
            // The type set here drives the title rule, the signature membership test and the
            // type-11 price rules in generatePDFReport.
            pdfReport.trans_type_id = 3
            pdfReport.trans_type = "Invoice"
            break
        }

        val pdfDtlList : ArrayList<PDFReportDtl> by lazy { arrayListOf<PDFReportDtl>() }
        for (dtl: SalesInvHistDtl in dorderHisDtl) {
            val pdfDtl = PDFReportDtl()
            pdfDtl.mapSalesIvDtl(myCtx, dtl)
            pdfDtlList.add(pdfDtl)

            if(confM!!.configure!!.pdfShowItemImg){
                val data = "" + ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/Stock/" + pdfDtl.img_path
                val imgFile = File(data!!)
                // For history lines the image check and clearing act on the mapped PDFReportDtl,
                // the object the report actually reads.
                if (!pdfDtl.img_path.isNullOrEmpty() && !imgFile.exists()) {
                    if(!getPdfImg(pdfDtl.img_path, false)){
                        pdfDtl.img_path = ""
                    }
                }
            }
        }

        return generatePDFReport(ctx, pdfReport, pdfDtlList)
    }
    /*
    SALES CN PDF
     */
    fun generatePDFStrForSalesCN(ctx: Context, transNo: String) : String{
        // Loads one credit-note header and its lines by trans_no for the current company, sets
        // type 5 and the title Credit Note, and renders them.
        getPdfTempleteSetting(ctx)
        // escape quotes for the SQL string literal
        val safeTransNo = transNo.replace("'", "''")
        val whereStr = String.format("WHERE h.company_id = %d AND h.trans_no = '%s'"
                                , db!!.compID, safeTransNo)
        // This header query passes no ordering or limit, and the loop below still keeps only the
        // first row returned.
        val sorderHis = db!!.getSalesCNHistory(whereStr, "", null)

        // The credit-note detail filter uses d. columns, while the invoice and delivery-order
        // detail filters use h. columns.
        val dwhereStr = "WHERE d.company_id = ${db!!.compID} AND d.trans_no = '${safeTransNo}' "
        val dorderHisDtl = db!!.getSalesCNHistoryDtl(dwhereStr, "ORDER BY d.seq")

        confM = ConfigureManager(myCtx)
        val pdfReport = PDFReport()
        for (sohis: SalesCnHist in sorderHis) {
            pdfReport.mapSalesCN(ctx, sohis)
            pdfReport.trans_type_id = 5
            pdfReport.trans_type = "Credit Note"
            break
        }

        val pdfDtlList : ArrayList<PDFReportDtl> by lazy { arrayListOf<PDFReportDtl>() }
        for (dtl: SalesCnHistDtl in dorderHisDtl) {
            val pdfDtl = PDFReportDtl()
            pdfDtl.mapSalesCNDtl(myCtx, dtl)
            pdfDtlList.add(pdfDtl)

            if(confM!!.configure!!.pdfShowItemImg){
                val data = "" + ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/Stock/" + pdfDtl.img_path
                val imgFile = File(data!!)
                if (!pdfDtl.img_path.isNullOrEmpty() && !imgFile.exists()) {
                    if(!getPdfImg(pdfDtl.img_path, false)){
                        pdfDtl.img_path = ""
                    }
                }
            }
        }

        return generatePDFReport(ctx, pdfReport, pdfDtlList)
    }

    /*
    SALES DO PDF
     */
    fun generatePDFStrForSalesDO(ctx: Context, transNo: String) : String{
        // Loads one delivery-order header and its lines by trans_no for the current company, sets
        // type 11 and the title Delivery Order, and renders them.
        getPdfTempleteSetting(ctx)
        // escape quotes for the SQL string literal
        val safeTransNo = transNo.replace("'", "''")
        val whereStr = String.format("WHERE h.company_id = %d AND h.trans_no = '%s'"
                                        , db!!.compID, safeTransNo)
        val sorderHis = db!!.getSalesDOHistory(whereStr, "ORDER BY h.trans_no DESC LIMIT 1", null)

        val dwhereStr = "WHERE h.company_id = ${db!!.compID} AND h.trans_no = '${safeTransNo}' "
        val dorderHisDtl = db!!.getSalesDOHistoryDtl(dwhereStr, "ORDER BY d.seq ASC")

        confM = ConfigureManager(myCtx)
        val pdfReport = PDFReport()
        for (sohis: SalesDoHist in sorderHis) {
            pdfReport.mapSalesDO(ctx, sohis)
            // 11 is the type that generatePDFReport tests for hiding prices and coin rows, and the
            // only entry in the default signature list.
            pdfReport.trans_type_id = 11
            pdfReport.trans_type = "Delivery Order"
            break
        }

        val pdfDtlList : ArrayList<PDFReportDtl> by lazy { arrayListOf<PDFReportDtl>() }
        for (dtl: SalesDoHistDtl in dorderHisDtl) {
            val pdfDtl = PDFReportDtl()
            pdfDtl.mapSalesDODtl(myCtx, dtl)
            pdfDtlList.add(pdfDtl)

            if(confM!!.configure!!.pdfShowItemImg){
                val data = "" + ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/Stock/" + pdfDtl.img_path
                val imgFile = File(data!!)
                if (!pdfDtl.img_path.isNullOrEmpty() && !imgFile.exists()) {
                    if(!getPdfImg(pdfDtl.img_path, false)){
                        pdfDtl.img_path = ""
                    }
                }
            }
        }

        return generatePDFReport(ctx, pdfReport, pdfDtlList)
    }

    /*
    Summary
     */
    fun generatePDFStrForSummary(ctx: Context, summarySingleList: PDFReport, summaryDtlList: ArrayList<PDFReportDtl>
                                 , compID: Int): String{

        // Renders caller-supplied summary data with no database query. The header goes through
        // mapSummary with compID, and every line is copied into a new PDFReportDtl.
        getPdfTempleteSetting(ctx)
        confM = ConfigureManager(myCtx)
        val pdfReport = PDFReport()
        pdfReport.mapSummary(ctx, summarySingleList, compID)

        val pdfDtlList = arrayListOf<PDFReportDtl>()
        for (dtl: PDFReportDtl in summaryDtlList) {
            val pdfDtl = PDFReportDtl()
            pdfDtl.mapSummary(myCtx, dtl)
            pdfDtlList.add(pdfDtl)

            if(confM!!.configure!!.pdfShowItemImg){
                val data = "" + ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/Stock/" + pdfDtl.img_path
                val imgFile = File(data!!)
                // This check uses !! on img_path, so a null path throws here, while the other
                // entry points treat null as empty.
                if (pdfDtl.img_path!!.length > 0 && !imgFile.exists()) {
                    if(!getPdfImg(pdfDtl.img_path, false)){
                        pdfDtl.img_path = ""
                    }
                }
            }
        }

        return generatePDFReport(ctx, pdfReport, pdfDtlList)
    }

    /**
     * Wraps preformatted plain text in a minimal HTML page. After the space and newline
     * replacements, the flex column centres the monospaced block horizontally.
     */
    fun generateCollectionSummary(body: String):String{
        // Escaping runs before spaces become &nbsp;, so the & of each &nbsp; is not escaped a
        // second time. Spaces are kept as &nbsp; so the Courier columns stay aligned.
        var body = esc(body).replace(" ", "&nbsp;")
        body = body.replace("\n", "<br>")
        var htmlStr = "<!DOCTYPE html><html><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"content-type\">" +
                    "<style> div{ font-family: Courier; text-align: left; display:flex; flex-direction: column; align-items: center; } </style></head>"
        htmlStr += "<body><div> " + body + " </div></body></html>"
        return htmlStr
    }

    /**
     * Fills the dashboard chart page. Chart data and list-view strings are inserted as given,
     * since they carry script and markup. Each of the four top-N sections either shows its chart
     * and list and hides its empty message, or does the reverse.
     */
    fun generateChart(ctx: Context, compName: String,
                      yearFiltered: Int,
                      monthlySales: String,
                      topCustData: String,
                      topCustListView:String,
                      topStk: String,
                      topStkListView:String,
                      topStkGrp:String,
                      topGrpListView:String,
                      topStkCat: String,
                      topCatListView:String,
                      dateFilterType: Int,
                      fromDate: String,
                      toDate: String): String{

        var templete = getFromAssetsFile(ctx, "html/AdminLTE/pages/charts/chartjs.html")
        templete = templete.replace("#COMP_NAME#", compName)

        //add filter date first
        templete = when(dateFilterType){
              1 -> templete.replace("#YEAR#",fromDate)
              2 -> templete.replace("#YEAR#",fromDate+" to "+toDate)
              3 -> templete.replace("#YEAR#",fromDate)
            else -> templete.replace("#YEAR#","Year "+yearFiltered)
        }

        templete = templete.replace("#MONTHLY_SALES_DATA#", monthlySales)

        if(topCustData.length > 0){
            templete = templete.replace("#CUSTOMER_START#","")
                .replace("#CUSTOMER_DATA#", topCustData)
                .replace("#CUSTOMER_END#", "")
                .replace("#CUST_LISTVIEW#", topCustListView)
                .replace("#CUSTOMER_MSG_START#","<!--")
                .replace("#CUSTOMER_MSG_END#", "-->")
                .replace("#CUSTOMER_SCRIPT_START#", "")
                .replace("#CUSTOMER_SCRIPT_END#", "")
                .replace("#CURRENCY#", mCurrency)
        }else{
            templete = templete.replace("#CUSTOMER_START#","<!--")
                .replace("#CUSTOMER_DATA#","")
                .replace("#CUSTOMER_END#", "-->")
                .replace("#CUSTOMER_MSG_START#","")
                .replace("#CUSTOMER_MSG_END#", "")
                .replace("#CUSTOMER_SCRIPT_START#", "/*")
                .replace("#CUSTOMER_SCRIPT_END#", "*/")
        }

        if(topStk.length > 0){
            templete = templete.replace("#STOCK_START#","")
                .replace("#STOCK_SALES_DATA#", topStk)
                .replace("#STOCK_END#", "")
                .replace("#STK_LISTVIEW#", topStkListView)
                .replace("#STOCK_MSG_START#","<!--")
                .replace("#STOCK_MSG_END#", "-->")
                .replace("#STOCK_SCRIPT_START#", "")
                .replace("#STOCK_SCRIPT_END#", "")
        }else{
            templete = templete.replace("#STOCK_START#","<!--")
                .replace("#STOCK_SALES_DATA#", "")
                .replace("#STOCK_END#", "-->")
                .replace("#STOCK_MSG_START#","")
                .replace("#STOCK_MSG_END#", "")
                .replace("#STOCK_SCRIPT_START#", "/*")
                .replace("#STOCK_SCRIPT_END#", "*/")
        }
        if(topStkGrp.length > 0){
            templete = templete.replace("#STOCK_GRP_START#","")
                .replace("#STOCKGRP_SALES_DATA#", topStkGrp)
                .replace("#STOCK_GRP_END#", "")
                .replace("#STK_GRP_LISTVIEW#", topGrpListView)
                .replace("#STOCK_GRP_MSG_START#","<!--")
                .replace("#STOCK_GRP_MSG_END#", "-->")
                .replace("#STOCK_GRP_SCRIPT_START#", "")
                .replace("#STOCK_GRP_SCRIPT_END#", "")
        }else{
            templete = templete.replace("#STOCK_GRP_START#","<!--")
                .replace("#STOCKGRP_SALES_DATA#", "")
                .replace("#STOCK_GRP_END#", "-->")
                .replace("#STOCK_GRP_MSG_START#","")
                .replace("#STOCK_GRP_MSG_END#", "")
                .replace("#STOCK_GRP_SCRIPT_START#", "/*")
                .replace("#STOCK_GRP_SCRIPT_END#", "*/")
        }
        if(topStkCat.length > 0){
            templete = templete.replace("#STOCK_CAT_START#","")
                .replace("#STOCKCAT_SALES_DATA#", topStkCat)
                .replace("#STOCK_CAT_END#", "")
                .replace("#STK_CAT_LISTVIEW#", topCatListView)
                .replace("#STOCK_CAT_MSG_START#","<!--")
                .replace("#STOCK_CAT_MSG_END#", "-->")
                .replace("#STOCK_CAT_SCRIPT_START#", "")
                .replace("#STOCK_CAT_SCRIPT_END#", "")
        }else{
            templete = templete.replace("#STOCK_CAT_START#","<!--")
                .replace("#STOCKCAT_SALES_DATA#", "")
                .replace("#STOCK_CAT_END#", "-->")
                .replace("#STOCK_CAT_MSG_START#","")
                .replace("#STOCK_CAT_MSG_END#", "")
                .replace("#STOCK_CAT_SCRIPT_START#", "/*")
                .replace("#STOCK_CAT_SCRIPT_END#", "*/")
        }
        return templete
    }

    /**
     * Returns true when no download is attempted, so callers clear img_path only after a download
     * that reported failure. The condition groups as (item images on and online) or isStkCatalog,
     * so catalogue calls always try to download.
     */
    private fun getPdfImg(imgPath: String, isStkCatalog: Boolean) : Boolean{
        var isCompleted = true
        // This replaces the shared confM with one built from myCtx while an entry point is still
        // looping, before generatePDFReport rebuilds it.
        confM = ConfigureManager(myCtx)
        if(confM!!.configure!!.pdfShowItemImg && NetworkManager.isOnline(myCtx) || isStkCatalog){
            //fetch the image from the configured image path URL and save it for the PDF
            im = ImageManager(myCtx)
            // The image is fetched from the base URL in the user preference imgPathURL, combined
            // with the item's relative path. The boolean result comes from savePdfImg.
            isCompleted = im!!.savePdfImg(confM!!.userPref!!.imgPathURL, imgPath)
        }
        return isCompleted
    }

    //***************** Save the PDF Report Building *******************************************
    interface Callback {
        /**
         * Receives the path of the written PDF as reported by PdfView.
         */
        fun success(path: String)
        fun failure()
    }

    /**
     * Prints whatever the WebView currently shows into a PDF under the external cache folder,
     * TransPDF or StkCatalogPDF, and relays the outcome to callback. The folder is emptied first,
     * so only the latest file of that kind remains.
     */
    fun generatePDFFile(isStkCatalog: Boolean, fileName: String, act:  Activity, myWebView: WebView, callback: Callback) {
        //save the generated pdf to externalCacheDir
        var dstDirPath = if(!isStkCatalog) "TransPDF" else "StkCatalogPDF"
        val pdfDirPath = act.externalCacheDir!!.absolutePath + "/" + dstDirPath!!
        val file = File(pdfDirPath)
        // deleteRecursively removes the folder itself along with its files, so mkdir has to
        // recreate it. On first use mkdirs also creates any missing parent folders.
        if (!file.exists()){
            file.mkdirs()
        }else{//delete all file in the same path
            file.deleteRecursively()
            file.mkdir()
        }

        //build the pdf report function using WebView
        PdfView.createWebPdfJob(act, myWebView, file, fileName, object : PdfView.Callback {
            override fun success(path: String) {
                callback.success(path)
            }

            override fun failure() {
                callback.failure()
            }
        });
    }

    /**
     * Reads path/fileName with iText and writes a copy named new_draft.pdf in the same folder,
     * with the watermark image drawn under each page's content. The source file is left in place.
     * Exceptions are logged and not rethrown, so the caller gets no signal of failure.
     */
    fun addWatermark(ctx: Context, path: String, fileName: String){
        var reader: PdfReader? = null
        var out: FileOutputStream? = null
        try {
            reader = PdfReader(path + "/" + fileName)
            val n = reader.numberOfPages
            out = FileOutputStream(path + "/" + "new_draft.pdf")
            val stamper = PdfStamper(reader, out)
            var page = 0
            // The image is read from the app's private files directory, watermark_draft.png, not
            // from assets or the cache.
            val mPath = ctx.getFileStreamPath("watermark_draft.png").toString()
            val image: Image? = Image.getInstance(mPath)
            // scaleToFit keeps the aspect ratio within the A4 size, and the position centres the
            // result. Example: an image scaled to 595 by 400 points on an 842-point-high page sits
            // at y = (842 - 400) / 2 = 221.
            image!!.scaleToFit(PageSize.A4.width, PageSize.A4.height)
            val x = (PageSize.A4.width - image.getScaledWidth()) / 2
            val y = (PageSize.A4.height - image.getScaledHeight()) / 2
            image.setAbsolutePosition(x, y)
            // iText numbers pages from 1, so page is incremented before use. With n = 3 the loop
            // stamps pages 1, 2 and 3.
            while (page < n) {
                page++
                val content: PdfContentByte = stamper.getUnderContent(page)
                // Under-content is drawn beneath the existing page content, so text stays readable
                // over the image.
                content.addImage(image)
            }
            // Closing the stamper writes the new PDF to out. It has to happen before the finally
            // block closes the stream.
            stamper.close()
        }catch ( e: Exception){
            e.printStackTrace()
            Log.e("PDFManager",e.toString())
        }finally {
            // Each close has its own try, so a failure closing out still lets reader close.
            try { out?.close() } catch (e: Exception) { Log.e("PDFManager", e.toString()) }
            try { reader?.close() } catch (e: Exception) { Log.e("PDFManager", e.toString()) }
        }
    }

    private fun openPDFFileOldMethod() {
    }

    /**
     * Provides one shared PDFManager. db and setM are static and refreshed on every getInstance
     * call, so the most recent caller's context wins.
     */
    companion object{
        private var instance: PDFManager? = null
        /**
         * generatePDFReport and the history entry points read these with !!, so they throw until
         * getInstance has run once.
         */
        private var setM: SettingManager? = null
        private var db: DatabaseManager? = null

        @Synchronized
        fun getInstance(ctx: Context): PDFManager {
            // The instance keeps ctx.applicationContext as myCtx, so it never keeps the calling
            // Activity. Later calls reuse it and do not change myCtx.
            if (instance == null) instance = PDFManager(ctx.applicationContext)
            db = DatabaseManager.getInstance(ctx)
            setM = SettingManager.getInstance(ctx)
            return instance!!
        }
    }
}
