/*
 * Shows the remark1 text of the Trans passed in the "trans" intent extra in a disabled field, so
 * the user can read it but not edit it.
 */
package com.galletix.thundersales.views.tab.setting.transhistory

import android.os.Bundle
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.R
import com.galletix.thundersales.models.Trans

class TransRemarkActivity : AppCompatActivity() {

    private var trans: Trans? = null
    private lateinit var remark1EditTxt: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trans_remark)
        title = "Remark"

        // initView must run first, because initData writes into the lateinit EditText that
        // initView assigns.
        initView()
        initData()
    }

    private fun initData() {

        trans = intent.extras!!.get("trans") as Trans
        remark1EditTxt.setText(trans!!.remark1)
    }

    private fun initView() {
        remark1EditTxt = findViewById(R.id.transRemark1dEditTxt)
        remark1EditTxt.isEnabled = false
    }

    override fun onBackPressed() {
        this.finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
