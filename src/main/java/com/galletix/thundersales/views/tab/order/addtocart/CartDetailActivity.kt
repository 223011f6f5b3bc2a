/*
 * Edits one line of a sales transaction on screen. The line is either built new from a stock
 * record or passed in, and covers quantity, unit price, discount, descriptions, remarks and
 * free-of-charge extras. onCreate loads services, views and data before any listener is attached.
 * After that, field edits write straight into dtl, and quantity, price and discount changes go
 * through calculateTransDetail to refresh subtotal, tax and total. In van sales, soldQty tracks
 * how much of stk.bal_qty the edits use and is written to stock_location_qty on save. Child
 * screens report back through onActivityResult, and saving or deleting ends the screen with a
 * result intent describing the line.
 */
package com.galletix.thundersales.views.tab.order.addtocart

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.PriceRule
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockLocationQty
import com.galletix.thundersales.models.StockUOM
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.formatToServerDateDefaults
import com.galletix.thundersales.utils.extension.hideKeyboard
import com.galletix.thundersales.utils.extension.loadImage
import com.galletix.thundersales.utils.extension.priceEncrypt
import com.galletix.thundersales.utils.extension.toDate
import com.galletix.thundersales.utils.extension.toDigits
import com.galletix.thundersales.utils.extension.toDigitsFloor
import com.galletix.thundersales.utils.extension.toDigitsNumber
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.utils.extension.toTwoDigits
import com.galletix.thundersales.views.adapter.StockImageAdapter
import com.galletix.thundersales.views.modules.stock.StockAttachmentActivity
import com.galletix.thundersales.views.modules.stock.StockBatchActivity
import com.galletix.thundersales.views.modules.stock.image.ImageFragment
import com.galletix.thundersales.views.tab.END_PRICE_INFO_REQUEST
import com.galletix.thundersales.views.tab.END_STOCK_BATCH_REQUEST
import com.galletix.thundersales.views.tab.END_STOCK_DESC3_REQUEST
import com.galletix.thundersales.views.tab.END_STOCK_LOCATION_QTY_REQUEST
import com.galletix.thundersales.views.tab.order.addtocart.desc.StockDesc3Activity
import com.galletix.thundersales.views.tab.order.addtocart.location.LocationQtyActivity
import com.galletix.thundersales.views.tab.order.addtocart.priceinfo.PriceInfoActivity
import com.galletix.thundersales.views.tab.report.salesenquiry.SalesEnquiry2Activity
import com.galletix.thundersales.views.tab.setting.configuration.showRemark1Key
import com.galletix.thundersales.views.tab.setting.configuration.showRemark2Key
import com.stfalcon.imageviewer.StfalconImageViewer
import java.io.Serializable
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.relex.circleindicator.CircleIndicator

/**
 * Implements ImageFragment.OnCardActionListener, so a tap on an image card in the pager reaches
 * onCardAction. The fields below are shared by every handler. The companion object's handlers take
 * the activity as a parameter and, being declared inside the class, can read and write its private
 * fields directly.
 */
class CartDetailActivity : AppCompatActivity(), ImageFragment.OnCardActionListener {
    private var priceInfoDialog: AlertDialog? = null
    lateinit var db: DatabaseManager
    private lateinit var setM: SettingManager
    private lateinit var transM: TransManager
    private lateinit var myPref: SharedPreferences
    lateinit var apiM: APIManager

    // UI
    private var imgViewer: StfalconImageViewer<String>? = null
    private lateinit var mainCardsViewPager: ViewPager
    private lateinit var mainCardsPagerIndicator: CircleIndicator
    private lateinit var stkCodeTxtView: TextView
    private lateinit var stkDescEditTxt: EditText
    private lateinit var stkDesc2EditTxt: EditText
    private lateinit var moreInfoTxtView: TextView
    private lateinit var totalAmtTxtView: TextView

    // Show More Info
    private lateinit var stkDesc3LLayout: LinearLayout
    private lateinit var stkDesc3ViewLayout: View
    private lateinit var stkDesc3TxtView: TextView

    // SO Class Info
    private lateinit var stkBatchLLayout: LinearLayout
    private lateinit var stkBatchTxtView: TextView
    private lateinit var stkDeliveryDateLLayout: LinearLayout
    private lateinit var stkDeliveryDateTxtView: TextView
    private lateinit var stkPointLLayout: LinearLayout
    private lateinit var stkPointTxtView: TextView
    private lateinit var stkPointTitleTxtView: TextView
    private lateinit var stkLocationLLayout: LinearLayout
    private lateinit var stkLocationTxtView: TextView
    private lateinit var unitPriceEditTxt: EditText
    private lateinit var discountEditTxt: EditText
    private lateinit var plusBtn: Button
    private lateinit var qtyCountTxtView: TextView
    private lateinit var minusBtn: Button
    private lateinit var balQtyCountTxtView: TextView
    private lateinit var SOqtyCountTxtView: TextView
    private lateinit var availableQtyTxtView: TextView
    private lateinit var subtotalTxtView: TextView
    private lateinit var barcodeLLayout: LinearLayout
    private lateinit var uomLayout: LinearLayout
    /**
     * Units the stock can be sold in. The list is loaded only when the company's is_show_multi_uom
     * is 0, and while it stays null the UOM strip reports zero items.
     */
    private var uomList: ArrayList<StockUOM>? = null
    private lateinit var taxAmtTxtView: TextView

    private lateinit var stkBalQtLLayout: LinearLayout
    private lateinit var stkBalQtyTxtView: TextView
    private lateinit var stkAttachmentLLayout: LinearLayout
    private lateinit var saveOrUpdateBtn: Button
    private lateinit var remark1EditTxt: EditText
    private lateinit var remark2EditTxt: EditText
    private lateinit var showHideLLayout: LinearLayout
    private lateinit var stkPriceInfoImgView: ImageView

    private lateinit var qtyEditTxt: EditText
    private lateinit var stkQtyCountLLayout: LinearLayout

    private lateinit var stkBarcodeTxtView: TextView
    private lateinit var stkRefPriceTxtView: TextView

    private lateinit var remark1TitleTxt: TextView
    private lateinit var remark2TitleTxt: TextView

    private lateinit var showMoreTitleTxtView: TextView

    // data
    private var userHasSettingList = ArrayList<UserHasSetting>()
    /**
     * The transaction line being edited. calculateTransDetail, getFinalPrice and the recall path
     * replace the instance rather than change it, so no other reference to an older instance
     * should be kept. The text watchers and dialogs write into whichever instance this field holds
     * at the time they run.
     */
    internal lateinit var dtl: TransDtl
    private var priceRuleList = ArrayList<PriceRule>()
    /**
     * Stock record behind the line. Most handlers dereference it with !!, so initData must set it
     * before any listener can run.
     */
    internal var stk: Stock? = null
    private var stkImgList = ArrayList<String>()
    /**
     * Prefix joined to each relative image path before loading. It is also passed on to the pager
     * adapter and to the price history screen.
     */
    private var imgPathURL: String = ""

    /**
     * Set by setupData from the line type. When true, the balance row shows the UOM with an arrow,
     * and tapping it opens the UOM editor instead of the balance dialog.
     */
    private var isEditUOM: Boolean = false
    private var isEditDeliveryDate: Boolean = false
    private var isPriceRule: Boolean = false
    private var isShowMoreInfo: Boolean = false
    /**
     * Read from setting 36. A value of "2" titles the discount dialog "( $+% )" and any other
     * value gives "( %+$ )". The value is also passed to discountChecking when a discount is
     * saved.
     */
    private var discountPattern: String = "1"
    /**
     * Read from setting 37. "1" disables the percentage box and "2" the amount box in the discount
     * dialog; any other value leaves both enabled.
     */
    private var disableDiscType: String = "0"
    /**
     * Together with isAdd, this picks the path in initData. isFromAddCart true with isAdd false
     * builds a new line from the "stock" extra; every other combination loads the line from the
     * "transDtl" extra.
     */
    private var isFromAddCart: Boolean = true
    /**
     * Selects the update wording ("Update to Cart", "Edit ... Item") over the new-line wording. It
     * also gates the one-unit step in getSoldQty and the location and UOM blocks under SO quantity
     * control.
     */
    internal var isAdd: Boolean = false
    /**
     * Position of the line in transM.mTransDtlList. It is shown one-based in the title and
     * returned with the result so the caller can find the line.
     */
    private var idxDtl: Int = 0

    // for So Class
    private var soldQty: Double = 0.0
    /**
     * Set only by setupStkQtyCount, which rebuilds it from scratch on each call before showing it
     * as the total order quantity.
     */
    private var orderedQty: Double = 0.0
    /**
     * Passed in by the caller. While it is true, the screen behaves as read-only even if the
     * transaction itself is editable.
     */
    private var isTransPaid: Boolean = false
    /**
     * Limits for the two remark fields and the FOC remark. initData replaces them with positive
     * lengths found under ids 23 and 24, and setupView turns them into input filters.
     */
    private var remark1Length = 700
    private var remark2Length = 100

    /**
     * Location balance and outstanding SO quantity used under SO quantity control. It starts as a
     * default object and is read by setupData, setupStkQtyCount and the balance dialog.
     */
    internal var stkLocationQty: StockLocationQty = StockLocationQty()

    // focItem
    private lateinit var claimOption: TextView
    private lateinit var focOption: TextView
    private lateinit var focOptionLL: LinearLayout
    private lateinit var focQty1LL: LinearLayout
    private lateinit var focMinusBtn: Button
    private lateinit var focPlusBtn: Button
    private lateinit var focQtyEditTxt: EditText
    private lateinit var focRemark1LL: LinearLayout
    private lateinit var focRemark1TitleTxt: TextView
    private lateinit var focRemark1EditTxt: EditText
    /**
     * Whether the FOC or the claim option is selected; it is returned with the saved line as
     * "isFOCType".
     */
    private var isFOCType: Boolean = true

    /**
     * The order matters. initData needs the services from initObject and the views from initView,
     * because it already fills views and recalculates totals. setupOnClickListener comes last, so
     * the setText calls made while loading do not fire the quantity, price and remark watchers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart_detail)

        initObject()
        initView()
        initData(savedInstanceState)
        setupView()
        setupShowMoreInfo()
        setupOnClickListener()
    }

    /**
     * Must run before initData, which reads the database, the settings and the transaction
     * manager. The transaction itself is kept in transM.mTrans, not in a field of this activity.
     */
    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        transM = TransManager.getInstance(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        setM = SettingManager.getInstance(this)
        apiM = APIManager(this)
    }

