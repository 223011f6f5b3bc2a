/*
 * Shows the current transaction's totals breakdown from the shared TransManager. It also lets the
 * user apply an order discount in a dialog, or open ApplyCoinActivity to apply coins. onCreate
 * must bind the managers and views before setupView reads transMgr.mTrans and writes to the
 * lateinit views. After a discount is saved, or the coin screen returns, calculateTrans recomputes
 * and stores the totals and setupView redraws them. Back and up navigation both return RESULT_OK
 * to the caller.
 */
package com.galletix.thundersales.views.tab.order.summary.total

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.tab.END_APPLY_COIN_REQUEST

class CartTotalActivity : AppCompatActivity() {

    private lateinit var discLinearLayout: LinearLayout
    private lateinit var coinLinearLayout: LinearLayout
    private lateinit var applyDiscTxtView: TextView
    private lateinit var applyCoinTxtView: TextView
    private lateinit var subtotalTxtView: TextView
    private lateinit var totalItemDiscTxtView: TextView
    private lateinit var totalDiscTxtView: TextView
    private lateinit var taxAmtTxtView: TextView
    private lateinit var coinAmtTxtView: TextView
    private lateinit var roundingTxtView: TextView
    private lateinit var totalAmtTxtView: TextView

    private lateinit var db: DatabaseManager
    private lateinit var transMgr: TransManager
    private lateinit var settingMgr: SettingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart_total)
        title = "Total"

        // Order matters: setupView and setupOnClickListener touch lateinit views and managers,
        // which throw UninitializedPropertyAccessException if read before initObject and initView
        // have set them.
        initObject()
        initView()
        setupView()
        setupOnClickListener()
    }

    private fun initObject() {
        // These are shared instances, so mTrans and mTransDtlList are read from TransManager
        // rather than passed in the launching Intent.
        db = DatabaseManager.getInstance(this)
        transMgr = TransManager.getInstance(this)
        settingMgr =SettingManager.getInstance(this)
    }

    private fun initView() {
        discLinearLayout = findViewById(R.id.discLinearLayout)
        coinLinearLayout = findViewById(R.id.coinLinearLayout)
        applyDiscTxtView = findViewById(R.id.applyDiscTxtView)
        applyCoinTxtView = findViewById(R.id.applyCoinTxtView)
        subtotalTxtView = findViewById(R.id.subtotalTxtView)
        totalItemDiscTxtView = findViewById(R.id.totalItemDiscTxtView)
        totalDiscTxtView = findViewById(R.id.totalDiscTxtView)
        taxAmtTxtView = findViewById(R.id.taxAmtTxtView)
        coinAmtTxtView = findViewById(R.id.coinAmtTxtView)
        roundingTxtView = findViewById(R.id.roundingTxtView)
        totalAmtTxtView = findViewById(R.id.totalAmtTxtView)
    }

    private fun setupView() {

        applyDiscTxtView.text = transMgr.mTrans!!.disc_pattern

        applyCoinTxtView.text = String.format("%d", transMgr.mTrans!!.coin)

        val befTaxAmt = transMgr.mTrans!!.bef_tax_amt
        val discTotalAmt = transMgr.mTrans!!.disc_total_amt
        // Item discounts are summed from the detail lines because the header only carries the
        // order-level discount. An empty detail list leaves this at 0.0, so the subtotal equals
        // bef_tax_amt.
        var itemDiscAmt = 0.0
        for (transDtl in transMgr.mTransDtlList) {
            itemDiscAmt += transDtl.disc_total_amt
        }

        // Subtotal is shown before item discounts are taken off
        subtotalTxtView.text = "${(befTaxAmt+itemDiscAmt).toStringAsFixed(2).currency()}"
        // The minus sign is prefixed as text to the formatted amount, so a zero discount still
        // shows a leading minus. Example: details with discounts 5.00 and 5.00 over bef_tax_amt
        // 90.00 show subtotal 100.00 and item discount -10.00.
        totalItemDiscTxtView.text = "${"-${itemDiscAmt.toStringAsFixed(2).currency()}"}"
        totalDiscTxtView.text = "${"-${discTotalAmt.toStringAsFixed(2).currency()}"}"
        taxAmtTxtView.text = "${transMgr.mTrans!!.tax_amt.toStringAsFixed(2).currency()}"
        coinAmtTxtView.text = "${"-${transMgr.mTrans!!.coin_amt.toStringAsFixed(2).currency()}"}"
        // Rounding gets no forced sign, so the value's own sign shows whether it adds or
        // subtracts.
        roundingTxtView.text = "${transMgr.mTrans!!.five_cent_adj.toStringAsFixed(2).currency()}"
        totalAmtTxtView.text = "${transMgr.mTrans!!.total_amt.toStringAsFixed(2).currency()}"
    }

    private fun setupOnClickListener() {
        discLinearLayout.setOnClickListener {
            showDiscountDialog()
        }

        coinLinearLayout.setOnClickListener {
            // Taps on a cancelled or confirmed transaction are ignored without any message.
            if (transMgr.mTrans!!.is_cancelled == 1 || transMgr.mTrans!!.is_confirm == 1) return@setOnClickListener

            // An empty trans_group is treated as having no coins, so the coin screen is never
            // opened for it.
            if (transMgr.mTrans!!.trans_group.isEmpty()) {
                MyUtils.showDialog(this, "No Coins", "You don't have any coins to apply")
                return@setOnClickListener
            }

            if (!NetworkManager.isOnline(this)) {
                Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val mIntent = Intent(this, ApplyCoinActivity::class.java)
            // With FLAG_ACTIVITY_SINGLE_TOP, an ApplyCoinActivity already on top of the stack is
            // reused instead of a second copy being stacked.
            mIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivityForResult(mIntent, END_APPLY_COIN_REQUEST)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
    }

    // Show Discount Dialog
    private fun showDiscountDialog() {
        // Settings are looked up by numeric id. The first gates editing, the second picks the
        // label order and feeds discountChecking, and the third can lock one of the two inputs.
        val permissionDiscount = settingMgr.checkSettingWithT(40)
        val discPattern = settingMgr.getSettingValue(41)
        val discForce = settingMgr.getSettingValue(42)

        val dialogView = View.inflate(this, R.layout.dialog_trans_discount, null)
        val discCurrentTxtView = dialogView.findViewById<TextView>(R.id.discCurrentTxtView)
        val discPercentTxtView = dialogView.findViewById<TextView>(R.id.discPercentTxtView)
        val discAmtTxtView = dialogView.findViewById<TextView>(R.id.discAmtTxtView)
        val discPercentEditTxt = dialogView.findViewById<EditText>(R.id.discPercentEditTxt)
        val discAmtEditTxt = dialogView.findViewById<EditText>(R.id.discAmtEditTxt)

        // A pattern setting of "2" shows amount-then-percent; any other value, including null,
        // shows percent-then-amount.
        var cat = "( %+$ )"
        if (discPattern == "2") {
            cat = "( $+% )"
        }
        discCurrentTxtView.text = "Discount $cat : ${transMgr.mTrans!!.disc_pattern}"

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Apply Discount")
        builder.setView(dialogView)

        // Read-only view unless permitted and the transaction is still open
        if (!permissionDiscount || transMgr.mTrans!!.is_cancelled != 0 || transMgr.mTrans!!.is_confirm != 0) {
            discPercentTxtView.visibility = View.GONE
            discAmtTxtView.visibility = View.GONE
            discPercentEditTxt.visibility = View.GONE
            discAmtEditTxt.visibility = View.GONE

            // Only a Close button is offered here, so this path can never change disc_pattern.
            builder.setNegativeButton("Close") { dialog, id ->
                dialog.cancel()
            }
            val alertDialog = builder.create()
            alertDialog.show()
        }else {
            // discForce "1" locks the percent field and "2" locks the amount field. Any other
            // value leaves both editable.
            if (discForce == "1") {
                discPercentEditTxt.isEnabled = false
            } else if (discForce == "2") {
                discAmtEditTxt.isEnabled = false
            }
            // discountChecking gets the pattern setting and both raw field texts, empty ones
            // included. Its result replaces disc_pattern before calculateTrans runs, so the
            // recomputed totals use the new discount.
            builder.setPositiveButton("Save") { dialog, which ->
                val newDiscPattern = transMgr.discountChecking(
                    discPattern!!,
                    discPercentEditTxt.text.toString(),
                    discAmtEditTxt.text.toString()
                )
                transMgr.mTrans!!.disc_pattern = newDiscPattern
                calculateTrans()
                // Redrawing after calculateTrans shows the stored totals rather than the ones from
                // before the discount.
                setupView()
                discPercentEditTxt.clearFocus()
                discAmtEditTxt.clearFocus()

                // The keyboard was forced open when the dialog appeared, and a forced soft input
                // stays up until explicitly hidden. Both buttons therefore hide it for each field.
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(discPercentEditTxt.windowToken, 0)
                imm.hideSoftInputFromWindow(discAmtEditTxt.windowToken, 0)
            }
                .setNegativeButton("Cancel") { dialog, id ->
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(discPercentEditTxt.windowToken, 0)
                    imm.hideSoftInputFromWindow(discAmtEditTxt.windowToken, 0)
                    dialog.cancel()
                }

            val alertDialog = builder.create()
            alertDialog.show()
            discPercentEditTxt.requestFocus()

            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // SHOW_FORCED raises the keyboard for the focused percent field right away, without
            // waiting for a tap.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }
    }

    private fun calculateTrans() {
        // The recomputed object replaces mTrans, so setupView and later screens read the new
        // figures. It is written with updateTransAmount before checkAndUpdatePayAmount runs.
        transMgr.mTrans =
            transMgr.calculateTransTotal(transMgr.mTrans!!, transMgr.mTransDtlList)
        db.updateTransAmount(transMgr.mTrans!!)
        transMgr.checkAndUpdatePayAmount()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Totals are recomputed for any result code, including a cancelled coin screen, so the
        // display always matches what is stored.
        if (requestCode == END_APPLY_COIN_REQUEST) {
            calculateTrans()
            setupView()
        }
    }

    override fun onBackPressed() {
        // The result is always RESULT_OK with an empty Intent, whether or not anything changed
        // here.
        val resultIntent = Intent()
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
        // The exit animation is set after finish so it applies to this activity's closing
        // transition.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow reuses the back path, so both exits return the same result and
        // animation.
        onBackPressed()
        return true
    }
}
