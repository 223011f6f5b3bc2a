/*
 * Runs the cart summary screen for the one transaction held by TransManager: a ViewPager with a
 * cart-detail tab, a "More" tab and, for transaction types 3 and 4, a payment tab. onCreate reads
 * the transaction from the intent or saved state, builds the tabs, then loads data and settings on
 * a background coroutine before handing flags to the fragments. Child screens (add to cart, item
 * detail, remarks, totals, signatures, print preview, package detail) return through
 * onActivityResult. Those results replace the shared TransManager objects, write the temp_* SQLite
 * tables, recompute totals and refresh the tabs. The options menu saves as draft, sends, confirms
 * and prints, renders a PDF through an off-screen WebView, or cancels or discards the transaction.
 * Stock-balance and cart-limit checks gate every insert.
 */
package com.galletix.thundersales.views.tab.order.summary

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.print.PdfView
import android.provider.Settings
import android.util.Log
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.NewCustomer
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PriceRule
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockLocationQty
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.TransNumber
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.ConfigureManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toTwoDigits
import com.galletix.thundersales.views.tab.END_CART_REQUEST
import com.galletix.thundersales.views.tab.END_CART_TOTAL_REQUEST
import com.galletix.thundersales.views.tab.END_PREVIEW_REQUEST
import com.galletix.thundersales.views.tab.END_REMARK_REQUEST
import com.galletix.thundersales.views.tab.END_SIGNATURE_LIST_REQUEST
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.order.addtocart.AddToCartActivity
import com.galletix.thundersales.views.tab.order.addtocart.CartDetailActivity
import com.galletix.thundersales.views.tab.order.addtocart.packagedtl.PackageDetailActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.PrinterThreeActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.PrinterFourActivity
import com.galletix.thundersales.views.tab.order.summary.remark.RemarkListActivity
import com.galletix.thundersales.views.tab.order.summary.signature.SignatureListActivity
import com.galletix.thundersales.views.tab.order.summary.total.CartTotalActivity
import com.galletix.thundersales.views.tab.setting.configuration.showDesc2Key
import com.galletix.thundersales.views.tab.setting.configuration.showRemark1Key
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Listener for SummaryPayFragment. All transaction state lives in the TransManager singleton
 * rather than in this activity, so fragments and child activities read the same objects.
 */
class CartListingActivity : AppCompatActivity(), SummaryPayFragment.OnFragmentInteractionListener {

    /**
     * Read from the intent or saved state and only forwarded unchanged to AddToCartActivity.
     */
    internal var isFromHome = false
    /**
     * False means a new transaction is being built. onBackPressed then returns the transaction to
     * the caller. True hides Add More once the transaction is cancelled, confirmed or paid.
     */
    private var isEditMode = false
    /**
     * Set by showPDFReport and cleared by both PDFManager callbacks in openPDFFile, so a second
     * PDF request is ignored while one is in progress.
     */
    private var isLoading = false
    /**
     * Always overwritten from the "imageURL" preference in initData, even after a restore. It is
     * passed to the detail fragment and to CartDetailActivity.
     */
    var imgPathURL = ""
    /**
     * Set when openPDFFile starts so later onPageFinished calls from the same WebView do not start
     * a second PDF export. Both callbacks reset it.
     */
    private var isOpenPDF = false
    /**
     * Only checkPaymentListStatus sets this, and only for type 3 transactions that have at least
     * one payment that is not cancelled. It blocks Back in add mode and is passed to
     * CartDetailActivity.
     */
    var isTransPaid = false
    /**
     * Together with isShowPackageDtl, selects which detail rows getCartCount counts. Both are read
     * from preferences in initData.
     */
    var isShowPackageHdr = true
    var isShowPackageDtl = false
    var isShowRemark1 = true
    /**
     * True when user setting 8 has the value "T" (see setupSetting). It gates price-rule lookup in
     * checkPriceRule.
     */
    private var isPriceRule = false
    /**
     * Taken from the last add-to-cart result and passed to TransDtl.addFOCItem when a
     * free-of-charge line is created.
     */
    private var isFOCType = true
    /**
     * Preference "newPrinterType". 0 opens PrinterFourActivity; any other value opens
     * PrinterThreeActivity.
     */
    private var printerType = 0
    /**
     * Maximum number of rows in mTransDtlList, from setting 27. 0 or a non-numeric setting means
     * no limit is applied.
     */
    private var cartItemLimit = 0
    /**
     * Snapshot of sold and balance quantity per detail line, filled by getVanSalesSoldQty.
     * checkVanSalesIsOverQty reads it and updateSoldQty updates it.
     */
    private var stkList = ArrayList<Stock>()
    internal var compInfoList = ArrayList<CompanyInfo>()
    /**
     * checkPriceRule reads this list, but only ever looks at its first entry.
     */
    internal var priceRuleList = ArrayList<PriceRule>()
    /**
     * Keeps fragment order 0 = cart, 1 = "More", 2 = payment. updateTitle and updatePayTitle rely
     * on those title indices.
     */
    private lateinit var pagerAdapter: ViewPagerAdapter

    // obj
    internal lateinit var db: DatabaseManager
    /**
     * The same singleton the fragments and child screens use. It holds mTrans, mTransDtlList,
     * mPayList and mCompInfo, and its getters assume mTrans is set.
     */
    internal lateinit var transM: TransManager
    internal lateinit var confM: ConfigureManager
    internal lateinit var apiM: APIManager
    private lateinit var setM: SettingManager
    private lateinit var pdfM: PDFManager
    /**
     * One-entry cache for getStockInfoFromDb, keyed by stock code and UOM, so repeated checks on
     * the same item skip the database.
     */
    private var stk: Stock? = null

    // view
    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var totalAmtBtn: Button
    private lateinit var transRemark1Txt: TextView
    /**
     * Created in setupFragment or recovered from the fragment manager on restore. Most refresh
     * paths dereference it with !!, so it must be set before any result arrives.
     */
    internal var summaryDtl: SummaryDtlFragment? = null
    private var summaryCust: SummaryCustFragment? = null
    /**
     * Stays null unless the transaction type is 3 or 4 and a transaction-number row exists for the
     * first company.
     */
    private var summaryPay: SummaryPayFragment? = null
    private lateinit var saveFloatBtn: FloatingActionButton
    private lateinit var remarkBarLL: LinearLayout
    private lateinit var remarkBtn: Button
    private lateinit var previewBtn: Button

    private lateinit var addMoreBtn: Button
    private lateinit var myWebView: WebView

    // print
    private lateinit var pdfProgress: ProgressDialog

