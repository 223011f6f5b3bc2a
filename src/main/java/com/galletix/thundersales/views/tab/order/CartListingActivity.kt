/*
 * Shows one transaction's cart as a two-page tabbed pager, with the item list on the first page
 * and a "More" page second. It applies the results of the child screens it opens for adding items,
 * remarks, item detail, packages, payment checks and printing. The current transaction, its detail
 * rows and company info sit on the shared TransManager, and each edit is also written back through
 * DatabaseManager. onCreate must run its init steps in order: managers, then state from the saved
 * bundle or the intent, then views and fragments, then listeners, then an async load of rows and
 * user settings that ends by pushing everything to the fragments. Edits pass stock-balance and
 * cart-limit checks through callbacks, and an offscreen WebView turns generated HTML into a PDF
 * file.
 */
package com.galletix.thundersales.views.tab.order

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.print.PdfView
import android.util.Log
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PriceRule
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.toTwoDigits
import com.galletix.thundersales.views.adapter.SummaryPayAdapter
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.order.packagedtl.PackageDetailActivity
import com.galletix.thundersales.views.tab.order.printer.PrinterActivity
import com.galletix.thundersales.views.tab.order.printer.PrinterTwoActivity
import com.galletix.thundersales.views.tab.order.remark.RemarkActivity
import com.galletix.thundersales.views.tab.setting.configuration.pdfSetSOTitleKey
import com.galletix.thundersales.views.tab.setting.configuration.showRemark1Key

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Public methods such as viewDetail, showDeleteDialog and deleteDtlFromCart take a row index into
 * transMgr.mTransDtlList, so callers must pass positions taken from that same list as it stands at
 * the moment of the call.
 */
class CartListingActivity : AppCompatActivity(), SummaryPayFragment.OnFragmentInteractionListener {

    private lateinit var remarkBtn: Button
    private lateinit var previewBtn: Button
    private lateinit var totalAmtBtn: Button
    private lateinit var addMoreBtn: Button
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var pagerAdapter: ViewPagerAdapter
    private lateinit var payAdapter: SummaryPayAdapter
    private lateinit var pdfManager: PDFManager
    /**
     * Both fragment fields are filled in initView, either created fresh or fetched back from the
     * FragmentManager. Later code reads them with !!, so nothing may touch them before initView
     * has run.
     */
    private var summaryDtl: SummaryDtlFragment? = null
    private var summaryCust: SummaryCustFragment? = null

    lateinit var db: DatabaseManager
    lateinit var transMgr: TransManager
    private lateinit var apiManager: APIManager
    private lateinit var pdfProgress: ProgressDialog

    /**
     * Only forwarded to AddToCartActivity and written to the saved bundle.
     */
    private var isFromHome = false
    /**
     * When false, back press returns the trans and rows as a result, unless the trans is confirmed
     * or paid. It also hides addMoreBtn in setupView and hideViewBasedOnPayStatus.
     */
    private var isEditMode = false
    /**
     * Recomputed by checkPaymentListStatus. It becomes true only for trans_type 4 with at least
     * one payment whose is_cancelled is 0.
     */
    var isTransPaid = false
    /**
     * Set in setupSetting from setting 8 having value "T"; checkPriceRule does nothing while it is
     * false.
     */
    private var isPriceRule = false
    /**
     * Together with isShowPackageDtl this picks which rows getCartCount counts for the tab title.
     * Both are read from preferences in initData.
     */
    var isShowPackageHdr = true
    var isShowPackageDtl = false
    /**
     * 0 opens PrinterActivity and any other value opens PrinterTwoActivity, in both the preview
     * button and goToPrintActivity.
     */
    private var printerType = 0
    /**
     * 0 means no limit, because checkCartItemLimit only tests the size when this is above 0.
     */
    private var cartItemLimit = 0
    var imgPathURL = ""
    private var payList = ArrayList<Payment>()
    private var compInfoList = ArrayList<CompanyInfo>()
    private var userHasSettingList = ArrayList<UserHasSetting>()
    /**
     * checkPriceRule returns the row unchanged while this list is empty.
     */
    private var priceRuleList = ArrayList<PriceRule>()
    /**
     * Single-entry cache for getStockInfo, keyed by the stock_code and uom of the last row looked
     * up.
     */
    private var stk: Stock? = null
    /**
     * "1" warns before exceeding the stock balance, "2" blocks it, and any other value, including
     * "" when setting 38 is absent, lets the quantity through.
     */
    private var stkBalQtyCtrl = "0"

    // PDF Generation Func
    private lateinit var myWebView : WebView
    /**
     * Set when a PDF run starts and cleared by the PDF job callbacks, so showPDFReport ignores
     * taps while a run is in progress.
     */
    private var isLoading = false
    /**
     * Set at the start of openPDFFile so a further onPageFinished from the WebView cannot start a
     * second PDF job before the first one reports back.
     */
    private var isOpenPDF = false

