/*
 * Builds printer command byte streams from a ReceiptData in two layouts: a sales transaction
 * receipt and a payment receipt. Each public builder creates a new EscCommand and initialises the
 * printer. It then appends justification, emphasis, print-mode, text and optional logo commands in
 * the order they should print. Finally it cuts the paper, re-initialises the printer and returns
 * the collected bytes. Both builders read printSetting with a non-null assertion, so a ReceiptData
 * without print settings throws before any bytes are produced. No state is kept between calls, and
 * both builders share logo drawing through drawCompLogo.
 */
package com.galletix.thundersales.views.tab.order.summary.printer.view.printer4

import android.content.Context
import android.graphics.BitmapFactory
import com.gprinter.command.EscCommand
import com.galletix.thundersales.R
import com.galletix.thundersales.models.ReceiptData
import com.galletix.thundersales.utils.MyUtils
import java.io.File
import java.util.Vector

class PrintContent {

    /**
     * Returns a separator that starts with a newline so it always begins on its own line; size
     * type 0 gives the longer run of dashes, and every other value, including unexpected ones,
     * gives the shorter run.
     */
    private fun dashLine(receiptSizeType: Int) : String {
        return if (receiptSizeType == 0) "\n------------------------------------------------" else "\n--------------------------------"
    }

    private fun nextLine() : String {
        return "\n"
    }

    /**
     * Loads the logo from a Pictures folder under the app's external cache directory and appends
     * it to the given command at a width chosen by size type.
     */
    fun drawCompLogo(ctx: Context, esc: EscCommand, compLogoPath: String, compLogoSizeType: Int) {
        // externalCacheDir is null when shared storage is unavailable, and the non-null assertion
        // then throws instead of skipping the logo.
        val imgpath = File(ctx.externalCacheDir!!.absolutePath + "/Pictures/" + compLogoPath).toString()
        val bitmap = BitmapFactory.decodeFile(imgpath)
        // Size type 0 draws at 200, 1 at 350, and any other value, such as 2 or -1, falls through
        // to 500.
        when(compLogoSizeType) {
            0 -> esc.drawJpgImage(bitmap, 200)
            1 -> esc.drawJpgImage(bitmap, 350)
            else -> esc.drawJpgImage(bitmap, 500)
        }
    }