    /**
     * Registered for the "com.thundersales.ReloadTransObject" action by configureReceiver.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    /**
     * Order matters. initObject creates the managers that initData uses, initData must set
     * transM.mTrans before initView and setupView dereference it, and loadDefaultData runs last
     * because it fills fragments created in initView.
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

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Runs after onCreate has already restored the same keys in initData. It overwrites those
        // values again and forces isLoading and isOpenPDF back to false, so a PDF export
        // interrupted by recreation cannot leave the guard stuck.
        super.onRestoreInstanceState(savedInstanceState)
        // restore data saved in onSaveInstanceState()
        isFromHome = savedInstanceState.getBoolean("isFromHome")
        isEditMode = savedInstanceState.getBoolean("isEditMode")
        imgPathURL = savedInstanceState.getString("imgPathURL")!!
        isLoading = false
        isOpenPDF = false
        transM.mTrans = savedInstanceState.getSerializable("trans") as Trans
        transM.mTransDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
        transM.mPayList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
        compInfoList = savedInstanceState.getSerializable("compInfoList") as ArrayList<CompanyInfo>
        transM.mCompInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo

        summaryDtl = supportFragmentManager.getFragment(savedInstanceState, "summaryDtl") as SummaryDtlFragment
        summaryCust = supportFragmentManager.getFragment(savedInstanceState, "summaryCust") as SummaryCustFragment
        // This condition must stay identical to the one in onSaveInstanceState. If summaryPay was
        // not saved, it stays null.
        if (transM.mTrans!!.trans_type == 3 || transM.mTrans!!.trans_type == 4) {
            summaryPay = supportFragmentManager.getFragment(savedInstanceState, "summaryPay") as SummaryPayFragment?
        }
    }

    // invoked when the activity may be temporarily destroyed, save the instance state here
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // These keys must match the ones read in initData and onRestoreInstanceState. A renamed
        // key would be read back as a missing value and fail the casts or the !! on imgPathURL.
        outState.putBoolean("isFromHome", isFromHome)
        outState.putBoolean("isEditMode", isEditMode)
        outState.putString("imgPathURL", imgPathURL)
        outState.putBoolean("isLoading", isLoading)
        outState.putBoolean("isOpenPDF", isOpenPDF)
        outState.putSerializable("trans", transM.mTrans)
        outState.putSerializable("transDtlList", transM.mTransDtlList)
        outState.putSerializable("payList", transM.mPayList)
        outState.putSerializable("compInfoList", compInfoList)
        outState.putSerializable("compInfo", transM.mCompInfo)

        // Fragments are stored through the fragment manager so that, after recreation, the same
        // instances are re-added to the pager instead of fresh ones.
        supportFragmentManager.putFragment(outState,"summaryDtl", summaryDtl as Fragment)
        supportFragmentManager.putFragment(outState,"summaryCust", summaryCust as Fragment)
        if ((transM.mTrans!!.trans_type == 3 || transM.mTrans!!.trans_type == 4) && summaryPay != null) {
            supportFragmentManager.putFragment(outState,"summaryPay", summaryPay as Fragment)
        }
    }

    override fun onFragmentInteraction(uri: Uri) {
        TODO("not implemented")
    }

    override fun updateActivityUI(uri: Uri) {
        TODO("not implemented")
    }






    /**
     * Each request code matches a screen launched from here. Every RESULT_OK branch replaces the
     * shared TransManager state from the returned extras or the database, then refreshes the tabs
     * and the total button. Other result codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_ADD_CART -> {
                when (resultCode) {
                    // add, edit or delete of a cart item
                    RESULT_OK -> {
                        // Despite its name, isAdd true means an existing cart line at idxDtl was
                        // edited and is updated in place. isAdd false inserts a new line after the
                        // cart-limit check.
                        val isAdd   = data!!.getBooleanExtra("isAdd", true)
                        val idxDtl  = data!!.getIntExtra   ("idxDtl", 0)
                        val transDtl= data!!.getSerializableExtra("transDtl") as TransDtl
                        val stock   = data!!.getSerializableExtra("stock") as Stock
                        val focQty      = data!!.getStringExtra("focQty") ?: ""
                        val focRemark   = data!!.getStringExtra("focRemark") ?: ""
                        val isDelete= data!!.getBooleanExtra("isDelete", false)
                        isFOCType   = data!!.getBooleanExtra("isFOCType", true)

                        // Decides whether the free-of-charge quantity is considered afterwards. It
                        // only becomes false when the cart limit blocks a new insert.
                        var isFinLoop = true

                        // The whole promotion or package group is removed by deleteDtlFromCart.
                        // The toast only tells a promotion line (type 3) apart from any other kind
                        // of line.
                        if (isDelete) {
                            val msg: String
                            deleteDtlFromCart(idxDtl)
                            msg = if (transDtl.type == 3 /*SEF*/)  "1 sef of promotion has been removed from cart"
                            else                                "1 item has been removed from cart"
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            isFinLoop = true
                        }
                        else  if (transDtl.quantity > 0) {
                            if (isAdd) {
                                // The callback may run at once or only after the user answers a
                                // stock-balance dialog, so the update can happen after the code
                                // below has already run.
                                checkStkBalQtyCtrl(transDtl.quantity, transDtl) { result ->
                                    // Handle the result here
                                    if (result)
                                        updateItemFromCartDtl(transDtl, idxDtl)
                                }
                            }
                            else {
                                // The limit is checked against the current row count before the
                                // stock check. For example, with a limit of 10 and 10 rows,
                                // nothing is inserted and isFinLoop blocks the free-of-charge line
                                // as well.
                                isFinLoop = checkCartItemLimit()
                                if (isFinLoop) {
                                    checkStkBalQtyCtrl(transDtl.quantity, transDtl) { result ->
                                        // Handle the result here
                                        if (result) {
                                            insertNewFromCartDtl(transDtl)
                                            Toast.makeText(
                                                this,
                                                "1 item added to cart",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                }
                            }
                        }

                        if (isFinLoop) {
                            // check if its has foc item and add it to cart
                            if(focQty.isNotEmpty()) {
                                // A non-numeric string becomes 0.0 and is skipped. For example,
                                // "2" adds a free line of 2.0 once the limit and stock checks
                                // pass.
                                val focQtyDouble = focQty.toDoubleOrNull() ?: 0.0
                                if(focQtyDouble > 0.0 && checkCartItemLimit()) {
                                    // The free quantity is checked against the same stock as the
                                    // main line, then added as a separate detail row built from
                                    // the returned Stock.
                                    checkStkBalQtyCtrl(focQtyDouble, transDtl) { result->
                                        if(result)
                                            addFOCItem(stock, focQtyDouble, focRemark)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            END_CART_REQUEST -> {
                when (resultCode) {
                    RESULT_OK -> {
                        // Coming back from Add More: the transaction and payments are replaced
                        // from the extras. The detail list is reloaded from storage on the IO
                        // dispatcher before the cart tab is redrawn on the main thread.
                        transM.mTrans = data!!.getSerializableExtra("trans") as Trans
                        transM.mPayList = data!!.getSerializableExtra("payList") as ArrayList<Payment>

                        updateBottomTitle()

                        // Shared pattern: show the loading dialog, wait 200 ms on the main thread,
                        // do the database work on IO, then update views and dismiss the dialog
                        // back on the main thread.
                        var showLoading = MyUtils.showLoading(this, "Loading....")
                        GlobalScope.launch(Dispatchers.Main) {
                            delay(200)
                            withContext(Dispatchers.IO) {
                                this@CartListingActivity.reloadTransDtlList()
                            }

                            callSummaryDtlFragment()
                            showLoading.dismiss()
                        }
                    }
                }
            }
            END_PREVIEW_REQUEST -> {
                when (resultCode) {
                    RESULT_OK -> {
                        // After print preview, a confirmed transaction locks the cart. Add More is
                        // hidden and both tabs redraw, so their own confirm-dependent controls
                        // update.
                        transM.mTrans = data!!.getSerializableExtra("trans") as Trans
                        transM.mPayList = data!!.getSerializableExtra("payList") as ArrayList<Payment>

                        if(transM.mTrans!!.is_confirm == 1) {
                            // x allow to add more once done confirm
                            addMoreBtn.visibility = View.INVISIBLE

                            summaryDtl!!.reloadAdapter()
                            summaryCust!!.updateTransInfo()
                            summaryCust!!.showOrHideButton()
                        }
                    }
                }
            }
            END_REMARK_REQUEST -> {
                when (resultCode) {
                    RESULT_OK -> {
                        // An empty remark1 leaves the bar hidden, because it is reset to GONE
                        // first. A non-empty remark shows it as "Remark 1 : <text>".
                        transM.mTrans = data!!.getSerializableExtra("trans") as Trans

                        // update the remark lable
                        remarkBarLL.visibility = View.GONE
                        transRemark1Txt.text = ""

                        if(transM.mTrans!!.remark1.isNotEmpty()) {
                            remarkBarLL.visibility = View.VISIBLE
                            val remark = "Remark 1 : %s".format(transM!!.mTrans!!.remark1)
                            transRemark1Txt.text = remark
                        }
                    }
                }
            }
            END_CART_TOTAL_REQUEST -> {
                when (resultCode) {
                    RESULT_OK -> {
                        // The totals screen changes values on transM.mTrans directly, so only the
                        // button label and the payment amount need refreshing.
                        updateBottomTitle()
                    }
                }
            }
            END_SIGNATURE_LIST_REQUEST -> {
                when (resultCode) {
                    RESULT_OK -> {
                        // After signing, the same confirm lock as the preview result applies. A
                        // transaction without a number is then offered the option to generate one
                        // before the PDF is shown.
                        transM.mTrans = data!!.getSerializableExtra("trans") as Trans

                        if(transM.mTrans!!.is_confirm == 1) {
                            // x allow to add more once done confirm
                            addMoreBtn.visibility = View.INVISIBLE

                            summaryDtl!!.reloadAdapter()
                            summaryCust!!.updateTransInfo()
                            summaryCust!!.showOrHideButton()
                        }

                        if(transM.mTrans!!.trans_no.isNullOrEmpty()) {
                            pdfOptionAlertDialog()
                        }
                        else {
                            showPDFReport()
                        }
                    }
                }
            }
            10022 -> {
                when (resultCode) {
                    RESULT_OK -> {
                        // Uses request code 10022. It replaces the transaction and reloads the
                        // whole transaction on the IO dispatcher, not only the detail list.
                        transM.mTrans = data!!.getSerializableExtra("trans") as Trans

                        updateBottomTitle()

                        var showLoading = MyUtils.showLoading(this, "Loading....")
                        GlobalScope.launch(Dispatchers.Main) {
                            delay(200)
                            withContext(Dispatchers.IO) {
                                this@CartListingActivity.reloadTransaction()
                            }

                            callSummaryDtlFragment()
                            showLoading.dismiss()
                        }
                    }
                }
            }
            REQ_PACKAGE_DTL -> {
                when (resultCode) {
                    RESULT_OK -> {
                        // Package edits can change several detail rows and the header, so the
                        // transaction is reloaded, then the tab title, the bottom total and the
                        // list are refreshed in that order.
                        var showLoading = MyUtils.showLoading(this, "Loading....")
                        GlobalScope.launch(Dispatchers.Main) {
                            delay(200)
                            withContext(Dispatchers.IO) {
                                this@CartListingActivity.reloadTransactionCreditInvoice()
                            }

                            callSummaryDtlFragment()
                            updateBottomTitle()

                            summaryDtl?.reloadAdapter()
                            showLoading.dismiss()
                        }
                    }
                }
            }

        }
    }










    /**
     * DatabaseManager, TransManager, PDFManager and SettingManager come from getInstance and are
     * shared with other screens. APIManager and ConfigureManager are new per activity.
     */
    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        transM = TransManager.getInstance(this)
        apiM = APIManager(this)
        pdfM = PDFManager.getInstance(this)
        confM = ConfigureManager(this)
        setM = SettingManager.getInstance(this)
    }

    private fun initData(savedInstanceState: Bundle?) {
        // Restored values come first. isOpenPDF is forced to false so a restored screen can export
        // a PDF again.
        if (savedInstanceState != null) {
            isFromHome = savedInstanceState.getBoolean("isFromHome")
            isEditMode = savedInstanceState.getBoolean("isEditMode")
            imgPathURL = savedInstanceState.getString("imgPathURL")!!
            isLoading = savedInstanceState.getBoolean("isLoading")
            isOpenPDF = false

            transM.mTrans = savedInstanceState.getSerializable("trans") as Trans
            transM.mTransDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
            transM.mPayList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>

            compInfoList = savedInstanceState.getSerializable("compInfoList") as ArrayList<CompanyInfo>
            transM.mCompInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo
        } else {
            val intent = intent
            this.isFromHome = intent.getBooleanExtra("isFromHome", false)
            this.isEditMode = intent.getBooleanExtra("isEditMode", false)
            // Without a "trans" extra, transM.mTrans must already hold a transaction from an
            // earlier screen, because the next lines dereference it with !!.
            if (intent.hasExtra("trans")) {
                val bundle = intent.extras
                transM.mTrans = bundle!!.get("trans") as Trans
            }
        }

        // Preferences are read after the restore step, so these values always win over the saved
        // ones. For example, imgPathURL is replaced by the "imageURL" preference, or by an empty
        // string when the preference is absent.
        val dbName = "MyPref"
        val sharedPreferences = this.getSharedPreferences(dbName, Context.MODE_PRIVATE)
        imgPathURL = sharedPreferences.getString("imageURL", "")!!

        printerType = sharedPreferences.getInt("newPrinterType", 0)
        isShowPackageHdr = sharedPreferences.getBoolean("showPackagerHeaderSetting", true)
        isShowPackageDtl = sharedPreferences.getBoolean("showPackagerDetailSetting", false)
        isShowRemark1 = sharedPreferences.getBoolean(showRemark1Key, true)

        // The setting manager must know the transaction type before loading user settings.
        // setupSetting and checkPriceRule later read userHasSettingList.
        setM.transType = transM.mTrans!!.trans_type
        setM.getUserSettingList()
    }

    /**
     * setupFragment must run after the adapter is attached and before setupWithViewPager, so the
     * tabs are created from the full fragment list.
     */
    private fun initView(savedInstanceState:Bundle?) {
        remarkBtn = this.findViewById(R.id.remarkBtn)
        previewBtn = this.findViewById(R.id.previewBtn)
        totalAmtBtn = this.findViewById(R.id.totalAmtBtn)
        addMoreBtn = this.findViewById(R.id.addMoreBtn)
        remarkBarLL = this.findViewById(R.id.remarkBarLL)
        transRemark1Txt = this.findViewById(R.id.transRemark1Txt)
        saveFloatBtn = this.findViewById(R.id.saveFloatBtn)

        viewPager = this.findViewById(R.id.viewPagerCartList)
        tabLayout = this.findViewById(R.id.tabLayoutCartList)
        pagerAdapter = ViewPagerAdapter(supportFragmentManager)
        viewPager.adapter = pagerAdapter
        // Keeps the cart and "More" fragments alive while switching tabs. setupPayFragment raises
        // the limit to 3 when the payment tab is added.
        viewPager.offscreenPageLimit = 2

        setupFragment(savedInstanceState)
        tabLayout.setupWithViewPager(viewPager)

        // The tab-to-page switch is already done by setupWithViewPager. This listener sets the
        // page again and only logs the position.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
                when (tab.position) {
                    0 -> Log.e("TAG", "TAB1")
                    1 -> Log.e("TAG", "TAB2")
                    2 -> Log.e("TAG", "TAB2")
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })

        myWebView = WebView(this)
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.allowFileAccess = true
        myWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        myWebView.webViewClient = object: WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }
            // Rendering is finished only when the page has loaded, so the PDF export is started
            // from here and not from generatePDFStr.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // openPDFFile runs only while isOpenPDF is false; restore resets the flag.
                if(!isOpenPDF) {
                    openPDFFile()
                }
            }
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning true keeps the WebView from following any link the report HTML
                // triggers.
                return true
            }
        }

        pdfProgress =  ProgressDialog(this)
        pdfProgress.setCancelable(false)
        pdfProgress.setCanceledOnTouchOutside(false)
    }

    private fun setupFragment(savedInstanceState: Bundle?) {
        // Built from getCartCount at setup time. For example, three counted rows give "Cart (3)".
        // callSummaryDtlFragment later replaces this title.
        val total = "Cart (" + getCartCount().toString() + ")"
        // On first launch new fragments are created. After recreation the saved instances are
        // re-added to a new adapter at the same positions, so titles and indices stay aligned.
        if (savedInstanceState == null) {
            summaryDtl = SummaryDtlFragment.newInstance()
            pagerAdapter.addFrag(summaryDtl!!, total, 0)

            summaryCust = SummaryCustFragment.newInstance()
            pagerAdapter.addFrag(summaryCust!!, "More", 1)

            setupPayFragment(true)
        } else {
            summaryDtl = supportFragmentManager.getFragment(savedInstanceState, "summaryDtl") as SummaryDtlFragment
            summaryCust = supportFragmentManager.getFragment(savedInstanceState, "summaryCust") as SummaryCustFragment
            // Both branches do the same lookup. For types other than 3 and 4, summaryPay stays
            // null.
            if(transM.mTrans!!.trans_type==3) {
                summaryPay = supportFragmentManager.getFragment(savedInstanceState, "summaryPay") as SummaryPayFragment?
            } else if(transM.mTrans!!.trans_type==4) {
                summaryPay = supportFragmentManager.getFragment(savedInstanceState, "summaryPay") as SummaryPayFragment?
            }

            pagerAdapter.addFrag(summaryDtl!!, total, 0)
            pagerAdapter.addFrag(summaryCust!!, "More", 1)
            setupPayFragment(false)
        }
        // Needed so the pager and tab strip pick up fragments appended after the adapter was
        // attached.
        pagerAdapter.notifyDataSetChanged()
    }

    /**
     * isNew false reuses the restored summaryPay. The dependencies are injected again either way,
     * because a restored fragment does not keep db and transM.
     */
    private fun setupPayFragment(isNew: Boolean) {
        if(transM.mTrans!!.trans_type == 3 || transM.mTrans!!.trans_type == 4) {
            var transNumList = ArrayList<TransNumber>()
            val list = db.getAllUserHasCompany()
            // Only the first company is looked up
            for (company in list) {
                val criteria: String = "WHERE trans_type_id = " + transM.mTrans!!.trans_type + " AND pivot_id = " + company.id
                transNumList = db.getTransNumber(criteria)
                break
            }

            // Without a transaction-number row no payment tab is added, so the adapter holds only
            // two titles.
            if(transNumList.size > 0) {
                val whereClause1 = "AND doc_trans_id = " + transM.mTrans!!.id
                // Payments are matched to this transaction through doc_trans_id in temp_payment.
                // Their status must be known before the buttons are hidden and the tab title is
                // built.
                transM.mPayList = db.getAllPayment("temp_payment",whereClause1,"ORDER BY ID ASC")

                checkPaymentListStatus()

                hideViewBasedOnPayStatus()

                if(isNew)
                    summaryPay = SummaryPayFragment.newInstance()

                summaryPay!!.db = db
                summaryPay!!.transM = transM

                summaryPay!!.transType = transM.mTrans!!.trans_type
                // The title carries the payment count. For example, two loaded payments give
                // "Payment (2)". It must be the third title added, because updatePayTitle writes
                // index 2.
                pagerAdapter.addFrag(summaryPay!! as Fragment, "Payment (" + transM.mPayList.size + ")", 2)
                viewPager.setOffscreenPageLimit(3)
            }
        }
    }

    private fun setupView() {
        // Add More is hidden in add mode and for cancelled or confirmed transactions.
        if(!isEditMode || ((transM.mTrans!!.is_cancelled == 1 || transM.mTrans!!.is_confirm == 1))) {
            addMoreBtn.visibility = View.INVISIBLE
        }

        remarkBarLL.visibility = View.GONE
        transRemark1Txt.text = ""
        // Same rule as the remark result: the bar shows only when remark1 is not empty.
        if(transM.mTrans!!.remark1.isNotEmpty()) {
            remarkBarLL.visibility = View.VISIBLE
            transRemark1Txt.text = String.format("Remark 1 : %s",transM.mTrans!!.remark1)
        }

        // The total is rounded to two decimals before the currency extension is applied. For
        // example, 12.5 becomes "12.50".
        totalAmtBtn.text = String.format("%.2f",transM.mTrans!!.total_amt).currency()
    }

    /**
     * Must run after the user settings are loaded in initData. loadDefaultData calls it on the
     * main thread after the IO step.
     */
    private fun setupSetting() {
        isPriceRule = checkSettingOnly(8,"T")

        // Setting 27 holds the cart item limit
        val value = getSettingValue(27)
        // A value such as "abc" fails toIntOrNull and leaves cartItemLimit at 0, which means no
        // limit.
        if(value.isNotEmpty()) {
            if(value.toIntOrNull() != null)
                cartItemLimit = value.toInt()
        }
    }


    private fun setupOnClickListener() {
        addMoreBtn.setOnClickListener {
            // SINGLE_TOP reuses an AddToCartActivity already at the top of the task. The result
            // returns as END_CART_REQUEST, where the transaction, payments and detail list are
            // replaced.
            val intent = Intent(this, AddToCartActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans",transM.mTrans as Serializable?)
            intent.putExtra("payList",transM.mPayList as Serializable)
            intent.putExtra("isFromHome",isFromHome)
            intent.putExtra("isEditMode",isEditMode)
            startActivityForResult(intent,END_CART_REQUEST)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
        remarkBtn.setOnClickListener {
            val intent =
                Intent(this, RemarkListActivity::class.java)

            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans",transM.mTrans as Serializable?)
            startActivityForResult(intent,END_REMARK_REQUEST)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
        previewBtn.setOnClickListener {
            goToPrintActivity()
        }
        // No extras are passed. The totals screen works on the shared TransManager state.
        totalAmtBtn.setOnClickListener {
            val intent =
                Intent(this, CartTotalActivity::class.java)

            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivityForResult(intent,END_CART_TOTAL_REQUEST)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
        saveFloatBtn.setOnClickListener {
            // A number is generated only when the transaction has none, then the user is sent back
            // to MainActivity with the stack above it cleared.
            generateTransNo()
            Toast.makeText(this,"The transaction has been saved as draft",Toast.LENGTH_SHORT).show()
            backToFirstActivity()
        }
    }

    private fun configureReceiver() {
        // Registers the listener for the "com.thundersales.ReloadTransObject" broadcast. It is not
        // unregistered anywhere in this class.
        val filter = IntentFilter()
        filter.addAction("com.thundersales.ReloadTransObject")
        registerReceiver(receiver, filter)
    }

    private fun loadDefaultData() {
        // The loading dialog stays up until the IO load, setupSetting and passDataToFragment have
        // all finished.
        val dialog = MyUtils.showLoading(this,"Loading....")
        GlobalScope.launch(Dispatchers.Main) {
            delay(200)
            withContext(Dispatchers.IO) {
                loadDefaultDataBody()
            }
            // setupSetting and passDataToFragment touch views and fragments, so they run after
            // withContext returns to the main dispatcher.
            setupSetting()
            passDataToFragment()
            dialog.dismiss()
        }
    }


    internal fun loadTransDtlList() {
        // Get All Transaction Detail List
        transM.mTransDtlList = db.getAllTransDtl("", transM.mTrans!!, "", "ORDER BY id ASC")
    }

    /**
     * The cached stock is reused only while stock code and UOM match the detail. Otherwise one
     * database lookup refreshes the cache with the detail's location and the location-quantity
     * setting.
     */
    private fun getStockInfoFromDb(dtl: TransDtl?): Stock {
        // Get Stock Information from Table
        if (stk == null ||
            stk!!.stock_code != dtl!!.stock_code || stk!!.uom != dtl.uom) {
            stk = db.getStockInfo(
                dtl!!.stock_code, dtl.uom, dtl.location, setM.userSetting.isViewLocationQty)
        }

        return stk!!
    }

    /**
     * Only applies with the van sales module, quantity deduction and transM.checkVSIsDeduct() all
     * true. It adjusts sold_qty in both stkList and stock_location_qty for one detail line.
     */
    fun updateSoldQty(dtl: TransDtl, qty: Double, isAdd: Boolean) {
        if (setM.userSetting.isVanSalesModule) {
            if (setM.userSetting.isDeductQty &&
                transM.checkVSIsDeduct()) {

                // Get Sql Information
                var selection = "WHERE stock_code = ? AND company_id = ? AND location = ? AND uom = ?"
                var selectionArgs = arrayOf(dtl.stock_code, db.compID.toString(),
                    dtl.location, dtl.uom)

                // Get Sold Quantity From Database
                var soldQty = db.getDoubleFromTable("sold_qty", "stock_location_qty",
                    selection, true, selectionArgs)
                // For example, sold 5 with qty 2 gives 7 when isAdd is true and 3 when it is
                // false.
                soldQty = if (isAdd) soldQty + qty else soldQty - qty

                // Update Sold Quantity into List
                for (i in 0 until stkList.size) {
                    val stock = stkList[i]

                    // Only the first stkList entry matching code, UOM and location is updated, so
                    // a later checkVanSalesIsOverQty sees the new quantity without a reload.
                    if (dtl.stock_code == stock.stock_code &&
                        dtl.uom == stock.uom &&
                        dtl.location == stock.location) {

                        stock.sold_qty = soldQty
                        break
                        }
                    }

                // Prepare For ContentValues
                val values = ContentValues()
                values.put("sold_qty", soldQty)

                // Update SQL Transaction
                selection = "company_id = ? AND stock_code = ? AND location = ? AND uom = ?"
                // The read above matches the company by db.compID, while this write matches it by
                // the transaction's company_id.
                selectionArgs = arrayOf(transM.mTrans!!.company_id.toString(), dtl.stock_code,
                    dtl.location, dtl.uom)
                db.updateTableRow("stock_location_qty", values, selection, selectionArgs)
                }
            }
    }

    /**
     * Subtracts each line's quantity from its stock_location_qty.sold_qty, one read and one update
     * per line. The list must not be null. For example, sold 10 and a line of 4 leaves 6.
     */
    private fun deductSoldQty(transDtlList: ArrayList<TransDtl>?) {
        for (dtl in transDtlList!!) {
            // Get Sql Information
            var selection = "WHERE stock_code = ? AND company_id = ? AND location = ? AND uom = ?"
            var selectionArgs = arrayOf(dtl.stock_code, db.compID.toString(),
                dtl.location, dtl.uom)

            // Get Sold Quantity From Database
            val soldQty = db.getDoubleFromTable("sold_qty", "stock_location_qty",
                selection, true, selectionArgs) - dtl.quantity

            // Prepare For ContentValues
            val values = ContentValues()
                values.put("sold_qty", soldQty)

            // Update SQL Transaction
            selection = "company_id = ? AND stock_code = ? AND location = ? AND uom = ?"
            selectionArgs = arrayOf(transM.mCompInfo.company_id.toString(), dtl.stock_code,
            dtl.location, dtl.uom)
            db.updateTableRow("stock_location_qty", values, selection, selectionArgs)
        }
    }

    /**
     * Rebuilds stkList from scratch with one Stock per detail line, holding the current sold and
     * balance quantities. It must run before checkVanSalesIsOverQty for the snapshot to be
     * current.
     */
    internal fun getVanSalesSoldQty() {
        if (setM.userSetting.isVanSalesModule) {
            if (setM.userSetting.isDeductQty &&
                transM.checkVSIsDeduct()) {
                stkList.clear()

                for (dtl in transM.mTransDtlList) {
                    // Get Sql Information
                    var selection =
                        "WHERE company_id = ? AND stock_code = ? AND location = ? AND uom = ?"
                    var selectionArgs = arrayOf(transM.mCompInfo.company_id.toString(), dtl.stock_code,
                        dtl.location, dtl.uom)

                    // Get Sold Quantity From Database
                    val soldQty = db.getDoubleFromTable("sold_qty", "stock_location_qty",
                        selection, false, selectionArgs)

                    // Get Balance Quantity
                    selection =
                        "WHERE company_id = ? AND stock_code = ? AND location = ? AND uom = ?"
                    selectionArgs = arrayOf(transM.mCompInfo.company_id.toString(), dtl.stock_code,
                        dtl.location, dtl.uom)
                    // Both reads use the same company, code, location and UOM, so each Stock pairs
                    // the sold and balance quantities of one location row.
                    val balQty = db.getDoubleFromTable("bal_qty", "stock_location_qty",
                        selection, false, selectionArgs)

                    val stock = Stock()
                    stock.stock_code = dtl.stock_code
                    stock.location = dtl.location
                    stock.company_id = transM.mTrans!!.company_id
                    stock.uom = dtl.uom
                    stock.sold_qty = soldQty
                    stock.bal_qty = balQty
                    stkList.add(stock)
                }
            }
        }
    }

    /**
     * Returns false whenever the van-sales conditions are off or no snapshot entry matches the
     * line.
     */
    fun checkVanSalesIsOverQty(dtl: TransDtl, qty: Double): Boolean {
        var isOverQty = false

        if (setM.userSetting.isVanSalesModule) {
            if (setM.userSetting.isDeductQty &&
                transM.checkVSIsDeduct()) {
                for (i in 0 until stkList.size) {
                    val stock = stkList[i]

                    if (dtl.stock_code == stock.stock_code &&
                        dtl.uom == stock.uom &&
                        dtl.location == stock.location) {
                        // For example, sold 8, an extra 3 and balance 10 give 11 > 10, so the line
                        // is over. An extra 2 gives exactly 10, which is allowed.
                        if (stock.sold_qty + qty > stock.bal_qty) {
                            isOverQty = true
                        }
                        break
                    }
                }
            }
        }

        return isOverQty
    }

    /**
     * Pushes display flags into the cart fragment before its first reload, so that reload already
     * uses them.
     */
    private fun passDataToFragment() {
        val pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)

        summaryDtl!!.compInfo = transM.mCompInfo
        summaryDtl!!.imgPathURL = imgPathURL
        summaryDtl!!.isShowPackageHdr = isShowPackageHdr
        summaryDtl!!.isShowPackageDtl = isShowPackageDtl
        summaryDtl!!.isShowRemark1 = isShowRemark1
        summaryDtl!!.isShowDesc2 = pref.getBoolean(showDesc2Key, true)

        summaryCust!!.showOrHideButton()

        // With both conditions together, payments are reloaded here only for type 4 transactions.
        // Type 3 payments come from setupPayFragment.
        if (transM.mTrans!!.trans_type != 3 &&
            transM.mTrans!!.trans_type == 4) {
            transM.mPayList = db.getAllPayment("temp_payment",
                "AND doc_trans_id = ${transM.mTrans!!.id}", "ORDER BY ID ASC")
        }

        callSummaryDtlFragment()
        pagerAdapter.notifyDataSetChanged()
    }

    private fun callSummaryDtlFragment() {
        // Does nothing before any fragment has been added. Otherwise it redraws the list and
        // rewrites title 0 with the current getCartCount.
        if (pagerAdapter.count > 0) {
            summaryDtl!!.reloadAdapter()
            val title = "Cart (${getCartCount()})"
            pagerAdapter.updateTitle(title)
        }
    }

    /**
     * Resets and redraws the payment tab, then sets title 2 to the current payment count, but only
     * for types 3 and 4.
     */
    fun callSummaryPayFragment(){

        //// check and update payment
        if(transM.mTrans!!.trans_type == 3 || transM.mTrans!!.trans_type == 4){
            if(pagerAdapter.count>0){
                summaryPay!!.resetPaymentData()
                summaryPay!!.reloadAdapter()

                pagerAdapter.updatePayTitle("Payment (${transM.mPayList.size})")
            }

        }

    }

    /**
     * Automatically hide keyboard when movements outside
     * **/
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Hides the soft keyboard on every touch while a view has focus, then passes the event on
        // unchanged so normal touch handling still happens.
        if (currentFocus != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun updateBottomTitle(){
        // Both the button label and, for invoices with a payment tab, the payment amount shown
        // there depend on mTrans.total_amt, so they are refreshed together.
        totalAmtBtn.text = String.format("%.2f",transM.mTrans!!.total_amt).currency()

        if(summaryPay != null){
            //// update payment amount for view if any
            if(transM.mTrans!!.isInvoice()){
                summaryPay!!.calculatePaymentAmtView()
            }
        }
    }

    /**
     * Which rows count depends on the two package flags. For example, with one package header
     * (is_parent "T"), three package children ("F") and two other lines whose is_parent is
     * neither: header only gives 3, detail only gives 5, neither gives 2 (type 4 rows dropped),
     * and both gives 6.
     */
    private fun getCartCount():Int{
        when {
            isShowPackageHdr && !isShowPackageDtl -> {
                val list  = transM.mTransDtlList.filter { it.is_parent!="F" }
                return list.size
            }
            !isShowPackageHdr && isShowPackageDtl -> {
                val list  = transM.mTransDtlList.filter { it.is_parent!="T" }
                return list.size
            }
            !isShowPackageHdr && !isShowPackageDtl -> {
                val list  = transM.mTransDtlList.filter { it.type!=4 }
                return list.size
            }
            else -> {
                return transM.mTransDtlList.size
            }
        }
    }


    private fun performSendOrder(){

        // Both flags start false and are handed to performSendOrderCoroutine, which does the
        // upload.
        var isOrderSent = false
        var isCustPosted = false

        var pivotId= 0
        val userCompanyList = db.getAllUserHasCompany()
        // No break here, so pivotId ends as the id of the last company in the list, or 0 when the
        // list is empty.
        for (item in userCompanyList){
            pivotId = item.id
        }

        val transNoCondition = "WHERE trans_type_id = ${transM.mTrans!!.trans_type} AND pivot_id = $pivotId"
        val transNoList = db.getTransNumber(transNoCondition)
        var nextNo = 0
        // Only the first matching row is read. nextNo stays 0 when no transaction-number row
        // exists.
        for(trans in transNoList){
            nextNo = trans.next_number
            break
        }

        //get new cust list
        val custWhereClause = "AND cust_code = ? AND sync_status = 0"
        // Collects customers with this transaction's cust_code that have sync_status 0, so they
        // can be sent along with the order.
        val newCustList = db.getAllNewCust("", custWhereClause, arrayOf(transM.mTrans!!.cust_code))

        // Non-cancelable progress dialog shown before the coroutine starts. It is passed into the
        // coroutine to update or dismiss.
        val pb = ProgressDialog(this)
        pb.setCancelable(false)
        pb.setCanceledOnTouchOutside(false)
        pb.setMessage(getString(R.string.order_str_sending_data) + "...1/1")
        pb.show()

        //send order
        GlobalScope.launch(Dispatchers.Main) {
            performSendOrderCoroutine(newCustList,this@CartListingActivity,nextNo,pivotId,isCustPosted,isOrderSent,pb)
        }
    }

    private fun performPostCustData(newCust : NewCustomer){
        // The callback's three arguments are ignored, so no result from the post reaches this
        // screen.
        apiM.postNewCustDataAPI(newCust) { _, _, _ -> }
    }

    /**
     * Runs only while trans_no is empty, so repeated draft, send, print or PDF actions keep the
     * first number. The payment numbers and the "More" tab are updated in the same step.
     */
    private fun generateTransNo(){
        //// generate and update payment transaction number
        if(transM.mTrans!!.trans_no.isEmpty()){
            transM.mTrans!!.generateTransNo(this)
            transM.checkAndUpdatePayTranNo()
            summaryCust!!.updateTransInfo()
        }
    }


    /**
     * Three cases: a confirmed transaction with a number only gets an information dialog, an IV,
     * CS or DO transaction with a number can be cancelled, and everything else can be discarded.
     */
    private fun cancelTransactionOrDiscard(){

        /// Check is confirm transaction
        if(transM.mTrans!!.trans_no.isNotEmpty()&&transM.mTrans!!.is_confirm == 1){
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Confirmed Transaction")
            builder.setMessage("You can't cancel transaction due to this transaction has been confirmed.")
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.txt_ok)) { dialog, _ ->
                        dialog.dismiss()
                    }
            builder.create().show()
        }else if(transM.mTrans!!.isIVOrCSOrDO() && transM.mTrans!!.trans_no.isNotEmpty()){
            // On OK, sold quantities are reversed first, then payments and the header are marked
            // cancelled both in memory and in the temp tables.
            val builder = android.app.AlertDialog.Builder(this)
            builder.setTitle("Cancel Transaction")
            builder.setMessage("Are you sure you want to cancel transaction?")
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.txt_ok)) { _, _ ->

                        // deduct out of stock quantity
                        if(setM.userSetting.isVanSalesModule){
                            if(setM.userSetting.isDeductQty){
                                if(transM.checkVSIsDeduct()){
                                    deductSoldQty(transM.mTransDtlList)
                                }
                            }
                        }

                        // For type 4 the loop stops after the first payment, so only that payment
                        // is marked cancelled.
                        if(transM.mTrans!!.trans_type==4){
                            //// cancel payment in
                            for (payment in transM.mPayList) {
                                //data
                                payment.is_cancelled = 1
                                //db
                                val cv = ContentValues()
                                cv.put("is_cancelled", 1)
                                db.updateTableRow("temp_payment", cv,"id = ?", payment.id.toString())
                                break
                            }
                        }
                        //data
                        transM.mTrans!!.is_cancelled = 1
                        //db
                        val cv = ContentValues()
                        // The header row is marked with is_cancelled = 1 and stays in temp_trans,
                        // unlike discardTransaction, which deletes it.
                        cv.put("is_cancelled", 1)
                        db.updateTableRow("temp_trans", cv,"id = ?", transM.mTrans!!.id.toString())

                        Toast.makeText(this@CartListingActivity,"The transaction has been cancelled successful", Toast.LENGTH_SHORT).show()
                        addMoreBtn.visibility = View.INVISIBLE

                        //back to summary
                        backToFirstActivity()
                    }
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
            builder.create().show()

        }else{
            // Discard deletes the transaction outright through discardTransaction.
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Discard Transaction")
            builder.setMessage("Are you sure you want to discard transaction?")
                .setCancelable(false)
                .setPositiveButton("Discard") { di, i -> discardTransaction(di, i) }
                .setNegativeButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                }
            builder.create().show()

        }


    }


    /**
     * Request codes for item detail and package detail. Their results are handled in
     * onActivityResult.
     */
    companion object {
        /** The Constant REQ_ADD_CART. */
        private const val REQ_ADD_CART = 10002
        /** The Constant REQ_PACKAGE_DTL. */
        private const val REQ_PACKAGE_DTL = 10023
    }



    /**
     * Dismiss first dialog.
     */
    private fun dismissFirstDialog(di: DialogInterface, i: Int) {
        di.cancel()
    }

    /**
     * Discard transaction.
     */
    private fun discardTransaction(di: DialogInterface, i: Int) {
        // Sold quantities must be reversed before transM.destroy(), because deductSoldQty reads
        // mTransDtlList.
        if (setM.userSetting.isVanSalesModule) {
            if (setM.userSetting.isDeductQty) {
                var isSet = transM.checkVSIsDeduct()
                if (isSet) {
                    deductSoldQty(transM.mTransDtlList)
                }
            }
        }
        if (transM.mTrans!!.trans_type == 4) {
            // only the first payment of the list is removed
            for (pay in transM.mPayList) {
                var delWhere = "WHERE id = " + pay.id
                db.deleteDataFromTable("temp_payment", delWhere)
                delWhere = "WHERE trans_id = " + pay.id
                db.deleteDataFromTable("temp_payment_dtl", delWhere)
                break
            }
        }
        // now delete transHdr
        var delWhere = "WHERE id = " + transM.mTrans!!.id
        // Header and detail rows are deleted by transaction id, so nothing of this transaction
        // remains in temp_trans or temp_trans_dtl.
        db.deleteDataFromTable("temp_trans", delWhere)

        // now delete transDtl
        val whereDtl = "WHERE trans_id = " + transM.mTrans!!.id
        db.deleteDataFromTable("temp_trans_dtl", whereDtl)
        // Clears the shared transaction state. After this only navigation away from the screen
        // follows.
        transM.destroy()
        Toast.makeText(
            this,
            "The transaction has been discarded successful",
            Toast.LENGTH_SHORT
        ).show()

        backToFirstActivity()
    }

    /**
     * Dismiss second dialog.
     */
    private fun dismissSecondDialog(di: DialogInterface, i: Int) {
        di.cancel()
    }

    /**
     * View detail.
     *
     * @param dtl the dtl
     */
    fun viewDetail(dtl: TransDtl, idxDtl: Int) {
        // Package lines (type 4) open the package editor. Every other type opens the single-item
        // editor, whose result comes back as REQ_ADD_CART with isAdd true, so the line at idxDtl
        // is updated.
        if (dtl.type == 4) {
            val intent = Intent(this, PackageDetailActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans", transM.mTrans)
            intent.putExtra("compInfo", transM.mCompInfo)
            intent.putExtra("isFromCartListing", true)
            val packageDtlList = transM.mTransDtlList.filter { it.type == 4 && it.is_parent == "T" && it.package_line == dtl.package_line }
            // The same extra key is written for each parent row with this package_line, so the
            // last match is the one passed.
            for (dtlx in packageDtlList){
                intent.putExtra("dtl", dtlx)
            }
            // The raw row count, including package children, so the package screen can apply the
            // same cart limit as checkCartItemLimit.
            intent.putExtra("cartItemCount", transM.mTransDtlList.size)
            intent.putExtra("cartItemLimit", cartItemLimit)
            intent.putExtra("userHasSettingList", setM.userHasSettingList)
            startActivityForResult(intent, REQ_PACKAGE_DTL)
        } else {
            val intent = Intent(this, CartDetailActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans", transM.mTrans)
            intent.putExtra("isAdd", true)
            intent.putExtra("transDtl", dtl)
            intent.putExtra("idxDtl", idxDtl)
            intent.putExtra("isFromAddCart", false)
            intent.putExtra("imgPathURL", imgPathURL)
            intent.putExtra("isTransPaid", isTransPaid)
            startActivityForResult(intent, REQ_ADD_CART)
            this.overridePendingTransition(
                R.anim.anim_slide_in_left,
                R.anim.anim_slide_in_right
            )
        }
    }


    /**
     * Delete dtl from cart.
     *
     * @param idx the idx
     */
    fun deleteDtlFromCart(idx: Int) {
        // idx must be a valid index. For package (4) and promotion (3) lines, every row of that
        // type with the same package_line is removed from the database and the list. Other types
        // remove only the one row.
        if (transM.mTransDtlList.size > 0) {
            when { //if its package parent, also delete package child inside transDtlList
                transM.mTransDtlList[idx].type == 4 -> {
                    val dtl = transM.mTransDtlList[idx]
                    val where = ("WHERE trans_id = " + transM.mTrans!!.id + " AND package_line = " + dtl.package_line + " AND type = 4")
                    db.deleteDataFromTable("temp_trans_dtl", where)
                    // now delete from list
                    transM.mTransDtlList.removeAll { it1: TransDtl -> it1.package_line == dtl.package_line && it1.type == 4 }
                }
                transM.mTransDtlList[idx].type == 3 -> {
                    val dtl = transM.mTransDtlList[idx]
                    val where = ("WHERE trans_id = " + transM.mTrans!!.id + " AND package_line = " + dtl.package_line + " AND type = 3")
                    db.deleteDataFromTable("temp_trans_dtl", where)
                    // now delete from list
                    transM.mTransDtlList.removeAll { it1: TransDtl -> it1.package_line == dtl.package_line && it1.type == 3 }
                }
                else -> {
                    // Plain lines are deleted by object and then by index, so the list and the
                    // table lose the same row.
                    db.deleteFromTransDtl(transM.mTransDtlList[idx])
                    transM.mTransDtlList.removeAt(idx)
                }
            }
        }
        //transaction list view update
        callSummaryDtlFragment()
        //---------------- update Trans_hdr
        calculateTrans()
        //-----update title
        updateBottomTitle()
    }

    /**
     * Show delete dialog.
     *
     * @param idx the idx
     */
    fun showDeleteDialog(idx: Int) {
        if (transM.mTransDtlList.isNotEmpty()) {
            // The row is read before deletion, so the toast still reports the type of the removed
            // line.
            val dtl = transM.mTransDtlList[idx]
            val title: String
            val msg: String
            if (dtl.type == 4) {
                title = "Delete Package"
                msg =
                    "Are you sure you want to delete this Package? Package and it's subitem will be deleted"
            } else if (dtl.type == 3) {
                title = "Delete Promotion"
                msg =
                    "Are you sure you want to delete this Promotion Item?" + " All the related promotion items will be deleted"
            } else {
                title = "Delete Item"
                msg = "Are you sure you want to delete this item?"
            }

            val builder = AlertDialog.Builder(this)
            builder.setTitle(title)
            builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.txt_ok)) { d, id ->
                    deleteDtlFromCart(idx)
                    // The message is chosen by the row's type captured before the delete.
                    val message: String
                    if (dtl.type == 4) {
                        message = "1 set of package has been removed from cart"
                    } else if (dtl.type == 3) {
                        message = "1 sef of promotion has been removed from cart"
                    } else {
                        message = "1 item has been removed from cart"
                    }
                    Toast.makeText(
                        this@CartListingActivity,
                        message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                .setNegativeButton("Cancel") { dialog, id ->
                    dialog.cancel()
                }
            //Creating dialog box
            val alert = builder.create()
            alert.show()

        }
    }

    /**
     * Adds the foc item.
     *
     * @param stk
     * the stk
     * @param qty
     * the qty
     */
    private fun addFOCItem(stk: Stock, qty: Double, remark: String) {
        // Builds a free-of-charge line from the stock, applies company tax rules, inserts it, then
        // stores the generated id on the in-memory line so later updates and deletes can find it.
        val dtl = TransDtl()
        dtl.addFOCItem(transM.mTrans!!, stk, qty, remark, isFOCType)
        dtl.getStockTax(transM.mCompInfo, stk, transM.mTrans!!)
        dtl.id = db.insertIntoTransDtl(dtl)
        transM.mTransDtlList.add(dtl)
        //transaction list view update
        callSummaryDtlFragment()
    }

    /**
     * Update item.
     *
     * @param dtl the dtl
     * @param idx the idx
     */
    private fun updateItemFromCartDtl(dtl: TransDtl, idx: Int) {
        // The database row is written first, then the line's amounts are recalculated, written
        // again with updateTransDtlAmount, and rolled into the header total.
        db.updateAllTransDtl(dtl)
        calculateTransHdrAndDtl(dtl, idx)
        //transaction list view update
        callSummaryDtlFragment()
    }

    /**
     * Insert new dtl item.
     *
     * @param dtl
     * the dtl
     */
    private fun insertNewFromCartDtl(dtl: TransDtl) {
        // Amounts are calculated before the insert so the new row is stored with them. The
        // returned id is kept so the line can later be updated or deleted.
        val newDtl = calculateTransDetail(dtl)
        newDtl.id = db.insertIntoTransDtl(newDtl)
        transM.mTransDtlList.add(newDtl)
        //---------------- update Trans_hdr
        calculateTrans()
        //transaction list view update
        callSummaryDtlFragment()
    }

    /**
     * Adds the payment to list and reload.
     *
     * @param pay the pay
     */
    fun addPaymentToListAndReload(pay: Payment) {
        // Adding a payment can change isTransPaid, which controls the Add More button, the payment
        // tab and the buttons on the other two tabs, so all of them are refreshed.
        transM.mPayList.add(pay)
        checkPaymentListStatus()

        // hide option action or button based on payment status
        hideViewBasedOnPayStatus()
        callSummaryPayFragment()

        summaryDtl!!.reloadAdapter()
        summaryCust!!.showOrHideButton()
    }

    fun cancelPayment(pay: Payment, position: Int) {
        // On OK the payment is marked cancelled in the list and in temp_payment, and the payment
        // tab is redrawn.
        val builder = AlertDialog.Builder(this)

        builder.setTitle("Cancel Payment")
        builder.setMessage("Are you sure you want to cancel this payment?").setCancelable(false)
            .setPositiveButton(getString(R.string.txt_ok)) { _, _ ->

                pay.is_cancelled = 1 // set cancelled
                // position must be the payment's index in mPayList. The same object is written
                // back there.
                transM.mPayList[position] = pay

                // update cancelled payment to DB
                val cv = ContentValues()
                cv.put("is_cancelled", pay.is_cancelled)
                db.updateTableRow("temp_payment", cv, "id = ?", pay.id.toString())

                // show toast
                val t = "Payment no. " + pay.trans_no + " has been cancelled"
                Toast.makeText(this, t, Toast.LENGTH_SHORT).show()

                // update list
                callSummaryPayFragment()
            }
            .setNegativeButton("Cancel") { dialog, i ->
                dialog.cancel()
            }


        val alert = builder.create()
        alert.show()
    }

    private fun checkPaymentListStatus() {
        // update status here
        isTransPaid = false

        val mTrans = transM.mTrans!!

        if (mTrans.trans_type == 3) {
            if (transM.mPayList.size > 0) {
                for (pay in transM.mPayList) {
                    // break if exist trans payment active
                    if (pay.is_cancelled == 0) {
                        isTransPaid = true
                        break
                    }
                }
            }
        }
    }

    /**
     * In add mode Add More is always hidden. In edit mode it is hidden only when the transaction
     * is cancelled, confirmed or paid.
     */
    private fun hideViewBasedOnPayStatus() {
        if (isEditMode) {
            // force transaction does not allow to change status
            if (transM.mTrans!!.is_cancelled == 1 || transM.mTrans!!.is_confirm == 1 || isTransPaid) {
                addMoreBtn.visibility = View.INVISIBLE //hide
            }
        } else { // is adding
            addMoreBtn.visibility = View.INVISIBLE //hide
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // PURPOSE: get final price after price rule
    ///////////////////////////////////////////////////////////////////////////
    fun checkPriceRule(dtl: TransDtl): TransDtl {

        // check option default item/service price >> get from setting
        if (dtl.type == 2 && setM.userSetting.applyPriceTagToItemType == 0) {
            // Item type 2 skips price rules when applyPriceTagToItemType is 0.
            return dtl
        }

        // The price changes only when isPriceRule is on, setting 10 exists for the user, and the
        // first rule is "Price Tag" with seq 1. Otherwise the detail is returned unchanged.
        var _dtl = dtl

        // do checking here
        if (isPriceRule) {

            // return unchanged when setting 10 is not in the user's settings
            var hasSetting = false
            for (setHasSetting in setM.userHasSettingList) {
                if (setHasSetting.setting_id == 10) {
                    hasSetting = true
                    break
                }
            }
            if (!hasSetting) {
                return _dtl
            }


            if (priceRuleList.size > 0) {

                for (priceRule in priceRuleList.iterator()) {

                    if (priceRule.name == "Price Tag" && priceRule.seq == 1) {

                        // The final price is computed from the whole rule list, then rounded
                        // through priceFormatDouble to the company's price_decimal. A result that
                        // does not parse as a number leaves unit_price as getFinalPrice set it.
                        _dtl = transM.getFinalPrice(
                            transM.mTrans!!,
                            _dtl,
                            priceRuleList
                        )

                        // format price
                        val price =
                            transM.priceFormatDouble(transM.mCompInfo.price_decimal, _dtl.unit_price).toDoubleOrNull()
                        if (price != null) {
                            _dtl.unit_price = price
                        }
                    }
                    break // by pass for first loop only
                }
            }
        }

        return _dtl
    }




    ///////////////////////////////////////////////////////////////////////////
    // PURPOSE: to check stock on hand from local database
    ///////////////////////////////////////////////////////////////////////////
    fun checkStkBalQtyCtrl(orderQty: Double, dtl: TransDtl, myCallback: (Boolean) -> Unit) {



        // The balance depends on the control mode. With SO quantity control and location view on,
        // for example, balance 20, outstanding 5 and 8 already in the cart give 7. Modes "1" and
        // "2" use the stock's bal_qty. Any other mode gives 0.0, which is never checked.
        val balQty: Double = when {
            transM.isSOQtyControl() && setM.userSetting.isViewLocationQty -> {
                // qty in cart list
                val totalCartLocationQty = transM.getTotalQtyFromDtl(dtl)
                // qty from table stock_loc_qty
                val qtyObj: StockLocationQty = db.getStockLocationQty(arrayOf(db.compID.toString(), dtl.stock_code, dtl.location, dtl.uom))
                // clc Balance Qty
                (qtyObj.bal_qty - qtyObj.outstanding_qty - totalCartLocationQty)
            }
            setM.userSetting.stkBalQtyCtrl == "1" -> {
                val stock = getStockInfoFromDb(dtl)
                stock.bal_qty
            }
            setM.userSetting.stkBalQtyCtrl == "2" -> {
                val stock = getStockInfoFromDb(dtl)
                stock.bal_qty
            }
            else -> {
                0.0
            }
        }



        // Mode "1" only warns. A balance of zero or less, or an order above the balance, shows a
        // dialog whose OK proceeds with true and Cancel answers false. Otherwise the callback gets
        // true at once.
        if (setM.userSetting.stkBalQtyCtrl == "1") {
            when {
                balQty <= 0 -> {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(getString(R.string.title_item_bal_qty_alert))
                    builder.setMessage(getString(R.string.desc_item_bal_qty_alert)).setCancelable(false)
                        .setPositiveButton("Ok") { _, _ ->
                            myCallback(true)
                        }
                        .setNegativeButton("Cancel") { dialog, _ ->
                            myCallback(false)
                            dialog.cancel()
                        }
                    val alert = builder.create()
                    alert.show()
                }
                // For example, a balance of 7 and an order of 10 reach this branch. The message
                // differs when SO quantity control is on.
                orderQty > balQty -> { // qty over bal qty

                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(getString(R.string.title_item_bal_qty_alert))

                    if (transM.isSOQtyControl()) {
                        builder.setMessage(getString(R.string.desc_item_available_qty_alert_over))
                    } else {
                        builder.setMessage(getString(R.string.desc_item_bal_qty_alert_over))
                    }

                    builder.setCancelable(false)
                        .setPositiveButton("Ok") { _, _ ->
                            myCallback(true)
                        }
                        .setNegativeButton("Cancel") { dialog, _ ->
                            myCallback(false)
                            dialog.cancel()
                        }

                    val alert = builder.create()
                    alert.show()
                }
                else -> {
                    myCallback(true)
                }
            }


        } else if (setM.userSetting.stkBalQtyCtrl == "2") {
            // Mode "2" blocks. For example, an order of 10 against a balance of 7 shows the block
            // dialog and answers false at once, without waiting for the user.
            when {
                orderQty > balQty -> {
                    val title = getString(R.string.title_item_bal_qty_block)
                    val message = getString(R.string.desc_item_bal_qty_block)

                    // show dialog
                    MyUtils.showDialog(this, title, message)

                    myCallback(false)
                }
                else -> myCallback(true)
            }
        } else { // not apply
            myCallback(true)
        }
    }

    /**
     * Blocks when the row count has already reached the limit. For example, a limit of 10 with 9
     * rows allows one more, and with 10 rows it shows the limit dialog and returns false. A limit
     * of 0 never blocks.
     */
    private fun checkCartItemLimit(): Boolean {
        var allow = true

        if (cartItemLimit > 0) {
            if (cartItemLimit <= transM.mTransDtlList.size) {

                val title = String.format(
                    getString(R.string.title_cart_item_limit),
                    cartItemLimit
                )
                val message = String.format(
                    getString(R.string.desc_cart_item_limit),
                    cartItemLimit
                )

                MyUtils.showDialog(this, title, message)

                allow = false
            }
        }

        return allow
    }

    /**
     * True only when the first setting with this id has exactly this value. For example, setting 8
     * with "T" enables price rules.
     */
    private fun checkSettingOnly(sID: Int, status: String): Boolean {
        var result = false

        for (setHasSetting in setM.userHasSettingList) {
            if (setHasSetting.setting_id == sID && setHasSetting.value == status) {
                result = true
                break
            }
        }

        return result
    }

    /**
     * Returns the value of the first setting with this id, or an empty string when the user does
     * not have it.
     */
    private fun getSettingValue(sID: Int): String {
        var value = ""
        for (setHasSetting in setM.userHasSettingList) {
            if (setHasSetting.setting_id == sID) {
                value = setHasSetting.value
                break
            }
        }

        return value
    }


    ///////////////////////////////////////////////////////////////////////////
    // PURPOSE: to update total trans
    ///////////////////////////////////////////////////////////////////////////
    fun calculateTransHdrAndDtl(dtl: TransDtl, idx: Int) {

        // calculate dtl
        transM.mTransDtlList[idx] = calculateTransDetail(dtl)
        db.updateTransDtlAmount(transM.mTransDtlList[idx])

        // for bottom title
        calculateTrans()
        updateBottomTitle()
    }

    /**
     * Re-sums the header from all detail lines, stores it, then lets TransManager adjust the
     * payment amount to the new total.
     */
    private fun calculateTrans(){
        // calculate trans
        transM.mTrans = transM.calculateTransTotal(transM.mTrans!!, transM.mTransDtlList)
        db.updateTransAmount(transM.mTrans!!)

        transM.checkAndUpdatePayAmount()
    }

    private fun calculateTransDetail(dtl: TransDtl): TransDtl {
        var dtl = dtl
        dtl = transM.calculateSubTotal(dtl)
        // For example, with tax exclusive, a sub_total of 100 and a tax of 6.00 give tax_inc_amt
        // 106.00.
        dtl.tax_amt = transM.calculateTaxAmt(dtl.sub_total, dtl.tax_rate, dtl.is_tax_inclusive)

        if (dtl.is_tax_inclusive == 1) {
            // With tax inclusive, for example, a sub_total of 106 and a tax of 6.00 give a net
            // sub_total of 100.00, so tax_inc_amt comes back to 106.00.
            dtl.sub_total = (dtl.sub_total - dtl.tax_amt).toTwoDigits()
        }

        dtl.tax_inc_amt = (dtl.sub_total + dtl.tax_amt).toTwoDigits()
        return dtl
    }

    /* PDF start */
    private fun showPDFReport() {
        // A second request while isLoading is set returns at once. The progress dialog stays until
        // openPDFFile reports back.
        if (isLoading) return

        isLoading = true
        pdfProgress.setMessage("Loading....")
        pdfProgress.show()

        // Build the HTML off the main thread; the web view is loaded back on the UI thread
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                pdfReport()
            }
        }
    }

    /**
     * Builds the report HTML from the header and the detail list, then loads it into the
     * off-screen WebView on the UI thread. onPageFinished then starts openPDFFile.
     */
    internal fun generatePDFStr() {
        val htmlStr =
            pdfM.generatePDFStr(applicationContext, transM.mTrans!!, transM.mTransDtlList)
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
        // Slashes are removed from the number to make a valid file name. For example, "SO/0001"
        // becomes "SO0001.pdf". A transaction without a number is written as "Draft.pdf".
        val fileName = if (transM.mTrans!!.trans_no.isNotEmpty())
            transM.mTrans!!.trans_no.replace("/", "") + ".pdf"
        else
            "Draft.pdf"

        // Both callbacks dismiss the progress dialog and clear both guards, so either outcome lets
        // the next PDF request run.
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
        // Menu indices shift with the options. For type 4: 0 Draft, 1 Send, 2 Confirm & Print, 3
        // Cancel Transaction or Discard, 4 Cancel. Otherwise, with signing: 2 Sign & View PDF, 3
        // View PDF, 4 Cancel Transaction or Discard, 5 Cancel. Without signing: 2 View PDF, 3
        // Cancel Transaction or Discard, 4 Cancel.
        val typsList = ArrayList<String>()
        typsList.add("Draft")
        typsList.add("Send")
        if (transM.mTrans!!.trans_type == 4) {
            typsList.add("Confirm & Print")
        } else {
            if (setM.checkSignatureSetting(this, transM.mTrans!!.trans_type)) {
                typsList.add("Sign & View PDF")
            }
            typsList.add("View PDF")
        }

        if (transM.mTrans!!.isIVOrCSOrDO()) {
            if (transM.mTrans!!.trans_no.isNotEmpty()) typsList.add("Cancel Transaction")
            else typsList.add("Discard")
        } else {
            typsList.add("Discard")
        }
        typsList.add("Cancel")

        val typs = typsList.toTypedArray()

        val builder = AlertDialog.Builder(this)

        builder.setTitle("Transaction Option")
        builder.setItems(typs) { dialog, which ->
            when (which) {
                // Same as the save button: generate a number if missing, then return to
                // MainActivity.
                0 -> {
                    generateTransNo()
                    Toast.makeText(this, "The transaction has been saved as draft", Toast.LENGTH_SHORT).show()
                    backToFirstActivity()
                }
                1 -> {
                    // Sending needs a connection and a confirm dialog. OK continues in
                    // onShowOptionSend.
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
                                onShowOptionSend(dialog, id)
                            }
                            .setNegativeButton(getString(R.string.home_str_cancel)) { dialog, id ->
                                dialog.cancel()
                            }
                        val alertDialog = builder.create()
                        alertDialog.show()
                    }
                }
                2 -> {
                    // The label is compared because index 2 can be Confirm & Print, Sign & View
                    // PDF or View PDF.
                    val choice = typs[which]
                    if (transM.mTrans!!.trans_type == 4) {
                        // An unconfirmed type 4 transaction is confirmed only after the user
                        // agrees. An already confirmed one goes straight to printing.
                        if (transM.mTrans!!.is_confirm == 0) {
                            val builder = AlertDialog.Builder(this)
                            builder.setTitle("Confirmation")
                            builder.setMessage("Are you sure you want to confirm and print this transaction?")
                                .setCancelable(false)
                                .setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which ->
                                    onShowOptionPrint(dialog, which)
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
                            // The signature result returns as END_SIGNATURE_LIST_REQUEST, where
                            // the PDF is shown. If the setting no longer allows signing, nothing
                            // happens.
                            if (setM.checkSignatureSetting(this, transM.mTrans!!.trans_type)) {
                                val intent =
                                    Intent(this, SignatureListActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                this.startActivityForResult(
                                    intent,
                                    END_SIGNATURE_LIST_REQUEST
                                )
                                return@setItems
                            }

                        } else {
                            // Offline with item images enabled, the user is sent to Wi-Fi settings
                            // instead of getting a PDF.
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
                            // A transaction without a number is offered the option to generate one
                            // first. One that has a number goes straight to the PDF.
                            if (transM.mTrans!!.trans_no.isEmpty()) {
                                pdfOptionAlertDialog()
                            } else {
                                showPDFReport()
                            }
                        }
                    }
                }

                3 -> {
                    // Index 3 is View PDF only when the sign option was added. Otherwise it is
                    // Cancel Transaction or Discard.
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
                // Position 4 is the closing Cancel when no sign option was added
                4 -> if (typs[which] != "Cancel") cancelTransactionOrDiscard()
            }
        }
        builder.create().show()
    }


    //region Alert Dialog Option
    private fun onShowOptionSend(di: DialogInterface, i: Int) {
        // A positive coin value opens the totals screen, but the send below still runs right away
        // without waiting for its result.
        if (transM.mTrans!!.coin > 0) {
            val intent = Intent(this, CartTotalActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivityForResult(intent, END_CART_TOTAL_REQUEST)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
        generateTransNo()
        // Setting 28 gives the delivery date offset applied to the order
        val query = "WHERE company_id = ${db.compID} AND setting_id = 28"
        val delDate = db.getIntFromTable("value", "user_has_setting", query)
        if (delDate > 0) {
            transM.mTrans!!.delivery_date = MyUtils.getTodayDate(delDate)
            // The new delivery date is copied to every in-memory line and to the matching header
            // and detail rows, so the data sent matches what is stored.
            for (dtl in transM.mTransDtlList) {
                dtl.delivery_date = transM.mTrans!!.delivery_date
            }
            val valT = ContentValues()
            valT.put("delivery_date", transM.mTrans!!.delivery_date)
            db.updateTableRow("temp_trans", valT, "id = ?", transM.mTrans!!.id.toString())
            db.updateTableRow("temp_trans_dtl", valT, "trans_id = ?", transM.mTrans!!.id.toString())
            summaryCust!!.updateTransInfo()
        }
        // Sending runs last, after the number and the delivery date are set.
        performSendOrder()
    }

    private fun onShowOptionPrint(di: DialogInterface, i: Int) {
        // Confirming the header and first payment and opening the printer screen are all done in
        // prepareToPrintActivity.
        prepareToPrintActivity()
    }

    private fun onShowOptionWifi(di: DialogInterface, i: Int) {
        // Opens Wi-Fi settings only while the device is offline.
        if (!NetworkManager.isOnline(this)) {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
    }

    private fun onShowOptionCancel(di: DialogInterface, i: Int) {
        di.cancel()
    }

    private fun pdfOptionAlertDialog() {
        val myLabelList: ArrayList<String> = arrayListOf()
        myLabelList.add("Generate No. & View PDF")
        myLabelList.add("View PDF")
        myLabelList.add("Cancel")
        val myLabel: Array<String> = myLabelList.toTypedArray()
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("View PDF Option")
        // 0 numbers the transaction and then shows the PDF, 1 shows it without a number (written
        // as Draft.pdf), and 2 only closes the dialog.
        alertDialog.setItems(myLabel) { _, which ->
            when (which) {
                0 -> {
                    generateTransNo()
                    showPDFReport()
                }
                1 -> {
                    showPDFReport()
                }
            }
        }
        val dialog = alertDialog.create()
        dialog.show()
    }
    //endregion

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.cartlist_menu, menu)
        return true
    }

    internal fun broadcastIntent() {
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach receivers in apps that are
        // in the stopped state.
        Intent().also { intent ->
            intent.action = "com.thundersales.ReloadNotification"
            intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            sendBroadcast(intent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the "more" action is handled here. Every other item goes to the default handling.
        when (item.itemId) {
            R.id.action_more -> {
                showOptionAlertDialog()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // In add mode a confirmed or paid transaction cannot be left this way. Otherwise the
        // transaction and its lines are returned to the caller with RESULT_OK.
        if (!isEditMode) {
            if (transM.mTrans!!.is_confirm == 1 || isTransPaid) {
                val dialog = AlertDialog.Builder(this)
                dialog.setTitle("Confirmed Transaction")
                dialog.setMessage("You can't edit anymore due to this transaction has been confirmed.")
                        .setCancelable(false)
                        .setPositiveButton("Ok") { _, _ ->
                        }
                val alert = dialog.create()
                alert.show()
            } else {
                val intent = Intent()
                intent.putExtra("trans", transM.mTrans as Serializable?)
                intent.putExtra("transDtlList", transM.mTransDtlList as Serializable)
                setResult(RESULT_OK, intent)
                finish()
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                super.onBackPressed()
            }
        } else {
            // In edit mode the screen closes with no result data.
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            super.onBackPressed()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar Up arrow follows the same rules as the Back key.
        onBackPressed()
        return true
    }

    private fun onCancelTransactionDiscardNoOp(di: DialogInterface, i: Int) {
    }

    internal fun backToFirstActivity() {
        val intent = Intent(this@CartListingActivity, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses the MainActivity already in the task and closes every
        // activity above it, including this one. The EXIT extra is passed along to it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("EXIT", true)
        startActivityForResult(intent, 10001)
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    private fun prepareToPrintActivity() {
        // A number is generated if missing. The first time, the header and the first payment are
        // marked confirmed in memory and in the temp tables before printing.
        generateTransNo()
        if (transM.mTrans!!.is_confirm == 0) {
            transM.mTrans!!.is_confirm = 1
            val valTrans = ContentValues()
            valTrans.put("is_confirm", 1)
            db.updateTableRow("temp_trans", valTrans, "id = ?", transM.mTrans!!.id.toString())
            for (pay in transM.mPayList) {
                pay.is_confirm = 1
                val valPay = ContentValues()
                valPay.put("is_confirm", 1)
                db.updateTableRow("temp_payment", valPay, "id = ?", pay.id.toString())
                // Only the first payment is confirmed here
                break
            }
        }
        goToPrintActivity()
    }

    /**
     * The preview result returns as END_PREVIEW_REQUEST. If the transaction is confirmed by then,
     * the cart is locked.
     */
    private fun goToPrintActivity() {
        val intent: Intent
        intent = if (printerType == 0) {
            Intent(this, PrinterFourActivity::class.java)
        } else {
            Intent(this, PrinterThreeActivity::class.java)
        }
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("trans", transM.mTrans as Serializable?)
        intent.putExtra("transDtlList", transM.mTransDtlList as Serializable)
        intent.putExtra("payList", transM.mPayList as Serializable)
        intent.putExtra("isHistoryMode", false)
        startActivityForResult(intent, END_PREVIEW_REQUEST)
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    /**
     * Fragments are stored by position in a SparseArray, while titles are appended in call order.
     * Add them in position order so both stay aligned.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        var mFragments = SparseArray<Fragment>()
        var mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            // Returns null for a position that was never added. getCount equals the number of
            // stored fragments, so the pager asks only for stored ones.
            return mFragments[position]
        }

        override fun getCount(): Int {
            return mFragments.size()
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }

        fun addFrag(fragment: Fragment, title: String, position: Int) {
            // append assumes rising keys. Positions 0, 1 and 2 are added in that order in
            // setupFragment.
            mFragments.append(position, fragment)
            mFragmentTitleList.add(title)
        }

        fun updateTitle(title: String) {
            // Rewrites title 0, the cart tab, and makes the pager redraw its tab labels.
            if (mFragmentTitleList.isNotEmpty()) {
                mFragmentTitleList[0] = title
                notifyDataSetChanged()
            }
        }

        fun updatePayTitle(title: String) {
            // Writes title 2, so the payment tab must have been added. The empty check alone does
            // not ensure three titles exist.
            if (mFragmentTitleList.isNotEmpty()) {
                mFragmentTitleList[2] = title
                notifyDataSetChanged()
            }
        }
    }
}
