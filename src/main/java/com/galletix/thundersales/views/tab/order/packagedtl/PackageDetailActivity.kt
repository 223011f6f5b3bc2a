/*
 * Shows one stock package so the user can add it to the open transaction's cart, or view a cart
 * line and edit only its remark. onCreate runs setup in a fixed order: views, then state from the
 * saved Bundle or the launching Intent, then the price-permission setting, field enabling, field
 * values, a background load of the package's component rows into PackageAdapter, and finally
 * listeners. The quantity and price fields write back into pack as they lose focus. The save
 * action either updates the cart row's remark or inserts a parent row plus one row per component,
 * then finishes with RESULT_OK.
 */
package com.galletix.thundersales.views.tab.order.packagedtl

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.StockPackage
import com.galletix.thundersales.models.StockPackageDtl
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.adapter.PackageAdapter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements PackageAdapter.AdapterOnClick so the adapter can call back into this screen; pack
 * holds the package being added and dtl the cart line being viewed, and isFromCartListing decides
 * which one the screen uses.
 */
class PackageDetailActivity : AppCompatActivity(), PackageAdapter.AdapterOnClick {
    private lateinit var packageDescTxtView: TextView
    private lateinit var packageCodeTxtView: TextView
    private lateinit var plusBtn: Button
    private lateinit var minusBtn: Button
    private lateinit var qtyEditTxt: EditText
    private lateinit var remarkEditTxt: EditText
    private lateinit var priceEditTxt: EditText
    private lateinit var packageItemRecView: RecyclerView
    private lateinit var dbManager: DatabaseManager
    private lateinit var transManager: TransManager
    private lateinit var adapter: PackageAdapter
    private lateinit var myPref: SharedPreferences
    private lateinit var trans: Trans

    /**
     * Cart line passed in when isFromCartListing is true; in add mode it stays a blank TransDtl.
     */
    var dtl = TransDtl()
    var pack = StockPackage()
    private var compInfo = CompanyInfo()
    /**
     * Component rows of the package, filled by loadData on the IO dispatcher; its size feeds the
     * cart limit check and each entry becomes one child row in addPackageToCart.
     */
    var packDtlList = ArrayList<StockPackageDtl>()
    private var userHasSettingList:ArrayList<UserHasSetting> = ArrayList()

    /**
     * Rows already in the cart, taken from the Intent; checkCartItemLimit adds the rows this
     * package would insert to it.
     */
    private var cartItemCount = 0

    /**
     * Maximum cart rows; a value of zero or below turns the limit check off.
     */
    private var cartItemLimit = 0

    var isFromCartListing = false//false - add to cart, true - edit from cart list
    /**
     * Base image URL read from preferences in initObject and handed to PackageAdapter; empty when
     * nothing is stored.
     */
    private var imgPathURL = ""
    /**
     * Cleared by checkSetting; setupUI then disables the price field in add mode.
     */
    private var isEditPackagePrice = true
    /**
     * Only the load coroutine is kept, so onDestroy can cancel it.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_package_detail)

        // Order matters: initView must run before initData, which sets the adapter on
        // packageItemRecView; checkSetting needs userHasSettingList from initData; setupUI reads
        // the flag checkSetting sets; loadData needs the adapter.
        initObject()
        initView()
        initData(savedInstanceState)
        checkSetting()
        setupUI()
        setupData()
        loadData()
        setupFunction()
    }

    /**
     * Callback from PackageAdapter.AdapterOnClick; it does nothing on this screen.
     */
    override fun viewInfo() {

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Reads the same keys initData already read from the Bundle during onCreate, so the fields
        // end with the same values; these key names must match onSaveInstanceState.
        trans = savedInstanceState.getSerializable("trans") as Trans
        pack = savedInstanceState.getSerializable("pack") as StockPackage
        dtl = savedInstanceState.getSerializable("dtl") as TransDtl
        compInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo
        isFromCartListing = savedInstanceState.getBoolean("isFromCartListing", false)
        cartItemCount = savedInstanceState.getInt("cartItemCount", 0)
        cartItemLimit = savedInstanceState.getInt("cartItemLimit", 0)
        userHasSettingList = savedInstanceState.getSerializable("userHasSettingList") as ArrayList<UserHasSetting>

    }

