/*
 * Edits one line of a package order, either a cart line (TransDtl in dtl) or a package detail row
 * (StockPackageDtl in stockDtl), chosen by the isFromCartListing flag in the launching intent.
 * onCreate runs initObject, initView, initData, setupView and setupOnClickListener in that order,
 * so the row is read from intent extras and copied into the views before any listener is attached.
 * After that, the text and quantity listeners write straight back into the active row, and the
 * discount dialog reprices it through TransManager. checkMinPrice compares the discounted unit
 * price with the stock's minimum sales price under user setting 16. Saving runs on a coroutine,
 * and only after a positive quantity and that price check.
 */
package com.galletix.thundersales.views.tab.order.addtocart.packagedtl

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockPackage
import com.galletix.thundersales.models.StockPackageDtl
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.hideKeyboard
import com.galletix.thundersales.utils.extension.loadImage
import com.galletix.thundersales.utils.extension.toDigitsFloor
import com.galletix.thundersales.views.adapter.StockImageAdapter
import com.galletix.thundersales.views.modules.stock.StockBatchActivity
import com.galletix.thundersales.views.tab.END_STOCK_BATCH_REQUEST
import com.galletix.thundersales.views.tab.setting.configuration.showRemark1Key
import com.galletix.thundersales.views.tab.setting.configuration.showRemark2Key
import com.galletix.thundersales.views.modules.stock.image.ImageFragment
import com.stfalcon.imageviewer.StfalconImageViewer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.relex.circleindicator.CircleIndicator
import java.io.Serializable

/**
 * Implements ImageFragment.OnCardActionListener so that tapping an image page opens the
 * full-screen viewer in onCardAction.
 */
class PackageItemDetail : AppCompatActivity(), ImageFragment.OnCardActionListener {

    /**
     * These public lateinit view fields are set in initView; reading one before initView has run
     * throws.
     */
    lateinit var stkDescEditTxt: EditText
    lateinit var stkDesc2EditTxt: EditText
    private lateinit var stkCodeTxtView: TextView
    private lateinit var stkInfoLLayout: LinearLayout
    private lateinit var stkBatchLLayout: LinearLayout
    private lateinit var stkUOMTxtView: TextView
    private lateinit var stkBatchTxtView: TextView
    private lateinit var stkQtyEditLL: LinearLayout
    private lateinit var plusBtn: Button
    private lateinit var qtyEditTxt: EditText
    private lateinit var minusBtn: Button

    private lateinit var stkQtyLL: LinearLayout
    private lateinit var qtyTxtView: TextView
    private lateinit var unitPriceTxtView: TextView
    lateinit var discountEditTxt: EditText
    private lateinit var totalTxtView: TextView
    private lateinit var totalAmtTxtView: TextView
    private lateinit var remark1TitleTxt: TextView
    private lateinit var remark2TitleTxt: TextView
    lateinit var remark1EditTxt: EditText
    lateinit var remark2EditTxt: EditText
    private lateinit var saveBtn: Button

    lateinit var db: DatabaseManager
    private lateinit var transM: TransManager
    private lateinit var myPref: SharedPreferences
    lateinit var setM: SettingManager

    /**
     * Built in initData with only the row's stock code and description; it is sent to the batch
     * picker as the "stock" extra.
     */
    private var stk: Stock? = null
    var pack = StockPackage()
    /**
     * The package detail row being edited when isFromCartListing is false. Handlers dereference it
     * with !!, so in that mode it must come from the "packDtl" extra.
     */
    var stockDtl: StockPackageDtl? = null
    /**
     * Index of the row in the caller's list, taken from the extra of the same name and sent back
     * with the edited row.
     */
    var position = 0
    /**
     * Chooses which of dtl or stockDtl the screen reads and writes. initData reads it first,
     * because it decides which type the "packDtl" extra is cast to.
     */
    var isFromCartListing = false

    /**
     * Image paths for the stock code, relative to imgPathURL, which loadPosterImage joins in front
     * of each path.
     */
    private var stkImgList = arrayListOf<String>()
    private var imgPathURL = ""

    /**
     * Passed to discountChecking and also picks the discount dialog's title.
     */
    private var discountPattern: String = "1"       //1 => % + $, 2 => $ + %
    /**
     * "1" disables the percent field and "2" disables the amount field in the discount dialog; any
     * other value leaves both enabled.
     */
    private var disableDiscType: String = "0"

    private lateinit var mainCardsPagerIndicator: CircleIndicator
    private lateinit var mainCardsViewPager: ViewPager
    /**
     * Assigned on each image tap; its change listener refers back to this field.
     */
    private lateinit var imgViewer: StfalconImageViewer<String>

