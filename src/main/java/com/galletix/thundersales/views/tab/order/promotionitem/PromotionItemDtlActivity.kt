/*
 * Shows one promotion line of an order, lets the user change its quantity, and hands the line back
 * to the calling screen as an activity result. onCreate first loads the helpers and the data,
 * either from saved state or from the intent. It then binds the views and builds or loads the
 * TransDtl in setupData, which also fills the views and computes totals, and only after that
 * attaches listeners. The plus and minus buttons, typed text and the Enter key all write
 * dtl.quantity and then rerun calculateTransDetail, which refreshes subtotal, tax and total.
 * Saving or deleting packs dtl with isAdd, idxDtl and an isDelete flag into the result intent and
 * finishes. Stock images come from the database into a pager, and tapping one opens a full-screen
 * viewer.
 */
package com.galletix.thundersales.views.tab.order.promotionitem

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Promotion
import com.galletix.thundersales.models.PromotionItem
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.hideKeyboard
import com.galletix.thundersales.utils.extension.loadImage
import com.galletix.thundersales.utils.extension.toTwoDigits
import com.galletix.thundersales.views.adapter.StockImageAdapter
import com.galletix.thundersales.views.modules.stock.image.ImageFragment
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.listeners.OnImageChangeListener
import com.stfalcon.imageviewer.loader.ImageLoader

import me.relex.circleindicator.CircleIndicator

/**
 * Implements OnCardActionListener so image pages in the pager report taps back through
 * onCardAction.
 */
class PromotionItemDtlActivity : AppCompatActivity(), ImageFragment.OnCardActionListener {

    //activity view
    private lateinit var saveOrUpdateBtn: Button

    //view
    private lateinit var mainCardsViewPager: ViewPager
    private lateinit var mainCardsPagerIndicator: CircleIndicator
    private lateinit var stkDescEditTxt: EditText
    private lateinit var stkDesc2EditTxt: EditText
    private lateinit var stkCodeTxtView: TextView
    private lateinit var stkBalQtyTxtView: TextView
    private lateinit var stkBarcodeTxtView: TextView
    private lateinit var minusBtn: Button
    private lateinit var qtyEditTxt: EditText
    private lateinit var plusBtn: Button
    private lateinit var stkRefPriceTxtView: TextView
    private lateinit var stkBasePriceTxtView: TextView
    private lateinit var stkDiscountTxtView: TextView
    private lateinit var subtotalTxtView: TextView
    private lateinit var taxAmtTxtView: TextView
    private lateinit var totalAmtTxtView: TextView
    private lateinit var remark1EditTxt: TextView
    private lateinit var remark2EditTxt: TextView

    //object global
    private lateinit var db: DatabaseManager
    private lateinit var transMgr: TransManager

