/*
 * Shows a switch for the aging report's six-month column setting and saves each toggle to
 * SharedPreferences. onCreate binds the switch, loads its stored state, then attaches the
 * listener; leaving by back or up always returns RESULT_OK with a slide animation.
 */
package com.galletix.thundersales.views.tab.report.aging.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Switch

import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.R
import com.galletix.thundersales.views.tab.setting.configuration.myPrefKey
import com.galletix.thundersales.views.tab.setting.configuration.reportSixMonthColKey

class ReportSettingActivity : AppCompatActivity() {

    private lateinit var switchSixMonthColumn: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_setting)
        initObject()
        // initView must run before setupView, because switchSixMonthColumn is lateinit and reading
        // it unbound throws.
        initView()
        initData()
        // The stored state is loaded before the listener is attached, so this first assignment is
        // not written back.
        setupView()
        setupOnClickListener()
    }

    private fun initView() {
        switchSixMonthColumn = findViewById(R.id.switchSixMonthColumn)
    }

    private fun initObject() {
    }

    private fun initData() {
    }

    private fun setupView() {
        val mPrefs = getSharedPreferences(myPrefKey, 0)
        // Defaults to checked when no value is stored.
        switchSixMonthColumn.isChecked = mPrefs.getBoolean(reportSixMonthColKey, true)
    }

    private fun setupOnClickListener() {
        val sp1 = this.getSharedPreferences("MyPref", 0)
        val Ed1 = sp1.edit()
        switchSixMonthColumn.setOnCheckedChangeListener { _, isChecked ->
            Ed1.putBoolean(reportSixMonthColKey, isChecked)
            Ed1.apply()
        }
    }

    override fun onBackPressed() {
        val returnIntent = Intent()
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
