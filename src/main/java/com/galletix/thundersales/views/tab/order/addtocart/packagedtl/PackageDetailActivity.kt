/*
 * Shows the items of a stock package and writes it into the transaction detail table as one
 * package row followed by one row per item. When opened from the cart it shows an existing package
 * line with quantity and price locked. onCreate sets things up in a fixed order: services, views,
 * data from the saved state or the launching intent, the user setting that gates price editing,
 * then the form, and finally a background load that hands dtlList or packDtlList to
 * PackageAdapter. Quantity and price edits reach pack only when a field loses focus. Item edits
 * come back through onActivityResult, and under package calculation mode 2 calculateTrans rolls
 * them up into package and transaction totals.
 */
package com.galletix.thundersales.views.tab.order.addtocart.packagedtl

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputFilter
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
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
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.utils.extension.toTwoDigits
import com.galletix.thundersales.views.adapter.PackageAdapter
import com.galletix.thundersales.views.tab.END_PACKAGE_REQUEST
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
* Shows the items of a package and adds the package to the cart,
* or shows a package that is already in the cart (isFromCartListing).
* */
class PackageDetailActivity : AppCompatActivity(), PackageAdapter.AdapterOnClick {

    lateinit var dbManager: DatabaseManager
    lateinit var transManager: TransManager
    private lateinit var myPref: SharedPreferences
    internal lateinit var setM: SettingManager
    /**
     * Chooses the mode for the whole screen. When true, the screen works on dtl and dtlList (a
     * package already in the cart). When false, it works on pack and packDtlList (a package about
     * to be added).
     */
    internal var isFromCartListing = false
    /**
     * cartItemCount and cartItemLimit arrive from the intent and are only used by
     * checkCartItemLimit; a limit of zero or less means no limit.
     */
    private var cartItemCount = 0
    private var cartItemLimit = 0
    lateinit var trans: Trans
    /**
     * Package line from the cart, read from the intent only in cart-listing mode; otherwise it
     * keeps its default instance.
     */
    var dtl: TransDtl = TransDtl()
    /**
     * Package being added, read from the intent only when not in cart-listing mode. Its orderQty
     * and net_total are updated by the quantity and price field listeners and by calculateTrans.
     */
    var pack: StockPackage = StockPackage()
    private var stockDtl: StockPackageDtl = StockPackageDtl()
    /**
     * Child rows of a cart package. They are handed to the adapter and replaced by position in
     * onActivityResult.
     */
    var dtlList: ArrayList<TransDtl> = arrayListOf()
    private var compInfo: CompanyInfo = CompanyInfo()
    /**
     * Items of the package being added. addPackageToCart turns each one into a child row.
     */
    var packDtlList: ArrayList<StockPackageDtl> = arrayListOf()
    private lateinit var adapter: PackageAdapter
    private var userHasSettingList: ArrayList<UserHasSetting> = arrayListOf()
    private var imgPathURL: String = ""