    /**
     * Runs after onCreate has already read the same bundle in initData, and sets the transaction,
     * line and stock again from the saved copies. These keys must stay in step with
     * onSaveInstanceState and initData.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restore state members from saved instance
        isFromAddCart = savedInstanceState.getBoolean("isFromAddCart", true)
        isAdd = savedInstanceState.getBoolean("isAdd", false)
        idxDtl = savedInstanceState.getInt("idxDtl", 0)
        imgPathURL = savedInstanceState.getString("imgPathURL", "")
        isTransPaid = savedInstanceState.getBoolean("isTransPaid", false)
        transM.mTrans = savedInstanceState.getSerializable("mTrans") as Trans
        dtl = savedInstanceState.getSerializable("dtl") as TransDtl
        stk = savedInstanceState.getSerializable("stk") as Stock
    }

    /**
     * The keys written here are the ones initData and onRestoreInstanceState read back. The
     * transaction, line and stock are stored as Serializable, so any field added to those models
     * must be serializable to survive recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Save the screen's current state
        outState.putBoolean("isFromAddCart", isFromAddCart)
        outState.putBoolean("isAdd", isAdd)
        outState.putInt("idxDtl", idxDtl)
        outState.putString("imgPathURL", imgPathURL)
        outState.putBoolean("isTransPaid", isTransPaid)
        outState.putSerializable("mTrans", transM.mTrans)
        outState.putSerializable("dtl", dtl)
        outState.putSerializable("stk", stk)

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState)
    }

    /**
     * Every branch acts only on RESULT_OK and only while the transaction is editable and not paid.
     * Otherwise it shows a toast and the returned data is not applied.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == END_STOCK_BATCH_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (transM.mTrans!!.isTransEditable() && !isTransPaid) {
                    val code = data!!.getStringExtra("batchCode") ?: ""
                    dtl.batch_code = code
                    dtl.batch_desc = data.getStringExtra("batchDesc") ?: ""

                    // An empty batch code shows "See All" instead of a blank row, the same text
                    // setupData uses.
                    if (dtl.batch_code.isNotEmpty()) {
                        stkBatchTxtView.text = dtl.batch_code
                    } else {
                        stkBatchTxtView.text = "See All"
                    }
                } else {
                    Toast.makeText(
                        this,
                        "Cannot edit item info when transaction is cancelled, confirmed or payment made!",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } else if (requestCode == END_STOCK_LOCATION_QTY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (transM.mTrans!!.isTransEditable() && !isTransPaid) {
                    dtl.location = data!!.getStringExtra("location") ?: ""
                    stkLocationTxtView.text = dtl.location

                    // A new location changes the figures SO quantity control measures against, so
                    // the latest balance is fetched again before further edits.
                    if (transM.isSOQtyControl()) {
                        getLatestBalQtyFromApi(stk!!)
                    }
                } else {
                    Toast.makeText(
                        this,
                        "Cannot edit item info when transaction is cancelled, confirmed or payment made!",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } else if (requestCode == END_PRICE_INFO_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (transM.mTrans!!.isTransEditable() && !isTransPaid) {
                    // Type 3 lines keep their price; a price picked from the info screen is
                    // refused with a toast.
                    if (dtl.type == 3) {
                        Toast.makeText(
                            this,
                            "Cannot change promotion item price",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        val type = data!!.getIntExtra("type", 0)
                        val price = data.getDoubleExtra("price", 0.0)
                        val lastDisc = data.getStringExtra("disc") ?: ""

                        // Type 0 goes through changePrice and its minimum-price check. Any other
                        // type sets price, quantity and discount together through
                        // changePriceTagInfo, which does not check the minimum price.
                        if (type == 0) {
                            changePrice(price, lastDisc)
                        } else {
                            val qty = data.getDoubleExtra("qty", 0.0)
                            changePriceTagInfo(price, qty, lastDisc)
                        }
                    }
                } else {
                    Toast.makeText(
                        this,
                        "Cannot edit price when transaction is cancelled, confirmed or payment made!",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } else if (requestCode == END_STOCK_DESC3_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (transM.mTrans!!.isTransEditable() && !isTransPaid) {
                    dtl.description3 = data!!.getStringExtra("desc3") ?: ""
                    stkDesc3TxtView.text = dtl.description3
                } else {
                    Toast.makeText(
                        this,
                        "Cannot edit item info when transaction is cancelled, confirmed or payment made!",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }










    /**
     * Binds every view once. The UOM strip is a one-row horizontal grid, and its adapter reads
     * uomList when the list is laid out, which happens after initData has assigned the list.
     */
    private fun initView(){
        mainCardsViewPager= findViewById(R.id.mainCardsViewPager)
        mainCardsPagerIndicator= findViewById(R.id.mainCardsPagerIndicator)
        stkPriceInfoImgView= findViewById(R.id.stkPriceInfoImgView)

        stkDescEditTxt= findViewById(R.id.stkDescEditTxt)
        stkDesc2EditTxt= findViewById(R.id.stkDesc2EditTxt)
        stkDesc3ViewLayout= findViewById(R.id.stkDesc3ViewLayout)
        stkDesc3LLayout= findViewById(R.id.stkDesc3LLayout)
        stkDesc3TxtView= findViewById(R.id.stkDesc3TxtView)
        stkBalQtLLayout= findViewById(R.id.stkBalQtLLayout)
        stkCodeTxtView= findViewById(R.id.stkCodeTxtView)
        stkBalQtyTxtView= findViewById(R.id.stkBalQtyTxtView)

        showHideLLayout= findViewById(R.id.showHideLLayout)
        showMoreTitleTxtView= findViewById(R.id.showMoreTitleTxtView)
        moreInfoTxtView= findViewById(R.id.moreInfoTxtView)
        barcodeLLayout= findViewById(R.id.barcodeLLayout)
        stkBarcodeTxtView= findViewById(R.id.stkBarcodeTxtView)
        stkBatchLLayout= findViewById(R.id.stkBatchLLayout)
        stkBatchTxtView= findViewById(R.id.stkBatchTxtView)
        stkDeliveryDateLLayout= findViewById(R.id.stkDeliveryDateLLayout)
        stkDeliveryDateTxtView= findViewById(R.id.stkDeliveryDateTxtView)
        stkLocationLLayout= findViewById(R.id.stkLocationLLayout)
        stkLocationTxtView= findViewById(R.id.stkLocationTxtView)
        stkAttachmentLLayout= findViewById(R.id.stkAttachmentLLayout)

        plusBtn= findViewById(R.id.plusBtn)
        qtyEditTxt= findViewById(R.id.qtyEditTxt)
        minusBtn= findViewById(R.id.minusBtn)
        stkRefPriceTxtView= findViewById(R.id.stkRefPriceTxtView)
        stkPointLLayout= findViewById(R.id.stkPointLLayout)
        stkPointTitleTxtView= findViewById(R.id.stkPointTitleTxtView)
        stkPointTxtView= findViewById(R.id.stkPointTxtView)

        unitPriceEditTxt= findViewById(R.id.unitPriceEditTxt)
        discountEditTxt= findViewById(R.id.discountEditTxt)
        subtotalTxtView= findViewById(R.id.subtotalTxtView)
        taxAmtTxtView= findViewById(R.id.taxAmtTxtView)
        totalAmtTxtView= findViewById(R.id.totalAmtTxtView)

        remark1TitleTxt= findViewById(R.id.remark1TitleTxt)
        remark2TitleTxt= findViewById(R.id.remark2TitleTxt)
        remark1EditTxt= findViewById(R.id.remark1EditTxt)
        remark2EditTxt= findViewById(R.id.remark2EditTxt)

        focOptionLL= findViewById(R.id.focOptionLL)
        focOption= findViewById(R.id.focOption)
        claimOption= findViewById(R.id.claimOption)
        focPlusBtn= findViewById(R.id.focPlusBtn)
        focQtyEditTxt= findViewById(R.id.focQtyEditTxt)
        focMinusBtn= findViewById(R.id.focMinusBtn)
        focRemark1TitleTxt= findViewById(R.id.focRemark1TitleTxt)
        focRemark1EditTxt= findViewById(R.id.focRemark1EditTxt)
        focQty1LL= findViewById(R.id.focQty1LL)
        focRemark1LL= findViewById(R.id.focRemark1LL)
        saveOrUpdateBtn= findViewById(R.id.saveOrUpdateBtn)

        stkQtyCountLLayout= findViewById(R.id.stkQtyCountLLayout)
        qtyCountTxtView= findViewById(R.id.qtyCountTxtView)
        availableQtyTxtView= findViewById(R.id.availableQtyTxtView)
        balQtyCountTxtView= findViewById(R.id.balQtyCountTxtView)
        SOqtyCountTxtView= findViewById(R.id.SOqtyCountTxtView)

        uomLayout = findViewById(R.id.uom_linear_lyt)
        val uomRecyclerViewLyt= findViewById<View>(R.id.uom_lyt)
        val uomItemRecyclerView = uomRecyclerViewLyt.findViewById<RecyclerView>(R.id.recycler_view_uom)
        val uomItemTitle = uomRecyclerViewLyt.findViewById<TextView>(R.id.itemTitle)

        uomItemTitle.text = "UOM"
        uomItemRecyclerView.setHasFixedSize(true)
        uomItemRecyclerView.layoutManager = GridLayoutManager(
            this,
            1,
            RecyclerView.HORIZONTAL,
            false
        )
        uomItemRecyclerView.adapter = UomAdapter()
    }

    /**
     * Takes the transaction and flags from the intent on a fresh start, or from the saved bundle
     * after recreation. It then loads the line and stock, sold quantity, images, UOMs, the
     * location balance and remark lengths, and fills the views through setupData.
     */
    private fun initData(savedInstanceState: Bundle?) {
        when (savedInstanceState) {
            null -> {
                val intent = intent
                // The extras must hold a Trans under "trans"; a missing or different value fails
                // here.
                transM.mTrans = intent.extras!!["trans"] as Trans
                isFromAddCart = intent.getBooleanExtra("isFromAddCart", true)
                isAdd = intent.getBooleanExtra("isAdd", false)
                idxDtl = intent.getIntExtra("idxDtl", 0)
                imgPathURL = intent.getStringExtra("imgPathURL") ?: ""
                isTransPaid = intent.getBooleanExtra("isTransPaid", false)
            }
            else -> {
                transM.mTrans = savedInstanceState.getSerializable("mTrans") as Trans
                isFromAddCart = savedInstanceState.getBoolean("isFromAddCart", true)
                isAdd = savedInstanceState.getBoolean("isAdd", false)
                idxDtl = savedInstanceState.getInt("idxDtl", 0)
                imgPathURL = savedInstanceState.getString("imgPathURL", "")
                isTransPaid = savedInstanceState.getBoolean("isTransPaid", false)
            }
        }
        // Settings are loaded before the line is built, because createNewItem reads isPriceRule,
        // priceRuleList and userHasSettingList.
        setupSetting()
        // New-line path: the stock comes from the "stock" extra and createNewItem builds dtl. The
        // other path takes dtl from the "transDtl" extra and reads the stock back from the
        // database.
        if (isFromAddCart && !isAdd) {
            //add to cart
            stk = when (savedInstanceState) {
                null -> {
                    // stk starts as null, so on a fresh start the stock is taken from the intent.
                    if (stk == null) {
                        val intent = intent
                        intent.extras!!["stock"] as Stock
                    } else stk
                }
                else -> {
                    savedInstanceState.getSerializable("stk") as Stock
                }
            }
            // After recreation the saved line is reused instead of rebuilt, so edits made before
            // recreation survive.
            if (savedInstanceState == null) createNewItem()
            else dtl = savedInstanceState.getSerializable("dtl") as TransDtl
        } else {
            //add this to recall order detail item
            dtl = when (savedInstanceState) {
                null -> {
                    val intent = intent
                    intent.extras!!["transDtl"] as TransDtl
                }
                else -> {
                    savedInstanceState.getSerializable("dtl") as TransDtl
                }
            }
            // The stock is looked up by the line's own code, UOM and location, so the record
            // matches the line being recalled.
            stk = db.getStockInfo(
                dtl.stock_code,
                dtl.uom,
                dtl.location,
                setM.userSetting.isViewLocationQty
            )
        }

        // Must follow the stock lookup, since getSoldQty queries by stk's code and UOM and
        // compares against its balance.
        if (isVanSalesModule()) {
            getSoldQty()
        }

        //image
        val sParam = arrayOf(stk!!.company_id.toString(), stk!!.stock_code)
        stkImgList = db.getStkImg(sParam)
        createImageViewPager()

        setBarTitle()

        if (transM.mCompInfo.is_show_multi_uom == 0) {
            uomList = db.getStockUom(stk!!.stock_code)
        }

        // Starts a background refresh of the location balance. setupData below runs straight away
        // with the current stkLocationQty instead of waiting for it.
        if (transM.isSOQtyControl()) {
            getLatestBalQtyFromApi(stk!!)
        }

        setupData()

        // The lengths table overrides the remark limits: id 23 sets remark 1 and id 24 sets remark
        // 2, and only positive lengths count. If an id appears twice, the later row wins. For
        // example, a row with id 23 and length 300 limits remark 1 to 300 characters once
        // setupView builds the filters.
        for (len in db.getAllMobileAppLength()) {
            if (len.id == 23.toLong() && len.length > 0) {
                remark1Length = len.length
            }
            if (len.id == 24.toLong() && len.length > 0) {
                remark2Length = len.length
            }
        }
    }

    // region ########## Setup Data ##########

