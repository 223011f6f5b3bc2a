/*
 * Shows one stock-take line for viewing, adding or editing, and writes the result back to both the
 * local database and the header held by StockTakeManager. onCreate runs a fixed chain: managers
 * are fetched, widgets are bound, the line and its stock are loaded from saved state or from the
 * launching intent, the fields are filled, and only then are listeners attached. Each watcher and
 * button writes straight into dtl, the single working copy of the line. Saving or deleting changes
 * the database row and the header's st_dtl_list entry at idx, recomputes header totals, and
 * finishes with RESULT_OK and isReload = true. In history mode the edit controls are disabled,
 * hidden or return early.
 */
package com.galletix.thundersales.views.modules.stocktake.detail

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.OutletStockTakeDtl
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.utils.ConfigureManager
import com.galletix.thundersales.utils.StockTakeManager
import com.galletix.thundersales.utils.extension.formatToServerDateDefaults
import com.galletix.thundersales.utils.extension.hideKeyboard
import com.galletix.thundersales.utils.extension.loadImage
import com.galletix.thundersales.utils.extension.toDate
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.adapter.StockImageAdapter
import com.galletix.thundersales.views.modules.stock.image.ImageFragment
import com.stfalcon.imageviewer.StfalconImageViewer

import java.util.Calendar

import me.relex.circleindicator.CircleIndicator

/**
 * Implements ImageFragment.OnCardActionListener so that a tapped pager image opens the full-screen
 * viewer through onCardAction.
 */
class StockTakeItemDtlActivity : AppCompatActivity(), ImageFragment.OnCardActionListener{
    /**
     * True when the screen builds a fresh line from a stock extra, false when it edits an existing
     * line passed in as dtl. saveDetail uses it to choose between insert and update, and the
     * delete menu uses it to decide whether storage is touched.
     */
    private var isNew: Boolean = true
    /**
     * Read-only mode: fields are disabled, the save button reads Close and only finishes, and the
     * options menu items are hidden.
     */
    private var isHistory: Boolean = false
    private lateinit var db: DatabaseManager
    private lateinit var confM: ConfigureManager
    private lateinit var stM: StockTakeManager
    private lateinit var dtl: OutletStockTakeDtl
    private lateinit var stk: Stock
    /**
     * Image paths for the stock; each is appended to imgPathURL when loaded, and an empty list
     * makes the viewer show a single placeholder.
     */
    private var stkImgList = ArrayList<String>()
    /**
     * Every UOM row of the stock, each with its own rate; both the UOM picker and createNewItem
     * take uom and rate from here.
     */
    private var stkUOMList = ArrayList<Stock>()
    /**
     * Position of dtl in the header's st_dtl_list. It is used for the title counter and for
     * replacing or removing the entry, so it must match the list the caller opened this screen
     * from.
     */
    private var idx: Int = 0
    // variable for image view viewing
    private lateinit var imgViewer: StfalconImageViewer<String>
    // image pager widgets
    private lateinit var mainCardsViewPager: ViewPager
    private lateinit var mainCardsPagerIndicator: CircleIndicator

    // Widget for single view
    private lateinit var stkDescEditTxt: EditText
    private lateinit var stkDesc2EditTxt: EditText
    private lateinit var stkCodeTxtView: TextView
    private lateinit var stkBarcodeTxtView: TextView
    private lateinit var stkExpDateLLayout: LinearLayout
    private lateinit var stkUOMLLayout: LinearLayout
    private lateinit var stkExpDateTxtView: TextView
    private lateinit var clearDateBtn: Button
    private lateinit var stkUOMTxtView: TextView
    private lateinit var plusBtn: Button
    private lateinit var qtyEditTxt: EditText
    private lateinit var minusBtn: Button
    private lateinit var remark1TitleTxt: TextView
    private lateinit var remark2TitleTxt: TextView
    private lateinit var remark1EditTxt: EditText
    private lateinit var remark2EditTxt: EditText
    private lateinit var saveOrUpdateBtn: Button

