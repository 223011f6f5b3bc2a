/*
 * Drives a sales dashboard whose content is shown in a WebView, with loading handed to a
 * DashboardDataLoader coroutine on the main dispatcher. Each menu filter choice sets
 * dateFilterType, the dateF/dateT calendars and their yyyy-MM-dd strings, then calls
 * getDashboardData again. Helper methods turn database totals and the top lists into a
 * labels-and-datasets object and HTML table rows, with random colors per bar. The filter fields
 * must be set before getDashboardData runs, because monthlySalesData reads them when it builds its
 * queries.
 */
package com.galletix.thundersales.views.tab.home.dashboard

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.SalesInvHist
import com.galletix.thundersales.models.SalesInvHistDtl
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.utils.extension.getMonth
import com.galletix.thundersales.utils.extension.toStringAsFixed
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DashboardActivity : AppCompatActivity() {

    internal lateinit var db: DatabaseManager
    /**
     * Start and end of the active range. For Today and a picked custom date both hold the same
     * day, and only their date part is used.
     */
    private lateinit var dateF: Calendar
    private lateinit var dateT: Calendar
    /**
     * dateF and dateT formatted as yyyy-MM-dd. They are placed straight into the BETWEEN condition
     * of monthlySalesData.
     */
    internal var dateFromStr: String = ""
    internal var dateToStr: String = ""
    internal var dateFilterType: Int = 0 /* 1 -> Today / Custom Date, 2 -> This Month, 0 -> Custom Year */
    /**
     * Year used when dateFilterType is 0. It starts as the current year and is changed only by the
     * year picker.
     */
    internal var filteredYear: Int = 0
    internal var htmlStr: String = ""
    /**
     * Hex colors, at most one per bar. generateRandomColorList refills the list each time
     * monthlySalesData runs.
     */
    internal var colorList = arrayListOf<String>()
    internal var topStkList = arrayListOf<SalesInvHistDtl>()
    internal lateinit var pdfM: PDFManager

    internal var topCustList = arrayListOf<SalesInvHist>()
    internal var topStkGroupList = arrayListOf<Stock>()
    internal var topStkCatList = arrayListOf<Stock>()

    internal lateinit var summaryWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        title = "Sales Dashboard"
        // Order matters: db and pdfM come first, then the WebView, then initData, which starts the
        // data load.
        initObject()
        initView()
        initData()
    }


    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        pdfM = PDFManager.getInstance(this)
    }

    private fun initData() {
        dateF = Calendar.getInstance()
        dateT = Calendar.getInstance()
        // dateFilterType is still 0 here, so the first load is a month-by-month view of the
        // current year.
        filteredYear = Calendar.getInstance().get(Calendar.YEAR)
        getDashboardData()
    }

    private fun initView() {
        summaryWebView = findViewById(R.id.summaryWebView)
        // JavaScript and file access are turned on and the cache is bypassed. A wide viewport with
        // overview mode fits the page to the screen width.
        summaryWebView.settings.javaScriptEnabled = true
        summaryWebView.settings.allowFileAccess = true
        summaryWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        summaryWebView.settings.setSupportZoom(true)
        summaryWebView.settings.displayZoomControls = true
        summaryWebView.settings.loadWithOverviewMode = true
        summaryWebView.settings.useWideViewPort = true
        summaryWebView.webViewClient = DashboardWebViewClient()
    }

    /**
     * Fills colorList with up to size random #rrggbb strings. Each channel from 0 to 255 is
     * written in hex and padded, so 10 becomes 0a. A duplicate color is skipped rather than
     * redrawn, so the list can end up shorter than size.
     */
    internal fun generateRandomColorList(size: Int) {
        colorList.clear()
        for (i in 0 until size) {
            val red = Random.nextInt(256).toString(16).padStart(2, '0')
            val green = Random.nextInt(256).toString(16).padStart(2, '0')
            val blue = Random.nextInt(256).toString(16).padStart(2, '0')
            val color = "#$red$green$blue"

            if (!colorList.contains(color)) {
                colorList.add(color)
            }
        }
    }

    /**
     * Shows a non-cancellable progress dialog, then starts DashboardDataLoader as the coroutine
     * body on the main thread, handing it the dialog and this activity. Every filter change calls
     * this again.
     */
    private fun getDashboardData() {
        val progressDialog = ProgressDialog(this@DashboardActivity)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Loading....")
        progressDialog.show()
        GlobalScope.launch(Dispatchers.Main, block = DashboardDataLoader(progressDialog, this@DashboardActivity))
    }

    @SuppressLint("SetTextI18n")
    internal fun monthlySalesData(): String {
        // Always holds twelve entries, one per month. Months outside the filter still appear, with
        // a total of 0.00.
        val monthlySalesList = arrayListOf<SalesInvHist>()
        // Loop from January (1) to December (12)
        for (i in 1..12) {
            // Format the current month, ensuring it's always 2 digits (01, 02, 03, ..., 10, 11, 12)
            val formattedMonth = String.format("%02d", i)

            // For Today, This Month and Custom Date, only the month equal to getMonth(dateF) is
            // queried, across the whole dateFromStr to dateToStr range. These ranges stay inside
            // one month, so that single bar carries the full total.
            if (dateFilterType == 1 || dateFilterType == 2) {
                if (i == getMonth(dateF)) {
                    val condition = "WHERE Date(created_at) BETWEEN '${dateFromStr}' AND '${dateToStr}'"
                    val totalSales =
                        db.getMonthlyTotalSales("SUM(total_amt) AS total_amount", "sales_inv_history", "$condition AND company_id = ${db.compID}")
                    monthlySalesList.add(SalesInvHist().apply {
                        created_at = generateMonthName(formattedMonth)
                        total_amt = totalSales
                    })
                } else {
                    monthlySalesList.add(SalesInvHist().apply {
                        created_at = generateMonthName(formattedMonth)
                        total_amt = 0.00
                    })
                }
            } else {
                // Yearly mode uses a prefix match on created_at: month 3 becomes LIKE
                // 'filteredYear-03%' and catches every timestamp in that month. Each of the twelve
                // months is queried separately.
                val condition = "WHERE created_at LIKE '${filteredYear}-${formattedMonth}%'"
                val totalSales =
                    db.getMonthlyTotalSales("SUM(total_amt) AS total_amount", "sales_inv_history", "$condition AND company_id = ${db.compID}")
                monthlySalesList.add(SalesInvHist().apply {
                    created_at = generateMonthName(formattedMonth)
                    total_amt = totalSales
                })
            }
        }

        // One color is requested per label. The colors array is emitted as generated, so after a
        // duplicate it holds fewer entries than there are labels.
        generateRandomColorList(monthlySalesList.size)

        // A double quote in a label becomes &ldquo; so it cannot end the JavaScript string. Totals
        // are fixed to two decimals.
        return """{
        labels: [${monthlySalesList.joinToString(", ") { "\"${it.created_at.replace("\"", "&ldquo;")}\"" }}],
        datasets: [
          {
            data: [${monthlySalesList.map { it.total_amt.toStringAsFixed(2) }.joinToString(", ")}],
            backgroundColor: [${colorList.joinToString(", ") { "\"${it}\"" }}],
          },
        ]
        }""".trimIndent()
    }

    /**
     * Maps a two-digit month string to the label used in monthlySalesData. Any other input falls
     * back to Dec.
     */
    private fun generateMonthName(month: String): String {
        return when (month) {
            "01" -> "Jan"
            "02" -> "Feb"
            "03" -> "Mar"
            "04" -> "Apl"
            "05" -> "May"
            "06" -> "Jun"
            "07" -> "July"
            "08" -> "Aug"
            "09" -> "Sep"
            "10" -> "Oct"
            "11" -> "Nov"
            "12" -> "Dec"
            else -> "Dec"
        }
    }

    @SuppressLint("SetTextI18n")
    internal fun generateListView(type: Int): String {
        var html = ""
        when (type) {
            1 -> {
                if (topCustList.size > 0) {
                    var count = 1
                    topCustList.forEach {
                        html += generateListviewHtml(count, it.cust_name, it.cust_code, it.total_amt)
                        count++
                    }
                }
            }

            2 -> {
                if (topStkList.size > 0) {
                    var count = 1
                    topStkList.forEach {
                        html += generateListviewHtml(count, it.description, it.stock_code, it.quantity)
                        count++
                    }
                }
            }

            3 -> {
                if (topStkGroupList.size > 0) {
                    var count = 1
                    topStkGroupList.forEach {
                        html += generateListviewHtml(count, it.description, it.stock_group, it.bal_qty)
                        count++
                    }
                }
            }

            4 -> {
                if (topStkCatList.size > 0) {
                    var count = 1
                    topStkCatList.forEach {
                        html += generateListviewHtml(count, it.description, it.stock_category, it.bal_qty)
                        count++
                    }
                }
            }
        }
        return html
    }

    /**
     * Builds one three-cell row: the position, the description with its code in grey beneath, and
     * the value to two decimals. desc and code are HTML-escaped, so a name like A&B cannot break
     * the markup.
     */
    private fun generateListviewHtml(count: Int, desc: String, code: String, sales: Double): String {
        return "                      <tr><td style=\"text-align: left;width:25px\">$count.</td>" +
                "                          <td style=\"text-align: left;\">" +
                "                               <div style=\"display: flex; flex-direction: column;\">" +
                "                                   <div>${TextUtils.htmlEncode(desc)}<br><span style=\"color: grey;\">${TextUtils.htmlEncode(code)}</span></div>" +
                "                               </div></td>" +
                "                          <td style=\"color: black; text-align: right;\">${sales.toStringAsFixed(2)}</td></tr>"
    }

    @SuppressLint("SetTextI18n")
    private fun setToday() {
        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = 0

        dateF[calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)] = calendar.get(Calendar.DAY_OF_MONTH)
        dateT[calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)] = calendar.get(Calendar.DAY_OF_MONTH)

        dateFromStr = changeDateFormat(dateF)
        dateToStr = changeDateFormat(dateT)
    }

    @SuppressLint("SetTextI18n")
    private fun setThisMonth() {
        val calendar = Calendar.getInstance()
        // The range starts on day 1 of the current month.
        calendar[Calendar.DAY_OF_MONTH] = 1
        calendar[Calendar.HOUR_OF_DAY] = 0
        dateF[calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)] = calendar.get(Calendar.DAY_OF_MONTH)
        dateFromStr = changeDateFormat(dateF)

        val calMonthLast = Calendar.getInstance()
        calMonthLast[Calendar.HOUR_OF_DAY] = 0
        // To find the month's last day, move one month ahead, snap to day 1, then step back one
        // day. On the 20th of a 30-day month this goes to the 20th of the next month, then its
        // 1st, then back to the 30th. Snapping to day 1 after the add also discards any day
        // clamped when starting from the 31st.
        calMonthLast.add(Calendar.MONTH, 1)
        calMonthLast.set(Calendar.DAY_OF_MONTH, 1)
        calMonthLast.add(Calendar.DATE, -1)
        dateT[calMonthLast.get(Calendar.YEAR), calMonthLast.get(Calendar.MONTH)] = calMonthLast.get(Calendar.DAY_OF_MONTH)
        dateToStr = changeDateFormat(dateT)
    }

    private fun changeDateFormat(date: Calendar): String {
        // Locale.ENGLISH keeps the digits and layout fixed whatever the device locale, since these
        // strings are compared with created_at in SQL.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        return format.format(date.time).toString()
    }

    @SuppressLint("InflateParams")
    private fun customDateDialog() {
        val dialogView = View.inflate(this@DashboardActivity, R.layout.dialog_date, null)
        val dateFromEditTxt = dialogView.findViewById<EditText>(R.id.dateFromEditTxt)
        val dateToEditTxt = dialogView.findViewById<EditText>(R.id.dateToEditTxt)
        val dateToTxtView = dialogView.findViewById<TextView>(R.id.dateToTxtView)
        // Only the From field is shown. Picking a date sets both ends to that day, giving a
        // single-day range.
        dateToEditTxt.visibility = View.GONE
        dateToTxtView.visibility = View.GONE
        dateFromEditTxt.setText(dateFromStr)

        // The picker opens on the date dateF held when this dialog was built.
        var year = dateF.get(Calendar.YEAR)
        var month = dateF.get(Calendar.MONTH)
        var day = dateF.get(Calendar.DAY_OF_MONTH)
        dateFromEditTxt.setOnClickListener {
            DatePickerDialog(this@DashboardActivity, { _, y, m, d ->
                dateF[y, m] = d
                dateT[y, m] = d
                dateFromStr = changeDateFormat(dateF)
                dateToStr = changeDateFormat(dateT)
                dateFromEditTxt.setText(dateFromStr)
            }, year, month, day).show()
        }

        val builder = AlertDialog.Builder(this@DashboardActivity)
        builder.setTitle("Custom Date")
        // Apply reloads with the current range, even if no new date was picked.
        builder.setView(dialogView).setPositiveButton("Apply") { _, _ ->
            getDashboardData()
        }.setNegativeButton("Cancel") { dialog, _ ->
            dialog.cancel()
        }
        builder.create().show()
    }

    private fun showYearPickerDialog() {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // Create a NumberPicker to select the year
        val yearPicker = NumberPicker(this)
        // Only the last twenty years, up to the current one, can be chosen.
        yearPicker.minValue = currentYear - 20 // Set the earliest year to select
        yearPicker.maxValue = currentYear // Set the latest year to select
        yearPicker.value = filteredYear // Set default to the currently filtered year

        // Create AlertDialog to show the NumberPicker
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Select Year")
        builder.setView(yearPicker)
        builder.setPositiveButton(getString(R.string.txt_ok)) { _, _ ->
            filteredYear = yearPicker.value // Get the selected year
            getDashboardData()
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.daily_sales_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_calender) {
            // Positions 0 to 3 map to the branches below. Cancel, at position 4, matches none of
            // them and only closes the list.
            val selection: MutableList<CharSequence> = mutableListOf("Today", "This Month", "Custom Date", "Custom Year", "Cancel")
            val builder = AlertDialog.Builder(this@DashboardActivity)
            builder.setTitle("Filter Date")
            builder.setItems(selection.toTypedArray()) { _, which ->
                when (which) {
                    0 -> {
                        dateFilterType = 1
                        setToday()
                        getDashboardData()
                    }

                    1 -> {
                        dateFilterType = 2
                        setThisMonth()
                        getDashboardData()
                    }

                    2 -> {
                        // When coming from yearly mode, the range is first reset to today so the
                        // dialog starts from the current day. dateFilterType switches to 1 right
                        // away, even if the dialog is later cancelled.
                        if (dateFilterType == 0) {
                            setToday()
                        }
                        dateFilterType = 1
                        customDateDialog()
                    }

                    3 -> {
                        // Yearly mode is set at once. The reload happens only when OK is pressed
                        // in the picker.
                        dateFilterType = 0
                        showYearPickerDialog()
                    }
                }
            }
            builder.create().show()
            return true;
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Finishes the screen with a slide transition. The up arrow takes the same path through
        // onSupportNavigateUp.
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
