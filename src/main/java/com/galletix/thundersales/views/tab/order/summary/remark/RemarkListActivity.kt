/*
 * Holds a working copy of the passed Trans. Each OK result from RemarkActivity replaces that copy
 * and redraws both remark texts. Back and up both end in onBackPressed, which hands the current
 * copy to the caller with RESULT_OK, even when nothing was edited.
 */
package com.galletix.thundersales.views.tab.order.summary.remark

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.views.tab.END_REMARK_REQUEST
import java.io.Serializable

/**
 * Lists remark 1 and remark 2 of the passed Trans; a row opens RemarkActivity for that type. The
 * Trans, with any saved remark, goes back to the caller when this screen closes.
 */
class RemarkListActivity : AppCompatActivity() {

    private lateinit var trans: Trans
    private var isHistory = false
    private lateinit var remark1TxtView: TextView
    private lateinit var remark2TxtView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remark_list)
        title = "Remark"

        // The extras must carry a Trans under "trans". Without it, the !! or the cast throws and
        // the screen cannot open.
        trans = intent.extras!!.get("trans") as Trans
        // This screen only passes isHistory on to RemarkActivity and does not read it itself.
        isHistory = intent.extras!!.getBoolean("isHistory", false)

        remark1TxtView = findViewById(R.id.remark1TxtView)
        remark2TxtView = findViewById(R.id.remark2TxtView)
        findViewById<View>(R.id.remark1LinearLayout).setOnClickListener { openRemark(1) }
        findViewById<View>(R.id.remark2LinearLayout).setOnClickListener { openRemark(2) }
        setupView()
    }

    private fun setupView() {
        remark1TxtView.text = trans.remark1
        remark2TxtView.text = trans.remark2
    }

    private fun openRemark(type: Int) {
        val intent = Intent(this, RemarkActivity::class.java)
        // The cast selects the Serializable overload of putExtra. Edits made in RemarkActivity
        // appear here only if it returns the Trans in its result.
        intent.putExtra("trans", trans as Serializable)
        intent.putExtra("type", type)
        intent.putExtra("isHistory", isHistory)
        startActivityForResult(intent, END_REMARK_REQUEST)
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result, or one with no data, keeps the current trans and the texts
        // unchanged.
        if (requestCode == END_REMARK_REQUEST && resultCode == RESULT_OK && data != null) {
            trans = data.getSerializableExtra("trans") as Trans
            setupView()
        }
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("trans", trans as Serializable)
        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        setResult(RESULT_OK, intent)
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