    /**
     * The call order matters. setupView reads the dtl and stk that initData sets, and
     * setupOnClickListener comes last so filling the fields does not fire the text watchers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_take_item_dtl)

        initObject()
        initView()
        initData(savedInstanceState)
        setupView()
        setupOnClickListener()
    }

    /**
     * Saves the working line and stock so a recreated activity restores in-progress edits instead
     * of rebuilding them. For a new line, rereading the intent would run createNewItem again and
     * discard typed values. The image and UOM lists are not saved because initData reloads them
     * from the database.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isNew", isNew)
        outState.putBoolean("isHistory", isHistory)
        outState.putInt("idx", idx)
        outState.putSerializable("dtl", dtl)
        outState.putSerializable("stk", stk)
    }

    /**
     * The database and stock-take managers are obtained through getInstance, while
     * ConfigureManager is constructed here; stM.mStHdr holds the header whose line list this
     * screen edits.
     */
    private fun initObject() {
        db = DatabaseManager.getInstance(this@StockTakeItemDtlActivity)
        confM = ConfigureManager(this@StockTakeItemDtlActivity)
        stM = StockTakeManager.getInstance(this@StockTakeItemDtlActivity)
    }

    private fun initView() {
        // This section is for image viewing
        mainCardsViewPager = findViewById(R.id.mainCardsViewPager)
        mainCardsPagerIndicator = findViewById(R.id.mainCardsPagerIndicator)

        // This section is for stock detail
        stkDescEditTxt = findViewById(R.id.stkDescEditTxt)
        stkDesc2EditTxt = findViewById(R.id.stkDesc2EditTxt)
        stkCodeTxtView = findViewById(R.id.stkCodeTxtView)
        stkBarcodeTxtView = findViewById(R.id.stkBarcodeTxtView)
        stkExpDateLLayout = findViewById(R.id.stkExpDateLLayout)
        stkExpDateTxtView = findViewById(R.id.stkExpDateTxtView)
        clearDateBtn = findViewById(R.id.clearDateBtn)
        stkUOMLLayout = findViewById(R.id.stkUOMLLayout)
        stkUOMLLayout = findViewById(R.id.stkUOMLLayout)
        stkUOMTxtView = findViewById(R.id.stkUOMTxtView)
        plusBtn = findViewById(R.id.plusBtn)
        qtyEditTxt = findViewById(R.id.qtyEditTxt)
        minusBtn = findViewById(R.id.minusBtn)
        remark1TitleTxt = findViewById(R.id.remark1TitleTxt)
        remark2TitleTxt = findViewById(R.id.remark2TitleTxt)
        remark1EditTxt = findViewById(R.id.remark1EditTxt)
        remark2EditTxt = findViewById(R.id.remark2EditTxt)
        saveOrUpdateBtn = findViewById(R.id.saveOrUpdateBtn)
    }

    /**
     * Restores from the bundle when one is present; otherwise it reads the intent. A new line is
     * built by createNewItem, while an existing one takes dtl and idx from the extras and rereads
     * its stock by code and UOM. In every case the stock's images, keyed by company id and stock
     * code, and its UOM list are then loaded from the database, which replaces the list
     * createNewItem filled.
     */
    private fun initData(savedInstanceState: Bundle?) {
        // When restoring, the flags, index, line and stock are read back from the bundle.
        if (savedInstanceState != null) {
            isNew = savedInstanceState.getBoolean("isNew")
            isHistory = savedInstanceState.getBoolean("isHistory")
            idx = savedInstanceState.getInt("idx")
            dtl = savedInstanceState.getSerializable("dtl") as OutletStockTakeDtl
            stk = savedInstanceState.getSerializable("stk") as Stock
        } else {
            // EXTRAS FROM PREVIOUS ACTIVITY
            val extras = intent
            isNew = extras.getBooleanExtra("isNew", true)
            isHistory = extras.getBooleanExtra("isHistory", false)
            // The default for isNew is true, so an intent without the flag is treated as a new
            // item.
            if (isNew) {
                createNewItem()
            } else {
                if (extras.hasExtra("dtl")) {
                    dtl = extras.getSerializableExtra("dtl") as OutletStockTakeDtl
                }
                idx = extras.getIntExtra("idx", 0)
                stk = db.getStockInfo(dtl.stock_code, dtl.uom)
            }
        }

        // GET ALL IMAGE FOR STOCK
        stkImgList = db.getStkImg(arrayOf(stk.company_id.toString(), stk.stock_code))

        // GET UOM LIST
        stkUOMList = db.getStockUOMList(stk.stock_code)
    }

