/*
 * Drives APIManager against the StandIn server, and each test logs in as demo on a fresh database.
 * The tests check customer paging, posting an invoice and finding it again by its number, and the
 * failure paths for a bad password, a bad token and a closed port.
 */
package com.galletix.thundersales.utils

import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Trans
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** APIManager against the stand-in server of stubs/server. */
@RunWith(RobolectricTestRunner::class)
class APIManagerTest {

    /** An APIManager for "demo" on a fresh database, logged in at the stand-in at url. */
    private fun loggedIn(url: String = StandIn.url): APIManager {
        val ctx = RuntimeEnvironment.getApplication()
        // The URL and username are committed before the database is created and the manager built,
        // so the database is named for demo and requests go to url.
        ctx.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", url).putString("username", "demo").commit()
        DatabaseManager.getInstance(ctx).createDatabase()
        val api = APIManager(ctx)
        // The assertions that follow rely on these callbacks having run before each call returns,
        // so the token is already set on the next line.
        api.postLoginAPI("demo", "demo123") { ok, token, _, _, _ -> if (ok) api.accessToken = token }
        return api
    }

    @Test
    fun customerSyncPagesThroughAndFillsTheTable() {
        val api = loggedIn()
        // The sync returns true only when all pages arrived.
        assertTrue(api.getCustFromAPI())
        // 24 customers of the user's two companies come in three pages of ten.
        assertEquals(24, api.db.getTableCountInt("customer", ""))
        assertEquals("Customer: 24\n", api.syncResult)
    }

    @Test
    fun postedInvoiceIsStoredAndItsServerIdComesBack() {
        val api = loggedIn()
        val trans = Trans().apply {
            trans_no = "IVA01-00001"; company_id = 1; trans_type = 3; cust_code = "300-0101"; cust_name = "Ace Mart"
            agent = "A01"; total_amt = 12.5; created_at = "2025-01-02 10:00:00"
        }
        var serverId = 0L
        // The invoice is posted, and the callback keeps the server's id only when the post
        // succeeded.
        api.postTransDataAPI(trans, 2, 1) { _, id, ok, _ -> if (ok) serverId = id }
        assertTrue(serverId > 0)
        var found: Any? = null
        // Only an ok result with handler 1 counts as found. Its transID must equal the id the post
        // reported.
        api.checkServerData(trans.trans_no, 1, 3, 0) { hm, handler, ok -> if (ok && handler == 1) found = hm!!["transID"] }
        assertEquals(serverId, found)
    }

    @Test
    fun refusedLoginWrongTokenAndUnreachableServerTakeTheFailurePaths() {
        val api = loggedIn()
        var message = ""
        api.postLoginAPI("demo", "wrong") { ok, _, _, _, msg -> if (!ok) message = msg }
        assertEquals("Invalid username or password", message)

        // A token the server rejects makes the activity check report true.
        api.accessToken = "not-a-token"
        var kicked = false
        api.getIsActiveFromAPI { kicked = it }
        assertTrue(kicked)

        // Nothing listens on port 1, so the connection is refused. Unlike the rejected token, this
        // makes the activity check report false, and the customer sync records "failed".
        val offline = loggedIn("http://127.0.0.1:1/api/")
        var kickedOffline = true
        offline.getIsActiveFromAPI { kickedOffline = it }
        assertFalse(kickedOffline)
        assertFalse(offline.getCustFromAPI())
        assertEquals("Customer: failed\n", offline.syncResult)
    }
}
