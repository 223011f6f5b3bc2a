package com.galletix.thundersales.views.tab.order.summary

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PriceRule
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.ConfigureManager
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager

class CartListingActivity : AppCompatActivity(), SummaryPayFragment.OnFragmentInteractionListener {

    internal var isFromHome = false
    private var isEditMode = false
    private var isLoading = false
    var imgPathURL = ""
    private var isOpenPDF = false
    var isTransPaid = false
    var isShowPackageHdr = true
    var isShowPackageDtl = false
    var isShowRemark1 = true
    private var isPriceRule = false
    private var isFOCType = true
    private var printerType = 0
    private var cartItemLimit = 0
    private var stkList = ArrayList<Stock>()
    internal var compInfoList = ArrayList<CompanyInfo>()
    internal var priceRuleList = ArrayList<PriceRule>()
    private var pagerAdapter: ViewPagerAdapter? = null

    // obj
    internal lateinit var db: DatabaseManager
    internal lateinit var transM: TransManager
    internal lateinit var confM: ConfigureManager
    internal lateinit var apiM: APIManager
    private lateinit var setM: SettingManager
    private lateinit var pdfM: PDFManager
    private lateinit var stk: Stock

    // view
    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var totalAmtBtn: Button
    private lateinit var transRemark1Txt: TextView
    internal var summaryDtl: SummaryDtlFragment? = null
    private var summaryCust: SummaryCustFragment? = null
    private var summaryPay: SummaryPayFragment? = null
    private lateinit var saveFloatBtn: FloatingActionButton
    private lateinit var remarkBarLL: LinearLayout
    private lateinit var remarkBtn: Button
    private lateinit var previewBtn: Button

    private lateinit var addMoreBtn: Button
    private lateinit var myWebView: WebView

    // print
    private lateinit var pdfProgress: ProgressDialog

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart_listing)
        title = "Summary"

        // initObject runs before everything else because onRestoreInstanceState later writes into
        // transM.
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
     * Android calls this after onStart, so only after onCreate, and only with a saved bundle. The
     * values here replace whatever onCreate loaded. transM must already be set up by then.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // restore data saved in onSaveInstanceState()
        isFromHome = savedInstanceState.getBoolean("isFromHome")
        isEditMode = savedInstanceState.getBoolean("isEditMode")
        // The non-null assertion holds only because onSaveInstanceState always writes this key
        // from a non-null String.
        imgPathURL = savedInstanceState.getString("imgPathURL")!!
        isLoading = savedInstanceState.getBoolean("isLoading")
        isOpenPDF = savedInstanceState.getBoolean("isOpenPDF")
        // These casts are non-null, so mTrans and mCompInfo must be non-null when the state is
        // saved. Otherwise the restore throws.
        transM.mTrans = savedInstanceState.getSerializable("trans") as Trans
        transM.mTransDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
        transM.mPayList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
        compInfoList = savedInstanceState.getSerializable("compInfoList") as ArrayList<CompanyInfo>
        transM.mCompInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo

        summaryDtl = supportFragmentManager.getFragment(savedInstanceState, "summaryDtl") as SummaryDtlFragment
        summaryCust = supportFragmentManager.getFragment(savedInstanceState, "summaryCust") as SummaryCustFragment
        // This condition must stay identical to the one in onSaveInstanceState. If summaryPay was
        // not saved, the cast fails on the missing fragment.
        if (transM.mTrans!!.trans_type == 3 || transM.mTrans!!.trans_type == 4) {
            summaryPay = supportFragmentManager.getFragment(savedInstanceState, "summaryPay") as SummaryPayFragment
        }
    }

    // invoked when the activity may be temporarily destroyed, save the instance state here
    override fun onSaveInstanceState(outState: Bundle) {
        // super runs first so the view hierarchy and fragment manager state go into the bundle
        // before the fields below.
        super.onSaveInstanceState(outState)

        outState.putBoolean("isFromHome", isFromHome)
        outState.putBoolean("isEditMode", isEditMode)
        outState.putString("imgPathURL", imgPathURL)
        outState.putBoolean("isLoading", isLoading)
        outState.putBoolean("isOpenPDF", isOpenPDF)
        // mTrans must be non-null here, because its trans_type is read with a non-null assertion
        // below.
        outState.putSerializable("trans", transM.mTrans)
        outState.putSerializable("transDtlList", transM.mTransDtlList)
        outState.putSerializable("payList", transM.mPayList)
        outState.putSerializable("compInfoList", compInfoList)
        outState.putSerializable("compInfo", transM.mCompInfo)

        // putFragment requires each fragment to be currently added to supportFragmentManager. Both
        // summaryDtl and summaryCust must be non-null here, or the cast throws.
        supportFragmentManager.putFragment(outState,"summaryDtl", summaryDtl as Fragment)
        supportFragmentManager.putFragment(outState,"summaryCust", summaryCust as Fragment)
        // The payment fragment is saved only for trans_type 3 or 4. This must match the restore
        // condition.
        if (transM.mTrans!!.trans_type == 3 || transM.mTrans!!.trans_type == 4) {
            supportFragmentManager.putFragment(outState,"summaryPay", summaryPay as Fragment)
        }
    }

    override fun onFragmentInteraction(uri: Uri) {
        TODO("not implemented")
    }

    override fun updateActivityUI(uri: Uri) {
        TODO("not implemented")
    }
}