    /**
     * Fills the widgets from dtl, then either locks them for history or labels the save button for
     * add or update.
     */
    private fun setupView() {
        setBarTitle()
        // This section is for image viewing
        createImageViewPager()

        // POPULATE DATA INTO THE VIEW
        stkDescEditTxt.setText(dtl.description)
        stkDesc2EditTxt.setText(dtl.description2)
        stkCodeTxtView.text = dtl.stock_code
        stkBarcodeTxtView.text = dtl.barcode
        stkExpDateTxtView.text = dtl.expired_date
        stkUOMTxtView.text = dtl.uom
        // Quantity is shown through toStringAsFixed with the company's stock_decimal, the same
        // formatting the plus, minus and Enter handlers use.
        qtyEditTxt.setText(dtl.quantity.toStringAsFixed(stM.mCompInfo.stock_decimal))
        remark1EditTxt.setText(dtl.remark_dtl1)
        remark2EditTxt.setText(dtl.remark_dtl2)

        // Disabled fields get black text so their values stay readable, while the plus and minus
        // buttons are greyed instead.
        if (isHistory) {
            stkDescEditTxt.isEnabled = false
            stkDesc2EditTxt.isEnabled = false
            stkDescEditTxt.setTextColor(Color.BLACK)
            stkDesc2EditTxt.setTextColor(Color.BLACK)
            clearDateBtn.visibility = View.GONE
            plusBtn.isEnabled = false
            minusBtn.isEnabled = false
            plusBtn.setTextColor(Color.LTGRAY)
            minusBtn.setTextColor(Color.LTGRAY)
            qtyEditTxt.isEnabled = false
            qtyEditTxt.setTextColor(Color.BLACK)
            remark1EditTxt.isEnabled = false
            remark2EditTxt.isEnabled = false
            remark1EditTxt.setTextColor(Color.BLACK)
            remark2EditTxt.setTextColor(Color.BLACK)
            saveOrUpdateBtn.text = "Close"
        } else if (isNew) {
            saveOrUpdateBtn.text = "Add New Item"
        } else {
            saveOrUpdateBtn.text = "Update Item"
        }
    }

