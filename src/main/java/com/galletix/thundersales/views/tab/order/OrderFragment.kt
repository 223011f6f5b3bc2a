package com.galletix.thundersales.views.tab.order

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.views.modules.payment.PaymentSummaryActivity
import com.galletix.thundersales.views.tab.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OrderFragment : Fragment() {

    private inner class PaymentClickListener(private val adapter: OrderAdapter, private val payment: Payment) : View.OnClickListener {

        override fun onClick(v: View) {

            // A payment with no linked document (doc_trans_id 0) is edited here; one tied to an
            // invoice must be edited from that invoice.
            if (payment.doc_trans_id == 0L)
            {
                val edit = activity!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()

                // apply() updates the in-memory preferences at once, so the started activity reads
                // this transTypeID even before the disk write ends.
                edit.putInt("transTypeID", transTypeID)
                edit.apply()

                val newIntent = Intent(activity, PaymentSummaryActivity::class.java)
                newIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

                newIntent.putExtra("payHdr", payment)
                newIntent.putExtra("isNew", false)
                // Started from the host activity, so result 10013 arrives in the activity's
                // onActivityResult, not this fragment's.
                activity!!.startActivityForResult(newIntent, 10013)

                activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
            else
            {
                val builder = AlertDialog.Builder(activity!!)

                builder.setTitle("Invoice Payment")
                builder.setMessage("Please go to Invoice " + payment.doc_trans_no + " to edit this payment")
                    .setCancelable(false)
                    .setPositiveButton("Ok", InvoiceOkListener())

                val alert = builder.create()
                alert.show()
            }
        }

        private inner class InvoiceOkListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {

            }
        }
    }

    private inner class PaymentLongClickListener(private val adapter: OrderAdapter, private val payment: Payment) : View.OnLongClickListener {

        override fun onLongClick(v: View?): Boolean {
            val paymentOption : ArrayList<String> = ArrayList()

            // A payment with a trans_no is cancelled, one without is deleted; either way that
            // action is index 0 and "Cancel" is index 1.
            if (payment.trans_no.isNotEmpty())
                paymentOption.add("Cancel Payment")
            else
                paymentOption.add("Delete")

            paymentOption.add("Cancel")

            val options: Array<out String> = paymentOption.toTypedArray()
            val titleDialog = AlertDialog.Builder(activity!!)

            titleDialog.setTitle("Payment Option")
            titleDialog.setItems(options, PaymentOptionListener(this))

            val alert = titleDialog.create()
            alert.show()

            return true
        }

        private inner class PaymentOptionListener(private val longClick: PaymentLongClickListener) : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {
                // Index 0 is the cancel or delete action; index 1 ("Cancel") falls to the else
                // branch and only closes the list.
                when (which)
                {
                    0 -> {
                        if (longClick.payment.trans_no.isNotEmpty()) {
                            // A confirmed payment (is_confirm 1) can't be cancelled, so the user
                            // is told why and nothing changes.
                            if (longClick.payment.is_confirm == 1) {
                                val builder = AlertDialog.Builder(activity!!)

                                builder.setTitle("Payment Confirmed")
                                builder.setMessage("You are not allow to cancel if the payment is confirmed or printed")
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", ConfirmedOkListener())

                                val alert = builder.create()
                                alert.show()

                                return
                            }

                            val builder = AlertDialog.Builder(activity!!)

                            builder.setTitle("Cancel Payment")
                            builder.setMessage("Are you sure you want to cancel this?")
                                .setCancelable(false)
                                .setNegativeButton("Cancel", KeepPaymentListener(dialog))
                                .setPositiveButton("Ok", CancelPaymentListener(this))

                            val alert = builder.create()
                            alert.show()
                        }
                        else
                        {
                            val builder = AlertDialog.Builder(activity!!)

                            builder.setTitle("Delete Payment")
                            builder.setMessage("Are you sure you want to delete this?")
                                .setCancelable(false)
                                .setNegativeButton("Cancel", KeepRecordListener(dialog))
                                .setPositiveButton("Ok", DeletePaymentListener(this))

                            val alert = builder.create()
                            alert.show()
                        }
                    }

                    else -> {
                        //Do Nothing
                    }
                }
            }

            private inner class ConfirmedOkListener : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {

                }
            }

            private inner class KeepRecordListener(private val dialog: DialogInterface) : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Cancels the option-list dialog given at construction, not the confirmation
                    // dialog whose button was pressed.
                    this.dialog.cancel()
                }
            }

            private inner class DeletePaymentListener(private val option: PaymentOptionListener) : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    val paySelection = "WHERE id = " + option.longClick.payment.id
                    db.deleteDataFromTable("temp_payment", paySelection)

                    // Detail rows point to their header through trans_id, so both tables are
                    // cleared for the same payment id.
                    val paySelectionDtl = "WHERE trans_id = " + option.longClick.payment.id
                    db.deleteDataFromTable("temp_payment_dtl", paySelectionDtl)

                    val message = "Payment no. " + option.longClick.payment.trans_no + " has been deleted from the list"
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()

                    // Deleting changes order, payment, home and badge counts, so all four views
                    // are refreshed.
                    option.longClick.adapter.orderFrag.reloadOrderTab()
                    option.longClick.adapter.orderFrag.getPayList()
                    (activity as MainActivity).callHomeFragment(1)
                    (activity as MainActivity).reloadBottomBarCount()
                }
            }

            private inner class KeepPaymentListener(private val dialog: DialogInterface) : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Cancels the option-list dialog given at construction, not the confirmation
                    // dialog whose button was pressed.
                    this.dialog.cancel()
                }
            }

            private inner class CancelPaymentListener(private val option: PaymentOptionListener) : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {

                    val cancelPayContentValue = ContentValues()
                    // Cancelling keeps the header row and only flags it, while deleting removes
                    // the header and its detail rows.
                    cancelPayContentValue.put("is_cancelled", 1)

                    db.updateTableRow("temp_payment", cancelPayContentValue, "id = ?", option.longClick.payment.id.toString())

                    val message = "Payment no. " + option.longClick.payment.trans_no + " has been cancelled"
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()

                    // Only the payment list is reloaded after a cancel, since the row is kept.
                    option.longClick.adapter.orderFrag.getPayList()
                }
            }
        }
    }

    inner class OrderAdapter(val orderFrag: OrderFragment)

    private fun getCheckInList() {
        /**
         * Runs on Main so the progress dialog and adapter reload touch views on the UI thread;
         * only the query moves to IO.
         */
        GlobalScope.launch(Dispatchers.Main) {
            val mProgressDialog = ProgressDialog(activity)
            // The dialog can't be dismissed by the user, so it stays until the list has been
            // reloaded.
            mProgressDialog.setCancelable(false)
            mProgressDialog.setCanceledOnTouchOutside(false)
            mProgressDialog.setMessage("Loading....")
            mProgressDialog.show()

            // The dialog shows for 300 ms before the query starts.
            delay(300)

            withContext(Dispatchers.IO) {
                checkinList = db.getAllCheckin("temp_checkin", "", 0, "ORDER BY ID", null)
            }

            reloadOrderListAdapter()

            mProgressDialog.dismiss()
        }
    }

    /**
     * Only assigns payList; nothing here refreshes an adapter.
     */
    fun getPayList() {
        GlobalScope.launch(Dispatchers.Main) {
            // Payments are read off the main thread
            withContext(Dispatchers.IO) {
                // Payments with trans_type 4 are left out, and the rest come in ascending id
                // order.
                payList = db.getAllPayment("", "AND trans_type <> 4", "ORDER BY ID ASC")
            }
        }
    }
}
