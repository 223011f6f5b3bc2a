package com.galletix.thundersales.views.tab.order.summary

import android.app.AlertDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.PrinterThreeActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.PrinterFourActivity
import com.galletix.thundersales.views.tab.order.summary.total.CartTotalActivity
import java.io.Serializable

class CartListingActivity : AppCompatActivity(), SummaryPayFragment.OnFragmentInteractionListener {

    lateinit var db: DatabaseManager
    private var printerType = 0
    private var isTransPaid = false

    private var isEditMode = false
    lateinit var transM: TransManager
    private var summaryCust: SummaryCustFragment? = null

    //region Alert Dialog Option
    private fun onShowOptionSend(di: DialogInterface, i: Int) {
        // Starting CartTotalActivity does not pause this method, so the number, delivery date and
        // send below still run at once, without waiting for its result.
        if (transM.mTrans!!.coin > 0) {
            val intent = Intent(this, CartTotalActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivityForResult(intent, 10036)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
        // The transaction number is generated before the delivery date is written and the order is
        // sent.
        generateTransNo()
        // Setting 28 gives the delivery date offset applied to the order
        val query = "WHERE company_id = ${db.compID} AND setting_id = 28"
        val delDate = db.getIntFromTable("value", "user_has_setting", query)
        // A setting value of zero or below leaves the delivery dates unchanged.
        if (delDate > 0) {
            transM.mTrans!!.delivery_date = MyUtils.getTodayDate(delDate)
            // The in-memory details are kept equal to the temp_trans_dtl rows so the lists passed
            // on later match the database.
            for (dtl in transM.mTransDtlList) {
                dtl.delivery_date = transM.mTrans!!.delivery_date
            }
            val valT = ContentValues()
            valT.put("delivery_date", transM.mTrans!!.delivery_date)
            db.updateTableRow("temp_trans", valT, "id = ?", transM.mTrans!!.id.toString())
            db.updateTableRow("temp_trans_dtl", valT, "trans_id = ?", transM.mTrans!!.id.toString())
            // summaryCust must already be set whenever a positive delivery offset applies.
            summaryCust!!.updateTransInfo()
        }
        performSendOrder()
    }

    private fun onShowOptionPrint(di: DialogInterface, i: Int) {
        prepareToPrintActivity()
    }

    private fun onShowOptionWifi(di: DialogInterface, i: Int) {
        // Settings open only while offline; when online this option does nothing.
        if (!NetworkManager.isOnline(this)) {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
    }

    private fun onShowOptionCancel(di: DialogInterface, i: Int) {
        di.cancel()
    }

    private fun pdfOptionAlertDialog() {
        val myLabelList: ArrayList<String> = arrayListOf()
        myLabelList.add("Generate No. & View PDF")
        myLabelList.add("View PDF")
        myLabelList.add("Cancel")
        val myLabel: Array<String> = myLabelList.toTypedArray()
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("View PDF Option")
        alertDialog.setItems(myLabel) { _, which ->
            when (which) {
                0 -> {
                    // Option 0 generates a number before the PDF is shown, option 1 shows it
                    // without one, and Cancel falls through and just closes the dialog.
                    generateTransNo()
                    showPDFReport()
                }
                1 -> {
                    showPDFReport()
                }
            }
        }
        val dialog = alertDialog.create()
        dialog.show()
    }
    //endregion

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.cartlist_menu, menu)
        return true
    }

    internal fun broadcastIntent() {
        Intent().also { intent ->
            intent.action = "com.thundersales.ReloadNotification"
            // Lets the broadcast also reach receivers in packages that are in the stopped state.
            intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            sendBroadcast(intent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_more -> {
                showOptionAlertDialog()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (!isEditMode) {
            // A confirmed or paid transaction keeps the user on this screen; only the notice is
            // shown.
            if (transM.mTrans!!.is_confirm == 1 || isTransPaid) {
                val dialog = AlertDialog.Builder(this)
                dialog.setTitle("Confirmed Transaction")
                dialog.setMessage("You can't edit anymore due to this transaction has been confirmed.")
                        .setCancelable(false)
                        .setPositiveButton("Ok") { _, _ ->
                        }
                val alert = dialog.create()
                alert.show()
            } else {
                val intent = Intent()
                // The caller gets the current transaction and detail list back as the result.
                intent.putExtra("trans", transM.mTrans as Serializable?)
                intent.putExtra("transDtlList", transM.mTransDtlList as Serializable)
                setResult(RESULT_OK, intent)
                finish()
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                super.onBackPressed()
            }
        } else {
            // Edit mode closes without setting a result.
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            super.onBackPressed()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun onCancelTransactionDiscardNoOp(di: DialogInterface, i: Int) {
    }

    internal fun backToFirstActivity() {
        val intent = Intent(this@CartListingActivity, MainActivity::class.java)
        // An existing MainActivity is reused and every activity above it is cleared.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("EXIT", true)
        startActivityForResult(intent, 10001)
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    private fun prepareToPrintActivity() {
        // The number is generated first so the printed copy carries it.
        generateTransNo()
        // Confirmation is written only once; an already confirmed transaction goes straight to
        // printing.
        if (transM.mTrans!!.is_confirm == 0) {
            transM.mTrans!!.is_confirm = 1
            val valTrans = ContentValues()
            valTrans.put("is_confirm", 1)
            db.updateTableRow("temp_trans", valTrans, "id = ?", transM.mTrans!!.id.toString())
            for (pay in transM.mPayList) {
                pay.is_confirm = 1
                val valPay = ContentValues()
                valPay.put("is_confirm", 1)
                db.updateTableRow("temp_payment", valPay, "id = ?", pay.id.toString())
                // Only the first payment is confirmed here
                break
            }
        }
        goToPrintActivity()
    }

    private fun goToPrintActivity() {
        val intent: Intent
        // printerType 0 selects PrinterFourActivity; any other value selects PrinterThreeActivity.
        intent = if (printerType == 0) {
            Intent(this, PrinterFourActivity::class.java)
        } else {
            Intent(this, PrinterThreeActivity::class.java)
        }
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("trans", transM.mTrans as Serializable?)
        intent.putExtra("transDtlList", transM.mTransDtlList as Serializable)
        intent.putExtra("payList", transM.mPayList as Serializable)
        intent.putExtra("isHistoryMode", false)
        startActivityForResult(intent, 10011)
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        var mFragments = SparseArray<Fragment>()
        var mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            // Fragments are looked up by the key given to addFrag, so keys must run from 0 to
            // getCount() - 1.
            return mFragments[position]
        }

        override fun getCount(): Int {
            return mFragments.size()
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }

        fun addFrag(fragment: Fragment, title: String, position: Int) {
            mFragments.append(position, fragment)
            // Titles are matched by list order, so addFrag must be called in ascending position
            // order.
            mFragmentTitleList.add(title)
        }

        fun updateTitle(title: String) {
            if (mFragmentTitleList.isNotEmpty()) {
                mFragmentTitleList[0] = title
                notifyDataSetChanged()
            }
        }

        fun updatePayTitle(title: String) {
            if (mFragmentTitleList.isNotEmpty()) {
                // Replaces the third title, so at least three tabs must have been added.
                mFragmentTitleList[2] = title
                notifyDataSetChanged()
            }
        }
    }
}