    private var trans: Trans? = null

    /**
     * Holds the cart line when isFromCartListing is true. In package mode the discount dialog
     * reuses it as a scratch TransDtl so calculateSubTotal can price the row.
     */
    var dtl: TransDtl? = null

    /**
     * Reads the quantity from whichever row the mode selects, and throws if that row is null.
     * saveDataWork checks that it is above zero.
     */
    private val qtyData: Double
        get() = if (isFromCartListing) {
            dtl!!.quantity
        } else {
            stockDtl!!.qty
        }

    /**
     * Counterpart of qtyData; the plus, minus, Enter and typing handlers all store the quantity
     * through here, so the mode choice lives in one place.
     */
    private fun setQtyData(qty: Double) {
        if (isFromCartListing) {
            dtl!!.quantity = qty
        } else {
            stockDtl!!.qty = qty
        }
    }


    /**
     * initData needs the views from initView. setupOnClickListener runs last, so the text set by
     * setupData and checkViewBasedOnSetting does not reach the TextWatchers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.package_detail)

        initObject()
        initView()
        initData()
        setupView()
        setupOnClickListener()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 10027: result of the stock batch picker
        if (requestCode == END_STOCK_BATCH_REQUEST && resultCode == RESULT_OK) {

            // Throws if RESULT_OK comes back without an intent; a missing extra becomes an empty
            // string.
            val batchCode = data!!.getStringExtra("batchCode") ?: ""
            val batchDesc = data.getStringExtra("batchDesc") ?: ""

            // The batch is stored on the active row, so the save carries it without reading the
            // label.
            if (isFromCartListing) {
                dtl!!.batch_code = batchCode
                dtl!!.batch_desc = batchDesc
            } else {
                stockDtl!!.batch_code = batchCode
                stockDtl!!.batch_desc = batchDesc
            }

            // An empty code falls back to "See All", the same label setupData shows when no batch
            // is set.
            if (batchCode.isNotEmpty()) {
                stkBatchTxtView.text = batchCode
            } else {
                stkBatchTxtView.text = "See All"
            }
        }
    }

    /**
     * Must run before initData, which queries db and reads transM.mTrans and transM.mCompInfo.
     */
    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        transM = TransManager.getInstance(this)