    /**
     * packDtlList is not saved here; loadData fetches it again when the activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("trans", trans)
        outState.putSerializable("pack", pack)
        outState.putSerializable("dtl", dtl)
        outState.putSerializable("compInfo", compInfo)
        outState.putBoolean("isFromCartListing", isFromCartListing)
        outState.putInt("cartItemCount", cartItemCount)
        outState.putInt("cartItemLimit", cartItemLimit)
        outState.putSerializable("userHasSettingList", userHasSettingList)

        super.onSaveInstanceState(outState)
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        transManager = TransManager.getInstance(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        imgPathURL = myPref.getString("imageURL", "")!!
    }

    private fun initData(savedInstanceState: Bundle?) {
        // A non-null Bundle means the activity is being recreated; the saved copies are used
        // instead of the Intent, so values changed before recreation are kept.
        if (savedInstanceState != null) {

            trans = savedInstanceState.getSerializable("trans") as Trans
            pack = savedInstanceState.getSerializable("pack") as StockPackage
            dtl = savedInstanceState.getSerializable("dtl") as TransDtl
            compInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo
            isFromCartListing = savedInstanceState.getBoolean("isFromCartListing", false)
            cartItemCount = savedInstanceState.getInt("cartItemCount", 0)
            cartItemLimit = savedInstanceState.getInt("cartItemLimit", 0)
            userHasSettingList = savedInstanceState.getSerializable("userHasSettingList") as ArrayList<UserHasSetting>
        } else {
            // First launch: extras must be present or the !! throws. Only one of dtl or pack is
            // read, matching the mode, and the other keeps its blank default.
            val data: Bundle = intent.extras!!
            isFromCartListing = data.getBoolean("isFromCartListing")
            trans = data.get("trans") as Trans
            compInfo = data.get("compInfo") as CompanyInfo
            if (isFromCartListing) {
                dtl = data.get("dtl") as TransDtl
            } else {
                pack = data.get("pack") as StockPackage
            }

            cartItemCount = data.getInt("cartItemCount")
            cartItemLimit = data.getInt("cartItemLimit")
            // The settings list is optional in the Intent; without it the list stays empty and
            // price editing stays allowed.
            if(data.get("userHasSettingList") != null){
                userHasSettingList = data.get("userHasSettingList") as ArrayList<UserHasSetting>
            }
        }
        // Created here rather than in initView because it needs compInfo and the image URL read
        // before it.
        adapter = PackageAdapter(this, imgPathURL, transManager, compInfo)
        packageItemRecView.adapter = adapter
    }

    private fun initView() {
        packageDescTxtView = findViewById(R.id.packageDescTxtView)
        packageCodeTxtView = findViewById(R.id.packageCodeTxtView)
        plusBtn = findViewById(R.id.plusBtn)
        minusBtn = findViewById(R.id.minusBtn)
        qtyEditTxt = findViewById(R.id.qtyEditTxt)
        priceEditTxt = findViewById(R.id.priceEditTxt)
        remarkEditTxt = findViewById(R.id.remarkEditTxt)
        packageItemRecView = findViewById(R.id.packageItemRecView)
        packageItemRecView.layoutManager = LinearLayoutManager(this)
        packageItemRecView.itemAnimator = DefaultItemAnimator()
    }

    private fun setupData() {
        // Cart mode fills the fields from the stored line, using its unit price; add mode fills
        // them from the package, using net_total as the price. Numbers are formatted with the
        // company's stock or price decimal setting.
        if (isFromCartListing) {
            title = dtl.package_code
            packageDescTxtView.text = dtl.description
            packageCodeTxtView.text = dtl.package_code
            qtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, dtl.quantity))
            priceEditTxt.setText(transManager.numberFormatDouble(compInfo.price_decimal, dtl.unit_price))
            remarkEditTxt.setText(dtl.remark_dtl1)
        } else {
            title = pack.package_code
            packageDescTxtView.text = pack.description
            packageCodeTxtView.text = pack.package_code
            qtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, pack.orderQty))
            priceEditTxt.setText(transManager.numberFormatDouble(compInfo.price_decimal, pack.net_total))
            remarkEditTxt.setText(pack.remark1)
        }
    }

    private fun setupFunction() {

        // Shows the full description in a dialog, for text too long for the label.
        packageDescTxtView.setOnClickListener{
            val build: AlertDialog.Builder = AlertDialog.Builder(this)
            build.setTitle("Package Description")
            build.setMessage(packageDescTxtView.text.toString())
                .setCancelable(true)
                .setPositiveButton("Ok"
                ) { _, _ ->

                }

            val alert = build.create()
            alert.show()
        }
        plusBtn.setOnClickListener {

            // Clearing focus first runs the quantity focus listener, so typed text is formatted
            // and stored before it is read here.
            clearFocusAndKeyboard(qtyEditTxt)
            val currentValue = qtyEditTxt.text.toString()
            if (currentValue.isNotEmpty()) {

                // Unparseable text makes the tap do nothing; otherwise, for example, 2 becomes 3
                // in both pack.orderQty and the field.
                val qty = currentValue.toDoubleOrNull() ?: return@setOnClickListener

                pack.orderQty = qty + 1
                val formattedQty = transManager.numberFormatDouble(compInfo.stock_decimal, pack.orderQty)
                qtyEditTxt.setText(formattedQty)
            } else {

                // With an empty field the button puts the current pack.orderQty back into the
                // field without incrementing it.
                val formattedQty: String = transManager.numberFormatDouble(compInfo.stock_decimal, pack.orderQty)
                qtyEditTxt.setText(formattedQty)
            }
        }

        minusBtn.setOnClickListener {

            clearFocusAndKeyboard(qtyEditTxt)
            val currentValue = qtyEditTxt.text.toString()
            if (currentValue.isNotEmpty()) {

                // Unparseable text makes the tap do nothing; for example 3 becomes 2 and
                // pack.orderQty follows.
                val qty = currentValue.toDoubleOrNull() ?: return@setOnClickListener
                if (qty > 1) {//quantity never goes below 1

                    pack.orderQty = qty - 1
                    val formattedQty = transManager.numberFormatDouble(compInfo.stock_decimal, pack.orderQty)
                    qtyEditTxt.setText(formattedQty)
                }
            }
        }

        qtyEditTxt.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {

            } else {//lost focus

                // Runs when the field loses focus; unparseable text returns without touching
                // pack.orderQty.
                val currentValue = qtyEditTxt.text.toString()
                if (currentValue.isNotEmpty()) {

                    val qty = currentValue.toDoubleOrNull() ?: return@setOnFocusChangeListener
                    // Only positive values are stored. Zero or negative input sets pack.orderQty
                    // to zero and leaves the field text as it was.
                    if (qty > 0) {

                        val formattedQty = transManager.numberFormatDouble(compInfo.stock_decimal, qty)
                        // Parsing the formatted text back keeps pack.orderQty equal to what the
                        // field shows.
                        pack.orderQty = formattedQty.toDouble()
                        qtyEditTxt.setText(formattedQty)
                    } else {
                        pack.orderQty = 0.0
                    }
                } else {

                    // An empty field means no quantity, so saveData in add mode shows "Nothing to
                    // save" instead of inserting.
                    pack.orderQty = 0.0
                    qtyEditTxt.setText("")
                }
            }
        }

        // Enter on key release drops focus so the focus listener above formats and stores the
        // value; returning false lets the key event continue to normal handling.
        qtyEditTxt.setOnKeyListener { _, keyCode, event ->

            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    clearFocusAndKeyboard(qtyEditTxt)
                }
            }
            false
        }

        priceEditTxt.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {

            } else {//lost focus

                val currentValue = priceEditTxt.text.toString()
                if (currentValue.isNotEmpty()) {

                    // Unlike quantity, a zero or negative price leaves both pack.net_total and the
                    // field text unchanged; only an empty field resets the price to zero.
                    val qty = currentValue.toDoubleOrNull() ?: return@setOnFocusChangeListener
                    if (qty > 0) {

                        val formattedQty = transManager.numberFormatDouble(compInfo.price_decimal, qty)
                        pack.net_total = formattedQty.toDouble()
                        priceEditTxt.setText(formattedQty)
                    }
                } else {

                    pack.net_total = 0.0
                    priceEditTxt.setText("")
                }
            }
        }

        priceEditTxt.setOnKeyListener { v, keyCode, event ->

            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    clearFocusAndKeyboard(priceEditTxt)
                }
            }
            false
        }


        // On losing focus this formats and stores the price field's value in the same way as the
        // price listener; the remark text itself is read only in saveData.
        remarkEditTxt.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {

            } else {//lost focus

                val currentValue = priceEditTxt.text.toString()
                if (currentValue.isNotEmpty()) {

                    val qty = currentValue.toDoubleOrNull() ?: return@setOnFocusChangeListener
                    if (qty > 0) {

                        val formattedQty = transManager.numberFormatDouble(compInfo.price_decimal, qty)
                        pack.net_total = formattedQty.toDouble()
                        priceEditTxt.setText(formattedQty)
                    }
                } else {

                    pack.net_total = 0.0
                    priceEditTxt.setText("")
                }
            }
        }

        remarkEditTxt.setOnKeyListener { v, keyCode, event ->

            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    clearFocusAndKeyboard(remarkEditTxt)
                }
            }
            false
        }
    }

    private fun setupUI() {
        // In cart mode quantity and price are read-only, matching saveData, which writes only the
        // remark back for cart lines.
        if (isFromCartListing) {//hide

            plusBtn.visibility = View.GONE
            minusBtn.visibility = View.GONE
            qtyEditTxt.isEnabled = false
            priceEditTxt.isEnabled = false
        }
        else {
            // In add mode the price can still be locked by the user setting read in checkSetting.
            if(!isEditPackagePrice) {
                priceEditTxt.isEnabled = false
            }
        }
    }

    private fun loadData() {

        val loadingProgress = MyUtils.showLoading(this, "Loading...")

        // Waits 300 ms on the main thread, queries the component rows on the IO dispatcher, then
        // hands them to the adapter and closes the loading dialog back on the main thread.
        loadJob = GlobalScope.launch(Dispatchers.Main) {

            delay(300)

            withContext(Dispatchers.IO) {

                // Cart mode looks components up by the cart line's package code, add mode by the
                // package's own code.
                packDtlList = if (isFromCartListing) {
                    dbManager.getStockPackageDtl(arrayOf(dtl.package_code))// load from cart item
                } else {
                    dbManager.getStockPackageDtl(arrayOf(pack.package_code))// load from package listing
                }
            }

            passDataToAdapter()
            loadingProgress.dismiss()
        }
    }

    private fun checkSetting(){

        // Stops at the first entry with setting_id 29 and value "F"; any other value, or no such
        // entry, leaves price editing on.
        for(userSetting in userHasSettingList){

            if(userSetting.setting_id == 29){//edit price

                if(userSetting.value == "F"){//false

                    isEditPackagePrice = false
                    break
                }
            }
        }
    }

    /**
     * Acts only on the focused field, so calling it for all three fields in saveData affects just
     * the one being edited, whose focus listener then stores its value.
     */
    private fun clearFocusAndKeyboard(editText: EditText) {
        if (editText.isFocused) {
            editText.clearFocus()
            MyUtils.hideKeyboard(editText, this)
        }
    }

