/*
 * Shows a static about screen. onCreate inflates the layout, binds five views, and fills them from
 * the app icon constant, the app name string, and the description and contact text held by the
 * AppManager instance. Both the system back key and the toolbar up arrow go through onBackPressed,
 * which closes the activity with a slide animation.
 */
package com.galletix.thundersales.views.tab.setting.aboutus

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.R
import com.galletix.thundersales.constant.kAppIcon
import com.galletix.thundersales.utils.AppManager

class AboutUsActivity : AppCompatActivity() {

    private lateinit var appImgView: ImageView
    private lateinit var titleTxtView: TextView
    private lateinit var descTxtView: TextView
    private lateinit var officeTxtView: TextView
    private lateinit var emailTxtView: TextView
    private lateinit var app: AppManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        // app is lateinit, so it must be assigned here, before the text assignments below read
        // from it.
        app = AppManager.getInstance(this@AboutUsActivity)

        appImgView = findViewById(R.id.appImgView)
        titleTxtView = findViewById(R.id.titleTxtView)
        descTxtView = findViewById(R.id.descTxtView)
        officeTxtView = findViewById(R.id.officeTxtView)
        emailTxtView = findViewById(R.id.emailTxtView)

        appImgView.setImageResource(kAppIcon)
        titleTxtView.text = getString(R.string.app_name)
        descTxtView.text = app.aboutUsDesc
        officeTxtView.text = "Phone No. : ${app.contactUsOffice}"
        emailTxtView.text = "Email : ${app.contactUsEmail}"
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Called right after finish so the slide animations replace the default exit transition.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Reuses the back logic, then returns true to report the up navigation as handled.
        onBackPressed()
        return true
    }

}