        myPref = getSharedPreferences("MyPref", MODE_PRIVATE)
        setM = SettingManager.getInstance(this)
    }

    private fun initView() {
        mainCardsViewPager = findViewById(R.id.mainCardsViewPager)
        mainCardsPagerIndicator = findViewById(R.id.mainCardsPagerIndicator)

        stkDescEditTxt = findViewById(R.id.stkDescEditTxt)
        stkDesc2EditTxt = findViewById(R.id.stkDesc2EditTxt)
        stkCodeTxtView = findViewById(R.id.stkCodeTxtView)
        stkInfoLLayout = findViewById(R.id.stkInfoLLayout)
        stkBatchLLayout = findViewById(R.id.stkBatchLLayout)
        stkUOMTxtView = findViewById(R.id.stkUOMTxtView)
        stkBatchTxtView = findViewById(R.id.stkBatchTxtView)
        stkQtyEditLL = findViewById(R.id.stkQtyEditLL)
        plusBtn = findViewById(R.id.plusBtn)
        qtyEditTxt = findViewById(R.id.qtyEditTxt)
        minusBtn = findViewById(R.id.minusBtn)
        qtyTxtView = findViewById(R.id.qtyTxtView)
        stkQtyLL = findViewById(R.id.stkQtyLL)
        unitPriceTxtView = findViewById(R.id.unitPriceTxtView)
        discountEditTxt = findViewById(R.id.discountEditTxt)
        totalTxtView = findViewById(R.id.totalTxtView)
        totalAmtTxtView = findViewById(R.id.totalAmtTxtView)
        remark2TitleTxt = findViewById(R.id.remark2TitleTxt)
        remark1TitleTxt = findViewById(R.id.remark1TitleTxt)
        remark1EditTxt = findViewById(R.id.remark1EditTxt)
        remark2EditTxt = findViewById(R.id.remark2EditTxt)
        saveBtn = findViewById(R.id.saveBtn)
    }

    /**
     * Reads the mode flag and extras, builds stk and the image list for the row, then fills the
     * views. It throws if the "packDtl" extra for the mode is missing or is the other type, or if
     * transM.mTrans is null.
     */
    private fun initData() {

        val intent = intent

        if (intent.hasExtra("isFromCartListing")) {
            isFromCartListing = intent.getBooleanExtra("isFromCartListing", false)
        }
        if (intent.hasExtra("imgPathURL")) {
            imgPathURL = intent.getStringExtra("imgPathURL") ?: ""
        }
        if (intent.hasExtra("trans")) {
            trans = intent.extras!!.get("trans") as Trans
        }

        if (isFromCartListing) {

            if (intent.hasExtra("packDtl")) {
                dtl = intent.extras!!.get("packDtl") as TransDtl
            }
            if (intent.hasExtra("position")) {
                position = intent.getIntExtra("position", 0)
            }

            // stk carries only the row's code and description; it feeds the batch picker intent.
            stk = Stock()
            stk!!.stock_code = dtl!!.stock_code
            stk!!.description = dtl!!.description
            // Images are looked up by the current transaction's company id and the stock code.
            stkImgList = db.getStkImg(arrayOf(transM.mTrans!!.company_id.toString(), dtl!!.stock_code))
        } else {
            if (intent.hasExtra("packDtl")) {
                stockDtl = intent.extras!!.get("packDtl") as StockPackageDtl
            }
            if (intent.hasExtra("position")) {
                position = intent.getIntExtra("position", 0)
            }

            stk = Stock()
            stk!!.stock_code = stockDtl!!.stock_code
            stk!!.description = stockDtl!!.description
            stkImgList =
                db.getStkImg(arrayOf(transM.mTrans!!.company_id.toString(), stockDtl!!.stock_code))
        }

        // The pager needs both stkImgList and imgPathURL, so it is built only after both are set.
        createImageViewPager()

        setBarTitle()
        setupData()
    }

    /**
     * Copies the active row into the views, formatting quantity with stock_decimal and prices with
     * price_decimal. Cart mode shows unit_price and sub_total; package mode shows ref_price and
     * amount.
     */
    private fun setupData() {
        if (isFromCartListing) {
            stkDescEditTxt.setText(dtl!!.description)
            stkDesc2EditTxt.setText(dtl!!.description2)
            stkCodeTxtView.text = dtl!!.stock_code
            stkUOMTxtView.text = dtl!!.uom
            val qty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, dtl!!.quantity)
            qtyTxtView.text = qty
            qtyEditTxt.setText(qty)
            val unitPrice =
                transM.numberFormatDouble(transM.mCompInfo.price_decimal, dtl!!.unit_price)
            unitPriceTxtView.text = unitPrice.currency()
            // An empty pattern leaves the field untouched, so its hint shows.
            if (dtl!!.disc_pattern.isNotEmpty()) {
                discountEditTxt.setText(dtl!!.disc_pattern)
            }

            val subTotal =
                transM.numberFormatDouble(transM.mCompInfo.price_decimal, dtl!!.sub_total)
            totalAmtTxtView.text = subTotal.currency()

            remark1EditTxt.setText(dtl!!.remark_dtl1)
            remark2EditTxt.setText(dtl!!.remark_dtl2)

            if (dtl!!.batch_code.isNotEmpty()) {
                stkBatchTxtView.text = dtl!!.batch_code
            } else {
                stkBatchTxtView.text = "See All"
            }
        } else {
            stkDescEditTxt.setText(stockDtl!!.description)
            stkDesc2EditTxt.setText(stockDtl!!.description2)
            stkCodeTxtView.text = stockDtl!!.stock_code
            stkUOMTxtView.text = stockDtl!!.uom
            val qty =
                transM.numberFormatDouble(transM.mCompInfo.stock_decimal, stockDtl!!.qty)
            qtyTxtView.text = qty
            qtyEditTxt.setText(qty)
            val unitPrice =
                transM.numberFormatDouble(transM.mCompInfo.price_decimal, stockDtl!!.ref_price)
            unitPriceTxtView.text = unitPrice.currency()
            if (stockDtl!!.disc_pattern.isNotEmpty()) {
                discountEditTxt.setText(stockDtl!!.disc_pattern)
            }

            val subTotal =
                transM.numberFormatDouble(transM.mCompInfo.price_decimal, stockDtl!!.amount)
            totalAmtTxtView.text = subTotal.currency()

            remark1EditTxt.setText(stockDtl!!.remark1)
            remark2EditTxt.setText(stockDtl!!.remark2)

            if (stockDtl!!.batch_code.isNotEmpty()) {
                stkBatchTxtView.text = stockDtl!!.batch_code
            } else {
                stkBatchTxtView.text = "See All"
            }
        }

    }

    /**
     * Shows the typed length against the cap: 12 characters in remark 1 gives "Remark 1 (12/700)".
     * The 700 and 100 match the LengthFilter caps set in setupView.
     */
    private fun setLabelTitle() {
        remark1TitleTxt.text = String.format(
            "Remark 1 (%d/%d)",
            remark1EditTxt.text.toString().length,
            700
        )
        remark2TitleTxt.text = String.format(
            "Remark 2 (%d/%d)",
            remark2EditTxt.text.toString().length,
            100
        )
    }

    /**
     * The action bar title is the row's stock code; initData and setupView both call this.
     */
    private fun setBarTitle() {
        title = if (isFromCartListing) {
            dtl!!.stock_code
        } else {
            stockDtl!!.stock_code
        }
    }

    private fun setupView() {
        remark1EditTxt.filters = arrayOf(InputFilter.LengthFilter(700))
        remark2EditTxt.filters = arrayOf(InputFilter.LengthFilter(100))

        setBarTitle()
        setLabelTitle()
        checkViewBasedOnSetting()
    }

    /**
     * Redraws the total from the row's stored sub_total or amount without recomputing it, so
     * callers must update that value first.
     */
    private fun reloadTotal() {
        if (isFromCartListing) {
            val subTotal =
                transM.numberFormatDouble(transM.mCompInfo.price_decimal, dtl!!.sub_total)
            totalAmtTxtView.text = subTotal.currency()
        } else {
            val subTotal =
                transM.numberFormatDouble(transM.mCompInfo.price_decimal, stockDtl!!.amount)
            totalAmtTxtView.text = subTotal.currency()
        }
    }

    /**
     * The text and quantity listeners write each change straight into the active row, so saving
     * needs no separate read of the views.
     */
    private fun setupOnClickListener() {
        stkDescEditTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Runs on every keystroke and copies the whole text into description.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (isFromCartListing) {
                    dtl!!.description = stkDescEditTxt.text.toString()
                } else {
                    stockDtl!!.description = stkDescEditTxt.text.toString()
                }
            }
        })
        stkDesc2EditTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (isFromCartListing) {
                    dtl!!.description2 = stkDesc2EditTxt.text.toString()
                } else {
                    stockDtl!!.description2 = stkDesc2EditTxt.text.toString()
                }
            }
        })
        plusBtn.setOnClickListener {

            // Clearing focus first ends any typing in the field before its value is read.
            if (qtyEditTxt.isFocused) {
                qtyEditTxt.clearFocus()
                hideKeyboard(qtyEditTxt)
            }

            val qty = qtyEditTxt.text.toString()

            // A number is raised by one: "2.5" becomes 3.5, formatted to stock_decimal. Empty or
            // non-numeric text restarts at 1.
            if (qty.isNotEmpty()) {
                if (qty.toDoubleOrNull() != null) {
                    val num = qty.toDouble() + 1

                    val data =
                        transM.numberFormatDouble(transM.mCompInfo.stock_decimal, num)
                    // The setText below also fires the quantity TextWatcher, which stores the same
                    // value again.
                    setQtyData(data.toDouble())
                    qtyEditTxt.setText(data)
                } else {
                    setQtyData(1.0)
                    val data =
                        transM.numberFormatDouble(transM.mCompInfo.stock_decimal, qtyData)
                    qtyEditTxt.setText(data)
                }
            } else {
                setQtyData(1.0)
                val data =
                    transM.numberFormatDouble(transM.mCompInfo.stock_decimal, qtyData)
                qtyEditTxt.setText(data)
            }
        }
        qtyEditTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Stores the typed value formatted to stock_decimal but does not rewrite the text, so
            // it never triggers itself. Empty or unparsable text, such as a lone "-", stores 0.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (qtyEditTxt.text.isNotEmpty()) {
                    if (qtyEditTxt.text.toString().toDoubleOrNull() != null) {
                        val data =
                            transM.numberFormatDouble(
                                transM.mCompInfo.stock_decimal,
                                qtyEditTxt.text.toString().toDouble()
                            )
                        setQtyData(data.toDouble())
                    } else {
                        setQtyData(0.0)
                    }
                } else {
                    setQtyData(0.0)
                }
            }
        })
        // On Enter release the quantity is committed. A positive number is formatted and written
        // back, so "3" is shown at stock_decimal places. Zero, negative or unparsable text clears
        // the field and stores 0. Other keys return false, so the EditText handles them as usual.
        qtyEditTxt.setOnKeyListener { _, keyCode, event ->
            when {
                (keyCode == KeyEvent.KEYCODE_ENTER) && (event.action == KeyEvent.ACTION_UP) -> {

                    val quantity = qtyEditTxt.text.toString()

                    if (quantity.isNotEmpty()) {
                        val data = quantity.toDoubleOrNull() ?: 0.0

                        if (data > 0) {
                            val dec = transM.numberFormatDouble(
                                transM.mCompInfo.stock_decimal,
                                data
                            )
                            setQtyData(dec.toDouble())
                            qtyEditTxt.setText(dec)
                        } else {
                            setQtyData(0.0)
                            qtyEditTxt.setText("")
                        }
                    } else {
                        setQtyData(0.0)
                        qtyEditTxt.setText("")
                    }

                    qtyEditTxt.clearFocus()
                    hideKeyboard(qtyEditTxt)

                    return@setOnKeyListener true
                }
            }
            false
        }
        // Only a value above 1 is lowered by one, so "2.5" becomes 1.5. Values such as "1" or
        // "0.5", or non-numeric text, clear the field and store 0. An empty field is left as it
        // is.
        minusBtn.setOnClickListener {

            if (qtyEditTxt.isFocused) {
                qtyEditTxt.clearFocus()
                hideKeyboard(qtyEditTxt)
            }

            val qty = qtyEditTxt.text.toString()

            if (qty.isNotEmpty()) {
                if (qty.toDoubleOrNull() != null && qty.toDouble() > 1) {
                    val num = qty.toDouble() - 1

                    val data =
                        transM.numberFormatDouble(transM.mCompInfo.stock_decimal, num)
                    setQtyData(data.toDouble())
                    qtyEditTxt.setText(data)
                } else {
                    setQtyData(0.0)
                    qtyEditTxt.setText("")
                }
            }
        }
        remark1EditTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (isFromCartListing) {
                    dtl!!.remark_dtl1 = remark1EditTxt.text.toString()
                } else {
                    stockDtl!!.remark1 = remark1EditTxt.text.toString()
                }
                // Both remarks refresh the counter as the user types.
                setLabelTitle()
            }
        })
        remark2EditTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (isFromCartListing) {
                    dtl!!.remark_dtl2 = remark2EditTxt.text.toString()
                } else {
                    stockDtl!!.remark2 = remark2EditTxt.text.toString()
                }
                setLabelTitle()
            }
        })
        // Opens the batch picker with the stock and company info. The choice comes back in
        // onActivityResult under END_STOCK_BATCH_REQUEST.
        stkBatchLLayout.setOnClickListener {
            val intent = Intent(this, StockBatchActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

            intent.putExtra("stock", stk as Serializable)
            intent.putExtra("compInfo", transM.mCompInfo as Serializable)
            intent.putExtra("isFromStkDetail", false)

            startActivityForResult(intent, END_STOCK_BATCH_REQUEST)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
        // Shows a dialog with a percent field and an amount field. checkViewBasedOnSetting
        // disables this field in cart mode and when setting 60 is "F", and a disabled view gets no
        // clicks. So the dialog opens only for package rows whose setting 60 leaves the field
        // enabled.
        discountEditTxt.setOnClickListener {

            val view = View.inflate(this, R.layout.dialog_discount, null)

            val curDiscTxtView = view.findViewById<TextView>(R.id.discCurrentTxtView)
            val dis1 = view.findViewById<EditText>(R.id.discPercentEditTxt)
            val dis2 = view.findViewById<EditText>(R.id.discAmtEditTxt)

            when (disableDiscType) {
                "1" -> dis1.isEnabled = false
                "2" -> dis2.isEnabled = false
            }

            // Cart mode shows disc_amt_pattern as the current value, package mode shows
            // disc_pattern.
            if (isFromCartListing) {
                curDiscTxtView.text = "Current Discount : " + dtl?.disc_amt_pattern
            } else {
                curDiscTxtView.text = "Current Discount : " + stockDtl?.disc_pattern
            }

            val title = if (discountPattern == "2") {
                "( $+% )"
            } else {
                "( %+$ )"
            }

            val builder = AlertDialog.Builder(this)
            builder.setTitle("Set Discount $title")
            builder.setView(view)
                .setPositiveButton("Save",
                    DialogInterface.OnClickListener { dialog, id ->

                        val disc = transM.discountChecking(
                            discountPattern,
                            dis1.text.toString(),
                            dis2.text.toString()
                        )

                        // discountChecking turns the pattern and the two typed values into the
                        // stored discount string. Cart mode recomputes dtl directly. Package mode
                        // fills a scratch TransDtl with qty, ref_price and the pattern, lets
                        // calculateSubTotal price it, then copies its sub_total into
                        // stockDtl.amount.
                        val price: Double
                        if (isFromCartListing) {
                            dtl?.disc_pattern = disc
                            discountEditTxt.setText(dtl?.disc_pattern)
                            dtl = dtl?.let { transM.calculateSubTotal(it) }
                            price = dtl!!.unit_price
                        } else {
                            stockDtl?.disc_pattern = disc
                            discountEditTxt.setText(stockDtl?.disc_pattern)
                            dtl = TransDtl()
                            dtl!!.quantity = stockDtl!!.qty
                            dtl?.unit_price = stockDtl!!.ref_price
                            dtl?.disc_pattern = stockDtl!!.disc_pattern
                            dtl = dtl?.let { transM.calculateSubTotal(it) }
                            stockDtl?.amount = dtl!!.sub_total
                            price = stockDtl!!.ref_price
                        }

                        // With mode 3, checkMinPrice removes this discount again if the user
                        // cancels the reminder or acknowledges the warning.
                        checkMinPrice(price, 3)

                        dis1.clearFocus()
                        dis2.clearFocus()

                        val inMgr =
                            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        inMgr.hideSoftInputFromWindow(dis1.windowToken, 0)
                        inMgr.hideSoftInputFromWindow(dis2.windowToken, 0)
                    })
                .setNegativeButton("Cancel",
                    DialogInterface.OnClickListener { dialog, id ->

                        val inMgr =
                            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        inMgr.hideSoftInputFromWindow(dis1.windowToken, 0)
                        inMgr.hideSoftInputFromWindow(dis2.windowToken, 0)

                        dialog.cancel()
                    })
            builder.create().show()

            // The percent field takes focus and the keyboard is forced open as the dialog appears.
            dis1.requestFocus()
            val imm =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }
        saveBtn.setOnClickListener {
            saveData()
        }
    }

    /**
     * Clears focus on the text fields, shows a loading dialog, and after 300 ms runs saveDataWork
     * on the IO dispatcher. saveDataWork dismisses the dialog when one of its checks stops the
     * save.
     */
    private fun saveData() {

        clearFocusAndKeyboard(stkDescEditTxt)
        clearFocusAndKeyboard(stkDesc2EditTxt)
        clearFocusAndKeyboard(remark1EditTxt)
        clearFocusAndKeyboard(remark2EditTxt)

        val loading = MyUtils.showLoading(this, "Loading...")
        // GlobalScope is not tied to the activity, so this keeps running if the screen closes
        // during the delay.
        GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO) {
                saveDataWork(loading)
            }
        }
    }

    private suspend fun saveDataWork(loading: ProgressDialog) {

        // A zero or negative quantity stops the save with a toast.
        if (qtyData <= 0) {
            withContext(Dispatchers.Main) {
                loading.dismiss()
                Toast.makeText(this@PackageItemDetail, "Please Enter Quantity", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // checkMinPrice builds dialogs, so it runs on the main thread. Cart mode checks unit_price
        // with mode 1, package mode checks ref_price with mode 2.
        val allowed = withContext(Dispatchers.Main) {
            if (isFromCartListing) {
                checkMinPrice(dtl!!.unit_price, 1)
            } else {
                checkMinPrice(stockDtl!!.ref_price, 2)
            }
        }
        // Only setting 16 with value "3" stops here. With "2", checkMinPrice has shown its
        // reminder, but the save below goes on without waiting for the answer.
        if (!allowed && setM.userHasSettingList.firstOrNull { it.setting_id == 16 }?.value == "3") {
            withContext(Dispatchers.Main) {
                loading.dismiss()
            }
            return
        }
        // The save body writes the edited row and returns it under "dtl" or "stock" with its
        // "position", the keys PackageDetailActivity reads.
        saveDataBlock(loading)
    }

    /**
     * Works out the row's price after discount for a quantity of 1 with calculateItemDiscount, and
     * compares it with the stock's min_sales_price. It redraws the total and returns true when the
     * price is not below the minimum, the minimum is 0 or less, or setting 16 is neither "2" nor
     * "3". Otherwise it shows a dialog and returns false at once, before the user answers.
     */
    private fun checkMinPrice(oriPrice: Double, mode: Int): Boolean {

        // The minimum comes from the stock record for the row's code and UOM, passed through
        // toDigitsFloor with price_decimal.
        val minSalesPrice = if (isFromCartListing) {
            db.getStockInfo(dtl!!.stock_code, dtl!!.uom).min_sales_price
        } else {
            db.getStockInfo(stockDtl!!.stock_code, stockDtl!!.uom).min_sales_price
        }

        val minsales = minSalesPrice.toDigitsFloor(transM.mCompInfo.price_decimal)
        // With no pattern the price is used as is. For example, a price of 12.00 whose pattern
        // brings it to 9.00 falls below a minimum of 10.00, which raises a dialog when setting 16
        // is "2" or "3".
        val dPrice = if (isFromCartListing) {
            if (dtl!!.disc_pattern.isEmpty()) {
                oriPrice
            } else {
                dtl?.disc_pattern?.let { transM.calculateItemDiscount(oriPrice, 1.0, it) }
            }
        } else {
            if (stockDtl!!.disc_pattern.isEmpty()) {
                oriPrice
            } else {
                stockDtl?.disc_pattern?.let { transM.calculateItemDiscount(oriPrice, 1.0, it) }
            }
        }

        // Stays empty when the user has no setting 16, which lets every price pass.
        var useSetting: String = ""

        // setting 16: how a price below the minimum sales price is handled
        for (i in 0 until setM.userHasSettingList.size) {
            if (setM.userHasSettingList[i].setting_id == 16) {
                useSetting = setM.userHasSettingList[i].value
                break
            }
        }

        // Setting "2" raises a reminder that the user can accept or cancel.
        if ((minsales > dPrice!!) && (minsales > 0) && (useSetting == "2")) {

            var msg = ""
            if (setM.userSetting.isShowMinPrice) {
                msg = String.format(
                    "System detected that the Unit Price (%s) is lower than Minimum Price (%s)! Do you still want to proceed?",
                    dPrice.toString(), minsales.toString()
                )
            } else {
                msg = String.format("System detected that the Unit Price is lower than Minimum Price! Do you still want to proceed?")
            }

            val builder = AlertDialog.Builder(this)
            builder.setTitle("Reminder")
            builder.setMessage(msg).setCancelable(false)
                .setPositiveButton("Ok",
                    DialogInterface.OnClickListener { dialog, id ->

                        when (mode) {
                            // Mode 1 only redraws. Mode 2 first writes the original price,
                            // formatted by priceFormatDouble, back to the row, then the redraw
                            // below runs.
                            1 -> {
                                reloadTotal()
                            }
                            2 -> {
                                val price = transM.priceFormatDouble(
                                    transM.mCompInfo.price_decimal,
                                    oriPrice
                                )

                                if (isFromCartListing) {
                                    dtl?.sub_total = price.toDouble()
                                } else {
                                    stockDtl?.ref_price = price.toDouble()
                                }
                            }
                        }

                        reloadTotal()
                    })
                .setNegativeButton("Cancel",
                    DialogInterface.OnClickListener { dialog, id ->
                        if (mode == 3) {
                            // Cancelling a reminder raised from the discount dialog (mode 3)
                            // removes the discount and recomputes the total; in other modes Cancel
                            // just closes.
                            if (isFromCartListing) {
                                dtl?.disc_pattern = ""
                                discountEditTxt.setText(dtl?.disc_pattern)
                                dtl = dtl?.let { transM.calculateSubTotal(it) }
                            } else {
                                stockDtl?.disc_pattern = ""
                                discountEditTxt.setText(stockDtl?.disc_pattern)
                                // In package mode the scratch dtl from the discount dialog is
                                // recomputed without the discount, and its sub_total becomes
                                // stockDtl.amount.
                                dtl?.disc_pattern = ""
                                dtl = dtl?.let { transM.calculateSubTotal(it) }
                                dtl?.let { stockDtl?.amount = it.sub_total }
                            }

                            reloadTotal()
                        }

                        dialog.cancel()
                    })
            builder.create().show()

            return false
        } else if ((minsales > dPrice) && (minsales > 0) && (useSetting == "3")) {

            // Setting "3" raises a warning with only Ok; in mode 3, Ok removes the discount the
            // same way the reminder's Cancel does.
            var msg = ""
            if (setM.userSetting.isShowMinPrice) {
                msg = String.format(
                    "System does not allow the Unit Price (%s) to be lower than Minimum Price (%s)!",
                    dPrice.toString(), minsales.toString()
                )
            } else {
                msg =
                    String.format("System does not allow the Unit Price to be lower than Minimum Price!")
            }

            val builder = AlertDialog.Builder(this)
            builder.setTitle("Warning")
            builder.setMessage(msg).setCancelable(false)
                .setPositiveButton("Ok",
                    DialogInterface.OnClickListener { dialog, id ->
                        if (mode == 3) {
                            if (isFromCartListing) {
                                dtl?.disc_pattern = ""
                                discountEditTxt.setText(dtl?.disc_pattern)
                                dtl = dtl?.let { transM.calculateSubTotal(it) }
                            } else {
                                stockDtl?.disc_pattern = ""
                                discountEditTxt.setText(stockDtl?.disc_pattern)
                                dtl?.disc_pattern = ""
                                dtl = dtl?.let { transM.calculateSubTotal(it) }
                                dtl?.let { stockDtl?.amount = it.sub_total }
                            }

                            reloadTotal()
                        }
                    })
            builder.create().show()

            return false
        } else {

            // The price passes, so the total is redrawn and the caller may continue.
            reloadTotal()
            return true
        }
    }

    /**
     * Acts only on the focused field, so saveData can pass every text field and the keyboard is
     * hidden just for the one in use.
     */
    private fun clearFocusAndKeyboard(editText: EditText) {
        if (editText.isFocused) {
            editText.clearFocus()
            MyUtils.hideKeyboard(editText, this)
        }
    }

    /**
     * Each path in stkImgList becomes a page built by StockImageAdapter with the imgPathURL
     * prefix. The indicator is bound after the adapter is set.
     */
    private fun createImageViewPager() {
        val imageAdapter =
            StockImageAdapter(this, this.supportFragmentManager, imgPathURL, stkImgList)

        mainCardsViewPager.adapter = imageAdapter
        mainCardsViewPager.pageMargin = 10
        // Keeps up to 3 pages on each side of the current one alive.
        mainCardsViewPager.offscreenPageLimit = 3
        mainCardsPagerIndicator.setViewPager(mainCardsViewPager)
    }

    /**
     * A path is joined to the imgPathURL prefix; an empty path shows the stock_dummy drawable
     * instead.
     */
    private fun loadPosterImage(imageView: ImageView, imgPath: String) {
        if (imgPath.isNotEmpty()) {
            imageView.loadImage(imgPathURL + imgPath)
        } else {
            imageView.setImageResource(R.drawable.stock_dummy)
        }
    }

    /**
     * Opens the full-screen viewer at the tapped page. With no images it shows one blank entry,
     * which loadPosterImage renders as the placeholder.
     */
    override fun onCardAction(position: Int, imgView: ImageView) {
        imgViewer = StfalconImageViewer.Builder<String>(
            this,
            if (stkImgList.isNotEmpty()) stkImgList else listOf(
                ""
            ), ::loadPosterImage
        )
            .withStartPosition(position)
            .withTransitionFrom(imgView)
            .withImageChangeListener {
                // Keeps the close transition pointed at the tapped page's view as the user swipes.
                imgViewer.updateTransitionImage(imgView)
            }
            .show()
    }

    /**
     * Applies display preferences and user settings to the views. Remarks hidden by preference are
     * emptied.
     */
    private fun checkViewBasedOnSetting() {
        val showRemark1 = myPref.getBoolean(showRemark1Key, true)
        val showRemark2 = myPref.getBoolean(showRemark2Key, true)

        // This runs before the TextWatchers are attached, so only the field is emptied, not the
        // remark stored on the row.
        if (!showRemark1) {
            remark1EditTxt.setText("")
        }
        if (!showRemark2) {
            remark2EditTxt.setText("")
        }

        // Settings 31, 32, 33, 34 and 60 set to "F" lock description, second description, remark
        // 1, remark 2 and discount, in that order.
        checkUserSetting(31, "F")
        checkUserSetting(32, "F")
        checkUserSetting(33, "F")
        checkUserSetting(34, "F")
        checkUserSetting(60, "F")

        // Cart lines cannot change their discount here, so the field is turned into a plain label.
        if (isFromCartListing) {
            discountEditTxt.background = null
            discountEditTxt.hint = null
            discountEditTxt.isEnabled = false
        }

        if (!isFromCartListing) {
            if (stockDtl != null) {
                // A package row of type 2 swaps the read-only quantity row for the editable one
                // with plus and minus buttons; other types keep the layout's defaults.
                if (stockDtl!!.type == 2) {
                    stkQtyEditLL.visibility = View.VISIBLE
                    stkQtyLL.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Disables the view for sID and returns true as soon as any user setting entry has that id and
     * a value equal to status; returns false when none matches.
     */
    private fun checkUserSetting(sID: Int, status: String): Boolean {
        for (i in 0 until setM.userHasSettingList.size) {
            if ((setM.userHasSettingList[i].setting_id == sID) && (setM.userHasSettingList[i].value == status)) {

                when (sID) {
                    31 -> stkDescEditTxt.isEnabled = false
                    32 -> stkDesc2EditTxt.isEnabled = false
                    33 -> remark1EditTxt.isEnabled = false
                    34 -> remark2EditTxt.isEnabled = false
                    60 -> {
                        discountEditTxt.background = null
                        discountEditTxt.hint = null
                        discountEditTxt.isEnabled = false
                    }
                }

                return true
            }
        }

        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.package_menu, menu)
        return true
    }

    /**
     * The menu's save item goes through the same saveData path as the save button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        if (item.itemId == R.id.action_save) {
            saveData()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * After the default back handling, finish is followed by the slide-out animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * The up arrow behaves as back, with the same animation.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