    //data global
    private lateinit var trans: Trans
    /**
     * The line being edited; calculateTransDetail replaces it with the object returned by
     * TransManager, so no other reference to the old object stays current.
     */
    private lateinit var dtl: TransDtl
    private lateinit var promo: Promotion
    private lateinit var promoItem: PromotionItem
    /**
     * True means an existing line is being edited: setupData then loads transDtl from the intent
     * and the button reads "Update to Cart".
     */
    private var isAdd = false
    /**
     * Returned unchanged in the result so the caller can find which line this was.
     */
    private var idxDtl = 0
    private var stkImgList = arrayListOf<String>()
    /**
     * Only the value 5 changes behaviour here; any other value is passed to addPromoItem as 3.
     */
    private var filterType = 3
    /**
     * Prefix joined in front of each stored image path when images load.
     */
    private var imgPathURL = ""
    private lateinit var imgViewer: StfalconImageViewer<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotion_item_dtl)
        // The order matters: initObject and initView must finish before setupData uses db,
        // transMgr and the views.
        initObject()
        initData(savedInstanceState)
        initView()
        setupData()
        setupView()
        // Listeners are attached last, so the qtyEditTxt.setText in setupData does not fire the
        // quantity watcher.
        setupOnClickListener()
    }

    /**
     * Runs after onCreate and reads the same keys from the same bundle that initData already read,
     * so the screen built in onCreate still matches these fields.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        trans = savedInstanceState.getSerializable("trans")!! as Trans
        dtl = savedInstanceState.getSerializable("transDtl")!! as TransDtl
        promo = savedInstanceState.getSerializable("promo")!! as Promotion
        promoItem = savedInstanceState.getSerializable("promoItem")!! as PromotionItem
        isAdd = savedInstanceState.getBoolean("isAdd", false)
        idxDtl = savedInstanceState.getInt("idxDtl", 0)
        filterType = savedInstanceState.getInt("filterType", 3)
        imgPathURL = savedInstanceState.getString("imgPathURL", "")
    }

    /**
     * The keys written here must match the ones read in initData and onRestoreInstanceState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            putSerializable("trans", trans)
            putSerializable("transDtl", dtl)
            putSerializable("promo", promo)
            putSerializable("promoItem", promoItem)
            putBoolean("isAdd", isAdd)
            putInt("idxDtl", idxDtl)
            putInt("filterType", filterType)
            putString("imgPathURL", imgPathURL)
        }

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState)
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        transMgr = TransManager.getInstance(this)
    }

    private fun initData(savedInstanceState: Bundle?) {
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
            // The intent branch never sets dtl; setupData supplies it later, either freshly built
            // or taken from the intent's transDtl extra.
            trans = intent.extras!!.get("trans") as Trans
            promo = intent.extras!!.get("promo") as Promotion
            promoItem = intent.extras!!.get("promoItem") as PromotionItem
            isAdd = intent.extras!!.getBoolean("isAdd", false)
            idxDtl = intent.extras!!.getInt("idxDtl", 0)
            filterType = intent.extras!!.getInt("filterType", 3)
            imgPathURL = intent.extras!!.getString("imgPathURL", "")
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
    }

    /**
     * isAdd false builds a fresh detail line from the promotion ("New Promo. Item"). isAdd true
     * edits the TransDtl passed in the intent. In both branches dtl is replaced here, unless a
     * line restored from saved state is kept.
     */
    private fun setupData() {
        // dtl is initialized at this point only when initData restored it from saved state, so a
        // recreated screen keeps the user's edited line.
        val restoredDtl = if (::dtl.isInitialized) dtl else null
        if (!isAdd) {
            title = "New Promo. Item"
            dtl = TransDtl()
            dtl.addPromoItem(
                trans,
                promo,
                promoItem,
                if (filterType == 5) 5 else 3
            )
            // Tax is taken from the promotion item by copying its tax code and rate into an
            // otherwise empty Stock, because getStockTax takes a Stock.
            val companyInfo = db.getCompanyInfo()
            val stock = Stock()
            stock.tax_code = promoItem.tax_code
            stock.tax_rate = promoItem.tax_rate
            dtl.getStockTax(companyInfo, stock, trans)
        } else {
            title = "Edit Promo. Item"
            dtl = intent.extras!!.get("transDtl") as TransDtl
        }
        if (restoredDtl != null) dtl = restoredDtl

        // Company id and stock code serve as the arguments for the stock image lookup.
        val query = arrayOf(promoItem.company_id.toString(), promoItem.stock_code)

        stkImgList = db.getStkImg(query)

        createImageViewPager()

        stkDescEditTxt.setText(dtl.description)
        stkDesc2EditTxt.setText(dtl.description2)
        stkCodeTxtView.text = dtl.stock_code
        // The balance comes from the promotion item, not from dtl, and is shown rounded to the
        // company's stock decimals, followed by the line's unit of measure.
        val bal_qty = promoItem.bal_qty
        stkBalQtyTxtView.text = transMgr.numberFormatDouble(transMgr.mCompInfo.stock_decimal, bal_qty) + " " + dtl.uom
        stkBarcodeTxtView.text = dtl.barcode

        // Context.getColor(int) needs API 23; older devices fall back to Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            stkBalQtyTxtView.setTextColor(getColor(R.color.colorBalQtyPositive))
        } else {
            stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyPositive))
        }
        // The positive colour is set first as the default, so a balance of 0.0 or below is the
        // only case that switches to the negative colour.
        if (bal_qty <= 0.0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stkBalQtyTxtView.setTextColor(getColor(R.color.colorBalQtyNegative))
            } else {
                stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyNegative))
            }
        }

        qtyEditTxt.setText(transMgr.numberFormatDouble(transMgr.mCompInfo.stock_decimal, dtl.quantity))
        stkRefPriceTxtView.text =
            transMgr.numberFormatDouble(transMgr.mCompInfo.price_decimal, promoItem.ref_price)
        stkBasePriceTxtView.text =
            transMgr.numberFormatDouble(transMgr.mCompInfo.price_decimal, dtl.unit_price)
        stkDiscountTxtView.text = dtl.disc_pattern

        // Totals are computed before the remarks are filled; this call replaces dtl and writes the
        // totals text views.
        calculateTransDetail()

        remark1EditTxt.text = dtl.remark_dtl1
        remark2EditTxt.text = dtl.remark_dtl2
    }

    private fun setupView() {
        if (isAdd) {
            saveOrUpdateBtn.text = "Update to Cart"
        } else {
            saveOrUpdateBtn.text = "Add to Cart"
        }
    }

    private fun setupOnClickListener() {

        plusBtn.setOnClickListener {
            // Focus is cleared first so the keyboard closes before the value is changed
            // programmatically.
            if (qtyEditTxt.isFocused) {
                qtyEditTxt.clearFocus()
                hideKeyboard(qtyEditTxt)
            }

            var qty = qtyEditTxt.text.toString()

            if (qty.isNotEmpty()) {
                var qtyAmount: Double? = qty.toDoubleOrNull()

                if (qtyAmount != null) {
                    qtyAmount += 1

                    val formatted_qty = transMgr.numberFormatDouble(
                        transMgr.mCompInfo.stock_decimal,
                        qtyAmount
                    )
                    dtl.quantity = formatted_qty.toDouble()

                    qtyEditTxt.setText(formatted_qty)

                    calculateTransDetail()
                } else {
                    // Text that does not parse, such as "abc", resets the quantity to 1.
                    qtyAmount = 1.0
                    dtl.quantity = qtyAmount

                    qty = transMgr.numberFormatDouble(
                        transMgr.mCompInfo.stock_decimal,
                        dtl.quantity
                    )

                    qtyEditTxt.setText(qty)

                    calculateTransDetail()
                }
            } else {
                // An empty field starts the quantity at 1.
                dtl.quantity = 1.0

                val formatted_qty = transMgr.numberFormatDouble(
                    transMgr.mCompInfo.stock_decimal,
                    dtl.quantity
                )

                qtyEditTxt.setText(formatted_qty)

                calculateTransDetail()
            }
        }

        qtyEditTxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
            }

            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
                // Fires on every change, including setText from the buttons and the Enter handler,
                // so totals always follow the visible text. Empty or unparsable text counts as 0
                // but is left as typed.
                if (qtyEditTxt.text.isNotEmpty()) {
                    val qty = qtyEditTxt.text.toString().toDoubleOrNull()

                    if (qty != null) {
                        val formatted_qty = transMgr.numberFormatDouble(
                            transMgr.mCompInfo.stock_decimal,
                            qty
                        )
                        dtl.quantity = formatted_qty.toDouble()
                    } else {
                        dtl.quantity = 0.0
                    }
                } else {
                    dtl.quantity = 0.0
                }

                calculateTransDetail()
            }
        })

        qtyEditTxt.setOnKeyListener { _, keyCode, event ->
            var handled = false
            // The Enter key is handled on ACTION_UP only, so one key press commits once. Returning
            // true consumes only that event.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    val qty = qtyEditTxt.text.toString()

                    if (qty.isNotEmpty()) {
                        val qtyAmount = qty.toDoubleOrNull()

                        // Zero, negative or unparsable input clears the field and sets the
                        // quantity to 0, which saving treats as a delete.
                        if (qtyAmount != null && qtyAmount > 0) {
                            val formatted_qty = transMgr.numberFormatDouble(
                                transMgr.mCompInfo.stock_decimal,
                                qtyAmount
                            )
                            dtl.quantity = formatted_qty.toDouble()
                            qtyEditTxt.setText(formatted_qty)
                        } else {
                            dtl.quantity = 0.0
                            qtyEditTxt.setText("")
                        }
                    } else {
                        dtl.quantity = 0.0
                        qtyEditTxt.setText("")
                    }

                    calculateTransDetail()

                    qtyEditTxt.clearFocus()
                    hideKeyboard(qtyEditTxt)

                    handled = true
                }
            }
            handled
        }

        minusBtn.setOnClickListener {
            if (qtyEditTxt.isFocused) {
                qtyEditTxt.clearFocus()
                hideKeyboard(qtyEditTxt)
            }

            var qty = qtyEditTxt.text.toString()

            // An empty field does nothing, so no recalculation happens.
            if (qty.isNotEmpty()) {
                val qtyAmount = qty.toDoubleOrNull()

                // Only values above 1 are decremented. For example, "1" or "0.5" clears the field
                // and sets the quantity to 0 rather than going to 0 or below.
                if (qtyAmount != null && qtyAmount > 1) {
                    val formatted_qty = transMgr.numberFormatDouble(
                        transMgr.mCompInfo.stock_decimal,
                        qtyAmount - 1
                    )
                    dtl.quantity = formatted_qty.toDouble()

                    qtyEditTxt.setText(formatted_qty)
                } else {
                    dtl.quantity = 0.0

                    qtyEditTxt.setText("")
                }

                calculateTransDetail()
            }
        }

        saveOrUpdateBtn.setOnClickListener {
            savePromotion()
        }
    }

    /**
     * Every amount is shown with two decimals. For example, a sub_total of 12.5 shows as "12.50".
     * The tax row shows the tax code and rate, followed by the tax amount.
     */
    private fun displayTotalAmount() {
        var formatted = "%.2f".format(dtl.sub_total)

        subtotalTxtView.text = formatted

        formatted =
            "${dtl.tax_code} ${dtl.tax_rate}%" + " %.2f".format(dtl.tax_amt)

        taxAmtTxtView.text = formatted

        formatted = "%.2f".format(dtl.tax_inc_amt)
        totalAmtTxtView.text = formatted
    }

    /**
     * Returns the current line with RESULT_OK. isDelete is true whenever the quantity is 0 or
     * less, so clearing the quantity and saving asks the caller to remove the line.
     */
    private fun savePromotion() {
        val intent = Intent()

        intent.apply {
            putExtra("isAdd", isAdd)
            putExtra("idxDtl", idxDtl)
            putExtra("transDtl", dtl)
            putExtra("isDelete", dtl.quantity <= 0)

            setResult(Activity.RESULT_OK, this)
            finish()
            // Called after finish so the exit uses the same slide animation as the back
            // navigation.
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        }
    }

    /**
     * offscreenPageLimit 3 keeps up to three pages on each side of the current one alive. The
     * indicator is attached after the adapter so it can count the pages.
     */
    private fun createImageViewPager() {
        mainCardsViewPager.adapter = StockImageAdapter(
            this,
            supportFragmentManager, imgPathURL, stkImgList
        )

        mainCardsViewPager.pageMargin = 10
        mainCardsViewPager.offscreenPageLimit = 3
        mainCardsPagerIndicator.setViewPager(mainCardsViewPager)
    }

    /**
     * An empty path shows the stock_dummy placeholder instead of loading a URL.
     */
    private fun loadPosterImage(imageView: ImageView, imgPath: String) {
        if (imgPath.isNotEmpty()) {
            imageView.loadImage(imgPathURL + imgPath)
        } else {
            imageView.setImageResource(R.drawable.stock_dummy)
        }
    }

    override fun onCardAction(position: Int, imgView: ImageView) {
        // With no stored images, a single empty path gives the viewer one page, which
        // loadPosterImage renders as the placeholder.
        val imageList =
            if (stkImgList.size > 0) stkImgList else listOf("")

        val imageLoader = ImageLoader<String> { imageView, imagePath ->
            loadPosterImage(imageView, imagePath)
        }

        imgViewer = StfalconImageViewer.Builder<String>(
            this,
            imageList,
            imageLoader
        )
            .withStartPosition(position)
            .withTransitionFrom(imgView)
            .withImageChangeListener(object : OnImageChangeListener {
                override fun onImageChange(
                    position: Int
                ) {
                    // The closing transition always animates back to the card that was tapped,
                    // whichever image is showing at the time.
                    imgViewer.updateTransitionImage(imgView)
                }
            })
            .show()
    }

    /**
     * Computes the line totals. The subtotal with discount comes from TransManager, and the tax
     * amount is computed on that subtotal. For a tax-inclusive line, the tax is then taken out of
     * the subtotal. For example, if the subtotal is 106.00 and calculateTaxAmt returns 6.00,
     * sub_total becomes 100.00 and tax_inc_amt 106.00.
     */
    private fun calculateTransDetail() {
        // The returned object replaces dtl, and the tax fields below are set on that returned
        // object.
        dtl = transMgr.calculateSubTotalWithDisc(dtl)

        dtl.tax_amt = transMgr.calculateTaxAmt(
            dtl.sub_total, dtl.tax_rate,
            dtl.is_tax_inclusive
        )

        if (dtl.is_tax_inclusive == 1) {
            dtl.sub_total = (dtl.sub_total - dtl.tax_amt).toTwoDigits()
        }

        // The total is always subtotal plus tax, rounded to two digits, whether or not tax was
        // inclusive.
        dtl.tax_inc_amt = (dtl.sub_total + dtl.tax_amt).toTwoDigits()

        displayTotalAmount()
    }

    //toolbar
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(
            R.menu.promotion_item_dtl_menu,
            menu
        )
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // After confirmation, isDelete is sent as true whatever the quantity is. Cancel only
            // closes the dialog.
            R.id.action_cart_delete -> {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Delete Item")
                builder.setMessage("Are you sure you want to delete this item?")
                    .setCancelable(false)
                    .setPositiveButton("Ok") { _, _ ->
                        Toast.makeText(this, "The item has been deleted", Toast.LENGTH_SHORT).show()

                        val intent = Intent()

                        intent.apply {
                            putExtra("isAdd", isAdd)
                            putExtra("idxDtl", idxDtl)
                            putExtra("transDtl", dtl)
                            putExtra("isDelete", true)
                            setResult(Activity.RESULT_OK, this)
                            finish()
                            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                        }
                    }
                    .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
                val alert = builder.create()
                alert.show()
            }

            // Same result as the Add/Update button.
            R.id.action_cart_update -> {
                savePromotion()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * Routes the toolbar up arrow through onBackPressed so it closes with the same animation and
     * without setting a result.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
