/*
 * Shows five switches for report options and keeps them in step with shared preferences. onCreate
 * binds the switches, sets each one from a stored boolean in setupView, and only then adds change
 * listeners that write each new state back under the same key. setupView reads the preference file
 * named by myPrefKey, while the listeners write to the file named "MyPref". Leaving by back or up
 * returns RESULT_OK with an empty intent, so the caller can reload its report settings.
 */
package com.galletix.thundersales.views.tab.report.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.views.tab.setting.configuration.myPrefKey
import com.galletix.thundersales.views.tab.setting.configuration.reportLocationColKey
import com.galletix.thundersales.views.tab.setting.configuration.reportMonthToLatestKey
import com.galletix.thundersales.views.tab.setting.configuration.reportPDCHighlightKey
import com.galletix.thundersales.views.tab.setting.configuration.reportShipArriveColKey
import com.galletix.thundersales.views.tab.setting.configuration.reportSixMonthColKey

class ReportSettingActivity : AppCompatActivity() {

    /**
     * Bound in initView, which must run before setupView or setupOnClickListener touches them, or
     * lateinit access throws.
     */
    private lateinit var switchSixMonthColumn : Switch
    private lateinit var switchLocationColumn : Switch
    private lateinit var switchShipArriveColumn : Switch
    private lateinit var switchMonthToLatest : Switch
    private lateinit var switchPDCHighlight : Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_setting)

        initObject()
        initView()
        initData()
        // setupView runs before setupOnClickListener, so setting isChecked from stored values does
        // not fire listeners and write the same values back.
        setupView()
        setupOnClickListener()

    }

    private fun initObject(){}

    private fun initView(){
        switchSixMonthColumn = findViewById(R.id.switchSixMonthColumn)
        switchLocationColumn = findViewById(R.id.switchLocationColumn)
        switchShipArriveColumn = findViewById(R.id.switchShipArriveColumn)
        switchMonthToLatest = findViewById(R.id.switchMonthToLatest)
        switchPDCHighlight = findViewById(R.id.switchPDCHighlight)
    }

    private fun initData(){}

    private fun setupView(){

        // set value from share pref
        val pref = getSharedPreferences(myPrefKey, Context.MODE_PRIVATE)
        // Only the six-month column defaults to on when no value is stored; the other four default
        // to off.
        val sixMonthColumn = pref.getBoolean(reportSixMonthColKey, true)
        switchSixMonthColumn.isChecked = sixMonthColumn
        val locationColumn = pref.getBoolean(reportLocationColKey, false)
        switchLocationColumn.isChecked = locationColumn
        val shipArriveColumn = pref.getBoolean(reportShipArriveColKey, false)
        switchShipArriveColumn.isChecked = shipArriveColumn
        val monthToLatest = pref.getBoolean(reportMonthToLatestKey, false)
        switchMonthToLatest.isChecked = monthToLatest
        val pdcHighlight = pref.getBoolean(reportPDCHighlightKey, false)
        switchPDCHighlight.isChecked = pdcHighlight
    }

    private fun setupOnClickListener(){

        // set value to share pref
        val pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // One editor is shared by all five listeners; each toggle puts its own key and calls
        // apply, which writes in the background without blocking the UI thread.
        val editor = pref.edit()

        // b is the switch's new checked state, stored as is under that switch's key.
        switchSixMonthColumn.setOnCheckedChangeListener { _, b ->
            editor.putBoolean(reportSixMonthColKey, b)
            editor.apply()
        }
        switchLocationColumn.setOnCheckedChangeListener { _, b ->
            editor.putBoolean(reportLocationColKey, b)
            editor.apply()
        }
        switchShipArriveColumn.setOnCheckedChangeListener { _, b ->
            editor.putBoolean(reportShipArriveColKey, b)
            editor.apply()
        }
        switchMonthToLatest.setOnCheckedChangeListener { _, b ->
            editor.putBoolean(reportMonthToLatestKey, b)
            editor.apply()
        }
        switchPDCHighlight.setOnCheckedChangeListener { _, b ->
            editor.putBoolean(reportPDCHighlightKey, b)
            editor.apply()
        }

    }

    /**
     * super is not called; the result is set and then finish runs, so the caller always gets
     * RESULT_OK, followed by the slide exit animation.
     */
    override fun onBackPressed() {
        val resultIntent = Intent()
        setResult(RESULT_OK, resultIntent)
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * The up arrow goes through the same path as back, so both give the same result and animation.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
