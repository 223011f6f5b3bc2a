/*
 * Shows the items of one promotion, lets the user open a detail screen for each item, and keeps
 * the cart lines, the promotion summary and the transaction totals in step with what comes back.
 * The promotion and its filter type come from the launching intent or the saved state, and are
 * handed to PromotionItemController, which holds the promotion header and the list of detail
 * lines. loadPromotionInfo fills the adapter and the price-tag text off the main thread. Adapter
 * callbacks either change the controller's lines directly or call viewDtl. The detail screen's
 * result returns through onActivityResult, which writes to DatabaseManager, updates the controller
 * list and recalculates the transaction.
 */
package com.galletix.thundersales.views.tab.order.promotionitem

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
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
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.adapter.PromotionItemAdapter
import com.galletix.thundersales.views.components.controller.PromotionItemController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the adapter's click listener, so row actions such as quantity edits, removals and
 * opening a detail screen arrive through the overrides further down.
 */
class PromotionItemActivity : AppCompatActivity(), PromotionItemAdapter.PromoAdapterOnClick {

    private lateinit var closeBtn: Button
    private lateinit var promoNameTxtView: TextView
    private lateinit var promoQtyTxtView: TextView
    private lateinit var promoOrderQtyTxtView: TextView
    private lateinit var promoPriceTxtView: TextView
    private lateinit var promoDiscTxtView: TextView
    private lateinit var promoInfoImgView: ImageView
    private lateinit var totalItemSectionTxtView: TextView
    lateinit var db: DatabaseManager
    lateinit var transMgr: TransManager
    /**
     * Replaced as a whole by the background load, then passed to the adapter by
     * reloadDataInRecView.
     */
    var promoItemList: ArrayList<PromotionItem> = ArrayList()
    lateinit var promo: Promotion
    lateinit var promoCtrl: PromotionItemController
    /**
     * Built by appending in generatePromotionInfo, and shown as-is by the info icon's dialog.
     */
    private var promoPriceTagStr = ""
    private lateinit var adapter: PromotionItemAdapter
    private lateinit var myPref: SharedPreferences
    /**
     * Selects the behaviour throughout the class: 3 is handled as a promotion group, 5 gets its
     * own price-tag handling and has no delete menu item, and other values take the plain item
     * path.
     */
    private var filterType = 3
    private var imgPathURL = ""
    private var isFromAddCart = true
    /**
     * The job and the dialog are kept so that onDestroy can cancel a load still in progress and
     * dismiss its dialog.
     */
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    /**
     * The order matters. initObject creates the database, the managers, the controller and the
     * preferences that initData reads. initData sets imgPathURL and promo before initView passes
     * them to the adapter. initView binds the views that setupView writes to. Loading comes last
     * because it fills the adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotion_item)
        title = "Promotion"

        initObject()
        initData(savedInstanceState)
        initView()
        setupView()
        setupOnClickListener()
        loadPromotionInfo()
    }

    /**
     * Android calls this only when there is saved state, and it runs after onCreate, so these
     * values overwrite the ones initData already read from the same bundle.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState!!)
        this.filterType = savedInstanceState.getInt("filterType", 3)
        this.isFromAddCart = savedInstanceState.getBoolean("isFromAddCart", true)
    }

    /**
     * The promotion is saved so that initData can rebuild from the bundle instead of the intent
     * when the activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("promo", promo)
        outState.putInt("filterType", filterType)
        outState.putBoolean("isFromAddCart", isFromAddCart)
        super.onSaveInstanceState(outState)
    }

    /**
     * Cancelling the job before super keeps the coroutine from touching views after destruction.
     * Dismissing the dialog avoids leaving its window attached to a finished activity.
     */
    override fun onDestroy() {
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()

        promoCtrl.destroy()
    }

