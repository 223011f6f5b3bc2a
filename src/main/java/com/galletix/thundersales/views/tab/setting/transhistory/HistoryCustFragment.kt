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

/**
 * Fills the header, customer, address and delivery-address fields from trans once, when the view
 * is created. Later changes to trans are not shown until the view is created again.
 */
class HistoryCustFragment : Fragment() {
    /**
     * The caller must assign this before onCreateView runs, because newInstance passes no
     * arguments. The value lives only on this instance and is not kept in the arguments or the
     * saved state.
     */
    var trans = Trans()
    private var summaryCustView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        summaryCustView = inflater.inflate(R.layout.fragment_history_cust, container, false)

        summaryCustView!!.findViewById<TextView>(R.id.transTypeTxt).text = trans.getTransTypeFull()
        summaryCustView!!.findViewById<TextView>(R.id.transNoTxt).text = trans.getTrans_no()
        summaryCustView!!.findViewById<TextView>(R.id.transCreatedDateTxt).text = trans.getCreated_at()
        summaryCustView!!.findViewById<TextView>(R.id.transSentDateTxt).text = trans.getSent_at()
        summaryCustView!!.findViewById<TextView>(R.id.transLocTxt).text = trans.getLocation()
        summaryCustView!!.findViewById<TextView>(R.id.transDeliverByTxt).text = trans.getDeliver_by()
        summaryCustView!!.findViewById<TextView>(R.id.transDeliveryDateTxt).text = trans.getDelivery_date()
        summaryCustView!!.findViewById<TextView>(R.id.transGroupTxt).text = trans.getTrans_group()
        summaryCustView!!.findViewById<TextView>(R.id.transProjectTxt).text = trans.getProject()
        summaryCustView!!.findViewById<EditText>(R.id.custCodeEditTxt).setText(trans.getCust_code())
        summaryCustView!!.findViewById<EditText>(R.id.custNameEditTxt).setText(trans.getCust_name())
        summaryCustView!!.findViewById<EditText>(R.id.custAgentEditTxt).setText(trans.getAgent())
        summaryCustView!!.findViewById<EditText>(R.id.custTermsEditTxt).setText(trans.getTerm())

        // %% prints a literal percent sign, so tax code X with rate 6 gives "X 6%". A null
        // argument prints as "null".
        val custTax = String.format("%s %s%%", trans.getCust_tax_code(), trans.getCust_tax_rate())
        summaryCustView!!.findViewById<EditText>(R.id.custTaxEditTxt).setText(custTax)
        // Only the value 1 selects the first label. Zero or any other value gives OFF, Exclusive
        // or By Item.
        val second = if (trans.is_tax() == 1) "ON" else "OFF" //Tax Status
        val second_1 = if (trans.is_tax_inclusive() == 1) "Inclusive" else "Exclusive" //Tax Type
        val second_2 = if (trans.getTax_inclusive_type() == 1) "By Header" else "By Item" //Tax By
        // For example, flags 1, 1, 0 give "ON - Inclusive By Item".
        val custTaxInc = String.format("%s - %s %s", second, second_1, second_2)
        summaryCustView!!.findViewById<EditText>(R.id.custTaxIncEditTxt).setText(custTaxInc)

        //Address
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderBranchCodeEditTxt).setText(trans.getBranch_code())
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderBranchNameEditTxt).setText(trans.getBranch_name())
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderAddress1EditTxt).setText(trans.getAddress1())
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderAddress2EditTxt).setText(trans.getAddress2())
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderAddress3EditTxt).setText(trans.getAddress3())
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderAddress4EditTxt).setText(trans.getAddress4())
        summaryCustView!!.findViewById<EditText>(R.id.dialogTransCustPhoneTxt).setText(trans.getPhone())
        summaryCustView!!.findViewById<EditText>(R.id.dialogTransCustFaxTxt).setText(trans.getFax())
        summaryCustView!!.findViewById<EditText>(R.id.dialogTransCustEmailTxt).setText(trans.getEmail())
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderAttentionEditTxt).setText(trans.getAttention())

        //Delivery Address
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDBranchCodeEditTxt).setText(trans.getD_branch_code())
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDBranchNameEditTxt).setText(trans.getD_branch_name())
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDAddress1EditTxt).setText(trans.getD_address1())
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDAddress2EditTxt).setText(trans.getD_address2())
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDAddress3EditTxt).setText(trans.getD_address3())
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDAddress4EditTxt).setText(trans.getD_address4())
        summaryCustView!!.findViewById<EditText>(R.id.dialogTransDeliveryPhoneTxt).setText(trans.getD_phone())
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDFaxEditTxt).setText(trans.getD_fax())
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDEmailEditTxt).setText(trans.getD_email())
        summaryCustView!!.findViewById<EditText>(R.id.transHeaderDAttenEditTxt).setText(trans.getD_attention())
        return summaryCustView
    }

    /**
     * newInstance takes no data, so trans has to be set on the returned fragment.
     */
    companion object {
        @JvmStatic
        fun newInstance(): HistoryCustFragment {
            return HistoryCustFragment()
        }
    }
}
