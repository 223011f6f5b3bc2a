/*
 * Shows the office phone number and email address from AppManager in two labels. Back and up
 * navigation both close the screen with the same slide transition.
 */
package com.galletix.thundersales.views.tab.setting.contactus

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.R
import com.galletix.thundersales.utils.AppManager

class ContactUsActivity : AppCompatActivity() {

    private lateinit var officeTxtView: TextView
    private lateinit var emailTxtView: TextView
    private lateinit var app: AppManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        // Must be assigned before the label text below is built from it.
        app = AppManager.getInstance(this@ContactUsActivity)

        officeTxtView = findViewById(R.id.officeTxtView)
        emailTxtView = findViewById(R.id.emailTxtView)

        officeTxtView.text = "Phone No. : ${app.contactUsOffice}"
        emailTxtView.text = "Email : ${app.contactUsEmail}"
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Follows finish so the slide animation is used for this exit.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