    // Fills the item detail views from the current transaction line and stock record
    private fun setupData() {
        // Type 6 is a service line, whose UOM is edited instead of showing a balance
        isEditUOM = (dtl.type == 6)

        stkDescEditTxt.setText(dtl.description)
        stkDesc2EditTxt.setText(dtl.description2)
        stkDesc3TxtView.setText(dtl.description3)

        stkCodeTxtView.text = dtl.stock_code
        // The balance shown is the stock balance, or the location balance under SO quantity
        // control, minus soldQty in van sales. For example, 10 on hand with 3 sold shows 7
        // followed by the line's UOM.
        var bal_qty=stk!!.bal_qty
        if (transM.isSOQtyControl()) {
            bal_qty=stkLocationQty.bal_qty
        }
        if (isVanSalesModule()){
            bal_qty-=soldQty
        }
        stkBalQtyTxtView.text = "${  transM.numberFormatDouble(transM.mCompInfo.stock_decimal,bal_qty)} ${dtl.uom}"
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) stkBalQtyTxtView.setTextColor(this.getColor(R.color.colorBalQtyPositive)) else stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyPositive))
        // The positive colour is set first and replaced for zero or below, so the colour matches
        // the latest figure on every call.
        if (bal_qty <= 0.0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)stkBalQtyTxtView.setTextColor(this.getColor(R.color.colorBalQtyNegative))  else stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyNegative))
        }

        // setupData also runs again after a UOM edit or a reload. The arrow drawable is therefore
        // cleared first and added back only for a service line.
        stkBalQtyTxtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        // Special Edit Display
        if (isEditUOM) {
            stkBalQtyTxtView.text = "Service : ${dtl.uom}"
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) stkBalQtyTxtView.setTextColor(this.getColor(R.color.colorText)) else stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorText))
            stkBalQtyTxtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right_24dp, 0)
        }

        stkBarcodeTxtView.text = dtl.barcode
        if (dtl.batch_code.length > 0){
            stkBatchTxtView.text = dtl.batch_code
        }
        else{
            stkBatchTxtView.text = "See All"
        }
        stkDeliveryDateTxtView.text=dtl.delivery_date


        stkLocationTxtView.text = dtl.location

        // Vansales
        if (isVanSalesModule() && !isAdd){
            // This compares against the stock record's balance, not the location quantity. The
            // sold count already includes this line, so with 10 on hand and 11 counted as sold
            // the line drops to 0.
            // This happens only when editing an existing line, and before the quantity field is
            // filled.
            if (stk!!.bal_qty < soldQty)
                dtl.quantity = 0.0
        }


        // Once the listeners are attached, as in reloadPage, the UOM dialog and the
        // create-new-item menu, this setText fires the quantity watcher. That watcher runs its
        // van-sales checks and recalculates the totals.
        qtyEditTxt.setText(transM.numberFormatDouble(transM.mCompInfo.stock_decimal,dtl.quantity))

        // common
        val price = transM.numberFormatDouble(transM.mCompInfo.price_decimal, this.stk!!.ref_price)
        stkRefPriceTxtView.text = currency(price)
        if  (setM.userSetting.isEncodePrice && setM.isEncodeRefPrice()){
            stkRefPriceTxtView.text = currency(priceEncrypt(price,setM.userSetting.priceEncoding.price_enc_list))
        }
        unitPriceEditTxt.setText(transM.numberFormatDouble(transM.mCompInfo.price_decimal,dtl.unit_price))
        stkPointTitleTxtView.text = "U. Price & Point"
        stkPointTxtView.text = dtl.point.toStringAsFixed(2)

        // The field shows the line's raw discount pattern. displayTotalAmount below only redraws
        // the stored totals; it does not recalculate them.
        discountEditTxt.setText(dtl.disc_pattern)
        displayTotalAmount()
        remark1EditTxt.setText(dtl.remark_dtl1)
        remark2EditTxt.setText(dtl.remark_dtl2)
        // The UOM strip uses the same is_show_multi_uom == 0 test that decides whether uomList is
        // loaded.
        uomLayout.visibility = if (transM.mCompInfo.is_show_multi_uom == 0) View.VISIBLE else View.GONE

        // The quantity counter panel is hidden first and shown only under SO quantity control.
        stkQtyCountLLayout.visibility=View.GONE
        if (transM.isSOQtyControl()) stkQtyCountLLayout.visibility = View.VISIBLE

        // Each call resets the selection to FOC, and type 7 lines switch it to claim. isFOCType
        // therefore follows the line type on every refresh.
        setFOCTypeSelection(true)
        // Type 7 is a free-of-charge line
        if (dtl.type == 7) setFOCTypeSelection(false)
    }




    // endregion



    private fun setupView(){
        // Filters are built from the lengths loaded by initData. setupView runs again from
        // reloadPage and the create-new-item menu, and rebuilds them the same way.
        remark1EditTxt.filters = arrayOf(InputFilter.LengthFilter(remark1Length))
        remark2EditTxt.filters = arrayOf(InputFilter.LengthFilter(remark2Length))

        focRemark1EditTxt.filters = arrayOf(InputFilter.LengthFilter(remark1Length))

        setBarTitle()
        setLabelTitle()
        checkViewBasedOnSetting()
        // A transaction that is not editable, or one already paid, locks every input, hides the
        // price and point row and greys the buttons. It also clears the hints so that empty fields
        // look blank.
        if (!transM.mTrans!!.isTransEditable() ||
            isTransPaid){
            stkDescEditTxt.isEnabled = false
            stkDesc2EditTxt.isEnabled = false
            plusBtn.isEnabled = false
            qtyEditTxt.isEnabled = false
            minusBtn.isEnabled = false
            unitPriceEditTxt.isEnabled = false
            discountEditTxt.isEnabled = false
            remark1EditTxt.isEnabled = false
            remark2EditTxt.isEnabled = false

            focPlusBtn.isEnabled = false
            focQtyEditTxt.isEnabled = false
            focMinusBtn.isEnabled = false
            focOption.isEnabled = false
            claimOption.isEnabled = false
            focRemark1EditTxt.isEnabled = false

            stkPointLLayout.visibility = View.GONE

            plusBtn.setTextColor(Color.LTGRAY)
            minusBtn.setTextColor(Color.LTGRAY)

            focPlusBtn.setTextColor(Color.LTGRAY)
            focMinusBtn.setTextColor(Color.LTGRAY)

            stkDescEditTxt.hint = ""
            stkDesc2EditTxt.hint = ""
            discountEditTxt.hint = ""
            remark1EditTxt.hint = ""
            remark2EditTxt.hint = ""

            focQtyEditTxt.hint = ""
            focRemark1EditTxt.hint = ""
        }else {
            // On an editable transaction, a type 3 line keeps its descriptions and remarks
            // editable but locks quantity, price and discount.
            if (dtl.type == 3){
                plusBtn.isEnabled = false
                qtyEditTxt.isEnabled = false
                minusBtn.isEnabled = false
                unitPriceEditTxt.isEnabled = false
                discountEditTxt.isEnabled = false
                stkPointLLayout.visibility = View.GONE
                plusBtn.setTextColor(Color.LTGRAY)
                minusBtn.setTextColor(Color.LTGRAY)
                discountEditTxt.hint = ""
            }
        }

        //saveOrUpdateBtn
        if (isAdd) {
            // The button reads "Update to Cart" when isAdd is set and the line can change, "Close"
            // when it cannot, and "Add to Cart" otherwise. saveCartDetail applies the same
            // editable test.
            if (transM.mTrans!!.isTransEditable() && !isTransPaid) {
                saveOrUpdateBtn.text = "Update to Cart"
            }else
                saveOrUpdateBtn.text = "Close"
        } else {
            saveOrUpdateBtn.text = "Add to Cart"
        }

         // The FOC and claim choice appears only for users with isAllowClaim.
         focOptionLL.visibility = View.GONE
        if (setM.userSetting.isAllowClaim){
            focOptionLL.visibility = View.VISIBLE
        }
    }

    /**
     * The four extra rows start hidden to match isShowMoreInfo being false; onShowMoreClick shows
     * and hides them together.
     */
    private fun setupShowMoreInfo() {
        stkBatchLLayout.visibility = View.GONE
        stkDeliveryDateLLayout.visibility = View.GONE
        stkLocationLLayout.visibility = View.GONE
        stkAttachmentLLayout.visibility = View.GONE
    }

    /**
     * orderedQty is what getTotalQtyFromDtl reports for this line plus the line's own quantity.
     * Available is balance minus outstanding SO minus ordered. Location figures are used only when
     * location view and SO control are both on.
     */
    private fun setupStkQtyCount() {
        orderedQty = 0.0
        orderedQty += transM.getTotalQtyFromDtl(dtl)
        orderedQty += dtl.quantity
        var qtyBal =  0.0
        var outstandingSO =  0.0
        // Location quantities are used only when both location view and SO quantity control are on
        if(setM.userSetting.isViewLocationQty && transM.isSOQtyControl()) {
            qtyBal = stkLocationQty.bal_qty
            outstandingSO = stkLocationQty.outstanding_qty
        } else {
            qtyBal = stk!!.bal_qty
        }
        // Example: balance 20, outstanding 4 and ordered 5 give 11. Balance 20, outstanding 12 and
        // ordered 10 give -2, which turns the panel red.
        val available = qtyBal - outstandingSO - orderedQty

        balQtyCountTxtView.text = "Bal. Qty : " + transM.numberFormatDouble(
                transM.mCompInfo.stock_decimal, qtyBal)
        SOqtyCountTxtView.text = "Outstanding SO Qty : " + transM.numberFormatDouble(
                transM.mCompInfo.stock_decimal, outstandingSO)
        qtyCountTxtView.text = "Total Order Qty : " + transM.numberFormatDouble(
                transM.mCompInfo.stock_decimal, orderedQty)
        availableQtyTxtView.text = "Available Qty : " + transM.numberFormatDouble(
                transM.mCompInfo.stock_decimal, available)
        stkQtyCountLLayout.setBackgroundResource(R.color.colorPrimary )
        // The primary colour is set first on each call, so a panel that went red turns back once
        // the figure is zero or more.
        if(available < 0) {
            stkQtyCountLLayout.setBackgroundColor( Color.RED)
        }
    }

    // Get User Setting
    private fun setupSetting() {
        // The settings list must be loaded first, because checkSettingOnly searches it.
        // isPriceRule needs setting 8 to be "T", and isEditDeliveryDate needs setting 48 to be
        // "T".
        this.userHasSettingList = db.getUserHasSetting()
        this.isPriceRule = checkSettingOnly(8, "T")
        this.priceRuleList = db.getPriceRule(10)
        this.isEditDeliveryDate = checkSettingOnly(48, "T")
    }

    /**
     * The TextWatchers fire on setText from code as well as on typing. Several handlers therefore
     * update dtl before calling setText, so the watcher does not count the same change twice.
     */
    @SuppressLint("SetTextI18n")
    private fun setupOnClickListener() {
        plusBtn.setOnClickListener {
            // In van sales, a unit may be added only while the stock balance covers soldQty plus
            // one more, unless the line is a service line.
            if (isVanSalesModule()) {
                val stock = stk
                // && binds tighter than ||, so a service line (isEditUOM) skips the balance test
                // even when stk is null. Otherwise one more unit must still fit: bal_qty 10 with
                // soldQty 9 gives 10 - 10 = 0 and is allowed, while soldQty 9.5 gives -0.5 and is
                // refused.
                if (stock != null && stock.bal_qty - (1 + soldQty) >= 0.0 || isEditUOM) {
                    if (qtyEditTxt.text.isNotEmpty()) {
                        val currentTxt: String = qtyEditTxt.text.trim().toString()
                        val currentQty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, currentTxt.toDouble()).toDouble()
                        // soldQty moves by one here, and dtl.quantity is updated before setText.
                        // When the quantity watcher then fires, it finds the new text equal to
                        // dtl.quantity and moves soldQty by zero.
                        refreshDisplayQty(true, 1.0)
                        dtl.quantity = currentQty + 1
                        qtyEditTxt.setText(transM.numberFormatDouble(transM.mCompInfo.stock_decimal, dtl.quantity))
                        checkPriceRule()
                    } else {
                        // With an empty field, the new text goes through the quantity watcher,
                        // which does the balance check and the soldQty update itself.
                        qtyEditTxt.setText(((dtl.quantity + 1).toString()))
                    }
                } else {
                    // The message gives what is left: balance 10 with 9.5 sold reads "Reach
                    // Minimum Qty (0.5)".
                    MyUtils.showDialog(this, "", "Reach Minimum Qty (${stk!!.bal_qty - soldQty})")
                }
            } else {
                if (qtyEditTxt.text.isNotEmpty()) {
                    val currentTxt: String = qtyEditTxt.text.trim().toString()
                    val currentQty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, currentTxt.toDouble()).toDouble()

                    // refreshDisplayQty acts only in van sales, so outside it this call leaves
                    // soldQty alone, whatever amount it is given.
                    refreshDisplayQty(true, currentQty + 1)
                    dtl.quantity = currentQty + 1
                    qtyEditTxt.setText(transM.numberFormatDouble(transM.mCompInfo.stock_decimal, dtl.quantity))
                    checkPriceRule()
                } else {
                    qtyEditTxt.setText(((dtl.quantity + 1).toString()))
                }
            }

            // Both branches end here, so the counter panel follows every press under SO quantity
            // control.
            if (transM.isSOQtyControl()) {
                setupStkQtyCount()
            }
        }

        // Runs on every change to the quantity text, whether typed or set by code. Whatever the
        // outcome, it recomputes the line totals at the end.
        qtyEditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            @SuppressLint("SetTextI18n")
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (qtyEditTxt.text.isNotEmpty()) {
                    val currentTxt: Double? = qtyEditTxt.text.toString().toDoubleOrNull()

                    if (currentTxt != null) {
                        // The typed value is rounded to stock_decimal places before use.
                        val newValue = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, currentTxt)

                        if (isVanSalesModule()){
                            val totalOrderedQty = dtl.quantity

                            // quantity difference against the previous order quantity
                            val changedQty = if (newValue.toDouble() > totalOrderedQty) {
                                newValue.toDouble() - totalOrderedQty
                            }else{
                                totalOrderedQty - newValue.toDouble()
                            }

                            // An increase the balance cannot cover is cut back to the most the
                            // line may hold. Example: balance 10 and 8 sold, 2 of them on this
                            // line; typing 5 is a change of 3, and 10 - (3 + 8) is -1. The text
                            // becomes 10 - (8 - 2) = 4, and that setText runs this watcher again
                            // with 4.
                            if( stk!!.bal_qty - (changedQty + soldQty) < 0 ) {
                                val qtyOnhand = dtl.quantity
                                val rankQty = (stk!!.bal_qty - (soldQty - qtyOnhand))
                                qtyEditTxt.setText(rankQty.toString())
                                dtl.quantity = rankQty
                            }else{
                                dtl.quantity = newValue.toDouble()
                            }

                            // soldQty then moves by the difference from the old quantity: up when
                            // the typed value was higher, down by the drop otherwise. Additions
                            // are capped at the balance inside refreshDisplayQty.
                            if (newValue.toDouble() > totalOrderedQty) {
                                val qty: Double = newValue.toDouble() - totalOrderedQty
                                refreshDisplayQty(true, qty)
                            } else {
                                val qty: Double = totalOrderedQty - dtl.quantity
                                refreshDisplayQty(false, qty)
                            }
                        }else{
                            // Outside van sales the rounded value is taken as it is, with no
                            // balance check.
                            dtl.quantity = newValue.toDouble()
                        }



                        checkPriceRule()
                        if (transM.isSOQtyControl()) {
                            setupStkQtyCount()
                        }
                    } else {
                        // Text that does not parse, such as a lone ".", releases the line's
                        // quantity from soldQty and zeroes the line, while the text stays as
                        // typed.
                        refreshDisplayQty(false, dtl.quantity)
                        dtl.quantity = 0.0
                    }
                } else {
                    // Clearing the field does the same: the old quantity goes back to the balance
                    // and the line quantity becomes 0.
                    refreshDisplayQty(false, dtl.quantity)
                    dtl.quantity = 0.0
                }
                calculateTransDetail()
            }
        })

        // Returning false lets the key through to the field.
        qtyEditTxt.setOnKeyListener { _, _, keyEvent: KeyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                // Reject the key when the quantity has more than two decimal places
                val remainingQty = dtl.quantity.toBigDecimal().stripTrailingZeros().toPlainString().substringAfter('.', "")
                // This tests the stored quantity, not the key being pressed. A quantity of 1.125
                // has three decimal places, so the key is refused; delete is still let through so
                // the quantity can be corrected.
                if (remainingQty.length > 2 && keyEvent.keyCode != KeyEvent.KEYCODE_DEL) {
                    MyUtils.showDialog(this, "", "Only Max 2 decimal places")

                    return@setOnKeyListener true
                }
            }
            false
        }

        // The minus button does no balance check, because lowering the quantity only gives units
        // back.
        minusBtn.setOnClickListener {
            if (qtyEditTxt.text.isNotEmpty()) {
                val currentTxt: String = qtyEditTxt.text.trim().toString()
                var currentQty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, currentTxt.toDouble()).toDouble()
                // The quantity stops at zero: 0.5 becomes 0, not -0.5.
                if (currentQty - 1 < 0.0) {
                    currentQty = 0.0
                } else {
                    currentQty -= 1
                }
                // The amount removed is measured against the line. So 3 down to 2 gives 1 back to
                // the balance, and 0.5 down to 0 gives 0.5 back.
                val calculatedDeductQty = dtl.quantity - currentQty
                refreshDisplayQty(false, calculatedDeductQty)
                dtl.quantity = currentQty
                qtyEditTxt.setText(transM.numberFormatDouble(transM.mCompInfo.stock_decimal, currentQty))
                checkPriceRule()
            } else {
                // With an empty field, the result goes through the quantity watcher.
                qtyEditTxt.setText((maxOf(dtl.quantity - 1, 0.0).toString()))
            }

            if (transM.isSOQtyControl()) {
                setupStkQtyCount()
            }
        }

        // A price that is empty or does not parse is stored as 0. The minimum price is not checked
        // while typing; it is checked when the line is saved or updated.
        unitPriceEditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (unitPriceEditTxt.text.isNotEmpty()) {
                    val currentTxt: Double? = unitPriceEditTxt.text.toString().toDoubleOrNull()
                    if (currentTxt != null) {
                        val newValue = transM.numberFormatDouble(transM.mCompInfo.price_decimal, currentTxt)
                        dtl.unit_price = newValue.toDouble()
                    } else {
                        dtl.unit_price = 0.0
                    }
                } else {
                    dtl.unit_price = 0.0
                }
                calculateTransDetail()
            }
        })

        unitPriceEditTxt.setOnKeyListener { _, _, keyEvent: KeyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                // Reject the key when the unit price has more than two decimal places
                val remainingQty = dtl.unit_price.toBigDecimal().stripTrailingZeros().toPlainString().substringAfter('.', "")
                // Example: a stored price of 9.999 blocks every further key except delete.
                if (remainingQty.length > 2 && keyEvent.keyCode != KeyEvent.KEYCODE_DEL) {
                    MyUtils.showDialog(this, "", "Only Max 2 decimal places")

                    return@setOnKeyListener true
                }
            }
            false
        }

        // Opens the discount dialog; the field only displays the pattern that dialog produces.
        discountEditTxt.setOnClickListener {
            onDiscountClick(this, it)
        }

        stkPriceInfoImgView.setOnClickListener {
            onViewPriceInfoClick(this, it)
        }

        // Descriptions are copied into the line on every change and need no recalculation.
        stkDescEditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                dtl.description = stkDescEditTxt.text.toString()
            }
        })

        stkDesc2EditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                dtl.description2 = stkDesc2EditTxt.text.toString()
            }
        })

        // Each remark change updates the line and the character counters in the titles.
        remark1EditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                dtl.remark_dtl1 = remark1EditTxt.text.toString()
                setLabelTitle()
            }
        })

        remark2EditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                dtl.remark_dtl2 = remark2EditTxt.text.toString()
                setLabelTitle()
            }
        })

