/*
 * Shows the detail screen for one stock item and the actions around it. The item and company info
 * arrive as intent extras, and the item's images, user settings, app labels, report modules and
 * units come from DatabaseManager. setupData fills the views, and checkViewBasedOnSetting then
 * blanks or hides fields according to local preferences and per-user settings. Taps open related
 * screens, and the menu can refresh images, share the item or upload a photo after a permission
 * check. A unit strip swaps the shown stock for another unit. On back, the current stock and an
 * isUpload flag go back to the caller. onCreate must set up objects and views before data, because
 * setupData writes straight into the views.
 */
package com.galletix.thundersales.views.modules.stock

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.AppLabel
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.ReportHasModule
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockUOM
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.loadImage
import com.galletix.thundersales.utils.extension.priceEncrypt
import com.galletix.thundersales.utils.extension.showShortToast
import com.galletix.thundersales.utils.extension.toEncode64
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.adapter.StockImageAdapter
import com.galletix.thundersales.views.modules.stock.image.ImageFragment
import com.galletix.thundersales.views.tab.END_STOCK_BATCH_REQUEST
import com.galletix.thundersales.views.tab.END_STOCK_DESC3_REQUEST
import com.galletix.thundersales.views.tab.order.addtocart.desc.StockDesc3Activity
import com.galletix.thundersales.views.tab.order.addtocart.location.LocationQtyActivity
import com.galletix.thundersales.views.tab.report.customreport.CustomReportActivity
import com.galletix.thundersales.views.tab.report.salesenquiry.SalesEnquiry2Activity
import com.galletix.thundersales.views.tab.setting.configuration.showCostKey
import com.galletix.thundersales.views.tab.setting.configuration.showRemark1Key
import com.galletix.thundersales.views.tab.setting.configuration.showRemark2Key
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.stfalcon.imageviewer.StfalconImageViewer
import me.relex.circleindicator.CircleIndicator

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class StockDetailActivity : AppCompatActivity(), ImageFragment.OnCardActionListener {

    companion object {
        /**
         * Request code passed with the camera and storage permission request;
         * onRequestPermissionsResult matches it before starting the upload.
         */
        private const val TAKE_PHOTO_AND_STORAGE = 10000
    }

    /**
     * Read once in initData. checkUserSetting scans it for a row whose setting_id and value both
     * match.
     */
    private var userHasSettingList: ArrayList<UserHasSetting> = arrayListOf()
    /**
     * Custom captions looked up by id in checkAppLabel. An empty list makes every price title fall
     * back to its fixed English text.
     */
    private var appLabelList: ArrayList<AppLabel> = arrayListOf()

    /**
     * Image paths relative to imgPathURL. The order matches the pager pages, so currentPosition
     * indexes this list when sharing.
     */
    internal var stkImgList: ArrayList<String> = arrayListOf()
    /**
     * Set from the "stock" extra in initData, then replaced by reloadData and by the unit switch
     * in UomAdapter. The latest value is what onBackPressed returns.
     */
    internal lateinit var stk: Stock
    private var compInfo: CompanyInfo = CompanyInfo()

    /**
     * Prefix joined in front of each relative image path before loading.
     */
    private var imgPathURL = ""
    private var location = ""
    /**
     * Stays an empty ReportHasModule until checkReportSetting finds a matching purchase invoice
     * module. An empty udf keeps the purchase enquiry section hidden.
     */
    private var purchaseIVHistory = ReportHasModule()

    /**
     * Assigned in initData only when compInfo.is_show_multi_uom is 0, the same condition under
     * which uomLayout is made visible.
     */
    internal lateinit var uomList: ArrayList<StockUOM>

    private lateinit var mainCardsPagerIndicator: CircleIndicator
    private lateinit var mainCardsViewPager: ViewPager
    internal lateinit var dbManager: DatabaseManager
    private lateinit var transManager: TransManager
    internal lateinit var apiManager: APIManager
    private lateinit var myPref: SharedPreferences

    private lateinit var setM: SettingManager

    private lateinit var historyPriceLinearLayout: LinearLayout
    private lateinit var pIVHistoryLinearLayout: LinearLayout
    private lateinit var pIVHistoryLLytSection: LinearLayout
    private lateinit var stkBatchLinearLayout: LinearLayout
    private lateinit var stkLocationLinearLayout: LinearLayout
    private lateinit var stkBomLinearLayout: LinearLayout
    private lateinit var stkAttachmentLinearLayout: LinearLayout
    private lateinit var stkDescTxtView: TextView
    private lateinit var stkDesc2TxtView: TextView
    private lateinit var stkDesc3TxtView: TextView
    private lateinit var stkDesc3View: View
    private lateinit var stkDesc3LLayout: LinearLayout
    private lateinit var stkCodeTxtView: TextView
    private lateinit var stkBarcodeTxtView: TextView
    private lateinit var stkShelfTxtView: TextView
    private lateinit var stkBalQtyTxtView: TextView
    private lateinit var refPriceTitleTxtView: TextView
    private lateinit var refMinPriceTitleTxtView: TextView
    private lateinit var refMaxPriceTitleTxtView: TextView
    private lateinit var minPriceLayout: LinearLayout
    private lateinit var refPriceTxtView: TextView
    private lateinit var refMinPriceTxtView: TextView
    private lateinit var refMaxPriceTxtView: TextView
    private lateinit var refCostTxtView: TextView
    private lateinit var remark1TxtView: TextView
    private lateinit var remark2TxtView: TextView
    private lateinit var groupTxtView: TextView
    private lateinit var categoryTxtView: TextView
    private lateinit var brandTxtView: TextView
    private lateinit var uomLayout: LinearLayout

    private var stkIndex = 0
    /**
     * Becomes true once the user confirms an image refresh, and is handed back to the caller in
     * onBackPressed.
     */
    private var isUpload = false
    /**
     * Updated by the pager's page listener; shareStkInfo uses it to pick which image to share.
     */
    private var currentPosition = 0

    /**
     * The image-change listener set in onCardAction reads this field, and the field is assigned
     * when show() returns.
     */
    private lateinit var imgViewer: StfalconImageViewer<String>

    /**
     * Picasso holds targets only through weak references, so keeping the anonymous Target here
     * stops it being collected before the bitmap arrives.
     */
    private var shareTarget: Target? = null

    /**
     * Order matters: managers first, views second, then data (which writes into those views), then
     * the pager (which needs stkImgList), and last the click listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_detail)

        initObject()
        initView()
        initData()
        createImageViewPager()
        setupOnClickListener()

        // Installs a VM policy built with no detections enabled, which replaces whatever VM policy
        // was active before.
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Acts only on a successful return from the upload screen that carries result data. It
        // then asks the user whether to refetch the images.
        if ((requestCode == 10023 /*UPLOAD_STOCK_IMAGE_ACTIVITY_CODE*/) && (resultCode == Activity.RESULT_OK)) {
            data?.let {
                requestStockImage()
            }
        }
    }

    /**
     * These managers must exist before initData, which reads everything through dbManager.
     */
    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        transManager = TransManager.getInstance(this)
        apiManager = APIManager(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        setM = SettingManager.getInstance(this)
    }

    private fun initData() {
        intent.extras?.let {
            // Requires the launching intent to carry Serializable "stock" and "compInfo" extras.
            // The string extras fall back to empty and the index falls back to 0.
            stk = it.get("stock") as Stock
            imgPathURL = it.getString("imgPathURL", "")
            compInfo = it.get("compInfo") as CompanyInfo
            stkIndex = it.getInt("stkIndex", 0)
            location = it.getString("location", "")
        }

        userHasSettingList = dbManager.getUserHasSetting()
        appLabelList = dbManager.getAllAppLabel()

        // Images are keyed by the company id as a string together with the stock code.
        stkImgList =
            dbManager.getStkImg(arrayOf(stk.company_id.toString(), stk.stock_code))

        if (compInfo.is_show_multi_uom == 0) {
            uomList = dbManager.getStockUom(stk.stock_code)
        }

        // setupData runs first so the later setting checks can blank what it wrote.
        // checkReportSetting must come before checkViewBasedOnSetting, which reads
        // purchaseIVHistory.udf to decide on the purchase section.
        setupData()
        checkReportSetting()
        checkViewBasedOnSetting()
    }

    private fun initView() {
        mainCardsViewPager = findViewById(R.id.mainCardsViewPager)
        mainCardsPagerIndicator = findViewById(R.id.mainCardsPagerIndicator)

        stkDescTxtView = findViewById(R.id.stkDesc1TxtView)
        stkDesc2TxtView = findViewById(R.id.stkDesc2TxtView)
        stkDesc3View = findViewById(R.id.stkDesc3View)
        stkDesc3LLayout = findViewById(R.id.stkDesc3LLayout)
        stkDesc3TxtView = findViewById(R.id.stkDesc3TxtView)
        stkCodeTxtView = findViewById(R.id.stkCodeTxtView)
        stkBarcodeTxtView = findViewById(R.id.stkBarcodeTxtView)
        stkShelfTxtView = findViewById(R.id.stkShelfTxtView)
        stkBalQtyTxtView = findViewById(R.id.stkBalQtyTxtView)
        stkBatchLinearLayout = findViewById(R.id.stkBatchLinearLayout)
        stkBomLinearLayout = findViewById(R.id.stkBomLinearLayout)
        stkLocationLinearLayout = findViewById(R.id.stkLocationLinearLayout)
        stkAttachmentLinearLayout = findViewById(R.id.stkAttachmentLinearLayout)
        refPriceTitleTxtView = findViewById(R.id.refPriceTitleTxtView)
        historyPriceLinearLayout = findViewById(R.id.historyPriceLinearLayout)
        pIVHistoryLinearLayout = findViewById(R.id.pIVHistoryLinearLayout)
        pIVHistoryLLytSection = findViewById(R.id.pIVHistoryLLytSection)
        minPriceLayout = findViewById(R.id.min_price_layout)
        refMinPriceTitleTxtView = findViewById(R.id.refMinPriceTitleTxtView)
        refMaxPriceTitleTxtView = findViewById(R.id.refMaxPriceTitleTxtView)
        refPriceTxtView = findViewById(R.id.refPriceTxtView)
        refMinPriceTxtView = findViewById(R.id.refMinPriceTxtView)
        refMaxPriceTxtView = findViewById(R.id.refMaxPriceTxtView)
        refCostTxtView = findViewById(R.id.refCostTxtView)
        remark1TxtView = findViewById(R.id.remark1TxtView)
        remark2TxtView = findViewById(R.id.remark2TxtView)

        groupTxtView = findViewById(R.id.groupTxtView)
        categoryTxtView = findViewById(R.id.categoryTxtView)
        brandTxtView = findViewById(R.id.brandTxtView)
        uomLayout = findViewById(R.id.uom_linear_lyt)

        // The unit list is a grid with one row laid out horizontally, which gives a single
        // scrolling strip. The adapter reads uomList only when it binds or counts items.
        val uomView = findViewById<View>(R.id.uom_lyt)
        val uomRecyclerView = uomView.findViewById<RecyclerView>(R.id.recycler_view_uom)
        uomView.findViewById<TextView>(R.id.itemTitle).text = "UOM"
        uomRecyclerView.apply {
            setHasFixedSize(true)
            layoutManager =
                GridLayoutManager(
                    this@StockDetailActivity,
                    1,
                    GridLayoutManager.HORIZONTAL,
                    false
                )
            adapter = UomAdapter()
        }
    }

    /**
     * Copies the current stk into every text view. Because this runs again after each unit switch
     * or reload, every field is overwritten each time.
     */
    private fun setupData() {
        title = stk.stock_code
        stkDescTxtView.text = stk.description
        stkDesc2TxtView.text = stk.description2
        stkDesc3TxtView.text = stk.description3
        stkCodeTxtView.text = stk.stock_code
        stkBarcodeTxtView.text = stk.barcode
        stkShelfTxtView.text = stk.shelf
        // The balance is the quantity formatted by toStringAsFixed with compInfo.stock_decimal,
        // then a space, then the unit.
        val balQty = stk.bal_qty.toStringAsFixed(compInfo.stock_decimal) + " " + stk.uom
        stkBalQtyTxtView.text = balQty
        // Context.getColor(int) exists only from API 23. Older devices go through the Resources
        // overload instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            stkBalQtyTxtView.setTextColor(getColor(R.color.colorBalQtyPositive))
        } else {
            stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyPositive))
        }
        // The positive colour is set first and then overridden here. A balance of exactly 0, like
        // any negative one, therefore shows in the negative colour.
        if (stk.bal_qty <= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stkBalQtyTxtView.setTextColor(getColor(R.color.colorBalQtyNegative))
            } else {
                stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyNegative))
            }
        }

        // Ids 1, 2 and 3 select the reference, minimum and maximum price captions. checkAppLabel
        // falls back to fixed text when no label is configured.
        refPriceTitleTxtView.text = checkAppLabel(1)
        refMinPriceTitleTxtView.text = checkAppLabel(2)
        refMaxPriceTitleTxtView.text = checkAppLabel(3)

        // Each price follows the same pattern. The formatted number is shown with currency(), then
        // it is replaced by its priceEncrypt form whenever the global encode flag and that field's
        // own flag are both on. Encoding works on the formatted string, not the raw number.
        var num = stk.ref_price.toStringAsFixed(compInfo.price_decimal)
        refPriceTxtView.text = num.currency()

        if(setM.userSetting.isEncodePrice && setM.isEncodeRefPrice()) {
            refPriceTxtView.text = num.priceEncrypt(setM.userSetting.priceEncoding.price_enc_list).currency()
        }

        num = stk.min_sales_price.toStringAsFixed(compInfo.price_decimal)
        refMinPriceTxtView.text = num.currency()

        if(setM.userSetting.isEncodePrice && setM.isEncodeMinPrice()) {
            refMinPriceTxtView.text = num.priceEncrypt(setM.userSetting.priceEncoding.price_enc_list).currency()
        }

        num = stk.max_sales_price.toStringAsFixed(compInfo.price_decimal)
        refMaxPriceTxtView.text = num.currency()

        if(setM.userSetting.isEncodePrice && setM.isEncodeMaxPrice()) {
            refMaxPriceTxtView.text = num.priceEncrypt(setM.userSetting.priceEncoding.price_enc_list).currency()
        }

        // The cost may be encoded here and later overwritten with "-" by the local preference or
        // by setting 14.
        num = stk.ref_cost.toStringAsFixed(compInfo.price_decimal)
        refCostTxtView.text = num.currency()

        if(setM.userSetting.isEncodePrice && setM.isEncodeRefCost()) {
            refCostTxtView.text = num.priceEncrypt(setM.userSetting.priceEncoding.price_enc_list).currency()
        }

        remark1TxtView.text = stk.remark1
        remark2TxtView.text = stk.remark2

        groupTxtView.text = stk.stock_group
        categoryTxtView.text = stk.stock_category
        brandTxtView.text = stk.stock_brand
    }

    /**
     * Re-reads the item by its code and current unit from the database, then refills the views.
     */
    internal fun reloadData() {
        val stockCode = stk.stock_code

        stk = dbManager.getStockInfo(stockCode, stk.uom)

        setupData()
    }

    /**
     * Every section tap opens its screen with FLAG_ACTIVITY_SINGLE_TOP and the same slide
     * animation. The stock travels as a Serializable extra.
     */
    private fun setupOnClickListener() {

        stkBatchLinearLayout.setOnClickListener {
            Intent(this, StockBatchActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("stock", stk as Serializable)
                putExtra("compInfo", compInfo as Serializable)
                putExtra("isFromStkDetail", true)
            }.also {
                // onActivityResult in this class acts only on code 10023, so results from this
                // screen and the other screens started for result are not read here.
                startActivityForResult(it, END_STOCK_BATCH_REQUEST)
            }

            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        stkLocationLinearLayout.setOnClickListener {
            Intent(this, LocationQtyActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("stock", stk as Serializable)
                putExtra("compInfo", compInfo as Serializable)
                // The location received in this screen's own extras is forwarded to the location
                // quantity screen unchanged.
                putExtra("location", location)
            }.also {
                startActivityForResult(it, 10027)
            }

            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        stkBomLinearLayout.setOnClickListener {
            Intent(this, StockBomActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("stock", stk as Serializable)
            }.also {
                startActivity(it)
            }

            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
        stkAttachmentLinearLayout.setOnClickListener {

            Intent(this, StockAttachmentActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("stock", stk as Serializable)
            }.also {
                startActivity(it)
            }

            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)

        }

        stkDesc3LLayout.setOnClickListener {

            Intent(this, StockDesc3Activity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("desc3", stk.description3)
                // Opens description 3 in read-only mode, passing only the text.
                putExtra("isEditable", false)
            }.also {
                startActivityForResult(it, END_STOCK_DESC3_REQUEST)
            }

            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        historyPriceLinearLayout.setOnClickListener {
            Intent(this, SalesEnquiry2Activity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("ImageUrl", imgPathURL)
                putExtra("ImagePath", stk.img_path)
                putExtra("stk", stk as Serializable)
                putExtra("compInfo", compInfo as Serializable)
            }.also {
                startActivity(it)
            }

            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        pIVHistoryLinearLayout.setOnClickListener {
            // The link is the module's udf followed by stock_code and company_id query parameters.
            // Each value is passed through toEncode64 before it is appended.
            val url =
                purchaseIVHistory.udf +
                        "?stock_code=" + stk.stock_code.toEncode64() +
                        "&company_id=" + compInfo.company_id.toString().toEncode64()

            val link = url

            Intent(this, CustomReportActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("reportTitle", "Purchase Enquiry")
                putExtra("isFromStkDtl", true)
                putExtra("udfLink", link)
            }.also {
                startActivity(it)
            }

            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
    }

    /**
     * Internal so it can be called again to rebuild the pager. The adapter gets the base URL and
     * the current image list.
     */
    internal fun createImageViewPager() {
        mainCardsViewPager.adapter =
            StockImageAdapter(this, supportFragmentManager, imgPathURL, stkImgList)
        // The page gap is 10 pixels, and up to three pages on each side of the current one stay
        // loaded.
        mainCardsViewPager.pageMargin = 10
        mainCardsViewPager.offscreenPageLimit = 3
        mainCardsPagerIndicator.setViewPager(mainCardsViewPager)

        mainCardsViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                //Not used
            }

            override fun onPageScrolled(
                position: Int, positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                //Not used
            }

            override fun onPageSelected(position: Int) {
                // Only the selected page matters. Sharing reads it to choose which image to send.
                currentPosition = position
            }

        })

    }

    /**
     * The upload screen is started with code 10023. A RESULT_OK with data brings control back
     * through onActivityResult to requestStockImage.
     */
    private fun uploadStockImage() {
        Intent(this, StockImgUploadActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("stock", stk as Serializable)
        }.also {
            startActivityForResult(it, 10023 /*UPLOAD_STOCK_IMAGE_ACTIVITY_CODE*/)
        }
    }

    /**
     * When offline it shows a toast and stops before any dialog. Otherwise, confirming the dialog
     * marks isUpload and starts the refresh.
     */
    private fun requestStockImage() {
        val isOnline = NetworkManager.isOnline(this)
        if (!isOnline) {
            this.showShortToast("No internet connection")
            return
        }

        AlertDialog.Builder(this@StockDetailActivity).apply {
            setTitle("Refresh Image")
            setMessage("Do you want to refresh the image?")
            setCancelable(true)
            setNegativeButton("Cancel") { dialog, _ ->
                dialog.cancel()
            }
            setPositiveButton("Ok") { _, _ ->
                isUpload = true;
                refreshStockImage()
            }
        }.create().show()
    }

    private fun refreshStockImage() {
        // The path segment is the encoded stock code, a slash, then the encoded company id.
        var stockCode = stk.stock_code.toEncode64()
        stockCode = stockCode + "/" + stk.company_id.toString().toEncode64()

        val progressDialog =
            MyUtils.showLoading(this@StockDetailActivity, "Loading....")
        progressDialog.show()

        // RefreshStockImage.kt fetches the images, stores them and rebuilds the pager; it
        // dismisses the dialog when done.
        GlobalScope.launch(Dispatchers.Main) {
            refreshStockImage(progressDialog, stockCode)
        }
    }

    /**
     * Image loader handed to the fullscreen viewer. An empty path shows the bundled placeholder
     * instead of a network image.
     */
    private fun loadPosterImage(imageView: ImageView, imgPath: String) {

        if (imgPath.isNotEmpty()) {
            imageView.loadImage(imgPathURL + imgPath)
        } else {
            imageView.setImageResource(R.drawable.stock_dummy)
        }
    }

    /**
     * Callback from an ImageFragment card. When there are no images, a single empty path is passed
     * so the viewer opens on one placeholder through loadPosterImage.
     */
    override fun onCardAction(position: Int, imgView: ImageView) {
        imgViewer = StfalconImageViewer.Builder(
            this,
            if (stkImgList.isNotEmpty()) stkImgList else listOf(""),
            ::loadPosterImage
        )
            .withStartPosition(position)
            .withTransitionFrom(imgView)
            .withImageChangeListener { imgViewer.updateTransitionImage(imgView) }
            .show()
    }

    private fun shareStkInfo() {
        // The text is the description, a blank line, the code in parentheses, then the formatted
        // reference price with the raw balance and unit, and a trailing blank line.
        var desc =
            "${stk.description}\n\n(${stk.stock_code})\n${stk.ref_price.toStringAsFixed(compInfo.price_decimal).currency()}  /  ${stk.bal_qty} ${stk.uom}\n\n"
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.type = "image/*"
        sharingIntent.putExtra(Intent.EXTRA_TEXT, desc)

        // With no images, the bundled placeholder is written as an 80-quality JPEG to a fixed name
        // in the external cache, overwriting any earlier copy, and exposed through the app's
        // FileProvider authority. The cast requires the drawable to be a BitmapDrawable.
        if (stkImgList.isEmpty()) {
            val bitmapFile = File(externalCacheDir, "stockDummy.jpg")
            val bos = FileOutputStream(bitmapFile)
            val bitmap: BitmapDrawable =
                ContextCompat.getDrawable(
                    this,
                    R.drawable.stock_dummy
                ) as BitmapDrawable

            bitmap.bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos)
            bos.close()

            val uri = FileProvider.getUriForFile(
                this,
                "com.galletix.thundersales",
                bitmapFile
            )

            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri)

        } else {
            // With images, the share waits for Picasso. Success attaches the saved bitmap and
            // grants read access. Failure opens the chooser with the text only.
            val target = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, getBitmapFromView(bitmap))
                        sharingIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        startActivity(Intent.createChooser(sharingIntent, "Share Product"))
                    }

                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                        startActivity(Intent.createChooser(sharingIntent, "Share Product"))
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        //Not used
                    }
                }
            shareTarget = target
            // Loads the image of the page being viewed, so currentPosition must index into
            // stkImgList. The early return leaves the chooser to the target callbacks.
            Picasso.get().load(imgPathURL + stkImgList[currentPosition]).into(target)
            return
        }

        // Reached only from the placeholder branch, whose file URI the receiving app must be
        // allowed to read.
        sharingIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(Intent.createChooser(sharingIntent, "Share Product"))
    }

    /**
     * Saves the bitmap under a timestamp-based name in the external cache and returns a
     * FileProvider URI. A null bitmap still produces a file, but an empty one. An IOException
     * returns null, and the share then goes ahead without a stream.
     */
    internal fun getBitmapFromView(bmp: Bitmap?): Uri? {
        var bmpUri: Uri? = null
        try {
            val file = File(externalCacheDir, System.currentTimeMillis().toString() + ".jpg")
            val out = FileOutputStream(file)
            bmp?.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.close()
            bmpUri = FileProvider.getUriForFile(
                this,
                "com.galletix.thundersales",
                file
            )
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bmpUri
    }

    /**
     * Hiding happens in two layers. Local preferences come first: cost is hidden by default and
     * the remarks are shown by default. User settings from the database follow. Each check can
     * only blank or hide a field, so a field stays blank until setupData writes it again.
     */
    private fun checkViewBasedOnSetting() {
        val isShowCost = myPref.getBoolean(showCostKey, false)
        val isShowRemark1 = myPref.getBoolean(showRemark1Key, true)
        val isShowRemark2 = myPref.getBoolean(showRemark2Key, true)

        if (!isShowCost) refCostTxtView.text = "-"
        if (!isShowRemark1) remark1TxtView.text = ""
        if (!isShowRemark2) remark2TxtView.text = ""

        checkUserSetting(13 /*DISABLE_VIEW_REMARK1_SETTING*/, "F")
        checkUserSetting(15 /*DISABLE_VIEW_REMARK2_SETTING*/, "F")
        checkUserSetting(14 /*DISABLE_VIEW_COST_SETTING*/, "F")
        // Setting 21 replaces the formatted balance with just the unit name.
        checkUserSetting(21 /*DISABLE_VIEW_UOM_STK_DTL*/, "F")
        // Description 3 is revealed only when setting 55 is "T". All the other checks act on "F".
        checkUserSetting(55 /*SHOW_STOCK_DETAIL_PAGE_DESC_3*/, "T")
        checkUserSetting(66 /*DISABLE_VIEW_MINIMUM_PRICE_SETTING*/, "F")

        uomLayout.visibility = if (compInfo.is_show_multi_uom == 0) LinearLayout.VISIBLE else LinearLayout.GONE

        // Hidden first and shown only when checkReportSetting found a module with a udf link.
        pIVHistoryLLytSection.visibility = LinearLayout.GONE
        if (purchaseIVHistory.udf.isNotEmpty()) {
            pIVHistoryLLytSection.visibility = LinearLayout.VISIBLE
        }
    }

    /**
     * Returns true on the first row matching both id and value, after applying that setting's view
     * change. For example, a row with id 13 and value "F" clears remark 1. Id 22 has no view
     * change and only reports that uploading is enabled. No match returns false.
     */
    private fun checkUserSetting(sID: Int, status: String): Boolean {
        userHasSettingList.forEach {
            if (it.setting_id == sID && it.value == status) {
                when (sID) {
                    13 /*DISABLE_VIEW_REMARK1_SETTING*/ -> {
                        remark1TxtView.text = ""
                        return true
                    }
                    15 /*DISABLE_VIEW_REMARK2_SETTING*/ -> {
                        remark2TxtView.text = ""
                        return true
                    }
                    14 /*DISABLE_VIEW_COST_SETTING*/ -> {
                        refCostTxtView.text = "-"
                        return true
                    }
                    21 /*DISABLE_VIEW_UOM_STK_DTL*/ -> {
                        stkBalQtyTxtView.text = stk.uom
                        return true
                    }
                    22 /*ENABLE_UPLOAD_STOCK_IMG*/ -> {
                        return true
                    }
                    55 /*SHOW_STOCK_DETAIL_PAGE_DESC_3*/ -> {
                        stkDesc3View.visibility = View.VISIBLE
                        stkDesc3LLayout.visibility = View.VISIBLE
                        return true
                    }
                    66 /*DISABLE_VIEW_MINIMUM_PRICE_SETTING*/ -> {
                        minPriceLayout.visibility = LinearLayout.GONE
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Returns the caption of the first label whose id matches and whose caption is not empty. A
     * match with an empty caption is skipped and the scan continues. Otherwise ids 1 to 3 get
     * fixed titles and any other id gets "Price".
     */
    private fun checkAppLabel(id: Int): String {

        if (appLabelList.isNotEmpty()) {
            appLabelList.forEach {
                if (it.id == id) {
                    if (it.caption.isNotEmpty()) {
                        return it.caption
                    }
                }
            }
        }

        when (id) {
            1 -> {
                return "Reference Price"
            }
            2 -> {
                return "Minimum Price"
            }
            3 -> {
                return "Maximum Price"
            }
        }

        return "Price"
    }

    /**
     * Looks in sections named "Purchase" for a "Purchase Invoice" module that has a udf and
     * belongs to this company. The loops never stop early, so the last match found wins.
     */
    private fun checkReportSetting() {
        val reportList = dbManager.getReportSection()
        reportList.forEach { reportSec ->
            if (reportSec.name == "Purchase" && reportSec.moduleList.isNotEmpty()) {
                reportSec.moduleList.forEach { reportMod ->
                    if (reportMod.sub_module == "Purchase Invoice" && reportMod.udf.isNotEmpty() && reportMod.company_id == compInfo.company_id) {
                        purchaseIVHistory = reportMod
                    }
                }
            }
        }
    }

    /**
     * From API 33 the photo permissions are camera plus READ_MEDIA_IMAGES; earlier versions ask
     * for WRITE_EXTERNAL_STORAGE instead. If either is missing, both are requested. With both
     * held, the upload starts only when the device is online.
     */
    private fun checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ||
                checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED)
            {
                val permission = arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES
                )

                requestPermissions(permission, TAKE_PHOTO_AND_STORAGE)
            } else {
                if (NetworkManager.isOnline(applicationContext)) {
                    uploadStockImage()
                } else {
                    Toast.makeText(applicationContext, "No internet connection", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        } else {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_DENIED ||
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_DENIED
            ) {

                val permission = arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )

                ActivityCompat.requestPermissions(this, permission, TAKE_PHOTO_AND_STORAGE)

            } else {

                if (NetworkManager.isOnline(applicationContext)) {
                    uploadStockImage()
                } else {
                    Toast.makeText(applicationContext, "No internet connection", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            TAKE_PHOTO_AND_STORAGE -> {
                // Index 0 is the camera and index 1 the storage or media permission, in the order
                // they were requested. Both must be granted before the upload screen opens.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults.isNotEmpty() && grantResults[1] == PackageManager.PERMISSION_GRANTED
                ) {
                    if (NetworkManager.isOnline(applicationContext)) {
                        uploadStockImage()
                    } else {
                        Toast.makeText(
                            applicationContext,
                            "No internet connection",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    MyUtils.showToast(this, "Permission denied")
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.stockdetail_menu, menu)

        // The upload item starts hidden and appears only when setting 22 is "T" for this user.
        val itemActive = menu.findItem(R.id.action_upload_img)
        itemActive.isVisible = false
        if (checkUserSetting(22 /*ENABLE_UPLOAD_STOCK_IMG*/, "T")) {
            itemActive.isVisible = true
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh_image -> {
                // Same confirmation as in requestStockImage, but with no connectivity check before
                // the refresh.
                AlertDialog.Builder(this@StockDetailActivity).apply {
                    setTitle("Refresh Image")
                    setMessage("Do you want to refresh the image?")
                    setCancelable(true)
                    setNegativeButton("Cancel") { dialog, _ ->
                        dialog.cancel()
                    }
                    setPositiveButton("Ok") { _, _ ->
                        isUpload = true;
                        refreshStockImage()
                    }
                }.create().show()
            }
            R.id.action_share_stk -> {
                shareStkInfo()
            }
            R.id.action_upload_img -> {
                checkPermission()
            }
        }

        // Falling through to super lets items not handled here, such as home, follow the default
        // handling.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {

        // The caller receives the stock as it is now, which reflects any unit switch, together
        // with whether an image refresh was confirmed.
        val returnIntent = Intent().apply {
            putExtra("isUpload", isUpload)
            putExtra("stock", stk as Serializable)
        }

        setResult(Activity.RESULT_OK, returnIntent)

        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routes the toolbar up arrow through onBackPressed so the same result is set.
        onBackPressed()
        return true
    }

    /**
     * Holds the unit label and the card whose background marks the selected unit.
     */
    class UomDataViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var uomTxt = vm.findViewById(R.id.uomTxtView) as TextView
        var cardViewLyt = vm.findViewById(R.id.cardView) as CardView
    }

    /**
     * Inner so it can read uomList and stk and call setupData on the activity.
     */
    inner class UomAdapter : RecyclerView.Adapter<UomDataViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UomDataViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_uom, parent, false)
            return UomDataViewHolder(v)
        }

        override fun onBindViewHolder(holder: UomDataViewHolder, position: Int) {
            val uom = uomList[position]

            // Every bind resets to the white, unselected style first, because a recycled holder
            // may still carry the green selected style.
            holder.cardViewLyt.setBackgroundResource(R.drawable.btn_rounded_corner_white)
            holder.uomTxt.setTextColor(resources.getColor(R.color.colorText))
            if (uom.uom == stk.uom) {
                holder.cardViewLyt.setBackgroundResource(R.drawable.btn_rounded_green)
                holder.uomTxt.setTextColor(resources.getColor(R.color.colorWhite))
            }
            holder.uomTxt.text = uom.uom

            // Tapping the unit already shown does nothing. Any other unit loads that unit's stock
            // record.
            holder.cardViewLyt.setOnClickListener {
                val uomValue = uomList[position].uom

                if (uomValue != stk.uom) {

                    val progressDialog = ProgressDialog(this@StockDetailActivity).apply {
                        setCancelable(false)
                        setCanceledOnTouchOutside(false)
                        setMessage("Loading....")
                    }

                    progressDialog.show()

                    // Switch the shown stock to the selected UOM
                    GlobalScope.launch(Dispatchers.Main) {
                        stk = dbManager.getStockInfo(stk.stock_code, uomValue)
                        setupData()
                        checkViewBasedOnSetting()
                        reload()
                        progressDialog.dismiss()
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return uomList.size
        }

        /**
         * Rebinds every item so the green highlight moves to the newly selected unit.
         */
        fun reload() {
            notifyDataSetChanged()
        }
    }


}
