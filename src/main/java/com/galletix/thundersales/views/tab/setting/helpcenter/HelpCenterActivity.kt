/*
 * Shows a help screen whose content comes only from the inflated layout. Back and up navigation
 * close it with a slide animation.
 */
package com.galletix.thundersales.views.tab.setting.helpcenter

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.R

class HelpCenterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_center)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returning true marks up navigation as handled.
        onBackPressed()
        return true
    }

}
