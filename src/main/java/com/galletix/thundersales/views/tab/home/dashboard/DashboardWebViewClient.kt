package com.galletix.thundersales.views.tab.home.dashboard

import android.webkit.WebViewClient

/**
 * The dashboard's web view client: a link in the chart page opens in the same web view, not in
 * a browser.
 */
class DashboardWebViewClient : WebViewClient()