//        quantity + foc
        focPlusBtn.setOnClickListener { onFocQtyIncrementClick(this, it) }

        // Pressing enter rounds the FOC quantity to stock_decimal places.
        focQtyEditTxt.setOnKeyListener { v, i, keyEvent -> onFocQtyKey(this, v, i, keyEvent) }

        focMinusBtn.setOnClickListener { onFocQtyDecrementClick(this, it) }

        // The FOC remark is not stored in the line; its text is read when the line is saved.
        focRemark1EditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                setLabelTitle()
            }
        })

        // Saving goes through the minimum-price check first.
        saveOrUpdateBtn.setOnClickListener {
            onSaveClick(this, it)
        }

        showHideLLayout.setOnClickListener { onShowMoreClick(this, it) }

        // The option rows pass codes to showDialog, which routes each code to its screen or
        // dialog.
        stkBatchLLayout.setOnClickListener {
            showDialog(getString(R.string.lbl_batch), "2")
        }

        stkDeliveryDateLLayout.setOnClickListener {
            showDialog(getString(R.string.lbl_delivery), "3")
        }

        stkLocationLLayout.setOnClickListener {
            showDialog(getString(R.string.lbl_location), "4")
        }

        stkAttachmentLLayout.setOnClickListener {
            showDialog(getString(R.string.lbl_attachment), "5")
        }

        // real time stock
        stkBalQtLLayout.setOnClickListener {
            showDialog(getString(R.string.lbl_real_time_stock), "6")
        }

        stkDesc3LLayout.setOnClickListener {
            showDialog(getString(R.string.msg_desc3), "7")
        }

        // loyalty point
        stkPointLLayout.setOnClickListener {
            showDialog(getString(R.string.lbl_loyalty_point), "8")
        }

        focOption.setOnClickListener {
            showDialog(getString(R.string.opt_foc), "9")
        }

        claimOption.setOnClickListener {
            showDialog(getString(R.string.opt_claim), "10")
        }
    } // setupOnClickListener


    private fun onQtyPlusClick(v: View) {
        if (qtyEditTxt.isFocused) {
            qtyEditTxt.clearFocus()
            hideKeyboard(qtyEditTxt)
        }

        val currentValue = qtyEditTxt.text.toString()
        if (currentValue.isNotEmpty()) {
            val currentQty = currentValue.toDoubleOrNull()
            if (currentQty != null) {
                val addQuantity = 1.0
                val newQty = currentQty + addQuantity
                if (isVanSalesModule()) {
                    if (stk!!.bal_qty - soldQty - addQuantity < 0) {
                        return
                    }
                }
                val qty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, newQty)
                dtl.quantity = qty.toDouble()

                refreshDisplayQty(true, addQuantity)
                qtyEditTxt.setText(qty)
                checkPriceRule()
                calculateTransDetail()

            } else {
                val addQuantity = 1.0
                dtl.quantity = addQuantity
                val qty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, dtl.quantity)

                refreshDisplayQty(true, addQuantity)
                qtyEditTxt.setText(qty)
                checkPriceRule()
                calculateTransDetail()
            }
        } else {
            if (isVanSalesModule()) {
                if (stk!!.bal_qty - soldQty - 1 < 0) {
                    return
                }
            }
            val addQuantity = 1.0
            dtl.quantity = addQuantity
            val qty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, dtl.quantity)

            refreshDisplayQty(true, addQuantity)
            qtyEditTxt.setText(qty)
            checkPriceRule()
            calculateTransDetail()
        }
    }

    private fun onQtyEnterKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
            val currentValue = qtyEditTxt.text.toString()
            if (currentValue.isNotEmpty()) {
                val currentQty = currentValue.toDoubleOrNull()
                if (currentQty != null && currentQty > 0) {
                    val qty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, currentQty)
                    if (isVanSalesModule()) {
                        val quantity = dtl.quantity
                        var newQty: Double
                        if (qty.toDouble() > quantity) {
                            newQty = qty.toDouble() - quantity
                        } else {
                            newQty = quantity - qty.toDouble()
                        }
                        // Cap the quantity at the remaining stock balance
                        if (stk!!.bal_qty - (newQty + soldQty) < 0) {
                            newQty = stk!!.bal_qty - (soldQty - dtl.quantity)
                            qtyEditTxt.setText(newQty.toString())
                            dtl.quantity = newQty
                        } else {
                            dtl.quantity = qty.toDouble()
                        }

                        if (dtl.quantity > quantity) {
                            refreshDisplayQty(true, dtl.quantity - quantity)
                        } else {
                            refreshDisplayQty(false, quantity - dtl.quantity)
                        }
                    } else {
                        qtyEditTxt.setText(qty)
                        dtl.quantity = qty.toDouble()
                    }
                    checkPriceRule()

                    if (transM.isSOQtyControl()) {
                        setupStkQtyCount()
                    }
                } else {
                    refreshDisplayQty(false, dtl.quantity)
                    dtl.quantity = 0.0
                    qtyEditTxt.setText("")
                }
            } else {
                refreshDisplayQty(false, dtl.quantity)
                dtl.quantity = 0.0
                qtyEditTxt.setText("")
            }
            calculateTransDetail()
            qtyEditTxt.clearFocus()
            hideKeyboard(qtyEditTxt)
            return true
        }
        return false
    }

    private fun onQtyMinusClick(v: View) {
        if (qtyEditTxt.isFocused) {
            qtyEditTxt.clearFocus()
            hideKeyboard(qtyEditTxt)
        }

        val currentValue = qtyEditTxt.text.toString()
        if (currentValue.isNotEmpty()) {
            val currentQty = currentValue.toDoubleOrNull()
            if (currentQty != null && currentQty > 1) {
                val newQty = currentQty - 1
                val qty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, newQty)
                dtl.quantity = qty.toDouble()
                refreshDisplayQty(false, 1.0)
                qtyEditTxt.setText(qty)
                checkPriceRule()
            } else {
                if (currentQty != 0.0) refreshDisplayQty(false, 1.0)
                dtl.quantity = 0.0
                dtl.disc_pattern = ""
                qtyEditTxt.setText("")
                discountEditTxt.setText("")
            }
            calculateTransDetail()
        }
    }

    private fun onUnitPriceEnterKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
            unitPriceEditTxt.clearFocus()
            hideKeyboard(unitPriceEditTxt)
            return true
        }
        return false
    }


    // This file is an excerpt of the class CartDetailActivity. It holds the click, key and dialog
    // handlers for the discount dialog, the focus quantity field, saving and the show-more toggle.
    // Members used here but declared in other parts of the class:
    //   private fun saveCartDetail()
    //   private fun viewPriceInfo()
    //   private fun checkMinPrice(oriPrice: Double, mode: Int, lastDisc: String): Boolean
    //   private fun calculateTransDetail()



