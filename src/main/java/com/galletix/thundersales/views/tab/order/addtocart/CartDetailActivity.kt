package com.galletix.thundersales.views.tab.order.addtocart

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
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
import com.galletix.thundersales.models.PriceRule
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockLocationQty
import com.galletix.thundersales.models.StockUOM
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.modules.stock.image.ImageFragment
import com.stfalcon.imageviewer.StfalconImageViewer
import me.relex.circleindicator.CircleIndicator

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
    internal lateinit var dtl: TransDtl
    private var priceRuleList = ArrayList<PriceRule>()
    internal var stk: Stock? = null
    private var stkImgList = ArrayList<String>()
    private var imgPathURL: String = ""

    private var isEditUOM: Boolean = false
    private var isEditDeliveryDate: Boolean = false
    private var isPriceRule: Boolean = false
    private var isShowMoreInfo: Boolean = false
    private var discountPattern: String = "1"
    private var disableDiscType: String = "0"
    private var isFromAddCart: Boolean = true
    internal var isAdd: Boolean = false
    /**
     * Position of this detail line in the transaction; saved and restored with the other state.
     */
    private var idxDtl: Int = 0

    // for So Class
    private var soldQty: Double = 0.0
    private var orderedQty: Double = 0.0
    private var isTransPaid: Boolean = false
    /**
     * Starting lengths for the two remark fields, 700 and 100.
     */
    private var remark1Length = 700
    private var remark2Length = 100

    /**
     * Starts as an empty object rather than null, so it can be read before any location quantity
     * is loaded.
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
    private var isFOCType: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart_detail)

        // The managers must exist before the view and data steps run, because later steps read
        // them.
        initObject()
        initView()
        initData(savedInstanceState)
        setupView()
        setupShowMoreInfo()
        setupOnClickListener()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        transM = TransManager.getInstance(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        setM = SettingManager.getInstance(this)
        apiM = APIManager(this)
    }

    /**
     * Android calls this after onStart, so after onCreate has run initData and setupView; values
     * restored here overwrite what those steps set, and views already filled are not redrawn here.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Restore state members from saved instance
        isFromAddCart = savedInstanceState.getBoolean("isFromAddCart", true)
        isAdd = savedInstanceState.getBoolean("isAdd", false)
        idxDtl = savedInstanceState.getInt("idxDtl", 0)
        imgPathURL = savedInstanceState.getString("imgPathURL", "")
        isTransPaid = savedInstanceState.getBoolean("isTransPaid", false)
        // These casts assume every key was written by onSaveInstanceState, so keys and types here
        // must match those saved there one for one.
        transM.mTrans = savedInstanceState.getSerializable("mTrans") as Trans
        dtl = savedInstanceState.getSerializable("dtl") as TransDtl
        stk = savedInstanceState.getSerializable("stk") as Stock
    }

    /**
     * Saves what onRestoreInstanceState reads back, including the shared transaction held by the
     * TransManager, so the cart state survives the activity being recreated.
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
     * Results are applied only on RESULT_OK, so a cancelled screen leaves dtl untouched. Each
     * branch checks again that the transaction is editable and unpaid, because that state can
     * change while the other screen is open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Batch pick: the code and description are stored on the detail line even when the code is
        // empty.
        if (requestCode == 10027) {
            if (resultCode == Activity.RESULT_OK) {
                if (transM.mTrans!!.isTransEditable && !isTransPaid) {
                    val code = data!!.getStringExtra("batchCode") ?: ""
                    dtl.batch_code = code
                    dtl.batch_desc = data.getStringExtra("batchDesc") ?: ""

                    // An empty batch code shows "See All" instead of a blank label.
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
        } else if (requestCode == 10040) {
            // Location pick: the new location is written to dtl before any balance lookup.
            if (resultCode == Activity.RESULT_OK) {
                if (transM.mTrans!!.isTransEditable && !isTransPaid) {
                    dtl.location = data!!.getStringExtra("location") ?: ""
                    stkLocationTxtView.text = dtl.location

                    // Under SO quantity control the balance depends on location, so it is fetched
                    // again for the newly chosen one.
                    if (transM.isSOQtyControl) {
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
        } else if (requestCode == 10009) {
            // Price pick: the result carries a type, a price, a discount text and, for some types,
            // a quantity.
            if (resultCode == Activity.RESULT_OK) {
                if (transM.mTrans!!.isTransEditable && !isTransPaid) {
                    // Type 3 lines keep their price; the toast treats them as promotion items.
                    if (dtl.type == 3) {
                        Toast.makeText(
                            this,
                            "Cannot change promotion item price",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // Missing extras fall back to defaults, so a result with no type is
                        // handled as a plain price change, at 0.0 if the price is also missing.
                        val type = data!!.getIntExtra("type", 0)
                        val price = data.getDoubleExtra("price", 0.0)
                        val lastDisc = data.getStringExtra("disc") ?: ""

                        // Type 0 changes only price and discount; any other type also passes a
                        // quantity on to changePriceTagInfo.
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
        } else if (requestCode == 10042) {
            // Description 3 pick: the text is stored on dtl and shown in the more-info view.
            if (resultCode == Activity.RESULT_OK) {
                if (transM.mTrans!!.isTransEditable && !isTransPaid) {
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
}