    /**
     * Attaches all listeners. Every handler edits dtl in place, and nothing reaches the database
     * until saveDetail runs.
     */
    private fun setupOnClickListener() {
        // The description watchers copy the full field text into dtl on each change, so dtl always
        // matches what is on screen.
        stkDescEditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { dtl.description = stkDescEditTxt.text.toString() }
            override fun afterTextChanged(s: Editable) { }
        })

        stkDesc2EditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { dtl.description2 = stkDesc2EditTxt.text.toString() }
            override fun afterTextChanged(s: Editable) { }
        })

        // SET EXPIRE DATE
        stkExpDateLLayout.setOnClickListener {
            if (isHistory) return@setOnClickListener
            // this opens the date picker
            val c = Calendar.getInstance()
            // An existing expiry seeds the picker; with an empty date the picker opens on today.
            if (dtl.expired_date.isNotEmpty()) {
                c.time = dtl.expired_date.toDate("dd-MM-yyyy")
            }
            val dialog = DatePickerDialog(this@StockTakeItemDtlActivity,
                { _, year, month, day ->
                    val newCal = Calendar.getInstance()
                    newCal.timeInMillis = System.currentTimeMillis()
                    // DatePickerDialog reports a zero-based month, which Calendar.set also
                    // expects, so no adjustment is needed; the time of day stays that of the
                    // current moment.
                    newCal.set(year, month, day)
                    // The same dd-MM-yyyy pattern used for parsing above is used for writing, so
                    // the stored value can be reopened in the picker.
                    dtl.expired_date = newCal.formatToServerDateDefaults("dd-MM-yyyy")
                    stkExpDateTxtView.text = dtl.expired_date
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE))
            dialog.show()
        }

        // CLEAR EXPIRE DATE
        clearDateBtn.setOnClickListener {
            // There is no history check here because the button is hidden in history mode.
            // Confirming sets the expiry to an empty string, which the picker then treats as no
            // date.
            val dlgAlert = AlertDialog.Builder(this@StockTakeItemDtlActivity)
            dlgAlert.setTitle("Clear Expire Date")
            dlgAlert.setMessage("Are you sure you want to clear expire date?")
            dlgAlert.setPositiveButton("Clear")
            { dialog, _ ->
                // clear content
                dtl.expired_date = ""
                stkExpDateTxtView.text = dtl.expired_date
                dialog.cancel()
            }
            dlgAlert.setNegativeButton("Cancel")
            { dialog, _ ->
                // cancel dialog
                dialog.cancel()
            }
            dlgAlert.create().show()

        }

        // SHOW UOM
        stkUOMLLayout.setOnClickListener {
            if (isHistory) return@setOnClickListener
            // this section is for choosing UOM
            val items = ArrayList<String>()
            // Builds the choices from the UOM list plus a trailing Cancel entry. For UOMs PCS and
            // CTN the list is PCS, CTN, Cancel, and choosing index 2 closes without change.
            for (stock in stkUOMList) {
                items.add(stock.uom)
            }
            items.add("Cancel")

            val charSequenceItems: Array<String> = items.toTypedArray()

            val dlgAlert = AlertDialog.Builder(this@StockTakeItemDtlActivity)
            dlgAlert.setTitle("Choose an UOM")
            dlgAlert.setItems(charSequenceItems) { _, item ->
                if (items[item] != "Cancel") {
                    dtl.uom = items[item]
                    // After the chosen name is stored, the matching row's rate is applied and the
                    // balance quantity is recomputed; the first match wins.
                    for (mStock in stkUOMList) {
                        if (dtl.uom == mStock.uom) {
                            dtl.updateUOMRate(mStock.rate)
                            dtl.calculateBalQty()
                            break
                        }
                    }
                    stkUOMTxtView.text = dtl.uom
                }
            }
            dlgAlert.create().show()
        }

        // KEY IN STOCK QUANTITY
        plusBtn.setOnClickListener {
            if (qtyEditTxt.isFocused) {
                qtyEditTxt.clearFocus()
                this@StockTakeItemDtlActivity.hideKeyboard(qtyEditTxt)
            }
            // Adds one to a parseable value, so 2 becomes 3, formatted to stock_decimal. An empty
            // or unparseable field restarts at 1.
            val mQty =  qtyEditTxt.text.toString()
            if (mQty.isNotEmpty()) {
                val conMqty = mQty.toDoubleOrNull()
                if (conMqty != null) {
                    val newQty = (conMqty + 1).toStringAsFixed(stM.mCompInfo.stock_decimal)
                    // setText below also fires the quantity watcher, which parses the same text
                    // back into dtl, so both writes agree.
                    dtl.quantity = newQty.toDouble()
                    qtyEditTxt.setText(newQty)
                } else {
                    dtl.quantity = 1.0
                    qtyEditTxt.setText(dtl.quantity.toStringAsFixed(stM.mCompInfo.stock_decimal))
                }
            } else {
                dtl.quantity = 1.0
                qtyEditTxt.setText(dtl.quantity.toStringAsFixed(stM.mCompInfo.stock_decimal))
            }
        }

        qtyEditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Keeps dtl.quantity in step with typing. A parseable value is passed through
                // toStringAsFixed and back to a Double, while empty or unparseable text, such as a
                // lone minus sign, stores 0.0.
                if (qtyEditTxt.text.isNotEmpty()) {
                    val conQty = qtyEditTxt.text.toString().toDoubleOrNull()
                    if (conQty != null) {
                        dtl.quantity = conQty.toStringAsFixed(stM.mCompInfo.stock_decimal).toDouble()
                    } else {
                        dtl.quantity = 0.0
                    }
                } else {
                    dtl.quantity = 0.0
                }
            }
            override fun afterTextChanged(s: Editable) { }
        })

        // Enter commits the typed value. Only a parseable amount above zero is kept and rewritten
        // in formatted form; anything else, such as 0 or -3, clears the field and stores 0.0.
        // Returning true consumes the key, while other keys return false and reach the field
        // normally.
        qtyEditTxt.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.action == KeyEvent.ACTION_UP) {
                val mQty =  qtyEditTxt.text.toString()
                if (mQty.isNotEmpty()) {
                    val conMqty = mQty.toDoubleOrNull()
                    if (conMqty != null && conMqty > 0.0) {
                        val newQty = conMqty.toStringAsFixed(stM.mCompInfo.stock_decimal)
                        dtl.quantity = newQty.toDouble()
                        qtyEditTxt.setText(newQty)
                    } else {
                        dtl.quantity = 0.0
                        qtyEditTxt.setText("")
                    }
                } else {
                    dtl.quantity = 0.0
                    qtyEditTxt.setText("")
                }
                qtyEditTxt.clearFocus()
                this@StockTakeItemDtlActivity.hideKeyboard(qtyEditTxt)
                return@setOnKeyListener true
            }
            false
        }

        // Subtracts one only while the value is above 1, so 2.5 becomes 1.5. A value of 1 or less,
        // or unparseable text, clears the field and stores 0.0. An empty field is left as it is.
        minusBtn.setOnClickListener {
            if (qtyEditTxt.isFocused) {
                qtyEditTxt.clearFocus()
                this@StockTakeItemDtlActivity.hideKeyboard(qtyEditTxt)
            }

            val mQty =  qtyEditTxt.text.toString()
            if (mQty.isNotEmpty()) {
                val conMqty = mQty.toDoubleOrNull()
                if (conMqty != null && conMqty > 1.0) {
                    val newQty = (conMqty - 1).toStringAsFixed(stM.mCompInfo.stock_decimal)
                    dtl.quantity = newQty.toDouble()
                    qtyEditTxt.setText(newQty)
                } else {
                    dtl.quantity = 0.0
                    qtyEditTxt.setText("")
                }

            }
        }

        // SET REMARKS FOR THE LINE
        remark1EditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { dtl.remark_dtl1 = remark1EditTxt.text.toString() }
            override fun afterTextChanged(s: Editable) { }
        })
        // The remark watchers copy the full text into dtl on each change, in the same way as the
        // descriptions.
        remark2EditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { dtl.remark_dtl2 = remark2EditTxt.text.toString() }
            override fun afterTextChanged(s: Editable) { }
        })

        // SAVE BUTTON
        saveOrUpdateBtn.setOnClickListener {
            // In history mode the button reads Close and finishes without setting a result, so the
            // caller gets no reload flag.
            if (isHistory) {
                finish()
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                return@setOnClickListener
            }
            saveDetail()
        }
    }

    /**
     * The counter is one-based: idx 0 in a list of 5 lines reads (1/5). The header from
     * StockTakeManager must be set because it is dereferenced with !!, even for a new item whose
     * title does not show the counter.
     */
    private fun setBarTitle() {
        val strTitle = "(${(idx + 1)}/${stM.mStHdr!!.st_dtl_list.size})"
        if (isHistory) {
            title = "View Item $strTitle"
        } else if (isNew) {
            title = "New Item"
        } else {
            title = "Edit Item $strTitle"
        }
    }

    /**
     * Builds a new line only when a stock extra is present. The passed stock is reread from the
     * database by code and UOM, and the line is seeded from the current header and that stock. The
     * first row of the UOM list then supplies its UOM and rate; with an empty list the values from
     * addNewItem remain.
     */
    private fun createNewItem() {
        // EXTRA
        val extras = intent
        if (extras.hasExtra("stock")) {

            // INITIALIZE STOCK
            stk = extras.getSerializableExtra("stock") as Stock
            stk = db.getStockInfo(stk.stock_code, stk.uom)

            // CREATE THE LINE
            dtl = OutletStockTakeDtl()
            dtl.addNewItem(stM.mStHdr!!, stk)

            // USE THE FIRST UOM OF THE STOCK
            stkUOMList = db.getStockUOMList(stk.stock_code)
            for (stock in stkUOMList) {
                dtl.uom = stock.uom
                dtl.updateUOMRate(stock.rate)
                dtl.calculateBalQty()
                break
            }
        }
    }

    /**
     * Commits dtl and closes with RESULT_OK and isReload = true in every branch. A quantity of 0
     * decides the outcome: a new line with 0 is neither inserted nor added, while an existing line
     * with 0 is removed from the table and from the list at idx.
     */
    private fun saveDetail() {
        if (isNew) {
            if (dtl.quantity > 0.0) {
                // The insert comes first so the returned row id is on the line before it joins the
                // header list; later updates and deletes find the row by this id.
                val id = db.insertIntoOutletStockTakeDtl(dtl)
                dtl.id = id
                stM.mStHdr!!.st_dtl_list.add(dtl)
                updateAndCalculateDtl(dtl)
                Toast.makeText(this@StockTakeItemDtlActivity, "1 new item added into the list", Toast.LENGTH_SHORT).show()
            }
        } else {
            if (dtl.quantity > 0.0) {
                // UPDATE THE ITEM
                stM.mStHdr!!.st_dtl_list[idx] = dtl
                // Line and header totals are recalculated before the database update, so the row
                // written below holds whatever updateItem set on dtl.
                updateAndCalculateDtl(dtl)
                // UPDATE INTO THE DATABASE

                db.updateOutletStockTakDtl(dtl)
            } else {
                // DELETE THE ITEM
                val whereClause = "WHERE id = ${dtl.id}"
                // The row is matched by dtl.id. Afterwards the entry at idx is removed and header
                // totals are recomputed without it.
                db.deleteDataFromTable("temp_outlet_stock_take_dtl", whereClause)
                // REMOVE IT FROM THE LIST
                stM.mStHdr!!.st_dtl_list.removeAt(idx)
                // UPDATE PARENT TOTAL AMOUNT
                stM.mStHdr!!.updateTotalAmt(this@StockTakeItemDtlActivity)
                Toast.makeText(this@StockTakeItemDtlActivity, "1 item has been deleted from the list", Toast.LENGTH_SHORT).show()
            }
        }
        // The isReload extra with RESULT_OK tells the caller the list may have changed. It is sent
        // even when a new line with quantity 0 was dropped.
        val intent = Intent()
        intent.putExtra("isReload", true)
        setResult(Activity.RESULT_OK, intent)
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * The line is updated first, so the header recalculation runs after the line's own values have
     * changed.
     */
    private fun updateAndCalculateDtl(dtl: OutletStockTakeDtl) {
        // CALCULATE LINE TOTAL AMOUNT
        dtl.updateItem(this@StockTakeItemDtlActivity)
        // UPDATE PARENT TOTAL AMOUNT
        stM.mStHdr!!.updateTotalAmt(this@StockTakeItemDtlActivity)
    }

    /**
     * The adapter receives the image base URL and the path list loaded in initData. The indicator
     * is bound after the adapter is set, so it reflects the pages the adapter provides.
     */
    private fun createImageViewPager() {
        mainCardsViewPager.adapter = StockImageAdapter(this@StockTakeItemDtlActivity, supportFragmentManager, confM.userPref.imgPathURL, stkImgList)
        // Page spacing and number of pages kept off screen
        mainCardsViewPager.pageMargin = 10
        // pageMargin is in pixels, and a limit of 3 keeps up to three pages on each side of the
        // current one alive.
        mainCardsViewPager.offscreenPageLimit = 3
        mainCardsPagerIndicator.setViewPager(mainCardsViewPager)
    }

    /**
     * Image loader for the full-screen viewer: a non-empty path is loaded relative to imgPathURL,
     * and an empty one shows the stock_dummy drawable.
     */
    private fun loadPosterImage(imageView: ImageView, imgPath: String) {
        if (imgPath.isNotEmpty()) {
            imageView.loadImage("${confM.userPref.imgPathURL}$imgPath")
        } else{
            imageView.setImageResource(R.drawable.stock_dummy)
        }
    }

    override fun onCardAction(position: Int, imgView: ImageView) {
        // With no images, a single empty path is passed, which loadPosterImage turns into the
        // placeholder, so the viewer always has at least one page. imgViewer is assigned from the
        // chain's result, and the change listener reads it only on later page changes, after that
        // assignment.
        imgViewer = StfalconImageViewer.Builder(this@StockTakeItemDtlActivity, if (stkImgList.isNotEmpty()) stkImgList else listOf(""), this::loadPosterImage)
            .withStartPosition(position)
            .withTransitionFrom(imgView)
            .withImageChangeListener { imgViewer.updateTransitionImage(imgView) }
            .show()
    }

    /**
     * The update, delete and cancel items are shown only outside history mode; the menu itself is
     * always created.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.stock_take_item_menu, menu)
        val updateBtn = menu.findItem(R.id.action_update)
        val deleteBtn = menu.findItem(R.id.action_delete)
        val closeBtn = menu.findItem(R.id.action_cancel)
        if (isHistory) {
            updateBtn.isVisible = false
            deleteBtn.isVisible = false
            closeBtn.isVisible = false
        } else {
            updateBtn.isVisible = true
            deleteBtn.isVisible = true
            closeBtn.isVisible = true
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            // Takes the same path as the save button, including deletion when the quantity is 0.
            R.id.action_update -> {
                saveDetail()
            }
            R.id.action_delete -> {
                // Deletion is confirmed first. For an existing line, the row and the list entry at
                // idx are then removed, and the screen closes with a reload result.
                val dlgAlert = AlertDialog.Builder(this@StockTakeItemDtlActivity)
                dlgAlert.setTitle("Delete Item")
                dlgAlert.setMessage("Are you sure you want to delete this item?")
                dlgAlert.setPositiveButton("Ok")
                { dialog, _ ->
                    dialog.cancel()
                    // A new line has no stored row or list entry yet, so for it only the result is
                    // set and the screen closes.
                    if (!isNew) {
                    // DELETE THE ITEM
                    val whereClause = "WHERE id = ${dtl.id}"
                    // This is the same removal as saveDetail's zero-quantity branch: the row by
                    // id, then the list entry at idx, then the header totals.
                    db.deleteDataFromTable("temp_outlet_stock_take_dtl", whereClause)
                    // REMOVE IT FROM THE LIST
                    stM.mStHdr!!.st_dtl_list.removeAt(idx)
                    // UPDATE PARENT TOTAL AMOUNT
                    stM.mStHdr!!.updateTotalAmt(this@StockTakeItemDtlActivity)
                    }
                    Toast.makeText(this@StockTakeItemDtlActivity, "1 item has been deleted from the list", Toast.LENGTH_SHORT).show()
                    val intent = Intent()
                    intent.putExtra("isReload", true)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                }
                dlgAlert.setNegativeButton("Cancel")
                { dialog, _ ->
                    // cancel dialog
                    dialog.cancel()
                }
                dlgAlert.create().show()
            }
        }
        // Every selection is also passed to the superclass, which handles any item this method
        // does not match.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back closes without setting a result, so the caller receives the default cancelled result
     * and no reload flag; edits held only in dtl are not written to the database.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow behaves exactly like back.
        onBackPressed()
        return true
    }
}