    /**
     * On every touch while a view has focus, hides the soft keyboard; focus itself stays, so the
     * focus listeners are not triggered here.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {

        if (currentFocus != null) {
            val imm: InputMethodManager =
                this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Called from loadData once packDtlList has been loaded.
     */
    fun passDataToAdapter() {

        adapter.setPackageDtlList(packDtlList)
    }

    private fun checkCartItemLimit(): Boolean {

        // The package adds one parent row plus one per component. For example, limit 10, cart 5
        // and 4 components give 5+4+1=10, which is allowed; with 5 components 11 exceeds the limit
        // and a dialog is shown.
        if (cartItemLimit > 0 && cartItemLimit < cartItemCount + packDtlList.size + 1) {

            val title = String.format(getString(R.string.title_cart_item_limit), cartItemLimit)
            val message = String.format(getString(R.string.desc_cart_item_limit), cartItemLimit)
            MyUtils.showDialog(this, title, message)
            return false
        } else {

            return true
        }
    }

    private fun saveData() { //save data to db and return to list activity

        // Clearing focus first makes the focus listeners commit any pending quantity or price text
        // into pack before it is read below.
        clearFocusAndKeyboard(qtyEditTxt)
        clearFocusAndKeyboard(priceEditTxt)
        clearFocusAndKeyboard(remarkEditTxt)


        val loadingProgress = MyUtils.showLoading(this, "Loading...")

        GlobalScope.launch(Dispatchers.Main) {

            delay(300)

            withContext(Dispatchers.IO) {

                // Cart mode only updates the remark column of the existing temp_trans_dtl row with
                // this id; quantity and price stay as stored.
                if (isFromCartListing) {
                    dtl.remark_dtl1 = remarkEditTxt.text.toString()

                    // Create ContentValues with the new data
                    val values = ContentValues()
                    values.put("remark_dtl1", dtl.remark_dtl1)
                    dbManager.updateTableRow("temp_trans_dtl", values, "id = ?", dtl.id.toString())

                    runOnUiThread {

                        loadingProgress.dismiss()
                        val intent = Intent()
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
                else {
                    // Add mode with a positive quantity inserts the package; the insert itself
                    // runs on the main thread through runOnUiThread.
                    if (pack.orderQty > 0) {

                        pack.remark1 = remarkEditTxt.text.toString()
                        runOnUiThread{

                            val isAddSuccess = addPackageToCart()

                            loadingProgress.dismiss()
                            // If the limit check failed, the screen stays open with the limit
                            // dialog shown.
                            if(isAddSuccess) {
                                val intent = Intent()
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }
                        }
                    } else {

                        // With no quantity the screen still finishes with RESULT_OK after the
                        // toast.
                        runOnUiThread {
                            Toast.makeText(this@PackageDetailActivity, "Nothing to save", Toast.LENGTH_SHORT).show()
                            loadingProgress.dismiss()

                            val intent = Intent()
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    }
                }
            }
        }
    }

    private fun genUniqueInt(): Int {

        // Returns the package_line of the newest matching row by id, among this transaction's rows
        // with is_parent 'T' and type 4, plus one; for example 3 gives 4.
        val query = "WHERE trans_id = ${trans.id} AND is_parent = 'T' AND type = 4"
        val latestId: Int = dbManager.getIntFromTable("package_line", "temp_trans_dtl", query, "ORDER BY id desc limit 1")
        return latestId + 1
    }

    fun addPackageToCart(): Boolean {

        // Computed before the limit check; when the check fails nothing is inserted.
        val packageLine = genUniqueInt()
        if (!checkCartItemLimit()) {// true - still has space, false - cart items max

            return false
        }
        var dtl = TransDtl()
        // The parent row goes in first, then the child rows, all sharing packageLine so they stay
        // grouped.
        dtl.addPackage(trans, pack, packageLine)
        dbManager.insertIntoTransDtl(dtl)

        for (packDtl in packDtlList) {

            // Component quantity scales with the order quantity; for example 3 packages of a
            // component with qty 2 give 6.
            val qty = pack.orderQty * packDtl.qty

            dtl = TransDtl()
            dtl.addPackageDtl(trans, packDtl, qty, packageLine)
            dbManager.insertIntoTransDtl(dtl)
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.package_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Only the save action is handled here; every item is still passed on to the superclass.
        if (item.itemId == R.id.action_save) {
            saveData()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Stops a component load still in progress if the screen closes before it finishes.
        loadJob?.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow takes the same path as back, so no RESULT_OK is set for the caller.
        onBackPressed()

        return true
    }
}
