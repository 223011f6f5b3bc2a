/*
 * Lets the user view and edit one of a transaction's two remarks, both received through the
 * launching intent. The per-type length limit is read from the database and enforced on the field.
 * The title shows the current length against that limit and is rebuilt on every text change.
 * Saving writes only the edited remark column to the temp_trans row, then returns the updated
 * Trans to the caller. onCreate must call initView before initData, because initData loads the
 * stored remark into the EditText.
 */
package com.galletix.thundersales.views.tab.order.summary.remark

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Trans
import java.io.Serializable

class RemarkActivity : AppCompatActivity() {

    private lateinit var trans: Trans
    /**
     * Selects the remark being edited: 2 means remark2, and any other value is treated as remark1.
     */
    private var type = 1
    private lateinit var remark1EditTxt: EditText

    // database
    private lateinit var db: DatabaseManager
    /**
     * These defaults apply when no configured row with a positive length exists for the current
     * type.
     */
    private var type1Length = 700
    private var type2Length = 100
    /**
     * When true the field is disabled and the save action is hidden, so the screen only displays
     * the remark.
     */
    private var isHistory = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remark)
        initObject()
        initView()
        initData()
        // setupView runs last, so the text watcher is attached after the stored remark is loaded.
        // The first title therefore comes from the setupTitle call at the end of initData.
        setupView()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        // Requires a Trans under "trans". If the extras bundle is missing, this line throws.
        val extras = intent.extras!!
        trans = extras.get("trans") as Trans
        type = intent.extras!!.getInt("type", 1)
        isHistory = intent.extras!!.getBoolean("isHistory", false)

        // Length limits configured per remark type (id 21 for remark 1, id 22 for remark 2)
        val mobileAppLength = db.getAllMobileAppLength()
        // The loop stops at the first row matching the current type with a positive length. For
        // example, type 2 with row id 22 of length 250 gives a limit of 250, while a row of length
        // 0 leaves the default 100.
        for (mobileAppLength1 in mobileAppLength) {
            if (type == 1 && mobileAppLength1.id == 21L && mobileAppLength1.length > 0) {
                type1Length = mobileAppLength1.length
                break
            }
            if (type == 2 && mobileAppLength1.id == 22L && mobileAppLength1.length > 0) {
                type2Length = mobileAppLength1.length
                break
            }
        }

        if (type == 2) {
            remark1EditTxt.setText(trans.remark2)
        } else {
            remark1EditTxt.setText(trans.remark1)
        }

        setupTitle()
    }

    private fun initView() {
        remark1EditTxt = findViewById(R.id.transRemark1dEditTxt)
    }

    private fun setupTitle() {
        val transRemarkLength: Int = if (type == 2) {
            type2Length
        } else {
            type1Length
        }

        // For example, remark "Hello" of type 1 with limit 700 gives "Remark 1 (5/700)".
        val title = String.format(
            "Remark %d (%d/%d)", type,
            remark1EditTxt.text.toString().length, transRemarkLength
        )
        this.title = title
    }

    private fun setupView() {
        // Editing is allowed only when the transaction reports itself editable and the screen is
        // not opened from history. The keyboard is then forced open on the focused field.
        if (trans.isTransEditable() && !isHistory) {
            remark1EditTxt.isEnabled = true
            remark1EditTxt.requestFocus()

            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
            imm!!.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        } else {
            remark1EditTxt.isEnabled = false
        }

        remark1EditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                setupTitle()
            }

            override fun afterTextChanged(s: Editable) {}
        })
        val transRemarkLength: Int = if (type == 2) {
            type2Length
        } else {
            type1Length
        }
        // Assigning the array replaces any filters already on the field, capping typed input at
        // the same limit the title shows.
        remark1EditTxt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(transRemarkLength))
    }

    private fun hideKeyboard(view: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
        imm!!.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.remark_menu, menu)
        if (isHistory) {
            menu.findItem(R.id.action_save_id).isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        if (item.itemId == R.id.action_save_id) {
            // Only the column of the edited remark is put, so the other remark in the row is left
            // untouched.
            val values = ContentValues()
            if (type == 2) {
                trans.remark2 = remark1EditTxt.text.toString()
                values.put("remark2", trans.remark2)
            } else {
                trans.remark1 = remark1EditTxt.text.toString()
                values.put("remark1", trans.remark1)
            }

            // Updates the temp_trans row whose id equals the transaction id.
            db.updateTableRow("temp_trans", values, "id = ?", trans.id.toString())

            //hide keyboard
            hideKeyboard(remark1EditTxt)

            val intent = Intent()
            // Returns the updated Trans, so the caller gets the new remark without rereading the
            // database.
            intent.putExtra("trans", trans as Serializable)
            setResult(RESULT_OK, intent)
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * No result is set here, so the caller receives RESULT_CANCELED and unsaved edits are dropped.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        //hide keyboard
        hideKeyboard(remark1EditTxt)

        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
