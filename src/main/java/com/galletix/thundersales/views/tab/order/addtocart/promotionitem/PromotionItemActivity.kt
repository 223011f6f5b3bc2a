/*
 * Screen that adds, edits and removes the lines of one promotion in the current transaction's
 * cart. It shows the promotion's items in a searchable list, with a header for cart count,
 * quantity, price and discount. onCreate builds the managers and a PromotionItemController, takes
 * the Promotion and filterType from the saved state or the launch intent, then loads the items and
 * price tags for today's date on a background coroutine. Changes come back through the
 * PromoAdapterOnClick callbacks and onActivityResult, which pass them to the controller, update
 * the database where needed and recompute the transaction totals. Save, delete, close and back all
 * finish with RESULT_OK.
 */
package com.galletix.thundersales.views.tab.order.addtocart.promotionitem

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Promotion
import com.galletix.thundersales.models.PromotionItem
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.adapter.PromotionItemAdapter
import com.galletix.thundersales.views.components.controller.PromotionItemController
import com.galletix.thundersales.views.tab.END_PROMOTION_ITEM_DTL_REQUEST
import com.galletix.thundersales.views.tab.mCurrency

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements PromoAdapterOnClick, so the overriding methods that are not Activity callbacks
 * (updateDtlQty, removeDtl, viewDtl, addNewPromoItem, hideKeyboard) are the adapter's entry points
 * into this screen.
 */
class PromotionItemActivity : AppCompatActivity(), PromotionItemAdapter.PromoAdapterOnClick {
    lateinit var db: DatabaseManager
    lateinit var setM: SettingManager
    lateinit var transMgr: TransManager
    lateinit var promoCtrl: PromotionItemController
    lateinit var promo: Promotion

    /**
     * Replaced as a whole by loadPromotionInfo on the IO thread; reloadDataInRecView then hands
     * this same list instance to both the controller and the adapter.
     */
    var promoItemList = ArrayList<PromotionItem>()
    private lateinit var promoNameTxtView: TextView
    private lateinit var promoQtyTxtView: TextView
    private lateinit var promoOrderQtyTxtView: TextView
    private lateinit var promoPriceTxtView: TextView
    private lateinit var promoDiscTxtView: TextView
    private lateinit var promoInfoImgView: ImageView
    private lateinit var totalItemSectionTxtView: TextView
    private lateinit var closeBtn: Button
    private lateinit var adapter: PromotionItemAdapter
    private lateinit var myPref: SharedPreferences

