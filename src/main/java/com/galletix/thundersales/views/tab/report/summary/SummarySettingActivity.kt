/*
 * Lets the user choose whether the report summary uses the create or sent date, stores the choice
 * as an int index in shared preferences, shows it in a text view, and returns it as a "dateType"
 * string extra on leaving. onCreate binds the views before setupView and the click listener use
 * them.
 */
package com.galletix.thundersales.views.tab.report.summary

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.views.tab.setting.configuration.myPrefKey
import com.galletix.thundersales.views.tab.setting.configuration.reportSummaryDateTypeKey

class SummarySettingActivity: AppCompatActivity() {

    private lateinit var transDateLL: LinearLayout
    private lateinit var transDateTxtView: TextView
    /**
     * Label returned to the caller; stays "Create Date" until setupView reads the preference.
     */
    private var dateType: String = "Create Date"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_summary_setting)
        this.initObject()
        this.initView()
        this.initData()
        this.setupView()
        this.setupOnClickListener()
    }

    private fun initObject() {

    }

    private fun initView() {
        transDateLL = findViewById(R.id.transDateLL)
        transDateTxtView = findViewById(R.id.transDateTxtView)
    }

    private fun initData() {

    }

    private fun setupView() {
        val pref: SharedPreferences = this.getSharedPreferences(myPrefKey, Context.MODE_PRIVATE)
        // A stored 1 means "Sent Date"; 0, which is the default when nothing is saved, or any
        // other number gives "Create Date".
        val savedDateType: Int = pref.getInt(reportSummaryDateTypeKey, 0)
        dateType = if (savedDateType == 1) {
            "Sent Date"
        } else {
            "Create Date"
        }
        transDateTxtView.text = dateType
    }

    private fun setupOnClickListener() {
        val pref: SharedPreferences = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = pref.edit()
        transDateLL.setOnClickListener {
            // The tapped index is saved as is, so this order must match setupView's mapping: 0 is
            // create and 1 is sent, while index 2 only closes the dialog.
            val items: Array<String> = arrayOf("Create Date", "Sent Date", "Cancel")
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle("Select a Date")
            builder.setItems(items) { dialog, which ->
                if (items[which] != "Cancel") {
                    dateType = items[which]
                    editor.putInt(reportSummaryDateTypeKey, which)
                    editor.apply()
                    // Rebuilds the label from preferences after the write.
                    setupView()
                }
            }
            val dialog: AlertDialog = builder.create()
            dialog.show()
        }
    }

    override fun onBackPressed() {
        // The result is set before finish so the caller receives the chosen label.
        val intent = Intent()
        intent.putExtra("dateType", dateType)
        setResult(RESULT_OK, intent)
        finish()
        this.overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Toolbar up behaves like back and returns the same result.
        this.onBackPressed()
        return true
    }
}
