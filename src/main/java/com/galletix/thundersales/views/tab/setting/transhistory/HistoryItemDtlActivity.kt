/*
 * Shows one line of a past transaction as a read-only detail screen. It takes the transaction, the
 * line, company info, an image base path and the line's position either from the launching intent
 * or from a saved bundle. It then looks up the matching stock record, its image paths and the
 * user's settings in the database, and fills disabled fields and text views. onCreate must call
 * initObject before initData, because initData uses db and settMgr, and must finish initView and
 * initData before setupData, which writes into the views from dtl, stk and compInfo. Stock images
 * sit in a ViewPager, and tapping a card opens a full-screen viewer through onCardAction.
 */
package com.galletix.thundersales.views.tab.setting.transhistory

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.loadImage
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.views.adapter.StockImageAdapter
import com.galletix.thundersales.views.modules.stock.image.ImageFragment
import com.galletix.thundersales.views.tab.END_STOCK_DESC3_REQUEST
import com.galletix.thundersales.views.tab.order.addtocart.desc.StockDesc3Activity
import com.stfalcon.imageviewer.StfalconImageViewer

import java.io.Serializable

import me.relex.circleindicator.CircleIndicator

/**
 * Receives image-card taps from ImageFragment through OnCardActionListener and opens them in a
 * full-screen viewer.
 */
class HistoryItemDtlActivity : AppCompatActivity(), ImageFragment.OnCardActionListener {
    private lateinit var db: DatabaseManager
    private lateinit var transManager: TransManager
    private var compInfo: CompanyInfo = CompanyInfo()
    private lateinit var trans: Trans
    private lateinit var dtl: TransDtl
    /**
     * selectedItem is the zero-based position of this line and itemCount is the number of lines;
     * together they only build the screen title.
     */
    private var selectedItem: Int = 0
    private var itemCount: Int = 0
    private lateinit var settMgr: SettingManager
    /**
     * Filled in initData and scanned by checkUserSetting to decide which optional fields show.
     */
    private var userHasSettingList: ArrayList<UserHasSetting> = ArrayList()

    // stock
    private var stkImgList: ArrayList<String> = ArrayList()
    private lateinit var stk: Stock
    private lateinit var mainCardsViewPager: ViewPager
    private lateinit var mainCardsPagerIndicator: CircleIndicator
    private lateinit var stkDescEditTxt: EditText
    private lateinit var stkDesc2EditTxt: EditText
    private lateinit var stkDesc3LLayout: LinearLayout
    private lateinit var stkDesc3TxtView: TextView
    private lateinit var stkCodeTxtView: TextView
    private lateinit var stkBalQtyTxtView: TextView
    private lateinit var imgViewer: StfalconImageViewer<String>
    /**
     * Prefix joined to each relative image path, both in the pager adapter and in loadPosterImage.
     */
    private var imgPathURL: String = ""
    private lateinit var stkBarcodeTxtView: TextView
    private lateinit var stkBatchTxtView: TextView
    private lateinit var stkDeliveryDateTxtView: TextView
    private lateinit var stkLocationTxtView: TextView
    private lateinit var qtyTxtView: TextView
    private lateinit var stkPointLLayout: LinearLayout
    private lateinit var pointTxtView: TextView
    private lateinit var priceTxtView: TextView
    private lateinit var discTxtView: TextView
    private lateinit var subTotalTxtView: TextView
    private lateinit var taxAmtTxtView: TextView
    private lateinit var totalAmtTxtView: TextView
    private lateinit var remark1EditTxt: EditText
    private lateinit var remark2EditTxt: EditText

