/*
 * Shows the first remark of a transaction passed in under the "trans" extra, and lets the user
 * edit it unless the transaction is cancelled or confirmed. On save, only the remark1 column of
 * the matching temp_trans row is updated and the updated Trans is returned to the caller. The
 * setup steps in onCreate share the trans and remark1EditTxt fields, so they must run in their
 * current order.
 */
package com.galletix.thundersales.views.tab.order.remark

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Trans

class RemarkActivity : AppCompatActivity() {

    /**
     * Stays null until initData reads it from the intent; every later use dereferences it with !!.
     */
    private var trans: Trans? = null
    private lateinit var dbManager: DatabaseManager

    //view
    private lateinit var remark1EditTxt: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remark)

        title = "Remark"

        // initView must run before initData because initData writes into remark1EditTxt, and
        // setupView runs last because it reads the flags of the loaded trans.
        initObject()
        initView()
        initData()
        setupView()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        val intent = intent
        val bundle = intent!!.extras
        // Throws if the activity is started without extras or without a Trans under "trans".
        trans = bundle!!["trans"] as Trans
        remark1EditTxt.setText(trans!!.remark1)
    }

    private fun initView() {
        remark1EditTxt = findViewById(R.id.transRemark1dEditTxt)
    }

    private fun setupView(){
        // Editing is allowed only when neither flag equals 1; for example, is_confirm = 1 disables
        // the field and no keyboard is shown.
        if (trans!!.is_cancelled != 1 && trans!!.is_confirm != 1) {
            remark1EditTxt.isEnabled = true
            remark1EditTxt.requestFocus()
            val imm =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // SHOW_FORCED opens the keyboard right away, so the user can type without tapping the
            // field first.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        } else {
            remark1EditTxt.isEnabled = false
        }
    }

    private fun hideKeyboard(view: View){
        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.remark_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save_id -> {
                // The text is copied into trans first, so that both the database update and the
                // returned extra carry the new remark.
                trans!!.remark1 = remark1EditTxt!!.text.toString()

                val values = ContentValues()
                values.put("remark1", trans!!.remark1)

                // The "?" in the where clause is bound to the transaction id as a string, so only
                // the row with that id changes.
                dbManager.updateTableRow(
                    "temp_trans",
                    values,
                    "id = ?",
                    trans!!.id.toString()
                )

                hideKeyboard(remark1EditTxt)

                val callb = Intent()
                callb.putExtra("trans", trans)
                // The caller receives RESULT_OK with the whole updated Trans and can refresh
                // without reloading it.
                setResult(RESULT_OK, callb)
                finish()
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Back leaves without calling setResult or writing to the database, so the edited text is
        // discarded.
        super.onBackPressed()
        hideKeyboard(remark1EditTxt)
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar Up arrow takes the same path as Back and saves nothing.
        onBackPressed()
        return true
    }


}
