/*
 * Shows one text field for a stock item's third description, filled from the launching intent's
 * "desc3" extra and read-only when the "isEditable" extra is false. Saving sends the text back
 * under the same "desc3" key with RESULT_OK, while back and up close the screen without setting a
 * result.
 */
package com.galletix.thundersales.views.tab.order.addtocart.desc

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R

class StockDesc3Activity : AppCompatActivity() {

    private lateinit var stkDesc3dEditTxt: EditText
    private var desc3 = ""
    /**
     * Defaults to true, so a launch with no extras or no "isEditable" key leaves both the field
     * and the save action enabled.
     */
    private var isEditable = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_desc3)
        initView()
        initData()
        setupData()
    }

    private fun initView() {
        title = "Description 3"

        stkDesc3dEditTxt = findViewById(R.id.stkDesc3dEditTxt)
    }

    /**
     * Must run before setupData, which copies these values into the field.
     */
    private fun initData() {
        val bundle = intent.extras
        bundle?.let {
            desc3 = it.getString("desc3", "")
            isEditable = it.getBoolean("isEditable", true)
        }
    }

    private fun setupData() {
        stkDesc3dEditTxt.setText(desc3)

        if(!isEditable) {
            stkDesc3dEditTxt.isEnabled = false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.stock_desc3_menu, menu)
        // The menu is built after onCreate, so isEditable is already read here and a read-only
        // screen offers no save.
        if(!isEditable) {
            menu.findItem(R.id.action_save).isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save -> {

                val intent = Intent();
                // The caller has to read this same key from the result intent.
                intent.putExtra("desc3",stkDesc3dEditTxt.text.toString())
                setResult(Activity.RESULT_OK,intent)
                finish()
                overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)

            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Called after finish so the slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow takes the same path as back, with the same animation and no result.
        onBackPressed()
        return true
    }
}
