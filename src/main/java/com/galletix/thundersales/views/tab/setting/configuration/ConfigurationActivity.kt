/*
 * Shows the app's settings screen and keeps its controls tied to one SharedPreferences file. On
 * open, stored values (or per-key defaults) are read into switches and labels, and each later
 * toggle or dialog choice is written straight back through a single shared editor. onCreate runs
 * its setup steps in a fixed order: views are looked up before they are filled, and filled before
 * listeners are attached, so the initial values are not echoed back as user changes. Some changes
 * also send a reload broadcast, either for the dashboard or for the order list, so other screens
 * can pick up the new setting. The preference key names are top-level strings below the class so
 * other code can read the same entries.
 */
package com.galletix.thundersales.views.tab.setting.configuration

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.views.tab.mCurrency
import java.util.Calendar
import java.util.Date

/**
 * Each switch mirrors one boolean key and each picker row one int or string key, except that the
 * package switches may also write the header key.
 */
class ConfigurationActivity : AppCompatActivity() {

    /**
     * Set in initObject and read only by showMultiSelectionDialog, which takes the transaction
     * type list from it.
     */
    private lateinit var db: DatabaseManager

    private lateinit var switchSalesAmount: Switch
    private lateinit var switchTransRemark: Switch
    private lateinit var switchTransSendStatus: Switch
    private lateinit var switchCustStatus: Switch
    private lateinit var switchItemDesc2: Switch
    private lateinit var switchItemCost: Switch
    private lateinit var switchItemRmk1: Switch
    private lateinit var switchItemRmk2: Switch
    private lateinit var switchItemSoldQty: Switch
    /**
     * Row that opens the year filter picker; the TextView below shows the label of the stored
     * choice.
     */
    private lateinit var soldQtyFilterLinearLayout: LinearLayout
    private lateinit var soldQtyFilterTxtView: TextView
    private lateinit var switchPackHdr: Switch
    private lateinit var switchPackDtl: Switch
    private lateinit var switchNotifCustInfo: Switch
    private lateinit var switchNotifLog: Switch
    private lateinit var switchSearchItemCode: Switch
    private lateinit var switchAutoOpenScanner: Switch

    // PDF
    private lateinit var pdfTempleteLinearLayout: LinearLayout
    private lateinit var pdfTempleteTxtView: TextView
    private lateinit var switchSetSOTitlePDF: Switch
    private lateinit var switchShowItemCostPDF: Switch
    private lateinit var switchShowItemCodePDF: Switch
    private lateinit var switchShowItemImgPDF: Switch
    private lateinit var switchShowRemark1PDF: Switch
    private lateinit var switchShowDescription2PDF: Switch
    private lateinit var switchDesc1ToStockCodePDF: Switch
    private lateinit var switchShowPricePDF: Switch
    private lateinit var switchShowBarcodePDF: Switch
    private lateinit var pdfSignFormatLinearLayout: LinearLayout
    private lateinit var pdfSignFormatTxtView: TextView
    private lateinit var pdfSignFieldLinearLayout: LinearLayout
    private lateinit var currencyLinearLayout: LinearLayout
    private lateinit var currencyTxtView: TextView

    /**
     * True when the launching intent passed isFromCust; onBackPressed then reports RESULT_OK to
     * the caller.
     */
    var isFromCust = false

