/*
 * Shows one customer's details from the order passed in by intent, and offers buttons to the
 * report screens the stored permissions allow. onCreate runs a fixed sequence. It binds the views,
 * reads the Trans and its detail list from the extras, fills the labels and loads report records
 * from the database. It then hides every report row, shows only those whose sub_module matches a
 * known name, and wires each button to open its report with the same Trans. The collection report
 * is the exception: it passes a link taken from the matching record's udf field instead of the
 * Trans.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.ReportHasModule
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.views.tab.report.aging.AgingReportActivity
import com.galletix.thundersales.views.tab.report.customreport.CustomReportActivity
import com.galletix.thundersales.views.tab.report.outstandingso.OutstandingSOActivity
import com.galletix.thundersales.views.tab.report.salescn.SalesCNActivity
import com.galletix.thundersales.views.tab.report.salesenquiry.SalesEnquiryActivity
import com.galletix.thundersales.views.tab.report.salesiv.SalesIVActivity
import android.content.Intent
import java.io.Serializable

class CustomerInfoActivity : AppCompatActivity() {

    private lateinit var db: DatabaseManager
    private lateinit var custNameTxtView: TextView
    private lateinit var custCodeTxtView: TextView
    private lateinit var locationTxtView: TextView
    private lateinit var transGroupTxtView: TextView
    private lateinit var cartTxtView: TextView
    private lateinit var salesEnqBtn: Button
    private lateinit var agingBtn: Button
    private lateinit var salesIVBtn: Button
    private lateinit var outstandingSOBtn: Button
    private lateinit var cnBtn: Button
    private lateinit var collectionBtn: Button
    private lateinit var salesEnquiryLY: LinearLayout
    private lateinit var agingLY: LinearLayout
    private lateinit var salesInvoiceLY: LinearLayout
    private lateinit var outstandingSOLY: LinearLayout
    private lateinit var cnLY: LinearLayout
    private lateinit var collectionLY: LinearLayout

    /**
     * Set only from the "trans" extra; it stays null when the intent has no extras, and the later
     * `!!` reads then throw.
     */
    private var trans: Trans? = null
    /**
     * Only its size is used, for the cart label, so an empty list shows "0 Item(s) in shopping
     * cart".
     */
    private var transDtlList: ArrayList<TransDtl> = ArrayList()
    /**
     * Filled once in initData and read once by setupView to decide which report rows appear.
     */
    private var reportList: ArrayList<ReportHasModule> = ArrayList()
    /**
     * Stays empty unless a "Collection Report" record is found; while empty, the collection button
     * does nothing.
     */
    private var collectionURL: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_info)
        title = " Customer"
        // Order matters: views must be bound before initData writes to them, and reportList must
        // be loaded before setupView reads it.
        initObject()
        initView()
        initData()
        setupView()
        setupOnClickListener()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
    }

    private fun initView() {
        custNameTxtView = findViewById(R.id.custNameTxtView)
        custCodeTxtView = findViewById(R.id.custCodeTxtView)
        locationTxtView = findViewById(R.id.locationTxtView)
        transGroupTxtView = findViewById(R.id.transGroupTxtView)
        cartTxtView = findViewById(R.id.cartTxtView)
        salesEnqBtn = findViewById(R.id.salesEnqBtn)
        agingBtn = findViewById(R.id.agingBtn)
        salesIVBtn = findViewById(R.id.salesIVBtn)
        outstandingSOBtn = findViewById(R.id.outstandingSOBtn)
        cnBtn = findViewById(R.id.cnBtn)
        collectionBtn = findViewById(R.id.collectionBtn)
        salesEnquiryLY = findViewById(R.id.salesEnquiryLY)
        agingLY = findViewById(R.id.agingLY)
        salesInvoiceLY = findViewById(R.id.salesInvoiceLY)
        outstandingSOLY = findViewById(R.id.outstandingSOLY)
        cnLY = findViewById(R.id.cnLY)
        collectionLY = findViewById(R.id.collectionLY)
    }

    private fun initData() {
        var extras = intent.extras
        if(extras != null) {
            // When extras exist, both keys must be present with these types or the casts throw.
            trans = extras.get("trans") as Trans
            transDtlList = extras.get("transDtl") as ArrayList<TransDtl>
        }

        custNameTxtView.text = trans!!.cust_name
        // The second name is appended only when non-empty, so "ABC" and "XYZ" display as "ABC
        // (XYZ)", while "ABC" and "" display as "ABC".
        if(trans!!.cust_name2.length > 0) {
            custNameTxtView.text = trans!!.cust_name + " (" + trans!!.cust_name2 + ")"
        }
        custCodeTxtView.text = trans!!.cust_code
        locationTxtView.text = trans!!.location
        transGroupTxtView.text = trans!!.trans_group
        // For example, three detail rows give "3 Item(s) in shopping cart".
        cartTxtView.text = transDtlList.size.toString() + " Item(s) in shopping cart"

        // Returns the report records this device may show; only their sub_module and udf fields
        // are read here.
        reportList = db.getSomeReportHasModule()
    }

    private fun setupView() {
        // Every row starts hidden, so a report with no matching record stays out of view.
        salesEnquiryLY.visibility = View.GONE
        agingLY.visibility = View.GONE
        salesInvoiceLY.visibility = View.GONE
        outstandingSOLY.visibility = View.GONE
        cnLY.visibility = View.GONE
        collectionLY.visibility = View.GONE

        for(module in reportList) {
            // Matching is exact and case-sensitive; unknown names are ignored. Duplicate records
            // are harmless, except that for "Collection Report" the last one's udf wins.
            when(module.sub_module) {
                "Sales Enquiry" -> salesEnquiryLY.visibility = View.VISIBLE
                "Aging" -> agingLY.visibility = View.VISIBLE
                "Sales Invoice Report" -> salesInvoiceLY.visibility = View.VISIBLE
                "Outstanding SO Report" -> outstandingSOLY.visibility = View.VISIBLE
                "Credit Note Report" -> cnLY.visibility = View.VISIBLE
                "Collection Report" -> {
                    collectionLY.visibility = View.VISIBLE
                    collectionURL = module.udf
                }
            }
        }
    }

    private fun setupOnClickListener() {
        salesEnqBtn.setOnClickListener {
            val intent = Intent(this, SalesEnquiryActivity::class.java)
            // SINGLE_TOP reuses the report screen if it is already at the top of the task instead
            // of stacking a second copy.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Casting to Serializable selects the Serializable putExtra overload for the Trans
            // object.
            intent.putExtra("trans", trans as Serializable?)
            startActivity(intent)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        agingBtn.setOnClickListener {
            val intent = Intent(this, AgingReportActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans", trans as Serializable?)
            startActivity(intent)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        salesIVBtn.setOnClickListener {
            val intent = Intent(this, SalesIVActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans", trans as Serializable?)
            startActivity(intent)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        outstandingSOBtn.setOnClickListener {
            val intent = Intent(this, OutstandingSOActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans", trans as Serializable?)
            startActivity(intent)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        cnBtn.setOnClickListener {
            val intent = Intent(this, SalesCNActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans", trans as Serializable?)
            startActivity(intent)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        collectionBtn.setOnClickListener {
            // This guard keeps the button inert when no collection link was loaded.
            if(collectionURL.length > 0) {
                val intent = Intent(this, CustomReportActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                // The link goes to the generic custom report screen under "udfLink" instead of the
                // Trans.
                intent.putExtra("udfLink", collectionURL)
                startActivity(intent)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        }
    }

    override fun onBackPressed() {
        // Finishes this screen explicitly before the default back handling runs.
        this@CustomerInfoActivity.finish()
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow takes the same path as the back button, and returning true marks it
        // handled.
        onBackPressed()
        return true
    }
}