    /**
     * Order matters: initData writes into transMgr and pdfManager, so initObject must come first.
     * initView builds the fragments from transMgr.mTrans, which initData has just set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart_listing)
        title = "Summary"

        initObject()
        initData(savedInstanceState)
        initView(savedInstanceState)
        setupView()
        setupOnClickListener()
        loadDefaultData()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Reads back the keys written by onSaveInstanceState, which initData has already applied
     * during onCreate. The fragments are fetched by the same keys used in putFragment.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        isFromHome = savedInstanceState!!.getBoolean("isFromHome")
        isEditMode = savedInstanceState.getBoolean("isEditMode")
        imgPathURL = savedInstanceState.getString("imgPathURL")!!
        isLoading = savedInstanceState.getBoolean("isLoading")
        isOpenPDF = savedInstanceState.getBoolean("isOpenPDF")
        transMgr.mTrans = savedInstanceState.getSerializable("trans") as Trans
        transMgr.mTransDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
        payList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
        compInfoList = savedInstanceState.getSerializable("compInfoList") as ArrayList<CompanyInfo>
        transMgr.mCompInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo

        summaryDtl = supportFragmentManager.getFragment(savedInstanceState, "summaryDtl") as SummaryDtlFragment
        summaryCust = supportFragmentManager.getFragment(savedInstanceState, "summaryCust") as SummaryCustFragment
    }

    // Reloads the cart when the transaction object changes elsewhere
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadTransDtlList()
            passDataToFragment()
        }
    }


    /**
     * Every value initData or onRestoreInstanceState reads back must be put here under the same
     * key, or the restore path fails on its non-null casts.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isFromHome", isFromHome)
        outState.putBoolean("isEditMode", isEditMode)
        outState.putString("imgPathURL", imgPathURL)
        outState.putBoolean("isLoading", isLoading)
        outState.putBoolean("isOpenPDF", isOpenPDF)
        outState.putSerializable("trans", transMgr.mTrans)
        outState.putSerializable("transDtlList", transMgr.mTransDtlList)
        outState.putSerializable("payList", payList)
        outState.putSerializable("compInfoList", compInfoList)
        outState.putSerializable("compInfo", transMgr.mCompInfo)

        // Stores references to the two fragments so that, after recreation, initView and
        // onRestoreInstanceState get back the same instances and not new ones. Both fields must be
        // non-null here.
        supportFragmentManager.putFragment(outState, "summaryDtl", summaryDtl!!)
        supportFragmentManager.putFragment(outState, "summaryCust", summaryCust!!)
    }

    override fun onFragmentInteraction(uri: Uri) {
        TODO("not implemented")
    }

    override fun updateActivityUI(uri: Uri) {
        TODO("not implemented")
    }

    /**
     * Each request code is one this class passes to startActivityForResult: 10003
     * AddToCartActivity, 10002 CartDetailActivity, 10006 RemarkActivity, 10011 the printer
     * screens, 10022 CheckPayActivity, 10023 PackageDetailActivity. Results other than RESULT_OK
     * are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Check which request we're responding to
        if (requestCode == 10003) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // The returned trans and payment list replace the current ones before the button
                // total is refreshed, so updateBottomTitle shows the returned total_amt.
                transMgr.mTrans = data!!.getSerializableExtra("trans") as Trans
                payList = data.getSerializableExtra("payList") as ArrayList<Payment>

                updateBottomTitle()

                // The coroutine runs on the main thread, so the database read in loadTransDtlList
                // happens on the UI thread. delay suspends without blocking, letting the loading
                // dialog draw, and the dialog closes only after the fragments have the new rows.
                val mProgressDialog = MyUtils.showLoading(this, "Loading....")
                GlobalScope.launch(Dispatchers.Main) {
                    loadTransDtlList()
                    delay(1000)
                    passDataToFragment()
                    mProgressDialog.dismiss()
                }
            }
        } else if (requestCode == 10002) {
            if (resultCode == Activity.RESULT_OK) {
                // If the extra is absent the index defaults to 0, which would act on the first
                // row.
                val idxDtl = data!!.getIntExtra("idxDtl", 0)
                val transDtl = data.getSerializableExtra("transDtl") as TransDtl
                val stock = data.getSerializableExtra("stock") as Stock
                // A missing FOC quantity or remark becomes "", which skips the FOC branch below.
                val focQty = data.getStringExtra("focQty") ?: ""
                val focRemark = data.getStringExtra("focRemark") ?: ""
                val isDelete = data.getBooleanExtra("isDelete", false)

                if (transDtl != null) {
                    // Deletion acts on idxDtl in the current list, while the toast text is picked
                    // from the returned row's type. Type 3 gets the promotion message and
                    // everything else the item message.
                    if (isDelete) {
                        deleteDtlFromCart(idxDtl)
                        val notiStr: String = if (transDtl.type == 3) {
                            "1 sef of promotion has been removed from cart"
                        } else {
                            "1 item has been removed from cart"
                        }
                        Toast.makeText(this, notiStr, Toast.LENGTH_SHORT).show()
                    } else if (transDtl.quantity > 0) {
                        // checkStkBalQtyCtrl may call back at once or only after the user answers
                        // a dialog, so updateItemFromCartDtl can run after this method has
                        // returned.
                        checkStkBalQtyCtrl(transDtl.quantity, transDtl) { isSuccess ->
                            if (isSuccess) {
                                updateItemFromCartDtl(transDtl, idxDtl)
                            }
                        }
                    }
                }

                // The FOC quantity is parsed as a double. A non-numeric value, zero or a negative
                // value adds nothing, and a full cart also blocks it. For example, with a limit of
                // 10 and 10 rows, checkCartItemLimit shows its dialog and returns false.
                if (focQty.isNotEmpty()) {
                    val focQuantity = focQty.toDoubleOrNull()
                    if (focQuantity != null && focQuantity > 0 && checkCartItemLimit()) {
                        // The stock check uses transDtl for the stock_code and uom lookup but the
                        // FOC quantity for the comparison. If a quantity update also ran, both
                        // checks can show dialogs.
                        checkStkBalQtyCtrl(focQuantity, transDtl) { isSuccess ->
                            if (isSuccess) {
                                addFOCItem(stock, focQuantity, focRemark)
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 10006) {
            if (resultCode == Activity.RESULT_OK) {
                // Only the trans object is replaced; no list reload or total refresh follows on
                // this path.
                transMgr.mTrans = data!!.getSerializableExtra("trans") as Trans
            }
        } else if (requestCode == 10011) {
            if (resultCode == Activity.RESULT_OK) {
                transMgr.mTrans = data!!.getSerializableExtra("trans") as Trans
                // After printing, a confirmed trans hides addMoreBtn and both fragments receive
                // the updated trans so showOrHideButton can react to is_confirm.
                if (transMgr.mTrans!!.is_confirm == 1) {
                    addMoreBtn.visibility = View.INVISIBLE
                    summaryDtl!!.transData = transMgr.mTrans!!
                    summaryCust!!.transData = transMgr.mTrans!!
                    summaryCust!!.showOrHideButton()
                }
            }
        } else if (requestCode == 10022) {
            if (resultCode == Activity.RESULT_OK) {
                // Same reload sequence as the 10003 result, with a 500 ms pause, and only the
                // trans comes back, not the payment list.
                transMgr.mTrans = data!!.getSerializableExtra("trans") as Trans

                updateBottomTitle()

                val mProgressDialog = MyUtils.showLoading(this, "Loading....")
                GlobalScope.launch(Dispatchers.Main) {
                    loadTransDtlList()
                    delay(500)
                    passDataToFragment()
                    mProgressDialog.dismiss()
                }
            }
        } else if (requestCode == 10023) {
            // No trans comes back from the package screen; the rows are simply reloaded from the
            // database.
            if (resultCode == Activity.RESULT_OK) {
                val mProgressDialog = MyUtils.showLoading(this, "Loading....")
                GlobalScope.launch(Dispatchers.Main) {
                    loadTransDtlList()
                    delay(1000)
                    passDataToFragment()
                    mProgressDialog.dismiss()
                }
            }
        }
    }

    /**
     * transMgr holds the current trans, its rows and company info, which every other method here
     * reads and writes through its mTrans, mTransDtlList and mCompInfo fields.
     */
    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        transMgr = TransManager.getInstance(this)

        apiManager = APIManager(this)

