/*
 * Logs in through LoginActivity before each test against StandIn's server URL. It then opens
 * MainActivity from the intent that login started and pulls the customers that the reports join
 * to. Each test posts documents or pulls report data through APIManager, opens a report screen
 * with Robolectric, and reads what the screen shows. That is either list rows flattened to text by
 * rows(), or the HTML last handed to a WebView. Results between screens are passed by hand: the
 * started activity is built from its intent, and its result intent is fed back with receiveResult.
 * Because the main looper stays paused, waitFor first advances its clock by one second.
 */
package com.galletix.thundersales.views.tab.report

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.views.modules.login.LoginActivity
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.report.aging.AgingCustActivity
import com.galletix.thundersales.views.tab.report.aging.AgingReportActivity
import com.galletix.thundersales.views.tab.report.customer.ReportCustActivity
import com.galletix.thundersales.views.tab.report.customreport.CustomReportActivity
import com.galletix.thundersales.views.tab.order.addtocart.CartLogin
import com.galletix.thundersales.views.tab.report.filter.ReportFilterActivity
import com.galletix.thundersales.views.tab.report.filter.ReportFilterDtlActivity
import com.galletix.thundersales.views.tab.report.salesdo.SalesDOActivity
import com.galletix.thundersales.views.tab.report.outstandingso.OutstandingSOActivity
import com.galletix.thundersales.views.tab.report.salescn.SalesCNActivity
import com.galletix.thundersales.views.tab.report.setting.ReportSettingActivity
import com.galletix.thundersales.views.tab.report.summary.SummaryReportActivity
import com.galletix.thundersales.views.tab.report.summary.SummaryReportDtlActivity
import com.galletix.thundersales.views.tab.report.salesenquiry.SalesEnquiryActivity
import com.galletix.thundersales.views.tab.report.orderstatus.OrderStatusActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The Report tab's screens, after logging in as demo against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReportTest {

    /**
     * The test application, whose "MyPref" preferences carry the server URL, the accessToken read
     * by the custom report, and the report settings.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by login() before every test and used by the tests that drive the tabs.
     */
    private lateinit var main: MainActivity

    @Before
    fun login() {
        // The server URL is stored before LoginActivity is built, so its login call goes to
        // StandIn.url.
        app.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameEditText).setText("demo")
        login.findViewById<EditText>(R.id.passwordEditText).setText("demo123")
        login.findViewById<Button>(R.id.loginBtn).performClick()
        // Login ends by finishing its activity, and the assert fails the setup if that never
        // happens.
        StandIn.idleUntil { login.isFinishing }
        assertTrue(login.isFinishing)
        // Home's full sync after login would show its own "Sync complete" dialog amid the tests' syncs.
        app.getSharedPreferences("MyPref", 0).edit().putBoolean("fromLogin", false).commit()
        // nextStartedActivity is the intent that login started, so MainActivity opens the way it
        // does after logging in.
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The reports join their rows to the customers, which the Home tab's sync brings.
        APIManager(app).getCustFromAPI()
    }

    /** Lets the screens' delay(…) run out (the paused looper's clock stands still), then waits for done(). */
    private fun waitFor(done: () -> Boolean) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After the clock jump, idleUntil keeps running queued work until done() holds.
        StandIn.idleUntil(done)
    }

    private fun rows(list: android.view.View): List<String> {
        // Measuring with 0 (unspecified) and then laying out at a fixed 720 × 2000 makes a
        // RecyclerView create its visible rows. Without that it has no children for StandIn.texts
        // to read.
        list.measure(0, 0)
        list.layout(0, 0, 720, 2000)
        return StandIn.texts(list)
    }

    @Test
    fun orderStatusListsTheDocumentsSent() {
        // The document is posted to the server below and is then expected back in the order status
        // list.
        val trans = Trans().apply {
            trans_no = "SO-7001"; company_id = 1; trans_type = 2; cust_code = "300-0101"; cust_name = "Ace Mart"
            total_amt = 25.5; remark1 = "urgent"
        }
        // The callback's third argument reports success and must be true.
        APIManager(app).postTransDataAPI(trans, 1, 1) { _, _, ok, _ -> assertTrue(ok) }

        val screen = Robolectric.buildActivity(OrderStatusActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.orderRecView)
        // Rows arrive asynchronously, so the test waits until the adapter holds at least one.
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        val texts = rows(list)
        // Each row shows its number and document number, the status, the customer code and name,
        // and the total. For example, total_amt 25.5 shows as "Total: 25.50" followed by remark1
        // in brackets.
        assertTrue(texts.toString(), texts.containsAll(listOf("1. SO-7001", "Pending", "(300-0101) Ace Mart", "Total: 25.50  (urgent)")))
    }

    @Test
    fun customReportLoadsTheServersPageWithTheToken() {
        // udfLink is the page path and reportTitle the title the screen is given.
        val intent = Intent(app, CustomReportActivity::class.java).putExtra("udfLink", "udf/sales").putExtra("reportTitle", "My Sales")
        val screen = Robolectric.buildActivity(CustomReportActivity::class.java, intent).setup().get()
        // Waits until the WebView has been asked to load a URL.
        StandIn.idleUntil { shadowOf(screen.findViewById<WebView>(R.id.reportWebView)).lastLoadedUrl != null }
        val web = shadowOf(screen.findViewById<WebView>(R.id.reportWebView))
        val token = app.getSharedPreferences("MyPref", 0).getString("accessToken", "")
        // The URL ends with udfLink plus a comp_id query of the stored companyID; for example,
        // companyID 1 gives "udf/sales?comp_id=1".
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.endsWith("udf/sales?comp_id=" + app.getSharedPreferences("MyPref", 0).getInt("companyID", 0)))
        // The stored accessToken is sent in the authorization header as "Bearer <token>".
        assertEquals("Bearer $token", web.lastAdditionalHttpHeaders["authorization"])
    }

    /** Clicks the menu's sync (and the choice item, if given) and the Close of the sync's answer. */
    private fun syncFromMenu(screen: Activity, item: Int? = null): String {
        shadowOf(screen).clickMenuItem(R.id.action_sync_data)
        // The dialog shown right after the click is kept so the answer can be told apart from it.
        // When item is given, this dialog is the choice list.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        // clickOnItem picks the sync choice at that index.
        if (item != null) shadowOf(before).clickOnItem(item)
        // The answer is the screen's own dialog: work an earlier test left running may show others.
        val answer = { ShadowDialog.getShownDialogs().lastOrNull { d -> d !== before && d is AlertDialog && d !is ProgressDialog &&
            generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.any { it === screen } } as AlertDialog? }
        // Waits until a non-progress AlertDialog whose context chain leads back to this screen is
        // showing.
        waitFor { answer() != null }
        // The message is read while the dialog still exists, before Close dismisses it.
        val text = shadowOf(answer()).message.toString()
        // The answer's negative button is its Close.
        answer()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        return text
    }

    @Test
    fun salesEnquirySyncsAndTakesTheFilter() {
        val screen = Robolectric.buildActivity(SalesEnquiryActivity::class.java).setup().get()
        // Choice 0 of the sync list is picked, and the answer must report six invoice history
        // rows.
        val answer = syncFromMenu(screen, 0)
        assertTrue(answer, answer.contains("Invoice history: 6"))

        shadowOf(screen).clickMenuItem(R.id.action_filter)
        val open = shadowOf(screen).nextStartedActivityForResult
        // The filter screen learns which report opened it from the "viewFrom" extra.
        assertEquals("Sales Enquiry", open.intent.getStringExtra("viewFrom"))
        // The filter activity is built from the requested intent, the way the system would start
        // it.
        val filter = Robolectric.buildActivity(ReportFilterActivity::class.java, open.intent).setup().get()
        filter.findViewById<Button>(R.id.btnApply).performClick()
        val result = shadowOf(filter).resultIntent
        // Applying with nothing changed still yields a whereQuery that holds a company_id
        // condition on the h alias.
        assertTrue(result.getStringExtra("whereQuery")!!.contains("h.company_id"))
        // The filter result goes back to the report, and the wait runs until the latest dialog is
        // no longer showing.
        shadowOf(screen).receiveResult(open.intent, Activity.RESULT_OK, result)
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing != true }
    }

    @Test
    fun outstandingSOSyncsThenShowsOneCustomersLines() {
        val screen = Robolectric.buildActivity(OutstandingSOActivity::class.java).setup().get()
        val web = shadowOf(screen.findViewById<WebView>(R.id.outstandingSOWebView))
        // The sync's answer text is not checked here, only the page the sync leads to.
        syncFromMenu(screen)
        waitFor { web.lastLoadDataWithBaseURL?.data?.contains("SO-10002") == true }
        // One line's cells run: document number with date, customer name with code, item with
        // stock code and unit, then three amounts. The third is the first less the second: 50.00 −
        // 20.00 = 30.00.
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("SO-10001</b><br>2024-03-01</td><td>Ace Mart<br><b>300-0101</b></td><td>Mineral Water 500ml<br><b>S1001</b> PCS</td><td class=\"amount\">50.00</td><td class=\"amount\">20.00</td><td class=\"amount\">30.00</td>"))

        // The customer menu item asks for a customer through ReportCustActivity, which is built
        // from that request.
        shadowOf(screen).clickMenuItem(R.id.action_cust)
        val pick = shadowOf(screen).nextStartedActivityForResult
        val custScreen = Robolectric.buildActivity(ReportCustActivity::class.java, pick.intent).setup().get()
        val custList = custScreen.findViewById<RecyclerView>(R.id.reportCustRecView)
        waitFor { (custList.adapter?.itemCount ?: 0) > 0 }
        // rows() is called only to lay the list out, so that getChildAt(0) exists.
        rows(custList)
        // Tapping the first customer row sets the picker's result intent.
        custList.getChildAt(0).performClick()
        val picked = shadowOf(custScreen).resultIntent
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, picked)
        // The picked customer's code is read back from the result's "cust" extra rather than
        // assumed.
        val code = shadowOf(custScreen).resultIntent.getSerializableExtra("cust").let { (it as com.galletix.thundersales.models.Customer).cust_code }
        // Splitting on "<tr>" gives one piece before the first row plus one per row, so 4 pieces
        // means three <tr> elements remain after the filter.
        waitFor { web.lastLoadDataWithBaseURL.data.split("<tr>").size == 4 }
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("<b>$code</b>"))
    }

    @Test
    fun agingReportShowsTheAgingOfTheCustomerPicked() {
        // The aging data is pulled from the server before the screens read it.
        APIManager(app).getAgingFromAPI()
        val custScreen = Robolectric.buildActivity(AgingCustActivity::class.java).setup().get()
        val custList = custScreen.findViewById<RecyclerView>(R.id.agingCustRecView)
        waitFor { (custList.adapter?.itemCount ?: 0) > 0 }
        // rows() returns texts in view order, and the fourth is expected to be the first numbered
        // customer.
        assertEquals("1. Ace Mart", rows(custList)[3])
        custList.getChildAt(1).performClick()
        // The tap must start AgingReportActivity, which is built from the started intent.
        val screen = Robolectric.buildActivity(AgingReportActivity::class.java, shadowOf(custScreen).nextStartedActivity).setup().get()
        val web = shadowOf(screen.findViewById<WebView>(R.id.agingWebView))
        waitFor { web.lastLoadDataWithBaseURL?.data?.contains("IV-10001") == true }
        val page = web.lastLoadDataWithBaseURL.data
        // An invoice of 2024-05-03 is older than six months: its amount sits in the last month column, not the first.
        assertTrue(page, page.contains("<td>Ace Mart<br><b>300-0101</b></td><td>30D</td><td class=\"amount\">100.00</td>" +
            "<td class=\"amount\">0.00</td>".repeat(6) + "<td class=\"amount\">100.00</td></tr>"))
        // Only the picked customer's invoices appear, so IV-10002 is absent.
        assertTrue(!page.contains("IV-10002"))
    }

    @Test
    fun creditNoteReportShowsTheSyncedNotes() {
        val screen = Robolectric.buildActivity(SalesCNActivity::class.java).setup().get()
        val web = shadowOf(screen.findViewById<WebView>(R.id.salesCNWebView))
        // This screen's sync asks first, and its positive button starts the sync.
        shadowOf(screen).clickMenuItem(R.id.action_sync_data)
        val ask = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for a newer dialog that is neither the question nor a progress dialog; that dialog
        // is the sync's answer.
        waitFor { ShadowAlertDialog.getLatestAlertDialog().let { it != ask && it !is ProgressDialog } }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString().contains("CN history"))
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Once the answer is closed, the page must show the synced credit note.
        waitFor { web.lastLoadDataWithBaseURL?.data?.contains("CN-10001") == true }
    }

    @Test
    fun agingReportDropsTheSixthMonthWhenItsSettingIsOff() {
        APIManager(app).getAgingFromAPI()
        val screen = Robolectric.buildActivity(AgingReportActivity::class.java).setup().get()
        val web = shadowOf(screen.findViewById<WebView>(R.id.agingWebView))
        // With the default settings, the page heading includes a 6 Month column.
        waitFor { web.lastLoadDataWithBaseURL?.data?.contains("<th>6 Month</th>") == true }

        shadowOf(screen).clickMenuItem(R.id.action_setting)
        val open = shadowOf(screen).nextStartedActivityForResult
        val setting = Robolectric.buildActivity(ReportSettingActivity::class.java, open.intent).setup().get()
        // Clicking the switch flips the six-month column setting away from its default.
        setting.findViewById<android.widget.Switch>(R.id.switchSixMonthColumn).performClick()
        // Going back ends the settings screen with a result intent, which is handed to the report
        // on the next line.
        setting.onBackPressed()
        shadowOf(screen).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(setting).resultIntent)
        // The header row now ends at the 5 Month column.
        waitFor { web.lastLoadDataWithBaseURL.data.contains("<th>5 Month</th></tr>") }
        // No "6 Month" text remains anywhere on the page.
        assertTrue(!web.lastLoadDataWithBaseURL.data.contains("6 Month"))
    }

    @Test
    fun reportTabListsTheSectionsItSynced() {
        // Selecting the bottom navigation item shows the report tab. Idling the looper runs the
        // fragment transaction so the tab can be found by its "tab2" tag.
        main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_report
        shadowOf(Looper.getMainLooper()).idle()
        val tab = main.supportFragmentManager.findFragmentByTag("tab2") as ReportFragment
        // Sync is clicked on MainActivity's menu while the report tab is showing.
        shadowOf(main).clickMenuItem(R.id.action_sync_data)
        val list = tab.requireView().findViewById<RecyclerView>(R.id.reportRecView)
        // A tap is ignored until the refresh has ended.
        val refresh = tab.requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefresh)
        // The adapter may already hold rows before the refresh ends, so the wait needs both
        // conditions.
        waitFor { (list.adapter?.itemCount ?: 0) >= 3 && !refresh.isRefreshing }
        assertTrue(rows(list).toString(), rows(list).containsAll(listOf("Sales", "Collection", "Stock", "Delivery Order Report",
            "Sales Enquiry Report", "Order Status Report", "Stock Movement")))

        // The first row whose text includes "Stock Movement" is found and tapped through
        // CartLogin's helpers.
        CartLogin.tapRow(list, (0 until list.adapter!!.itemCount).first { "Stock Movement" in CartLogin.row(list, it) })
        // generateSequence drains every started intent and keeps the last, skipping any that were
        // started earlier in the test.
        val custom = generateSequence { shadowOf(main).nextStartedActivity }.last()
        assertEquals(CustomReportActivity::class.java.name, custom.component!!.className)
        // The row's udfLink is passed on to the custom report screen.
        assertEquals("udf/stock-movement", custom.getStringExtra("udfLink"))
    }


    @Test
    fun summaryReportListsTodaysDocumentsPerAgentThenTheDocuments() {
        // Today's time is formatted in the pattern used for created_at and sent_at, so both
        // documents count as today's.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date())
        val trans = Trans().apply {
            trans_no = "SO-7101"; company_id = 1; trans_type = 2; cust_code = "300-0101"; cust_name = "Ace Mart"
            total_amt = 40.0; agent = "A01"; created_at = today; sent_at = today
        }
        APIManager(app).postTransDataAPI(trans, 1, 1) { _, _, ok, _ -> assertTrue(ok) }
        val other = Trans().apply { trans_no = "SO-7102"; company_id = 1; trans_type = 2; cust_code = "300-0104"; cust_name = "Delima Trading"
            total_amt = 15.0; agent = "A02"; created_at = today; sent_at = today }
        // The second document has another agent and customer, which gives the summary a second
        // agent row.
        APIManager(app).postTransDataAPI(other, 1, 1) { _, _, ok, _ -> assertTrue(ok) }

        val screen = Robolectric.buildActivity(SummaryReportActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.summaryRptRecView)
        // Waits until the summary's agent rows have loaded.
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        // Each agent's row names that agent's own user.
        assertTrue(rows(list).toString(), rows(list).containsAll(listOf("demo@example.com", "old@example.com")) && rows(list).any { it.endsWith("40.00") })

        // A02's row counts the order demo made for an A02 customer, and opens it.
        (0 until list.childCount).map { list.getChildAt(it) }.first { "old@example.com" in StandIn.texts(it) }.performClick()
        // The tapped row starts the detail screen, which is built from that intent.
        val detail = Robolectric.buildActivity(SummaryReportDtlActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val docs = detail.findViewById<RecyclerView>(R.id.summaryRptDtlRecView)
        waitFor { (docs.adapter?.itemCount ?: 0) > 0 }
        // The A02 detail lists the second document with its customer.
        assertTrue(rows(docs).toString(), rows(docs).containsAll(listOf("(300-0104) Delima Trading")) && rows(docs).any { it.startsWith("1. SO-7102") })
        // The first document belongs to agent A01, so it must not appear in A02's detail.
        assertTrue(rows(docs).none { it.contains("SO-7101") })

        // demo's own user tab lists the documents demo made.
        val users = detail.findViewById<com.google.android.material.tabs.TabLayout>(R.id.agentTabLayout)
        (0 until users.tabCount).map { users.getTabAt(it)!! }.first { it.text == "demo@example.com" }.select()
        // Selecting a tab shows a dialog while it loads, and the wait runs until that dialog is
        // closed.
        waitFor { !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing }
        // SO-7102 was made by the logged-in user, so it is listed under that user's tab too.
        assertTrue(rows(docs).toString(), rows(docs).any { it.startsWith("1. SO-7102") })
    }

    @Test
    fun deliveryOrderFilterPicksACustomerAndShowsOnlyTheirOrders() {
        // Delivery order headers and their details are both fetched before the screen opens.
        APIManager(app).callAndWaitSalesDoHistAPI()
        APIManager(app).callAndWaitSalesDoHistDtlAPI()
        val screen = Robolectric.buildActivity(SalesDOActivity::class.java).setup().get()
        val web = shadowOf(screen.findViewById<WebView>(R.id.salesDOWebView))
        // Waits until the unfiltered page shows DO-10002.
        waitFor { web.lastLoadDataWithBaseURL?.data?.contains("DO-10002") == true }

        shadowOf(screen).clickMenuItem(R.id.action_filter)
        val open = shadowOf(screen).nextStartedActivityForResult
        val filter = Robolectric.buildActivity(ReportFilterActivity::class.java, open.intent).setup().get()
        val filterRows = filter.findViewById<RecyclerView>(R.id.reportFilterRecView)
        // Laying out the filter list creates its rows, and child 0 opens the customer picker.
        rows(filterRows)
        filterRows.getChildAt(0).performClick()
        val pick = shadowOf(filter).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(ReportFilterDtlActivity::class.java, pick.intent).setup().get()
        val custList = picker.findViewById<RecyclerView>(R.id.reportFilterDtlRecView)
        waitFor { (custList.adapter?.itemCount ?: 0) > 0 }
        assertTrue(rows(custList).contains("300-0102"))
        // Each customer row is taken to show two texts, so a text's index divided by 2 gives its
        // row's child index. For example, index 4 gives child 2.
        custList.getChildAt(rows(custList).indexOf("300-0102") / 2).performClick()
        // The picker's result goes to the filter, and Apply then builds the filter's own result
        // for the report.
        shadowOf(filter).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        filter.findViewById<Button>(R.id.btnApply).performClick()
        shadowOf(screen).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(filter).resultIntent)
        // Waits for the reload that drops DO-10001.
        waitFor { !web.lastLoadDataWithBaseURL.data.contains("DO-10001") }
        val page = web.lastLoadDataWithBaseURL.data
        // Only DO-10002 remains; neither other delivery order is shown.
        assertTrue(page, page.contains("DO-10002") && !page.contains("DO-10001") && !page.contains("DO-10003"))
    }

    @Test
    fun summaryCardsEachSumTheirOwnTypesRows() {
        APIManager(app).getUserInfoFromAPI()
        val today = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date())
        // Two documents of different types with amounts 59.25 and 15.5, so each card's sum is
        // distinct.
        for ((no, type, amt) in listOf(Triple("SO-7201", 2, 59.25), Triple("IV-7201", 3, 15.5)))
            APIManager(app).postTransDataAPI(Trans().apply { trans_no = no; company_id = 1; trans_type = type; cust_code = "300-0101"; total_amt = amt; agent = "A01"; created_at = today }, 1, 1) { _, _, ok, _ -> assertTrue(ok) }
        val screen = Robolectric.buildActivity(SummaryReportActivity::class.java).setup().get()
        val pager = screen.findViewById<androidx.viewpager.widget.ViewPager>(R.id.view_pager)
        val list = screen.findViewById<RecyclerView>(R.id.summaryRptRecView)
        // Waits until the pager holds at least two cards.
        waitFor { (pager.adapter?.count ?: 0) >= 2 }
        // rows() lays out the pager so its card views exist.
        rows(pager)
        // Each card's title and amount, as they read before any card is picked.
        val cards = (0 until pager.childCount).map { StandIn.texts(pager.getChildAt(it)) }.associate { it[0] to it[1] }
        for (i in 0 until pager.adapter!!.count) {
            // Moving to card i and idling lets the screen reload its list for that card.
            pager.currentItem = i
            shadowOf(Looper.getMainLooper()).idle()
            // Each row's text after its first space is parsed, and texts that aren't numbers are
            // dropped. For example, rows "A 59.25" and "B x" sum to 59.25.
            val sum = rows(list).mapNotNull { it.substringAfter(" ").toDoubleOrNull() }.sum()
            // The sum must equal, within 0.001, the amount on the card whose title sumFilter now
            // holds.
            assertEquals(cards.toString(), sum, cards[screen.sumFilter.transTypeTitle]!!.substringAfter(" ").toDouble(), 0.001)
        }
        // Picking a company reloads the rows of the card still shown, not of the first card.
        val shown = screen.sumFilter.transTypeTitle
        // Tab index 1 selects the second company.
        screen.findViewById<com.google.android.material.tabs.TabLayout>(R.id.companyTabLayout).getTabAt(1)!!.select()
        waitFor { !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing }
        // The filter still names the card that was shown before the company changed.
        assertEquals(shown, screen.sumFilter.transTypeTitle)
    }

    @Test
    fun agingReportOpensTheServersPdfFromTheCache() {
        // FileProvider keeps the roots of the first data dir it saw: an earlier test's, here.
        StandIn.forgetFileProviderRoots()
        APIManager(app).getUserInfoFromAPI()
        // is_server_report is set to 1 on every company_info row before the aging screen opens.
        DatabaseManager.getInstance(app).runAnySQLQuery("UPDATE company_info SET is_server_report = 1")
        APIManager(app).getAgingFromAPI()
        val screen = Robolectric.buildActivity(AgingReportActivity::class.java).setup().get()
        val web = shadowOf(screen.findViewById<WebView>(R.id.agingWebView))
        waitFor { web.lastLoadDataWithBaseURL?.data?.contains("IV-10001") == true }
        // The row's link calls the page's Android.showPDF with its trans no.
        (web.getJavascriptInterface("Android") as AgingReportActivity.WebAppInterface).showPDF("IV-10001")
        var opened: Intent? = null
        // The first started activity is kept as soon as it appears.
        StandIn.idleUntil { shadowOf(app).nextStartedActivity?.also { opened = it } != null }
        // The opened intent carries the PDF MIME type.
        assertEquals("application/pdf", opened?.type)
        // The server's PDF is saved in the cache as the trans no with ".pdf", and its content
        // starts with "%PDF".
        assertTrue(java.io.File(app.cacheDir, "IV-10001.pdf").readText().startsWith("%PDF"))
    }
}