    /**
     * Built by generatePromotionInfo and shown as the message of the info dialog; it is only
     * appended to, so it holds one entry per loaded price tag.
     */
    private var promoPriceTagStr = ""
    /**
     * Defaults to 3 when neither the saved state nor the intent carries a value; 3 selects the
     * grouped path throughout, and 5 hides the delete action and reprices edited lines one by one.
     */
    private var filterType = 3
    private var imgPathURL = ""
    private var isFromAddCart = true
    /**
     * Kept only so onDestroy can cancel a load still in progress.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotion_item)

        title = "Promotion"

        // Order matters: initData needs myPref and promoCtrl from initObject, setupView writes to
        // views found in initView, and loadPromotionInfo fills the adapter created in initView.
        initObject()
        initData(savedInstanceState)
        initView()
        setupView()
        setupOnClickListener()
        loadPromotionInfo()
    }

    /**
     * Reads filterType and isFromAddCart; promo stays the instance promoCtrl holds. initData has
     * already read them in onCreate, so this only assigns them again.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        filterType = savedInstanceState.getInt("filterType", 3)
        isFromAddCart = savedInstanceState.getBoolean("isFromAddCart", true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so that initData can rebuild promo from the bundle instead of the launch intent
        // after recreation.
        outState.putSerializable("promo", promo)
        outState.putInt("filterType", filterType)
        outState.putBoolean("isFromAddCart", isFromAddCart)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the load stops its Main-thread part from touching views or dismissing the
        // dialog after the screen is gone.
        loadJob?.cancel()
        promoCtrl.destroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results from PromotionItemDtlActivity that came back OK are handled; isAdd true
        // means the detail screen was opened on a line already in the cart at idxDtl, as viewDtl
        // sets it.
        if (requestCode == END_PROMOTION_ITEM_DTL_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data!=null) {
                val isAdd = data.getBooleanExtra("isAdd", false)
                val idxDtl = data.getIntExtra("idxDtl", 0)
                // The result must carry a transDtl extra, because the cast does not allow null.
                val dtl = data.getSerializableExtra("transDtl") as TransDtl
                val isDelete = data.getBooleanExtra("isDelete", false)

                // Three outcomes: not deleted and new adds the line to the controller; not deleted
                // and existing updates the row and replaces it in the list; deleted and existing
                // removes both. Deleted and new changes nothing.
                if (!isDelete) {
                    if (!isAdd) {
                        (if (filterType == 3) {
                            if (promoCtrl.promoHdr==null) {
                                promoCtrl.addPromoGroupParent(promo)
                            }

                            promoCtrl.addPromoGroupItem(dtl)
                        } else {
                            if (promoCtrl.promoHdr==null) {
                                promoCtrl.addPromoParent(promo)
                            }

                            promoCtrl.addPromoItem(dtl)
                        }).also {
                            Toast.makeText(this, "1 item has been added into cart", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        if (filterType == 5) {
                            // With filterType 5, an edited line is repriced from the price tags on
                            // its own before it is stored.
                            val transDtl = promoCtrl.getPriceTagPriceForDtl(dtl)

                            db.updateAllTransDtl(transDtl)
                            promoCtrl.promoDtlList[idxDtl] = transDtl
                        } else {
                            db.updateAllTransDtl(dtl)
                            promoCtrl.promoDtlList[idxDtl] = dtl
                        }
                    }
                } else {
                    if (isAdd) {
                        // The size check keeps removeAt from running on an empty list; idxDtl is
                        // the position viewDtl sent out.
                        if (promoCtrl.promoDtlList.size>0) {
                            db.deleteFromTransDtl(dtl)
                            promoCtrl.promoDtlList.removeAt(idxDtl)

                            Toast.makeText(this, "1 item has been removed from cart", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                // After any change to a group, getTotalQty and getPriceTagPrice run before
                // updateDtlPrice, the same order used in addNewPromoItem and savePromotion, so
                // that every line is repriced from the group total.
                if (filterType == 3) {
                    if (promoCtrl.promoDtlList.size>0) {
                        val qty = promoCtrl.getTotalQty()
                        val unitPrice = promoCtrl.getPriceTagPrice()

                        promoCtrl.updateDtlPrice()
                    }
                }


                // Totals are recomputed from the stored rows before the header and list are
                // refreshed.
                calculateTrans()
                setupView()
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun initObject() {
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        db = DatabaseManager.getInstance(this)
        setM = SettingManager.getInstance(this)
        transMgr = TransManager.getInstance(this)
        promoCtrl = PromotionItemController(this)
    }

    /**
     * A saved bundle takes precedence over the intent, and launching without a saved state
     * requires intent extras that contain promo.
     */
    private fun initData(savedInstanceState: Bundle?) {
        imgPathURL = myPref.getString("imageURL", "")!!

        if (savedInstanceState!=null) {
            promo = savedInstanceState.getSerializable("promo") as Promotion
            filterType = savedInstanceState.getInt("filterType", 3)
            isFromAddCart = savedInstanceState.getBoolean("isFromAddCart", true)
        } else {
            promo = intent.extras!!["promo"] as Promotion
            filterType = intent.extras!!.getInt("filterType", 3)
            isFromAddCart = intent.extras!!.getBoolean("isFromAddCart", true)
        }

        // filterPriceSetting runs on promo before the controller receives it and before
        // generatePromotionInfo reads promo.promoPriceSet.
        promo.filterPriceSetting()
        promoCtrl.promo = promo
        promoCtrl.filterType = filterType
    }

    private fun initView() {
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_clear)
        promoNameTxtView = findViewById(R.id.promoNameTxtView)
        promoQtyTxtView = findViewById(R.id.promoQtyTxtView)
        promoOrderQtyTxtView = findViewById(R.id.promoOrderQtyTxtView)
        promoPriceTxtView = findViewById(R.id.promoPriceTxtView)
        promoDiscTxtView = findViewById(R.id.promoDiscTxtView)
        promoInfoImgView = findViewById(R.id.promoInfoImgView)
        totalItemSectionTxtView = findViewById(R.id.totalItemSectionTxtView)
        closeBtn = findViewById(R.id.closeBtn)

        // The adapter gets the managers, controller and image path before it is attached, so rows
        // bound on the first layout already have them.
        adapter = PromotionItemAdapter(this, this).also {
            it.transMgr = transMgr
            it.promoCtrl = promoCtrl
            it.imgPathURL = imgPathURL
        }

