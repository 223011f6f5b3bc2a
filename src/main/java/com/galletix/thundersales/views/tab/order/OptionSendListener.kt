/*
 * Positive-button handler for the send dialog. It makes sure the transaction has a number,
 * generating one when trans_no is empty, and only then sends the data to the server.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface

class OptionSendListener(private val parent: OptionAlertDialogListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (parent.activity.transMgr.mTrans!!.trans_no.isEmpty())
            parent.activity.generateTransNo(parent.activity.transMgr.mTrans!!.trans_type, false)
        parent.activity.sendDataToServer()
    }
}
