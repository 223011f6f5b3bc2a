/*
 * Checks under Robolectric how DeviceConnFactoryManager reports its connection progress. Each step
 * is sent as an "action_connect_state" broadcast that carries a "state" and the manager's "id".
 * The test also checks that a connected Bluetooth manager sends ESC bytes through PortManager.
 * Managers are kept in a collection indexed by the id given to Build().setId, so the test reads
 * them back by that index. The broadcasts only arrive once the main looper is idled, and
 * closeAllPort empties the slots again.
 */
package com.galletix.thundersales.views.tab.order.summary.printer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.gprinter.io.PortManager
import com.printer.command.EscCommand
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The print screens connect through DeviceConnFactoryManager and learn the outcome by broadcast. */
@RunWith(RobolectricTestRunner::class)
class DeviceConnFactoryManagerTest {

    @Test
    fun anAnsweringPrinterConnectsAsEscAndTakesTheBytes() {
        // Each broadcast is recorded as a (state, id) pair, where -1 marks a missing extra.
        val states = ArrayList<Pair<Int, Int>>()
        RuntimeEnvironment.getApplication().registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                states.add(intent.getIntExtra("state", -1) to intent.getIntExtra("id", -1))
            }
        }, IntentFilter("action_connect_state"), Context.RECEIVER_NOT_EXPORTED)

        DeviceConnFactoryManager.Build().setId(1).setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
            .setMacAddress("00:11:22:33:44:55").build()
        val manager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[1]
        manager.openPort()
        // The receiver runs on the main looper, which stays paused under Robolectric, so no states
        // are recorded until it is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(288 to 1, 1152 to 1), states) // connecting, connected
        // The port that answered leads the manager to pick the ESC command set.
        assertEquals(PrinterCommand.ESC, manager.currentPrinterCommand)

        // PortManager.written is shared static state, so it is cleared to let single() see only
        // the write made below.
        PortManager.written.clear()
        val esc = EscCommand().apply { addText("Total 31.80\n") }
        manager.sendDataImmediately(esc.command)
        // For text added alone, the command must hold exactly the text's bytes, in a single write.
        assertArrayEquals("Total 31.80\n".toByteArray(), PortManager.written.single())

        // A WiFi printer without an address fails, and leaves no port behind
        states.clear()
        DeviceConnFactoryManager.Build().setId(2).setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI).build().openPort()
        shadowOf(Looper.getMainLooper()).idle()
        // The first state is the same as for Bluetooth, but 576 follows instead of 1152.
        assertEquals(listOf(288 to 2, 576 to 2), states)
        assertNull(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[2].mPort)

        // Closing also empties the slot for id 1, so later tests start without that manager.
        DeviceConnFactoryManager.closeAllPort()
        assertNull(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[1])
    }
}