        findViewById<RecyclerView>(R.id.promoItemRecView).apply {
            layoutManager = LinearLayoutManager(this@PromotionItemActivity)
            itemAnimator = DefaultItemAnimator()
            // Qualified because inside apply, adapter alone would refer to the RecyclerView's own
            // property.
            adapter = this@PromotionItemActivity.adapter
        }
    }

    private fun setupView() {
        promoNameTxtView.text = promo.name

        // For filterType 3 without a header, the count of lines is shown next to zero quantity, a
        // zero price and "-". Once a header exists, its quantity is formatted with stock_decimal,
        // its unit price with price_decimal, and its disc_pattern is shown, or "-" when that is
        // empty.
        if (filterType == 3) {
            if (promoCtrl.promoHdr==null) {
                val orderQty = promoCtrl.promoDtlList.size
                val qty = "0"
                val price = "0.00".currency()
                val disc = "-"

                promoOrderQtyTxtView.text = "Item In Cart : $orderQty"
                promoQtyTxtView.text = "Total Quantity : $qty"
                promoPriceTxtView.text = "Promo. Price : $price"
                promoDiscTxtView.text = "Discount : $disc"
            } else {
                val qty = promoCtrl.promoHdr!!.quantity.toStringAsFixed(transMgr.mCompInfo.stock_decimal)
                val unitPrice = promoCtrl.promoHdr!!.unit_price.toStringAsFixed(transMgr.mCompInfo.price_decimal)
                val disc = if (promoCtrl.promoHdr!!.disc_pattern.isNotEmpty())promoCtrl.promoHdr!!.disc_pattern else "-"
                val orderQty = promoCtrl.promoDtlList.size

                promoOrderQtyTxtView.text = "Item In Cart : $orderQty"
                promoQtyTxtView.text = "Total Quantity : $qty"
                promoPriceTxtView.text = "Promo. Price : ${unitPrice.currency()}"
                promoDiscTxtView.text = "Discount : $disc"
            }

        } else {
            // Other filter types show only the line count and hide the quantity, price and
            // discount fields. Nothing here makes them visible again.
            val qty = promoCtrl.promoDtlList.size

            promoOrderQtyTxtView.text = "Item In Cart : $qty"
            promoQtyTxtView.visibility = View.GONE
            promoPriceTxtView.visibility = View.GONE
            promoDiscTxtView.visibility = View.GONE
        }
    }

    private fun setupOnClickListener() {
        promoInfoImgView.setOnClickListener { _ ->
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Promotion Info")
            builder.setMessage(promoPriceTagStr)
                    .setNegativeButton("Close") { dialog, _ ->
                        dialog.cancel()
                    }

            builder.create().show()
        }

        closeBtn.setOnClickListener { _ ->
            onBackPressed()
        }
    }

    private fun loadPromotionInfo() {
        val dialog = ProgressDialog(this).also {
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
            it.setMessage("Loading....")
            it.show()
        }

        // Runs on Main so that the view updates after withContext happen on the UI thread; the
        // query waits 300 ms first, and the dialog cannot be dismissed by the user meanwhile.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)

            withContext(Dispatchers.IO) {
                val groupID = promo.id
                val userSetting = setM.userSetting
                // Requires an open transaction in TransManager; its location is passed to the item
                // query.
                val locationID = transMgr.mTrans!!.location
                promoItemList = db.getAllPromotionItem(groupID, userSetting, locationID)

                loadPromotionPriceTag()
            }

            setupView()
            reloadDataInRecView()
            dialog.dismiss()
        }
    }

    /**
     * Called from the IO block of loadPromotionInfo, so the price tag query and the text building
     * both run off the main thread.
     */
    internal fun loadPromotionPriceTag() {
        // Today's date, in yyyy-MM-dd form, is passed to the query with the promotion id and its
        // group price tag id.
        val date = MyUtils.getTodayWithFormat("yyyy-MM-dd")
        val promoID = promo.id
        val promoGroupID = promo.group_price_tag_id

        promoCtrl.promoPriceTagList = db.getAllPromotionPriceTag(promoID, promoGroupID, date)

        generatePromotionInfo()
    }

    private fun generatePromotionInfo() {
        // Numbers the entries from 1. With three tags, entries 1 and 2 are followed by a blank
        // line because size 3 is greater than counter, and entry 3 is not.
        var counter = 1

        for (item in promoCtrl.promoPriceTagList) {
            val fromQty = item.from_qty.toStringAsFixed(transMgr.mCompInfo.stock_decimal)
            val toQty = item.end_qty.toStringAsFixed(transMgr.mCompInfo.stock_decimal)
            val priceStr = item.price.toStringAsFixed(transMgr.mCompInfo.price_decimal)
            val discount = item.discount

            // Quantity-based promotions name the qty range in each entry. When neither isPrice nor
            // isDiscount is set, no text is added for that tag, but its number and separator are
            // still used.
            if (promo.promoPriceSet.isQuantity) {
                if (promo.promoPriceSet.isDiscount && promo.promoPriceSet.isPrice) {
                    promoPriceTagStr +=  "$counter. Get Price $mCurrency $priceStr and Discount $discount based on Qty. $fromQty to $toQty (Valid Date: ${item.start_date} to ${item.end_date})"
                } else if (promo.promoPriceSet.isPrice) {
                    promoPriceTagStr +=  "$counter. Get Price $mCurrency $priceStr based on Qty. $fromQty to $toQty (Valid Date: ${item.start_date} to ${item.end_date})"
                } else if (promo.promoPriceSet.isDiscount) {
                    promoPriceTagStr +=  "$counter. Get Discount $discount based on Qty. $fromQty to $toQty (Valid Date: ${item.start_date} to ${item.end_date})"
                }
            } else {
                if (promo.promoPriceSet.isDiscount) {
                    if (promo.promoPriceSet.isPrice) {
                        promoPriceTagStr +=  "$counter. Get Price $mCurrency $priceStr and Discount $discount (Valid Date: ${item.start_date} to ${item.end_date})"
                    } else {
                        promoPriceTagStr +=  "$counter. Get Discount $discount (Valid Date: ${item.start_date} to ${item.end_date})"
                    }
                } else if (promo.promoPriceSet.isPrice) {
                    promoPriceTagStr +=  "$counter. Get Price $mCurrency $priceStr (Valid Date: ${item.start_date} to ${item.end_date})"
                }
            }

            if (promoCtrl.promoPriceTagList.size>counter) {
                promoPriceTagStr += "\n\n"
            }

            counter++
        }
    }

    override fun updateDtlQty(qty: Double, idxDtl: Int) {
        // Only the header is refreshed; the list is not notified of the change.
        promoCtrl.updateDtlQty(qty, idxDtl)
        setupView()
    }

    override fun removeDtl(idxDtl: Int) {
        // The list is notified here because a row is removed, and the header is refreshed for the
        // new count.
        promoCtrl.removeDtl(idxDtl)
        adapter.notifyDataSetChanged()
        setupView()
    }

    override fun viewDtl(promoItem: PromotionItem, isAdd: Boolean, idxDtl: Int) {
        // All context the detail screen needs travels as extras; its result returns to
        // onActivityResult under the same request code.
        val intent = Intent(this, PromotionItemDtlActivity::class.java).apply {
            putExtra("trans", transMgr.mTrans)
            putExtra("promo", promo)
            putExtra("promoItem", promoItem)
            putExtra("imgPathURL", imgPathURL)
            putExtra("isAdd", isAdd)
            putExtra("idxDtl", idxDtl)
            putExtra("filterType", filterType)

            // Only an existing line (isAdd true) sends its TransDtl, taken from the position
            // idxDtl in the controller's list.
            if (isAdd) {
                putExtra("transDtl", promoCtrl.promoDtlList[idxDtl])
            }

            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        startActivityForResult(intent, END_PROMOTION_ITEM_DTL_REQUEST)
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    /**
     * Adds the item with the given quantity as a new line, as a line returned new from
     * PromotionItemDtlActivity is added in onActivityResult.
     */
    override fun addNewPromoItem(item: PromotionItem, qty: Double) {
        val dtl = TransDtl()
        // addPromoItem receives 5 when filterType is 5 and 3 for every other filter type.
        dtl.addPromoItem(transMgr.mTrans!!, promo, item, if (filterType != 5) 3 else filterType)
        // Only the item's tax code and rate are read by getStockTax.
        val stock = Stock()
        stock.tax_code = item.tax_code
        stock.tax_rate = item.tax_rate
        dtl.getStockTax(transMgr.mCompInfo, stock, transMgr.mTrans!!)
        dtl.quantity = qty

        if (filterType == 3) {
            if (promoCtrl.promoHdr == null) {
                promoCtrl.addPromoGroupParent(promo)
            }
            promoCtrl.addPromoGroupItem(dtl)

            // The group's total quantity picks the price tier for every line.
            promoCtrl.getTotalQty()
            promoCtrl.getPriceTagPrice()
            promoCtrl.updateDtlPrice()
        } else {
            if (promoCtrl.promoHdr == null) {
                promoCtrl.addPromoParent(promo)
            }
            promoCtrl.addPromoItem(dtl)
        }
        Toast.makeText(this, "1 item has been added into cart", Toast.LENGTH_SHORT).show()

        calculateTrans()
        setupView()
        adapter.notifyDataSetChanged()
    }

    private fun deletePromotion() {
        // Same pattern as loadPromotionInfo: a blocking dialog, a 300 ms wait, database work on
        // IO, then UI work back on Main.
        val dialog = ProgressDialog(this).also {
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
            it.setMessage("Deleting data....")
            it.show()
        }

        GlobalScope.launch(Dispatchers.Main) {
            delay(300)

            withContext(Dispatchers.IO) {
                // Without a header, nothing is deleted; otherwise every type 3 row of this
                // transaction with the header's package_line is removed from temp_trans_dtl before
                // the totals are rebuilt.
                if (promoCtrl.promoHdr!=null) {
                    db.deleteDataFromTable("temp_trans_dtl", "WHERE trans_id = ${transMgr.mTrans!!.id} AND package_line = ${promoCtrl.promoHdr!!.package_line} AND type = 3")
                }

                calculateTrans()
            }

            dialog.dismiss()

            val intent = Intent()

            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun reloadDataInRecView() {
        // Controller and adapter are given the same list object that loadPromotionInfo filled.
        promoCtrl.promoItemList = promoItemList
        adapter.setPromoList(promoItemList)
        totalItemSectionTxtView.text = "Total Items (${promoItemList.size})"

        if (filterType == 3) {
            title = "Promotion Group"
        } else {
            title = "Promotion Items"
        }
    }

    override fun hideKeyboard(view: View) {
        (this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Every touch hides the soft keyboard while any view has focus, and the touch is still passed
     * on to super so that views receive it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (this.currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Totals are rebuilt from all stored detail rows of the transaction in seq order, and the
     * result replaces mTrans before being written back. This runs on Main from the callbacks and
     * on IO from save and delete.
     */
    internal fun calculateTrans() {
        val transDtl = db.getAllTransDtl("", transMgr.mTrans!!, "", "ORDER BY seq ASC")

        transMgr.mTrans = transMgr.calculateTransTotal(transMgr.mTrans!!, transDtl)
        db.updateTransAmount(transMgr.mTrans!!)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.promotion_item_menu, menu)
        val menuItem = menu.findItem(R.id.action_promo_delete)

        // filterType 5 gets no delete action; search is offered for every type.
        if (filterType == 5) {
            menuItem.isVisible = false
        }

        val searchItem = menu.findItem(R.id.action_promo_search)
        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView

        searchView.queryHint = "Search"

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Each keystroke and each submit filters the adapter; returning false leaves
            // SearchView's default handling in place.
            override fun onQueryTextChange(newText: String): Boolean {
                adapter.getFilter().filter(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                adapter.getFilter().filter(query)
                return false
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_promo_delete -> run {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Delete Promotion")
                builder.setMessage("Are you sure you want to delete all promotion items?")
                        .setPositiveButton("Ok") { dialog, _ ->
                            deletePromotion()
                            dialog.cancel()
                        }
                        .setNegativeButton("Cancel") { dialog, _ ->
                            dialog.cancel()
                        }

                builder.create().show()
            }
            R.id.action_promo_save -> run {
                savePromotion()
            }
        }
        // Every item also goes to super, including the up button, which ends in
        // onSupportNavigateUp.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Only filterType 3 asks for confirmation before closing. Both paths return RESULT_OK with
        // an empty Intent and no extras.
        if (filterType == 3) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Promotion")
            builder.setMessage("Are you sure you want to close this?")
                    .setPositiveButton("Ok") { dialog, _ ->
                        dialog.cancel()
                        setResult(Activity.RESULT_OK, Intent())
                        finish()
                    }
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.cancel()
                    }

            builder.create().show()
        } else {
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's clear icon, set in initView, follows the same close path as the back key.
        onBackPressed()
        return true
    }

    /**
     * Lines are stored as they are added; saving prices the group lines by their total quantity,
     * rebuilds the transaction totals and returns RESULT_OK.
     */
    private fun savePromotion() {
        val dialog = ProgressDialog(this).also {
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
            it.setMessage("Saving data....")
            it.show()
        }

        GlobalScope.launch(Dispatchers.Main) {
            delay(300)

            withContext(Dispatchers.IO) {
                // The group is repriced only when it has lines; in every case the totals are then
                // recomputed before the screen finishes.
                if (filterType == 3 && promoCtrl.promoDtlList.size > 0) {
                    promoCtrl.getTotalQty()
                    promoCtrl.getPriceTagPrice()
                    promoCtrl.updateDtlPrice()
                }

                calculateTrans()
            }

            dialog.dismiss()

            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
    }
}
