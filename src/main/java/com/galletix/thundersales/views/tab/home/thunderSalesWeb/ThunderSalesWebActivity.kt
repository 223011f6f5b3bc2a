package com.galletix.thundersales.views.tab.home.thunderSalesWeb

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.io.ByteArrayOutputStream

import com.galletix.thundersales.R
import com.galletix.thundersales.utils.NetworkManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ThunderSalesWebActivity : AppCompatActivity() {
    /**
     * Public and lateinit; it is only bound in initView, so any use before onCreate reaches that
     * call throws UninitializedPropertyAccessException.
     */
    lateinit var thunderWebView : WebView
    private lateinit var progressBarHor : ProgressBar
    private lateinit var spinner : ProgressBar
    private lateinit var swipeRefresh : SwipeRefreshLayout
    /**
     * Path appended to the base address; it stays empty when there are no extras or no "page" key,
     * so the base address alone is loaded.
     */
    var page = ""

    /**
     * WebView reports progress from 0 to 100; reaching this value hides the horizontal bar.
     */
    private val MAX_PROGRESS = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thunder_sales_web)

        // initData runs first so page is set before loadWebView reads it.
        initData()
        initView()
        initListener()
        loadWebView()
    }

    private fun initView(){
        thunderWebView = findViewById(R.id.thunderWebView)
        spinner = findViewById(R.id.progressBar)
        progressBarHor = findViewById(R.id.progressBarHor)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.colorPrimary))

        // Script and DOM storage support let the page's JavaScript and local storage work.
        thunderWebView.settings.javaScriptEnabled = true
        thunderWebView.settings.domStorageEnabled = true
        // Overview mode with a wide viewport zooms out so the page's layout width fits the screen.
        thunderWebView.settings.loadWithOverviewMode = true
        thunderWebView.settings.useWideViewPort = true
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        thunderWebView.settings.builtInZoomControls = true
        thunderWebView.settings.displayZoomControls = false
        thunderWebView.settings.setSupportZoom(true)
        thunderWebView.settings.defaultTextEncodingName = "utf-8"

        setWebClient()
    }

    private fun initData(){
        intent.extras?.let {
            // The default "" is returned when the key is missing.
            page = it.getString("page","")
        }
    }

    private fun setWebClient(){
        thunderWebView.webViewClient = object : WebViewClient() {
            // Every branch returns true, so the WebView never loads the URL on its own; ordinary
            // links are loaded explicitly in the else branch.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Check if the URL starts with "fb://" (Facebook protocol scheme)
                if (url.startsWith("fb://")) {
                    // Extract the profile ID from the URL
                    val profileId = Regex("fb://profile/([0-9]+)").find(url, 0)
                    profileId?.let {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse("fb://profile/" + it.groupValues[1])
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            // Handle the case where the Facebook app is not installed
                            Log.e("Error" , "$e")
                        }
                    }
                    // Return true to indicate that the URL has been handled
                    return true
                } else if(url.startsWith("whatsapp://")){
                    // WhatsApp phone number and message
                    val phoneRegex = Regex("phone=([0-9]+)")
                    // Captures the text value up to the next & or the end of the URL.
                    val textRegex = Regex("text=([^&]+)")
                    val phoneResult = phoneRegex.find(url, 0)
                    val textResult = textRegex.find(url, 0)

                    phoneResult?.let {
                        val phoneNumber = it.groupValues[1]
                        val message = textResult?.let { it.groupValues[1].replace("%20" , " ") } ?: "Hi, I would like to know more about Thunder Sales App"

                        // Create an intent to open WhatsApp chat with the contact and pre-fill the message
                        val intent = Intent(Intent.ACTION_VIEW)
                        // The captured digits are prefixed with "+60" exactly as written, so the
                        // link must carry the number without that prefix.
                        intent.data = Uri.parse("whatsapp://send?phone=+60$phoneNumber&text=$message")
                        try {
                            startActivity(intent)
                        } catch (e : ActivityNotFoundException) {
                            // Handle the case where the WhatsApp app is not installed
                            Log.e("Error" , "$e")
                        }
                    }
                    return true
                }
                else {
                    // Handle other URLs in your WebView as usual
                    view.loadUrl(url)
                }
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                showProgress(true)
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                showProgress(false)
            }
        }

        thunderWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

                // The bar's value is updated on every callback, whether or not it is visible.
                progressBarHor.progress = newProgress

                // The bar is shown again only while a later load is still under 100, after a
                // finished load has hidden it.
                if (newProgress < MAX_PROGRESS && progressBarHor.visibility == ProgressBar.GONE) {
                    progressBarHor.visibility = ProgressBar.VISIBLE
                }

                if (newProgress == MAX_PROGRESS) {
                    progressBarHor.visibility = ProgressBar.GONE
                }
            }
        }
    }

    private fun initListener(){
        swipeRefresh.setOnRefreshListener {
            // refreshAction only starts a load and returns, so the indicator is cleared at once;
            // load progress is shown by showProgress and the horizontal bar instead.
            swipeRefresh.isRefreshing = true
            refreshAction()
            swipeRefresh.isRefreshing = false
        }
    }

    private fun loadWebView(){
        // Runs on the main dispatcher so showProgress touches views on the UI thread; the block
        // inside withContext is posted back with runOnUiThread because WebView calls must run on
        // the UI thread, and withContext returns once it is posted.
        GlobalScope.launch(Dispatchers.Main) {
            showProgress(true)
            withContext(Dispatchers.IO) {
                runOnUiThread {
                    val isOnline = NetworkManager.isOnline(this@ThunderSalesWebActivity)
                    if(!isOnline){
                        // No internet Connection
                        val imageBase64 = "data:image/png;base64," + getBase64Image(
                            this@ThunderSalesWebActivity,
                            R.drawable.no_internet
                        )
                        val message = """
                <html>
                <head>
                    <style>
                        /* Center the content horizontally and vertically */
                        body {
                            display: flex;
                            justify-content: center;
                            align-items: center;
                            height: 100vh;
                            flex-direction: column; /* Stack items vertically */
                        }
                        
                        /* Style for the text */
                        p {
                            color: red;
                            font-size: 50px;
                        }
                    </style>
                </head>
                <body>
                    <img src="$imageBase64" alt="No internet connection" width="200" height="200" />
                    <p>No Internet Connection</p>
                </body>
                </html>
            """.trimIndent()
                        // Content loaded this way gets a data: URL, which refreshAction uses to
                        // tell the offline page apart from a real page.
                        thunderWebView.loadData(message, "text/html", "utf-8")
                    }else{
                        thunderWebView.loadUrl( "https://shop.example/" + page)
                    }
                }
            }
        }
    }

    // Function to convert the PNG image to a base64 string
    fun getBase64Image(context: Context, drawableResId: Int): String {
        // decodeResource returns a Bitmap from the drawable, which is then compressed into memory.
        val bitmap = BitmapFactory.decodeResource(context.resources, drawableResId)
        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        // Base64.DEFAULT breaks the encoded text into lines.
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    private fun refreshAction(){
        val currentUrl = thunderWebView.url
        // A null URL means nothing has loaded yet and a data: URL means the offline page is
        // showing; both go through loadWebView so the network is checked again. Any real page is
        // reloaded in place instead.
        if (currentUrl == null || currentUrl.startsWith("data:")) {
            loadWebView()
        } else {
            thunderWebView.reload()
        }
    }

    private fun showProgress(show: Boolean) {
        // HONEYCOMB_MR2 is API level 13; older devices take the plain visibility switch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            // Visibility is set at once and set again in onAnimationEnd, so both views end in the
            // state matching show.
            swipeRefresh.visibility = if (show) View.GONE else View.VISIBLE
            swipeRefresh.animate().setDuration(shortAnimTime)
                .alpha((if (show) 0 else 1).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        swipeRefresh.visibility = if (show) View.GONE else View.VISIBLE
                    }
                })
            // The spinner is always set opposite to the swipe layout.
            spinner.visibility = if (show) View.VISIBLE else View.GONE
            spinner.animate().setDuration(shortAnimTime)
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        spinner.visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            spinner.visibility = if (show) View.VISIBLE else View.GONE
            swipeRefresh.visibility = if (show)  View.GONE else View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the custom action bar menu layout
        menuInflater.inflate(R.menu.webview_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Back and forward do nothing when the WebView has no history in that direction.
        when (item.itemId) {
            R.id.action_back -> {
                if (thunderWebView.canGoBack()) {
                    thunderWebView.goBack()
                }
            }
            R.id.action_forward -> {
                if (thunderWebView.canGoForward()) {
                    thunderWebView.goForward()
                }
            }
            // Unlike swipe refresh, this always goes through loadWebView, so the network is
            // checked and the start address plus page is loaded again.
            R.id.action_refresh -> {
                // Reload the WebView content
                loadWebView()
            }
        }
        // Every item falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // super.onBackPressed closes the activity, then overridePendingTransition sets the slide
        // animations used for leaving.
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter , R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The Up arrow leaves the activity directly and does not walk the WebView's history.
        onBackPressed()
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key walks the web history first and only closes the activity when none is left;
        // returning true consumes the key so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            if (thunderWebView.canGoBack()) {
                thunderWebView.goBack()
            }else{
                onBackPressed()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
