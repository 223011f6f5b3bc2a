/*
 * Settings screen that saves the printer, print mode, receipt format, receipt size, text size,
 * logo size and a set of receipt field toggles into the "MyPref" SharedPreferences as soon as each
 * control changes. onCreate reads the stored values into fields, builds the spinner adapters,
 * fills the printer, receipt and size lists from the stored combination, binds every spinner and
 * switch, and only then attaches the switch listeners. Each spinner listener first reloads the int
 * settings from preferences, so its checks see what other listeners just saved. The printer and
 * print-mode spinners rebuild the receipt list, the receipt spinner rebuilds the size list, and
 * two disallowed combinations are refused with a dialog that restores the stored choice.
 */
package com.galletix.thundersales.views.tab.setting.printersetting

import android.app.AlertDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch

import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.R
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.Printer

/**
 * Holds the shown value of every setting in fields loaded from preferences; the int fields double
 * as spinner positions, so their meaning depends on the order of entries in each list.
 */
class PrinterSettingActivity : AppCompatActivity() {

    /**
     * Each spinner is paired with its adapter; the printer, receipt and receipt size adapters
     * start empty and are filled by setupSpinnerValue and the listeners, while the print type,
     * text size and logo size adapters wrap fixed arrays.
     */
    private var printSpinner: Spinner? = null
    var printAdapter: ArrayAdapter<String>? = null
    private var receiptSpinner: Spinner? = null
    var receiptAdapter: ArrayAdapter<String>? = null
    private var receiptSizeSpinner: Spinner? = null
    var receiptSizeAdapter: ArrayAdapter<String>? = null
    private var receiptTextSizeSpinner: Spinner? = null
    var receiptTextSizeAdapter: ArrayAdapter<String>? = null
    private var printTypeSpinner: Spinner? = null
    var printTypeAdapter: ArrayAdapter<String>? = null
    private var receiptCompLogoSizeSpinner: Spinner? = null
    var receiptCompLogoSizeAdapter: ArrayAdapter<String>? = null

    /**
     * One switch per boolean preference; all are assigned in initView, so setupOnClickListener
     * must not run before it.
     */
    private lateinit var switchItemCode: Switch
    private lateinit var switchItemUOM: Switch
    private lateinit var switchPrintedOn: Switch
    private lateinit var switchBAddress: Switch
    private lateinit var switchDAddress: Switch
    private lateinit var switchCLogo: Switch
    private lateinit var switchCustSign: Switch
    private lateinit var switchItemRemark1: Switch
    private lateinit var switchItemRemark2: Switch
    private lateinit var switchPrintCount: Switch
    private lateinit var switchCompAdd: Switch
    private lateinit var switchCompPhone: Switch
    private lateinit var switchCompFax: Switch
    private lateinit var switchRemark2: Switch
    private lateinit var switchDiscPattern: Switch
    private lateinit var switchPayCompLogo: Switch

    private lateinit var switchPayPhoneNo: Switch
    private lateinit var switchPayFax: Switch
    private lateinit var switchPayCustAddress: Switch
    private lateinit var switchPayCustSign: Switch
    private lateinit var switchPayDtl: Switch

    private lateinit var repTextSizeLly: LinearLayout
    /**
     * Shown or hidden by layoutVisibility depending on the stored printer and receipt choices.
     */
    private lateinit var printTypeLly: LinearLayout

    /**
     * Stored spinner positions, not codes: 0 is the first list entry. They start at 0 and are
     * overwritten from preferences by initData and getLatestPref.
     */
    private var printerType: Int = 0
    private var receiptType: Int = 0
    private var receiptSizeType: Int = 0
    private var receiptTextSizeType: Int = 0
    private var printType: Int = 0
    private var receiptCompLogoSizeType: Int = 0

    /**
     * Order matters because the saved value is the position: printType 0 means "Text" and 1 means
     * "Raster"; the same holds for text size and logo size positions.
     */
    private val printTypeList = arrayOf("Text", "Raster")
    private val receiptTextSizeList = arrayOf("Regular", "Medium")
    private val receiptCompLogoSizeList = arrayOf("Small", "Medium", "Large")

