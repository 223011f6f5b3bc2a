/*
 * Shows a web report inside a WebView, or a built-in offline page when there is no network.
 * onCreate runs a fixed order of steps: it reads the saved token and company id, builds the report
 * path and title from the intent extras, sets up the views and WebView clients, attaches the swipe
 * listener, then loads the page. The shared headerMap carries the bearer header for the first
 * load. The page callbacks switch between the spinner and the content, and the chrome client
 * drives the horizontal progress bar. Back, forward and refresh from the menu and the Back key
 * move through the WebView history before the screen closes.
 */
package com.galletix.thundersales.views.tab.report.customreport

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
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galletix.thundersales.R
import com.galletix.thundersales.utils.NetworkManager
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomReportActivity : AppCompatActivity() {

    /**
     * Read from preferences in initData; empty when nothing is stored, which still produces a
     * header of "Bearer " with no token.
     */
    private var accessToken: String = ""
    private var companyID: Int = 0
    private var udfLink: String = ""
    /**
     * When true, the company query parameter is not appended to udfLink.
     */
    private var isFromStkDtl: Boolean = false

    private lateinit var reportWebView: WebView
    private lateinit var spinner: ProgressBar
    private lateinit var progressBarHor: ProgressBar
    private lateinit var swipeRefresh:SwipeRefreshLayout

    /**
     * Headers sent with the main report request; filled once in initData before any load.
     */
    private val headerMap: HashMap<String, String> = HashMap()

    /**
     * Matches the 0 to 100 range that WebChromeClient reports as page progress.
     */
    private val MAX_PROGRESS = 100
    private var reportTitle : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_report)
        title = ""

        initObject()
        initData()
        initView()
        initListener()
        loadReportData()
    }

    private fun initObject() {

    }

    private fun initData() {
        val sharedPreferences = getSharedPreferences(
            "MyPref",
            Context.MODE_PRIVATE
        )
        // getString with a non-null default returns that default when the key is missing, so the
        // !! does not throw for an absent key.
        accessToken = sharedPreferences.getString("accessToken", "")!!
        companyID = sharedPreferences.getInt("companyID", 0)

        headerMap["authorization"] = "Bearer $accessToken"

        var intent = intent
        var extras = intent.extras
        if (extras != null) {
            udfLink = extras.getString("udfLink", "")
            if (intent.hasExtra("isFromStkDtl")) {
                isFromStkDtl =
                    extras.getBoolean("isFromStkDtl", false)
            }
            // For example, udfLink "sales" with companyID 7 becomes "sales?comp_id=7". If the link
            // already has a query, a second "?" is appended as is.
            if (!isFromStkDtl) udfLink += "?comp_id=$companyID"
            reportTitle = extras.getString("reportTitle", "")
        }
        // Must run after reportTitle is read. When there are no extras, the title stays empty and
        // udfLink stays empty.
        setTitle()

    }

    private fun initView() {
        reportWebView = findViewById(R.id.reportWebView)
        spinner = findViewById(R.id.progressBar)
        progressBarHor = findViewById(R.id.progressBarHor)
        swipeRefresh = findViewById(R.id.swipeRefresh)

        // getColor(int) is the older Resources call without a theme argument.
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.colorPrimary))

        with(reportWebView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true

            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true

            displayZoomControls = false
            setSupportZoom(true)
            setDefaultTextEncodingName("utf-8")
        }
        setWebClient()
    }

    private fun setWebClient() {
        reportWebView.webViewClient = object : WebViewClient() {
            // PDF links are handed to an external viewer. Every other link is loaded in this same
            // WebView, and true tells the WebView that the load has been handled here. These
            // follow-up loads are sent without headerMap.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                //open PDF links in an external viewer
                Log.i("robin",url)
                if (url.endsWith(".pdf")) {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.setDataAndType(Uri.parse(url), "application/pdf")
                    // The catch below keeps the activity running when no app can open the PDF.
                    // True is still returned, so the WebView stays on the current page.
                    i.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    try {
                        startActivity(i)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                        Log.e("robin","error: ${e.message}")
                    }
                    return true
                }
                view.loadUrl(url)
                return true
            }

            // Each page start hides the content behind the spinner, and onPageFinished restores
            // it. This also happens for links opened inside the page.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                showProgress(true)
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                showProgress(false)
            }
        }
        reportWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBarHor.progress = newProgress

                // The bar is made visible again only when it was hidden, so that a new load after
                // a finished one shows it again.
                if (newProgress < MAX_PROGRESS && progressBarHor.visibility == View.GONE) {
                    progressBarHor.visibility = View.VISIBLE
                }
                if (newProgress == MAX_PROGRESS) {
                    progressBarHor.visibility = View.GONE
                }
            }
        }
    }

    private fun initListener() {
        // reload() only starts the load and returns at once, so the swipe indicator is cleared
        // right away. The page callbacks show progress from then on.
        swipeRefresh.setOnRefreshListener {
            swipeRefresh.isRefreshing = true
            refreshAction()
            swipeRefresh.isRefreshing = false
        }
    }

    private fun setTitle() {
        // The custom action bar view holds the report name. Clearing title stops the default title
        // from showing next to it. supportActionBar!! throws if the theme has no action bar.
        val view_ = View.inflate(this, R.layout.custom_report_action_bar, null)
        view_.findViewById<TextView>(R.id.reportName).text = reportTitle
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(view_)
        title = ""
    }

    private fun loadReportData() {
        // The coroutine shows the spinner on the main thread and then switches to IO.
        // showDataInWebView then posts its work back to the UI thread, because WebView calls must
        // run there.
        GlobalScope.launch(Dispatchers.Main) {
            showProgress(true)
            withContext(Dispatchers.IO) {
                showDataInWebView()
            }
        }
    }

    /**
     * Checks connectivity each time it is called. When offline it builds a self-contained HTML
     * page with the drawable inlined as a base64 data URI, so no network fetch is needed. When
     * online it requests the report path with the authorization header.
     */
    internal fun showDataInWebView() {
        runOnUiThread(object : Runnable {
            override fun run() {
                val online = NetworkManager.isOnline(this@CustomReportActivity)

                if(!online){
                    val base64Image = "data:image/png;base64," + getBase64Image(this@CustomReportActivity, R.drawable.no_internet)
                    val myHtml = """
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
                    <img src="$base64Image" alt="No internet connection" width="200" height="200" />
                    <p>No Internet Connection</p>
                </body>
                </html>
            """.trimIndent()
                    // loadData with the "utf-8" encoding argument treats the string as plain,
                    // non-base64 content.
                    reportWebView.loadData(myHtml, "text/html", "utf-8")
                }
                else{
                    reportWebView.loadUrl(
                        "https://reports.example/" + udfLink,
                        headerMap
                    )
                }
            }
        })
    }

    /**
     * Decodes the drawable to a bitmap and compresses it to PNG in memory. The PNG format is
     * lossless, so the quality value of 100 has no effect. Base64.DEFAULT inserts line breaks into
     * the output, which data URIs in the WebView still accept.
     */
    private fun getBase64Image(context: Context, drawableResId: Int): String {
        var bitmap = BitmapFactory.decodeResource(context.resources, drawableResId)
        var outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        var byteArray = outputStream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    private fun refreshAction() {
        reportWebView.reload()
    }

    /**
     * Swaps the content and the spinner. With show true, swipeRefresh becomes GONE and fades to
     * alpha 0 while the spinner fades in, and the reverse happens for false. The end listeners set
     * visibility again, so the final state is correct after the animation. HONEYCOMB_MR2 is API
     * 13; below it, visibility is switched without animation.
     */
    private fun showProgress(show: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

            swipeRefresh.visibility = if (show) View.GONE else View.VISIBLE
            swipeRefresh.animate().setDuration(shortAnimTime)
                .alpha((if (show) 0 else 1).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        swipeRefresh.visibility = if (show) View.GONE else View.VISIBLE
                    }
                })
            spinner.visibility = if (show) View.VISIBLE else View.GONE
            spinner.animate().setDuration(shortAnimTime)
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        spinner.visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
        } else {
            spinner.visibility = if (show) View.VISIBLE else View.GONE
            swipeRefresh.visibility = if (show) View.GONE else View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.webview_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The back and forward items do nothing when there is no history in that direction.
            // Every item still falls through to the super call.
            R.id.action_back -> {
                if (reportWebView.canGoBack()) reportWebView.goBack()
            }
            R.id.action_forward -> {
                if (reportWebView.canGoForward()) reportWebView.goForward()
            }
            R.id.action_refresh -> {
                // Unlike the swipe gesture, which reloads the current URL, this re-runs the
                // connectivity check and loads the base report again.
                showDataInWebView()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // super already finishes the activity; the slide transition is applied as it closes.
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Sends toolbar Up through the same close path and transition as Back, skipping the
        // WebView history.
        onBackPressed()
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // On a Back key press, go back in the web history if possible, otherwise leave the screen
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.reportWebView.canGoBack()) {
                this.reportWebView.goBack()
            } else {
                onBackPressed()
            }

            // Returning true consumes the key, so the system's own Back handling does not also
            // run.
            return true
        }
        // Other keys go to the default handling
        return super.onKeyDown(keyCode, event)
    }
}
