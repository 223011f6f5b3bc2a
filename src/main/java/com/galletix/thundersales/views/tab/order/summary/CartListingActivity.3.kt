package com.galletix.thundersales.views.tab.order.summary

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.ConfigureManager
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.tab.setting.configuration.getShowRemark1Key

/**
 * Cart summary screen with tabbed pages for the cart details and "More", plus a payment page that
 * is restored only for trans types 3 and 4.
 */
class CartListingActivity : AppCompatActivity(), SummaryPayFragment.OnFragmentInteractionListener {

    lateinit var db: DatabaseManager
    lateinit var transM: TransManager
    lateinit var apiM: APIManager
    private lateinit var setM: SettingManager
    private lateinit var pdfM: PDFManager
    lateinit var confM: ConfigureManager

    private lateinit var viewPager:ViewPager
    private lateinit var tabLayout:TabLayout
    private lateinit var pagerAdapter:ViewPagerAdapter

    var compInfoList = ArrayList<CompanyInfo>()

    var summaryDtl:SummaryDtlFragment? = null
    private var summaryCust:SummaryCustFragment? = null
    private var summaryPay:SummaryPayFragment? = null

    private lateinit var remarkBtn:Button
    private lateinit var previewBtn:Button
    private lateinit var addMoreBtn:Button
    private lateinit var totalAmtBtn:Button
    private lateinit var saveFloatBtn:FloatingActionButton
    private lateinit var remarkBarLL:LinearLayout
    private lateinit var transRemark1Txt:TextView

    private lateinit var myWebView:WebView
    private lateinit var pdfProgress:ProgressDialog

    var isFromHome:Boolean = false
    private var isOpenPDF:Boolean = false
    private var isEditMode:Boolean = false
    private var isShowPackageHdr:Boolean = true
    private var isShowPackageDtl:Boolean = false
    private var isShowRemark1:Boolean = true
    private var isLoading:Boolean = false
    private var printerType:Int = 0
    private var imgPathURL:String = ""

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        transM = TransManager.getInstance(this)
        apiM = APIManager(this)
        pdfM = PDFManager.getInstance(this)
        confM = ConfigureManager(this)
        setM = SettingManager.getInstance(this)
    }

    private fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            isFromHome = savedInstanceState.getBoolean("isFromHome")
            isEditMode = savedInstanceState.getBoolean("isEditMode")
            imgPathURL = savedInstanceState.getString("imgPathURL")!!
            isLoading = savedInstanceState.getBoolean("isLoading")
            isOpenPDF = savedInstanceState.getBoolean("isOpenPDF")

            // Restored data is written back into the shared TransManager, so its lists are
            // repopulated after the activity is recreated.
            transM.mTrans = savedInstanceState.getSerializable("trans") as Trans
            transM.mTransDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
            transM.mPayList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>

            compInfoList = savedInstanceState.getSerializable("compInfoList") as ArrayList<CompanyInfo>
            transM.mCompInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo
        } else {
            val intent = intent
            this.isFromHome = intent.getBooleanExtra("isFromHome", false)
            this.isEditMode = intent.getBooleanExtra("isEditMode", false)
            if (intent.hasExtra("trans")) {
                val bundle = intent.extras
                transM.mTrans = bundle!!.get("trans") as Trans
            }
        }

        val dbName = "MyPref"
        val sharedPreferences = this.getSharedPreferences(dbName, Context.MODE_PRIVATE)
        // This always replaces the value restored from the saved state, so the preference is what
        // ends up being used.
        imgPathURL = sharedPreferences.getString("imageURL", "")!!

        printerType = sharedPreferences.getInt("newPrinterType", 0)
        isShowPackageHdr = sharedPreferences.getBoolean("showPackagerHeaderSetting", true)
        isShowPackageDtl = sharedPreferences.getBoolean("showPackagerDetailSetting", false)
        isShowRemark1 = sharedPreferences.getBoolean(getShowRemark1Key(), true)

        // Both branches above must have set transM.mTrans, or this throws. This means a fresh
        // start needs a "trans" extra unless TransManager already holds one.
        setM.setTransType(transM.mTrans!!.trans_type)
        setM.getUserSettingList()
    }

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
        // With a limit of 2, all three pages stay alive, so fragment state is not lost when
        // switching tabs.
        viewPager.offscreenPageLimit = 2

        // Fragments must be added before setupWithViewPager, because the tabs are built from the
        // adapter's pages and titles.
        setupFragment(savedInstanceState)
        tabLayout.setupWithViewPager(viewPager)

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
        // Skipping the cache makes a regenerated file with the same URL load fresh rather than
        // from a stale copy.
        myWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        myWebView.webViewClient = object: WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // openPDFFile runs only while isOpenPDF is false. The flag is saved and restored,
                // so a recreated activity keeps the same value.
                if(!isOpenPDF) {
                    openPDFFile()
                }
            }
            // Returning true stops every navigation, so the WebView stays on the page loaded into
            // it.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        }

        pdfProgress =  ProgressDialog(this)
        // The dialog cannot be dismissed by the back key or by an outside touch, so it stays up
        // until the code closes it.
        pdfProgress.setCancelable(false)
        pdfProgress.setCanceledOnTouchOutside(false)
    }

    private fun setupFragment(savedInstanceState: Bundle?) {
        // The title is fixed at setup. For example, a cart count of 3 gives "Cart (3)".
        val total = "Cart (" + getCartCount().toString() + ")"
        if (savedInstanceState == null) {
            summaryDtl = SummaryDtlFragment.newInstance()
            pagerAdapter.addFrag(summaryDtl!!, total, 0)

            summaryCust = SummaryCustFragment.newInstance()
            pagerAdapter.addFrag(summaryCust!!, "More", 1)

            setupPayFragment(true)
        } else {
            // On recreation, the FragmentManager already holds these fragments, so the existing
            // instances are fetched by key instead of creating duplicates.
            summaryDtl = supportFragmentManager.getFragment(savedInstanceState, "summaryDtl") as SummaryDtlFragment
            summaryCust = supportFragmentManager.getFragment(savedInstanceState, "summaryCust") as SummaryCustFragment
            // Only trans types 3 and 4 look up a saved payment fragment. For any other type,
            // summaryPay stays null here.
            if(transM.mTrans!!.trans_type==3) {
                summaryPay = supportFragmentManager.getFragment(savedInstanceState, "summaryPay") as SummaryPayFragment
            } else if(transM.mTrans!!.trans_type==4) {
                summaryPay = supportFragmentManager.getFragment(savedInstanceState, "summaryPay") as SummaryPayFragment
            }

            pagerAdapter.addFrag(summaryDtl!!, total, 0)
            pagerAdapter.addFrag(summaryCust!!, "More", 1)
            setupPayFragment(false)
        }
        pagerAdapter.notifyDataSetChanged()
    }
}