    private lateinit var packageDescTxtView: TextView
    private lateinit var packageCodeTxtView: TextView
    private lateinit var plusBtn: Button
    private lateinit var minusBtn: Button
    private lateinit var qtyEditTxt: EditText
    private lateinit var priceEditTxt: EditText
    lateinit var remarkEditTxt: EditText
    private lateinit var packageItemRecView: RecyclerView
    private var isEditPackagePrice = true // false when user setting 29 is "F"
    /**
     * Kept so onDestroy can cancel the initial load; the coroutine runs in GlobalScope and would
     * otherwise outlive the activity.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_package_detail)
        // The order matters. initData needs the views from initView and imgPathURL from
        // initObject. checkSetting needs userHasSettingList from initData. setupUI needs the
        // isEditPackagePrice flag that checkSetting sets.
        initObject()
        initView()
        initData(savedInstanceState)
        checkSetting()
        setupUI()
        setupData()
        loadData()
        setupFunction()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after onCreate and overwrites the same fields initData already restored. The !!
        // casts throw if any of these keys is missing from the bundle.
        trans = savedInstanceState.getSerializable("trans")!! as Trans
        pack = savedInstanceState.getSerializable("pack")!! as StockPackage
        dtl = savedInstanceState.getSerializable("dtl")!! as TransDtl
        compInfo = savedInstanceState.getSerializable("compInfo")!! as CompanyInfo
        isFromCartListing =
            savedInstanceState.getBoolean("isFromCartListing", false)
        cartItemCount = savedInstanceState.getInt("cartItemCount", 0)
        cartItemLimit = savedInstanceState.getInt("cartItemLimit", 0)
        userHasSettingList =
            savedInstanceState.getSerializable("userHasSettingList")!! as ArrayList<UserHasSetting>

    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Each model put here must be Serializable; the same keys are read back in initData and
        // onRestoreInstanceState.
        outState.putSerializable("trans", trans)
        outState.putSerializable("pack", pack)
        outState.putSerializable("dtl", dtl)
        outState.putSerializable("stock", stockDtl)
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
        // The stored image base URL is passed to PackageAdapter; a missing key yields the empty
        // default.
        imgPathURL = myPref.getString("imageURL", "")!!
        setM = SettingManager.getInstance(this)
    }

    private fun initData(savedInstanceState: Bundle?) {
        // After recreation, state comes from the bundle. On a first launch it comes from the
        // intent, whose extras must exist or the !! throws.
        if (savedInstanceState != null) {
            trans = savedInstanceState.getSerializable("trans") as Trans
            pack = savedInstanceState.getSerializable("pack") as StockPackage
            dtl = savedInstanceState.getSerializable("dtl") as TransDtl
            compInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo
            isFromCartListing =
                savedInstanceState.getBoolean("isFromCartListing", false)
            cartItemCount = savedInstanceState.getInt("cartItemCount", 0)
            cartItemLimit = savedInstanceState.getInt("cartItemLimit", 0)
            userHasSettingList =
                savedInstanceState.getSerializable("userHasSettingList") as ArrayList<UserHasSetting>
        } else {
            val i = intent
            val extras = i.extras!!
            isFromCartListing = extras.getBoolean("isFromCartListing")
            trans = extras["trans"] as Trans
            compInfo = extras["compInfo"] as CompanyInfo
            // Only one of dtl or pack is taken from the intent, depending on the mode, so the
            // other keeps its default instance.
            if (isFromCartListing) {
                dtl = extras["dtl"] as TransDtl
            } else {
                pack = extras["pack"] as StockPackage
            }
            cartItemCount = extras.getInt("cartItemCount")
            cartItemLimit = extras.getInt("cartItemLimit")
            // The settings list is optional; without it checkSetting finds nothing and price
            // editing stays on.
            if (extras["userHasSettingList"] != null) {
                userHasSettingList =
                    extras["userHasSettingList"] as ArrayList<UserHasSetting>
            }
        }
        // The adapter is built only after the mode, trans and compInfo are known, because it takes
        // them at construction. Its list is supplied later by passDataToAdapter.
        adapter = PackageAdapter(
            this,
            imgPathURL,
            transManager,
            compInfo,
            isFromCartListing,
            trans
        )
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
        // Caps remark input at 700 characters.
        remarkEditTxt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(700))
        packageItemRecView = findViewById(R.id.packageItemRecView)
        packageItemRecView.layoutManager = LinearLayoutManager(this)
        packageItemRecView.itemAnimator = DefaultItemAnimator()
    }


    private fun setupData() {
        // Fills the form from the cart line or from the package. Quantity and price are formatted
        // with the company's stock and price decimal places.
        if (isFromCartListing) {
            title = dtl.package_code
            packageDescTxtView.text = dtl.description
            packageCodeTxtView.text = dtl.package_code
            qtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, dtl.quantity))
            val netTotal = transManager.numberFormatDouble(compInfo.price_decimal, dtl.unit_price)
            priceEditTxt.setText(netTotal)
            remarkEditTxt.setText(dtl.remark_dtl1)
        } else {
            title = pack.package_code
            packageDescTxtView.text = pack.description
            packageCodeTxtView.text = pack.package_code
            qtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, pack.orderQty))
            val netTotal = transManager.numberFormatDouble(compInfo.price_decimal, pack.net_total)
            priceEditTxt.setText(netTotal)
            remarkEditTxt.setText(pack.remark1)
        }
    }


    private fun setupFunction() {
        packageDescTxtView.setOnClickListener {
            val builder = AlertDialog.Builder(this@PackageDetailActivity)
            builder.setTitle("Package Description")
            builder.setMessage(packageDescTxtView.text.toString()).setCancelable(true)
                .setPositiveButton("Ok") { _, _ ->
                }
            val alertDialog = builder.create()
            alertDialog.show()
        }

        // Adds one to whatever number is typed, for example "2" becomes 3. If the field is empty,
        // the last stored pack.orderQty is shown again; unparsable text is left unchanged.
        plusBtn.setOnClickListener {
            // Clearing focus first fires the quantity focus listener, so typed text is committed
            // before being read here.
            clearFocusAndKeyboard(qtyEditTxt)
            val qty = qtyEditTxt.text.toString()
            if (qty.isNotEmpty()) {
                val q = qty.toDoubleOrNull()
                if (q != null) {
                    pack.orderQty = q + 1
                    qtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, pack.orderQty))
                }
            } else {
                qtyEditTxt.setText(transManager.numberFormatDouble(compInfo.stock_decimal, pack.orderQty))
            }

        }

        minusBtn.setOnClickListener {
            clearFocusAndKeyboard(qtyEditTxt)
            val qty = qtyEditTxt.text.toString()
            if (qty.isNotEmpty()) {
                val q = qty.toDoubleOrNull()
                // The button never lowers the quantity below 1. A field showing "1" stays at 1,
                // and an empty field is left empty.
                if (q != null && q > 1) {
                    pack.orderQty = q - 1
                    qtyEditTxt.setText(
                        transManager.numberFormatDouble(
                            compInfo.stock_decimal,
                            pack.orderQty
                        )
                    )
                }
            }
        }

        qtyEditTxt.setOnFocusChangeListener { _, b ->
            if (!b) {
                val qty = qtyEditTxt.text.toString()
                if (qty.isNotEmpty()) {
                    val q = qty.toDoubleOrNull()
                    // Zero or negative input sets pack.orderQty to 0; unparsable input leaves
                    // pack.orderQty. An empty field sets it to 0. The rounded value is stored so
                    // pack matches the digits shown.
                    if (q != null && q > 0) {
                        val newQty = transManager.numberFormatDouble(compInfo.stock_decimal, q)
                        pack.orderQty = newQty.toDouble()
                        qtyEditTxt.setText(newQty)
                    } else if (q != null) {
                        pack.orderQty = 0.0
                    }
                } else {
                    pack.orderQty = 0.00
                    qtyEditTxt.setText("")
                }
            }
        }

        // Enter only clears focus, which triggers the focus listener that commits the value.
        // Returning false lets the key event continue to normal handling.
        qtyEditTxt.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                clearFocusAndKeyboard(qtyEditTxt)
            }
            false
        }

        // On losing focus, a positive price is formatted to price_decimal places and stored in
        // pack.net_total. Zero, negative or unparsable text leaves net_total and the field
        // unchanged. An empty field resets net_total to 0.
        priceEditTxt.setOnFocusChangeListener { _, b ->
            if (!b) {
                val price = priceEditTxt.text.toString()
                if (price.isNotEmpty()) {
                    val p = price.toDoubleOrNull()
                    if (p != null && p > 0) {
                        val newPrice =
                            transManager.numberFormatDouble(compInfo.price_decimal, p)
                        pack.net_total = newPrice.toDouble()
                        priceEditTxt.setText(newPrice)
                    }
                } else {
                    pack.net_total = 0.00
                    priceEditTxt.setText("")
                }
            }
        }
        priceEditTxt.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                clearFocusAndKeyboard(priceEditTxt)
            }
            false
        }
        remarkEditTxt.setOnFocusChangeListener { _, b ->
            if (!b) {
                val price = priceEditTxt.text.toString()
                if (price.isNotEmpty()) {
                    val p = price.toDoubleOrNull()
                    if (p != null && p > 0) {
                        val newPrice =
                            transManager.numberFormatDouble(compInfo.price_decimal, p)
                        pack.net_total = newPrice.toDouble()
                        priceEditTxt.setText(newPrice)
                    }
                } else {
                    pack.net_total = 0.00
                    priceEditTxt.setText("")
                }
            }
        }
        remarkEditTxt.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                clearFocusAndKeyboard(remarkEditTxt)
            }
            false
        }
    }

    private fun setupUI() {
        // A cart line cannot change quantity or price here. A new package allows price editing
        // unless user setting 29 turned it off.
        if (isFromCartListing) {
            plusBtn.visibility = View.GONE
            minusBtn.visibility = View.GONE
            qtyEditTxt.isEnabled = false
            priceEditTxt.isEnabled = false
        } else {
            if (!isEditPackagePrice) priceEditTxt.isEnabled = false
        }
    }

    private fun loadData() {
        // The dialog is dismissed only when the coroutine finishes. The 300 ms delay comes before
        // the database read on the IO dispatcher, and the adapter is then filled back on the main
        // thread.
        val dialog = MyUtils.showLoading(this, "Loading...")
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO) {
                loadDataFromDb()
            }
            passDataToAdapter()
            dialog.dismiss()
        }
    }

    private fun checkSetting() {
        // Stops at the first entry with setting_id 29 whose value is "F". Any other value, or no
        // entry at all, leaves price editing enabled.
        for (item in userHasSettingList) {
            if (item.setting_id == 29 && item.value == "F") {
                isEditPackagePrice = false
                break
            }
        }
    }

    /**
     * Refreshes the price field from the total that calculateTrans just recomputed: the cart
     * line's unit_price or the package's net_total.
     */
    private fun reload() {
        if (isFromCartListing) {
            val netTotal = transManager.numberFormatDouble(compInfo.price_decimal, dtl.unit_price)
            priceEditTxt.setText(netTotal)
        } else {
            val netTotal = transManager.numberFormatDouble(compInfo.price_decimal, pack.net_total)
            priceEditTxt.setText(netTotal)
        }
    }