    /**
     * Handles the result of PromotionItemDtlActivity, which viewDtl starts with request code
     * 10031. isAdd true means the result edits the existing line at idxDtl, because viewDtl sends
     * a transDtl only in that case. isAdd false means a new line. isDelete asks for the existing
     * line to be removed. A delete with isAdd false changes nothing but still recalculates.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 10031 && resultCode == Activity.RESULT_OK) {
            data?.let {
                val isAdd = data.getBooleanExtra("isAdd", false)
                val idxDtl = data.getIntExtra("idxDtl", 0)
                val dtl = data.getSerializableExtra("transDtl") as TransDtl
                val isDelete = data.getBooleanExtra("isDelete", false)
                dtl?.let {
                    if (!isDelete) {
                        if (isAdd) {
                            // For filter type 5, the returned line first goes through the
                            // controller's price-tag pricing. The result is then saved and
                            // replaces the list entry at idxDtl.
                            if (filterType == 5) {
                                val tempDtl = promoCtrl.getPriceTagPriceForDtl(dtl)
                                db.updateAllTransDtl(tempDtl)
                                promoCtrl.getPromoDtlList()[idxDtl] = tempDtl
                            } else {
                                db.updateAllTransDtl(dtl)
                                promoCtrl.getPromoDtlList()[idxDtl] = dtl
                            }
                        } else {
                            // A new line needs a parent header. The header is created from this
                            // promotion only when getPromoHdr is still null, so later additions
                            // reuse it. Groups use the group variants of both calls.
                            if (filterType == 3) {
                                if (promoCtrl.getPromoHdr() == null) {
                                    promoCtrl.addPromoGroupParent(this.promo!!)
                                }

                                promoCtrl.addPromoGroupItem(dtl)
                            } else {
                                if (promoCtrl.getPromoHdr() == null) {
                                    promoCtrl.addPromoParent(this.promo!!)
                                }

                                promoCtrl.addPromoItem(dtl)
                            }

                            Toast.makeText(
                                this,
                                "1 item has been added into cart", Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        if (isAdd) {
                            // The size check guards the database delete and removeAt when the list
                            // is already empty.
                            if (promoCtrl.getPromoDtlList().size > 0) {
                                db.deleteFromTransDtl(dtl)
                                promoCtrl.getPromoDtlList().removeAt(idxDtl)

                                Toast.makeText(
                                    this,
                                    "1 item has been removed from cart", Toast.LENGTH_SHORT
                                ).show()

                            }
                        }
                    }

                    // For a promotion group that still has lines, the controller refreshes the
                    // total quantity, then the price-tag price, then the line prices, in that
                    // order, before the transaction is recalculated.
                    if (filterType == 3) {
                        if (promoCtrl.getPromoDtlList().size > 0) {
                            promoCtrl.getTotalQty()
                            promoCtrl.getPriceTagPrice()
                            promoCtrl.updateDtlPrice()
                        }
                    }

                    // calculateTrans rereads every line from the database, so it must follow the
                    // updates and deletes above.
                    calculateTrans()
                }

                // Runs for any returned intent, even when nothing changed, so the header and the
                // list always reflect the controller state.
                setupView()
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * The database and transaction managers come from getInstance rather than being built here.
     * The controller is given this activity.
     */
    private fun initObject() {
        this.db = DatabaseManager.getInstance(this)
        this.transMgr = TransManager.getInstance(this)
        this.promoCtrl = PromotionItemController(this)

        this.myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    /**
     * A saved bundle takes priority over the intent. On a fresh start, the intent must carry
     * extras with a "promo" entry, or the non-null assertions throw. The filter type defaults to
     * 3.
     */
    private fun initData(savedInstanceState: Bundle?) {
        this.imgPathURL = this.myPref.getString("imageURL", "")!!

        if (savedInstanceState != null) {
            this.promo = savedInstanceState.getSerializable("promo") as Promotion
            this.filterType = savedInstanceState.getInt("filterType", 3)
            this.isFromAddCart = savedInstanceState.getBoolean("isFromAddCart", true)
        } else {
            val intentData = intent
            this.promo = intentData.extras!!["promo"] as Promotion
            this.filterType = intent.extras!!.getInt("filterType", 3)
            this.isFromAddCart = intent.extras!!.getBoolean("isFromAddCart", true)
        }

        // Runs on both paths before the promotion reaches the controller, so the controller always
        // receives it after filterPriceSetting.
        this.promo.filterPriceSetting()
        promoCtrl.setPromo(this.promo)
        promoCtrl.setFilterType(this.filterType)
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

        // The adapter receives the transaction manager, the controller and the image URL, so
        // imgPathURL must already be set by initData.
        adapter = PromotionItemAdapter(this, this)
        adapter.setTransMgr(this.transMgr)
        adapter.setPromoCtrl(this.promoCtrl)
        adapter.setImgPathURL(this.imgPathURL)
        val mRecyclerView = findViewById<RecyclerView>(R.id.promoItemRecView)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        mRecyclerView.adapter = adapter
    }

    /**
     * Refreshes the summary header from the controller. For a group with no header yet, it shows
     * zeros and a dash. Otherwise, quantity and price are formatted with the company's stock and
     * price decimal settings, and an empty discount pattern is shown as "-".
     */
    internal fun setupView() {
        promoNameTxtView.text = this.promo.getName()

        if (this.filterType == 3) { // Promotion group
            if (this.promoCtrl.getPromoHdr() == null) {
                promoOrderQtyTxtView.text = "Item In Cart : ${this.promoCtrl.getPromoDtlList().size}"
                promoQtyTxtView.text = "Total Quantity : 0"
                promoPriceTxtView.text = "Promo. Price : 0.00"
                promoDiscTxtView.text = "Discount : -"
            } else {
                val qty = this.promoCtrl.getPromoHdr()!!.getQuantity().toStringAsFixed(this.transMgr.getMCompInfo()!!.getStock_decimal())
                val price = this.promoCtrl.getPromoHdr()!!.getUnit_price().toStringAsFixed(this.transMgr.getMCompInfo()!!.getPrice_decimal())

                val discStr = if (this.promoCtrl.getPromoHdr()!!.getDisc_pattern().isNotEmpty()) {
                    this.promoCtrl.getPromoHdr()!!.getDisc_pattern()
                } else {
                    "-"
                }

                promoOrderQtyTxtView.text = "Item In Cart : ${this.promoCtrl.getPromoDtlList().size}"
                promoQtyTxtView.text = "Total Quantity : $qty"
                promoPriceTxtView.text = "Promo. Price : $price"
                promoDiscTxtView.text = "Discount : $discStr"
            }
        } else {
            // Non-group promotions show only the in-cart count. Nothing in this class makes the
            // hidden views visible again.
            promoOrderQtyTxtView.text = "Item In Cart : ${this.promoCtrl.getPromoDtlList().size}"
            promoQtyTxtView.visibility = View.GONE
            promoPriceTxtView.visibility = View.GONE
            promoDiscTxtView.visibility = View.GONE
        }
    }

    private fun setupOnClickListener() {
        // Shows whatever promoPriceTagStr holds when tapped, so before the load finishes the
        // dialog may have no text.
        promoInfoImgView.setOnClickListener {
            val builder = AlertDialog.Builder(this@PromotionItemActivity)
            builder.setTitle("Promotion Info")
            builder.setMessage(this.promoPriceTagStr)
                .setNegativeButton("Close",
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog.cancel()
                    })

            val dialog = builder.create()
            dialog.show()
        }

        closeBtn.setOnClickListener {
            this.onBackPressed()
        }
    }

