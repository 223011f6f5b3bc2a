/*
 * Lets the user edit a check-in's memo and returns the text to the caller. onCreate inflates the
 * layout and binds the EditText before initData fills it from the CheckIn. It then focuses the
 * field and forces the soft keyboard up. The update menu action sends the text back as the "memo"
 * extra with RESULT_OK. Leaving by back sets no result, so the caller receives RESULT_CANCELED.
 */
package com.galletix.thundersales.views.modules.checkin

import android.app.Activity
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
import com.galletix.thundersales.models.CheckIn

class CheckInMemoActivity : AppCompatActivity() {
    private lateinit var memoEditTxt: EditText
    private var checkin : CheckIn?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in_memo)
        // initView must come before initData, which writes into memoEditTxt.
        initView()
        initData(savedInstanceState)
        memoEditTxt.requestFocus()
        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_FORCED keeps the keyboard open until it is explicitly hidden, so both exit paths
        // call hideKeyboard to close it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        checkin = savedInstanceState.getSerializable("checkin") as CheckIn
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("checkin",checkin)
        super.onSaveInstanceState(outState)
    }

    private fun initView() {
        memoEditTxt = findViewById(R.id.memoEditTxt)
    }

    private fun initData(savedInstanceState: Bundle?) {
        // A saved bundle takes precedence over the intent extra, so a recreated activity keeps the
        // CheckIn it was saved with.
        if(savedInstanceState != null){
            checkin = savedInstanceState.getSerializable("checkin") as CheckIn
        }else{
            val intent = intent
            checkin = intent.extras!!.get("checkin") as CheckIn
        }
        memoEditTxt.setText(checkin!!.memo)
    }

    private fun hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // A flags value of 0 hides the keyboard regardless of how it was shown.
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.checkin_memo_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_update -> {
                hideKeyboard(memoEditTxt)
                val data = Intent()
                // Only the memo text is returned; the CheckIn object itself is not modified here.
                data.putExtra("memo",memoEditTxt.text.toString())
                setResult(Activity.RESULT_OK,data)
                finish()
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            }

        }
        return super.onOptionsItemSelected(item)
    }
    override fun onBackPressed() {
        super.onBackPressed()
        hideKeyboard(memoEditTxt)
        finish()
        overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
