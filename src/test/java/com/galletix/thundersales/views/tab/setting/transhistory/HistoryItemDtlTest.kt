/*
 * Opens HistoryItemDtlActivity directly from an intent that carries a Trans, one TransDtl line, a
 * CompanyInfo and the line's position, over a freshly created database. Two user settings inserted
 * beforehand decide what the screen hides and shows. The single test checks the title, the
 * formatted quantity, the read-only description, the balance field and the points row.
 */
package com.galletix.thundersales.views.tab.setting.transhistory

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A line of a sent document, as the history's cart tab opens it. */
@RunWith(RobolectricTestRunner::class)
class HistoryItemDtlTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun freeLineShowsItsFiguresReadOnlyAndTheUserSettingsHideTheBalance() {
        // The static database manager is cleared by reflection so that getInstance builds one for
        // this test's application.
        DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app.getSharedPreferences("MyPref", 0).edit().putString("username", "tester").commit()
        // createDatabase builds the tables, and compID 1 matches the company_id of the settings
        // rows inserted below.
        val db = DatabaseManager.getInstance(app).apply { createDatabase(); compID = 1 }
        // Setting 21 "F": the user may not see balances; 56 "T": the line's points show.
        db.runAnySQLQuery("INSERT INTO user_has_setting (company_id, user_id, setting_id, value) VALUES (1, 1, 21, 'F'), (1, 1, 56, 'T')")
        // The title's "(FOC)" suffix is expected for a line of this type, and the quantity of 2.0
        // is shown with stock_decimal 2 as "2.00".
        val line = TransDtl().apply { stock_code = "S1"; description = "Bolt"; uom = "PCS"; type = 2; quantity = 2.0; point = 3.0 }
        val intent = Intent(app, HistoryItemDtlActivity::class.java).putExtra("trans", Trans()).putExtra("transDtl", line)
            .putExtra("compInfo", CompanyInfo().apply { stock_decimal = 2 }).putExtra("selectedItem", 1).putExtra("itemCount", 3)

        val screen = Robolectric.buildActivity(HistoryItemDtlActivity::class.java, intent).setup().get()
        // selectedItem 1 and itemCount 3 are shown as "(2/3)", so the position is displayed
        // counting from one.
        assertEquals("Cart (2/3) (FOC)", screen.title.toString())
        assertEquals("2.00", screen.findViewById<TextView>(R.id.qtyTxtView).text.toString())
        assertFalse(screen.findViewById<EditText>(R.id.stkDescEditTxt).isEnabled)
        // With setting 21 set to "F", the balance field shows only the unit "PCS" and no quantity.
        assertEquals("PCS", screen.findViewById<TextView>(R.id.stkBalQtyTxtView).text.toString())
        // With setting 56 set to "T", the points row is visible.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.stkPointLLayout).visibility)
    }
}
