/*
 * Turns sales transactions, payments and stock rows into fixed-width receipt and report text for a
 * receipt printer. Each generate method walks its model lists and appends lines through addText,
 * which writes every piece both to the printStr text copy and to the EscCommand buffer
 * printCommand; setAlignment and the font calls add printer commands only. Layout follows
 * printSetting: receiptSizeType picks the wide or narrow column set, and printType 0 gives plain
 * dashes while other values insert HTML markup that receiptToHtml later renders. initPrint must
 * run before generating, and getPrinterSetting loads the saved settings. generateP4ReceiptString
 * instead returns the sections in a ReceiptData.
 */
package com.galletix.thundersales.utils

import android.content.Context
import com.printer.command.EscCommand
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.CustomerInfo
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PaymentDtl
import com.galletix.thundersales.models.PrinterSetting
import com.galletix.thundersales.models.ReceiptData
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserInfo
import com.galletix.thundersales.views.tab.mCurrency
import java.util.Locale
import kotlin.experimental.or

/**
 * A single shared instance comes from getInstance, so printStr and printCommand hold whichever
 * document was built last; callers run initPrint, then one generate method, then read printStr or
 * printCommand before another caller starts.
 */
class ReceiptManager(private var ctx: Context) {

    /**
     * Starts as a default PrinterSetting and is replaced only by getPrinterSetting; every branch
     * below reads it at call time, so changing it between initPrint and a generate call changes
     * the layout of that document.
     */
    var printSetting = PrinterSetting()
    /**
     * Text copy of everything passed to addText, in the same order it goes to the printer buffer;
     * it is lateinit, so reading or appending to it before initPrint throws
     * UninitializedPropertyAccessException.
     */
    lateinit var printStr: String