        //Init PDFManager
        pdfManager = PDFManager.getInstance(this)
    }

    /**
     * A fresh start needs a "trans" extra in the intent, or the cast and !! throw. The preference
     * reads below run on both paths, so imgPathURL restored from the bundle is overwritten by the
     * stored "imageURL" value.
     */
    private fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            isFromHome = savedInstanceState.getBoolean("isFromHome")
            isEditMode = savedInstanceState.getBoolean("isEditMode")
            imgPathURL = savedInstanceState.getString("imgPathURL")!!
            isLoading = savedInstanceState.getBoolean("isLoading")
            isOpenPDF = savedInstanceState.getBoolean("isOpenPDF")
            transMgr.mTrans = savedInstanceState.getSerializable("trans") as Trans
            transMgr.mTransDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
            payList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
            compInfoList = savedInstanceState.getSerializable("compInfoList") as ArrayList<CompanyInfo>
            transMgr.mCompInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo
        } else {
            val intent = intent
            isFromHome = intent.getBooleanExtra("isFromHome", false)
            isEditMode = intent.getBooleanExtra("isEditMode", false)
            transMgr.mTrans = intent.extras!!.get("trans") as Trans
        }

        val pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        imgPathURL = pref.getString("imageURL", "")!!
        printerType = pref.getInt("printerType", 0)
        isShowPackageHdr = pref.getBoolean("showPackagerHeaderSetting", true)
        isShowPackageDtl = pref.getBoolean("showPackagerDetailSetting", false)

        // These pdfManager flags are set here, before any PDF can be generated, because
        // generateHTMLStr relies on pdfManager already being configured.
        pdfManager.showItemRmk1 = pref.getBoolean(showRemark1Key, true)
        pdfManager.setSOTitle = pref.getBoolean(pdfSetSOTitleKey, false)
    }

    /**
     * The cart title count uses whatever rows transMgr holds at this point, which loadDefaultData
     * refreshes later through callSummaryDtlFragment.
     */
    private fun initView(savedInstanceState: Bundle?) {
        remarkBtn = findViewById(R.id.remarkBtn)
        previewBtn = findViewById(R.id.previewBtn)
        totalAmtBtn = findViewById(R.id.totalAmtBtn)
        addMoreBtn = findViewById(R.id.addMoreBtn)
        viewPager = findViewById(R.id.viewPagerCartList)
        tabLayout = findViewById(R.id.tabLayoutCartList)
        pagerAdapter = ViewPagerAdapter(supportFragmentManager)
        viewPager.adapter = pagerAdapter

        val tabDetailTitle = "Cart (${getCartCount()})"
        // userHasSettingList is still empty here, so both edit flags come out false.
        // passDataToFragment recomputes them once the settings are loaded.
        if (savedInstanceState == null) {
            summaryDtl = SummaryDtlFragment.newInstance()
            summaryDtl!!.trans = transMgr.mTrans!!
            summaryDtl!!.transDtlList = transMgr.mTransDtlList
            pagerAdapter.addFrag(summaryDtl!!, tabDetailTitle, 0)

            val editLocation = checkSettingOnly(35, "T")
            val editTransDate = checkSettingOnly(45, "T")
            summaryCust = SummaryCustFragment.newInstance(editLocation, editTransDate, transMgr.mTrans!!)
            pagerAdapter.addFrag(summaryCust!!, "More", 1)
        } else {
            summaryDtl = supportFragmentManager.getFragment(savedInstanceState, "summaryDtl") as SummaryDtlFragment
            summaryCust = supportFragmentManager.getFragment(savedInstanceState, "summaryCust") as SummaryCustFragment
            pagerAdapter.addFrag(summaryDtl!!, tabDetailTitle, 0)
            pagerAdapter.addFrag(summaryCust!!, "More", 1)
        }

        pagerAdapter.notifyDataSetChanged()

        // setupWithViewPager takes tab titles from getPageTitle, so the titles in the adapter
        // become the tab labels.
        tabLayout.setupWithViewPager(viewPager)

        // Keeps the pager on the chosen tab; the when branches only write log lines.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
                when (tab.position) {
                    0 -> Log.e("TAG", "TAB1")
                    1 -> Log.e("TAG", "TAB2")
                    2 -> Log.e("TAG", "TAB2")
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        // The WebView is never added to the layout; it renders the generated HTML offscreen.
        // JavaScript is enabled for that page, and the app cache is disabled.
        myWebView = WebView(this)
        myWebView.getSettings().setJavaScriptEnabled(true)
        myWebView.getSettings().setAppCacheEnabled(false)
        myWebView.setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                // loadDataWithBaseURL can finish more than once. The flag lets only the first
                // finish start openPDFFile until the job callbacks clear it.
                if (!isOpenPDF) {
                    openPDFFile()
                }
            }

            // Returning true stops the WebView from following links inside the rendered page.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        })
    }

    /**
     * addMoreBtn is hidden when not in edit mode or when the trans is cancelled or confirmed. The
     * total shows two decimals, so 12.5 displays as "Total : 12.50".
     */
    private fun setupView() {
        if (!isEditMode || transMgr.mTrans!!.is_cancelled == 1 || transMgr.mTrans!!.is_confirm == 1) {
            addMoreBtn.visibility = View.INVISIBLE
        }

        totalAmtBtn.text = String.format("Total : %.2f", transMgr.mTrans!!.total_amt)
    }

    /**
     * Must run after userHasSettingList is loaded; loadDefaultData calls it right after
     * db.getUserHasSetting. For setting 27, "" or a non-numeric value such as "abc" leaves
     * cartItemLimit unchanged.
     */
    fun setupSetting() {
        isPriceRule = checkSettingOnly(8, "T")

        val limitStr = getSettingValue(27)
        if (limitStr.isNotEmpty()) {
            val limitInt = limitStr.toIntOrNull()
            if (limitInt != null) {
                cartItemLimit = limitInt
            }
        }
        stkBalQtyCtrl = getSettingValue(38)
    }

    /**
     * Each button opens a child screen with a request code that onActivityResult matches. The
     * current trans and related lists go along as extras.
     */
    private fun setupOnClickListener() {
        addMoreBtn.setOnClickListener {
            val intent = Intent(this, AddToCartActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans", transMgr.mTrans)
            intent.putExtra("payList", payList)
            intent.putExtra("isFromHome", isFromHome)
            intent.putExtra("isEditMode", isEditMode)
            startActivityForResult(intent, 10003)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        remarkBtn.setOnClickListener {
            val intent = Intent(this, RemarkActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans", transMgr.mTrans)
            startActivityForResult(intent, 10006)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        previewBtn.setOnClickListener {
            // The printer screen is picked the same way as in goToPrintActivity, from printerType
            // read in initData.
            var intent = if (printerType == 0) { Intent(this, PrinterActivity::class.java) } else { Intent(this, PrinterTwoActivity::class.java) }
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans", transMgr.mTrans)
            intent.putExtra("transDtlList", transMgr.mTransDtlList)
            intent.putExtra("payList", payList)
            intent.putExtra("isHistoryMode", false)
            startActivityForResult(intent, 10011)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        totalAmtBtn.setOnClickListener {
            // Go to Payment Activity before check
            if (transMgr.mTransDtlList.isNotEmpty()) {
                val intent = Intent(this, CheckPayActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("trans", transMgr.mTrans)
                intent.putExtra("transDtlList", transMgr.mTransDtlList)
                intent.putExtra("payList", payList)
                intent.putExtra("itemCount", getCartCount())
                intent.putExtra("userHasSettingList", userHasSettingList)
                intent.putExtra("imgPathURL", imgPathURL)
                intent.putExtra("isTransPaid", isTransPaid)
                intent.putExtra("stkBalQtyCtrl", stkBalQtyCtrl)
                startActivityForResult(intent, 10022)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            } else {
                // The number is assigned here first, so the check at the start of
                // goToPrintActivity finds trans_no filled and does not generate another.
                generateTransNo(transMgr.mTrans!!.trans_type, false)
                goToPrintActivity()
            }
        }
    }

    /**
     * Registers receiver for the ReloadTransObject action; once registered, each such broadcast
     * reloads the rows and pushes them to the fragments.
     */
    private fun configureReceiver(){
        val filter = IntentFilter()
        filter.addAction("com.thundersales.ReloadTransObject")
        registerReceiver(receiver, filter)
    }

    /**
     * Order matters: rows load first, then settings, then setupSetting reads those settings, and
     * passDataToFragment needs both. Everything runs on the main thread between the brief delay
     * and the dialog dismissal.
     */
    private fun loadDefaultData() {
        val mProgressDialog = MyUtils.showLoading(this, "Loading....")
        GlobalScope.launch(Dispatchers.Main) {
            loadTransDtlList()
            userHasSettingList = db.getUserHasSetting()
            setupSetting()
            delay(100)
            passDataToFragment()
            mProgressDialog.dismiss()
        }
    }

    fun loadTransDtlList() { //transDtl Summary list
        // Replaces the list with rows from the database ordered by id ascending, so any index held
        // before this call may point at a different row afterwards.
        transMgr.mTransDtlList = db.getAllTransDtl("", transMgr.mTrans!!, "", "ORDER BY id ASC") as ArrayList<TransDtl>
    }

    /**
     * A lookup for the same stock_code and uom as the cached entry reuses it. For example,
     * checking the same item twice costs one query, while switching to another uom of that item
     * queries again. The result is read with !!, so a missing stock record throws.
     */
    private fun getStockInfo(dtl: TransDtl): Stock {
        val tmpStock: Stock
        if (stk == null) {
            stk = db.getStockInfo(dtl.stock_code, dtl.uom)
        } else {
            if (stk!!.stock_code != dtl.stock_code || stk!!.uom != dtl.uom) {
                stk = db.getStockInfo(dtl.stock_code, dtl.uom)
            }
        }
        tmpStock = stk!!
        return tmpStock
    }

    /**
     * Pushes the trans, rows, company info, image path and package display flags to both
     * fragments. Settings 35 and 45 are re-read here because they may have been empty when
     * initView first created the More fragment.
     */
    fun passDataToFragment() {
        summaryDtl!!.trans = transMgr.mTrans!!
        summaryDtl!!.transDtlList = transMgr.mTransDtlList
        summaryDtl!!.compInfo = transMgr.mCompInfo
        summaryDtl!!.imgPathURL = imgPathURL
        summaryDtl!!.showPackageHdr = isShowPackageHdr
        summaryDtl!!.showPackageDtl = isShowPackageDtl
        summaryCust!!.editLocation = checkSettingOnly(35, "T")
        summaryCust!!.editTransDate = checkSettingOnly(45, "T")
        summaryCust!!.trans = transMgr.mTrans!!
        summaryCust!!.showOrHideButton()

        // Only trans_type 4 reloads payList from temp_payment rows whose doc_trans_id matches this
        // trans; other types keep the list they already have.
        if (transMgr.mTrans!!.trans_type != 3) {
            if (transMgr.mTrans!!.trans_type == 4) {
                val where = "AND doc_trans_id = ${transMgr.mTrans!!.id}"
                val tmpPayList = db.getAllPayment("temp_payment", where, "ORDER BY ID ASC") as ArrayList<Payment>
                payList = tmpPayList
            }
        }

        // Refreshes the cart row list and tab title, then tells the pager its data changed.
        callSummaryDtlFragment()
        pagerAdapter.notifyDataSetChanged()
    }

    /**
     * Does nothing until the pager has pages. It sets the fragment's tranDtlList and rewrites the
     * first tab title with the current getCartCount.
     */
    fun callSummaryDtlFragment() {
        if (pagerAdapter.count > 0) {
            summaryDtl!!.tranDtlList = transMgr.mTransDtlList
            val tabDetailTitle = "Cart (${getCartCount()})"
            pagerAdapter.updateTitle(tabDetailTitle)
        }
    }

    private fun callSummaryPayFragment() {
        pagerAdapter.count
    }

    /**
     * Any touch while a view has focus hides the soft keyboard first, then the touch is dispatched
     * as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Same format as setupView. It must be called after each change to mTrans.total_amt, since the
     * button text does not follow the value by itself.
     */
    fun updateBottomTitle() {
        totalAmtBtn.text = String.format("Total : %.2f", transMgr.mTrans!!.total_amt)
    }

    /**
     * A stored trans_no in temp_trans is reused unless isSkip is true. Otherwise companyID is
     * taken from the last entry of allUserHasCompany, 0 if there are none, and the first matching
     * numbering row supplies the number. With no numbering rows, MyUtils.localNumber builds one.
     * The trans and its first payment get the number before the numbering row is updated.
     */
    fun generateTransNo(typeID: Int, isSkip: Boolean) {
        val where = "WHERE id = ${transMgr.mTrans!!.id}"
        val tmpTransNo = db.getStringFromTable("trans_no", "temp_trans", where)
        if (isSkip || tmpTransNo.isEmpty()) {
            var companyID = 0
            for (company in db.allUserHasCompany) {
                companyID = company.id
            }

            var whereClause = "WHERE trans_type_id = '${typeID}' AND pivot_id = '${companyID}' "

            val transNumList = db.getTransNumber(whereClause)
            // now loop through our main list
            if (transNumList.isNotEmpty()) {
                for (transNum in transNumList) {
                    transMgr.mTrans!!.trans_no = transNum.generateNumber(transNum)
                    break
                }
            } else {
                transMgr.mTrans!!.trans_no = MyUtils.localNumber(transMgr.mTrans!!)
            }

            db.updateTransNo(transMgr.mTrans!!)
            checkAndUpdatePayTranNo()

            for (transNum in transNumList) {
                db.updateTransNumber(transNum)
                break
            }
        } else {
            transMgr.mTrans!!.trans_no = tmpTransNo
            checkAndUpdatePayTranNo()
        }

        // If any other temp_trans row already holds the number just set, the count is above 0 and
        // the method calls itself with isSkip true to draw a fresh number. The recursion stops
        // once the count comes back 0.
        if (transMgr.mTrans!!.trans_no.isNotEmpty()) {
            val transNo = transMgr.mTrans!!.trans_no
            val whereStr = "WHERE trans_no = '${transNo}' AND id <> ${transMgr.mTrans!!.id}"
            val totalNo = db.getIntFromTable("COUNT(id)", "temp_trans", whereStr)
            if (totalNo > 0) {
                generateTransNo(transMgr.mTrans!!.trans_type, true)
            }
        }
    }

    /**
     * companyID is taken from the last user company, as in generateTransNo. totalTransLeft takes
     * next_number from the first numbering row for this trans_type, and stays 0 when there is
     * none.
     */
    fun sendDataToServer() {
        var companyID = 0
        for (company in db.allUserHasCompany) {
            companyID = company.id
        }

        val whereClause = "WHERE trans_type_id = ${transMgr.mTrans!!.trans_type} AND pivot_id = $companyID"

        var totalTransLeft = 0
        val transNumList = db.getTransNumber(whereClause)
        // now loop through our main list
        for (transNum in transNumList) {
            totalTransLeft = transNum.next_number
            break
        }


        // The progress dialog cannot be closed by touch or back; only the coroutine launched on
        // the main thread dismisses it.
        val pd = ProgressDialog(this)
        pd.setCancelable(false)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage("Sending Data...1/1")
        pd.show()

        GlobalScope.launch(Dispatchers.Main) {
            pd.dismiss()
        }
    }

    /**
     * The count depends on the two package flags. For five rows where one has is_parent "T" and
     * two have "F": header-only counts 3, detail-only counts 4, both flags false counts rows whose
     * type is not 4, and both true counts all 5.
     */
    private fun getCartCount(): Int {
        return when {
            isShowPackageHdr && !isShowPackageDtl -> {
                transMgr.mTransDtlList.filter { it.is_parent != "F" }.size
            }
            // Show Header False, Show Detail True
            !isShowPackageHdr && isShowPackageDtl -> {
                transMgr.mTransDtlList.filter { it.is_parent != "T" }.size
            }
            // Show Header False, Show Detail False
            !isShowPackageHdr && !isShowPackageDtl -> {
                transMgr.mTransDtlList.filter { it.type != 4 }.size
            }
            else -> {
                transMgr.mTransDtlList.size
            }
        }
    }

    /**
     * Rows of type other than 4 open CartDetailActivity with their index, and the result comes
     * back under 10002. A type 4 row opens PackageDetailActivity under 10023 instead.
     */
    fun viewDetail(dtl: TransDtl, idxDtl: Int) {
        if (dtl.type != 4) {
            val intent = Intent(this, CartDetailActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans", transMgr.mTrans)
            intent.putExtra("isAdd", true)
            intent.putExtra("transDtl", dtl)
            intent.putExtra("idxDtl", idxDtl)
            intent.putExtra("isFromAddCart", false)
            intent.putExtra("imgPathURL", imgPathURL)
            intent.putExtra("isTransPaid", isTransPaid)
            startActivityForResult(intent, 10002)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        } else {
            // Picks the type 4 rows with is_parent "T" on the same package_line. Each putExtra
            // overwrites "dtl", so the last match is what the package screen gets, and with no
            // match no "dtl" extra is sent.
            val subDtlList = transMgr.mTransDtlList.filter { it.type == 4 && it.is_parent == "T" && it.package_line == dtl.package_line }

            val intent = Intent(this, PackageDetailActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans", transMgr.mTrans)
            intent.putExtra("compInfo", transMgr.mCompInfo)
            intent.putExtra("isFromCartListing", true)
            for (subDtl in subDtlList) {
                intent.putExtra("dtl", subDtl)
            }
            // This is the full list size, not getCartCount, so package lines count toward the
            // limit check on the package screen.
            intent.putExtra("cartItemCount", transMgr.mTransDtlList.size)
            intent.putExtra("cartItemLimit", cartItemLimit)
            intent.putExtra("userHasSettingList", userHasSettingList)
            startActivityForResult(intent, 10023)
        }
    }

    fun deleteDtlFromCart(idx: Int) {
        if (transMgr.mTransDtlList.isNotEmpty()) {
            when (transMgr.mTransDtlList[idx].type) {
                4 -> {
                    val packageParent = transMgr.mTransDtlList[idx]
                    val whereClause = "WHERE trans_id = ${transMgr.mTrans!!.id} AND package_line = ${packageParent.package_line} AND type = 4"
                    db.deleteDataFromTable("temp_trans_dtl", whereClause)

                    transMgr.mTransDtlList.removeAll { it.type == 4 && it.package_line == packageParent.package_line }
                }
                3 -> {
                    val promoParent = transMgr.mTransDtlList[idx]

                    val whereClause = "WHERE trans_id = ${transMgr.mTrans!!.id} AND package_line = ${promoParent.package_line} AND type = 3"
                    db.deleteDataFromTable("temp_trans_dtl", whereClause)

                    transMgr.mTransDtlList.removeAll { it.type == 3 && it.package_line == promoParent.package_line }
                }
                else -> {
                    val dtl = transMgr.mTransDtlList[idx]
                    db.deleteFromTransDtl(dtl)
                    transMgr.mTransDtlList.removeAt(idx)
                }
            }
        }

        // After deleting item, Reload basically
        callSummaryDtlFragment()
        calculateTrans()
        updateBottomTitle()
    }

    /**
     * The row is captured before deletion so the toast can still use its type. Deletion runs only
     * when the user presses Ok, and the dialog cannot be dismissed any other way.
     */
    fun showDeleteDialog(idx: Int) {
        if (transMgr.mTransDtlList.isNotEmpty()) {
            val dtl = transMgr.mTransDtlList[idx]
            val title: String
            val msg: String
            if (dtl.type == 4) {
                title = "Delete Package"
                msg = "Are you sure you want to delete this Package? Package and it's subitem will be deleted"
            } else if (dtl.type == 3) {
                title = "Delete Promotion"
                msg = "Are you sure you want to delete this Promotion Item? All the related promotion items will be deleted"
            } else {
                title = "Delete Item"
                msg = "Are you sure you want to delete this item?"
            }

            // Show Alert Dialog
            val builder = AlertDialog.Builder(this)
            builder.setTitle(title)
            builder.setMessage(msg).setCancelable(false).setPositiveButton("Ok") { _, _ ->
                deleteDtlFromCart(idx)
                val notiStr: String = if (dtl.type == 4) {
                    "1 set of package has been removed from cart"
                } else if (dtl.type == 3) {
                    "1 sef of promotion has been removed from cart"
                } else {
                    "1 item has been removed from cart"
                }
                Toast.makeText(this, notiStr, Toast.LENGTH_SHORT).show()
            }.setNegativeButton("Cancel") { _, _ ->

            }

            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * TransDtl.addFOCItem fills the row from the trans, stock, quantity and remark. Tax comes from
     * compInfoList. The id from the insert is kept so later updates and deletes can find the row.
     * The row goes to the end of the list, and only the list and tab title are refreshed here.
     */
    private fun addFOCItem(stk: Stock, qty: Double, remark: String) {
        val dtl = TransDtl()
        dtl.addFOCItem(transMgr.mTrans!!, stk, qty, remark)
        dtl.getStockTax(compInfoList, stk, transMgr.mTrans!!)
        dtl.id = db.insertIntoTransDtl(dtl)
        transMgr.mTransDtlList.add(dtl)

        callSummaryDtlFragment()
    }

    /**
     * The full row is written first, then calculateTransHdrAndDtl replaces the list entry at idx
     * with recalculated amounts and updates the header total.
     */
    private fun updateItemFromCartDtl(dtl: TransDtl, idx: Int) {
        db.updateAllTransDtl(dtl)
        calculateTransHdrAndDtl(dtl, idx)
        callSummaryDtlFragment()
    }

    /**
     * Appends the payment and refreshes the adapter. isTransPaid is recomputed before
     * hideViewBasedOnPayStatus, so one uncancelled payment hides addMoreBtn.
     */
    fun addPaymentToListAndReload(pay: Payment) {
        payList.add(pay)

        payAdapter.payList = payList
        payAdapter.notifyDataSetChanged()

        checkPaymentListStatus()
        hideViewBasedOnPayStatus()
        callSummaryPayFragment()
    }

    /**
     * position must index the same entry in payList as pay. On Ok the cancel flag is set in memory
     * and on the temp_payment row with pay.id.
     */
    fun cancelPayment(pay: Payment, position: Int) {
        // Show Alert Dialog
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Cancel Payment")
        builder.setMessage("Are you sure you want to cancel this payment?").setCancelable(false).setPositiveButton("Ok") { _, _ ->
            pay.is_cancelled = 1
            payList[position] = pay

            val cv = ContentValues()
            cv.put("is_cancelled", pay.is_cancelled)
            db.updateTableRow("temp_payment", cv, "id = ?", pay.id.toString())

            // Show Toast Msg
            val notiStr = "Payment no. ${pay.trans_no} has been cancelled"
            Toast.makeText(this, notiStr, Toast.LENGTH_SHORT).show()

            payAdapter.payList = payList
            payAdapter.notifyDataSetChanged()

            callSummaryPayFragment()
        }.setNegativeButton("Cancel") { _, _ ->

        }

        val alert = builder.create()
        alert.show()
    }

    /**
     * Only trans_type 4 is affected, and only the first payment because of the break. For example,
     * a trans total of 50.00 is written to total_amt on that payment and to ko_total_amt and
     * ko_pay_amt on temp_payment_dtl rows whose trans_id equals the payment id.
     */
    private fun checkAndUpdatePayAmount() {
        if (transMgr.mTrans!!.trans_type == 4) {
            for (pay in payList) {
                pay.total_amt = transMgr.mTrans!!.total_amt

                // Update payment amount if any
                var cv = ContentValues()
                cv.put("total_amt", transMgr.mTrans!!.total_amt)
                db.updateTableRow("temp_payment", cv, "id = ?", pay.id.toString())

                // Update ko payment amount if any
                cv = ContentValues()
                cv.put("ko_total_amt", transMgr.mTrans!!.total_amt)
                cv.put("ko_pay_amt", transMgr.mTrans!!.total_amt)
                db.updateTableRow("temp_payment_dtl", cv, "trans_id = ?", pay.id.toString())

                break
            }
        }
    }

    /**
     * Same first-payment rule as checkAndUpdatePayAmount, but copying trans_no into the payment's
     * trans_no and doc_trans_no and into ko_trans_no on its detail rows.
     */
    private fun checkAndUpdatePayTranNo() {
        if (transMgr.mTrans!!.trans_type == 4) {
            for (pay in payList) {
                pay.trans_no = transMgr.mTrans!!.trans_no
                pay.doc_trans_no = transMgr.mTrans!!.trans_no

                // Update payment tran no if any
                var cv = ContentValues()
                cv.put("trans_no ", transMgr.mTrans!!.trans_no)
                cv.put("doc_trans_no ", transMgr.mTrans!!.trans_no)
                db.updateTableRow("temp_payment", cv, "id = ?", pay.id.toString())

                // Update ko payment tran no if any
                cv = ContentValues()
                cv.put("ko_trans_no", transMgr.mTrans!!.trans_no)
                db.updateTableRow("temp_payment_dtl", cv, "trans_id = ?", pay.id.toString())

                break
            }
        }
    }

    /**
     * Resets to false first, so non-type-4 transactions and empty lists end unpaid. For example,
     * [cancelled, active] gives true, while [cancelled, cancelled] gives false.
     */
    private fun checkPaymentListStatus() {
        isTransPaid = false
        if (transMgr.mTrans!!.trans_type == 4) {
            if (payList.isNotEmpty()) {
                for (pay in payList) {
                    if (pay.is_cancelled == 0) {
                        isTransPaid = true
                        break
                    }
                }
            }
        }
    }

    /**
     * The kept conditions mirror setupView plus the paid check. This method only hides addMoreBtn;
     * it never makes it visible again.
     */
    private fun hideViewBasedOnPayStatus() {
        if (isEditMode && transMgr.mTrans!!.is_cancelled != 1 && transMgr.mTrans!!.is_confirm != 1 && !isTransPaid) {

        } else {
            addMoreBtn.visibility = View.INVISIBLE
        }
    }

    /**
     * Runs only when isPriceRule is on, the user has setting 10, and priceRuleList is not empty.
     * The final price comes from transMgr.getFinalPrice and is formatted with the company's
     * price_decimal, then parsed back. An unparsable string leaves the price getFinalPrice set.
     */
    fun checkPriceRule(dtl: TransDtl): TransDtl {
        if (isPriceRule) {
            for (setting in userHasSettingList) {
                if (setting.setting_id == 10) {
                    if (priceRuleList.isNotEmpty()) {
                        // Only the first price rule is checked
                        for (prs in priceRuleList) {
                            if (prs.name == "Price Tag" && prs.seq == 1) {
                                val mDtl = transMgr.getFinalPrice(transMgr.mTrans!!, dtl, priceRuleList)
                                val finalPriceStr = transMgr.priceFormatDouble(transMgr.mCompInfo.price_decimal, mDtl.unit_price)
                                val finalPriceDouble = finalPriceStr.toDoubleOrNull()
                                if (finalPriceDouble != null) {
                                    mDtl.unit_price = finalPriceDouble
                                }

                                return mDtl

                            }
                            break
                        }
                    }
                }
            }
        }

        // Any path that does not match, including a first rule that is not "Price Tag" with seq 1,
        // returns the row passed in, untouched.
        return dtl
    }

    /**
     * Mode "1" warns when the balance is 0 or below, or when orderQty exceeds it, and Ok still
     * proceeds. Mode "2" blocks orderQty above the balance: with bal_qty 5, an order of 6 gets
     * false and 5 gets true. The dialogs cannot be dismissed without a button, so each call
     * reports one result.
     */
    fun checkStkBalQtyCtrl(orderQty: Double, dtl: TransDtl, myCallback: (isSuccess: Boolean) -> Unit) {
        if (stkBalQtyCtrl == "1") {
            val stockInfo = getStockInfo(dtl)
            if (stockInfo.bal_qty <= 0) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.title_item_bal_qty_alert))
                builder.setMessage(getString(R.string.desc_item_bal_qty_alert))
                builder.setCancelable(false)
                builder.setPositiveButton("Ok") { _, _ ->
                    myCallback(true)
                }
                builder.setNegativeButton("Cancel") { _, _ ->
                    myCallback(false)
                }

                val alert = builder.create()
                alert.show()
            } else if (orderQty > stockInfo.bal_qty) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.title_item_bal_qty_alert))
                builder.setMessage(getString(R.string.desc_item_bal_qty_alert_over))
                builder.setCancelable(false)
                builder.setPositiveButton("Ok") { _, _ ->
                    myCallback(true)
                }
                builder.setNegativeButton("Cancel") { _, _ ->
                    myCallback(false)
                }

                val alert = builder.create()
                alert.show()
            } else {
                myCallback(true)
            }
        } else if (stkBalQtyCtrl == "2") {
            val stockInfo = getStockInfo(dtl)
            if (orderQty > stockInfo.bal_qty) {
                val title = getString(R.string.title_item_bal_qty_block)
                val desc = getString(R.string.desc_item_bal_qty_block)
                MyUtils.showDialog(this, title, desc)
                myCallback(false)
            } else {
                myCallback(true)
            }
        } else {
            myCallback(true)
        }
    }

    /**
     * Compares against the full row count, package lines included. With a limit of 20, 20 rows
     * shows the limit dialog and returns false, while 19 returns true.
     */
    private fun checkCartItemLimit(): Boolean {
        if (cartItemLimit > 0) {
            if (cartItemLimit <= transMgr.mTransDtlList.size) {
                val titleFormat = getString(R.string.title_cart_item_limit)
                val title = String.format(titleFormat, cartItemLimit)
                val descFormat = getString(R.string.desc_cart_item_limit)
                val desc = String.format(descFormat, cartItemLimit)
                MyUtils.showDialog(this, title, desc)

                return false
            }
        }

        return true
    }

    /**
     * Returns true if any entry with this id carries exactly this value, so an empty list or a
     * missing id gives false.
     */
    fun checkSettingOnly(sID: Int, status: String): Boolean {
        for (setting in userHasSettingList) {
            if (setting.setting_id == sID) {
                if (setting.value == status) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns the value of the first entry with this id; "" when there is none, which callers
     * treat as an unset setting.
     */
    fun getSettingValue(sID: Int): String {
        for (setting in userHasSettingList) {
            if (setting.setting_id == sID) {
                return setting.value
            }
        }
        return ""
    }

    //Update TransHdr Amount
    fun calculateTransHdrAndDtl(dtl: TransDtl, idx: Int) {
        // The recalculated row replaces the entry at idx before its amounts are saved. The header
        // total is then rebuilt from the whole list and shown on the button.
        transMgr.mTransDtlList[idx] = calculateTransDetail(dtl)
        db.updateTransDtlAmount(transMgr.mTransDtlList[idx])
        calculateTrans()
        updateBottomTitle()
    }

    fun calculateTrans() {
        // The header total is rebuilt from all rows and saved. For trans_type 4, the first
        // payment's amounts are then set to the new total.
        transMgr.mTrans = transMgr.calculateTransTotal(transMgr.mTrans!!, transMgr.mTransDtlList)
        db.updateTransAmount(transMgr.mTrans!!)
        checkAndUpdatePayAmount()
    }

    // Calculate Item one by one
    private fun calculateTransDetail(dtl: TransDtl): TransDtl {
        // For a tax-inclusive row, tax is worked out on the inclusive sub_total and then taken out
        // of it. If calculateTaxAmt gives 10.00 on 110.00, sub_total becomes 100.00 and
        // tax_inc_amt 110.00. An exclusive row of 100.00 with 6.00 tax gets tax_inc_amt 106.00.
        val tmpDtl = transMgr.calculateSubTotalWithDisc(dtl)
        tmpDtl.tax_amt = transMgr.calculateTaxAmt(tmpDtl.sub_total, tmpDtl.tax_rate, tmpDtl.is_tax_inclusive)

        if (tmpDtl.is_tax_inclusive == 1) {
            tmpDtl.sub_total = toTwoDigits(tmpDtl.sub_total - tmpDtl.tax_amt)
        }

        tmpDtl.tax_inc_amt = toTwoDigits(tmpDtl.sub_total + tmpDtl.tax_amt)
        return tmpDtl
    }

    /**
     * The progress dialog is stored in pdfProgress before the HTML is loaded, because the PDF job
     * callbacks in openPDFFile dismiss that same field.
     */
    fun showPDFReport() {
        if (!isLoading) {
            isLoading = true
            GlobalScope.launch(Dispatchers.Main) {
                pdfProgress = MyUtils.showPdfLoading(this@CartListingActivity, "Generating pdf...")
                generateHTMLStr()
            }
        }
    }

    /**
     * The HTML is built from the current trans, rows and company info, then loaded into the
     * offscreen WebView on the UI thread. The load finishing is what triggers openPDFFile through
     * onPageFinished.
     */
    @Throws(IOException::class)
    fun generateHTMLStr() {
        val mTrans = transMgr.mTrans
        val mTransDtlList = transMgr.mTransDtlList
        val mCompInfoList = compInfoList
        val html = pdfManager.generateHTMLStr(mTrans!!, mTransDtlList, mCompInfoList, transMgr.mCompInfo)

        runOnUiThread {
            myWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            myWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        }
    }

    /**
     * The file name is trans_no with every "/" removed, so "SO/001" becomes "SO001.pdf", and an
     * empty number gives "Temp.pdf". An existing TransPDF folder is deleted with its contents and
     * recreated, so only the newest file remains.
     */
    private fun openPDFFile() {
        isOpenPDF = true

        val rootFolder = Environment.getExternalStorageDirectory()
        val localPath = "${rootFolder.path}/TransPDF"
        val filePDF: String = if (transMgr.mTrans!!.trans_no.isNotEmpty()) {
            "${transMgr.mTrans!!.trans_no.replace("/", "")}.pdf"
        } else {
            "Temp.pdf"
        }

        // Check if there is a folder in phone or not
        // If not create a new one
        val localFile = File(localPath)
        if (!localFile.exists()) {
            localFile.mkdirs()
        } else { //重新产生新档
            localFile.deleteRecursively()
            localFile.mkdir()
        }

        // Both callbacks dismiss the dialog and clear isLoading and isOpenPDF so a later request
        // can start again. Only success opens the written file at the returned path.
        PdfView.createWebPdfJob(
            this@CartListingActivity,
            myWebView,
            localFile,
            filePDF,
            object : PdfView.Callback {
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

                    // Show Toast Msg
                    Toast.makeText(this@CartListingActivity, "Failed to generate PDF file", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * The choice is matched by position in the list, so the order of the options.add calls must
     * stay in step with the when branches below. Slot 2 prints for trans_type 4 and shows the PDF
     * otherwise.
     */
    private fun showOptionAlertDialog() {
        // setup the alert builder
        val options = ArrayList<String>()
        options.add("Draft")
        options.add("Send")

        if (transMgr.mTrans!!.trans_type == 4) {
            options.add("Confirm & Print")
        } else {
            options.add("View PDF")
        }

        if (transMgr.mTrans!!.trans_type == 3 || transMgr.mTrans!!.trans_type == 4) {
            if (transMgr.mTrans!!.trans_no.isNotEmpty()) {
                options.add("Cancel Transaction")
            } else {
                options.add("Discard")
            }
        } else {
            options.add("Discard")
        }

        options.add("Cancel")

        val charSequenceOptions = options.toTypedArray<CharSequence>()

        // creating the builder with some attributes
        // and finally creating the instance
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Transaction Option")
        builder.setItems(charSequenceOptions) { _, which ->
            when (which) {
                0 -> { }
                1 -> sendDataToServer()
                2 -> if (transMgr.mTrans!!.trans_type == 4) goToPrintActivity() else showPDFReport()
                3 -> { }
                4 -> { }
            }
        }
        val dialog = builder.create()
        // showing the dialog
        dialog.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.cartlist_menu, menu)
        return true
    }

    /**
     * The more action opens the option dialog; other items fall through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_more -> {
                showOptionAlertDialog()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Outside edit mode, an unconfirmed and unpaid trans returns itself and its rows as RESULT_OK.
     * A confirmed or paid one shows a dialog and stays on screen. In edit mode the screen closes
     * with no result set.
     */
    override fun onBackPressed() {
        if (!isEditMode) {
            if (transMgr.mTrans!!.is_confirm != 1 && !isTransPaid) {
                val intent = Intent()
                intent.putExtra("trans", transMgr.mTrans)
                intent.putExtra("transDtlList", transMgr.mTransDtlList)
                setResult(Activity.RESULT_OK, intent)
                finish()
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                super.onBackPressed()
            } else {
                // Show Alert Dialog
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Confirmed Transaction")
                builder.setMessage("You can't edit anymore due to this transaction has been confirmed.").setCancelable(false).setPositiveButton("Ok") { _, _ ->

                }

                val alert = builder.create()
                alert.show()
            }
        } else {
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            super.onBackPressed()
        }
    }

    /**
     * The toolbar up arrow follows the same rules as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * CLEAR_TOP with SINGLE_TOP closes the activities above an existing MainActivity and delivers
     * this intent to it, carrying the EXIT extra.
     */
    fun backToFirstActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("EXIT", true)

        this.startActivityForResult(intent, 10001)
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * A missing number is generated first. An unconfirmed trans is marked confirmed in memory and
     * in temp_trans, and only the first payment is confirmed, because of the break. The printer
     * screen then opens under 10011.
     */
    fun goToPrintActivity() {
        if (transMgr.mTrans!!.trans_no.isEmpty()) {
            generateTransNo(transMgr.mTrans!!.trans_type, false)
        }

        if (transMgr.mTrans!!.is_confirm == 0) {
            transMgr.mTrans!!.is_confirm = 1
            var cv = ContentValues()
            cv.put("is_confirm", 1)
            db.updateTableRow("temp_trans", cv, "id = ?", transMgr.mTrans!!.id.toString())
            for (pay in payList) {
                // Update payment hdr
                pay.is_confirm = 1
                cv = ContentValues()
                cv.put("is_confirm", 1)
                db.updateTableRow("temp_payment", cv, "id = ?", pay.id.toString())
                break
            }
        }

        val intent = if (printerType == 0) { Intent(this, PrinterActivity::class.java) } else { Intent(this, PrinterTwoActivity::class.java) }
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("trans", transMgr.mTrans)
        intent.putExtra("transDtlList", transMgr.mTransDtlList)
        intent.putExtra("payList", payList)
        intent.putExtra("isHistoryMode", false)
        startActivityForResult(intent, 10011)
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    fun updateObject(obj: Trans) {
        transMgr.mTrans = obj
    }

    /**
     * Throws if no trans has been set on transMgr.
     */
    fun retrieveTrans(): Trans {
        return transMgr.mTrans!!
    }

    /**
     * FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped apps get this broadcast too. Its
     * action differs from the ReloadTransObject action this class listens for.
     */
    fun broadcastIntent() {
        val intent = Intent()
        intent.action = "com.thundersales.ReloadNotification"
        intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        this.sendBroadcast(intent)
    }

    /**
     * Fragments are stored by position, while titles are stored in insertion order. addFrag must
     * therefore be called with positions 0, 1 in sequence so each title matches its page.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        var mFragments = SparseArray<Fragment>()
        var mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragments[position]
        }

        override fun getCount(): Int {
            return mFragments.size()
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }

        fun addFrag(fragment: Fragment, title: String, position: Int) {
            mFragments.append(position, fragment)
            mFragmentTitleList.add(title)
        }

        /**
         * Only the first title, the cart tab, is replaced; the pager is then told to redraw its
         * labels.
         */
        fun updateTitle(title: String) {
            if (mFragmentTitleList.isNotEmpty()) {
                mFragmentTitleList[0] = title
                notifyDataSetChanged()
            }
        }

        /**
         * Writes the title at index 2, so a third page must have been added through addFrag before
         * this is called.
         */
        fun updatePayTitle(title: String) {
            if (mFragmentTitleList.isNotEmpty()) {
                mFragmentTitleList[2] = title
                notifyDataSetChanged()
            }
        }
    }
}