    /**
     * Acts only on the field that has focus. Clearing its focus runs that field's focus listener,
     * which writes the value into pack.
     */
    private fun clearFocusAndKeyboard(editText: EditText) {
        if (editText.isFocused) {
            editText.clearFocus()
            MyUtils.hideKeyboard(editText, this)
        }
    }

    /**
     * Any touch anywhere hides the soft keyboard while some view has focus. Focus itself is not
     * cleared here, and the touch is still dispatched normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (currentFocus != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles an item edited on the package item screen. The returned item replaces the list
        // entry at the returned position, which defaults to 0 when the extra is absent.
        if (requestCode == END_PACKAGE_REQUEST) {
            if (resultCode == RESULT_OK) {
                if (isFromCartListing) {
                    val position = data!!.getIntExtra("position", 0)
                    val bundle = data.extras
                    val updatedItem = bundle!!["dtl"] as TransDtl
                    dtlList[position] = updatedItem
                    var t = 0
                    // The same line is also replaced in the shared mTransDtlList by matching id,
                    // so other screens that read TransManager see the edit.
                    for (item in transManager.mTransDtlList) {
                        if (item.id == updatedItem.id) {
                            transManager.mTransDtlList[t] = updatedItem
                            break
                        }
                        t++
                    }
                    // Totals are recomputed only when item discounts may be edited. calculateTrans
                    // also checks this setting and requires package calculation mode 2.
                    if (setM.userSetting.editPackageItemDisc)
                        calculateTrans()
                    adapter.reloadDtlList(dtlList)

                } else {
                    val position = data!!.getIntExtra("position", 0)
                    val bundle = data.extras
                    val updatedItem =
                        bundle!!["stock"] as StockPackageDtl
                    // In add mode the edited item is keyed "stock" in the result extras, not
                    // "dtl".
                    packDtlList[position] = updatedItem
                    if (setM.userSetting.editPackageItemDisc)
                        calculateTrans()
                    adapter.reloadPackageList(packDtlList)
                }
            }
        }
    }

    private fun passDataToAdapter() {
        if (isFromCartListing) {
            adapter.setTransDtlList(dtlList)
        } else {
            adapter.setPackageDtlList(packDtlList)
        }
    }

    /**
     * Counts the rows this package would add: one package row plus one per item. Example: limit
     * 10, 5 lines already in the cart and 4 items gives 5 + 4 + 1 = 10, which is allowed; a fifth
     * item makes 11 and shows the limit dialog.
     */
    private fun checkCartItemLimit(): Boolean {
        if (cartItemLimit > 0) {
            if (cartItemLimit < cartItemCount + packDtlList.size + 1) {
                val title =
                    String.format(getString(R.string.title_cart_item_limit), cartItemLimit)
                val desc =
                    String.format(getString(R.string.desc_cart_item_limit), cartItemLimit)
                MyUtils.showDialog(this, title, desc)
                return false
            }
        }
        return true
    }