    /**
     * Lays out a sales receipt top to bottom: logo, company, customer, transaction, item lines,
     * prices, an optional payment block, an optional signature and the closing text. Most sections
     * are pre-formatted strings from ReceiptData printed as they are.
     */
    fun receipt(ctx: Context, receiptData: ReceiptData): Vector<Byte> {
        val command = EscCommand()
        command.addInitializePrinter()

        // The opening alignment depends on receipt size: type 0 centres the header, and every
        // other size left-aligns it.
        command.addSelectJustification(
            if (receiptData.printSetting!!.receiptSizeType == 0) {
                EscCommand.JUSTIFICATION.CENTER
            } else {
                EscCommand.JUSTIFICATION.LEFT
            }
        )

        // The logo is drawn only when a path string is present, so an empty compLogoStr never
        // touches the cache directory.
        if (receiptData.compLogoStr.isNotEmpty()) {
            drawCompLogo(ctx, command, receiptData.compLogoStr, receiptData.printSetting!!.receiptCompLogoSizeType)
        }

        // Emphasis is switched off right after the company name so it does not carry into the
        // following company info.
        command.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.ON)
        command.addText(receiptData.compNameStr)
        command.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.OFF)

        command.addText(receiptData.compInfoStr)

        command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        command.addText(receiptData.custInfoStr)

        command.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
        // Two style flags are turned on for the title and then all flags are reset to OFF, so the
        // styling covers only transTitleStr; the same pairing wraps transNoStr below.
        command.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
        command.addText(receiptData.transTitleStr)
        command.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);

        command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        command.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.ON)
        command.addText(receiptData.transNoTitleStr)
        command.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.OFF)
        command.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
        command.addText(receiptData.transNoStr)
        command.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);

        command.addText(receiptData.transInfoStr)

        command.addText(receiptData.itemTitleStr)

        // itemDescStr and itemDtlStr are read with the same index, so itemDtlStr must be at least
        // as long as itemDescStr or the loop throws; an empty itemDescStr prints no item lines.
        val loopCount = receiptData.itemDescStr.size
        for (i in 0 until loopCount) {
            // With text size type 1, each description is printed with one extra style flag and
            // reset before its detail line, so only the description is styled.
            if (receiptData.printSetting!!.receiptTextSizeType == 1) {
                command.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
            }
            command.addText(receiptData.itemDescStr[i])
            if (receiptData.printSetting!!.receiptTextSizeType == 1) {
                command.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
            }
            command.addText(receiptData.itemDtlStr[i])
        }

        command.addText(receiptData.priceInfoStr)

        command.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.ON)
        command.addText(receiptData.totalAmtStr)
        command.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.OFF)

        command.addText(receiptData.priceInfoClosingStr)

        // The whole payment block, including its title and closing, is printed only when
        // payInfoStr is non-empty, even if the other pay strings hold text.
        if (receiptData.payInfoStr.isNotEmpty()) {
            command.addText(receiptData.payStartStr)

            command.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.ON)
            command.addText(receiptData.payTitleStr)
            command.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.OFF)

            command.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.ON)
            command.addText(receiptData.payRepNoStr)
            command.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.OFF)

            command.addText(receiptData.payInfoStr)

            command.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.ON)
            command.addText(receiptData.payAmtStr)
            command.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.OFF)

            command.addText(receiptData.payClosingStr)
        }

        if (receiptData.custSignStr.isNotEmpty()) {
            command.addText(receiptData.custSignStr)
        }

        command.addText(receiptData.receiptClosing)

        // The printer is re-initialised after the cut so the next job does not inherit
        // justification or style settings from this one.
        command.addCutAndFeedPaper(2)
        command.addInitializePrinter()
        return command.command
    }

    fun payReceipt(ctx: Context, receiptData: ReceiptData): Vector<Byte> {
        // The print time is captured once at the start, so the Printed On line shows the moment
        // building began.
        val todayDate: String = MyUtils.getTodayDate()
        val command = EscCommand()
        command.addInitializePrinter()

        if (receiptData.printSetting!!.isShowPayCompLogo) {
            // Only the first company that has a logo is drawn
            run loop@ {
                receiptData.companyInfoList.forEach { comp ->
                    if (comp.logo_img_path.isNotEmpty()) {
                        // Centring is set only when a logo is found; otherwise alignment stays at
                        // the state left by the initialise command until it is set after the first
                        // dash line.
                        command.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
                        drawCompLogo(ctx, command, comp.logo_img_path, receiptData.printSetting!!.receiptCompLogoSizeType)
                        return@loop
                    }
                }
            }
        }

        command.addText(dashLine(receiptData.printSetting!!.receiptSizeType))
        command.addText(nextLine())
        command.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)

        // A cancelled payment always prints the void title, whatever the temporary-receipt
        // setting; the temporary title applies only to payments that are not cancelled.
        if (receiptData.paymentHdr.is_cancelled == 1) {
            command.addText(ctx.getString(R.string.txt_void_receipt))
        } else if (receiptData.printSetting!!.isShowPayTempReceipt) {
            command.addText(ctx.getString(R.string.txt_temp_receipt))
        } else {
            command.addText(ctx.getString(R.string.txt_off_receipt))
        }

        command.addText(dashLine(receiptData.printSetting!!.receiptSizeType))

        command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)

        receiptData.companyInfoList.forEach { comp ->
            command.addText("\n" + comp.company_name)
            command.addText("\n( " + comp.reg_no + " )")

            // Address lines are skipped when they are empty or hold the literal text "null", so a
            // field stored as that string does not print.
            if (comp.address_1.isNotEmpty() && comp.address_1 != "null") {
                command.addText("\n" + comp.address_1)
            }

            if (comp.address_2.isNotEmpty() && comp.address_2 != "null") {
                command.addText("\n" + comp.address_2)
            }

            if (comp.address_3.isNotEmpty() && comp.address_3 != "null") {
                command.addText("\n" + comp.address_3)
            }

            if (comp.address_4.isNotEmpty() && comp.address_4 != "null") {
                command.addText("\n" + comp.address_4)
            }

            if (receiptData.printSetting!!.isShowPayPhoneNum) {
                command.addText("\nPhone  : " + comp.phone)
            }

            if (receiptData.printSetting!!.isShowPayFaxNum) {
                command.addText("\nFax    : " + comp.fax)
            }

            command.addText(nextLine())
        }

        command.addText(nextLine())
        command.addText("Received From :")
        command.addText("\n( " + receiptData.paymentHdr.cust_code + " )")
        command.addText("\n" + receiptData.paymentHdr.cust_name)

        if (receiptData.printSetting!!.isShowPayCustAddress) {
            // Only the first customer's address is printed
            run loop@ {
                // Empty address fields are skipped, and an empty customerInfoList prints no
                // address lines at all.
                receiptData.customerInfoList.forEach { cust ->
                    if (cust.address1.isNotEmpty()) {
                        command.addText("\n" + cust.address1)
                    }

                    if (cust.address2.isNotEmpty()) {
                        command.addText("\n" + cust.address2)
                    }

                    if (cust.address3.isNotEmpty()) {
                        command.addText("\n" + cust.address3)
                    }

                    if (cust.address4.isNotEmpty()) {
                        command.addText("\n" + cust.address4)
                    }

                    return@loop
                }
            }
        }

        command.addText(nextLine())

        // The copy count prints only when it is above zero and the setting is enabled, so a first
        // print with count 0 shows no copy line.
        if (receiptData.paymentHdr.print_count > 0 && receiptData.printSetting!!.isShowNoCopy) {
            command.addText("\nNo. of Copy : " + receiptData.paymentHdr.print_count)
        }
        command.addText("\nDate       : " + receiptData.paymentHdr.created_at)
        command.addText("\nPrinted On : " + todayDate)

        if (receiptData.paymentHdr.description.isNotEmpty()) {
            command.addText("\nDescription : " + receiptData.paymentHdr.description)
        }

        if (receiptData.paymentHdr.remark1.isNotEmpty()) {
            command.addText("\nRemark      : " + receiptData.paymentHdr.remark1)
        }

        command.addText(dashLine(receiptData.printSetting!!.receiptSizeType))

        if (receiptData.printSetting!!.isShowPayDtlHeader) {
            command.addText(nextLine())
            command.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
            command.addText("PAYMENT DETAILS")
            command.addText(dashLine(receiptData.printSetting!!.receiptSizeType))
        }

        command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        command.addText("\nReceipt No.      : " + receiptData.paymentHdr.trans_no)
        command.addText("\nPayment Type     : " + receiptData.paymentHdr.payment_method)

        // The journal is compared in upper case, so "cash", "Cash" and "CASH" all skip the cheque
        // reference lines; any other journal prints both lines, even when they are empty.
        if (receiptData.paymentHdr.journal.uppercase() != "CASH") {
            command.addText("\nRef/Cheque No.   : " + receiptData.paymentHdr.cheque_number)
            command.addText("\nRef/Cheque Date  : " + receiptData.paymentHdr.cheque_date)
        }
        command.addText(nextLine())

        // Amounts use two decimals in the device's default locale, so 12.5 prints as 12.50 in an
        // English locale.
        val totalPayAmt: String = String.format("%.2f", receiptData.paymentHdr.total_amt)
        command.addText("\nTotal Amount     : $totalPayAmt")

        val unappliedAmount: String = String.format("%.2f", receiptData.paymentHdr.unapplied_amt)
        command.addText("\nUnapplied Amount : $unappliedAmount")

        command.addText(dashLine(receiptData.printSetting!!.receiptSizeType))

        // A blank line is added before every invoice entry except the first, so entries are
        // separated without a leading gap.
        receiptData.paymentDtlList.forEachIndexed { i, payDtl ->
            if (i > 0) command.addText(nextLine())
            command.addText("\nInvoice No.      : " + payDtl.ko_trans_no)
            val payInvAmt: String = String.format("%.2f", payDtl.ko_pay_amt)
            command.addText("\nPayment Amount   : $payInvAmt")
        }

        command.addText(nextLine())
        command.addText(nextLine())

        command.addText(nextLine())

        // The signature block adds spacing above a dash line, centres the label, leaves four blank
        // lines for signing and then restores left alignment.
        if (receiptData.printSetting!!.isShowPayCustSignature) {
            command.addText(nextLine())
            command.addText(nextLine())
            command.addText(dashLine(receiptData.printSetting!!.receiptSizeType))

            command.addSelectJustification(EscCommand.JUSTIFICATION.CENTER)
            command.addText("CUSTOMER SIGNATURE".uppercase())

            command.addText(nextLine())
            command.addText(nextLine())
            command.addText(nextLine())
            command.addText(nextLine())
            command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        }

        // As in receipt, the paper is cut and the printer re-initialised before the byte vector is
        // returned.
        command.addCutAndFeedPaper(2)
        command.addInitializePrinter()
        return command.command
    }
}
