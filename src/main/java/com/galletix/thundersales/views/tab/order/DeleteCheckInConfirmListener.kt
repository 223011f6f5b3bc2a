/*
 * Positive-button handler for the delete-check-in prompt. It deletes the temp_checkin row matching
 * the long-pressed check-in's id and shows a toast with its trans_no. It then refreshes the order
 * tab and the check-in list, and calls MainActivity's callHomeFragment(1) and
 * reloadBottomBarCount.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface
import android.widget.Toast
import com.galletix.thundersales.views.tab.MainActivity

class DeleteCheckInConfirmListener(private val owner: CheckInOptionListener) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        val whereClause = "WHERE id = ${owner.longClick.checkIn.id}"
        owner.longClick.adapter.fragment.db.deleteDataFromTable("temp_checkin", whereClause)

        val msg = "Check in no. ${owner.longClick.checkIn.trans_no} has been deleted from the list"
        Toast.makeText(owner.longClick.adapter.fragment.activity, msg, Toast.LENGTH_SHORT).show()

        owner.longClick.adapter.orderFrag.reloadOrderTab()
        owner.longClick.adapter.orderFrag.getCheckInList()

        (owner.longClick.adapter.fragment.activity as MainActivity).callHomeFragment(1)
        (owner.longClick.adapter.fragment.activity as MainActivity).reloadBottomBarCount()

    }
}