    /**
     * The order matters: initView must run before setupView, and setupView before
     * setupOnClickListener, because changing isChecked on a switch that already has a listener
     * fires it, which would rewrite the preference and possibly send a reload broadcast on every
     * open.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration)
        setTitle("Configuration")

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
        switchSalesAmount = findViewById(R.id.switchSalesAmount)
        switchTransRemark = findViewById(R.id.switchTransRemark)
        switchTransSendStatus = findViewById(R.id.switchTransSendStatus)
        switchCustStatus = findViewById(R.id.switchCustStatus)
        switchItemCost = findViewById(R.id.switchItemCost)
        switchItemRmk1 = findViewById(R.id.switchItemRmk1)
        switchItemRmk2 = findViewById(R.id.switchItemRmk2)
        switchItemDesc2 = findViewById(R.id.switchItemDesc2)
        switchItemSoldQty = findViewById(R.id.switchItemSoldQty)
        soldQtyFilterLinearLayout = findViewById(R.id.soldQtyFilterLinearLayout)
        soldQtyFilterTxtView = findViewById(R.id.soldQtyFilterTxtView)
        switchPackHdr = findViewById(R.id.switchPackHdr)
        switchPackDtl = findViewById(R.id.switchPackDtl)
        switchNotifLog = findViewById(R.id.switchNotifLog)
        switchNotifCustInfo = findViewById(R.id.switchNotifCustInfo)
        switchSearchItemCode = findViewById(R.id.switchSearchItemCode)
        switchAutoOpenScanner = findViewById(R.id.switchAutoOpenScanner)

        pdfTempleteLinearLayout = findViewById(R.id.pdfTempleteLinearLayout)
        pdfTempleteTxtView = findViewById(R.id.pdfTempleteTxtView)
        switchSetSOTitlePDF = findViewById(R.id.switchSetSOTitlePDF)
        switchShowItemCostPDF = findViewById(R.id.switchItemCostPDF)
        switchShowItemCodePDF = findViewById(R.id.switchShowItemCodePDF)
        switchShowItemImgPDF = findViewById(R.id.switchShowItemImgPDF)
        switchShowRemark1PDF = findViewById(R.id.switchShowRemark1PDF)
        switchShowDescription2PDF = findViewById(R.id.switchShowDescription2PDF)
        switchDesc1ToStockCodePDF = findViewById(R.id.switchDesc1ToStockCodePDF)
        switchShowPricePDF = findViewById(R.id.switchShowPricePDF)
        switchShowBarcodePDF = findViewById(R.id.switchShowBarcodePDF)

        pdfSignFormatTxtView = findViewById(R.id.pdfSignFormatTxtView)
        pdfSignFormatLinearLayout = findViewById(R.id.pdfSignFormatLinearLayout)
        pdfSignFieldLinearLayout = findViewById(R.id.pdfSignFieldLinearLayout)
        currencyLinearLayout = findViewById(R.id.currencyLinearLayout)
        currencyTxtView = findViewById(R.id.currencyTxtView)
    }

    /**
     * Reads the optional flag from the launching intent; with no extra the field keeps its false
     * value.
     */
    private fun initData() {
        val bundle: Intent = intent
        if (bundle.hasExtra("isFromCust")) isFromCust = bundle.getBooleanExtra("isFromCust", false)
    }