    /**
     * These defaults equal the defaults passed to getBoolean in initData, so a setting never saved
     * before shows the same value either way.
     */
    private var showItemCodeSetting = true
    private var showItemUOMSetting = true
    private var showPrintedOnSetting = true
    private var showBAddressSetting = true
    private var showDAddressSetting = true
    private var showCLogoSetting = true
    private var showCustSignSetting = true
    private var showReceiptItemRmk1Setting = true
    private var showReceiptItemRmk2Setting = false
    private var showPrintCountSetting = true
    private var showCompAddSetting = true
    private var showCompPhoneSetting = true
    private var showCompFaxSetting = true
    private var showRemark2Setting = false
    private var showDiscPatternSetting = false
    private var showPayCompLogoSetting = false

    private var showPayPhoneSetting = true
    private var showPayFaxSetting = true
    private var showPayCustAddSetting = true
    private var showPayCustSignSetting = true
    private var showPayDtlHeaderSetting = true

    /**
     * Assigned in initObject; initData and getLatestPref read it, so it must be set before either
     * runs.
     */
    private lateinit var myPref : SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer_setting)
        title = "Printer Setting"
        // Order is required: myPref must exist before initData reads it, the fields must be loaded
        // before initView builds lists and selects positions, and initView must assign the
        // switches before setupOnClickListener attaches listeners to them.
        initObject()
        initData()
        initView()
        setupOnClickListener()
    }

    private fun initObject(){
        myPref = getSharedPreferences("MyPref", MODE_PRIVATE)
    }

    private fun initData(){
        // The printer position is saved under "newPrinterType"; every reader and writer in this
        // class uses that same key.
        printerType = myPref.getInt("newPrinterType",0)
        printType = myPref.getInt("printType", 0)
        receiptType = myPref.getInt("receiptType", 0)
        receiptSizeType = myPref.getInt("receiptSizeType", 0)
        receiptTextSizeType = myPref.getInt("receiptTextSizeType", 0)
        receiptCompLogoSizeType = myPref.getInt("receiptCompLogoSizeType", 0)

        // Each boolean is read with the same default its switch would show on first run; these
        // fields are only used to set the initial switch states.
        showItemCodeSetting = myPref.getBoolean("receiptShowItemCode",true)
        showItemUOMSetting = myPref.getBoolean("receiptShowItemUOM",true)
        showPrintedOnSetting = myPref.getBoolean("receiptShowPrintedOn",true)
        showBAddressSetting = myPref.getBoolean("receiptShowBAddress",true)
        showDAddressSetting = myPref.getBoolean("receiptShowDAddress",true)
        showCLogoSetting = myPref.getBoolean("receiptShowCompLogo",true)
        showCustSignSetting = myPref.getBoolean("receiptShowSignature",true)
        showReceiptItemRmk1Setting = myPref.getBoolean("receiptShowRmk1",true)
        showReceiptItemRmk2Setting = myPref.getBoolean("receiptShowRmk2",false)
        showPrintCountSetting = myPref.getBoolean("receiptShowPrintCount", true)
        showCompAddSetting = myPref.getBoolean("receiptShowCompAdd", true)
        showCompPhoneSetting = myPref.getBoolean("receiptShowCompPhone", true)
        showCompFaxSetting = myPref.getBoolean("receiptShowCompFax", true)
        showRemark2Setting = myPref.getBoolean("receiptShowRemark2", false)
        showDiscPatternSetting = myPref.getBoolean("receiptShowDiscPattern", false)
        showPayCompLogoSetting = myPref.getBoolean("showPayReceiptCompLogo", false)

        showPayPhoneSetting = myPref.getBoolean("showPayReceiptPhone", true)
        showPayFaxSetting = myPref.getBoolean("showPayReceiptFax", true)
        showPayCustAddSetting = myPref.getBoolean("showPayReceiptCustAdd", true)
        showPayCustSignSetting = myPref.getBoolean("showPayReceiptCustSign", true)
        showPayDtlHeaderSetting = myPref.getBoolean("showPayReceiptPayDtl", true)
    }

    private fun initView(){
        repTextSizeLly = findViewById(R.id.repTextSizeLly)
        printTypeLly = findViewById(R.id.printTypeLly)

        // The three lists that get rebuilt are backed by an ArrayList because ArrayAdapter built
        // from a plain array wraps it in a fixed-size list, where clear and add would throw
        // UnsupportedOperationException.
        printAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, ArrayList<String>())
        printTypeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, printTypeList)
        receiptAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, ArrayList<String>())
        receiptSizeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, ArrayList<String>())
        receiptTextSizeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, receiptTextSizeList)
        receiptCompLogoSizeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, receiptCompLogoSizeList)

        // Every spinner uses the standard single-line item for the closed view and the standard
        // dropdown item for the open list.
        printAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        printTypeAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        receiptAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        receiptSizeAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        receiptTextSizeAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        receiptCompLogoSizeAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        //populate printer and receipt
        setupSpinnerValue()

        printSpinner = findViewById(R.id.printSpinner)
        printSpinner!!.adapter = printAdapter
        // Selects the stored printer; for example printerType 1 in text mode selects "Printer 2
        // (Sunmi)". Spinner still delivers an onItemSelected for this initial item after layout,
        // so each listener below also runs once when the screen opens.
        printSpinner!!.setSelection(printerType)

        receiptSpinner = findViewById(R.id.receiptSpinner)
        receiptSpinner!!.adapter = receiptAdapter
        receiptSpinner!!.setSelection(receiptType)

        receiptSizeSpinner = findViewById(R.id.receiptSizeSpinner)
        receiptSizeSpinner!!.adapter = receiptSizeAdapter
        receiptSizeSpinner!!.setSelection(receiptSizeType)

        receiptTextSizeSpinner = findViewById(R.id.receiptTextSizeSpinner)
        receiptTextSizeSpinner!!.adapter = receiptTextSizeAdapter
        receiptTextSizeSpinner!!.setSelection(receiptTextSizeType)

        printTypeSpinner = findViewById(R.id.printTypeSpinner)
        printTypeSpinner!!.adapter = printTypeAdapter
        printTypeSpinner!!.setSelection(printType)

        receiptCompLogoSizeSpinner = findViewById(R.id.receiptCompLogoSizeSpinner)
        receiptCompLogoSizeSpinner!!.adapter = receiptCompLogoSizeAdapter
        receiptCompLogoSizeSpinner!!.setSelection(receiptCompLogoSizeType)

        // Handles printer choice: refuses it if the stored receipt format cannot be used,
        // otherwise rebuilds the receipt list for the new printer, closes any open connection if
        // the printer changed, and saves the position.
        printSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                //get sharedpref for latest data
                getLatestPref()

                when{
                    // Receipt 3 (position 2) is only offered for printer 0. Example: receiptType 2
                    // stored and position 1 picked shows the dialog; OK puts the spinner back to
                    // the stored printer and nothing is saved, and that reset fires this listener
                    // again with an allowed position.
                    receiptType == 2 && position != 0 -> {
                        val builder = AlertDialog.Builder(this@PrinterSettingActivity)
                        builder.setTitle("Receipt Format Not Support")
                        builder.setMessage("This printer not able to support Receipt 3 format")
                            .setCancelable(false)
                            .setPositiveButton("OK") { _, _ ->
                                printSpinner!!.setSelection(printerType)
                            }
                        val alert = builder.create()
                        alert.show()
                    }
                    else -> {
                        // Text mode: printer 0 offers three receipt formats and printer 1 offers
                        // two; any other position leaves the receipt list untouched. Raster mode
                        // always offers Receipt 1 only.
                        if(printType == 0){//text
                            when(position){
                                0 -> {
                                    receiptAdapter!!.clear()
                                    receiptAdapter!!.add("Receipt 1")
                                    receiptAdapter!!.add("Receipt 2")
                                    receiptAdapter!!.add("Receipt 3")
                                }
                                1 -> {
                                    receiptAdapter!!.clear()
                                    receiptAdapter!!.add("Receipt 1")
                                    receiptAdapter!!.add("Receipt 2")
                                }
                            }
                        }else{//raster

                            receiptAdapter!!.clear()
                            receiptAdapter!!.add("Receipt 1")
                        }

                        // Any open printer connection is closed when an accepted printer selection
                        // differs from the stored one. The startup callback reports the stored
                        // printer, so just opening this screen keeps an existing connection.
                        if (position != printerType && Printer.getPortManager() != null) {
                            Printer.close()
                            MyUtils.showToast(this@PrinterSettingActivity, "Printer Disconnected")
                        }

                        // The connection check above compares against the old printerType, so the
                        // field is updated only after it and after the save.
                        val editor : SharedPreferences.Editor = getSharedPreferences("MyPref", MODE_PRIVATE).edit()
                        editor.putInt("newPrinterType",position)
                        editor.apply()
                        printerType = position

                        receiptAdapter!!.notifyDataSetChanged()

                        //layout visibility
                        layoutVisibility()
                    }
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        // Handles text or raster choice; it rebuilds both the printer and receipt lists but saves
        // only printType, leaving the stored printer position as it was.
        printTypeSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                //get sharedpref for latest data
                getLatestPref()

                // Example: text with printerType 1 gives two receipts and two printers; raster
                // collapses both lists to a single entry, Receipt 1 and Printer 1 (P1).
                if(position == 0){ //text
                    if (printerType == 0) {//P1
                        receiptAdapter!!.clear()
                        receiptAdapter!!.add("Receipt 1")
                        receiptAdapter!!.add("Receipt 2")
                        receiptAdapter!!.add("Receipt 3")
                    }else if (printerType == 1) { //Sunmi
                        receiptAdapter!!.clear()
                        receiptAdapter!!.add("Receipt 1")
                        receiptAdapter!!.add("Receipt 2")
                    }
                    printAdapter!!.clear()
                    printAdapter!!.add("Printer 1 (P1)")
                    printAdapter!!.add("Printer 2 (Sunmi)")

                }else{
                    printAdapter!!.clear()
                    printAdapter!!.add("Printer 1 (P1)")

                    receiptAdapter!!.clear()
                    receiptAdapter!!.add("Receipt 1")
                }

                val editor = getSharedPreferences("MyPref", MODE_PRIVATE).edit()
                editor.putInt("printType",position)
                editor.apply()
                printType = position

                //layout visibility
                layoutVisibility()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        // Handles receipt format choice: refuses a format that does not fit the stored paper size,
        // otherwise rebuilds the size list for that format and saves the position.
        receiptSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                getLatestPref()

                // Receipt 2 (position 1) is not allowed with the 58mm size (size position 1).
                // Example: receiptSizeType 1 stored and Receipt 2 picked shows the dialog; OK
                // restores the stored receipt and nothing is saved.
                if(receiptSizeType == 1 && position == 1){

                    val builder = AlertDialog.Builder(this@PrinterSettingActivity)
                    builder.setTitle("Receipt Size Not Support")
                    builder.setMessage("This Receipt 2 not support 2 inch (58mm)")
                        .setCancelable(false)
                        .setPositiveButton("OK") { _, _ ->
                            receiptSpinner!!.setSelection(receiptType)
                        }
                    val alert = builder.create()
                    alert.show()

                }else{
                    // Receipt 1 and Receipt 3 offer both 80mm and 58mm; Receipt 2 offers 80mm
                    // only, which keeps the refused combination unreachable from the size list.
                    when(position){
                        0 -> {
                            receiptSizeAdapter!!.clear()
                            receiptSizeAdapter!!.add("3 inch (80mm)")
                            receiptSizeAdapter!!.add("2 inch (58mm)")
                        }
                        1 -> {
                            receiptSizeAdapter!!.clear()
                            receiptSizeAdapter!!.add("3 inch (80mm)")
                        }
                        2 -> {
                            receiptSizeAdapter!!.clear()
                            receiptSizeAdapter!!.add("3 inch (80mm)")
                            receiptSizeAdapter!!.add("2 inch (58mm)")
                        }
                    }

                    val editor : SharedPreferences.Editor = getSharedPreferences("MyPref", MODE_PRIVATE).edit()
                    editor.putInt("receiptType",position)
                    editor.apply()
                    receiptType = position

                    receiptSizeAdapter!!.notifyDataSetChanged()

                    //layout visibility
                    layoutVisibility()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        // Saves only the chosen size position; the receiptSizeType field is not set here but picks
        // up the new value at the next getLatestPref call.
        receiptSizeSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                getLatestPref()

                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a getLatestPref call in a later listener already sees this value.
                val editor : SharedPreferences.Editor = getSharedPreferences("MyPref", MODE_PRIVATE).edit()
                editor.putInt("receiptSizeType",position)
                editor.apply()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        // Saves the chosen text size position, which indexes receiptTextSizeList: 0 is "Regular",
        // 1 is "Medium".
        receiptTextSizeSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                getLatestPref()

                val editor : SharedPreferences.Editor = getSharedPreferences("MyPref", MODE_PRIVATE).edit()
                editor.putInt("receiptTextSizeType",position)
                editor.apply()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        // Saves the chosen logo size position, which indexes receiptCompLogoSizeList: 0 small, 1
        // medium, 2 large.
        receiptCompLogoSizeSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                getLatestPref()

                val editor : SharedPreferences.Editor = getSharedPreferences("MyPref", MODE_PRIVATE).edit()
                editor.putInt("receiptCompLogoSizeType",position)
                editor.apply()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        // Some view ids differ from the field names, such as switchCompLogo for switchCLogo and
        // switchSignature for switchCustSign.
        switchItemCode = findViewById(R.id.switchItemCode)
        switchItemUOM = findViewById(R.id.switchItemUOM)
        switchPrintedOn = findViewById(R.id.switchPrintedOn)
        switchBAddress = findViewById(R.id.switchBAddress)
        switchDAddress = findViewById(R.id.switchDAddress)
        switchCLogo = findViewById(R.id.switchCompLogo)
        switchCustSign = findViewById(R.id.switchSignature)
        switchItemRemark1 = findViewById(R.id.switchItemRemark1)
        switchItemRemark2 = findViewById(R.id.switchItemRemark2)
        switchPrintCount = findViewById(R.id.switchPrintCount)
        switchCompAdd = findViewById(R.id.switchCompAdd)
        switchCompPhone = findViewById(R.id.switchCompPhone)
        switchCompFax = findViewById(R.id.switchCompFax)
        switchRemark2 = findViewById(R.id.switchRemark2)
        switchDiscPattern = findViewById(R.id.switchDiscPattern)
        switchPayCompLogo = findViewById(R.id.switchPayCompLogo)

        switchPayPhoneNo = findViewById(R.id.switchPayPhoneNo)
        switchPayFax = findViewById(R.id.switchPayFax)
        switchPayCustAddress = findViewById(R.id.switchPayCustAddress)
        switchPayCustSign = findViewById(R.id.switchPayCustSign)
        switchPayDtl = findViewById(R.id.switchPayDtl)

        // Initial states are set while no change listeners are attached, so these assignments
        // write nothing back to preferences.
        switchItemCode.isChecked = showItemCodeSetting
        switchItemUOM.isChecked = showItemUOMSetting
        switchPrintedOn.isChecked = showPrintedOnSetting
        switchBAddress.isChecked = showBAddressSetting
        switchDAddress.isChecked = showDAddressSetting
        switchCLogo.isChecked = showCLogoSetting
        switchCustSign.isChecked = showCustSignSetting
        switchItemRemark1.isChecked = showReceiptItemRmk1Setting
        switchItemRemark2.isChecked = showReceiptItemRmk2Setting
        switchPrintCount.isChecked = showPrintCountSetting
        switchCompAdd.isChecked = showCompAddSetting
        switchCompPhone.isChecked = showCompPhoneSetting
        switchCompFax.isChecked = showCompFaxSetting
        switchRemark2.isChecked = showRemark2Setting
        switchDiscPattern.isChecked = showDiscPatternSetting
        switchPayCompLogo.isChecked = showPayCompLogoSetting

        switchPayPhoneNo.isChecked = showPayPhoneSetting
        switchPayFax.isChecked = showPayFaxSetting
        switchPayCustAddress.isChecked = showPayCustAddSetting
        switchPayCustSign.isChecked = showPayCustSignSetting
        switchPayDtl.isChecked = showPayDtlHeaderSetting

        //layout visibility
        layoutVisibility()

    }

    /**
     * Builds the printer, receipt and size lists from the values loaded in initData, using the
     * same rules the listeners apply later, so the stored positions can be selected when the
     * spinners are bound. These rules must change together with the listener code.
     */
    private fun setupSpinnerValue() {

        // Any printType other than 1 is handled as text here.
        if(printType != 1) {//text
            when (printerType) {
                0 -> { //P1
                    receiptAdapter!!.clear()
                    receiptAdapter!!.add("Receipt 1")
                    receiptAdapter!!.add("Receipt 2")
                    receiptAdapter!!.add("Receipt 3")
                }
                1 -> { //Sunmi
                    receiptAdapter!!.clear()
                    receiptAdapter!!.add("Receipt 1")
                    receiptAdapter!!.add("Receipt 2")
                }
            }

            printAdapter!!.clear()
            printAdapter!!.add("Printer 1 (P1)")
            printAdapter!!.add("Printer 2 (Sunmi)")
        }else{ //raster

            receiptAdapter!!.clear()
            receiptAdapter!!.add("Receipt 1")

            printAdapter!!.clear()
            printAdapter!!.add("Printer 1 (P1)")
        }


        // Same size rules as the receipt listener; a receiptType outside 0 to 2 leaves the size
        // list empty.
        when (receiptType) {
            0 -> {
                receiptSizeAdapter!!.clear()
                receiptSizeAdapter!!.add("3 inch (80mm)")
                receiptSizeAdapter!!.add("2 inch (58mm)")
            }
            1 -> {
                receiptSizeAdapter!!.clear()
                receiptSizeAdapter!!.add("3 inch (80mm)")
            }
            2 -> {
                receiptSizeAdapter!!.clear()
                receiptSizeAdapter!!.add("3 inch (80mm)")
                receiptSizeAdapter!!.add("2 inch (58mm)")
            }
        }
    }

    /**
     * Reloads only the int settings; the boolean settings are written directly by the switches and
     * are not needed by any decision after startup.
     */
    private fun getLatestPref(){
        printerType = myPref.getInt("newPrinterType",0)
        printType = myPref.getInt("printType", 0)
        receiptType = myPref.getInt("receiptType", 0)
        receiptSizeType = myPref.getInt("receiptSizeType", 0)
        receiptTextSizeType = myPref.getInt("receiptTextSizeType", 0)
        receiptCompLogoSizeType = myPref.getInt("receiptCompLogoSizeType", 0)
    }

    private fun setupOnClickListener(){
        // One editor is created here and captured by every switch callback; each toggle puts its
        // own key and applies straight away.
        val editor : SharedPreferences.Editor = getSharedPreferences("MyPref", MODE_PRIVATE).edit()

        // Each switch writes its checked state under its own key, the same key initData reads it
        // from.
        switchItemCode.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("receiptShowItemCode",isChecked)
            editor.apply()
        }
        switchItemUOM.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("receiptShowItemUOM",isChecked)
            editor.apply()
        }
        switchPrintedOn.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("receiptShowPrintedOn",isChecked)
            editor.apply()

        }
        switchBAddress.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("receiptShowBAddress",isChecked)
            editor.apply()

        }
        switchDAddress.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("receiptShowDAddress",isChecked)
            editor.apply()

        }
        switchCLogo.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("receiptShowCompLogo",isChecked)
            editor.apply()

        }
        switchCustSign.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("receiptShowSignature",isChecked)
            editor.apply()

        }
        switchItemRemark1.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("receiptShowRmk1",isChecked)
            editor.apply()

        }
        switchItemRemark2.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("receiptShowRmk2",isChecked)
            editor.apply()

        }
        switchPrintCount.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("receiptShowPrintCount",isChecked)
            editor.apply()

        }
        switchCompAdd.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("receiptShowCompAdd",isChecked)
            editor.apply()
        }
        switchCompPhone.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("receiptShowCompPhone",isChecked)
            editor.apply()
        }
        switchCompFax.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("receiptShowCompFax",isChecked)
            editor.apply()
        }
        switchRemark2.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("receiptShowRemark2",isChecked)
            editor.apply()
        }
        switchDiscPattern.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("receiptShowDiscPattern",isChecked)
            editor.apply()
        }
        switchPayCompLogo.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("showPayReceiptCompLogo",isChecked)
            editor.apply()
        }

        // The payment receipt toggles follow the same pattern but use keys beginning with
        // "showPayReceipt".
        switchPayPhoneNo.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("showPayReceiptPhone",isChecked)
            editor.apply()
        }

        switchPayFax.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("showPayReceiptFax",isChecked)
            editor.apply()
        }

        switchPayCustAddress.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("showPayReceiptCustAdd",isChecked)
            editor.apply()
        }

        switchPayCustSign.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("showPayReceiptCustSign",isChecked)
            editor.apply()
        }

        switchPayDtl.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("showPayReceiptPayDtl",isChecked)
            editor.apply()
        }
    }

    /**
     * The print type row is shown only when printer 0 and receipt 0 are both selected. Example:
     * printerType 0 with receiptType 1 hides it. Callers update the fields before calling this.
     */
    private fun layoutVisibility(){
        if(printerType == 0 && receiptType == 0){
            printTypeLly.visibility = View.VISIBLE
        }else{
            printTypeLly.visibility = View.GONE
        }
    }

    /**
     * Closes this screen and plays the slide animation for the transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish() // close this activity
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * The toolbar up arrow takes the same path as the back button, so both use the same animation;
     * returning true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
