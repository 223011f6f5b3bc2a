/*
 * Fills a customer-summary layout with one transaction's header, customer, tax, billing address
 * and delivery address fields, taken from the public trans property. A caller gets an instance
 * from newInstance, which takes no arguments, and must assign trans before the view is created.
 * All values are copied into the views once, in onCreateView, so later changes to trans show only
 * when the view is created again.
 */
package com.galletix.thundersales.views.tab.setting.transhistory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.galletix.thundersales.R
import com.galletix.thundersales.models.Trans

class HistoryCustFragment : Fragment() {
    /**
     * Starts as an empty Trans and is not saved in any Bundle, so a fragment the system recreates
     * with its no-arg constructor shows this default unless trans is assigned again.
     */
    var trans = Trans()
    /**
     * Root of the inflated layout, set only in onCreateView; the !! lookups below depend on the
     * assignment at the top of that method.
     */
    private var summaryCustView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the view that onCreateView
        // returns.
        summaryCustView = inflater.inflate(R.layout.fragment_history_cust, container, false)

        summaryCustView!!.findViewById<TextView>(R.id.transTypeTxt).text = trans.getTransTypeFull()
        summaryCustView!!.findViewById<TextView>(R.id.transNoTxt).text = trans.trans_no
        summaryCustView!!.findViewById<TextView>(R.id.transCreatedDateTxt).text = trans.created_at
        summaryCustView!!.findViewById<TextView>(R.id.transSentDateTxt).text = trans.sent_at
        summaryCustView!!.findViewById<TextView>(R.id.transLocTxt).text = trans.location
        summaryCustView!!.findViewById<TextView>(R.id.transDeliverByTxt).text = trans.deliver_by
        summaryCustView!!.findViewById<TextView>(R.id.transDeliveryDateTxt).text = trans.delivery_date
        summaryCustView!!.findViewById<TextView>(R.id.transGroupTxt).text = trans.trans_group
        summaryCustView!!.findViewById<TextView>(R.id.transProjectTxt).text = trans.project
        summaryCustView!!.findViewById<EditText>(R.id.custCodeEditTxt).setText(trans.cust_code)
        summaryCustView!!.findViewById<EditText>(R.id.custNameEditTxt).setText(trans.cust_name)
        summaryCustView!!.findViewById<EditText>(R.id.custAgentEditTxt).setText(trans.agent)
        summaryCustView!!.findViewById<EditText>(R.id.custTermsEditTxt).setText(trans.term)

        // The doubled %% gives a literal percent sign, so code "T1" with rate 10 becomes "T1 10%".
        val custTax = String.format("%s %s%%", trans.cust_tax_code, trans.cust_tax_rate)
        summaryCustView!!.findViewById<EditText>(R.id.custTaxEditTxt).setText(custTax)
        // Each flag counts as set only when it equals 1; 0 or any other value selects the second
        // label.
        val second = if (trans.is_tax == 1) "ON" else "OFF" //Tax Status
        val second_1 = if (trans.is_tax_inclusive == 1) "Inclusive" else "Exclusive" //Tax Type
        val second_2 = if (trans.tax_inclusive_type == 1) "By Header" else "By Item" //Tax By
        // Example: is_tax 1, is_tax_inclusive 0 and tax_inclusive_type 1 give "ON - Exclusive By
        // Header".
        val custTaxInc = String.format("%s - %s %s", second, second_1, second_2)
        summaryCustView!!.findViewById<EditText>(R.id.custTaxIncEditTxt).setText(custTaxInc)

        //Address
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderBranchCodeEditTxt).setText(trans.branch_code)
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderBranchNameEditTxt).setText(trans.branch_name)
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderAddress1EditTxt).setText(trans.address1)
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderAddress2EditTxt).setText(trans.address2)
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderAddress3EditTxt).setText(trans.address3)
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderAddress4EditTxt).setText(trans.address4)
        summaryCustView!!.findViewById<EditText>(R.id.dialogTransCustPhoneTxt).setText(trans.phone)
        summaryCustView!!.findViewById<EditText>(R.id.dialogTransCustFaxTxt).setText(trans.fax)
        summaryCustView!!.findViewById<EditText>(R.id.dialogTransCustEmailTxt).setText(trans.email)
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderAttentionEditTxt).setText(trans.attention)

        //Delivery Address
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDBranchCodeEditTxt).setText(trans.d_branch_code)
        // The delivery block repeats the billing block field for field, reading the d_-prefixed
        // properties into the D-named views.
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDBranchNameEditTxt).setText(trans.d_branch_name)
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDAddress1EditTxt).setText(trans.d_address1)
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDAddress2EditTxt).setText(trans.d_address2)
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDAddress3EditTxt).setText(trans.d_address3)
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDAddress4EditTxt).setText(trans.d_address4)
        summaryCustView!!.findViewById<EditText>(R.id.dialogTransDeliveryPhoneTxt).setText(trans.d_phone)
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDFaxEditTxt).setText(trans.d_fax)
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDEmailEditTxt).setText(trans.d_email)
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDAttenEditTxt).setText(trans.d_attention)
        // Returns the same view kept in summaryCustView, now filled.
        return summaryCustView
    }

    companion object {
        /**
         * Lets Java callers write HistoryCustFragment.newInstance() without going through
         * Companion.
         */
        @JvmStatic
        fun newInstance(): HistoryCustFragment {
            return HistoryCustFragment()
        }
    }
}
