/*
 * Opens SentStatusActivity on a trans passed only by intent, after a user-info sync and a
 * company_info update, and checks the shown number and status. Clicking View PDF must start a
 * viewer, and the captured intent is checked for its view action and PDF type.
 */
package com.galletix.thundersales.views.tab.order.summary

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.views.tab.order.addtocart.CartLogin
import com.galletix.thundersales.views.tab.order.summary.sentstatus.SentStatusActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** C5 sent status: the screen names the sent invoice, and View PDF opens the server's PDF. */
@RunWith(RobolectricTestRunner::class)
class SentStatusTest {

    @Test
    fun sentInvoiceShowsAndOpensTheServerPdf() {
        StandIn.forgetFileProviderRoots()
        CartLogin.api().getUserInfoFromAPI()
        val app = RuntimeEnvironment.getApplication()
        // The server-report flag is set on every company_info row, after the sync has run.
        DatabaseManager.getInstance(app).runAnySQLQuery("UPDATE company_info SET is_server_report = 1")
        // The trans is never inserted; the screen reads it from the intent extra.
        val trans = Trans().apply { company_id = 1; trans_type = 3; trans_no = "IV-10001"; total_amt = 12.5 }
        val intent = Intent(app, SentStatusActivity::class.java).putExtra("trans", trans)
        val status = Robolectric.buildActivity(SentStatusActivity::class.java, intent).setup().get()
        assertEquals("IV-10001", status.findViewById<TextView>(R.id.transNoTxt).text.toString())
        assertEquals("SUCCESSFUL", status.findViewById<TextView>(R.id.transStatusTxt).text.toString())

        status.findViewById<Button>(R.id.viewPDFBtn).performClick()
        var opened: Intent? = null
        // nextStartedActivity removes the intent it returns, so also keeps it in opened the first
        // time it is not null.
        CartLogin.settle { shadowOf(app).nextStartedActivity?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("application/pdf", opened!!.type)
    }
}