    // onCreate
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_item_dtl)

        // initialize the objects
        initObject()
        // init components
        initView()
        // init data
        initData(savedInstanceState)
        // Runs after initData, because every value it shows comes from dtl, stk or compInfo.
        setupData()
        setupOnClickListener()
    }

    // restore the state
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after onCreate has already read the same bundle in initData, so this re-reads the
        // same values; the keys must match those written in onSaveInstanceState.
        trans = savedInstanceState.getSerializable("trans") as Trans
        dtl = savedInstanceState.getSerializable("transDtl") as TransDtl
        imgPathURL = savedInstanceState.getString("imgPathURL", "")!!
        compInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo
        selectedItem = savedInstanceState.getInt("selectedItem", 0)
        itemCount = savedInstanceState.getInt("itemCount", 0)
    }

    // save instance state
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("trans", trans)
        outState.putSerializable("transDtl", dtl)
        outState.putString("imgPathURL", imgPathURL)
        // The cast throws ClassCastException unless CompanyInfo implements Serializable.
        outState.putSerializable("compInfo", compInfo as Serializable)
        outState.putInt("selectedItem", selectedItem)
        outState.putInt("itemCount", itemCount)
        super.onSaveInstanceState(outState)
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        transManager = TransManager.getInstance(this)
        settMgr = SettingManager.getInstance(this)
        // Called before initData, which reads settMgr.userSetting when looking up the stock.
        settMgr.getUserSettingList()
    }

    private fun initView() {
        // view pager
        mainCardsViewPager = findViewById(R.id.mainCardsViewPager)
        mainCardsPagerIndicator = findViewById(R.id.mainCardsPagerIndicator)

        stkDescEditTxt = findViewById(R.id.stkDescEditTxt)
        stkDesc2EditTxt = findViewById(R.id.stkDesc2EditTxt)
        stkDesc3LLayout = findViewById(R.id.stkDesc3LLayout)
        stkDesc3TxtView = findViewById(R.id.stkDesc3TxtView)
        stkCodeTxtView = findViewById(R.id.stkCodeTxtView)
        stkBalQtyTxtView = findViewById(R.id.stkBalQtyTxtView)

        stkBarcodeTxtView = findViewById(R.id.stkBarcodeTxtView)
        stkBatchTxtView = findViewById(R.id.stkBatchTxtView)
        stkDeliveryDateTxtView = findViewById(R.id.stkDeliveryDateTxtView)
        stkLocationTxtView = findViewById(R.id.stkLocationTxtView)
        qtyTxtView = findViewById(R.id.qtyTxtView)
        stkPointLLayout = findViewById(R.id.stkPointLLayout)
        pointTxtView = findViewById(R.id.pointTxtView)
        priceTxtView = findViewById(R.id.priceTxtView)
        discTxtView = findViewById(R.id.discTxtView)
        subTotalTxtView = findViewById(R.id.subTotalTxtView)
        taxAmtTxtView = findViewById(R.id.taxAmtTxtView)
        totalAmtTxtView = findViewById(R.id.totalAmtTxtView)
        remark1EditTxt = findViewById(R.id.remark1EditTxt)
        remark2EditTxt = findViewById(R.id.remark2EditTxt)

        // disable the view
        stkDescEditTxt.isEnabled = false
        stkDesc2EditTxt.isEnabled = false
        remark1EditTxt.isEnabled = false
        remark2EditTxt.isEnabled = false
    }

    private fun initData(savedInstanceState: Bundle?) {
        // A saved bundle takes priority over the intent. Without one, the intent must carry
        // extras, or extras!! throws; a missing trans, transDtl or compInfo makes the cast throw.
        if (savedInstanceState != null) {
            trans = savedInstanceState.getSerializable("trans") as Trans
            dtl = savedInstanceState.getSerializable("transDtl") as TransDtl
            imgPathURL = savedInstanceState.getString("imgPathURL") ?: ""
            compInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo
            selectedItem = savedInstanceState.getInt("selectedItem", 0)
            itemCount = savedInstanceState.getInt("itemCount", 0)
        } else {
            intent.apply {
                trans = this.extras!!.get("trans") as Trans
                dtl = this.extras!!.get("transDtl") as TransDtl
                imgPathURL = getStringExtra("imgPathURL") ?: ""
                compInfo = this.extras!!.get("compInfo") as CompanyInfo
                selectedItem = getIntExtra("selectedItem", 0)
                itemCount = getIntExtra("itemCount", 0)
            }
        }

        // Line type 2 adds an "(FOC)" suffix, so selectedItem 0 and itemCount 3 give the title
        // "Cart (1/3) (FOC)".
        val saleType = if (dtl.type == 2) "(FOC)" else ""

        title = "Cart (${(selectedItem + 1)}/$itemCount) $saleType"

        // get stock
        stk = db.getStockInfo(
            dtl.stock_code,
            dtl.uom,
            dtl.location,
            settMgr.userSetting.isViewLocationQty
        )
        this.userHasSettingList = db.getUserHasSetting()

        // get the stock images
        stkImgList = db.getStkImg(arrayOf(stk.company_id.toString(), stk.stock_code))
    }

    private fun setupOnClickListener() {

        // Opens the third description in its own screen with editing turned off.
        stkDesc3LLayout.setOnClickListener {
            val intent = Intent(this, StockDesc3Activity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("desc3", dtl.description3)
                putExtra("isEditable", false)
            }
            startActivityForResult(intent, END_STOCK_DESC3_REQUEST)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
    }


    private fun setupData() {
        // show images
        createImageViewPager()

        // show desc, desc2 & desc3
        stkDescEditTxt.setText(dtl.description)
        stkDesc2EditTxt.setText(dtl.description2)
        stkDesc3TxtView.text = dtl.description3

        // code & balQty
        stkCodeTxtView.text = dtl.stock_code
        val balQty: Double = stk.bal_qty
        // A NaN balance prints as "0"; any other balance is formatted to the company's stock
        // decimal places.
        val tempBalQty: String = if (balQty.isNaN()) "0" else balQty.toStringAsFixed(compInfo.stock_decimal)
        stkBalQtyTxtView.text = "$tempBalQty ${dtl.uom}"
        // Context.getColor(Int) exists only from API 23 (M), so older devices use the deprecated
        // resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            stkBalQtyTxtView.setTextColor(getColor(R.color.colorBalQtyPositive))
        } else {
            stkBalQtyTxtView.setTextColor(
                resources.getColor(
                    R.color.colorBalQtyPositive
                )
            )
        }

        // The positive colour set above is overridden for zero or negative balances. NaN <= 0 is
        // false, so a NaN balance keeps the positive colour even though it shows "0".
        if (balQty <= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stkBalQtyTxtView.setTextColor(getColor(R.color.colorBalQtyNegative))
            } else {
                stkBalQtyTxtView.setTextColor(
                    resources.getColor(
                        R.color.colorBalQtyNegative
                    )
                )
            }
        }
        // Type 6 is checked last, so it replaces both the balance text and its colour, e.g.
        // "Service : PCS" for a unit of PCS.
        if (dtl.type == 6) {
            stkBalQtyTxtView.text = ("Service : ${dtl.uom}")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stkBalQtyTxtView.setTextColor(getColor(R.color.colorText))
            } else {
                stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorText))
            }
        }

        stkBarcodeTxtView.text = dtl.barcode
        stkBatchTxtView.text = dtl.batch_code
        stkDeliveryDateTxtView.text = dtl.delivery_date
        stkLocationTxtView.text = dtl.location
        val tempQty: String = dtl.quantity.toStringAsFixed(compInfo.stock_decimal)
        qtyTxtView.text = tempQty

        val tempPoint: String = dtl.point.toStringAsFixed(2)
        pointTxtView.text = tempPoint
        val tempPrice: String = dtl.unit_price.toStringAsFixed(compInfo.price_decimal)
        priceTxtView.text = tempPrice.currency()

        discTxtView.text = dtl.disc_pattern
        // Subtotal, tax and total always use two decimals in the default locale, unlike price and
        // quantity, which follow compInfo.
        subTotalTxtView.text = String.format("%.2f", dtl.sub_total)

        // Produces "<tax code> <rate>% <tax amount to two decimals>".
        taxAmtTxtView.text = String.format("%s %.2f", "${dtl.tax_code} ${dtl.tax_rate}%", dtl.tax_amt)
        totalAmtTxtView.text = String.format("%.2f", dtl.tax_inc_amt)

        remark1EditTxt.setText(dtl.remark_dtl1)
        remark2EditTxt.setText(dtl.remark_dtl2)

        // check view based on setting
        checkViewBasedOnSetting()
    }


    private fun createImageViewPager() {
        mainCardsViewPager.adapter =
            StockImageAdapter(this, supportFragmentManager, imgPathURL, stkImgList)
        // The margin is in pixels; the limit keeps three pages on each side of the current one
        // alive.
        mainCardsViewPager.pageMargin = 10
        mainCardsViewPager.offscreenPageLimit = 3
        mainCardsPagerIndicator.setViewPager(mainCardsViewPager)
    }

    private fun loadPosterImage(imageView: ImageView, imgPath: String) {
        // An empty path shows the stock_dummy drawable; otherwise the full URL is imgPathURL
        // followed by the path.
        if (imgPath.isNotEmpty()) {
            imageView.loadImage(imgPathURL + imgPath)
        } else {
            imageView.setImageResource(R.drawable.stock_dummy)
        }
    }

    /**
     * With no stock images, the viewer gets a single empty entry, which loadPosterImage turns into
     * the placeholder. The change listener keeps the tapped card as the transition target
     * whichever image is showing.
     */
    override fun onCardAction(position: Int, imgView: ImageView) {
        imgViewer = StfalconImageViewer.Builder<String>(
            this,
            if (stkImgList.size > 0) stkImgList else listOf("")
        ) { view, image ->
            this.loadPosterImage(view, image)
        }
            .withStartPosition(position)
            .withTransitionFrom(imgView)
            .withImageChangeListener { imgViewer.updateTransitionImage(imgView) }
            .show()
    }

    // check view based on setting: 21 = balance qty, 55 = desc3 field, 56 = point
    private fun checkViewBasedOnSetting() {
        // Setting 21 at "F" replaces the balance with the unit alone; 55 and 56 at "T" reveal the
        // desc3 and point rows. The Boolean results are ignored.
        checkUserSetting(21, "F")
        checkUserSetting(55, "T")
        checkUserSetting(56, "T")
    }

    // check user setting
    private fun checkUserSetting(sID: Int, status: String): Boolean {
        // The first entry whose id and value both match applies its view change and returns true.
        // For ids other than 21, 55 and 56, continue skips to the next entry, so those calls end
        // up returning false.
        for (settingList in userHasSettingList) {
            if (settingList.setting_id == sID && settingList.value == status) {

                when (sID) {
                    21 -> stkBalQtyTxtView.text = dtl.uom
                    55 -> stkDesc3LLayout.visibility = View.VISIBLE
                    56 -> stkPointLLayout.visibility = View.VISIBLE
                    else -> continue
                }

                return true
            }
        }
        return false
    }

    // close with slide animation
    override fun onBackPressed() {
        // Finishes first so the custom slide animation replaces the default exit before
        // super.onBackPressed runs.
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    // toolbar back
    override fun onSupportNavigateUp(): Boolean {
        // Routes the toolbar's up arrow through onBackPressed so it gets the same slide animation.
        onBackPressed()
        return true
    }

}
