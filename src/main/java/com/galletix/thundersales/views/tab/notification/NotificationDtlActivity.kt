/*
 * Shows one notification that arrives as the "appNotification" intent extra. Its title becomes the
 * screen title, and its description and creation time fill the text field. The share menu action
 * sends the title, description and time as plain text through a system chooser. initView must run
 * before initData, because initData writes into the EditText that initView looks up. Back and up
 * navigation both close the screen with the same slide animation.
 */
package com.galletix.thundersales.views.tab.notification

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.models.AppNotification

class NotificationDtlActivity : AppCompatActivity() {

    private lateinit var notifDescdEditTxt: EditText
    private lateinit var notification: AppNotification

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_dtl)
        // Order matters here: the EditText has to be found before initData sets its text.
        initView()
        initData()
    }

    private fun initData() {
        val intent = intent
        val bundle = intent.extras
        if(bundle != null){
            // The extra is cast directly to AppNotification. The field stays uninitialised when
            // the intent carries no extras.
            notification = bundle.get("appNotification") as AppNotification
            title = notification.title
            // The description goes on the first line and created_at on the line after it.
            notifDescdEditTxt.setText("${notification.description}\n${notification.created_at}")
        }
    }

    private fun initView() {
        notifDescdEditTxt = findViewById(R.id.notifDescdEditTxt)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.notification_detail_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.action_share){
            val text = "${notification.title}\n${notification.description}\n${notification.created_at}"
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, text)
            // "Notify Admin" is only the chooser's heading. The user picks which app receives the
            // text.
            startActivity(Intent.createChooser(shareIntent, "Notify Admin"))
        }
        // Every item, share included, is also passed to super. This lets the home/up item still
        // reach onSupportNavigateUp.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow reuses the back handling, so both exits finish with the same slide
        // animation.
        onBackPressed()
        return true
    }
}
