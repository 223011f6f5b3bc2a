/*
 * Shows one promotion item as an editable cart line and hands the edited TransDtl back to the
 * calling screen as an activity result. onCreate binds the views, loads trans, promo, promoItem
 * and the flags from saved state or intent extras, builds or takes the TransDtl, then fills the
 * views. When SO quantity control is on, a background job refreshes the stock location quantities
 * and runs setupData again. The plus and minus buttons, the Enter key and the text watcher all
 * write dtl.quantity and call calculateTransDetail. Saving first passes the balance-quantity
 * check, then returns isAdd, idxDtl, transDtl and isDelete.
 */
package com.galletix.thundersales.views.tab.order.addtocart.promotionitem

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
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
import com.galletix.thundersales.models.Promotion
import com.galletix.thundersales.models.PromotionItem
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockLocationQty
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.hideKeyboard
import com.galletix.thundersales.utils.extension.loadImage
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toTwoDigits
import com.galletix.thundersales.views.adapter.StockImageAdapter
import com.galletix.thundersales.views.modules.stock.image.ImageFragment
import com.stfalcon.imageviewer.StfalconImageViewer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.relex.circleindicator.CircleIndicator

class PromotionItemDtlActivity : AppCompatActivity(),
    ImageFragment.OnCardActionListener {

    lateinit var db: DatabaseManager
    lateinit var transM: TransManager
    private lateinit var setM: SettingManager
    lateinit var apiM: APIManager

    private var stkImgList: ArrayList<String> = ArrayList()

    private lateinit var mainCardsViewPager: ViewPager
    private lateinit var mainCardsPagerIndicator: CircleIndicator

    private lateinit var stkCodeTxtView: TextView
    private lateinit var stkBalQtyTxtView: TextView
    private lateinit var stkBarcodeTxtView: TextView
    private lateinit var stkDescEditTxt: EditText
    private lateinit var stkDesc2EditTxt: EditText

    private lateinit var minusBtn: Button
    private lateinit var plusBtn: Button
    private lateinit var qtyEditTxt: EditText

    private lateinit var stkRefPriceTxtView: TextView
    private lateinit var stkBasePriceTxtView: TextView
    private lateinit var stkDiscountTxtView: TextView
    private lateinit var subtotalTxtView: TextView
    private lateinit var taxAmtTxtView: TextView
    private lateinit var totalAmtTxtView: TextView

    private lateinit var remark1EditTxt: TextView
    private lateinit var remark2EditTxt: TextView

    private lateinit var saveOrUpdateBtn: Button

    private lateinit var stkQtyCountLLayout: LinearLayout
    private lateinit var balQtyCountTxtView: TextView
    private lateinit var SOqtyCountTxtView: TextView
    private lateinit var qtyCountTxtView: TextView
    private lateinit var availableQtyTxtView: TextView

    private lateinit var stkBalQtLLayout: LinearLayout
    /**
     * Defaults to 3 when neither the saved state nor the intent carries it. setupData passes 3 to
     * addPromoItem for every value except 5.
     */
    private var filterType = 3
    private var imgPathURL = ""
    private lateinit var promo: Promotion
    lateinit var promoItem: PromotionItem
    /**
     * True means an existing cart line is being edited. setupData then takes transDtl from the
     * intent and titles the screen "Edit Promo. Item"; false builds a new TransDtl.
     */
    private var isAdd = false
    /**
     * Not used for any lookup here; it is only handed back in the result so the caller can find
     * its line.
     */
    private var idxDtl = 0
    private var userHasSettingList: ArrayList<UserHasSetting> = ArrayList()
    /**
     * The cart line being edited. calculateTransDetail replaces it with the object returned by
     * transM.calculateSubTotal, so hold no other reference to an earlier instance.
     */
    lateinit var dtl: TransDtl

    /**
     * Read by setupData, setupStkQtyCount and displayDialogBalQty. Its bal_qty, outstanding_qty
     * and location stand in for promoItem.bal_qty when location view or SO quantity control is on.
     */
    var stkLocationQty: StockLocationQty = StockLocationQty()

    /**
     * Rebuilt from scratch on every setupStkQtyCount call; it is the cart total for this stock,
     * UOM and location.
     */
    private var orderedQty: Double = 0.0
    /**
     * Holds the value of user setting 52; only the exact string "T" switches the bal-qty views to
     * location figures.
     */
    private var isViewByLocation = ""
    /**
     * Kept so onDestroy can cancel the GlobalScope coroutine. That scope is not tied to this
     * activity, so the job would otherwise outlive it and touch destroyed views.
     */
    private var balQtyJob: Job? = null
    private var balQtyDialog: ProgressDialog? = null

    override fun onDestroy() {
        balQtyJob?.cancel()
        // Dismissing here stops a still-showing progress dialog from outliving its window when the
        // activity is destroyed mid-load.
        balQtyDialog?.dismiss()
        super.onDestroy()
    }
    lateinit var trans: Trans

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotion_item_dtl)
        // Order matters: managers first, views before data, because initData may start
        // getLatestBalQtyFromApi, whose dialog and later setupData call need both.
        initObject()
        initView()
        initData(savedInstanceState)
        setupData()
        setupView()
        setupOnClickListener()
    }

    /**
     * Reads back the same keys written in onSaveInstanceState.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        trans = savedInstanceState.getSerializable("trans") as Trans
        dtl = savedInstanceState.getSerializable("transDtl") as TransDtl
        promo = savedInstanceState.getSerializable("promo") as Promotion
        promoItem = savedInstanceState.getSerializable("promoItem") as PromotionItem
        isAdd = savedInstanceState.getBoolean("isAdd", false)
        idxDtl = savedInstanceState.getInt("idxDtl", 0)
        filterType = savedInstanceState.getInt("filterType", 3)
        imgPathURL = savedInstanceState.getString("imgPathURL", "")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The keys must match those read in initData and onRestoreInstanceState. dtl is always
        // initialized by then because setupData sets it during onCreate.
        outState.putSerializable("trans", trans)
        outState.putSerializable("transDtl", dtl)
        outState.putSerializable("promo", promo)
        outState.putSerializable("promoItem", promoItem)
        outState.putBoolean("isAdd", isAdd)
        outState.putInt("idxDtl", idxDtl)
        outState.putInt("filterType", filterType)
        outState.putString("imgPathURL", imgPathURL)
        super.onSaveInstanceState(outState)
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        transM = TransManager.getInstance(this)
        setM = SettingManager.getInstance(this)
        apiM = APIManager(this)
    }

    private fun initData(savedInstanceState: Bundle?) {
        // On recreation every field comes from the bundle, including dtl, so setupData's
        // isInitialized checks keep the edited line instead of rebuilding it.
        if (savedInstanceState != null) {
            trans = savedInstanceState.getSerializable("trans") as Trans
            dtl = savedInstanceState.getSerializable("transDtl") as TransDtl
            promo = savedInstanceState.getSerializable("promo") as Promotion
            promoItem = savedInstanceState.getSerializable("promoItem") as PromotionItem
            isAdd = savedInstanceState.getBoolean("isAdd", false)
            idxDtl = savedInstanceState.getInt("idxDtl", 0)
            filterType = savedInstanceState.getInt("filterType", 3)
            imgPathURL = savedInstanceState.getString("imgPathURL", "")
        } else {
            // A fresh start needs trans, promo and promoItem in the intent extras; extras!! throws
            // if the intent has none. transDtl is not read here, because setupData reads it only
            // for an existing line.
            trans = getIntent().extras!!.get("trans") as Trans
            promo = getIntent().extras!!.get("promo") as Promotion
            promoItem = getIntent().extras!!.get("promoItem") as PromotionItem
            isAdd = getIntent().extras!!.getBoolean("isAdd", false)
            idxDtl = getIntent().extras!!.getInt("idxDtl", 0)
            filterType = getIntent().extras!!.getInt("filterType", 3)
            imgPathURL = getIntent().extras!!.getString("imgPathURL", "")
        }
        // Must load before getSettingValue, which scans this list.
        userHasSettingList = db.getUserHasSetting()

        isViewByLocation = getSettingValue(52)

        // The bal-qty refresh runs only under SO quantity control. Otherwise stkLocationQty keeps
        // its constructed values.
        if (transM.isSOQtyControl()) {
            getLatestBalQtyFromApi()
        }
    }

    private fun initView() {
        mainCardsViewPager = findViewById(R.id.mainCardsViewPager)
        mainCardsPagerIndicator = findViewById(R.id.mainCardsPagerIndicator)

        stkDescEditTxt = findViewById(R.id.stkDescEditTxt)
        stkDesc2EditTxt = findViewById(R.id.stkDesc2EditTxt)
        stkCodeTxtView = findViewById(R.id.stkCodeTxtView)
        stkBalQtyTxtView = findViewById(R.id.stkBalQtyTxtView)
        stkBarcodeTxtView = findViewById(R.id.stkBarcodeTxtView)

        minusBtn = findViewById(R.id.minusBtn)
        qtyEditTxt = findViewById(R.id.qtyEditTxt)
        plusBtn = findViewById(R.id.plusBtn)

        stkRefPriceTxtView = findViewById(R.id.stkRefPriceTxtView)
        stkBasePriceTxtView = findViewById(R.id.stkBasePriceTxtView)
        stkDiscountTxtView = findViewById(R.id.stkDiscountTxtView)
        subtotalTxtView = findViewById(R.id.subtotalTxtView)
        taxAmtTxtView = findViewById(R.id.taxAmtTxtView)
        totalAmtTxtView = findViewById(R.id.totalAmtTxtView)

        remark1EditTxt = findViewById(R.id.remark1EditTxt)
        remark2EditTxt = findViewById(R.id.remark2EditTxt)

        saveOrUpdateBtn = findViewById(R.id.saveOrUpdateBtn)

        stkBalQtLLayout = findViewById(R.id.stkBalQtLLayout)
        stkQtyCountLLayout = findViewById(R.id.stkQtyCountLLayout)

        qtyCountTxtView = findViewById(R.id.qtyCountTxtView)
        availableQtyTxtView = findViewById(R.id.availableQtyTxtView)
        balQtyCountTxtView = findViewById(R.id.balQtyCountTxtView)
        SOqtyCountTxtView = findViewById(R.id.SOqtyCountTxtView)

        // Caps input length at 700 and 100 characters for the two remark fields.
        remark1EditTxt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(700))
        remark2EditTxt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(100))
    }

    private fun setupData() {
        // isAdd false is the new-line path. dtl is created only once; a restored or already-set
        // dtl skips this block, which keeps edits when the coroutine calls setupData again.
        if (!isAdd){
            title = "New Promo. Item"
            if (!::dtl.isInitialized) {
            dtl = TransDtl()
            // Any filterType other than 5 is passed as 3, so values such as 4 are never forwarded.
            dtl.addPromoItem(trans, promo, promoItem, if(filterType!=5) 3 else filterType)

            // A Stock object is built only to carry the promotion item's tax code and rate into
            // getStockTax, which sets the line's tax from company info and the transaction.
            var stock = Stock()
            stock.tax_code = promoItem.tax_code
            stock.tax_rate = promoItem.tax_rate
            dtl.getStockTax(transM.mCompInfo,stock,trans)
            }
        }
        else{
            title = "Edit Promo. Item"
            if (!::dtl.isInitialized)
                dtl = getIntent().extras!!.get("transDtl") as TransDtl
        }

        // Images are looked up by company id and stock code; the pager is rebuilt on every
        // setupData run.
        stkImgList = db.getStkImg(arrayOf(promoItem.company_id.toString(), promoItem.stock_code))
        createImageViewPager()

        stkDescEditTxt.setText(dtl.description)
        stkDesc2EditTxt.setText(dtl.description2)
        stkCodeTxtView.text = dtl.stock_code

        var modBalQty = promoItem.bal_qty

        // With SO quantity control or location view, the header balance comes from stkLocationQty
        // instead of the promotion item.
        if (transM.isSOQtyControl() || isViewByLocation == "T"){
            modBalQty = stkLocationQty.bal_qty
        }

        stkBalQtyTxtView.text = "${transM.numberFormatDouble(transM.mCompInfo.stock_decimal,modBalQty)} ${dtl.uom}"
        stkBarcodeTxtView.text = dtl.barcode

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // The positive colour is set first so a second setupData run resets a previously
            // negative label; a balance of 0 or below then turns it negative, e.g. 0.0 shows red.
            stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyPositive,this.getTheme()))
        } else{
            stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyPositive))
        }

        if (modBalQty <= 0.0){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyNegative,this.getTheme()))
            } else{
                stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyNegative))
            }
        }

        // When setupData runs again from the coroutine, the text watcher is already attached, so
        // this setText also fires onTextChanged and recalculates.
        qtyEditTxt.setText(transM.numberFormatDouble(transM.mCompInfo.stock_decimal,dtl.quantity))
        // ref_price and unit_price are force-unwrapped; a null value throws here.
        stkRefPriceTxtView.text = transM.numberFormatDouble(transM.mCompInfo.price_decimal, promoItem.ref_price!!).currency()

        stkBasePriceTxtView.text = transM.numberFormatDouble(transM.mCompInfo.price_decimal, dtl.unit_price!!).currency()

        stkDiscountTxtView.text = dtl.disc_pattern

        // Totals are computed before the remarks are filled so the amount views match the loaded
        // quantity.
        calculateTransDetail()

        remark1EditTxt.text = dtl.remark_dtl1
        remark2EditTxt.text = dtl.remark_dtl2

    }

    private fun setupView() {
        if (isAdd){
            saveOrUpdateBtn.text = "Update to Cart"
        } else{
            saveOrUpdateBtn.text = "Add to Cart"
        }
        // The quantity-count panel is hidden unless SO quantity control is on, but
        // setupStkQtyCount still fills its text either way.
        stkQtyCountLLayout.visibility = View.GONE

        if (transM.isSOQtyControl()){
            stkQtyCountLLayout.visibility = View.VISIBLE
        }
        setupStkQtyCount()
    }

    private fun setupOnClickListener() {

        plusBtn.setOnClickListener {
            val qtyEditTxtStr = qtyEditTxt.text.toString()
            if (qtyEditTxt.isFocused) {
                qtyEditTxt.clearFocus()
                this@PromotionItemDtlActivity.hideKeyboard(qtyEditTxt)
            }

            // Empty or unparsable text resets the quantity to 1.00; a number is raised by 1 and
            // rounded to stock_decimal, e.g. "2" becomes 3.
            if (qtyEditTxtStr.length > 0) {
                if (qtyEditTxtStr.toDoubleOrNull() != null) {
                    var qty = qtyEditTxtStr.toDouble().plus(1)
                    qty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, qty).toDouble()
                    dtl.quantity = qty
                    // setText also fires the text watcher, which parses the same text into
                    // dtl.quantity and recalculates again.
                    qtyEditTxt.setText(
                        transM.numberFormatDouble(
                            transM.mCompInfo.stock_decimal,
                            dtl.quantity
                        )
                    )
                    calculateTransDetail()
                }
                else {
                    dtl.quantity = 1.00
                    qtyEditTxt.setText(
                        transM.numberFormatDouble(
                            transM.mCompInfo.stock_decimal,
                            dtl.quantity
                        )
                    )
                    calculateTransDetail()
                }
            }
            else {
                dtl.quantity = 1.00
                qtyEditTxt.setText(
                    transM.numberFormatDouble(
                        transM.mCompInfo.stock_decimal,
                        dtl.quantity
                    )
                )
                calculateTransDetail()
            }
        }

        qtyEditTxt.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Runs on every keystroke. Empty or non-numeric text sets quantity to 0.0, so the
                // totals drop to zero while the user types, e.g. after deleting every digit.
                if (qtyEditTxt.text.length > 0) {
                    val qtyEditTxtStr = qtyEditTxt.text.toString()
                    if (qtyEditTxtStr.toDoubleOrNull() != null) {
                        dtl.quantity =
                            transM.numberFormatDouble(
                                transM.mCompInfo.stock_decimal,
                                qtyEditTxtStr.toDouble()
                            ).toDouble()
                        // The count panel refreshes only for parsable input under SO quantity
                        // control.
                        if (transM.isSOQtyControl())
                            setupStkQtyCount()
                    }
                    else
                        dtl.quantity = 0.0
                }
                else
                    dtl.quantity = 0.0
                calculateTransDetail()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}
        })

        qtyEditTxt.setOnKeyListener { v, keyCode, event ->
            val qtyEditTxtStr = qtyEditTxt.text.toString()
            // Acts only on key-up of Enter and consumes it by returning true; other keys return
            // false so normal typing goes through.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                if (qtyEditTxtStr.length > 0) {
                    val qtyEditTxtDouble = qtyEditTxtStr.toDoubleOrNull()
                    if (qtyEditTxtDouble != null) {
                        // Zero, negative, unparsable or empty input all clear the field and set
                        // quantity 0, which savePromotion later reports as isDelete true.
                        if (qtyEditTxtDouble > 0.0) {
                            dtl.quantity = transM.numberFormatDouble(
                                transM.mCompInfo.stock_decimal,
                                qtyEditTxtDouble
                            ).toDouble()
                            qtyEditTxt.setText(
                                transM.numberFormatDouble(
                                    transM.mCompInfo.stock_decimal,
                                    dtl.quantity
                                )
                            )
                            if (transM.isSOQtyControl()) {
                                setupStkQtyCount()
                            }
                        }
                        else {
                            dtl.quantity = 0.00
                            qtyEditTxt.setText("")
                        }
                    }
                    else {
                        dtl.quantity = 0.00
                        qtyEditTxt.setText("")
                    }
                }
                else {
                    dtl.quantity = 0.00
                    qtyEditTxt.setText("")
                }
                calculateTransDetail()
                qtyEditTxt.clearFocus()
                this@PromotionItemDtlActivity.hideKeyboard(qtyEditTxt)
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        minusBtn.setOnClickListener {
            if (qtyEditTxt.isFocused) {
                qtyEditTxt.clearFocus()
                this@PromotionItemDtlActivity.hideKeyboard(qtyEditTxt)
            }
            val qtyEditTxtStr = qtyEditTxt.text.toString()
            if (qtyEditTxtStr.length > 0) {
                // Values above 1 are lowered by 1, e.g. "3" becomes 2. "1", anything below it or
                // non-numeric text clears the field and sets quantity 0. An empty field does
                // nothing at all.
                if (qtyEditTxtStr.toDoubleOrNull() != null && qtyEditTxtStr.toDouble() > 1.0) {
                    var qty = qtyEditTxtStr.toDouble().minus(1)
                    qty =
                        transM.numberFormatDouble(transM.mCompInfo.stock_decimal, qty).toDouble()
                    dtl.quantity = qty
                    qtyEditTxt.setText(
                        transM.numberFormatDouble(
                            transM.mCompInfo.stock_decimal,
                            dtl.quantity
                        )
                    )
                }
                else {
                    dtl.quantity = 0.00
                    qtyEditTxt.setText("")
                }
                calculateTransDetail()
            }
        }

        saveOrUpdateBtn.setOnClickListener {
            // Saving waits on the callback, because the warning dialogs answer asynchronously;
            // savePromotion runs only on a true result.
            checkStkBalQtyCtrl(promoItem, dtl) { result ->
                if (result) {
                    savePromotion()
                }
            }
        }

        stkBalQtLLayout.setOnClickListener {
            displayDialogBalQty()
        }
    }

    private fun displayDialogBalQty() {
        val inflater: View = View.inflate(this, R.layout.dialog_bal_qty, null)

        var stkCodeTxtView = inflater.findViewById<TextView>(R.id.stkCodeTxtView)
        var stkUomTxtView = inflater.findViewById<TextView>(R.id.stkUomTxtView)
        var stkLocationTxtView = inflater.findViewById<TextView>(R.id.stkLocationTxtView)
        var stkBalQtyTxtView = inflater.findViewById<TextView>(R.id.stkBalQtyTxtView)
        var stkOSQTxtView = inflater.findViewById<TextView>(R.id.stkOSQTxtView)
        var stkAvailableTxtView = inflater.findViewById<TextView>(R.id.stkAvailableTxtView)

        // With location view, available is balance minus outstanding SO quantity, e.g. bal 10 and
        // outstanding 4 give 6. Otherwise it is the promotion item's balance.
        val stkBalQty =
            if (isViewByLocation == "T") stkLocationQty.bal_qty - stkLocationQty.outstanding_qty else promoItem.bal_qty

        stkCodeTxtView.text = ": ${promoItem.stock_code}"
        stkUomTxtView.text = ": ${promoItem.uom}"
        if (isViewByLocation == "T")
            stkLocationTxtView.text = ": ${stkLocationQty.location}"
        else
            stkLocationTxtView.text = ": ${transM.mTrans!!.location}"
        if (isViewByLocation == "T")
            stkBalQtyTxtView.text = ": ${stkLocationQty.bal_qty}"
        else
            stkBalQtyTxtView.text = ": ${promoItem.bal_qty}"

        // The colour follows the balance shown above.
        if ((if (isViewByLocation == "T") stkLocationQty.bal_qty else promoItem.bal_qty) <= 0.0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stkBalQtyTxtView.setTextColor(
                    resources.getColor(
                        R.color.colorBalQtyNegative,
                        this.getTheme()
                    )
                )
            }
            else {
                stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyNegative))
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stkBalQtyTxtView.setTextColor(
                    resources.getColor(
                        R.color.colorBalQtyPositive,
                        this.getTheme()
                    )
                )
            }
            else {
                stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyPositive))
            }
        }

        if (isViewByLocation == "T")
            stkOSQTxtView.text = ": ${stkLocationQty.outstanding_qty}"
        else
            stkOSQTxtView.text = ": 0.0"
        if (isViewByLocation == "T")
            stkAvailableTxtView.text = ": $stkBalQty"
        else
            stkAvailableTxtView.text = ": ${promoItem.bal_qty}"

        // A zero or negative value shows red here.
        if (stkBalQty <= 0.00) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stkAvailableTxtView.setTextColor(
                    resources.getColor(R.color.colorBalQtyNegative, this.getTheme())
                )
            }
            else {
                stkAvailableTxtView.setTextColor(resources.getColor(R.color.colorBalQtyNegative))
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stkAvailableTxtView.setTextColor(
                    resources.getColor(R.color.colorBalQtyPositive, this.getTheme())
                )
            }
            else {
                stkAvailableTxtView.setTextColor(resources.getColor(R.color.colorBalQtyPositive))
            }
        }

        val builder = AlertDialog.Builder(this)
        builder.setView(inflater)
        builder.setNegativeButton(
            "Close"
        ) { dialog, inte -> dialog.cancel() }
        val dialog = builder.create()
        dialog.show()
    }

    private fun displayTotalAmount(){
        // Amounts use a fixed two decimals, not company price_decimal, and follow the device's
        // default locale for the decimal separator.
        subtotalTxtView.text = String.format("%.2f", (dtl.sub_total))
        taxAmtTxtView.text = "${dtl.tax_code} ${dtl.tax_rate}%" + String.format(
            " %.2f",
            (dtl.tax_amt)
        )
        totalAmtTxtView.text = String.format("%.2f", dtl.tax_inc_amt)
    }

    internal fun savePromotion(){
        val intent = Intent()
        intent.putExtra("isAdd", isAdd)
        intent.putExtra("idxDtl", idxDtl)
        intent.putExtra("transDtl", dtl)
        // A quantity of 0 or below tells the caller to remove the line instead of saving it, e.g.
        // after the minus button clears the field.
        intent.putExtra("isDelete", if(dtl.quantity>0) false else true)
        setResult(Activity.RESULT_OK, intent)
        finish()
        // Called after finish so the closing uses the slide animations.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    private fun getSettingValue(sID:Int):String{
        // Returns the first matching setting's value, or an empty string when the id is not in
        // userHasSettingList.
        var sValue = ""
        for (i in userHasSettingList){
            if(i.setting_id == sID){
                sValue = i.value
                break
            }
        }
        return sValue
    }

    private fun getLatestBalQtyFromApi() {
        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Loading....")
        progressDialog.show()
        balQtyDialog = progressDialog
        // The coroutine runs on Main; only loadStockLocationQty moves to the IO dispatcher. The
        // 200 ms delay comes before that load.
        balQtyJob = GlobalScope.launch(Dispatchers.Main) {
            delay(200)
            withContext(Dispatchers.IO) { loadStockLocationQty() }
            // setupData runs again here and refreshes the views from the existing dtl.
            runOnUiThread {
                setupData()
                // Both setupData and setupStkQtyCount read stkLocationQty, so they run only after
                // the IO call returns.
                setupStkQtyCount()
            }
            // The dialog closes only after the views refresh. If the job is cancelled first,
            // onDestroy dismisses it instead.
            progressDialog.dismiss()
        }
    }

    private fun setupStkQtyCount() {
        orderedQty = 0.0
        // The tdItem.id check leaves out any saved copy of this line, so its quantity is counted
        // once through dtl.quantity. Example: two other lines of 2 and 3, plus this line at 1,
        // give 6.
        if (transM.mTransDtlList.isNotEmpty()) {
            // Other cart lines of the same stock, UOM and location, plus this line
            for (tdItem in transM.mTransDtlList) {
                if (tdItem.stock_code == promoItem.stock_code &&
                    tdItem.uom == promoItem.uom &&
                    tdItem.location.equals(stkLocationQty.location) &&
                    tdItem.id != dtl.id
                ) {
                    orderedQty += tdItem.quantity
                }
            }
            orderedQty += dtl.quantity
        }
        else
            orderedQty = dtl.quantity

        var stkBalQty = 0.00
        var outstandingQty = 0.00

        // Outstanding quantity is only subtracted under location view; otherwise it stays 0.
        if (isViewByLocation == "T") {
            stkBalQty = stkLocationQty.bal_qty
            outstandingQty = stkLocationQty.outstanding_qty
        }
        else
            stkBalQty = promoItem.bal_qty

        // Example: bal 10, outstanding 5, ordered 6 gives -1, which turns the panel red below.
        val avail_qty = stkBalQty - outstandingQty - orderedQty

        balQtyCountTxtView.text = "Bal. Qty : ${transM.numberFormatDouble(transM.mCompInfo.stock_decimal, stkBalQty)}"
        SOqtyCountTxtView.text = "Outstanding SO Qty : ${transM.numberFormatDouble(transM.mCompInfo.stock_decimal, outstandingQty)}"
        qtyCountTxtView.text = "Total Order Qty : ${transM.numberFormatDouble(transM.mCompInfo.stock_decimal, orderedQty)}"
        availableQtyTxtView.text = "Available Qty : ${transM.numberFormatDouble(transM.mCompInfo.stock_decimal, avail_qty)}"

        // The primary colour is reset on every call so the panel returns to normal once available
        // quantity is 0 or more.
        stkQtyCountLLayout.setBackgroundResource(R.color.colorPrimary)

        if(avail_qty < 0.00)
            stkQtyCountLLayout.setBackgroundColor(Color.RED)
    }

    private fun createImageViewPager() {
        // The adapter gets the base imgPathURL and the image list. The indicator must be bound
        // after the adapter is set.
        mainCardsViewPager.adapter =
            StockImageAdapter(
                this@PromotionItemDtlActivity,
                supportFragmentManager,
                imgPathURL,
                stkImgList
            )
        mainCardsViewPager.pageMargin = 10;
        // Keeps 3 pages on each side of the current one in memory.
        mainCardsViewPager.offscreenPageLimit = 3;
        mainCardsPagerIndicator.setViewPager(mainCardsViewPager)
    }

    private fun loadPosterImage(imageView: ImageView, imgPath: String) {
        // Paths are joined onto imgPathURL; an empty path shows the stock_dummy placeholder.
        if (imgPath.length > 0) {
            imageView.loadImage(imgPathURL + imgPath)
        } else {
            imageView.setImageResource(R.drawable.stock_dummy)
        }
    }

    private var imgViewer: StfalconImageViewer<String>? = null
    override fun onCardAction(position: Int, imgView: ImageView) {
        // An empty image list is swapped for one empty path, so the viewer still opens and
        // loadPosterImage shows the placeholder.
        imgViewer = StfalconImageViewer.Builder(
            this,
            if (stkImgList.size > 0) stkImgList else listOf(""),
            ::loadPosterImage
        )
            .withStartPosition(position)
            .withTransitionFrom(imgView)
            .withImageChangeListener({ p -> imgViewer?.updateTransitionImage(imgView) })
            .show()
    }

    private fun calculateTransDetail(){
        // Subtotal comes from TransManager, then tax is derived from it. Inclusive example: if
        // subtotal is 106 and calculateTaxAmt returns 6, sub_total becomes 100 and tax_inc_amt
        // 106. Exclusive: 100 plus 6 gives 106.
        dtl = transM.calculateSubTotal(dtl)
        dtl.tax_amt = transM.calculateTaxAmt(dtl.sub_total, dtl.tax_rate, dtl.is_tax_inclusive)
        if(dtl.is_tax_inclusive ==1)
            dtl.sub_total = (dtl.sub_total - dtl.tax_amt).toTwoDigits()
        dtl.tax_inc_amt = (dtl.sub_total + dtl.tax_amt).toTwoDigits()
        displayTotalAmount()
    }

    private fun checkStkBalQtyCtrl(item: PromotionItem, dtl: TransDtl, myCallback: (Boolean) -> Unit){
        // Mode "1" only warns and lets OK continue; mode "2" blocks when quantity exceeds balance;
        // any other value passes. Every check uses promoItem.bal_qty, not location figures.
        if(setM.userSetting.stkBalQtyCtrl == "1"){
            // A balance of 0 or below warns whatever the quantity; otherwise a warning shows only
            // when quantity exceeds balance, e.g. 6 against 5.
            if(item.bal_qty <= 0.0) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.title_item_bal_qty_alert))
                builder.setMessage(getString(R.string.desc_item_bal_qty_alert))
                    .setCancelable(false)
                    .setPositiveButton("Ok") { dialog, id ->
                        myCallback(true)
                    }
                    .setNegativeButton(
                        "Cancel"
                    ) { dialog, id ->
                        myCallback(false)
                        dialog.cancel()
                    }
                val alert = builder.create()
                alert.show()
            }
            else if(dtl.quantity > item.bal_qty){
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.title_item_bal_qty_alert))
                builder.setMessage(getString(R.string.desc_item_bal_qty_alert_over))
                    .setCancelable(false)
                    .setPositiveButton("Ok") { dialog, id ->
                        myCallback(true)
                    }
                    .setNegativeButton(
                        "Cancel"
                    ){dialog, id ->
                        myCallback(false)
                        dialog.cancel()
                    }
                val alert = builder.create()
                alert.show()
            }
            else{
                myCallback(true)
            }
        }
        else if(setM.userSetting.stkBalQtyCtrl == "2"){
            // Example: balance 5 and quantity 6 shows the block dialog and returns false, so
            // nothing is saved; quantity 5 passes.
            if(dtl.quantity > item.bal_qty){
                val title = getString(R.string.title_item_bal_qty_block)
                val message = getString(R.string.desc_item_bal_qty_block)
                MyUtils.showDialog(this, title, message)
                myCallback(false)
            }
            else{
                myCallback(true)
            }
        }
        else{
            myCallback(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.promotion_item_dtl_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.action_cart_update -> {
                // The menu path calls savePromotion directly without running checkStkBalQtyCtrl.
                savePromotion()
            }
            // On confirm, the same result keys as savePromotion are returned, with isDelete forced
            // true whatever the quantity.
            R.id.action_cart_delete -> {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Delete Item")
                builder.setMessage("Are you sure you want to delete this item?")
                    .setCancelable(false)
                    .setPositiveButton("Ok") { dialog, id ->
                        (Toast.makeText(this, "The item has been deleted", Toast.LENGTH_SHORT)).show()
                        val intent = Intent()
                        intent.putExtra("isAdd", isAdd)
                        intent.putExtra("idxDtl", idxDtl)
                        intent.putExtra("transDtl", dtl)
                        intent.putExtra("isDelete", true)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                    }
                    .setNegativeButton(
                        "Cancel"
                    ) { dialog, id ->
                        dialog.cancel()
                    }
                val alert = builder.create()
                alert.show()
            }
        }
        // Reached for every item, including after the delete dialog opens.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Leaves without calling setResult, so the caller gets a cancelled result and the cart
        // line is unchanged.
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation goes through the same exit as Back, with the same animation and no result.
        onBackPressed();
        return true
    }

}
