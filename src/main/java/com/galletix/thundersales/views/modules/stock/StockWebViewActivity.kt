/*
 * Shows the URL from the intent in a web view with JavaScript enabled, and closes with the slide
 * animation on back or up.
 */
package com.galletix.thundersales.views.modules.stock

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R

/**
 * Shows one stock attachment: the "name" extra is the title, the "url" extra is loaded.
 */
class StockWebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_web_view)
        title = intent.getStringExtra("name") ?: ""

        findViewById<WebView>(R.id.stkWebView).apply {
            settings.javaScriptEnabled = true
            // A plain WebViewClient keeps followed links inside this view instead of handing them
            // to a browser.
            webViewClient = WebViewClient()
            loadUrl(intent.getStringExtra("url") ?: "")
        }
    }

    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
