/*
 * Drives the stock screens end to end under Robolectric. Before each test, loginAndSyncStock logs
 * "demo" in through LoginActivity, stores company 1 in the database and syncs stock and stock
 * units from the server at StandIn.url. Each test then builds StockListActivity, taps a row and
 * builds by hand the activity that the tap started, using the captured intent. Most expected
 * values are read back from DatabaseManager with the same query arguments, so the screens are
 * checked against stored data. State is shared through the "MyPref" preferences and the
 * DatabaseManager singleton, which the setup clears before each test.
 */
package com.galletix.thundersales.views.modules.stock

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Company
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.views.modules.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.squareup.picasso.PicassoProvider
import com.galletix.thundersales.views.tab.order.addtocart.CartLogin
import org.robolectric.shadows.ShadowAlertDialog
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stock list and a stock's detail, on stock synced from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StockListTest {

    /**
     * The Robolectric application is the context for the preferences, the database and every
     * activity built in these tests.
     */
    private val app = RuntimeEnvironment.getApplication()

    private val db by lazy { DatabaseManager.getInstance(app) }

    /**
     * The order of steps matters. The server address is stored before LoginActivity is built, and
     * the company rows and syncs run only after the login screen has finished.
     */
    @Before
    fun loginAndSyncStock() {
        // A fresh database manager: the one of an earlier test holds that test's files dir.
        DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The login and sync calls read their server base from "serverAPIURL". commit() writes it
        // synchronously, before the first activity is created.
        app.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameEditText).setText("demo")
        login.findViewById<EditText>(R.id.passwordEditText).setText("demo123")
        login.findViewById<Button>(R.id.loginBtn).performClick()
        // A successful login finishes the login screen. Waiting on isFinishing keeps the database
        // writes and syncs below from starting during the login.
        StandIn.idleUntil { login.isFinishing }
        // The company the user works in, as the company choice on the home screen sets it.
        db.compID = 1
        // Company 1 matches compID above, so the stock screens find a company row for the company
        // in use.
        db.insertIntoCompany(arrayListOf(Company().apply { id = 1; company_name = "North Trading" }))
        db.insertIntoCompanyInfo(arrayListOf(CompanyInfo().apply { company_id = 1; is_show_multi_uom = 0; stock_decimal = 2 }))
        val api = APIManager(app)
        // Both syncs must succeed. The list and detail assertions read these stock and UOM rows
        // back from the database.
        assertTrue(api.callAndWaitStockAPI() && api.callAndWaitStockUOMAPI())
    }

    @Test
    fun listShowsTheSyncedStockAndATapOpensItsDetailWithItsUoms() {
        val list = Robolectric.buildActivity(StockListActivity::class.java).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.stkRecView)
        StandIn.idleUntil { rows.childCount > 0 }
        // Each test in this file uses these same arguments to fetch what the list shows first, so
        // index 0 should be the list's first row.
        val first = db.getAllStock(1, 1, null, 1, "", false, null)[0]
        assertEquals(first.stock_code, rows.getChildAt(0).findViewById<TextView>(R.id.stkCodeTxtView).text.toString())
        // The title ends with the item count in brackets; for example, 5 synced items give a title
        // ending in "(5)". Requiring more than one item shows that the list holds more than a
        // single row.
        assertTrue(list.title.endsWith("(${rows.adapter!!.itemCount})") && rows.adapter!!.itemCount > 1)

        // Robolectric records the started activity but does not launch it. The intent is therefore
        // taken from the shadow, and the detail screen is built from it by hand.
        rows.getChildAt(0).performClick()
        val next = shadowOf(list).nextStartedActivity
        assertEquals(StockDetailActivity::class.java.name, next.component?.className)
        val detail = Robolectric.buildActivity(StockDetailActivity::class.java, next).setup().get()
        assertEquals(first.description, detail.findViewById<TextView>(R.id.stkDesc1TxtView).text.toString())
        val uoms = detail.findViewById<RecyclerView>(R.id.recycler_view_uom)
        StandIn.idleUntil { uoms.childCount > 0 }
        val shown = (0 until uoms.childCount).map { uoms.getChildAt(it).findViewById<TextView>(R.id.uomTxtView).text.toString() }
        // The unit names shown must match getStockUom for the tapped code, in the same order. Only
        // the children that are laid out are read.
        assertEquals(db.getStockUom(first.stock_code).map { it.uom }, shown)
    }

    @Test
    fun detailTitlesThePricesWithTheAppLabelsOfTheFullSync() {
        // The full sync runs through CartLogin before the list opens, and the price title checked
        // below is expected to come from it.
        CartLogin.api(fullSync = true)
        val list = Robolectric.buildActivity(StockListActivity::class.java).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.stkRecView)
        StandIn.idleUntil { rows.childCount > 0 }
        rows.getChildAt(0).performClick()
        val detail = Robolectric.buildActivity(StockDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        assertEquals("Retail Price", detail.findViewById<TextView>(R.id.refPriceTitleTxtView).text.toString())
    }

    @Test
    fun aPictureUploadedFromTheDetailComesBackWithRefreshImage() {
        // Robolectric does not start content providers by itself, and Picasso needs its provider
        // to be created before the detail screen loads images.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Granting these permissions up front lets the upload run without a runtime permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        // The user's settings (22 turns the upload on) come with the user's info, as Home's sync brings them.
        APIManager(app).getUserInfoFromAPI()
        val list = Robolectric.buildActivity(StockListActivity::class.java).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.stkRecView)
        StandIn.idleUntil { rows.childCount > 0 }
        rows.getChildAt(0).performClick()
        val detail = Robolectric.buildActivity(StockDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // The code is kept to build the expected image paths at the end.
        val code = detail.stk.stock_code
        // The upload menu item starts StockImgUploadActivity for a result. The request intent is
        // kept so it can be matched with receiveResult later.
        shadowOf(detail).clickMenuItem(R.id.action_upload_img)
        val open = shadowOf(detail).nextStartedActivityForResult
        val upload = Robolectric.buildActivity(StockImgUploadActivity::class.java, open.intent).setup().get()
        // The camera writes the picture where the upload screen named it.
        (StockImgUploadActivity::class.java.getDeclaredField("imgFile").apply { isAccessible = true }.get(upload) as java.io.File).writeBytes(byteArrayOf(1, 2, 3))
        upload.findViewById<Button>(R.id.uploadBtn).performClick()
        // The upload screen finishes itself once the upload has gone through.
        StandIn.idleUntil { upload.isFinishing }

        // The upload's result intent is handed back to the detail screen as RESULT_OK. The
        // positive button of the dialog that the detail screen then shows is pressed to refresh
        // the images.
        shadowOf(detail).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(upload).resultIntent)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the refresh the list holds two entries, in order: "stock/C.jpg", then
        // "stock/C_<digits>.jpg" for the uploaded picture, where C is the stock code.
        StandIn.idleUntil { detail.stkImgList.size == 2 }
        assertEquals("stock/$code.jpg", detail.stkImgList[0])
        // The path is passed as the assertion message, so a failure shows the path that did not
        // match.
        assertTrue(detail.stkImgList[1], detail.stkImgList[1].matches(Regex("stock/${code}_\\d+\\.jpg")))
    }

    @Test
    fun anAttachmentOpensTheFileTheServerServes() {
        // The additional stock info is synced first, because the attachment screen lists its rows
        // from it.
        APIManager(app).getStockAddtInfoFromAPI()
        // first throws if S1003 is not among the synced stock, which fails the test at this step.
        val stk = db.getAllStock(1, 1, null, 1, "", false, null).first { it.stock_code == "S1003" }
        val screen = Robolectric.buildActivity(StockAttachmentActivity::class.java, Intent(app, StockAttachmentActivity::class.java).putExtra("stock", stk)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.stkAttachmentRecView)
        // The wait is on the adapter's item count rather than on laid-out children.
        CartLogin.settle { (list.adapter?.itemCount ?: 0) > 0 }
        CartLogin.tapRow(list, 0)
        val url = shadowOf(screen).nextStartedActivity.getStringExtra("url")!!
        // The expected URL drops a trailing "api/" from the server base and appends the file path;
        // for example, "…/api/" becomes "…/files/stock/spec-S1003.pdf". removeSuffix leaves a base
        // without that suffix unchanged.
        assertEquals(StandIn.url.removeSuffix("api/") + "files/stock/spec-S1003.pdf", url)
        // This opens a real connection to the URL and checks the served content type.
        assertEquals("application/pdf", java.net.URL(url).openConnection().contentType)
    }
}