    /**
     * The non-cancellable dialog blocks input while the job waits 300 ms on the main thread, then
     * reads items and price tags on the IO dispatcher, then returns to the main thread to update
     * views. GlobalScope is not tied to the activity, which is why the job is stored in loadJob.
     */
    private fun loadPromotionInfo() {
        val dialog = ProgressDialog(this)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setMessage("Loading....")
        dialog.show()
        loadDialog = dialog

        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)

            withContext(Dispatchers.IO) {
                promoItemList = db.getAllPromotionItem(promo.getId())
                loadPromotionPriceTag()
            }

            // This thread runs in the UI
            setupView()
            reloadDataInRecView()

            dialog.dismiss()
        }
    }

    /**
     * Fetches the tags for this promotion, its group price-tag id and today's date in yyyy-MM-dd
     * form, then builds the info text. Inside loadPromotionInfo, this runs on the IO dispatcher.
     */
    internal fun loadPromotionPriceTag() {
        val today = MyUtils.getTodayWithFormat("yyyy-MM-dd")

        val promoID = this.promo.getId()
        val selectedGroupID = this.promo.getGroup_price_tag_id()

        this.promoCtrl.setPromoPriceTagList(
            this.db.getAllPromotionPriceTag(promoID, selectedGroupID, today)
        )

        generatePromotionInfo()
    }

    /**
     * Appends one numbered line per price tag, worded by the promotion's price-set flags. If
     * isQuantity is set, the quantity range is mentioned. Each line names the price, the discount,
     * or both. The separator is added while the list size is greater than the current index: with
     * 3 tags, "\n\n" follows entries 1 and 2 but not 3. A tag with neither the price nor the
     * discount flag adds no text but still uses up its number.
     */
    private fun generatePromotionInfo() {
        var idx = 1
        for (i in promoCtrl.getPromoPriceTagList()) {
            val fromQty = i.getFrom_qty().toStringAsFixed(this.transMgr.getMCompInfo()!!.getStock_decimal())
            val endQty = i.getEnd_qty().toStringAsFixed(this.transMgr.getMCompInfo()!!.getStock_decimal())
            val price = i.getPrice().toStringAsFixed(this.transMgr.getMCompInfo()!!.getPrice_decimal())
            val disc = i.getDiscount()

            if (this.promo.getPromoPriceSet().isQuantity()) {
                if (this.promo.getPromoPriceSet().isDiscount() && this.promo.getPromoPriceSet().isPrice()) {
                    promoPriceTagStr += "$idx. Get Price RM $price and Discount $disc based on Qty. $fromQty to $endQty (Valid Date: ${i.getStart_date()} to ${i.getEnd_date()})"
                } else if (this.promo.getPromoPriceSet().isPrice()) {
                    promoPriceTagStr += "$idx. Get Price RM $price based on Qty. $fromQty to $endQty (Valid Date: ${i.getStart_date()} to ${i.getEnd_date()})"
                } else if (this.promo.getPromoPriceSet().isDiscount()) {
                    promoPriceTagStr += "$idx. Get Discount $disc based on Qty. $fromQty to $endQty (Valid Date: ${i.getStart_date()} to ${i.getEnd_date()})"
                }
            } else {
                if (this.promo.getPromoPriceSet().isDiscount() && this.promo.getPromoPriceSet().isPrice()) {
                    promoPriceTagStr += "$idx. Get Price RM $price and Discount $disc (Valid Date: ${i.getStart_date()} to ${i.getEnd_date()})"
                } else if (this.promo.getPromoPriceSet().isDiscount()) {
                    promoPriceTagStr += "$idx. Get Discount $disc (Valid Date: ${i.getStart_date()} to ${i.getEnd_date()})"
                } else if (this.promo.getPromoPriceSet().isPrice()) {
                    promoPriceTagStr += "$idx. Get Price RM $price (Valid Date: ${i.getStart_date()} to ${i.getEnd_date()})"
                }
            }

            if (promoCtrl.getPromoPriceTagList().size > idx) promoPriceTagStr += "\n\n"
            idx++
        }
    }

    /**
     * Called by the adapter to close the soft keyboard for the given view.
     */
    override fun hideKeyboard(view: View) {
        val imm: InputMethodManager =
            getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Every touch closes the keyboard while any view has focus, then the event is dispatched as
     * usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (currentFocus != null) {
            val imm =
                getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun addNewPromoItem(item: PromotionItem, qty: Double) {
    }

    /**
     * Refreshes only the header. The list itself is not notified here.
     */
    override fun updateDtlQty(qty: Double, idxDtl: Int) {
        this.promoCtrl.updateDtlQty(qty, idxDtl)
        setupView()

    }

    /**
     * The adapter is notified because a row's cart state changes, and then the header count is
     * refreshed.
     */
    override fun removeDtl(idxDtl: Int) {
        this.promoCtrl.removeDtl(idxDtl)
        adapter.notifyDataSetChanged()

        setupView()
    }

    /**
     * Sends the transaction, the promotion, the item and the index to the detail screen. The
     * existing line goes along only when isAdd is true. The request code must match the one
     * checked in onActivityResult.
     */
    override fun viewDtl(promoItem: PromotionItem, isAdd: Boolean, idxDtl: Int) {
        val intent = Intent(this@PromotionItemActivity, PromotionItemDtlActivity::class.java)
        intent.putExtra("trans", this.transMgr.getMTrans())
        intent.putExtra("promo", this.promo)
        intent.putExtra("promoItem", promoItem)
        intent.putExtra("imgPathURL", this.imgPathURL)
        intent.putExtra("isAdd", isAdd)
        intent.putExtra("idxDtl", idxDtl)
        intent.putExtra("filterType", this.filterType)
        if (isAdd) intent.putExtra("transDtl", promoCtrl.getPromoDtlList()[idxDtl])
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivityForResult(intent, 10031)
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    private fun savePromotion() {
    }

    /**
     * Runs behind a non-cancellable dialog. On the IO dispatcher, it deletes every temp_trans_dtl
     * row of type 3 for the current transaction and the header's package line, but only if a
     * header exists. It then recalculates the totals either way. Back on the main thread, it
     * returns RESULT_OK and closes.
     */
    private fun deletePromotion() {
        val dialog = ProgressDialog(this)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setMessage("Deleting data....")
        dialog.show()

        GlobalScope.launch(Dispatchers.Main) {
            delay(300)

            withContext(Dispatchers.IO) {
                if (this@PromotionItemActivity.promoCtrl.getPromoHdr() != null) {
                    this@PromotionItemActivity.db.deleteDataFromTable("temp_trans_dtl",
                        "WHERE trans_id = ${this@PromotionItemActivity.transMgr.getMTrans()!!.getId()} AND package_line = ${this@PromotionItemActivity.promoCtrl.getPromoHdr()!!.getPackage_line()} AND type = 3")
                }

                this@PromotionItemActivity.calculateTrans()
            }
            // This thread runs in the UI



            dialog.dismiss()
            val intent = Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Gives the loaded items to the adapter, updates the count label, and replaces the "Promotion"
     * title set in onCreate according to the filter type.
     */
    internal fun reloadDataInRecView() {
        adapter.setPromoList(promoItemList)

        totalItemSectionTxtView.text = "Total Items (" + promoItemList.size + ")"

        if (this.filterType == 3) { // Check promo group
            title = "Promotion Group"
        } else {
            title = "Promotion Items"
        }
    }

    /**
     * Reads all lines of the current transaction ordered by seq, lets TransManager compute the
     * totals, stores the result back in the manager, and saves the amounts. The current
     * transaction must be non-null. This is called on the main thread from onActivityResult and on
     * the IO dispatcher from deletePromotion.
     */
    internal fun calculateTrans() {
        val listTransDtl = this@PromotionItemActivity.db.getAllTransDtl("", this@PromotionItemActivity.transMgr!!.getMTrans()!!, "", "ORDER BY seq ASC")
        this@PromotionItemActivity.transMgr.setMTrans(
            this@PromotionItemActivity.transMgr.calculateTransTotal(
                this@PromotionItemActivity.transMgr!!.getMTrans()!!,
                listTransDtl
            )
        )
        this@PromotionItemActivity.db.updateTransAmount(this@PromotionItemActivity.transMgr!!.getMTrans()!!)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.promotion_item_menu, menu)

        // Filter type 5 gets no delete-all action.
        if (this.filterType == 5) {
            val deleteItem = menu.findItem(R.id.action_promo_delete)
            deleteItem.setVisible(false)
        }

        val searchItem = menu.findItem(R.id.action_promo_search)
        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView.queryHint = "Search"
        // Both submitting and typing filter the adapter through filter_2. Returning false leaves
        // SearchView's own handling in place.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                adapter.filter_2!!.filter(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                adapter.filter_2!!.filter(newText)
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Deletion runs only after the user confirms. The dialog is then closed.
            R.id.action_promo_delete -> {
                val builder = AlertDialog.Builder(this@PromotionItemActivity)
                builder.setTitle("Delete Promotion")
                builder.setMessage("Are you sure you want to delete all promotion items?")
                    .setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, id ->
                        this.deletePromotion()
                        dialog.cancel()
                    })
                    .setNegativeButton("Cancel",
                        DialogInterface.OnClickListener { dialog, _ ->
                            dialog.cancel()
                        })

                val dialog = builder.create()
                dialog.show()
            }
        }
        // Every menu item, including delete, also passes through the superclass handler.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Promotion groups ask for confirmation before closing. Other filter types close at once. Both
     * paths return RESULT_OK with an empty intent.
     */
    override fun onBackPressed() {
        if (this.filterType == 3) {
            val builder = AlertDialog.Builder(this@PromotionItemActivity)
            builder.setTitle("Promotion")
            builder.setMessage("Are you sure you want to close this?")
                .setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, _ ->
                    dialog.cancel()
                    val intent = Intent()
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                })
                .setNegativeButton("Cancel",
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog.cancel()
                    })

            val dialog = builder.create()
            dialog.show()
        } else {
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
    }

    /**
     * The toolbar's clear icon takes the same path as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