    /**
     * Copies stored values into the controls, using a per-key default when a key was never
     * written, e.g. a fresh install shows sales amount on and item cost off.
     */
    @SuppressLint("SetTextI18n")
    private fun setupView() {
        val pref = getSharedPreferences(myPrefKey, Context.MODE_PRIVATE)

        val isShowSalesAmount = pref.getBoolean(showSalesAmountKey, true)
        val isShowTransRemark = pref.getBoolean(showTransRemarkKey, false)
        val isShowTransStatus = pref.getBoolean(showTransSentStatusScreenKey, true)
        val isShowCustStatus = pref.getBoolean(showCustStatusKey, false)
        val isShowItemCostKey = pref.getBoolean(showCostKey, false)
        val isShowRemark1Key = pref.getBoolean(showRemark1Key, true)
        val isShowRemark2Key = pref.getBoolean(showRemark2Key, true)
        val isShowDesc2Key = pref.getBoolean(showDesc2Key, true)
        val isShowSoldQty = pref.getBoolean(showSoldQtyKey, false)
        // Stored as an index into soldQtyFilterList; the default 1 selects "Last Year" until the
        // user picks otherwise.
        val soldQtyFilterData = pref.getInt(soldQtyFilter, 1)
        val isShowItemHeader = pref.getBoolean(showPackageHdrKey, true)
        val isShowItemDetail = pref.getBoolean(showPackageDtlKey, false)
        val isSaveNotifLogKey = pref.getBoolean(saveNotifLogkey, true)
        val isShowNotifCustInfoKey = pref.getBoolean(showNotifCustInfokey, false)
        val isSearchItemCodeKey = pref.getBoolean(searchItemCodeKey, false)
        val isSearchAutoOpenScannerKey = pref.getBoolean(searchAutoOpenScannerKey, false)

        // Index into pdfTempleteList, so 0 shows "Template 1"; the sign format value read below is
        // likewise an index into pdfSignFormatList.
        val pdfTempleteKey = pref.getInt(pdfTemplete, 0)
        val setPdfSetSOTitleKey = pref.getBoolean(pdfSetSOTitleKey, false)
        val setPdfShowItemCostKey = pref.getBoolean(pdfShowItemCostKey, false)
        val setPdfShowItemCodeKey = pref.getBoolean(pdfShowItemCodeKey, false)
        val setPdfShowItemImgKey = pref.getBoolean(pdfShowItemImgKey, false)
        val setPdfShowDescription2Key = pref.getBoolean(pdfShowDescription2Key, false)
        val setPdfShowPrice = pref.getBoolean(pdfShowPrice, false)
        val setPdfShowBarcode = pref.getBoolean(pdfShowBarcode, false)
        val setPdfShowRemark1Key = pref.getBoolean(pdfShowRemark1Key, false)
        val setPdfDesc1ToStockCode = pref.getBoolean(pdfDesc1ToStockCode, false)
        val pdfDOSignFormat = pref.getInt(pdfDOSignFormat, 0)
        // Falls back to "RM" when no currency was saved; the label shows the stored code as it is.
        val currency = pref.getString(currencyKey, "RM")

        switchSalesAmount.isChecked = isShowSalesAmount
        switchTransRemark.isChecked = isShowTransRemark
        switchTransSendStatus.isChecked = isShowTransStatus
        switchCustStatus.isChecked = isShowCustStatus
        switchItemDesc2.isChecked = isShowDesc2Key
        switchItemCost.isChecked = isShowItemCostKey
        switchItemRmk1.isChecked = isShowRemark1Key
        switchItemRmk2.isChecked = isShowRemark2Key
        switchItemSoldQty.isChecked = isShowSoldQty
        // The label shows only the bare filter name; the year suffix appears only in the picker
        // dialog.
        soldQtyFilterTxtView.text = soldQtyFilterList[soldQtyFilterData]
        switchPackHdr.isChecked = isShowItemHeader
        switchPackDtl.isChecked = isShowItemDetail
        switchNotifLog.isChecked = isSaveNotifLogKey
        switchNotifCustInfo.isChecked = isShowNotifCustInfoKey
        switchSearchItemCode.isChecked = isSearchItemCodeKey
        switchAutoOpenScanner.isChecked = isSearchAutoOpenScannerKey
        pdfTempleteTxtView.text = pdfTempleteList[pdfTempleteKey]
        switchSetSOTitlePDF.isChecked = setPdfSetSOTitleKey
        switchShowItemCostPDF.isChecked = setPdfShowItemCostKey
        switchShowItemCodePDF.isChecked = setPdfShowItemCodeKey
        switchShowItemImgPDF.isChecked = setPdfShowItemImgKey
        switchShowRemark1PDF.isChecked = setPdfShowRemark1Key
        switchShowDescription2PDF.isChecked = setPdfShowDescription2Key
        switchDesc1ToStockCodePDF.isChecked = setPdfDesc1ToStockCode
        switchShowPricePDF.isChecked = setPdfShowPrice
        switchShowBarcodePDF.isChecked = setPdfShowBarcode
        pdfSignFormatTxtView.text = pdfSignFormatList[pdfDOSignFormat]
        currencyTxtView.text = currency
    }

