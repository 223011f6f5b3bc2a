/*
 * Edits one of five free-text fields (udf1 to udf5) on a Trans passed in through the intent, with
 * the intent's position extra choosing the field. The DefaultTransUDF extra supplies the caption
 * and maximum length. The title shows the current length against that maximum. Saving writes only
 * the chosen column to the matching temp_trans row and returns the changed Trans as the activity
 * result. In history mode the screen is read-only and nothing is saved.
 */
package com.galletix.thundersales.views.tab.order.summary.udf

import android.app.Activity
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
import com.galletix.thundersales.models.DefaultTransUDF
import com.galletix.thundersales.models.Trans

import java.io.Serializable

class UdfInputActivity : AppCompatActivity() {
    private lateinit var db: DatabaseManager
    private lateinit var transUdfEditTxt: EditText
    private var trans: Trans? = null
    private var dUdf: DefaultTransUDF? = null
    /**
     * Index 0 to 4 selects udf1 to udf5; any other value leaves the box empty and changes no field
     * on save.
     */
    private var position = 0
    private var isHistory = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_udf_input)
        // Order matters: initView must bind the EditText before initData fills it and reads its
        // length. setupView then needs trans, dUdf and isHistory loaded.
        initObject()
        initView()
        initData()
        setupView()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        // Each extra is required here, and a missing bundle or a missing trans or dUdf throws.
        trans = intent.extras!!["trans"] as Trans
        dUdf = intent.extras!!["dUdf"] as DefaultTransUDF
        position = intent.extras!!.getInt("position", 0)
        isHistory = intent.extras!!.getBoolean("isHistory", false)
        when (position) {
            0 -> transUdfEditTxt!!.setText(trans!!.udf1)
            1 -> transUdfEditTxt!!.setText(trans!!.udf2)
            2 -> transUdfEditTxt!!.setText(trans!!.udf3)
            3 -> transUdfEditTxt!!.setText(trans!!.udf4)
            4 -> transUdfEditTxt!!.setText(trans!!.udf5)
        }
        // Called directly because the text watcher is attached later in setupView, so this initial
        // fill does not trigger it.
        setupTitle()
    }

    private fun initView() {
        transUdfEditTxt = findViewById<View>(R.id.transUdfEditTxt) as EditText
    }

    private fun setupTitle() {
        val max_len = dUdf!!.max_len
        // For example, caption "Ref" with 3 characters typed and max_len 20 gives the title "Ref
        // (3/20)".
        title = String.format("%s (%d/%d)", dUdf!!.caption, transUdfEditTxt!!.text.toString().length, max_len)
    }

    private fun setupView() {
        // Input is enabled and the keyboard forced open only when the transaction is editable and
        // this is not a history view.
        if (trans!!.isTransEditable() && !isHistory) {
            transUdfEditTxt!!.isEnabled = true
            transUdfEditTxt!!.requestFocus()
            val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        } else {
            transUdfEditTxt!!.isEnabled = false
        }
        // Keeps the length counter in the title current on every edit.
        transUdfEditTxt!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                setupTitle()
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        val max_len = dUdf!!.max_len
        // Set after the initial text is loaded, so the cap applies to later input. It replaces any
        // filters defined in the layout.
        transUdfEditTxt!!.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(max_len))
    }

    private fun hideKeyboard(view: View) {
        val imm = this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.remark_menu, menu)

        //no saving in history view
        if (isHistory) {
            // Hides the save action so history entries cannot be written.
            menu.findItem(R.id.action_save_id).isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_save_id) {

            //history entries are read-only
            if (!isHistory) {
                // Holds just the one edited column, so the other udf columns in the row stay
                // unchanged.
                val values = ContentValues()
                when (position) {
                    0 -> {
                        trans!!.udf1 = transUdfEditTxt!!.text.toString()
                        values.put("udf1", trans!!.udf1)
                    }
                    1 -> {
                        trans!!.udf2 = transUdfEditTxt!!.text.toString()
                        values.put("udf2", trans!!.udf2)
                    }
                    2 -> {
                        trans!!.udf3 = transUdfEditTxt!!.text.toString()
                        values.put("udf3", trans!!.udf3)
                    }
                    3 -> {
                        trans!!.udf4 = transUdfEditTxt!!.text.toString()
                        values.put("udf4", trans!!.udf4)
                    }
                    4 -> {
                        trans!!.udf5 = transUdfEditTxt!!.text.toString()
                        values.put("udf5", trans!!.udf5)
                    }
                }
                // Updates the temp_trans row whose id equals this transaction's id.
                db.updateTableRow("temp_trans", values, "id = ?", trans!!.id.toString())
                hideKeyboard(transUdfEditTxt!!)
                val returnIntent = Intent()
                // Hands back the whole updated Trans so the caller can refresh without re-reading
                // the database.
                returnIntent.putExtra("trans", trans!! as Serializable)
                setResult(Activity.RESULT_OK, returnIntent)
            }
            // Reached in history mode too. There no result is set, so the caller receives the
            // default cancelled result.
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        hideKeyboard(transUdfEditTxt!!)
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation takes the same exit as the back button: hide the keyboard and slide out,
        // with no result set.
        onBackPressed()
        return true
    }
}