//------------------------------------------------------------------------------------------------------------------
    companion object {
        /**
         * Uses the activity's discount settings to set up the dialog. On Save it builds the
         * pattern through discountChecking, stores it, recalculates, and then runs checkMinPrice
         * with mode 3.
         */
        private fun onDiscountClick(activity: CartDetailActivity, view: View){
            val dView = View.inflate(activity, R.layout.dialog_discount, null)
            val discCurrentTxtView = dView.findViewById<TextView>(R.id.discCurrentTxtView)
            val discEditText = dView.findViewById<EditText>(R.id.discPercentEditTxt)
            val discAmtEditText = dView.findViewById<EditText>(R.id.discAmtEditTxt)
            if (activity.disableDiscType == "1"){
                discEditText.isEnabled = false
            }else if (activity.disableDiscType == "2"){
                discAmtEditText.isEnabled = false
            }
            discCurrentTxtView.text = "Current Discount : ${activity.dtl.disc_pattern}"
            val discInfo = if (activity.discountPattern == "2") "( $+% )" else "( %+$ )"
            val dialog = AlertDialog.Builder(activity)
                .setTitle("Set Discount $discInfo")
                .setView(dView)
                .setPositiveButton("Save") { d, i ->
                    val pattern = activity.transM.discountChecking(activity.discountPattern, discEditText.text.toString(), discAmtEditText.text.toString())
                    activity.dtl.disc_pattern = pattern
                    activity.discountEditTxt.setText(activity.dtl.disc_pattern)
                    activity.calculateTransDetail()
                    // checkMinPrice has no branch for mode 3, so its reminder or warning only
                    // informs. The new pattern stays on the line, and a false result only skips
                    // hiding the keyboard.
                    if (!activity.checkMinPrice(activity.dtl.unit_price, 3, "")) return@setPositiveButton

                    discEditText.clearFocus()
                    discAmtEditText.clearFocus()
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(discEditText.windowToken, 0)
                    imm.hideSoftInputFromWindow(discAmtEditText.windowToken, 0)
                }
                .setNegativeButton("Cancel") { d, i ->
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(discEditText.windowToken, 0)
                    imm.hideSoftInputFromWindow(discAmtEditText.windowToken, 0)
                    d.cancel()
                }
            // Once the dialog shows, the percentage box takes focus and the keyboard is forced
            // open.
            dialog.create().show()
            discEditText.requestFocus()
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }

        private fun onViewPriceInfoClick(activity: CartDetailActivity, view: View){
            activity.viewPriceInfo()
        }

        /**
         * Empty text becomes "1", and a number goes up by one and is rounded to stock_decimal
         * places. Text that does not parse is cleared.
         */
        private fun onFocQtyIncrementClick(activity: CartDetailActivity, view: View) {
            if (activity.focQtyEditTxt.isFocused){
                activity.focQtyEditTxt.clearFocus()
                activity.hideKeyboard(activity.focQtyEditTxt)
            }
            if (activity.focQtyEditTxt.text.toString().isNotEmpty()){
                val incre = activity.focQtyEditTxt.text.toString().toDoubleOrNull()?.plus(1)
                if (incre != null){
                    val new = activity.transM.let { it1 -> it1.numberFormatDouble(activity.transM.mCompInfo.stock_decimal, incre) }
                    activity.focQtyEditTxt.setText(new)
                }else{
                    activity.focQtyEditTxt.setText("")
                }
            }else{
                activity.focQtyEditTxt.setText("1")
            }
        }

        /**
         * Enter reformats a number to stock_decimal places and clears anything else, then hides
         * the keyboard and consumes the key.
         */
        private fun onFocQtyKey(activity: CartDetailActivity, view: View, i: Int, event: KeyEvent): Boolean {
            if (i == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                if (activity.focQtyEditTxt.text.toString().isNotEmpty()){
                    val foqQty = activity.focQtyEditTxt.text.toString().toDoubleOrNull()
                    if (foqQty != null){
                        val new = activity.transM.let { it1 -> it1.numberFormatDouble(activity.transM.mCompInfo.stock_decimal, foqQty) }
                        activity.focQtyEditTxt.setText(new)
                    }else{
                        activity.focQtyEditTxt.setText("")
                    }
                }else{
                    activity.focQtyEditTxt.setText("")
                }
                activity.focQtyEditTxt.clearFocus()
                activity.hideKeyboard(activity.focQtyEditTxt)
                return true
            }
            return false
        }

        /**
         * A value above 1 goes down by one. A value of 1, 0 or below, or text that does not parse,
         * clears the field, and empty text is left alone.
         */
        private fun onFocQtyDecrementClick(activity: CartDetailActivity, view: View) {
            if (activity.focQtyEditTxt.isFocused){
                activity.focQtyEditTxt.clearFocus()
                activity.hideKeyboard(activity.focQtyEditTxt)
            }
            if (activity.focQtyEditTxt.text.isNotEmpty()){
                if (activity.focQtyEditTxt.text.toString().isNotEmpty()){
                    val incre = activity.focQtyEditTxt.text.toString().toDoubleOrNull()
                    if (incre != null && incre > 1){
                        val new = incre - 1
                        val decre = activity.transM.let { it1 -> it1.numberFormatDouble(activity.transM.mCompInfo.stock_decimal, new) }
                        activity.focQtyEditTxt.setText(decre)
                    }else{
                        activity.focQtyEditTxt.setText("")
                    }
                }
            }
        }

        /**
         * A false result means a dialog is showing. In the reminder case, its Ok button calls
         * saveCartDetail itself.
         */
        private fun onSaveClick(activity: CartDetailActivity, view: View) {
            if (!activity.checkMinPrice(activity.dtl.unit_price, 1, "")) return
            activity.saveCartDetail()
        }

        /**
         * Flips isShowMoreInfo and shows or hides the batch, delivery date, location and
         * attachment rows together.
         */
        private fun onShowMoreClick(activity: CartDetailActivity, view: View) {
            activity.isShowMoreInfo = !activity.isShowMoreInfo
            if (activity.isShowMoreInfo) {
                activity.showMoreTitleTxtView.text = "Show Less Info"
                activity.moreInfoTxtView.text = "Hide All"

                activity.stkBatchLLayout.visibility = View.VISIBLE
                activity.stkDeliveryDateLLayout.visibility = View.VISIBLE
                activity.stkLocationLLayout.visibility = View.VISIBLE
                activity.stkAttachmentLLayout.visibility = View.VISIBLE
            } else {
                activity.showMoreTitleTxtView.text = "Show More Info"
                activity.moreInfoTxtView.text = "See All"

                activity.stkBatchLLayout.visibility = View.GONE
                activity.stkDeliveryDateLLayout.visibility = View.GONE
                activity.stkLocationLLayout.visibility = View.GONE
                activity.stkAttachmentLLayout.visibility = View.GONE
            }
        }


        private fun hideKeyboardAndCancel(activity: CartDetailActivity, view: TextView, di: DialogInterface, i: Int) {
            val imm = activity.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
            di.cancel()
        }

    }



    /**
     * The option rows that setupOnClickListener wires pass their code here: 2 batch, 3 delivery
     * date, 4 location, 5 attachment, 6 stock balance, 7 desc3, 8 price and point, 9 FOC, 10 claim.
     */
    private fun showDialog(title: String, option: String) {
        when (option) {
        "2" -> {
            // The batch screen returns batchCode and batchDesc through onActivityResult.
            val intent = Intent(this, StockBatchActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("stock", stk)
            intent.putExtra("compInfo", transM.mCompInfo)
            intent.putExtra("isFromStkDetail", false)
            startActivityForResult(intent, END_STOCK_BATCH_REQUEST)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        "3" -> {
            // The date can change only when the transaction is editable and unpaid and setting 48
            // is "T"; otherwise the tap does nothing. The picker opens on the line's current date,
            // parsed as yyyy-MM-dd.
            if (transM.mTrans!!.isTransEditable() && !isTransPaid && isEditDeliveryDate) {
                val delivDate = dtl.delivery_date.toDate("yyyy-MM-dd")
                val calendar = Calendar.getInstance()
                calendar.time = delivDate
                DatePickerDialog(this@CartDetailActivity,
                        DatePickerDialog.OnDateSetListener { _, year, month, day ->
                            val newCal = Calendar.getInstance()
                            // The calendar starts from the current time and only its date is
                            // replaced, so it keeps the current time of day when formatted.
                            newCal.timeInMillis = System.currentTimeMillis()

                            newCal.set(year, month, day)

                            dtl.delivery_date = newCal.formatToServerDateDefaults()
                            stkDeliveryDateTxtView.text = dtl.delivery_date
                        },
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show()
            }
        }

        "4" -> {
            // When isAdd is set under SO quantity control, the location cannot be changed from
            // here.
            if (isAdd) {
                if(transM.isSOQtyControl()){
                    return
                }
            }

            val intent = Intent(this, LocationQtyActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("stock", stk)
            intent.putExtra("compInfo", transM.mCompInfo)
            intent.putExtra("location", dtl.location)
            startActivityForResult(intent, END_STOCK_LOCATION_QTY_REQUEST)

            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        "5" -> {
            val intent = Intent(this, StockAttachmentActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("stock", stk)
            startActivity(intent)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        "6" -> {
            // A service line on an editable transaction opens the UOM editor; every other case
            // shows the balance dialog.
            if (isEditUOM && transM.mTrans!!.isTransEditable()){
                displayDialogUOM()
            }else{
                displayDialogBalQty()
            }
        }

        "7" -> {
            // The screen is told whether it may edit, and its result is checked again in
            // onActivityResult before it is stored.
            val intent = Intent(this, StockDesc3Activity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("desc3", dtl!!.description3)
            intent.putExtra("isEditable", transM!!.mTrans!!.isTransEditable())
            startActivityForResult(intent, END_STOCK_DESC3_REQUEST)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        "8" -> {
            displayDialogPriceAndPoint()
        }

        "9" -> {
            // Codes 9 and 10 only change the selection; the choice is sent back with the line on
            // save.
            setFOCTypeSelection(true)
        }
        "10" -> {
            setFOCTypeSelection(false)
        }
        }
    }


    /**
     * The count is one-based: idxDtl 2 in a list of 5 gives "(3/5)". Types 3 and 5 get the
     * promotion wording, and type 2 adds "(FOC)" to the others. When isAdd is false the title is
     * "New Item", and a locked transaction uses "View" instead of "Edit".
     */
    private fun setBarTitle() {
        val stkTitle = "(" + (idxDtl + 1) + "/" + transM.mTransDtlList.size + ")"
        val politeTitle = if (dtl!!.type == 2) "(FOC)" else ""
        if (transM.mTrans!!.isTransEditable() && !isTransPaid) {
            title = if (isAdd)
                if (dtl!!.type == 3 || dtl!!.type == 5) "Edit Promo. Item $stkTitle" else "Edit Item $stkTitle $politeTitle"
            else
                "New Item"
        } else {
            title = if (dtl!!.type == 3 || dtl!!.type == 5) "View Promo. Item $stkTitle" else "View Item $stkTitle $politeTitle"
        }
    }

    /**
     * Each counter shows current length over limit, such as "Remark 1 (12/700)" with the default
     * limit. The FOC remark shares remark 1's limit.
     */
    private fun setLabelTitle() {
        remark1TitleTxt.text = "Remark 1 (%d/%d)".format(remark1EditTxt.text.toString().length, remark1Length)
        remark2TitleTxt.text = "Remark 2 (%d/%d)".format(remark2EditTxt.text.toString().length, remark2Length)
        focRemark1TitleTxt.text = "Remark 1 (%d/%d)".format(focRemark1EditTxt.text.toString().length, remark1Length)
    }

    /**
     * Only redraws the stored amounts, each to two decimals; the tax line joins the code, the rate
     * with a percent sign, and the amount. runOnUiThread runs the block at once on the main thread
     * and posts it from any other thread.
     */
    private fun displayTotalAmount() {
        runOnUiThread {
            subtotalTxtView.text = "%.2f".format(dtl!!.sub_total)
            taxAmtTxtView.text = StringBuilder()
                    .append(dtl!!.tax_code)
                    .append(" ").append(dtl!!.tax_rate)
                    .append("%").append(" %.2f".format(dtl!!.tax_amt)).toString()
            totalAmtTxtView.text = "%.2f".format(dtl!!.tax_inc_amt)
        }
    }

    /**
     * The typed UOM replaces the line's UOM exactly as entered, with no lookup, and setupData then
     * redraws the screen from the changed line.
     */
    private fun displayDialogUOM() {
        val v = View.inflate(this, R.layout.dialog_edit_uom, null)
        val inputView = v.findViewById<View>(R.id.uomDetailTxtView) as TextView
        val uomEditTxt = v.findViewById<View>(R.id.applyUOMEditTxt) as EditText
        uomEditTxt.setText(dtl!!.uom)

        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(R.string.txt_edit_uom)
        alertDialog.setView(v)
        alertDialog.setPositiveButton("Save") { _, _ ->
            uomEditTxt!!.clearFocus()
            dtl!!.uom = uomEditTxt!!.text.toString()

            setupData()
            (getSystemService(android.app.Activity.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(inputView.windowToken, 0)
        }
        alertDialog.setNegativeButton("Cancel") { _, _ -> (getSystemService(android.app.Activity.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(inputView.windowToken, 0) }

        val dialog = alertDialog.create()
        dialog.show()
        uomEditTxt!!.requestFocus()
        (getSystemService(android.app.Activity.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }






    /**
     * Price and rate are rounded to price_decimal places, and the point is kept to two places.
     */
    private fun displayDialogPriceAndPoint() {

        val mView = View.inflate(this, R.layout.dialog_stock_point, null)
        val priceEditTxt = mView.findViewById<EditText>(R.id.priceEditTxt)
        val rateEditTxt = mView.findViewById<EditText>(R.id.rateEditTxt)
        val pointEditTxt = mView.findViewById<EditText>(R.id.pointEditTxt)

        // control if user can change price in sale order
        if (!setM.userSetting.isEditPrice) {
            priceEditTxt.isEnabled = false
            rateEditTxt.isEnabled = false
        }

        pointEditTxt.setText(toStringAsFixed(dtl.point, 2))
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Unit Price & Point")
        builder.setView(mView)
            .setPositiveButton("Save") { _, _ ->
                if (priceEditTxt.text.isNotEmpty()) {
                    dtl.unit_price = priceEditTxt.text.toString().toDoubleOrNull()?.let {
                        transM.numberFormatDouble(transM.mCompInfo.price_decimal,
                            it
                        ).toDouble() } ?: 0.0
                }
                var tmpRate = 0.0
                if (rateEditTxt.text.isNotEmpty()) {
                    tmpRate = rateEditTxt.text.toString().toDoubleOrNull()?.let {
                        transM.numberFormatDouble(transM.mCompInfo.price_decimal, it)
                            .toDouble() } ?: 0.0
                }
                // The price is multiplied by the rate and written to the unit-price field only
                // when both boxes are filled: 10 with rate 1.5 gives 15. A rate alone changes
                // nothing.
                if (priceEditTxt.text.isNotEmpty() && rateEditTxt.text.isNotEmpty()) {
                    dtl.unit_price = toDigits(dtl.unit_price * tmpRate, transM.mCompInfo.price_decimal)
                    unitPriceEditTxt.setText(transM.numberFormatDouble(transM.mCompInfo.price_decimal, dtl.unit_price))
                }
                // An empty point resets it to 0, while text that does not parse leaves the old
                // point in place.
                if (pointEditTxt.text.isNotEmpty()) {
                    pointEditTxt.text.toString().toDoubleOrNull()?.let { dtl.point = toDigits(it, 2) }
                } else {
                    dtl.point = 0.0
                }
                stkPointTxtView.text = toStringAsFixed(dtl.point, 2)
                calculateTransDetail()
                priceEditTxt.clearFocus()
                pointEditTxt.clearFocus()
                val imm = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(priceEditTxt.windowToken, 0)
                imm.hideSoftInputFromWindow(pointEditTxt.windowToken, 0)
            }.setNegativeButton("Cancel") { di, _ ->
                val imm = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(priceEditTxt.windowToken, 0)
                imm.hideSoftInputFromWindow(pointEditTxt.windowToken, 0)
                di.cancel()
            }
        val alertDialog = builder.create()
        alertDialog.show()
        // Focus goes to the first box the user may edit.
        if (setM.userSetting.isEditPrice) {
            priceEditTxt.requestFocus()
        } else {
            pointEditTxt.requestFocus()
        }
        val imm = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

    }

    /**
     * Shows code, UOM, location, balance, outstanding SO and available quantity for the stock.
     */
    private fun displayDialogBalQty() {
        val mView = View.inflate(this, R.layout.dialog_bal_qty, null)
        val stkCodeTxtView: TextView = mView.findViewById(R.id.stkCodeTxtView)
        val stkUomTxtView: TextView = mView.findViewById(R.id.stkUomTxtView)
        val stkLocationTxtView: TextView = mView.findViewById(R.id.stkLocationTxtView)
        val stkBalQtyTxtView: TextView = mView.findViewById(R.id.stkBalQtyTxtView)
        val stkOSQTxtView: TextView = mView.findViewById(R.id.stkOSQTxtView)
        val stkAvailableTxtView: TextView = mView.findViewById(R.id.stkAvailableTxtView)
        // Available is the location balance minus outstanding SO only when location view and SO
        // control are both on; 12 with 5 outstanding gives 7. In every other case it is the stock
        // balance.
        val mQty = if (setM.userSetting.isViewLocationQty) {
            if (transM.isSOQtyControl()) {
                stkLocationQty.bal_qty - stkLocationQty.outstanding_qty
            } else {
                stk!!.bal_qty
            }
        } else {
            stk!!.bal_qty
        }
        stkCodeTxtView.text = ": ${stk!!.stock_code}"
        stkUomTxtView.text = ": ${stk!!.uom}"
        // The balance row shows the stock record's balance as a plain number, whichever settings
        // are on.
        stkBalQtyTxtView.text = ": ${stk!!.bal_qty}"
        if (setM.userSetting.isViewLocationQty) {
            stkLocationTxtView.text = ": ${stkLocationQty.location}"
            stkOSQTxtView.text = ": ${stkLocationQty.outstanding_qty}"
            stkAvailableTxtView.text = ": $mQty"
        } else {
            stkLocationTxtView.text = ": ${transM.mTrans!!.location}"
            stkOSQTxtView.text = ": 0.0"
            stkAvailableTxtView.text = ": ${stk!!.bal_qty}"
        }
        // The balance colour is decided by the location balance when it is loaded, else by the
        // stock balance, and zero or below counts as negative.
        if ((if (transM.isSOQtyControl()) stkLocationQty.bal_qty else stk!!.bal_qty) <= 0.0) {
            if (Build.VERSION.SDK_INT >= 23) {
                stkBalQtyTxtView.setTextColor(getColor(R.color.colorBalQtyNegative))
            } else {
                stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyNegative))
            }
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                stkBalQtyTxtView.setTextColor(getColor(R.color.colorBalQtyPositive))
            } else {
                stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyPositive))
            }
        }
        // Each figure is coloured on its own, and zero or below counts as negative.
        if (mQty <= 0.0) {
            if (Build.VERSION.SDK_INT >= 23) {
                stkAvailableTxtView.setTextColor(getColor(R.color.colorBalQtyNegative))
            } else {
                stkAvailableTxtView.setTextColor(resources.getColor(R.color.colorBalQtyNegative))
            }
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                stkAvailableTxtView.setTextColor(getColor(R.color.colorBalQtyPositive))
            } else {
                stkAvailableTxtView.setTextColor(resources.getColor(R.color.colorBalQtyPositive))
            }
        }
        val builder = AlertDialog.Builder(this)
        builder.setView(mView)
        builder.setNegativeButton("Close") { di, _ -> di.cancel() }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Re-reads the stock for the transaction's location and starts a line of quantity 1 with the
     * stock's tax. It applies price rules when setting 8 is "T" and setting 10 is present, blanks
     * remarks as settings require, and recalculates totals.
     */
    fun createNewItem() {
        val mStkCode = stk!!.stock_code
        val mUom = stk!!.uom
        val mLocation = transM.mTrans!!.location
        stk = db.getStockInfo(mStkCode, mUom, mLocation, setM.userSetting.isViewLocationQty)
        // A new TransDtl is made only when isAdd is false; otherwise the current instance is
        // reused.
        if (!isAdd) {
            dtl = TransDtl()
        }
        dtl.addNewItem(transM.mTrans!!, stk!!, 1.0)
        dtl.getStockTax(transM.mCompInfo, stk!!, transM.mTrans!!)
        if (isPriceRule && userHasSettingList.any { uhs -> uhs.setting_id == 10 }) {
            if (priceRuleList.isNotEmpty()) {
                dtl = transM.getFinalPrice(transM.mTrans!!, dtl, priceRuleList)
            }
        }

        // set remark1 & remark2
        if (checkUserSetting(13, "F")) {
            // checkUserSetting has no case for 13 or 15, so here it only reports whether that
            // setting is "F".
            dtl.remark_dtl1 = ""
        }
        if (checkUserSetting(15, "F")) {
            dtl.remark_dtl2 = ""
        }
        calculateTransDetail()
    }


    /**
     * Redraws the line, reapplies the locks and recounts quantities. UomAdapter calls it after
     * dividing the balance by the UOM rate.
     */
    internal fun reloadPage() {
        setupData()
        setupView()
        setupStkQtyCount()
    }

    // Updates the sold quantity (capped at the stock balance) and shows the remaining balance.
    private fun refreshDisplayQty(isAddQty: Boolean, qty: Double) {
        if (isVanSalesModule()) {
            val balQty: Double
            if (isAddQty) {
                // Example: balance 10 with 8 sold, adding 3 gives 11, so soldQty is set to 10 and
                // the row shows 0 in the negative colour. Removals are subtracted with no floor.
                val tmpSoldQty: Double = soldQty + qty
                if (tmpSoldQty > stk!!.bal_qty) {
                    soldQty = stk!!.bal_qty
                } else {
                    soldQty += qty
                }
            } else {
                soldQty -= qty
            }
            balQty = stk!!.bal_qty - soldQty
            val balQtyStr: String = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, balQty)+" "+dtl.uom
            stkBalQtyTxtView.text = balQtyStr
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stkBalQtyTxtView.setTextColor(getColor(R.color.colorBalQtyPositive))
            } else {
                stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyPositive))
            }
            if (balQty <= 0.0) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    stkBalQtyTxtView.setTextColor(getColor(R.color.colorBalQtyNegative))
                } else {
                    stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyNegative))
                }
            }
        }
    }


    /**
     * Keeps the two options exclusive: one is selected and highlighted, the other loses its
     * background.
     */
    private fun setFOCTypeSelection(isFOCT: Boolean) {
        if (isFOCT) {
            focOption.isSelected = true
            focOption.setBackgroundResource(R.drawable.btn_rounded_corner_white)
            claimOption.isSelected = false
            claimOption.background = null
            isFOCType = true
        } else {
            focOption.isSelected = false
            focOption.background = null
            claimOption.isSelected = true
            claimOption.setBackgroundResource(R.drawable.btn_rounded_corner_white)
            isFOCType = false
        }
    }

    private fun saveCartDetail() {
        var tmpQty: Double?
        updateSoldQty(dtl)
        // updateSoldQty has already run by this point. So in van sales the sold quantity is stored
        // even when the screen then closes without a result.
        if (transM.mTrans!!.isTransEditable() && !isTransPaid) {
            if (isFromAddCart) {
                val intent = Intent()
                intent.putExtra("isAdd", isAdd)
                intent.putExtra("transDtl", dtl as Serializable)
                intent.putExtra("idxDtl", idxDtl)
                intent.putExtra("stock", stk as Serializable?)
                // A line saved with a quantity of 0 or less is returned flagged for deletion.
                intent.putExtra("isDelete", dtl.quantity <= 0)

                // The FOC quantity is sent as text. "2" is reformatted to stock_decimal places,
                // while 0, negatives or text that does not parse are sent as "".
                tmpQty = focQtyEditTxt.text.toString().toDoubleOrNull()
                if (tmpQty != null && tmpQty!! > 0) {
                    focQtyEditTxt.setText(
                        transM.numberFormatDouble(
                            transM.mCompInfo.stock_decimal,
                            tmpQty!!
                        )
                    )
                } else {
                    focQtyEditTxt.setText("")
                }

                intent.putExtra("isFOCType", isFOCType)
                intent.putExtra("focQty", focQtyEditTxt.text.toString())
                intent.putExtra("focRemark", focRemark1EditTxt.text.toString())

                setResult(Activity.RESULT_OK, intent)
                finish()
                overridePendingTransition(
                    R.anim.slide_enter,
                    R.anim.slide_exit
                )
            } else {
                val intent = Intent()
                intent.putExtra("isAdd", isAdd)
                intent.putExtra("transDtl", dtl as Serializable)
                intent.putExtra("idxDtl", idxDtl)
                intent.putExtra("stock", stk as Serializable?)
                intent.putExtra("isDelete", dtl.quantity <= 0)

                tmpQty = focQtyEditTxt.text.toString().toDoubleOrNull()
                if (tmpQty != null && tmpQty!! > 0) {
                    focQtyEditTxt.setText(
                        transM.numberFormatDouble(
                            transM.mCompInfo.stock_decimal,
                            tmpQty!!
                        )
                    )
                } else {
                    focQtyEditTxt.setText("")
                }

                intent.putExtra("isFOCType", isFOCType)
                intent.putExtra("focQty", focQtyEditTxt.text.toString())
                intent.putExtra("focRemark", focRemark1EditTxt.text.toString())
                setResult(Activity.RESULT_OK, intent)
                finish()
                overridePendingTransition(
                    R.anim.slide_enter,
                    R.anim.slide_exit
                )
            }
        } else {
            // A locked transaction closes with no result set, so the caller gets RESULT_CANCELED.
            finish()
            overridePendingTransition(
                R.anim.slide_enter,
                R.anim.slide_exit
            )
        }
    }

    /**
     * Opens the price info screen for this stock; the picked price comes back through
     * onActivityResult under END_PRICE_INFO_REQUEST.
     */
    private fun viewPriceInfo() {
        val prcIntent = Intent(this, PriceInfoActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("trans", transM.mTrans as Serializable?)
            .putExtra("stock", stk as Serializable?)
            .putExtra("isAdd", isAdd)
            .putExtra("idxDtl", idxDtl)
            .putExtra("compInfo", transM.mCompInfo as Serializable)
        startActivityForResult(
            prcIntent,
            END_PRICE_INFO_REQUEST
        )
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }


    /**
     * Sets price, quantity and discount pattern from a price tag, with the quantity formatted by
     * priceFormatDouble at stock_decimal places. The setText calls fire the price and quantity
     * watchers, and totals are recomputed at the end.
     */
    private fun changePriceTagInfo(price: Double, qty: Double, disc: String) {
        val newPrice: String = transM.priceFormatDouble(transM.mCompInfo.price_decimal, price)
        dtl.unit_price = newPrice.toDouble()
        unitPriceEditTxt.setText(newPrice)

        val newQty: String = transM.priceFormatDouble(transM.mCompInfo.stock_decimal, qty)
        dtl.quantity = newQty.toDouble()
        qtyEditTxt.setText(newQty)

        dtl.disc_pattern = disc
        discountEditTxt.setText(dtl.disc_pattern)

        calculateTransDetail()
    }

    fun dismissPriceInfo() {
        if (priceInfoDialog != null) {
            priceInfoDialog!!.dismiss()
        }
    }

    /**
     * Uses mode 2 of checkMinPrice. When the price is too low the method returns here; the
     * reminder's Ok button then applies the price and lastDisc itself, while the warning leaves
     * the line as it was. The check uses the line's current discount pattern, not lastDisc.
     */
    fun changePrice(price: Double, lastDisc: String) {
        if(!checkMinPrice(price, 2, lastDisc)) {
            return
        }
        val newPrice: String = transM.priceFormatDouble(transM.mCompInfo.price_decimal, price)

        dtl.unit_price = newPrice.toDouble()
        unitPriceEditTxt.setText(newPrice)

        // An empty lastDisc clears any discount on the line.
        if(lastDisc != "") {
            dtl.disc_pattern = lastDisc
        } else {
            dtl.disc_pattern = ""
        }
        discountEditTxt.setText(dtl.disc_pattern)

        calculateTransDetail()
    }


    /**
     * Fetches this stock item's latest location quantity from the API into the local table and
     * reloads the screen, so balance checks use current numbers.
     */
    private fun getLatestBalQtyFromApi(stk: Stock) {
        // The dialog cannot be cancelled and blocks the screen until the coroutine's finally block
        // hides it, whether the refresh succeeds or throws.
        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Loading....")
        progressDialog.show()
        // Runs on the main thread, and getLatestBalQty receives the dialog along with the stock.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Get latest location qty from api (LatestBalQtyTask.kt)
                getLatestBalQty(progressDialog, stk)
            } catch (e: Exception) {
                // A failed refresh keeps the local stock data
            } finally {
                progressDialog.hide()
            }
        }
    }

    /**
     * Loads the stored sold quantity for this stock code, company, location and UOM. When editing
     * an existing line, one extra unit is counted only if the balance still covers it, e.g.
     * bal_qty 5 and sold 4 gives 5, while sold 5 stays 5 and the line's quantity drops to 0.
     */
    fun getSoldQty() {
        // The lookup uses the transaction's location and the stock's UOM. updateSoldQty writes
        // with the line's location and UOM.
        soldQty = db.getDoubleFromTable("sold_qty","stock_location_qty",
            "WHERE stock_code = ? AND company_id = ? AND location = ? AND uom = ?",
            true , arrayOf(stk!!.stock_code, db.compID.toString(), transM.mTrans!!.location,stk!!.uom))

        if(!isAdd){
            if(stk!!.bal_qty - (soldQty + 1.0) >= 0.0)
                soldQty += 1.0
            else
                dtl.quantity = 0.0
        }
    }

    /**
     * Writes soldQty to stock_location_qty for the transaction's company and the line's stock
     * code, location and UOM, and copies it onto stk. Nothing is written outside van sales.
     */
    private fun updateSoldQty(dtl : TransDtl) {
        if (isVanSalesModule()) {
            stk!!.sold_qty = soldQty
            val values = ContentValues().apply { put("sold_qty",soldQty ) }
            db.updateTableRow("stock_location_qty", values,
                "company_id = ? AND stock_code = ? AND location = ? AND uom = ?",
                arrayOf(transM.mTrans!!.company_id.toString(),dtl.stock_code, dtl.location,dtl.uom))
        }
    }

    /**
     * Remark text is cleared when the preferences hide it, then each setting is applied. On the
     * first run in onCreate the watchers are not yet attached, so clearing the fields leaves the
     * line's remarks alone. On later runs through reloadPage, the watchers clear those remarks
     * too.
     */
    private fun checkViewBasedOnSetting() {
        val showRemark1 = myPref.getBoolean(showRemark1Key,true)
        val showRemark2 = myPref.getBoolean(showRemark2Key,true)

        if(!showRemark1)
            remark1EditTxt.setText("")

        if(!showRemark2)
            remark2EditTxt.setText("")

        // "F" on 4, 6, 21 and 31 to 34 disables or replaces fields. "T" on 30 hides the FOC
        // quantity and remark, and "T" on 55 and 56 shows description 3 and the price and point
        // row.
        checkUserSetting(4 ,"F")
        checkUserSetting(6 ,"F")
        checkUserSetting(21,"F")
        getSettingValue(36)
        getSettingValue(37)

        checkUserSetting(30,"T")
        checkUserSetting(31,"F")
        checkUserSetting(32,"F")
        checkUserSetting(55,"T")
        checkUserSetting(33,"F")
        checkUserSetting(34,"F")
        checkUserSetting(56,"T")
    }

    /**
     * Returns true on the first row matching both id and value, after applying that id's view
     * change. Ids without a case, such as 13 and 15, only report the match, and false means no row
     * matched.
     */
    private fun checkUserSetting(sID: Int,status : String) : Boolean{
        for(s in userHasSettingList){
            if(s.setting_id == sID && s.value == status){
                when(sID){
                    4 -> {
                        discountEditTxt.isEnabled = false
                        discountEditTxt.setBackgroundResource(R.drawable.edittextdisable_rounded_border)
                        return true
                    }
                    6 -> {
                        unitPriceEditTxt.isEnabled = false
                        return true
                    }
                    21 -> {
                        stkBalQtyTxtView.text = stk!!.uom
                        return true
                    }
                    55 -> {
                        stkDesc3LLayout.visibility = View.VISIBLE
                        stkDesc3ViewLayout.visibility = View.VISIBLE
                        return true
                    }
                    56 -> {
                        stkPointLLayout.visibility = View.VISIBLE
                        return true
                    }
                    30 -> {
                        focQty1LL.visibility = View.GONE
                        focRemark1LL.visibility = View.GONE
                        return true
                    }
                    31 -> {
                        stkDescEditTxt.isEnabled = false
                        return true
                    }
                    32 -> {
                        stkDesc2EditTxt.isEnabled = false
                        return true
                    }
                    33 -> {
                        remark1EditTxt.isEnabled = false
                        return true
                    }
                    34 -> {
                        remark2EditTxt.isEnabled = false
                        return true
                    }
                    else -> {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Same match as checkUserSetting, without touching any view.
     */
    private fun checkSettingOnly(sID: Int,status : String) : Boolean{
        for(s in userHasSettingList){
            if(s.setting_id == sID && s.value == status){
                return true
            }
        }
        return false
    }

    /**
     * Copies the value of setting 36 or 37 into its field. The loop runs to the end, so with
     * duplicate rows the last one wins.
     */
    private fun getSettingValue(sID: Int) {
        for(s in userHasSettingList){
            if(s.setting_id == sID){

                when(sID){
                    36
                    -> {
                        discountPattern = s.value
                    }
                    37 ->{
                        disableDiscType = s.value
                    }
                    else -> {
                        continue
                    }
                }
            }
        }
    }

    /**
     * Compares the after-discount unit price with the stock's minimum price and returns true when
     * the price may stand. Setting 16 picks the reaction: "2" asks for confirmation, "3" refuses,
     * and anything else, including no row, accepts.
     */
    private fun checkMinPrice(oriPrice: Double, mode: Int, lastDisc : String) : Boolean{
        val minPrice = toDigitsFloor(stk!!.min_sales_price,transM.mCompInfo.price_decimal)
        // The discount is applied to a single unit, so the comparison is per unit, not per line.
        val affterDiscPrice = if(dtl.disc_pattern.length  > 0)
            transM.calculateItemDiscount(oriPrice,1.0, dtl.disc_pattern)
        else
            oriPrice

        var alertMsgTemp = userHasSettingList.firstOrNull { it.setting_id == 16 }?.value ?: "1"
        // Example: a minimum of 10 and an after-discount price of 9, with setting 16 at "2", shows
        // the reminder and returns false; the caller stops, and the reminder's Ok finishes the
        // job. A minimum of 0 never triggers either dialog.
        if(minPrice > affterDiscPrice  && minPrice > 0.0 && alertMsgTemp == "2") {
            //System detected that the Unit Price (%s) is lower than Minimum Price. Still want to proceed?
            var alertMsg = if(setM.userSetting.isShowMinPrice)
                String.format("System detected that the Unit Price (%s) is lower than Minimum Price (%s)! Do you still want to proceed?", affterDiscPrice.toString(),minPrice.toString())
            else
                String.format("System detected that the Unit Price is lower than Minimum Price! Do you still want to proceed?")

            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle("Reminder")
            dialogBuilder.setMessage(alertMsg)
                .setCancelable(false)
                .setPositiveButton("Ok") { dialog, which ->
                    when(mode){
                        // Mode 1 saves and mode 2 applies the picked price and discount. Mode 3
                        // has no branch, so from the discount dialog Ok only closes the reminder.
                        1 -> {
                            saveCartDetail()
                        }
                        2 -> {
                            val priceS = transM.priceFormatDouble(transM.mCompInfo.price_decimal,oriPrice)

                            if(lastDisc != ""){
                                dtl.disc_pattern = lastDisc
                                discountEditTxt.setText(lastDisc)
                            }else{
                                dtl.disc_pattern = ""
                            }
                            dtl.unit_price = priceS.toDouble()
                            unitPriceEditTxt.setText(priceS)
                            calculateTransDetail()
                        }
                    }

                }
                .setNegativeButton("Cancel"
                ) { dialog, which ->
                    // Cancelling leaves the line as it was: in mode 1 it is not saved, in mode 2
                    // the picked price is not applied.
                    dialog.cancel()
                }

            val alert = dialogBuilder.create()
            alert.show()

            // Here false does not mean refused: the decision is left to the dialog.
            return false
        }else if(minPrice > affterDiscPrice  && minPrice > 0.0 && alertMsgTemp == "3"){
            //System does not allow Unit Price to be cheaper than Minimum Price
            var alertMsg = if(setM.userSetting.isShowMinPrice)
                String.format("System does not allow the Unit Price (%s) to be lower than Minimum Price (%s)!", affterDiscPrice.toString(),minPrice.toString())
            else
                String.format("System does not allow the Unit Price to be lower than Minimum Price!")

            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle("Warning")
            dialogBuilder.setMessage(alertMsg)
                .setCancelable(false)
                .setPositiveButton("Ok") { dialog, which ->
                    // This dialog offers no way to proceed. "Ok" leaves the line as it was, as the
                    // cancel button of the confirm dialog does.
                    dialog.cancel()
                }

            val alert = dialogBuilder.create()
            alert.show()
            return false
        }else {
            return true
        }
    }


    /**
     * Reprices the line from the price rules after a quantity change. Type 2 lines are skipped
     * when applyPriceTagToItemType is 0, and nothing happens unless price rules are on and setting
     * 10 is present.
     */
    private fun checkPriceRule() {
        if (dtl.type == 2 && setM.userSetting.applyPriceTagToItemType == 0)
            return

        if (isPriceRule) {
            // price rules only apply when the user has setting 10
            if (userHasSettingList.none { it.setting_id == 10 })
                return

            if (priceRuleList.size > 0) {
                val rule = priceRuleList[0]     // only the first rule is checked
                if (rule.name == "Price Tag" && rule.seq == 1) {
                    // getFinalPrice returns a line that replaces dtl. Its price is formatted to
                    // price_decimal places and written to the field and back to the line, and the
                    // field's watcher then recomputes totals.
                    dtl = transM.getFinalPrice(transM.mTrans!!, dtl, priceRuleList)
                    val price = transM.priceFormatDouble(transM.mCompInfo.price_decimal, dtl.unit_price)
                    unitPriceEditTxt.setText(price)
                    price.toDoubleOrNull()?.let { dtl.unit_price = it }
                    discountEditTxt.setText(dtl.disc_pattern)
                }
            }
        }
    }

    /**
     * True only when the user has the van-sales module, deducts quantity, and checkVSIsDeduct
     * agrees; every soldQty path is gated on this result.
     */
    internal fun isVanSalesModule(): Boolean {
        var isVSModule = false
        if (setM.userSetting.isVanSalesModule) {
            if (setM.userSetting.isDeductQty) {
                if (transM.checkVSIsDeduct())
                    isVSModule = true
            }
        }

        return isVSModule
    }

    /**
     * The pager gets the stock images and the URL prefix. The page margin is 10 pixels and up to 3
     * pages on each side stay loaded, and the indicator is bound once the adapter is set.
     */
    private fun createImageViewPager(){
        mainCardsViewPager.apply {

            adapter= StockImageAdapter(context= this@CartDetailActivity,
                    fragmentManager = supportFragmentManager,
                    imgPathURL = this@CartDetailActivity.imgPathURL,
                    imgList = this@CartDetailActivity.stkImgList)

            pageMargin=10
            offscreenPageLimit=3
        }
        mainCardsPagerIndicator.setViewPager(mainCardsViewPager)

    }

    /**
     * Relative paths are joined to imgPathURL, and an empty path shows the placeholder drawable.
     */
    private fun loadPosterImage(imageView: ImageView, imgPath: String) {
        if(imgPath.isNotEmpty()){
            imageView.loadImage(imgPathURL + imgPath)
        }else{
            imageView.setImageResource(R.drawable.stock_dummy)
        }
    }

    /** ImageFragment.OnCardActionListener implementation, opens the image viewer at the given position */
    override fun onCardAction(position: Int, imgView: ImageView) {
        // With no images, a single empty path is shown, which loadPosterImage turns into the
        // placeholder. The change listener keeps the closing animation aimed at the tapped card.
        imgViewer = StfalconImageViewer.Builder(this@CartDetailActivity,
                if (stkImgList.size > 0) stkImgList else listOf(""), this::loadPosterImage)
                .withStartPosition(position)
                .withTransitionFrom(imgView)
                .withImageChangeListener { index -> imgViewer?.updateTransitionImage(imgView) }
                .show()
    }

    private fun clearAllFocus() {
        if (qtyEditTxt.hasFocus())
            qtyEditTxt.clearFocus()

        if (unitPriceEditTxt.hasFocus())
            unitPriceEditTxt.clearFocus()

        val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(qtyEditTxt.windowToken, 0)
        inputMethodManager.hideSoftInputFromWindow(unitPriceEditTxt.windowToken, 0)
    }

    /**
     * The subtotal comes from transM, then the tax is worked out from subtotal, rate and the
     * inclusive flag. For a tax-inclusive line the tax is taken out: sub_total 107.00 with tax_amt
     * 7.00 becomes sub_total 100.00 and tax_inc_amt 107.00. An exclusive 100.00 with 7.00 gives
     * 107.00.
     */
    private fun calculateTransDetail() {
        dtl = transM.calculateSubTotal(dtl)       // calculate subtotal

        dtl.tax_amt = transM.calculateTaxAmt(dtl.sub_total, dtl.tax_rate, dtl.is_tax_inclusive)

        if (dtl.is_tax_inclusive == 1) {    // is tax inclusive
            dtl.sub_total = (dtl.sub_total - dtl.tax_amt).toTwoDigits()
        }
        dtl.tax_inc_amt = (dtl.sub_total + dtl.tax_amt).toTwoDigits()       // calculate after tax amt

        displayTotalAmount()
    }

    /**
     * Delete, update and create-new-item appear only on an editable, unpaid transaction, and types
     * 3 and 5 never get create-new-item. Other items keep the visibility set in the menu resource.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.cart_detail_menu, menu)

        val deleteMenu = menu.findItem(R.id.action_cart_delete)
        val updateMenu = menu.findItem(R.id.action_cart_update)
        val createNewItemMenu = menu.findItem(R.id.action_create_new_item)

        when {
            transM.mTrans!!.isTransEditable() && !isTransPaid -> {
                deleteMenu.isVisible = true
                updateMenu.isVisible = true
                createNewItemMenu.isVisible = true
                if (dtl.type == 3 || dtl.type == 5) {
                    createNewItemMenu.isVisible = false
                }
            }
            else -> {
                deleteMenu.isVisible = false
                updateMenu.isVisible = false
                createNewItemMenu.isVisible = false
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_cart_update -> {
                // A false check leaves the choice to the dialog, whose Ok button then saves.
                if (!checkMinPrice(dtl.unit_price, 1, ""))
                    return false
                saveCartDetail()
            }
            R.id.action_cart_delete -> {
                var title = "Delete Item"
                var message = "Are you sure you want to delete this item?"

                // type 3 is a promotion item
                if (dtl.type==3){
                    title = "Delete Promotion"
                   message = "Are you sure you want to delete this Promotion Item? All the related promotion items will be deleted"
                }
                // 1. Instantiate an AlertDialog.Builder with its constructor
                val builder = AlertDialog.Builder(this)
                builder.setTitle(title)
                builder.setMessage(message)
                // 2. Chain together various setter methods to set the dialog characteristics
                    .setPositiveButton("Ok") { dialog, _ ->
                        dialog.cancel()

                        // Deletion returns the line with isDelete true and blank FOC fields,
                        // whatever its quantity.
                        val returnIntent = Intent()
                        returnIntent.putExtra("isAdd", isAdd)
                        returnIntent.putExtra("transDtl", dtl as Serializable)
                        returnIntent.putExtra("idxDtl", idxDtl)
                        returnIntent.putExtra("stock", stk as Serializable?)
                        returnIntent.putExtra("focQty", "")
                        returnIntent.putExtra("focRemark", "")
                        returnIntent.putExtra("isDelete", true)
                        setResult(Activity.RESULT_OK, returnIntent)
                        finish()
                        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)

                    }
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.cancel()
                    }

                // 3. Get the AlertDialog from create()
                val dialog = builder.create()

                dialog.show()
            }
            R.id.action_create_new_item -> {
                // After a 200 ms pause, addNewItem runs on the IO dispatcher. The views are then
                // refreshed on the main thread and the FOC fields cleared; the listeners are
                // attached by now, so these setText calls fire the watchers.
                val loadingPb = MyUtils.showLoading(this, "Loading....")
                GlobalScope.launch(Dispatchers.Main) {
                    val pauseTime: Long = 200 // in ms
                    delay(pauseTime)
                    withContext(Dispatchers.IO) {
                        addNewItem()
                    }
                    setupData()
                    setupView()

                    focQtyEditTxt.setText("")
                    focRemark1EditTxt.setText("")

                    loadingPb.dismiss()
                }
            }
            // Opens the sales enquiry screen for this stock with the image URL prefix and path.
            R.id.action_price_history_enquiry -> {
                val intent = Intent(this, SalesEnquiry2Activity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("ImageUrl", imgPathURL)
                intent.putExtra("ImagePath", stk!!.img_path)
                intent.putExtra("stk",stk as Serializable?)
                intent.putExtra("compInfo", transM.mCompInfo as Serializable?)
                startActivity(intent)
                overridePendingTransition(
                    R.anim.anim_slide_in_left,
                    R.anim.anim_slide_in_right
                )
            }
        }

        // Handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item)
    }

    /**
     * super.onBackPressed already finishes the activity. No result is set here, so the caller gets
     * RESULT_CANCELED.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * Up navigation takes the same path as back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Lists uomList as chips, with the stock's current UOM highlighted. A tap on another UOM
     * starts selectUom in a coroutine and, under SO quantity control, refreshes or converts the
     * balance.
     */
    inner class UomAdapter() : RecyclerView.Adapter<UomDataViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): UomDataViewHolder {
            val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.list_uom, parent, false)
            return UomDataViewHolder(inflatedView)
        }

        override fun onBindViewHolder(holder: UomDataViewHolder, position: Int) {
            val uom = uomList!![position]
            holder.uomTxt.text = uom.uom
            holder.cardViewLyt.setBackgroundResource(R.drawable.btn_rounded_corner_white)
            holder.uomTxt.setTextColor(resources.getColor(R.color.colorText))
            // Every bind resets background and text colour first, because a recycled holder may
            // still carry the highlight.
            if (uom.uom.equals(stk!!.uom)) { //highlight the current uom
                holder.cardViewLyt.setBackgroundResource(R.drawable.btn_rounded_green)
                holder.uomTxt.setTextColor(resources.getColor(R.color.colorWhite))
            }

            val activity = this@CartDetailActivity

            holder.cardViewLyt.setOnClickListener {
                if (activity.isAdd && activity.transM.isSOQtyControl()) //if uom qty conversion then not allow to change uom
                    return@setOnClickListener

                // Tapping the UOM already in use does nothing.
                if (!uom.uom.equals(stk!!.uom)){
                    val loadingDialog = ProgressDialog(activity)
                    // The dialog cannot be dismissed by the user; it is handed to selectUom
                    // while the change runs.
                    loadingDialog.setCancelable(false);
                    loadingDialog.setCanceledOnTouchOutside(false)
                    loadingDialog.setMessage("Loading....")
                    loadingDialog.show()

                    // Dispatchers.Main posts this block instead of running it inline, so the SO
                    // quantity block below runs before selectUom starts.
                    GlobalScope.launch(Dispatchers.Main)  {
                        activity.selectUom(loadingDialog, uom, this@UomAdapter)
                    }

                    //FOR SO QTY CONTROL -- RECALCULATE BALQTY BY UOM RATE
                    if (activity.transM.isSOQtyControl()) {
                        //use latest bal_qty from api
                        if (activity.setM.userSetting.isViewLocationQty){
                            // With location view on, the balance for the new UOM is fetched again.
                            activity.getLatestBalQtyFromApi(activity.stk!!)
                        }else { //else convert the current bal_qty by the uom rate
                            // Otherwise the current balance is divided by the chosen UOM's rate:
                            // 24 with rate 12 gives 2.
                            activity.stk!!.bal_qty = activity.stk!!.bal_qty / uom.rate
                            activity.reloadPage()
                        }
                    }
                }

            }

        }

        override fun getItemCount(): Int {
            // A null list counts as empty.
            return uomList?.size ?: 0
        }

        /**
         * Redraws every chip, so the highlight follows stk.uom.
         */
        fun reload() {
            notifyDataSetChanged()
        }
    }

    /**
     * Looks up the chip text and card once per holder, so binding only sets values.
     */
    class UomDataViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var uomTxt: TextView
        var cardViewLyt: CardView

        init {
            uomTxt = this.vm.findViewById(R.id.uomTxtView)
            cardViewLyt = this.vm.findViewById(R.id.cardView)
        }
    }



}