    /**
     * Attaches handlers that persist each change at once. One editor is created here and captured
     * by every handler, and each handler calls apply itself, so a value is saved without waiting
     * for the screen to close.
     */
    @SuppressLint("SetTextI18n")
    private fun setupOnClickListener() {
        // Opens the file by the literal name "MyPref", the same string myPrefKey holds, so the
        // reads in setupView and the writes here reach one file as long as myPrefKey is not
        // reassigned.
        val pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val editor = pref.edit()

        // Sales amount, customer status and currency changes ask for a dashboard reload (false),
        // while transaction remark, sent status and notification customer info ask for an orders
        // reload (true).
        switchSalesAmount.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(showSalesAmountKey, isChecked)
            editor.apply()

            sendBroadcastIntent(false)
        }

        switchTransRemark.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(showTransRemarkKey, isChecked)
            editor.apply()

            sendBroadcastIntent(true)
        }

        switchTransSendStatus.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(showTransSentStatusScreenKey, isChecked)
            editor.apply()

            sendBroadcastIntent(true)
        }

        switchCustStatus.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(showCustStatusKey, isChecked)
            editor.apply()

            sendBroadcastIntent(false)
        }

        // Item-level display switches only persist their value; no broadcast is sent for them.
        switchItemCost.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(showCostKey, isChecked)
            editor.apply()
        }

        switchItemRmk1.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(showRemark1Key, isChecked)
            editor.apply()
        }

        switchItemRmk2.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(showRemark2Key, isChecked)
            editor.apply()
        }

        switchItemDesc2.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(showDesc2Key, isChecked)
            editor.apply()
        }

        switchItemSoldQty.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(showSoldQtyKey, isChecked)
            editor.apply()
        }

        // Builds the year filter picker each time it opens, so the year suffixes follow the
        // current date.
        soldQtyFilterLinearLayout.setOnClickListener {
            val date = Date()
            val cal = Calendar.getInstance()
            cal.time = date
            val lastDayOfMonth = cal.getActualMaximum(Calendar.DATE)
            cal.set(Calendar.DAY_OF_MONTH, lastDayOfMonth)
            // Year of today's date; moving the day to the month's last day stays within the same
            // month, so it does not change this value.
            val dynTitle = cal[Calendar.YEAR]
            val tempList: ArrayList<String> = ArrayList()
            var index = 0
            for (i in soldQtyFilterList) {
                // index is compared before it increments, so the first filter gets the current
                // year and the second the year before, e.g. year Y gives "This Year (Y)" and "Last
                // Year (Y-1)"; entries past the second are not added.
                when(index++) {
                    0-> {
                        tempList.add("$i ($dynTitle)")
                    }
                    1-> {
                        tempList.add("$i (${dynTitle.minus(1)})")
                    }
                }
            }
            // Cancel is appended last, so for the real options the dialog position equals the
            // soldQtyFilterList index that gets stored.
            tempList.add("Cancel")
            val tempArray = arrayOfNulls<CharSequence>(tempList.size)
            tempList.toArray(tempArray)
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Select Filter Year")
            builder.setItems(tempArray) { _, which ->
                val selectedText = tempList[which]
                // Cancel is recognised by its text; nothing is saved and the label is left
                // unchanged.
                if (selectedText != "Cancel") {
                    editor.putInt(soldQtyFilter, which)
                    editor.apply()

                    soldQtyFilterTxtView.text = soldQtyFilterList[which]
                }
            }
            val mDialog = builder.create()
            mDialog.show()
        }

        // Together, the header and detail switches keep at least one of the two package views on:
        // if both end up off, the header is forced back on.
        switchPackHdr.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(showPackageHdrKey, isChecked)

            // Setting switchPackHdr.isChecked here fires this same listener again with true; that
            // second pass writes true and finds the condition false, so the recursion stops after
            // one level.
            if (!switchPackHdr.isChecked && !switchPackDtl.isChecked) {
                switchPackHdr.isChecked = true
                editor.putBoolean(showPackageHdrKey, switchPackHdr.isChecked)
            }
            editor.apply()
        }

        switchPackDtl.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(showPackageDtlKey, isChecked)

            // Unchecking detail while the header is already off re-checks the header, which also
            // runs the header listener and saves its key, so both stored keys agree with the
            // switches.
            if (!switchPackHdr.isChecked && !switchPackDtl.isChecked) {
                switchPackHdr.isChecked = true
                editor.putBoolean(showPackageHdrKey, switchPackHdr.isChecked)
            }
            editor.apply()
        }

        switchNotifLog.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(saveNotifLogkey, isChecked)
            editor.apply()
        }

        switchNotifCustInfo.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(showNotifCustInfokey, isChecked)
            editor.apply()

            sendBroadcastIntent(true)
        }

        switchSearchItemCode.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(searchItemCodeKey, isChecked)
            editor.apply()
        }

        switchAutoOpenScanner.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(searchAutoOpenScannerKey, isChecked)
            editor.apply()
        }

        switchSetSOTitlePDF.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(pdfSetSOTitleKey, isChecked)
            editor.apply()
        }

        switchShowItemCostPDF.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(pdfShowItemCostKey, isChecked)
            editor.apply()
        }

        switchShowItemCodePDF.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(pdfShowItemCodeKey, isChecked)
            editor.apply()
        }

        switchShowItemImgPDF.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(pdfShowItemImgKey, isChecked)
            editor.apply()
        }

        switchShowDescription2PDF.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(pdfShowDescription2Key, isChecked)
            editor.apply()
        }

        switchShowRemark1PDF.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(pdfShowRemark1Key, isChecked)
            editor.apply()
        }

        switchDesc1ToStockCodePDF.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(pdfDesc1ToStockCode, isChecked)
            editor.apply()
        }

        switchShowPricePDF.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(pdfShowPrice, isChecked)
            editor.apply()
        }

        switchShowBarcodePDF.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean(pdfShowBarcode, isChecked)
            editor.apply()
        }

        // Offers two of the three labels in pdfTempleteList; choosing position 0 or 1 stores that
        // index, which setupView maps back to the same label.
        pdfTempleteLinearLayout.setOnClickListener {
            val tempList: ArrayList<String> = ArrayList()
            tempList.add("Template 1")
            tempList.add("Template 2")
            tempList.add("Cancel")
            val tempArray = arrayOfNulls<CharSequence>(tempList.size)
            tempList.toArray(tempArray)
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Select a PDF Template")
            builder.setItems(tempArray) { _, which ->
                val selectedText = tempList[which]
                if (selectedText != "Cancel") {
                    editor.putInt(pdfTemplete, which)
                    editor.apply()

                    pdfTempleteTxtView.text = pdfTempleteList[which]
                }
            }
            val mDialog = builder.create()
            mDialog.show()
        }

        // Stores the chosen position as the sign format index, matching the order of
        // pdfSignFormatList.
        pdfSignFormatLinearLayout.setOnClickListener {
            val tempList: ArrayList<String> = ArrayList()
            tempList.add("Format 1")
            tempList.add("Format 2")
            tempList.add("Cancel")
            val tempArray = arrayOfNulls<CharSequence>(tempList.size)
            tempList.toArray(tempArray)
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Select a Signature Format")
            builder.setItems(tempArray) { _, which ->
                val selectedText = tempList[which]
                if (selectedText != "Cancel") {
                    editor.putInt(pdfDOSignFormat, which)
                    editor.apply()

                    pdfSignFormatTxtView.text = pdfSignFormatList[which]
                }
            }
            val mDialog = builder.create()
            mDialog.show()
        }

        // Lets the user choose which transaction types get a signature field in the PDF.
        pdfSignFieldLinearLayout.setOnClickListener {
            showMultiSelectionDialog()
        }

        currencyLinearLayout.setOnClickListener {
            val tempList: ArrayList<String> = ArrayList()
            tempList.add("RM")
            tempList.add("SGD")
            tempList.add("Cancel")
            val tempArray = arrayOfNulls<CharSequence>(tempList.size)
            tempList.toArray(tempArray)
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Select a Currency")
            builder.setItems(tempArray) { _, which ->
                val selectedText = tempList[which]
                if (selectedText != "Cancel") {
                    // The shared mCurrency value is updated before saving, so code reading it in
                    // memory sees the new currency at once, and the dashboard is then told to
                    // reload.
                    mCurrency = selectedText

                    editor.putString(currencyKey, mCurrency)
                    editor.apply()

                    currencyTxtView.text = mCurrency

                    sendBroadcastIntent(false)
                }
            }
            val mDialog = builder.create()
            mDialog.show()
        }
    }

    /**
     * Shows a multi-choice list of transaction types from the database and saves the checked ids
     * as one comma-separated string, e.g. types 1, 3 and 11 checked gives "1,3,11".
     */
    private fun showMultiSelectionDialog() {
        val transTypeList = db.getAllTransType()
        val transTypeTxtList: ArrayList<String?> = ArrayList()
        val transTypeIndexList: ArrayList<Int> = ArrayList()

        // Types with ids 4, 6 and 9 are dropped before the list is built, so they are never
        // offered or saved.
        transTypeList.removeIf { it.id == 4 || it.id == 6 || it.id == 9 }

        val pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // getString returns the empty default when the key is absent, which is how "never saved"
        // is detected below.
        val pdfSignFieldValue = pref.getString(pdfSignField, "")!!

        // With nothing saved, id 11 is preselected; a saved value replaces that default entirely.
        var selectedTransactionList = mutableListOf(11)
        if (pdfSignFieldValue.isNotEmpty()) {
            selectedTransactionList.clear()
            // Expects the format the OK button writes: integer ids joined by commas with no
            // spaces.
            selectedTransactionList = pdfSignFieldValue.split(",").map { it.toInt() }.toMutableList()
        }

        // Mark the trans types that are already selected
        val selectedBooleanArray = BooleanArray(transTypeList.size)
        // Checked flags are aligned by position with transTypeList, so dialog item i stands for
        // transTypeList[i]; saved ids that are not in the list are ignored.
        for (i in 0 until transTypeList.size) {
            if (selectedTransactionList.contains(transTypeList[i].id)) {
                selectedBooleanArray[i] = true
            } else {
                selectedBooleanArray[i] = false
            }
            transTypeTxtList.add(transTypeList[i].trans_type)
        }

        // Initialize the dialog and set the list of multi-choice items
        val builder = AlertDialog.Builder(this).apply {
            setTitle("Show Signature Field On")
            // Ticking only updates the local flags; nothing is stored until OK is pressed.
            setMultiChoiceItems(transTypeTxtList.toTypedArray(), selectedBooleanArray) { dialog, which, isChecked ->
                selectedBooleanArray[which] = isChecked
            }
            // If every box is cleared, the saved string is empty, and the next open falls back to
            // preselecting id 11.
            setPositiveButton("OK") { _, _ ->
                // Collect the ids of the checked trans types
                for (i in 0 until transTypeList.size) {
                    if (selectedBooleanArray[i]) {
                        transTypeIndexList.add(transTypeList[i].id)
                    }
                }

                val editor = getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                editor.putString(pdfSignField, transTypeIndexList.joinToString(","))
                editor.apply()
            }
            setNegativeButton("Cancel") { _, _ ->
                // Do nothing
            }
        }
        builder.create().show()
    }

    /**
     * Sends an implicit broadcast: false asks for a dashboard reload, true for an orders reload.
     */
    private fun sendBroadcastIntent(isReloadTrans: Boolean) {
        if (!isReloadTrans) {
            val intent = Intent()
            intent.action = "com.thundersales.ReloadDashboard"
            // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in packages that are in the stopped
            // state also get the broadcast.
            intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            sendBroadcast(intent)
        }
        else {
            val intent = Intent()
            intent.action = "com.thundersales.ReloadOrders"
            intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            sendBroadcast(intent)
        }
    }

    /**
     * Label lists indexed by the ints stored for the template, the signature format and the sold
     * quantity filter; setupView looks stored indices up here, so their order must match the
     * picker positions.
     */
    val pdfTempleteList = arrayOf("Template 1", "Template 2", "Template 3")
    val pdfSignFormatList = arrayOf("Format 1", "Format 2")
    val soldQtyFilterList = arrayOf("This Year", "Last Year")

    /**
     * When the screen was opened from the customer flow, reports RESULT_OK before finishing, then
     * plays the slide transition.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (isFromCust) setResult(Activity.RESULT_OK)
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)
    }

    /**
     * The toolbar up arrow takes the same path as the back button, so the result and the animation
     * apply to both.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

/**
 * Name of the SharedPreferences file; the key strings below all address entries inside it.
 */
