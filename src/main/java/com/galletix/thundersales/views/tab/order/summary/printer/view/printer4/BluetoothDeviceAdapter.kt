/*
 * Merges the paired and found device lists into one ListView sequence, with null items standing
 * for the two header rows. getCount, getItem and getView all use the same offsets, so a position
 * maps back to either a BluetoothParameter or a header.
 */
package com.galletix.thundersales.views.tab.order.summary.printer.view.printer4

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.galletix.thundersales.R

/**
 * Lists the paired devices under a header at position 0, then the found devices under a second
 * header at position pairedDevices.size + 1, the positions BluetoothConnection's click reads.
 */
class BluetoothDeviceAdapter(
    private val pairedDevices: List<BluetoothParameter>,
    private val newDevices: List<BluetoothParameter>,
    private val context: Context
) : BaseAdapter() {

    /**
     * The extra 2 counts the two header rows, so with no devices at all the list still shows both
     * headers.
     */
    override fun getCount() = pairedDevices.size + newDevices.size + 2

    override fun getItem(position: Int): BluetoothParameter? = when {
        position == 0 || position == pairedDevices.size + 1 -> null
        // With 2 paired and 1 new device, positions 1 and 2 give pairedDevices[0] and [1],
        // position 3 is the second header, and position 4 gives newDevices[4 - 2 - 2], which is
        // newDevices[0].
        position <= pairedDevices.size -> pairedDevices[position - 1]
        else -> newDevices[position - 2 - pairedDevices.size]
    }

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView as TextView? ?: TextView(context).apply { setPadding(24, 24, 24, 24) }
        val item = getItem(position)
        if (item == null) {
            // Both branches set the typeface, because a recycled row may still carry the bold of a
            // header.
            view.setTypeface(null, Typeface.BOLD)
            view.setText(if (position == 0) R.string.str_paired_devices else R.string.str_new_devices)
        } else {
            view.setTypeface(null, Typeface.NORMAL)
            // Null fields are left out, so a device with no name shows only its MAC and strength
            // lines.
            view.text = listOfNotNull(item.bluetoothName, item.bluetoothMac, item.bluetoothStrength).joinToString("\n")
        }
        return view
    }
}
