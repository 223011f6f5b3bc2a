package com.galletix.thundersales.views.tab.order.customer

import android.content.Intent
import android.view.View
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.views.tab.END_CUSTOMER_DETAIL_REQUEST

/**
 * Opens customer detail. "isNewCust" follows the same tab rule as the module branch of
 * CustomerRowClickListener, with the condition written the other way round.
 */
internal class CustomerInfoClickListener(
    private val activity: CustomerActivity,
    private val cust: Customer
) : (View) -> Unit {
    override fun invoke(v: View) {
        val intent = Intent(activity, CustomerDtlActivity::class.java)
        intent.flags =
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("customer", cust)
        intent.putExtra(
            "isNewCust",
            activity.tabSelected
                == if (activity.hasRouteCust) 2 else 1
        )
        activity.startActivityForResult(intent, END_CUSTOMER_DETAIL_REQUEST)
        activity.overridePendingTransition(
            R.anim.anim_slide_in_left,
            R.anim.anim_slide_in_right
        )
    }
}