var myPrefKey = "MyPref"

var showRemark1Key = "showItemRmk1Setting"
var showRemark2Key = "showItemRmk2Setting"
var showDesc2Key = "showItemDesc2Setting"
var showSoldQtyKey = "showItemSoldQtySetting"
var showCostKey = "showItemCostSetting"

var searchItemCodeKey = "searchItemCodeSetting"

/**
 * Holds an int template index, not a boolean like most keys here.
 */
var pdfTemplete = "pdfTempleteSetting"

var pdfShowItemImgKey = "pdfShowItemImgSetting"
/**
 * Holds the comma-separated list of transaction type ids written by showMultiSelectionDialog.
 */
var pdfSignField = "pdfSignFieldSetting"
var pdfSetSOTitleKey = "pdfSetSOTitleSetting"
var pdfDOSignFormat = "pdfDOSignFormatSetting"
var pdfShowItemCodeKey = "pdfShowItemCodeSetting"
var pdfShowItemCostKey = "pdfShowItemCostSetting"
var pdfShowRemark1Key = "pdfShowRemark1Setting"
var pdfShowDescription2Key = "pdfShowDescription2Setting"

var reportSummaryDateTypeKey = "reportSummaryDateTypeSetting"
var reportSixMonthColKey = "reportSixMonthColSetting"
var reportMonthToLatestKey = "reportMonthToLatestSetting"
var reportLocationColKey = "reportLocationColSetting"
var reportShipArriveColKey = "reportShipArriveColSetting"
/**
 * Holds an int index into soldQtyFilterList.
 */
var soldQtyFilter = "soldQtyFilterSetting"

var showCustStatusKey = "showCustStatusSetting"
var searchAutoOpenScannerKey = "searchAutoOpenScannerSetting"

var showSalesAmountKey = "showSalesAmountSetting"
var showTransRemarkKey: String = "showTransRemarkSetting"
var showTransSentStatusScreenKey: String = "showTransSentStatusScreenSetting"
/**
 * Holds the currency code string, "RM" or "SGD" when set from this screen.
 */
var currencyKey: String = "currencySetting"
var showPackageHdrKey: String = "showPackagerHeaderSetting"
var showPackageDtlKey: String = "showPackagerDetailSetting"

var showNotifCustInfokey: String = "showNotifCustInfoSetting"
var saveNotifLogkey: String = "saveNotifLogSetting"
var pdfShowBarcode: String = "pdfShowBarcodeSetting"
var pdfShowPrice: String = "pdfShowPriceSetting"
var pdfDesc1ToStockCode: String = "pdfDesc1ToStockCode"
var reportPDCHighlightKey: String = "reportPDCHighlightSetting"
