package com.galletix.thundersales.views.tab.order.summary

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.print.PdfView
import android.provider.Settings
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.ConfigureManager
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.toTwoDigits
import com.galletix.thundersales.views.tab.order.summary.signature.SignatureListActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CartListingActivity : AppCompatActivity(),
    SummaryPayFragment.OnFragmentInteractionListener {

    private var isLoading = false
    private var isOpenPDF = false
    private lateinit var pdfProgress: ProgressDialog

    lateinit var transM: TransManager
    lateinit var confM: ConfigureManager

    private lateinit var setM: SettingManager
    private lateinit var pdfM: PDFManager
    private lateinit var myWebView: WebView

    /**
     * The returned object is used from here on, so callers must take the result rather than rely
     * on the argument being updated.
     */
    private fun calculateTransDetail(dtl: TransDtl): TransDtl {
        var dtl = dtl
        dtl = transM.calculateSubTotal(dtl)
        // Tax is computed from sub_total before the inclusive adjustment below, so these two steps
        // must stay in this order.
        dtl.tax_amt = transM.calculateTaxAmt(dtl.sub_total, dtl.tax_rate, dtl.is_tax_inclusive)

        // For tax-inclusive lines sub_total is reduced to the net amount. If sub_total is 110 and
        // tax_amt comes back as 10, sub_total becomes 100 and tax_inc_amt 110.
        if (dtl.is_tax_inclusive == 1) {
            dtl.sub_total = (dtl.sub_total - dtl.tax_amt).toTwoDigits()
        }

        dtl.tax_inc_amt = (dtl.sub_total + dtl.tax_amt).toTwoDigits()
        return dtl
    }

    /* PDF start */
    private fun showPDFReport() {
        // Ignores repeat taps while a report is being built; isLoading is cleared only by the PDF
        // file callbacks in openPDFFile.
        if (isLoading) return

        isLoading = true
        pdfProgress.setMessage("Loading....")
        pdfProgress.show()

        // Build the HTML off the main thread; the web view is loaded back on the UI thread
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                generatePDFStr()
            }
        }
    }

    internal fun generatePDFStr() {
        val htmlStr =
            pdfM.generatePDFStr(applicationContext, transM.mTrans!!, transM.mTransDtlList)
        // WebView calls must happen on the UI thread. The asset base URL lets the HTML refer to
        // files under assets/html by relative paths.
        this@CartListingActivity.runOnUiThread {
            myWebView.loadDataWithBaseURL(
                "file:///android_asset/html/",
                htmlStr,
                "text/html;",
                "utf-8",
                null
            )
            myWebView.loadDataWithBaseURL(
                "file:///android_asset/html/",
                htmlStr,
                "text/html;",
                "utf-8",
                null
            )
        }
    }

    private fun openPDFFile() {
        isOpenPDF = true
        // Slashes are stripped because a file name cannot contain them. An unnumbered transaction
        // is always written as Draft.pdf.
        val fileName = if (transM.mTrans!!.trans_no.isNotEmpty())
            transM.mTrans!!.trans_no.replace("/", "") + ".pdf"
        else
            "Draft.pdf"

        // Both callbacks dismiss the progress dialog and reset the flags, so a failure still
        // allows another attempt.
        pdfM.generatePDFFile(false, fileName, this, myWebView, object : PDFManager.Callback {
            override fun success(path: String) {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false
                PdfView.openPdfFile(this@CartListingActivity, path)
            }

            override fun failure() {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false
                Toast.makeText(
                    this@CartListingActivity,
                    "Failed to generate PDF file",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }
    /* PDF end */

    private fun showOptionAlertDialog() {
        val typsList = ArrayList<String>()
        typsList.add("Draft")
        typsList.add("Send")
        // Type 4 offers Confirm & Print in place of the PDF options.
        if (transM.mTrans!!.trans_type == 4) {
            typsList.add("Confirm & Print")
        } else {
            // The sign option is added only when the signature setting allows it for this
            // transaction type. This shifts the position of every later item.
            if (setM.checkSignatureSetting(this, transM.mTrans!!.trans_type)) {
                typsList.add("Sign & View PDF")
            }
            typsList.add("View PDF")
        }

        // Cancel Transaction is offered only for an IV, CS or DO that already has a transaction
        // number.
        if (transM.mTrans!!.isIVOrCSOrDO) {
            if (transM.mTrans!!.trans_no.isNotEmpty()) typsList.add("Cancel Transaction")
            else typsList.add("Discard")
        } else {
            typsList.add("Discard")
        }
        typsList.add("Cancel")

        val typs = typsList.toTypedArray()

        val builder = AlertDialog.Builder(this)

        builder.setTitle("Transaction Option")
        // The handler switches on the item position, so the order in which typsList is built must
        // stay in step with these branches.
        builder.setItems(typs) { dialog, which ->
            when (which) {
                0 -> {
                    generateTransNo()
                    Toast.makeText(this, "The transaction has been saved as draft", Toast.LENGTH_SHORT).show()
                    backToFirstActivity()
                }
                1 -> {
                    if (!NetworkManager.isOnline(this)) {
                        Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                    } else {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle(getString(R.string.order_str_sent_trans))
                        builder.setMessage(getString(R.string.order_str_sent_this_confirm_msg) + "?")
                            .setCancelable(false)
                            .setPositiveButton(
                                getString(R.string.txt_ok)
                            ) { dialog, id ->
                                generateTransNo()
                            }
                            .setNegativeButton(getString(R.string.home_str_cancel)) { dialog, id ->
                                dialog.cancel()
                            }
                        val alertDialog = builder.create()
                        alertDialog.show()
                    }
                }
                2 -> {
                    // Position 2 means different actions depending on the list built above, so the
                    // label is checked as well.
                    val choice = typs[which]
                    if (transM.mTrans!!.trans_type == 4) {
                        // An unconfirmed transaction asks for confirmation first. An already
                        // confirmed one goes straight to printing.
                        if (transM.mTrans!!.is_confirm == 0) {
                            val builder = AlertDialog.Builder(this)
                            builder.setTitle("Confirmation")
                            builder.setMessage("Are you sure you want to confirm and print this transaction?")
                                .setCancelable(false)
                                .setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which ->
                                    generateTransNo()
                                })
                                .setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, id ->
                                    dialog.cancel()
                                })

                            val alert = builder.create()
                            alert.show()
                        } else {
                            prepareToPrintActivity()
                        }
                    } else {
                        if (choice == "Sign & View PDF") {
                            // The signature setting is checked again at click time.
                            if (setM.checkSignatureSetting(this, transM.mTrans!!.trans_type)) {
                                val intent =
                                    Intent(this, SignatureListActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                // The result comes back under request code 10051.
                                this.startActivityForResult(
                                    intent,
                                    10051
                                )
                                return@setItems
                            }

                        } else {
                            // Viewing a PDF offline is blocked only when the configuration
                            // includes item images in the PDF.
                            if (!NetworkManager.isOnline(this) && confM.configure.pdfShowItemImg) {
                                val builder = AlertDialog.Builder(this)
                                builder.setTitle("No internet connection")
                                builder.setMessage("Please turn on Wi-Fi or mobile data")
                                    .setCancelable(false)
                                    .setPositiveButton("Turn on Wi-Fi", DialogInterface.OnClickListener { dialog, which ->
                                        this.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                                    })

                                val alert = builder.create()
                                alert.show()
                                return@setItems
                            }
                            // A transaction without a number goes through pdfOptionAlertDialog
                            // instead of opening the report directly.
                            if (transM.mTrans!!.trans_no.isEmpty()) {
                                pdfOptionAlertDialog()
                            } else {
                                showPDFReport()
                            }
                        }
                    }
                }

                3 -> {
                    // Position 3 is View PDF only when the sign option was added at position 2.
                    if (typs[which] == "View PDF") {
                        if (transM.mTrans!!.trans_no.isEmpty()) {
                            pdfOptionAlertDialog()
                        } else {
                            showPDFReport()
                        }
                    } else {
                        cancelTransactionOrDiscard()
                    }
                }
                4 -> cancelTransactionOrDiscard()
            }
        }
        builder.create().show()
    }

}