    /**
     * Writes a full sales document into printStr and printCommand: title, company blocks, customer
     * and addresses, document facts, one block per line item, totals, the payment section for
     * invoices, an optional signature area, then a left-align and cut command. It returns nothing;
     * the caller reads the buffers afterwards.
     */
    fun generateReceiptString(transType: String, trans: Trans, transDtlList: ArrayList<TransDtl>, payList: ArrayList<Payment>, compInfoList: ArrayList<CompanyInfo>) {
        // The printed-on date is taken once, so every line of this document shows the same value.
        val todayDate = MyUtils.getTodayDate()

        addText(addDashLine())
        addText(addNextLine())

        // trans_type 3 and 4 are the invoice types throughout this method: they get the fixed
        // title Invoice, the Invoice No. label and, further down, the payment section; any other
        // type is titled with the caller's transType.
        if(trans.trans_type == 3 || trans.trans_type == 4)
            addText(addTitle("Invoice"))
        else
            addText(addTitle(transType))

        addText(addNextLine())
        addText(addDashLine())

        // Every company row is printed in turn, each followed by a blank line. Address lines are
        // skipped when empty or when they hold the literal text null.
        for (compInfo in compInfoList) {
            addText("\n" + compInfo.company_name)
            addText("\n( " + compInfo.reg_no + " )")

            if (printSetting.isShowCompAdd) {
                if (compInfo.address_1.isNotEmpty() && compInfo.address_1 != "null") {
                    addText("\n" + compInfo.address_1)
                }
                if (compInfo.address_2.isNotEmpty() && compInfo.address_2 != "null") {
                    addText("\n" + compInfo.address_2)
                }
                if (compInfo.address_3.isNotEmpty() && compInfo.address_3 != "null") {
                    addText("\n" + compInfo.address_3)
                }
                if (compInfo.address_4.isNotEmpty() && compInfo.address_4 != "null") {
                    addText("\n" + compInfo.address_4)
                }
            }

            if (printSetting.isShowCompPhone) {
                addText("\nPhone  : " + compInfo.phone)
            }
            if (printSetting.isShowCompFax) {
                addText("\nFax    : " + compInfo.fax)
            }

            addText(addNextLine())
        }

        // Customer code and name always print; the billing and delivery blocks below depend on
        // their own setting flags, drop empty lines, and each shown block ends with a blank line.
        addText("\n( " + trans.cust_code + " )")
        addText("\n" + trans.cust_name)

        if(printSetting.isShowBAddress) {
            if (trans.address1.isNotEmpty()) addText("\n" + trans.address1)
            if (trans.address2.isNotEmpty()) addText("\n" + trans.address2)
            if (trans.address3.isNotEmpty()) addText("\n" + trans.address3)
            if (trans.address4.isNotEmpty()) addText("\n" + trans.address4)

            addText(addNextLine())
        }

        if(printSetting.isShowDAddress) {
            if (trans.d_address1.isNotEmpty()) addText("\n" + trans.d_address1)
            if (trans.d_address2.isNotEmpty()) addText("\n" + trans.d_address2)
            if (trans.d_address3.isNotEmpty()) addText("\n" + trans.d_address3)
            if (trans.d_address4.isNotEmpty()) addText("\n" + trans.d_address4)

            addText(addNextLine())
        }

        // The copy counter shows only when the document has already been printed at least once, so
        // a first print carries no copy line even with the setting on.
        if (trans.print_count > 0 && printSetting.isShowNoCopy)
            addText("\nNo. of Copy: " + trans.print_count)
        addText("\nOrder Date : " + trans.created_at)
        if (printSetting.isShowPrintedDate)
            addText("\nPrinted On : " + todayDate)

        val transNoNm = if (trans.trans_type == 3 || trans.trans_type == 4) "\nInvoice No.: " else "\nTrans No.  : "
        addText(transNoNm + trans.trans_no)

        // A cancelled document still prints in full; only this status line and the skipped payment
        // section mark it.
        if(trans.is_cancelled == 1) addText("\nStatus     : CANCELLED")

        if (trans.remark1.isNotEmpty() ) {
            // Plain-text output wraps the remark at 35 characters into two lines, the second
            // indented to sit under the value; a 50-character remark prints 35 characters, then
            // the last 15. Only one break is made, so a 100-character remark leaves 65 on the
            // second line. Any other printType wraps it in a span and leaves wrapping to the HTML
            // layout.
            if(printSetting.printType == 0) {
                if( trans.remark1.length <= 35 ){
                    addText("\nRemark     : " + trans.remark1)
                } else {
                    var tmp1 = trans.remark1.substring(0,35)
                    addText("\nRemark     : " + tmp1)
                    var tmp2 = trans.remark1.substring(35, trans.remark1.length)
                    addText("\n             " + tmp2)
                }
            } else {
                addText("\nRemark     : <span>" + trans.remark1 + "</span>")
            }
        }

        // Remark 2 is cut at 35 characters whatever the printType, unlike Remark above, and needs
        // its own setting flag to appear.
        if (trans.remark2.isNotEmpty() && printSetting.isShowRemark2 ) {
            if( trans.remark2.length <= 35 ){
                addText("\nRemark 2   : " + trans.remark2)
            } else {
                var tmp1 = trans.remark2.substring(0,35)
                addText("\nRemark 2   : " + tmp1)
                var tmp2 = trans.remark2.substring(35, trans.remark2.length)
                addText("\n             " + tmp2)
            }
        }

        addText(addDashLine())
        addText("\nNo Description")
        addText("\n   Item/Remark")

        // The wide layout has room for a tax column; the narrow one drops it, and the item rows
        // below follow the same choice.
        if (printSetting.receiptSizeType == 0)
            addText("\n   Qty    Price    Disc.    Total     Tax")
        else
            addText("\n   Qty    Price    Disc.   Total")

        addText(addDashLine())

        var strValue: String
        var i = 1
        for (transDtl in transDtlList) {
            // With the larger text size on plain output, the third mode flag is switched on for
            // both fonts just before the description; the matching calls after it switch every
            // flag off again, so only the description line is affected. These calls reach
            // printCommand only, not printStr.
            if(printSetting.printType == 0 && printSetting.receiptTextSizeType == 1) {
                printCommand.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
                printCommand.addSelectPrintModes(EscCommand.FONT.FONTB, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
            }

            if(printSetting.printType == 0) {
                // Descriptions split at 35 characters on the wide layout and 30 on the narrow one;
                // the continuation line has no number. Example: a 40-character description on the
                // narrow layout prints 30 characters after the number, then the remaining 10.
                if (printSetting.receiptSizeType == 0) {
                    if( transDtl.description.length <= 35 ) {
                        addText("\n " + i + " " + transDtl.description)
                    } else {
                        var tmp1 = transDtl.description.substring(0,35)
                        addText("\n " + i + " " + tmp1)
                        var tmp2 = transDtl.description.substring(35, transDtl.description.length)
                        addText("\n " + tmp2)
                    }
                } else {
                    if( transDtl.description.length <= 30 ) {
                        addText("\n " + i + " " + transDtl.description)
                    } else {
                        var tmp1 = transDtl.description.substring(0,30)
                        addText("\n " + i + " " + tmp1)
                        var tmp2 = transDtl.description.substring(30, transDtl.description.length)
                        addText("\n " + tmp2)
                    }
                }
            } else {
                // HTML output keeps the description whole and numbered inside a span, with no
                // newline before it.
                addText("<span>" + i.toString() + " " + transDtl.description + "</span>")
            }

            if(printSetting.printType == 0 && printSetting.receiptTextSizeType == 1) {
                printCommand.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
                printCommand.addSelectPrintModes(EscCommand.FONT.FONTB, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
            }

            // Optional lines under the description, each indented three spaces: stock code, the
            // two item remarks when enabled and not empty, and the barcode whenever one exists.
            if (printSetting.isShowItemCode) {
                addText("\n   " + transDtl.stock_code)
            }
            if (printSetting.isShowItemRemark1 && transDtl.remark_dtl1.isNotEmpty()) {
                addText("\n   " + transDtl.remark_dtl1)
            }
            if (printSetting.isShowItemRemark2 && transDtl.remark_dtl2.isNotEmpty()) {
                addText("\n   " + transDtl.remark_dtl2)
            }
            if (transDtl.barcode.isNotEmpty()) {
                addText("\n   " + transDtl.barcode)
            }

            // The decimal count comes from the settings at run time, so the pattern is built as a
            // string; if qtyDigitDisplay is 2 the pattern is %6.2f and a quantity of 3.5 prints as
            // two spaces then 3.50. String.format uses the device's default locale, so the decimal
            // mark can differ between devices.
            strValue = String.format("\n%6." + printSetting.qtyDigitDisplay + "f", transDtl.quantity)
            addText(strValue)
            strValue = String.format("%9." + printSetting.priceDigitDisplay + "f", transDtl.unit_price)
            addText(strValue)
            // Discount and line total always use two decimals; the wide layout gives the total ten
            // columns and appends the tax rate after five spaces, the narrow one gives the total
            // eight.
            strValue = String.format("%8.2f", transDtl.disc_total_amt)
            addText(strValue)
            if(printSetting.receiptSizeType == 0) {
                strValue = String.format("%10.2f", transDtl.sub_total)
                addText(strValue)
            } else {
                strValue = String.format("%8.2f", transDtl.sub_total)
                addText(strValue)
            }

            if (printSetting.receiptSizeType == 0) {
                addText("     " + transDtl.tax_rate)
            }

            // UOM is padded to 15 characters so the discount pattern lines up in the same column
            // whether or not the UOM is shown; without it, 15 spaces stand in its place.
            if (printSetting.isShowItemUom) {
                addText("\n   " + transDtl.uom.padEnd(15))
            }
            if (printSetting.isShowDiscPattern) {
                if(printSetting.isShowItemUom) {
                    addText(" " + transDtl.disc_pattern)
                } else {
                    addText("\n   " + "".padEnd(15) + " " + transDtl.disc_pattern)
                }
            }

            // i is the 1-based item number, so size > i holds for every item but the last; items
            // are separated by one blank line, or two when printType is 1, with none after the
            // final item.
            if (transDtlList.size > i) {
                addText(addNextLine())
                if(printSetting.printType == 1)
                    addText(addNextLine())
            }
            i++
        }

        addText(addDashLine())

        // Totals use a 15-wide amount field on the wide layout and 14 on the narrow one. Discount
        // and coin amounts are printed negated and only when above zero, so a 2.50 discount shows
        // as -2.50, while tax and rounding always print, even at zero.
        if (printSetting.receiptSizeType == 0) {
            strValue = String.format("\nSubtotal      : %s%15.2f", mCurrency, trans.bef_tax_amt)
            addText(strValue)
            if( trans.disc_total_amt > 0.0) {
                strValue = String.format("\nTotal Disc.   : %s%15.2f", mCurrency, -trans.disc_total_amt)
                addText(strValue)
            }
            strValue = String.format("\nTax Amount    : %s%15.2f", mCurrency, trans.tax_amt)
            addText(strValue)
            if( trans.coin_amt > 0.0) {
                strValue = String.format("\nCoin Amount   : %s%15.2f", mCurrency, -trans.coin_amt)
                addText(strValue)
            }
            strValue = String.format("\nRounding      : %s%15.2f", mCurrency, trans.five_cent_adj)
            addText(strValue)
            strValue = String.format("\nTotal Amount  : %s%15.2f", mCurrency, trans.total_amt)
            addText(strValue)
        } else {
            strValue = String.format("\nSubtotal      : %s%14.2f", mCurrency, trans.bef_tax_amt)
            addText(strValue)
            if(trans.disc_total_amt > 0.0) {
                strValue = String.format("\nTotal Disc.   : %s%14.2f", mCurrency, -trans.disc_total_amt)
                addText(strValue)
            }
            strValue = String.format("\nTax Amount    : %s%14.2f", mCurrency, trans.tax_amt)
            addText(strValue)
            if(trans.coin_amt > 0.0) {
                strValue = String.format("\nCoin Amount   : %s%14.2f", mCurrency, -trans.coin_amt)
                addText(strValue)
            }
            strValue = String.format("\nRounding      : %s%14.2f", mCurrency, trans.five_cent_adj)
            addText(strValue)
            strValue = String.format("\nTotal Amount  : %s%14.2f", mCurrency, trans.total_amt)
            addText(strValue)
        }

        addText(addDashLine())

        // Payments are listed only on invoice types that are not cancelled, and only when the
        // caller passed at least one payment.
        if((trans.trans_type == 3 || trans.trans_type == 4) && trans.is_cancelled == 0) {
            if (payList.size > 0) {
                addText(addNextLine())
                addText(addDashLine())
                addText(addNextLine())
                addText(addTitle("Payment"))
                addText(addNextLine())
                addText(addDashLine())

                var x = 1
                // Cancelled payments print nothing, yet x still counts them, so the blank line
                // between entries depends on position in the whole list; when the last entry is
                // cancelled, the entry before it is still followed by a blank line.
                for (payHdr in payList) {
                    if(payHdr.is_cancelled == 0) {
                        addText("\nReceipt No.        : " + payHdr.trans_no)
                        addText("\nReceipt Type       : " + payHdr.payment_method)
                        // Cheque number and date appear for any journal other than the exact
                        // string CASH, and each only when it is not empty.
                        if (payHdr.journal != "CASH") {
                            if (payHdr.cheque_number.isNotEmpty())
                                addText("\nRef/Cheque No    : " + payHdr.cheque_number)
                            if (payHdr.cheque_date.isNotEmpty())
                                addText("\nRef/Cheque Date  : " + payHdr.cheque_date)
                        }
                        addText("\nPay to Invoice No. : " + payHdr.doc_trans_no)
                        strValue = String.format("\nPayment Amount     : %s %.2f", mCurrency, payHdr.total_amt)
                        addText(strValue)
                    }

                    if(x != payList.size)
                        addText(addNextLine())

                    x++
                }
                addText(addDashLine())
            }
        }

        // Five blank lines leave writing space above the underline; the caption's leading spaces
        // place it under the rule for each width and printType combination.
        if (printSetting.isShowSignature) {
            addText(addNextLine())
            addText(addNextLine())
            addText(addNextLine())
            addText(addNextLine())
            addText(addNextLine())
            addText(addUnderLine())

            if (printSetting.receiptSizeType == 0) {
                if (printSetting.printType == 0)
                    addText("\n               CUSTOMER SIGNATURE".uppercase())
                else
                    addText("\n            CUSTOMER SIGNATURE".uppercase())
            } else
                addText("\n       CUSTOMER SIGNATURE".uppercase())

            addText(addNextLine())
            addText(addNextLine())
        } else {
            addText(addNextLine())
            addText(addNextLine())
        }

        addText(addNextLine())
        addText(addNextLine())

        // Left alignment is restored before the cut so the next document starts from it; the cut
        // command is given a feed value of 2.
        setAlignment(PrinterAlignment.AlignToLeft)

        addCutAndFeedPaper(2)
    }

    /**
     * Builds the alternative sales layout, which uses printer alignment commands to centre the
     * header and right-align the totals instead of padding with spaces. Unlike
     * generateReceiptString, it prints only the first company, labels the address lines, shows
     * line amounts before discount and ends with a thank-you note before the cut.
     */
    fun generateReceiptTwoStr(transType: String, trans: Trans, transDtlList: ArrayList<TransDtl>, payList: ArrayList<Payment>, compInfoList: ArrayList<CompanyInfo>) {
        val todayDate = MyUtils.getTodayDate()

        if(compInfoList.isNotEmpty()) {
            val compInfo = compInfoList[0]
            // setAlignment only adds a justification command to printCommand; it is repeated
            // before each header line and adds nothing to printStr, so the text copy shows these
            // lines unaligned.
            setAlignment(PrinterAlignment.AlignToCenter)
            addText("\n" + compInfo.company_name)
            setAlignment(PrinterAlignment.AlignToCenter)
            addText("\n( " + compInfo.reg_no + " )")

            if (printSetting.isShowCompAdd) {
                setAlignment(PrinterAlignment.AlignToCenter)
                if (compInfo.address_1.isNotEmpty() && compInfo.address_1 != "null") {
                    addText("\n" + compInfo.address_1)
                }
                setAlignment(PrinterAlignment.AlignToCenter)
                if (compInfo.address_2.isNotEmpty() && compInfo.address_2 != "null") {
                    addText("\n" + compInfo.address_2)
                }
                setAlignment(PrinterAlignment.AlignToCenter)
                if (compInfo.address_3.isNotEmpty() && compInfo.address_3 != "null") {
                    addText("\n" + compInfo.address_3)
                }
                setAlignment(PrinterAlignment.AlignToCenter)
                if (compInfo.address_4.isNotEmpty() && compInfo.address_4 != "null") {
                    addText("\n" + compInfo.address_4)
                }
            }

            if (printSetting.isShowCompPhone) {
                setAlignment(PrinterAlignment.AlignToCenter)
                addText("\nPhone : " + compInfo.phone)
            }
            if (printSetting.isShowCompFax) {
                setAlignment(PrinterAlignment.AlignToCenter)
                addText("\nFax   : " + compInfo.fax)
            }

            setAlignment(PrinterAlignment.AlignToCenter)
            addText(addNextLine())
        }

        addText(addNextLine())
        setAlignment(PrinterAlignment.AlignToCenter)
        if (trans.trans_type == 3
            || trans.trans_type == 4
        ) {
            // The title is upper-cased with the default locale, so the result follows the device's
            // language rules.
            addText("Invoice".uppercase(Locale.getDefault()))
        } else {
            addText(transType.uppercase(Locale.getDefault()))
        }

        addText(addNextLine())

        addText("\n( " + trans.cust_code + " )")
        addText("\n" + trans.cust_name)

        if(printSetting.isShowBAddress) {
            // The label is printed only on the first non-empty line
            var tmpStr = "Bill To    : "
            var tmpStr1 = "             "
            // Each address line splits once at 35 characters; after the first printed line the
            // label is replaced by the 13-space filler so later lines align under the value.
            // Example: if address1 is empty, address2 carries the Bill To label.
            if (trans.address1.isNotEmpty()) {
                if(trans.address1.length <= 35) {
                    addText("\nBill To    : " + trans.address1)
                } else {
                    var tmp1 = trans.address1.substring(0,35)
                    addText("\nBill To    : " + tmp1)
                    var tmp2 = trans.address1.substring(35, trans.address1.length)
                    addText("\n             " + tmp2)
                }
                tmpStr = tmpStr1
            }
            if (trans.address2.isNotEmpty()) {
                if(trans.address2.length <= 35) {
                    addText("\n" + tmpStr + trans.address2)
                } else {
                    var tmp1 = trans.address2.substring(0,35)
                    addText("\n" + tmpStr + tmp1)
                    var tmp2 = trans.address2.substring(35, trans.address2.length)
                    addText("\n             " + tmp2)
                }
                tmpStr = tmpStr1
            }
            if (trans.address3.isNotEmpty()) {
                if(trans.address3.length <= 35) {
                    addText("\n" + tmpStr + trans.address3)
                } else {
                    var tmp1 = trans.address3.substring(0,35)
                    addText("\n" + tmpStr + tmp1)
                    var tmp2 = trans.address3.substring(35, trans.address3.length)
                    addText("\n             " + tmp2)
                }
                tmpStr = tmpStr1
            }
            if (trans.address4.isNotEmpty()) {
                if(trans.address4.length <= 35) {
                    addText("\n" + tmpStr + " " + trans.address4)
                } else {
                    var tmp1 = trans.address4.substring(0,35)
                    addText("\n" + tmpStr + tmp1)
                    var tmp2 = trans.address4.substring(35, trans.address4.length)
                    addText("\n             " + tmp2)
                }
            }
        }

        // Delivery lines follow the billing rule: the label goes on the first non-empty line,
        // later ones get 13 spaces, and each line splits once at 35 characters.
        if(printSetting.isShowDAddress) {
            var tmpStr = "Deliver To : "
            var tmpStr1 = "             "
            if (trans.d_address1.isNotEmpty()) {
                if(trans.d_address1.length <= 35) {
                    addText("\nDeliver To : " + trans.d_address1)
                } else {
                    var tmp1 = trans.d_address1.substring(0,35)
                    addText("\nDeliver To : " + tmp1)
                    var tmp2 = trans.d_address1.substring(35, trans.d_address1.length)
                    addText("\n             " + tmp2)
                }
                tmpStr = tmpStr1
            }
            if (trans.d_address2.isNotEmpty()) {
                if(trans.d_address2.length <= 35) {
                    addText("\n" + tmpStr + trans.d_address2)
                } else {
                    var tmp1 = trans.d_address2.substring(0,35)
                    addText("\n" + tmpStr + tmp1)
                    var tmp2 = trans.d_address2.substring(35, trans.d_address2.length)
                    addText("\n             " + tmp2)
                }
                tmpStr = tmpStr1
            }
            if (trans.d_address3.isNotEmpty()) {
                if(trans.d_address3.length <= 35) {
                    addText("\n" + tmpStr + trans.d_address3)
                } else {
                    var tmp1 = trans.d_address3.substring(0,35)
                    addText("\n" + tmpStr + tmp1)
                    var tmp2 = trans.d_address3.substring(35, trans.d_address3.length)
                    addText("\n             " + tmp2)
                }
                tmpStr = tmpStr1
            }
            if (trans.d_address4.isNotEmpty()) {
                if(trans.d_address4.length <= 35) {
                    addText("\n" + tmpStr + trans.d_address4)
                } else {
                    var tmp1 = trans.d_address4.substring(0,35)
                    addText("\n" + tmpStr + tmp1)
                    var tmp2 = trans.d_address4.substring(35, trans.d_address4.length)
                    addText("\n             " + tmp2)
                }
            }
        }

        if (trans.print_count > 0 && printSetting.isShowNoCopy)
            addText("\nNo. of Copy: " + trans.print_count)
        if (printSetting.isShowPrintedDate)
            addText("\nPrinted On : " + todayDate)
        addText("\nTrans Date : " + trans.created_at)
        if(trans.trans_type == 3 || trans.trans_type == 4)
            addText("\nInvoice No.: " + trans.trans_no)
        else
            addText("\nTrans No.  : " + trans.trans_no)

        // Remarks here split at 40 characters, wider than the 35 used by the other receipt layout.
        if (trans.remark1.isNotEmpty() ) {
            if(trans.remark1.length <= 40) {
                addText("\nRemark     : " + trans.remark1)
            } else {
                var tmp1 = trans.remark1.substring(0,40)
                addText("\nRemark     : " + tmp1)
                var tmp2 = trans.remark1.substring(40, trans.remark1.length)
                addText("\n             " + tmp2)
            }
        }

        if (trans.remark2.isNotEmpty() && printSetting.isShowRemark2 ) {
            if (trans.remark2.length <= 40) {
                addText("\nRemark 2   : " + trans.remark2)
            } else {
                var tmp1 = trans.remark2.substring(0,40)
                addText("\nRemark 2   : " + tmp1)
                var tmp2 = trans.remark2.substring(40, trans.remark2.length)
                addText("\n             " + tmp2)
            }
        }

        addText(addDashLine())
        setAlignment(PrinterAlignment.AlignToLeft)
        addText("\nNo Description")
        addText("\n  Item / Remark / Barcode")
        // Column header for the rows below: quantity, UOM, unit price, and a subtotal column that
        // shows the line amount before item discount.
        addText("\n    Qty      UOM      Unit Price        SubTotal")
        addText("")
        addText(addDashLine())

        var strValue: String
        var i = 1
        var grossAmt = 0.0
        var totalDisc = 0.0
        // Each item restores left alignment, since the header is centred and the totals section
        // switches to right alignment.
        for (transDtl in transDtlList) {
            setAlignment(PrinterAlignment.AlignToLeft)
            if(printSetting.receiptTextSizeType == 1) {
                printCommand.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
                printCommand.addSelectPrintModes(EscCommand.FONT.FONTB, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
            }

            if (printSetting.receiptSizeType == 0) {
                if( transDtl.description.length <= 35 ) {
                    addText("\n " + i + " " + transDtl.description)
                } else {
                    var tmp1 = transDtl.description.substring(0,35)
                    addText("\n " + i + " " + tmp1)
                    var tmp2 = transDtl.description.substring(35, transDtl.description.length)
                    addText("\n " + tmp2)
                }
            } else {
                if( transDtl.description.length <= 30 ) {
                    addText("\n " + i + " " + transDtl.description)
                } else {
                    var tmp1 = transDtl.description.substring(0,30)
                    addText("\n " + i + " " + tmp1)
                    var tmp2 = transDtl.description.substring(30, transDtl.description.length)
                    addText("\n " + tmp2)
                }
            }

            if(printSetting.receiptTextSizeType == 1) {
                printCommand.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
                printCommand.addSelectPrintModes(EscCommand.FONT.FONTB, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
            }

            if (printSetting.isShowItemCode) {
                addText("\n   " + transDtl.stock_code)
            }
            if (printSetting.isShowItemRemark1 && transDtl.remark_dtl1.isNotEmpty()) {
                addText("\n   " + transDtl.remark_dtl1)
            }
            if (printSetting.isShowItemRemark2 && transDtl.remark_dtl2.isNotEmpty()) {
                addText("\n   " + transDtl.remark_dtl2)
            }
            if (transDtl.barcode.isNotEmpty()) {
                addText("\n   " + transDtl.barcode)
            }

            // Quantity is printed with no decimals here whatever qtyDigitDisplay says; the
            // formatter rounds half up, so 2.5 prints as 3.
            strValue = String.format("\n%6.0f", transDtl.quantity)
            addText(strValue)
            // When UOM display is off a dash fills the column, so the price columns stay in place.
            if(printSetting.isShowItemUom) {
                strValue = String.format("%10s", transDtl.uom)
                addText(strValue)
            } else {
                strValue = String.format("%10s", "-")
                addText(strValue)
            }

            strValue = String.format("%16.2f", transDtl.unit_price)
            addText(strValue)
            // The subtotal column adds the item discount back onto sub_total. The running grossAmt
            // uses quantity times unit_price and totalDisc sums item discounts; for 2 units at
            // 5.00 with a 1.00 discount and sub_total 9.00, the row shows 10.00, grossAmt grows by
            // 10 and totalDisc by 1.
            strValue = String.format("%16.2f", transDtl.sub_total + transDtl.disc_total_amt)
            addText(strValue)

            grossAmt += transDtl.quantity * transDtl.unit_price
            totalDisc += transDtl.disc_total_amt
            i++
        }

        addText(addDashLine())

        // With any item discount, three lines print: the gross sum from the loop, the item
        // discounts negated, then bef_tax_amt as the subtotal after discount; with none, only
        // bef_tax_amt is shown.
        if(totalDisc > 0.0) {
            setAlignment(PrinterAlignment.AlignToRight)
            strValue = String.format("\nSubTotal      : %s %15.2f", mCurrency, grossAmt)
            addText(strValue)
            setAlignment(PrinterAlignment.AlignToRight)
            strValue = String.format("\nDiscount      : %s %15.2f", mCurrency, -totalDisc)
            addText(strValue)
            setAlignment(PrinterAlignment.AlignToRight)
            strValue = String.format("\nSubTotal      : %s %15.2f", mCurrency, trans.bef_tax_amt)
            addText(strValue)
        } else {
            setAlignment(PrinterAlignment.AlignToRight)
            strValue = String.format("\nSubTotal      : %s %15.2f", mCurrency, trans.bef_tax_amt)
            addText(strValue)
        }
        // A document-level disc_total_amt prints its own line after this, separate from the item
        // discount sum above.
        if(trans.disc_total_amt > 0.0) {
            setAlignment(PrinterAlignment.AlignToRight)
            strValue = String.format("\nTotal Disc.   : %s %15.2f", mCurrency, -trans.disc_total_amt)
            addText(strValue)
        }
        setAlignment(PrinterAlignment.AlignToRight)
        strValue = String.format("\nTax Amount    : %s %15.2f", mCurrency, trans.tax_amt)
        addText(strValue)
        if(trans.coin_amt > 0.0) {
            setAlignment(PrinterAlignment.AlignToRight)
            strValue = String.format("\nCoin Amount   : %s %15.2f", mCurrency, -trans.coin_amt)
            addText(strValue)
        }
        setAlignment(PrinterAlignment.AlignToRight)
        strValue = String.format("\nRounding      : %s %15.2f", mCurrency, trans.five_cent_adj)
        addText(strValue)
        setAlignment(PrinterAlignment.AlignToRight)
        strValue = String.format("\nTotal Amount  : %s %15.2f", mCurrency, trans.total_amt)
        addText(strValue)

        setAlignment(PrinterAlignment.AlignToRight)
        addText(addDashLine())

        // Same payment section as the other layout: only for invoice types 3 and 4 that are not
        // cancelled, cancelled payments print nothing, and x counts every entry for the
        // separators.
        if((trans.trans_type == 3 || trans.trans_type == 4) && trans.is_cancelled == 0) {
            if (payList.size > 0) {
                addText(addNextLine())
                addText(addDashLine())
                addText(addNextLine())
                setAlignment(PrinterAlignment.AlignToCenter)
                addText("Payment".uppercase(Locale.getDefault()))
                addText(addDashLine())

                var x = 1
                for (payHdr in payList) {
                    if(payHdr.is_cancelled == 0) {
                        addText("\nReceipt No.        : " + payHdr.trans_no)
                        addText("\nReceipt Type       : " + payHdr.payment_method)
                        if (payHdr.journal != "CASH") {
                            if (payHdr.cheque_number.isNotEmpty())
                                addText("\nRef/Cheque No      : " + payHdr.cheque_number)
                            if (payHdr.cheque_date.isNotEmpty())
                                addText("\nRef/Cheque Date    : " + payHdr.cheque_date)
                        }
                        addText("\nPay to Invoice No. : " + payHdr.doc_trans_no)
                        strValue = String.format("\nPayment Amount     : %s %.2f", mCurrency, payHdr.total_amt)
                        addText(strValue)
                    }

                    if(x != payList.size)
                        addText(addNextLine())

                    x++
                }
                addText(addDashLine())
            }
        }

        // The signature caption is centred by the alignment command rather than by leading spaces.
        if(printSetting.isShowSignature) {
            addText(addNextLine())
            addText(addNextLine())
            addText(addNextLine())
            addText(addNextLine())
            addText(addNextLine())
            addText(addUnderLine())

            setAlignment(PrinterAlignment.AlignToCenter)
            addText(addNextLine())
            setAlignment(PrinterAlignment.AlignToCenter)
            addText("Customer Signature".uppercase(Locale.getDefault()))
        }

        // The closing lines are centred; the thank-you note and the fixed notice print on every
        // copy, signature or not.
        addText(addNextLine())
        addText(addNextLine())
        addText(addNextLine())

        setAlignment(PrinterAlignment.AlignToCenter)
        addText("Thank You!")
        addText(addNextLine())

        setAlignment(PrinterAlignment.AlignToCenter)
        addText("\nThis is a computer generate invoice -")
        setAlignment(PrinterAlignment.AlignToCenter)
        addText("\nno signature is required.")
        setAlignment(PrinterAlignment.AlignToCenter)
        addText(addNextLine())
        addText(addNextLine())
        addText(addNextLine())

        addText(addNextLine())
        addText(addNextLine())

        addCutAndFeedPaper(2)
    }

    /**
     * Prints a collection summary for a date range: header, company blocks, the first user's code,
     * then one block per payment with its knock-off details loaded from the database, followed by
     * cash, bank, cancelled and collected totals. The whole report is built in the local string
     * xStr and handed to addText once, with no paper cut.
     */
    fun generateCollectionReport(dateFrom: String, dateTo: String, payList: ArrayList<Payment>, compInfoList: ArrayList<CompanyInfo>, userInfoList: ArrayList<UserInfo>) {
        // DatabaseManager is fetched once; each payment still costs one getAllPaymentDtl query
        // below.
        val dbManager= DatabaseManager.getInstance(ctx)
        var xStr = ""
        val todayDate = MyUtils.getTodayDate()

        xStr += addDashLine()
        xStr += addNextLine()
        xStr += addTitleForReport("Collection Summary Report")
        xStr += addNextLine()
        xStr += addDashLine()

        for(compInfo in compInfoList) {
            xStr += "\n" + compInfo.company_name
            xStr += "\n( " + compInfo.reg_no + " )"
            if(compInfo.address_1.isNotEmpty() && compInfo.address_1 != "null") {
                xStr += "\n" + compInfo.address_1
            }
            if(compInfo.address_2.isNotEmpty() && compInfo.address_2 != "null") {
                xStr += "\n" + compInfo.address_2
            }
            if(compInfo.address_3.isNotEmpty() && compInfo.address_3 != "null") {
                xStr += "\n" + compInfo.address_3
            }
            if(compInfo.address_4.isNotEmpty() && compInfo.address_4 != "null") {
                xStr += "\n" + compInfo.address_4
            }
            // Unlike the sales receipts, phone and fax print here regardless of the setting flags.
            xStr += "\nPhone  : " + compInfo.phone
            xStr += "\nFax    : " + compInfo.fax

            xStr = xStr + addNextLine()
        }

        // The date range is printed as given, with no parsing or checking.
        xStr += String.format("\nDate            : %s - %s", dateFrom, dateTo)
        xStr += String.format("\nPrinted On      : %s", todayDate)

        // Only the first user is looked at because of the break; if that user's code is empty, no
        // agent line prints even when later users have codes.
        for(userInfo in userInfoList) {
            if(userInfo.code.isNotEmpty()) {
                xStr += String.format("\nAgent           : %s", userInfo.code)
            }
            break
        }

        var tolCash = 0.0
        var tolBank = 0.0
        var tolCancel = 0.0

        xStr += addDashLine()

        for(payment in payList) {
            xStr += String.format("\n(%s) %s", payment.cust_code, payment.cust_name)
            xStr += String.format("\nPayment No.     : %s", payment.trans_no)
            xStr += String.format("\nPayment Amt     : %s %10.2f", mCurrency, payment.total_amt)

            xStr = xStr + addNextLine()

            // Details are read from the payment_dtl table by payment id; each one shows the
            // document the payment knocked off with its original, paid and outstanding amounts.
            var payDtlList = dbManager.getAllPaymentDtl("payment_dtl" ,payment.id)

            for(paymentDtl in payDtlList) {
                xStr += String.format("\nPay To          : %s", paymentDtl.ko_trans_no)
                xStr += String.format("\nOriginal Amt    : %s %10.2f", mCurrency, paymentDtl.ko_total_amt)
                xStr += String.format("\nPay Amt         : %s %10.2f", mCurrency, paymentDtl.ko_pay_amt)
                xStr += String.format("\nOutstanding Amt : %s %10.2f", mCurrency, paymentDtl.ko_outstanding_amt)

                xStr = xStr + addNextLine()
            }

            // Each payment lands in exactly one total: cancelled ones in tolCancel, others in
            // tolBank when the journal is not exactly CASH, otherwise in tolCash. Example: cash
            // 100, cheque 50 and a cancelled 20 give Total Cash 100, Total Bank 50, Total
            // Cancelled -20 and Total Collection 150, since cancelled amounts are left out of the
            // collection.
            if(payment.is_cancelled == 1) {
                tolCancel += payment.total_amt
                xStr += "\n**Cancelled**"
            } else {
                xStr += String.format("\nPaid by %s", payment.payment_method)
                if (payment.journal != "CASH") {
                    tolBank += payment.total_amt
                    xStr += String.format("\nRef/Cheque No.  : %s", payment.cheque_number)
                    xStr += String.format("\nRef/Cheque Date : %s", payment.cheque_date)
                } else {
                    tolCash += payment.total_amt
                }
            }
            xStr += addDashLine()
        }
        xStr += String.format("\nTotal Cash      : %s %10.2f", mCurrency, tolCash)
        xStr += String.format("\nTotal Bank      : %s %10.2f", mCurrency, tolBank)
        xStr += String.format("\nTotal Cancelled : %s %10.2f", mCurrency, -tolCancel)
        xStr += String.format("\nTotal Collection: %s %10.2f", mCurrency, tolCash + tolBank)
        xStr += addDashLine()

        xStr = xStr + addNextLine()
        xStr = xStr + addNextLine()

        // Alignment is set before the single addText, so the whole report prints left-justified.
        setAlignment(PrinterAlignment.AlignToLeft)

        addText(xStr)
    }

    /**
     * Prints a daily summary grouping the given transactions into paid, unpaid and cancelled
     * sections, each listing document number, amount, customer code and wrapped customer name,
     * with a count and total, then a grand total. The salesman comes from the database, the body
     * is built in xStr and written once, and no cut is added.
     */
    fun generateDailyReceipt(dateFrom: String, dateTo: String, transList: ArrayList<Trans>, payList: ArrayList<Payment>, compInfoList: ArrayList<CompanyInfo>, isFromVanSales: Boolean) {
        val dbManager= DatabaseManager.getInstance(ctx)

        var salesman = ""

        // userRecordId ends as the id of the last user-company row, and salesman as the last
        // non-empty code among users whose pivot_id matches it.
        var userRecordId = ""
        var userHasCompanyInfoList = dbManager.getAllUserHasCompany()
        for(userHasCompanyInfo in userHasCompanyInfoList) {
            userRecordId = userHasCompanyInfo.id.toString()
        }
        var userInfoList = dbManager.getAllUserInfo("WHERE pivot_id = " + userRecordId)
        for(userInfo in userInfoList) {
            if(userInfo.code.isNotEmpty()) {
                salesman = userInfo.code
            }
        }

        var xStr = ""
        val todayDate = MyUtils.getTodayDate()

        xStr += addDashLine()
        xStr += addNextLine()
        if(isFromVanSales)
            xStr += addTitleForReport("Transaction Summary Report")
        else
            xStr += addTitleForReport("Daily Summary Report")
        xStr += addNextLine()

        xStr += addDashLine()

        for(compInfo in compInfoList) {
            xStr += "\n" + compInfo.company_name
            xStr += "\n( " + compInfo.reg_no + " )"
            if(compInfo.address_1.isNotEmpty() && compInfo.address_1 != "null") {
                xStr += "\n" + compInfo.address_1
            }
            if(compInfo.address_2.isNotEmpty() && compInfo.address_2 != "null") {
                xStr += "\n" + compInfo.address_2
            }
            if(compInfo.address_3.isNotEmpty() && compInfo.address_3 != "null") {
                xStr += "\n" + compInfo.address_3
            }
            if(compInfo.address_4.isNotEmpty() && compInfo.address_4 != "null") {
                xStr += "\n" + compInfo.address_4
            }
            xStr += "\nPhone  : " + compInfo.phone
            xStr += "\nFax    : " + compInfo.fax

            xStr = xStr + addNextLine()
        }
        xStr += String.format("\nDate            : %s - %s", dateFrom, dateTo)
        xStr += String.format("\nPrinted On      : %s", todayDate)
        xStr += String.format("\nSalesman        : %s", salesman)

        xStr = xStr + addNextLine()
        xStr += "\nType      : PAID"
        // Column headers, amount padding and the wrap width all follow the wide or narrow receipt
        // layout.
        if(printSetting.receiptSizeType == 0) {
            xStr += "\nNo./Customer                                 Amt"
        }
        else {
            xStr += "\nNo./Customer                            Amt"
        }
        xStr += addDashLine()

        var noPaidDoc = 0
        var transTotalPaid = 0.0
        // Customer names wrap at 48 characters on the wide layout and 43 on the narrow one.
        val newLineSize = if(printSetting.receiptSizeType == 0) {
            48
        } else {
            43
        }
        // A transaction counts as paid when any payment with is_cancelled 0 has the same trans_no
        // as its doc_trans_no and the same company_id; the outer check rules out 1 and the inner
        // one requires 0, so only 0 qualifies.
        for (trans in transList) {
            var paidCheck = 0
            for (payment in payList) {
                if (trans.trans_no == payment.doc_trans_no && trans.company_id == payment.company_id) {
                    if (payment.is_cancelled != 1) {
                        if (payment.is_cancelled == 0) {
                            paidCheck = 1
                        }
                    }
                }
            }

            // In van-sales mode a trans_type 4 that is not cancelled counts as paid even with no
            // matching payment.
            if(isFromVanSales) {
                if(trans.trans_type == 4 && trans.is_cancelled == 0) {
                    paidCheck = 1
                }
            }

            if (paidCheck == 1) {
                if(printSetting.receiptSizeType == 0) {
                    xStr += String.format(
                        "\n%s                             %10.2f \n(%s) ",
                        trans.trans_no,
                        trans.total_amt,
                        trans.cust_code
                    )
                } else {
                    xStr += String.format(
                        "\n%s                        %10.2f \n(%s) ",
                        trans.trans_no,
                        trans.total_amt,
                        trans.cust_code
                    )
                }

                // Wrap the customer name to the receipt width
                val sLen = trans.cust_name.length
                var start = 0
                var end = newLineSize
                // Splits the name into chunks of newLineSize characters; the last chunk runs from
                // start to the end of the name and is followed by a blank line. Example with 48
                // and a 50-character name: the first pass prints characters 0 to 48 and moves end
                // to 96, the second sees 96 > 50 and prints the last 2.
                for (i in 0..sLen step newLineSize) {
                    if(end > sLen) {
                        xStr += String.format("\n%s", trans.cust_name.substring(start, trans.cust_name.length))
                        xStr = xStr + addNextLine()
                    } else {
                        xStr += String.format("\n%s", trans.cust_name.substring(start, end))
                        end += newLineSize
                        start += newLineSize
                    }
                }

                noPaidDoc++
                transTotalPaid += trans.total_amt
            }
        }

        xStr += addDashLine()
        if(printSetting.receiptSizeType == 0) {
            xStr += String.format("\nNo.Doc %d                            %s%10.2f", noPaidDoc, mCurrency, transTotalPaid)
        }
        else {
            xStr += String.format("\nNo.Doc %d                       %s%10.2f", noPaidDoc, mCurrency, transTotalPaid)
        }
        xStr = xStr + addNextLine()
        xStr = xStr + addNextLine()

        xStr += "\nType      : UNPAID"
        if(printSetting.receiptSizeType == 0) {
            xStr += "\nNo./Customer                                 Amt"
        }
        else {
            xStr += "\nNo./Customer                            Amt"
        }
        xStr += addDashLine()

        // Unpaid entries come only from transactions that are not cancelled, using the same paid
        // test as above; paidCheck still 0 means no qualifying payment was found.
        var noUnpaidDoc = 0
        var transTotalUnpaid = 0.0
        for (trans in transList) {
            if(trans.is_cancelled == 0) {
                var paidCheck = 0
                for (payment in payList) {
                    if (trans.trans_no == payment.doc_trans_no && trans.company_id == payment.company_id) {
                        if (payment.is_cancelled != 1) {
                            if (payment.is_cancelled == 0) {
                                paidCheck = 1
                            }
                        }
                    }
                }

                if(isFromVanSales) {
                    if(trans.trans_type == 4 && trans.is_cancelled == 0) {
                        paidCheck = 1
                    }
                }

                if (paidCheck <= 0) {
                    if(printSetting.receiptSizeType == 0) {
                        xStr += String.format(
                            "\n%s                             %10.2f \n(%s)",
                            trans.trans_no,
                            trans.total_amt,
                            trans.cust_code
                        )
                    } else {
                        xStr += String.format(
                            "\n%s                        %10.2f \n(%s)",
                            trans.trans_no,
                            trans.total_amt,
                            trans.cust_code
                        )
                    }

                    val sLen = trans.cust_name.length
                    var start = 0
                    var end = newLineSize
                    for (i in 0..sLen step newLineSize) {
                        if(end > sLen) {
                            xStr += String.format("\n%s", trans.cust_name.substring(start, trans.cust_name.length))
                            xStr = xStr + addNextLine()
                        } else {
                            xStr += String.format("\n%s", trans.cust_name.substring(start, end))
                            end += newLineSize
                            start += newLineSize
                        }
                    }

                    noUnpaidDoc++
                    transTotalUnpaid += trans.total_amt
                }
            }
        }

        xStr += addDashLine()
        if(printSetting.receiptSizeType == 0) {
            xStr += String.format("\nNo.Doc %d                            %s%10.2f", noUnpaidDoc, mCurrency, transTotalUnpaid)
        }
        else {
            xStr += String.format("\nNo.Doc %d                       %s%10.2f", noUnpaidDoc, mCurrency, transTotalUnpaid)
        }
        xStr = xStr + addNextLine()
        xStr = xStr + addNextLine()

        xStr += "\nType      : CANCELLED"
        if(printSetting.receiptSizeType == 0) {
            xStr += "\nNo./Customer                                 Amt"
        }
        else {
            xStr += "\nNo./Customer                            Amt"
        }
        xStr += addDashLine()

        var totalCancel = 0.0
        var noCanDoc = 0
        // Cancelled transactions are listed by their is_cancelled flag alone, with no payment
        // check.
        for (trans in transList) {
            if(trans.is_cancelled == 1) {
                if(printSetting.receiptSizeType == 0) {
                    xStr += String.format(
                        "\n%s                             %10.2f \n(%s)",
                        trans.trans_no,
                        trans.total_amt,
                        trans.cust_code
                    )
                } else {
                    xStr += String.format(
                        "\n%s                        %10.2f \n(%s)",
                        trans.trans_no,
                        trans.total_amt,
                        trans.cust_code
                    )
                }

                val sLen = trans.cust_name.length
                var start = 0
                var end = newLineSize
                for (i in 0..sLen step newLineSize) {
                    if(end > sLen) {
                        xStr += String.format("\n%s", trans.cust_name.substring(start, trans.cust_name.length))
                        xStr = xStr + addNextLine()
                    } else {
                        xStr += String.format("\n%s", trans.cust_name.substring(start, end))
                        end += newLineSize
                        start += newLineSize
                    }
                }

                noCanDoc++
                totalCancel += trans.total_amt
            }
        }
        xStr += addDashLine()
        if(printSetting.receiptSizeType == 0) {
            xStr += String.format("\nNo.Doc %d                            %s%10.2f", noCanDoc, mCurrency, totalCancel)
        }
        else {
            xStr += String.format("\nNo.Doc %d                       %s%10.2f", noCanDoc, mCurrency, totalCancel)
        }

        xStr = xStr + addNextLine()
        xStr = xStr + addNextLine()

        // The grand total adds the paid, unpaid and cancelled section totals, so cancelled amounts
        // are included in it.
        xStr += String.format("\nTotal     : %s%10.2f",mCurrency, transTotalPaid + transTotalUnpaid + totalCancel)

        xStr = xStr + addNextLine()
        xStr = xStr + addNextLine()

        setAlignment(PrinterAlignment.AlignToLeft)

        addText(xStr)
    }

    /**
     * Prints a payment receipt: title by status, company blocks, payer and optional address, dates
     * and remarks, payment method details, total and unapplied amounts, one pair of lines per
     * knocked-off invoice, an optional signature line, then a cut. The ctx parameter shadows the
     * class field and is used only for the title strings.
     */
    fun generatePaymentReceipt(ctx: Context, payHdr: Payment, payDtlList: ArrayList<PaymentDtl>, compInfoList: ArrayList<CompanyInfo>, custInfoList: ArrayList<CustomerInfo>) {
        var xStr = ""
        val todayDate = MyUtils.getTodayDate()

        xStr += addDashLine()

        // The title is chosen in order: a cancelled payment always gets the void-receipt string,
        // otherwise the temporary-receipt setting picks between the temporary and the official
        // title.
        if(payHdr.is_cancelled == 1) {
            xStr += addTitleForPayment("  " + ctx.getString(R.string.txt_void_receipt))
        } else if(printSetting.isShowPayTempReceipt) {
            xStr += addTitleForPayment(ctx.getString(R.string.txt_temp_receipt))
        } else {
            xStr += addTitleForPayment(ctx.getString(R.string.txt_off_receipt))
        }

        xStr += addDashLine()

        for(compInfo in compInfoList) {
            xStr += "\n" + compInfo.company_name

            xStr += "\n( " + compInfo.reg_no + " )"
            if(compInfo.address_1.isNotEmpty() && compInfo.address_1 != "null") {
                xStr += "\n" + compInfo.address_1
            }
            if(compInfo.address_2.isNotEmpty() && compInfo.address_2 != "null") {
                xStr += "\n" + compInfo.address_2
            }
            if(compInfo.address_3.isNotEmpty() && compInfo.address_3 != "null") {
                xStr += "\n" + compInfo.address_3
            }
            if(compInfo.address_4.isNotEmpty() && compInfo.address_4 != "null") {
                xStr += "\n" + compInfo.address_4
            }
            if (printSetting.isShowPayPhoneNum) {
                xStr += "\nPhone  : " + compInfo.phone
            }
            if (printSetting.isShowPayFaxNum) {
                xStr += "\nFax    : " + compInfo.fax
            }

            xStr = xStr + addNextLine()
        }

        xStr = xStr + addNextLine()

        xStr += "Received From :"
        xStr += "\n( " + payHdr.cust_code + " )"
        xStr += "\n" + payHdr.cust_name

        if (printSetting.isShowPayCustAddress) {
            // Only the first customer entry is used because of the break; its empty address lines
            // are skipped.
            for (customerInfo in custInfoList) {
                if(customerInfo.address1.isNotEmpty())
                    xStr += "\n" + customerInfo.address1
                if(customerInfo.address2.isNotEmpty())
                    xStr += "\n" + customerInfo.address2
                if(customerInfo.address3.isNotEmpty())
                    xStr += "\n" + customerInfo.address3
                if(customerInfo.address4.isNotEmpty())
                    xStr += "\n" + customerInfo.address4

                break
            }
        }

        xStr = xStr + addNextLine()

        // As on the sales receipts, the copy line appears only after the first print and with the
        // copy setting on.
        if(payHdr.print_count > 0 && printSetting.isShowNoCopy) {
            xStr += "\nNo. of Copy :" + payHdr.print_count
        }

        xStr += "\nDate        : " + payHdr.created_at
        xStr += "\nPrinted On  : " + todayDate

        // Description and remark lines are omitted when empty.
        if(payHdr.description.isNotEmpty())
            xStr += "\nDescription : " + payHdr.description
        if(payHdr.remark1.isNotEmpty())
            xStr += "\nRemark      : " + payHdr.remark1

        xStr += addDashLine()

        if(printSetting.isShowPayDtlHeader) {
            xStr += addTitleForPayment("PAYMENT DETAILS")
            xStr += addDashLine()
        }

        xStr += "\nReceipt No.      : " + payHdr.trans_no
        xStr += "\nPayment Type     : " + payHdr.payment_method
        // The journal is upper-cased before comparing, so cash in any letter case hides the cheque
        // lines; unlike the sales receipts, the cheque lines print here even when empty.
        if(payHdr.journal.uppercase() != "CASH") {
            xStr += "\nRef/Cheque No.   : " + payHdr.cheque_number
            xStr += "\nRef/Cheque Date  : " + payHdr.cheque_date
        }

        xStr = xStr + addNextLine()

        var strAmount: String = ""
        // Amounts here are plain two-decimal numbers with no currency symbol.
        strAmount = String.format("%.2f", payHdr.total_amt)
        xStr += "\nTotal Amount     : " + strAmount
        strAmount = String.format("%.2f", payHdr.unapplied_amt)
        xStr += "\nUnapplied Amount : " + strAmount

        xStr += addDashLine()

        var i: Int = 0
        for(payDtl in payDtlList) {
            // A blank line goes between invoice entries but not before the first, since i counts
            // the entries already written.
            if(i > 0) {
                xStr = xStr + addNextLine()
            }

            xStr += "\nInvoice No.      : " + payDtl.ko_trans_no
            strAmount = String.format("%.2f", payDtl.ko_pay_amt)
            xStr += "\nPayment Amount   : " + strAmount

            i++
        }

        xStr += addDashLine()

        xStr = xStr + addNextLine()
        xStr = xStr + addNextLine()
        xStr = xStr + addNextLine()

        xStr = xStr + addNextLine()
        xStr = xStr + addNextLine()

        // The dash line serves as the signature rule here, followed by a caption indented for the
        // layout width.
        if(printSetting.isShowPayCustSignature) {
            xStr += addDashLine()

            if(printSetting.receiptSizeType == 0) {
                xStr += "\n               " + "CUSTOMER SIGNATURE".uppercase()
            } else {
                xStr += "\n       " + "CUSTOMER SIGNATURE".uppercase()
            }

            xStr = xStr + addNextLine()
            xStr = xStr + addNextLine()
        }

        xStr = xStr + addNextLine()
        xStr = xStr + addNextLine()

        setAlignment(PrinterAlignment.AlignToLeft)

        addText(xStr)

        addCutAndFeedPaper(2)
    }

    /**
     * Builds the same sales content as generateReceiptString but as separate sections in a new
     * ReceiptData, which it returns for the caller to lay out. It writes nothing to printStr or
     * printCommand and uses no alignment or font commands; the dash lines still follow printType,
     * so HTML output gets hr tags here too.
     */
    fun generateP4ReceiptString(transType: String, trans: Trans, transDtlList: ArrayList<TransDtl>, payList: ArrayList<Payment>, compInfoList: ArrayList<CompanyInfo>) : ReceiptData {
        var receiptData= ReceiptData();
        // The returned object carries the settings that shaped these sections.
        receiptData.printSetting = printSetting
        var strValue: String

        val todayDate = MyUtils.getTodayDate()

        // compInfoStr collects every company's lines, while compNameStr and compLogoStr are
        // overwritten on each pass, so with several companies they hold the last one. The logo
        // path is set only when the logo setting is on; phone and fax also need a value other than
        // empty or the null text.
        for (compInfo in compInfoList) {
            if (printSetting.isShowCompLogo) {
                receiptData.compLogoStr = compInfo.logo_img_path
            }

            receiptData.compNameStr = compInfo.company_name

            if (compInfo.reg_no.isNotEmpty()) {
                receiptData.compInfoStr += "\n" + "( " + compInfo.reg_no + " )"
            }
            if (printSetting.isShowCompAdd) {
                if (compInfo.address_1.isNotEmpty() && compInfo.address_1 != "null") {
                    receiptData.compInfoStr += "\n" + compInfo.address_1
                }
                if (compInfo.address_2.isNotEmpty() && compInfo.address_2 != "null") {
                    receiptData.compInfoStr += "\n" + compInfo.address_2
                }
                if (compInfo.address_3.isNotEmpty() && compInfo.address_3 != "null") {
                    receiptData.compInfoStr += "\n" + compInfo.address_3
                }
                if (compInfo.address_4.isNotEmpty() && compInfo.address_4 != "null") {
                    receiptData.compInfoStr += "\n" + compInfo.address_4
                }
            }
            if (compInfo.phone.isNotEmpty() && compInfo.phone != "null" && printSetting.isShowCompPhone) {
                receiptData.compInfoStr += "\nPhone : " + compInfo.phone
            }
            if (compInfo.fax.isNotEmpty() && compInfo.fax != "null" && printSetting.isShowCompFax) {
                receiptData.compInfoStr += "\nFax : " + compInfo.fax
            }

            receiptData.compInfoStr += addNextLine()
        }

        receiptData.custInfoStr += "\n" + "( " + trans.cust_code + " )"
        receiptData.custInfoStr += "\n" + trans.cust_name

        if(printSetting.isShowBAddress) {
            if (trans.address1.isNotEmpty()) {
                receiptData.custInfoStr += "\n" + trans.address1
            }
            if (trans.address2.isNotEmpty()) {
                receiptData.custInfoStr += "\n" + trans.address2
            }
            if (trans.address3.isNotEmpty()) {
                receiptData.custInfoStr += "\n" + trans.address3
            }
            if (trans.address4.isNotEmpty()) {
                receiptData.custInfoStr += "\n" + trans.address4
            }

            receiptData.custInfoStr += addNextLine()
        }

        if(printSetting.isShowDAddress) {
            if (trans.d_address1.isNotEmpty()) {
                receiptData.custInfoStr += "\n" + trans.d_address1
            }
            if (trans.d_address2.isNotEmpty()) {
                receiptData.custInfoStr += "\n" + trans.d_address2
            }
            if (trans.d_address3.isNotEmpty()) {
                receiptData.custInfoStr += "\n" + trans.d_address3
            }
            if (trans.d_address4.isNotEmpty()) {
                receiptData.custInfoStr += "\n" + trans.d_address4
            }
        }

        receiptData.custInfoStr += addDashLine()

        // Same title rule as the printed receipt: trans_type 3 and 4 become INVOICE, other types
        // use transType upper-cased.
        if(trans.trans_type == 3 || trans.trans_type == 4)
            receiptData.transTitleStr += "\n" + "Invoice".uppercase()
        else
            receiptData.transTitleStr += "\n" + transType.uppercase()
        receiptData.transTitleStr += addNextLine()

        // The label and the number go into separate fields, unlike the combined line on the
        // printed receipt, and the label reads Order No. for every type.
        receiptData.transNoTitleStr += "\nOrder No.  : "
        receiptData.transNoStr += trans.trans_no
        if (trans.print_count > 0 && printSetting.isShowNoCopy)
            receiptData.transInfoStr += "\nNo. of Copy: " + trans.print_count
        receiptData.transInfoStr += "\nOrder Date : " + trans.created_at
        if (printSetting.isShowPrintedDate)
            receiptData.transInfoStr += "\nPrinted On : " + todayDate
        if(trans.is_cancelled == 1) receiptData.transInfoStr += "\nStatus     : CANCELLED"
        if (trans.remark1.isNotEmpty() ) {
            if( trans.remark1.length <= 35 ){
                receiptData.transInfoStr += "\nRemark     : " + trans.remark1
            } else {
                var tmp1 = trans.remark1.substring(0,35)
                receiptData.transInfoStr += "\nRemark     : " + tmp1
                var tmp2 = trans.remark1.substring(35, trans.remark1.length)
                receiptData.transInfoStr += "\n             " + tmp2
            }
        }
        if (trans.remark2.isNotEmpty() && printSetting.isShowRemark2 ) {
            if( trans.remark2.length <= 35 ){
                receiptData.transInfoStr += "\nRemark 2   : " + trans.remark2
            } else {
                var tmp1 = trans.remark2.substring(0,35)
                receiptData.transInfoStr += "\nRemark 2   : " + tmp1
                var tmp2 = trans.remark2.substring(35, trans.remark2.length)
                receiptData.transInfoStr += "\n             " + tmp2
            }
        }

        receiptData.itemTitleStr += addDashLine()
        receiptData.itemTitleStr += "\nNo Description"
        if (printSetting.receiptSizeType == 0)
            receiptData.itemTitleStr += "\n   Qty    Price    Disc.    Total     Tax"
        else
            receiptData.itemTitleStr += "\n   Qty    Price    Disc.   Total"
        receiptData.itemTitleStr += addDashLine()

        var i = 1
        // Each item adds one entry to itemDescStr and one to itemDtlStr, so the two lists stay the
        // same length and one index pairs a description with its detail block.
        for (transDtl in transDtlList) {
            var strDesc = ""
            var strCode = ""

            if(printSetting.receiptSizeType == 0) {
                if( transDtl.description.length <= 35 ) {
                    strDesc += "\n " + i + " " + transDtl.description
                } else {
                    var tmp1 = transDtl.description.substring(0,35)
                    strDesc += "\n " + i + " " + tmp1
                    var tmp2 = transDtl.description.substring(35, transDtl.description.length)
                    strDesc += "\n " + tmp2
                }
            } else {
                if( transDtl.description.length <= 30 ) {
                    strDesc += "\n " + i + " " + transDtl.description
                } else {
                    var tmp1 = transDtl.description.substring(0,30)
                    strDesc += "\n " + i + " " + tmp1
                    var tmp2 = transDtl.description.substring(30, transDtl.description.length)
                    strDesc += "\n " + tmp2
                }
            }

            if (printSetting.isShowItemCode) {
                strCode += "\n   " + transDtl.stock_code
            }

            if (printSetting.isShowItemRemark1 && transDtl.remark_dtl1.isNotEmpty()) {
                strCode += "\n   " + transDtl.remark_dtl1
            }
            if (printSetting.isShowItemRemark2 && transDtl.remark_dtl2.isNotEmpty()) {
                strCode += "\n   " + transDtl.remark_dtl2
            }
            if (transDtl.barcode.isNotEmpty()) {
                strCode += "\n   " + transDtl.barcode
            }

            // Same row layout as the printed receipt, except the narrow-layout line total takes
            // nine columns here instead of eight.
            strValue = String.format("\n%6." + printSetting.qtyDigitDisplay + "f", transDtl.quantity)
            strCode += strValue
            strValue = String.format("%9." + printSetting.priceDigitDisplay + "f", transDtl.unit_price)
            strCode += strValue
            strValue = String.format("%8.2f", transDtl.disc_total_amt)
            strCode += strValue

            if(printSetting.receiptSizeType == 0) {
                strValue = String.format("%10.2f", transDtl.sub_total)
                strCode += strValue
            } else {
                strValue = String.format("%9.2f", transDtl.sub_total)
                strCode += strValue
            }

            if (printSetting.receiptSizeType == 0) {
                strCode += "     " + transDtl.tax_rate
            }

            if (printSetting.isShowItemUom) {
                strCode += "\n   " + transDtl.uom.padEnd(15)
            }

            if (printSetting.isShowDiscPattern) {
                if(printSetting.isShowItemUom) {
                    strCode += " " + transDtl.disc_pattern
                } else {
                    strCode += "\n   " + "".padEnd(15) + " " + transDtl.disc_pattern
                }
            }

            // Every item detail except the last ends with a blank line, matching the printed
            // receipt's spacing.
            if (transDtlList.size > i) {
                strCode = strCode + addNextLine()
            }
            i++

            receiptData.itemDescStr.add(strDesc)
            receiptData.itemDtlStr.add(strCode)
        }

        receiptData.priceInfoStr += addDashLine()

        if (printSetting.receiptSizeType == 0) {
            strValue = String.format("\nSubtotal      : %s%15.2f", mCurrency, trans.bef_tax_amt)
            receiptData.priceInfoStr += strValue
            if( trans.disc_total_amt > 0.0) {
                strValue = String.format("\nTotal Disc.   : %s%15.2f", mCurrency, -trans.disc_total_amt)
                receiptData.priceInfoStr += strValue
            }
            strValue = String.format("\nTax Amount    : %s%15.2f", mCurrency, trans.tax_amt)
            receiptData.priceInfoStr += strValue
            if( trans.coin_amt > 0.0) {
                strValue = String.format("\nCoin Amount   : %s%15.2f", mCurrency, -trans.coin_amt)
                receiptData.priceInfoStr += strValue
            }
            strValue = String.format("\nRounding      : %s%15.2f", mCurrency, trans.five_cent_adj)
            receiptData.priceInfoStr += strValue

            // The dash line closes the price block, and the total amount goes into totalAmtStr on
            // its own, outside priceInfoStr.
            receiptData.priceInfoStr += addDashLine()

            strValue = String.format("\nTotal Amount  : %s%15.2f", mCurrency, trans.total_amt)
            receiptData.totalAmtStr += strValue
        } else {
            strValue = String.format("\nSubtotal      : %s%14.2f", mCurrency, trans.bef_tax_amt)
            receiptData.priceInfoStr += strValue
            if(trans.disc_total_amt > 0.0) {
                strValue = String.format("\nTotal Disc.   : %s%14.2f", mCurrency, -trans.disc_total_amt)
                receiptData.priceInfoStr += strValue
            }
            strValue = String.format("\nTax Amount    : %s%14.2f", mCurrency, trans.tax_amt)
            receiptData.priceInfoStr += strValue
            if(trans.coin_amt > 0.0) {
                strValue = String.format("\nCoin Amount   : %s%14.2f", mCurrency, -trans.coin_amt)
                receiptData.priceInfoStr += strValue
            }
            strValue = String.format("\nRounding      : %s%14.2f", mCurrency, trans.five_cent_adj)
            receiptData.priceInfoStr += strValue

            receiptData.priceInfoStr += addDashLine()

            strValue = String.format("\nTotal Amount  : %s%14.2f", mCurrency, trans.total_amt)
            receiptData.totalAmtStr += strValue
        }

        receiptData.priceInfoClosingStr += addDashLine()

        // Payment text is split by role across payStartStr, payTitleStr, payRepNoStr, payInfoStr
        // and payAmtStr; each field collects all non-cancelled payments in turn, so with two
        // payments payRepNoStr holds both receipt numbers and payInfoStr both info blocks. The
        // separators still count cancelled entries, as in the printed layout.
        if((trans.trans_type == 3 || trans.trans_type == 4) && trans.is_cancelled == 0) {
            if (payList.size > 0) {
                receiptData.payStartStr += addNextLine()
                receiptData.payStartStr += addDashLine()

                receiptData.payTitleStr += addTitle("Payment")
                receiptData.payTitleStr += addNextLine()

                var x = 1
                for (payHdr in payList) {
                    if(payHdr.is_cancelled == 0) {
                        receiptData.payRepNoStr += "\nReceipt No.        : " + payHdr.trans_no

                        receiptData.payInfoStr += "\nReceipt Type       : " + payHdr.payment_method
                        if (payHdr.journal != "CASH") {
                            if (payHdr.cheque_number.isNotEmpty())
                                receiptData.payInfoStr += "\nRef/Cheque No      : " + payHdr.cheque_number
                            if (payHdr.cheque_date.isNotEmpty())
                                receiptData.payInfoStr += "\nRef/Cheque Date    : " + payHdr.cheque_date
                        }
                        receiptData.payInfoStr += "\nPay to Order No.   : " + payHdr.doc_trans_no
                        receiptData.payInfoStr += addDashLine()
                        strValue = String.format("\nPayment Amount     : %s %.2f", mCurrency, payHdr.total_amt)
                        receiptData.payAmtStr += strValue
                    }

                    if(x != payList.size)
                        receiptData.payAmtStr += addNextLine()

                    x++
                }

                receiptData.payAmtStr += addDashLine()
            }
        }

        // With a signature, seven blank lines, the underline and a caption go into custSignStr;
        // without one, three blank lines go into receiptClosing instead, so only one of the two
        // fields gets content.
        if(printSetting.isShowSignature) {
            receiptData.custSignStr += addNextLine()
            receiptData.custSignStr += addNextLine()
            receiptData.custSignStr += addNextLine()
            receiptData.custSignStr += addNextLine()
            receiptData.custSignStr += addNextLine()
            receiptData.custSignStr += addNextLine()
            receiptData.custSignStr += addNextLine()

            receiptData.custSignStr += addUnderLine()

            if (printSetting.receiptSizeType == 0) {
                receiptData.custSignStr += "\n               CUSTOMER SIGNATURE".uppercase()
            } else
                receiptData.custSignStr += "\n       CUSTOMER SIGNATURE".uppercase()

            receiptData.custSignStr += addNextLine()
            receiptData.custSignStr += addNextLine()
            receiptData.custSignStr += addNextLine()
            receiptData.custSignStr += addNextLine()
            receiptData.custSignStr += addNextLine()
        } else {
            receiptData.receiptClosing += addNextLine()
            receiptData.receiptClosing += addNextLine()
            receiptData.receiptClosing += addNextLine()
        }

        return receiptData
    }

    /**
     * Prints a van stock sheet: a stock-on-hand title, or a draft or final closing title by
     * isOpenStatus, company names, salesman and location, dates, then one numbered block per stock
     * row with opening, sold and remaining quantities. Built in xStr, written once and left
     * without a cut.
     */
    fun generateVanSalesReport(isStockReport: Boolean, isOpenStatus: Boolean, openDate: String, closeDate: String, stkList: ArrayList<Stock>, compInfoList: ArrayList<CompanyInfo>, userCode: String, location: String) {
        var xStr = ""
        val todayDate = MyUtils.getTodayDate()

        xStr += addDashLine()
        xStr += addNextLine()
        if(isStockReport)
            xStr += "\n                  STOCK ONHAND"
        else {
            if(isOpenStatus)
                xStr += "\n                      DRAFT"
            else
                xStr += "\n                    FINAL CLOSING"
        }
        xStr += addNextLine()

        xStr += addDashLine()
        for(compInfo in compInfoList) {
            xStr += "\n" + compInfo.company_name
        }
        xStr += "\nSalesman : " + userCode
        xStr += "\nLocation : " + location
        xStr = xStr + addNextLine()
        xStr += "\nOpen  Date : " + openDate
        // The close date appears only on a final closing report, never on a draft or a
        // stock-on-hand report.
        if(!isOpenStatus) {
            if(!isStockReport) {
                xStr += "\nClose Date : " + closeDate
            }
        }
        xStr += "\nPrint Date : " + todayDate

        xStr += addDashLine()
        xStr += "\nNo Description (Code)"
        xStr += "\n   UOM"
        if(isStockReport)
            xStr += "\n   Open       Sold        Bal    "
        else
            xStr += "\n   Open       Sold        Close    "
        xStr += addDashLine()

        var i = 1
        for (stock in stkList) {
            if( stock.description.length <= 35 ) {
                xStr += "\n " + i + " " + stock.description
            } else {
                var tmp1 = stock.description.substring(0,35)
                xStr += "\n " + i + " " + tmp1
                var tmp2 = stock.description.substring(35, stock.description.length)
                xStr += "\n " + tmp2
            }

            // The stock code follows the description on the same line, so a wrapped description
            // ends with the code after its second part.
            xStr += "(" + stock.stock_code + ")"
            xStr += "\n   " + stock.uom
            xStr += "\n"

            // The first column prints bal_qty with the configured decimals and the third is
            // bal_qty minus sold_qty at two decimals; with qtyDigitDisplay 0, a balance of 10 and
            // 3 sold reads 10, 3.00 and 7.00.
            xStr += String.format("%8."+printSetting.qtyDigitDisplay+"f", stock.bal_qty)
            xStr += String.format("%11.2f", stock.sold_qty)
            xStr += String.format("%12.2f", stock.bal_qty - stock.sold_qty)

            if (stkList.size > i) {
                xStr += addNextLine()
            }
            i++
        }

        xStr += addDashLine()

        xStr = xStr + addNextLine()
        xStr = xStr + addNextLine()

        setAlignment(PrinterAlignment.AlignToLeft)

        addText(xStr)
    }

    /**
     * Prints the day-end sales summary directly through addText: cash sales by payment method,
     * credit sales, credit notes, total sales, outstanding payment collection, a collection
     * summary per payment method and an unapplied collection summary. Aggregates arrive as Payment
     * rows, and dailyEndSales rows are identified by their description text. No cut is added.
     */
    fun generateDailyEndSalesReport(dailyEndSales: ArrayList<Payment>, tolCashSales: ArrayList<Payment>, tolIVCollected: ArrayList<Payment>, outPayCollectionList: ArrayList<Payment>, compName: String, agentCode: String, dateFilter: String) {
        // Labels are padded to 30 characters on the wide layout and 20 on the narrow one before
        // the colon and amount.
        val stringSizeLimit:Int = if(printSetting.receiptSizeType == 0) {
            30
        } else {
            20
        }

        val todayDate = MyUtils.getTodayDate()

        var tolCreditCollectionList = ArrayList<Payment>()

        var tolCashSalesTransaction = 0
        // For these rows print_count carries a transaction count, so the sum is the number of cash
        // sale transactions.
        for(payment in tolCashSales) {
            tolCashSalesTransaction += payment.print_count
        }
        var totalCashSalesDraft = 0.0
        var totalCashSalesCancel = 0.0
        var totalCreditSales = 0.0
        var totalCreditNote = 0.0
        var totalCreditNoteDraft = 0.0
        var totalCreditSalesDraft = 0.0
        var totalCreditSalesCancel = 0.0
        var totalCreditSalesToPrint = 0
        var totalCreditNoteToPrint = 0
        // Each dailyEndSales row is picked out by a fixed description key and its total_amt or
        // print_count copied into a local total; unknown keys are ignored and a repeated key keeps
        // its last value.
        for(payment in dailyEndSales) {
            when (payment.description) {
                "tolCashSalesDraft" -> {
                    totalCashSalesDraft = payment.total_amt
                }
                "tolIVOut" -> {
                    payment.total_amt
                }
                "tolIVCancel" -> {
                    totalCreditSalesCancel = payment.total_amt
                }
                "tolCN" -> {
                    totalCreditNote = payment.total_amt
                }
                "tolCashSalesCancel" -> {
                    totalCashSalesCancel = payment.total_amt
                }
                "tolCNDraft" -> {
                    totalCreditNoteDraft = payment.total_amt
                }
                "tolCNTrans" -> {
                    totalCreditNoteToPrint = payment.print_count
                }
                "tolIVDraft" -> {
                    totalCreditSalesDraft = payment.total_amt
                }
                "tolIVSales" -> {
                    totalCreditSales = payment.total_amt
                }
                "tolIVTrans" -> {
                    totalCreditSalesToPrint = payment.print_count
                }
            }
        }

        addText(addDashLine())
        addText(addNextLine())

        if(printSetting.receiptSizeType == 0)
            addText("             " + "Daily End Sales Report")
        else
            addText("     " + "Daily End Sales Report")

        addText(addDashLine())
        addText(addNextLine())

        addText(compName)
        addText(addNextLine())
        addText("Salesman : " + agentCode)
        addText(addNextLine())
        addText("Date : " + dateFilter)
        addText(addNextLine())
        addText("Printed Date : " + todayDate)

        addText(addNextLine())
        addText(addNextLine())
        addText("CASH SALES")
        addText(addDashLine())
        addText(addNextLine())
        if(printSetting.receiptSizeType == 0)
            addText("Total Transaction            : " + tolCashSalesTransaction)
        else
            addText("Total Transaction  : " + tolCashSalesTransaction)
        addText(addNextLine())

        var tmpTolCashSales = 0.0
        if(tolCashSales.size > 0) {
            for(payment in tolCashSales) {
                dailySalestringFormat(stringSizeLimit, payment.payment_method, payment.total_amt)

                addText(addNextLine())
                tmpTolCashSales += payment.total_amt
            }
        }
        // The cash total prints even when there are no cash-sale rows, then as 0.00.
        dailySalestringFormat(stringSizeLimit, "Total", tmpTolCashSales)

        // The draft and cancelled lines, and the dash line before them, appear only when one of
        // those totals is above zero.
        if(totalCashSalesDraft > 0.0 || totalCashSalesCancel > 0.0) {
            addText(addDashLine())
            addText(addNextLine())
            if(totalCashSalesDraft > 0.0) {
                dailySalestringFormat(stringSizeLimit, "Draft Transaction", totalCashSalesDraft)
                addText(addNextLine())
            }
            if(totalCashSalesCancel > 0.0) {
                dailySalestringFormat(stringSizeLimit, "Cancel Transaction", totalCashSalesCancel)
                addText(addNextLine())
            }
        }

        addText(addNextLine())
        addText(addNextLine())
        addText("CREDIT SALES")
        addText(addDashLine())
        addText(addNextLine())
        if(printSetting.receiptSizeType == 0)
            addText("Total Transaction            : " + totalCreditSalesToPrint)
        else
            addText("Total Transaction  : " + totalCreditSalesToPrint)
        addText(addNextLine())
        dailySalestringFormat(stringSizeLimit, "Total", totalCreditSales)
        if(totalCreditSalesDraft > 0.0 || totalCreditSalesCancel > 0.0) {
            addText(addDashLine())
            addText(addNextLine())
            if(totalCreditSalesDraft > 0.0) {
                dailySalestringFormat(stringSizeLimit, "Draft Transaction", totalCreditSalesDraft)
                addText(addNextLine())
            }
            if(totalCreditSalesCancel > 0.0) {
                dailySalestringFormat(stringSizeLimit, "Cancel Transaction", totalCreditSalesCancel)
                addText(addNextLine())
            }
        }

        addText(addNextLine())
        addText(addNextLine())
        addText("CREDIT NOTE")
        addText(addDashLine())
        addText(addNextLine())
        if(printSetting.receiptSizeType == 0)
            addText("Total Transaction            : " + totalCreditNoteToPrint)
        else
            addText("Total Transaction  : " + totalCreditNoteToPrint)
        addText(addNextLine())
        dailySalestringFormat(stringSizeLimit, "Total", totalCreditNote)
        addText(addNextLine())
        if(totalCreditNoteDraft > 0.0) {
            addText(addDashLine())
            addText(addNextLine())
            dailySalestringFormat(stringSizeLimit, "Draft Transaction", totalCreditNoteDraft)
            addText(addNextLine())
        }

        addText(addDashLine())
        addText(addNextLine())
        // TOTAL SALES adds the cash sales summed above and the credit sales total; credit note
        // amounts are not part of this sum.
        dailySalestringFormat(stringSizeLimit, "TOTAL SALES", tmpTolCashSales + totalCreditSales)
        addText(addDashLine())
        addText(addNextLine())
        addText(addNextLine())
        addText(addNextLine())

        // Outstanding collections print only when rows exist, one line per payment method, then
        // their total.
        if(outPayCollectionList.size > 0) {
            addText(addDashLine())
            addText(addNextLine())
            addText("Outstanding Payment Collection")
            addText(addDashLine())
            addText(addNextLine())
            var tmpTolOutPayment = 0.0
            for(payment in outPayCollectionList) {
                dailySalestringFormat(stringSizeLimit, payment.payment_method, payment.total_amt)

                addText(addNextLine())
                tmpTolOutPayment += payment.total_amt
            }
            dailySalestringFormat(stringSizeLimit, "Total", tmpTolOutPayment)
            addText(addNextLine())
            addText(addNextLine())
        }

        addText("Collection Summary")
        addText(addDashLine())
        addText(addNextLine())
        var tmpTolCollection = 0.0
        // When cash-sale rows exist, each one's amount is increased by every invoice collection
        // with the same payment_method, and their unapplied amounts are summed per method.
        // Example: cash sales by CASH of 100 and an invoice collection by CASH of 40 with 5
        // unapplied give a CASH line of 140 and an unapplied entry of 5.
        if(tolCashSales.size > 0) {
            for (payment in tolCashSales) {

                var collectAmt = 0.0
                collectAmt += payment.total_amt
                var unappliedAmt = 0.0

                if(tolIVCollected.size > 0) {
                    for (payment2 in tolIVCollected) {
                        if (payment2.payment_method == payment.payment_method) {
                            collectAmt += payment2.total_amt
                            unappliedAmt += payment2.unapplied_amt
                        }
                    }
                }

                if(unappliedAmt > 0.0) {
                    var payment3 =  Payment()
                    payment3.payment_method = payment.payment_method
                    payment3.total_amt = unappliedAmt

                    tolCreditCollectionList.add(payment3)
                }

                dailySalestringFormat(stringSizeLimit, payment.payment_method, collectAmt)

                addText(addNextLine())

                tmpTolCollection += collectAmt
            }
        } else {
            // With no cash-sale rows, each invoice collection prints as its own line at its total,
            // so the same method can appear more than once.
            if(tolIVCollected.size > 0) {
                for (payment2 in tolIVCollected) {
                    var tmpTotalAmt = 0.0
                    tmpTotalAmt = payment2.total_amt
                    var tmpUnappliedAmt = 0.0
                    tmpUnappliedAmt = payment2.unapplied_amt

                    if(tmpUnappliedAmt > 0.0) {
                        var payment3 =  Payment()
                        payment3.payment_method = payment2.payment_method
                        payment3.total_amt = tmpUnappliedAmt

                        tolCreditCollectionList.add(payment3)
                    }

                    dailySalestringFormat(stringSizeLimit, payment2.payment_method, tmpTotalAmt)

                    addText(addNextLine())

                    tmpTolCollection += tmpTotalAmt
                }
            }
        }

        dailySalestringFormat(stringSizeLimit, "Total", tmpTolCollection)

        addText(addNextLine())
        addText(addNextLine())
        addText(addNextLine())

        // The unapplied summary prints only when some method had an unapplied amount above zero.
        if(tolCreditCollectionList.size > 0) {
            addText("Unapplied Collection Summary")
            addText(addDashLine())
            addText(addNextLine())
            var tmpTolUnappliedCollection = 0.0
            for(payment4 in tolCreditCollectionList) {
                dailySalestringFormat(stringSizeLimit, payment4.payment_method, payment4.total_amt)
                addText(addNextLine())
                tmpTolUnappliedCollection += payment4.total_amt
            }
            dailySalestringFormat(stringSizeLimit, "Total", tmpTolUnappliedCollection)
            addText(addNextLine())
            addText(addNextLine())
            addText(addNextLine())
        }
    }

    /**
     * Prints the day-end stock sheet: each stock row shows its numbered description, code and sold
     * quantity with UOM, under a section heading chosen by stock_type. The headings and numbering
     * assume the rows arrive grouped by type, and types with no rows get a notice line at the end.
     */
    fun generateDailyEndStockReport(dailyEndStkList: ArrayList<Stock>, compName: String, agentCode: String, dateFilter: String) {
        val todayDate = MyUtils.getTodayDate()

        addText(addDashLine())
        addText(addNextLine())

        if(printSetting.receiptSizeType == 0)
            addText("            " + "Daily End Stock Report")
        else
            addText("     " + "Daily End Stock Report")

        addText(addDashLine())
        addText(addNextLine())

        addText(compName)
        addText(addNextLine())
        addText("Salesman : " + agentCode)
        addText(addNextLine())
        addText("Date : " + dateFilter)
        addText(addNextLine())
        addText("Printed Date : " + todayDate)

        addText(addNextLine())
        addText(addNextLine())

        var tolStk1Count = 0
        var tolStk2Count = 0
        var tolStk3Count = 0

        var i = 1
        for (stock in dailyEndStkList) {
           // stock_type 3 opens CREDIT SALES, 4 CASH SALES and 5 CREDIT NOTE; each heading prints
           // once, on the first row of its type, and resets the item number to 1. Rows of any
           // other type get no heading and keep counting from the previous number.
           when(stock.stock_type){
                "3" -> {
                    if(tolStk2Count <= 0) {
                        addText(addNextLine())
                        addText(addNextLine())
                        addText("CREDIT SALES")
                        addText(addDashLine())
                        tolStk2Count++
                        i = 1
                    }
                }
                "4" -> {
                    if(tolStk1Count <= 0) {
                        addText(addNextLine())
                        addText(addNextLine())
                        addText("CASH SALES")
                        addText(addDashLine())
                        tolStk1Count++
                        i = 1
                    }
                }
                "5" -> {
                    if(tolStk3Count <= 0) {
                        addText(addNextLine())
                        addText(addNextLine())
                        addText("CREDIT NOTE")
                        addText(addDashLine())
                        tolStk3Count++
                        i = 1
                    }
                }
            }

            // Descriptions split once at 40 characters on the wide layout and 28 on the narrow
            // one.
            if(printSetting.receiptSizeType == 0) {
                if( stock.description.length <= 40 ) {
                    addText("\n" + i + ". " + stock.description)
                } else {
                    var tmp1 = stock.description.substring(0,40)
                    addText("\n" + i + ". " + tmp1)
                    var tmp2 = stock.description.substring(40, stock.description.length)
                    addText("\n" + tmp2)
                }
            } else {
                if( stock.description.length <= 28 ) {
                    addText("\n" + i + ". " + stock.description)
                } else {
                    var tmp1 = stock.description.substring(0,28)
                    addText("\n" + i + ". " + tmp1)
                    var tmp2 = stock.description.substring(28, stock.description.length)
                    addText("\n" + tmp2)
                }
            }

            addText(addNextLine())
            addText("Code : " + stock.stock_code)

            addText(addNextLine())
            // sold_qty is joined into the string with its default text form, not a fixed number of
            // decimals.
            addText("Sold : " + stock.sold_qty + " " + stock.uom)

            addText(addNextLine())
            addText(addNextLine())

            i++
        }
        // The counters stay at zero for types never seen, so each missing section gets its own
        // notice after the list.
        if(tolStk2Count <= 0) {
            addText("No credit sales transaction")
            addText(addNextLine())
        }
        if(tolStk1Count <= 0) {
            addText("No cash sales transaction")
            addText(addNextLine())
        }
        if(tolStk3Count <= 0) {
            addText("No credit note transaction")
            addText(addNextLine())
        }
    }

    /**
     * Printer command buffer filled by addText, the font calls and the alignment and cut helpers;
     * lateinit, so it exists only after initPrint.
     */
    lateinit var printCommand: EscCommand

    /**
     * Must run before any generate method except generateP4ReceiptString: it clears the text copy
     * and starts a new command buffer whose first command initialises the printer, so the previous
     * document is discarded.
     */
    fun initPrint() {
        printStr = ""
        printCommand = EscCommand()

        printCommand.addInitializePrinter()
    }

    /**
     * Reads the saved printer settings from the MyPref shared preferences through ConfigureManager
     * and replaces printSetting; call it before generating so the layout matches the saved
     * choices.
     */
    fun getPrinterSetting() {
        var configureManager = ConfigureManager(ctx)
        configureManager.loadPrinterSettingSharedPref(ctx, ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE))
        printSetting = configureManager.printerSetting
    }

    /**
     * Every piece of receipt text goes through here, so printStr and printCommand receive the same
     * text in the same order; the parameter named ctx is the text, not a Context.
     */
    private fun addText(ctx: String) {
        printStr = printStr + ctx
        printCommand.addText(ctx)
    }

    // mode 1 selects font A, mode 2 selects font B
    private fun setPrintMode(mode: Int) {
        if(mode == 1) {
            if(printSetting.receiptTextSizeType == 0) {
                printCommand.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
            } else {
                printCommand.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
            }
        }
        else if(mode == 2) {
            if(printSetting.receiptTextSizeType == 0) {
                printCommand.addSelectPrintModes(EscCommand.FONT.FONTB, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
            } else {
                printCommand.addSelectPrintModes(EscCommand.FONT.FONTB, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
            }
        }
    }

    private fun setBold() {
        var cmd = byteArrayOf(0x1B, 0x21, 0x00)
        cmd[2] = cmd[2] or 0x08
        printCommand.addUserCommand(cmd)
    }

    /**
     * Adds a justification command that applies to the text after it; printStr gets nothing, so
     * alignment exists only in the printer output.
     */
    private fun setAlignment(alig: PrinterAlignment) {
        if(alig == PrinterAlignment.AlignToLeft) {
            printCommand.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        }
        else if(alig == PrinterAlignment.AlignToCenter) {
            printCommand.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
        }
        else if(alig == PrinterAlignment.AlignToRight) {
            printCommand.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT)
        }
    }

    private fun setPrintCount(value: Int) {
        printCommand.addUserCommand(byteArrayOf(0x1D, 0x72, 0x01))
    }

    /**
     * Counts UTF-16 characters, the same value as length.
     */
    private fun charLength(str: String): Int {
        return str.count()
    }

    /**
     * Prints one label, colon and amount row padded so the colon falls in a fixed column. With
     * stringSize 30 and the label Total, the colon is right-aligned in 25 columns after the
     * 5-letter label, landing in column 30, then the currency right-aligned in 2 and the amount in
     * 9. A label one short of stringSize gets a single space before the colon, and a longer one is
     * cut to stringSize - 2 characters.
     */
    private fun dailySalestringFormat(stringSize: Int, str1: String, amt: Double) {
        var tmpCharLength = charLength(str1)

        if(tmpCharLength < stringSize - 1) {
            addText(String.format(str1 + "%" + (stringSize - tmpCharLength) + "s %2s%9.2f", ":", mCurrency, amt))
        } else if(tmpCharLength == stringSize - 1) {
            addText(String.format(str1 + " %s %2s%9.2f", ":", mCurrency, amt))
        } else {
            var tmp1 = str1.substring(0,stringSize - 2)
            addText(String.format(tmp1 + " %s %2s%9.2f", ":", mCurrency, amt))
        }
    }

    /**
     * Passes the feed value straight to the command buffer's cut-and-feed command.
     */
    private fun addCutAndFeedPaper(feed: Byte) {
        printCommand.addCutAndFeedPaper(feed)
    }

    /**
     * Spaces become &nbsp; so the monospace columns keep their padding, since HTML would collapse
     * runs of spaces to one. The markup this class inserts (<span>, </span>, <hr>) has no
     * attributes and so no spaces, which is why it survives this replace. A tag with attributes
     * would have its spaces turned into &nbsp; as well. Newlines become <br> afterwards.
     */
    fun receiptToHtml(body: String): String {
        var receiptContentBuilder = body
        receiptContentBuilder = receiptContentBuilder.replace(" ", "&nbsp;")
        receiptContentBuilder = receiptContentBuilder.replace("\n", "<br>")

        var resultHtmlContentBuilder: String
        // The wide layout uses a 412-pixel box with 16-pixel text and the narrow one 222 pixels
        // with 11; the larger text setting enlarges only span text, which is where descriptions
        // and remarks go in HTML output.
        if(printSetting.receiptSizeType == 0) {
            resultHtmlContentBuilder = "<!DOCTYPE html><html>"
            resultHtmlContentBuilder += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                    "<head><style>" +
                    "  div {width: 412px;font-family: monospace;text-align: left;font-size: 16px;overflow-wrap: break-word;}" +
                    if(printSetting.receiptTextSizeType == 0) {
                        "span{width: 100%;font-size: 16px;overflow-wrap: break-word;}"
                    } else {
                        "span{width: 100%;font-size: 20px;overflow-wrap: break-word;}"
                    } +
                    "hr{ border: 1px solid black;display: inline-block;width:100%}" +
                    "</style></head>"
        } else {
            resultHtmlContentBuilder = "<!DOCTYPE html><html>"
            resultHtmlContentBuilder += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                    "<head><style>" +
                    "  div {width: 222px;font-family: monospace;text-align: left;font-size: 11px;overflow-wrap: break-word;}" +
                    if(printSetting.receiptTextSizeType == 0) {
                        "span{width: 100%;font-size: 11px;overflow-wrap: break-word;}"
                    } else {
                        "span{width: 100%;font-size: 14px;overflow-wrap: break-word;}"
                    } +
                    "hr{ border: 1px solid black;display: inline-block;width:100%}" +
                    "</style></head>"
        }

        // The whole receipt is wrapped in one strong element, so all of it renders bold.
        resultHtmlContentBuilder += "<body><div><strong> " + receiptContentBuilder + " </strong></div></body></html>"

        return resultHtmlContentBuilder
    }

    /**
     * Pads a title with leading spaces to centre it by hand: the wide layout uses a different
     * indent for plain and HTML output, the narrow one a single indent.
     */
    private fun addTitle(str: String) : String {
        var tmpStr = ""
        if(printSetting.receiptSizeType == 0) {
            if(printSetting.printType == 0) {
                tmpStr += "\n                    " + str
            } else {
                tmpStr += "\n                 " + str
            }
        } else {
            tmpStr += "\n            " + str
        }

        return tmpStr
    }

    /**
     * Report titles get their own indent per width, used by the summary reports.
     */
    private fun addTitleForReport(str: String) : String {
        var tmpStr = ""
        if(printSetting.receiptSizeType == 0) {
            tmpStr += "\n           " + str
        } else {
            tmpStr += "\n     " + str
        }

        return tmpStr
    }

    /**
     * Payment receipt titles get their own indent per width; like the other helpers it only
     * returns text and leaves the buffers alone, so the caller decides where it goes.
     */
    private fun addTitleForPayment(str: String) : String {
        var tmpStr = ""
        if(printSetting.receiptSizeType == 0) {
            tmpStr += "\n                " + str
        } else {
            tmpStr += "\n       " + str
        }

        return tmpStr
    }

    /**
     * Returns a newline and a separator: dashes sized to the layout width for printType 0, or an
     * hr tag for any other printType, whose width comes from the HTML stylesheet.
     */
    private fun addDashLine() : String {
        var tmpStr = ""
        if(printSetting.printType == 0) {
            if(printSetting.receiptSizeType == 0) {
                tmpStr += "\n" + "------------------------------------------------"
            } else {
                tmpStr += "\n" + "--------------------------------"
            }
        } else {
            tmpStr += "\n" + "<hr>"
        }

        return tmpStr
    }

    /**
     * Unlike addDashLine there is no leading newline, and the HTML case still returns underscores,
     * only a shorter run on the wide layout.
     */
    private fun addUnderLine() : String {
        var tmpStr = ""
        if(printSetting.receiptSizeType == 0) {
            if(printSetting.printType == 0) {
                tmpStr += "________________________________________________"
            } else {
                tmpStr += "__________________________________________"
            }
        } else {
            tmpStr += "________________________________"
        }

        return tmpStr
    }

    private fun setMiddle(str: String) : String {
        val maxSize = 32
        val cLen = str.length
        val con = (maxSize - cLen) / 2

        var tmp = ""
        tmp += "\n"
        for (x in 0..con) {
            if (con >= 0)
                tmp += " "
        }

        tmp += str

        return tmp
    }

    /**
     * Returns a single newline, so each call adds one line break when passed to addText or
     * appended to a report string.
     */
    private fun addNextLine() : String {
        var tmp = ""
        tmp += "\n"

        return tmp
    }

    /**
     * Alignment choices mapped to the printer's justification commands by setAlignment.
     */
    enum class PrinterAlignment {
        AlignToLeft,
        AlignToCenter,
        AlignToRight
    }

    /**
     * Holds the one shared ReceiptManager.
     */
    companion object {
        private var instance: ReceiptManager? = null

        /**
         * Synchronized so two threads asking at once cannot create two instances; the application
         * context is kept, so an Activity passed in is not held by the singleton, and later calls
         * ignore their ctx argument.
         */
        @Synchronized
        fun getInstance(ctx: Context): ReceiptManager {
            if (this.instance == null) {
                this.instance = ReceiptManager(ctx.applicationContext)
            }
            return this.instance!!
        }
    }
}