    private fun saveData(isCheckBalQty: Boolean) {
        // Clearing focus on all three fields first runs their focus listeners, so the typed
        // quantity and price are in pack before the save starts.
        clearFocusAndKeyboard(qtyEditTxt)
        clearFocusAndKeyboard(priceEditTxt)
        clearFocusAndKeyboard(remarkEditTxt)
        val dialog = MyUtils.showLoading(this, "Loading...")
        // The database work runs on the IO dispatcher after a 300 ms delay; the loading dialog is
        // passed to saveDataToDb. This coroutine is not kept in loadJob, so onDestroy does not
        // cancel it.
        GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO) {
                saveDataToDb(dialog, isCheckBalQty)
            }
        }
    }

    private fun genUniqueInt(): Int {
        // Looks up the package_line of the newest package row (is_parent 'T', type 4) of this
        // transaction, ordered by id descending, and adds one. Example: a last value of 3 gives 4.
        // The package row and its item rows then share that number.
        val condition = "WHERE trans_id = ${trans.id} AND is_parent = 'T' AND type = 4"
        return dbManager.getIntFromTable("package_line", "temp_trans_dtl", condition, "ORDER BY id desc limit 1") + 1
    }

    /**
     * Returns false when the cart limit or the stock check blocks the save, and true after the
     * rows are written. In both modes the package row is inserted before its item rows.
     */
    fun addPackageToCart(isCheckBalQty: Boolean): Boolean {
        //find unique int in temp_trans_dtl
        val id = genUniqueInt()
        if (checkCartItemLimit()) {
            if (isCheckBalQty && !checkStkBalQtyCtrl()) {
                return false
            }
            // Mode 2 derives the package price from its items. Each item's qty is overwritten in
            // place with the scaled quantity: for example, qty 2 with orderQty 3 becomes 6, while
            // type 2 items keep their own qty. The item amounts are then summed into
            // pack.net_total.
            if (compInfo.package_calculation == 2) {
                //INSERT MASTER
                pack.net_total = 0.0
                for (item in packDtlList) {
                    item.qty = if (item.type == 2) item.qty
                    else item.qty * pack.orderQty
                    item.calculateSubTotal();
                    pack.net_total = pack.net_total.plus(item.amount);
                }

                var t = TransDtl()
                t.addPackage(trans, pack, id, 2)
                dbManager.insertIntoTransDtl(t)

                //INSERT CHILD
                for (item in packDtlList) {
                    // Type 2 items with no quantity get no row; every other item is inserted even
                    // at zero quantity.
                    if (item.type == 2 && item.qty <= 0) continue
                    t = TransDtl()
                    t.addPackageDtl(trans, item, item.qty, id)
                    t = calculateTransDetail(t)
                    dbManager.insertIntoTransDtl(t)
                }
            }
            else {
                // In the other mode, pack.net_total is kept as entered. The scaled quantity is
                // computed locally, so packDtlList is left unchanged.
                var t = TransDtl()
                t.addPackage(trans, pack, id, 1)
                dbManager.insertIntoTransDtl(t)
                for (item in packDtlList) {
                    if (item.type == 2 && item.qty <= 0) continue
                    val qty = if (item.type == 2) item.qty
                    else item.qty * pack.orderQty
                    t = TransDtl()
                    t.addPackageDtl(trans, item, qty, id)
                    t = calculateTransDetail(t)
                    dbManager.insertIntoTransDtl(t)
                }
            }
            return true

        } else {
            return false
        }
    }

    private fun checkStkBalQtyCtrl(): Boolean {
        var isOk = true
        // Setting "1" warns and lets the user proceed, and setting "2" blocks. Any other value
        // skips the check and returns true.
        val stkBalQtyCtrl = setM.userSetting.stkPackageBalQtyCtrl
        val noBalQtyCtrl =
            stkBalQtyCtrl == "1"
        val canTransNegative =
            stkBalQtyCtrl == "2"
        if (noBalQtyCtrl || canTransNegative) {
            var outOfStock = ""
            var count = 1
            // Builds one numbered line per item, including items that pass. Quantities are scaled
            // by orderQty except for type 2. Example: qty 2 × orderQty 3 = 6 against a balance of
            // 5 is marked out of stock.
            for (stk in packDtlList) {
                var qty = stk.qty
                if (stk.type != 2) {
                    qty = qty * pack.orderQty
                }
                val qtyDouble = qty.toStringAsFixed(compInfo.stock_decimal)
                val balQtyDouble =
                    stk.balQty.toStringAsFixed(compInfo.stock_decimal)
                var isCheck: String
                // A zero or negative quantity always passes, whatever the balance.
                if (!(qty <= 0)) {
                    if (qty > stk.balQty) {
                        isCheck = "Out of Stock \u274C"
                        isOk = false
                    } else {
                        isCheck = "Ok \u2705"

                    }
                } else {
                    isCheck = "Ok \u2705"
                }
                outOfStock += String.format(
                    "%d. %s - %s\n Qty : %s / %s %s\n\n", count,
                    stk.stock_code, isCheck, qtyDouble, balQtyDouble, stk.uom
                )
                count++
            }
            // Returns false whenever any item is short. On the warning dialog, Proceed starts a
            // new save through saveData(false), which skips this check.
            if (!isOk) {
                if (noBalQtyCtrl) {
                    val builder =
                        AlertDialog.Builder(this)
                    builder.setTitle("A Reminder of Stock Balance Quantity Control")
                    builder.setMessage(outOfStock)
                        .setCancelable(false)
                        .setNegativeButton(
                            "Cancel"
                        ) { dialog, _ -> dialog.cancel() }
                        .setPositiveButton("Proceed") { dialog, _ ->
                            dialog.cancel()
                            saveData(false)
                        }
                    val alertDialog = builder.create()
                    alertDialog.show()
                } else if (canTransNegative) {
                    val builder =
                        AlertDialog.Builder(this)
                    builder.setTitle("A Blocking of Stock Balance Quantity Control")
                    builder.setMessage(outOfStock)
                        .setCancelable(false)
                        .setPositiveButton("Close") { dialog, _ -> dialog.cancel() }
                    val alertDialog = builder.create()
                    alertDialog.show()
                }
            }
        }
        return isOk
    }


    private fun calculateTrans() {
        // Runs only in package calculation mode 2 when editPackageItemDisc is set; otherwise
        // nothing changes.
        if (compInfo.package_calculation == 2) {
            if (setM.userSetting.editPackageItemDisc) {
                if (isFromCartListing) {
                    // The cart line's price becomes the sum of its child rows' tax-inclusive
                    // amounts, for example 10.00 + 5.50 = 15.50. The line's tax_inc_amt ends equal
                    // to that sum.
                    dtl.unit_price = 0.0
                    for (item in dtlList) {
                        dtl.unit_price = dtl.unit_price.plus(item.tax_inc_amt)
                        dtl.tax_inc_amt = dtl.unit_price
                    }
                    var t = 0
                    // The line is saved to the database, and the price field refreshed, only if a
                    // line with the same id is in mTransDtlList.
                    for (item in transManager.mTransDtlList) {
                        if (item.id == dtl.id) {
                            transManager.mTransDtlList[t] = dtl
                            dbManager.updateTransDtlAmount(dtl)
                            reload()
                            break
                        }
                        t++
                    }

                    //update trans master amount
                    val transDtlList = dbManager.getAllTransDtl("", transManager.mTrans!!, "", "")
                    transManager.mTrans = transManager.calculateTransTotal(transManager.mTrans!!, transDtlList)
                    dbManager.updateTransAmount(transManager.mTrans!!)
                    transManager.checkAndUpdatePayAmount()
                } else {
                    // In add mode, item subtotals are recomputed from their current qty and summed
                    // into pack.net_total, then shown in the price field.
                    pack.net_total = 0.0
                    for (item in packDtlList) {
                        item.calculateSubTotal();
                        pack.net_total = pack.net_total.plus(item.amount);
                    }
                    reload()
                }
            }
        }
    }

    /**
     * For tax-inclusive lines, the tax is taken out of the subtotal so that sub_total + tax_amt
     * still equals the original amount. Example: a subtotal of 110.00 with 10.00 tax gives
     * sub_total 100.00 and tax_inc_amt 110.00. An exclusive line of 100.00 with 6.00 tax gives
     * tax_inc_amt 106.00. Results are kept to two decimals.
     */
    private fun calculateTransDetail(t: TransDtl): TransDtl {
        var t = t
        t = transManager.calculateSubTotal(t)
        t.tax_amt = transManager.calculateTaxAmt(t.sub_total, t.tax_rate, t.is_tax_inclusive)
        if (t.is_tax_inclusive == 1) {
            t.sub_total = (t.sub_total - t.tax_amt).toTwoDigits()
        }
        t.tax_inc_amt = (t.sub_total + t.tax_amt).toTwoDigits()
        return t
    }

    override fun viewInfo() {

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.package_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // The save menu action runs the stock balance check first. The item is still passed on
            // to the superclass.
            R.id.action_save -> saveData(true)
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        // Stops the initial load so it no longer fills the adapter or dismisses its dialog after
        // the activity is gone.
        loadJob?.cancel()
        super.onDestroy()
    }

    /**
     * Makes the toolbar's up arrow behave like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
