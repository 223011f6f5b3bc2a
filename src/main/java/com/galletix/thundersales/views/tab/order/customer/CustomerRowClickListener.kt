/*
 * Handles a tap on a customer row by choosing one flow from the activity's flags, tested in a
 * fixed order. Module mode opens customer detail, check-in mode creates a check-in and opens its
 * screen, and stock-take mode creates a header and opens its summary. Otherwise an order is
 * started, but only if checkTransNoExistOrNot passes, and the customer may first be gated by the
 * credit and overdue controls.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.content.Intent
import android.view.View
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.modules.checkin.CheckInActivity
import com.galletix.thundersales.views.modules.stocktake.summary.StockTakeSummaryActivity
import com.galletix.thundersales.views.tab.END_CUSTOMER_DETAIL_REQUEST
import com.galletix.thundersales.views.tab.END_STOCK_TAKE_REQUEST

internal class CustomerRowClickListener(
    private val activity: CustomerActivity,
    private val cust: Customer
) : (View) -> Unit {
    override fun invoke(v: View) {
        // Only the first true flag acts, so with isFromModule and isCheckIn both set, only the
        // detail screen opens.
        if (activity.isFromModule) {
            val intent = Intent(activity, CustomerDtlActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("customer", cust)
            // This is true when tabSelected is 2 with route customers or 1 without them. For
            // example, with hasRouteCust false, tab 1 gives true and tab 2 gives false.
            intent.putExtra(
                "isNewCust",
                activity.tabSelected
                    == if (!activity.hasRouteCust) 1 else 2
            )
            // Request code 10034 is shared with CustomerInfoClickListener, so
            // both detail openings come back with the same code.
            activity.startActivityForResult(intent, END_CUSTOMER_DETAIL_REQUEST)
            activity.overridePendingTransition(
                R.anim.anim_slide_in_left,
                R.anim.anim_slide_in_right
            )
        } else if (activity.isCheckIn) {
            val checkIn = activity.addNewCheckin(cust)
            val intent = Intent(activity, CheckInActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("isFromHome", activity.isFromHome)
            intent.putExtra("checkin", checkIn)
            // The screen is started without a request code, so unlike the other two screens it
            // returns no result here.
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.anim_slide_in_left,
                R.anim.anim_slide_in_right
            )
        } else if (activity.isStockTake) {
            val stHdr =
                activity.addNewStockTake(cust)
            val intent =
                Intent(activity, StockTakeSummaryActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("stHdr", stHdr)
            activity.startActivityForResult(
                intent,
                END_STOCK_TAKE_REQUEST
            )
            activity.overridePendingTransition(
                R.anim.anim_slide_in_left,
                R.anim.anim_slide_in_right
            )
        } else if (!activity.checkTransNoExistOrNot()) {
            // This is reached only when no mode flag is set, and the toast is its only effect: no
            // order opens.
            MyUtils.showToast(
                activity.applicationContext,
                "No transaction number"
            )
        } else {
            // With route customers, tab 2 skips the limit checks; without them, tab 1 does. It is
            // the same tab rule that sets isNewCust above.
            if (activity.hasRouteCust) {
                if (activity.tabSelected == 2) {
                    activity.proceedToOrderItem(cust, true, false)
                } else {
                    // creditLimitControl runs only when outstanding is positive and at least
                    // credit_limit. For example, outstanding 500 with a limit of 500 calls it,
                    // while 499 does not. A false result ends the click with no order.
                    if (cust.outstanding > 0) {
                        if (cust.outstanding >= cust.credit_limit) {
                            if (!activity.creditLimitControl(cust)) return
                        }
                    }
                    // This check comes after the credit gate, so a customer over both limits must
                    // pass both controls.
                    if (cust.overdue > 0) {
                        if (cust.overdue >= cust.overdue_limit) {
                            if (!activity.overdueLimitControl(cust)) return
                        }
                    }
                    activity.proceedToOrderItem(cust, false, false)
                }
            } else {
                if (activity.tabSelected == 1) {
                    activity.proceedToOrderItem(cust, true, false)
                } else {
                    // The gates are the same as in the route branch; only the tab that skips them
                    // differs.
                    if (cust.outstanding > 0) {
                        if (cust.outstanding >= cust.credit_limit) {
                            if (!activity.creditLimitControl(cust)) return
                        }
                    }
                    if (cust.overdue > 0) {
                        if (cust.overdue >= cust.overdue_limit) {
                            if (!activity.overdueLimitControl(cust)) return
                        }
                    }
                    activity.proceedToOrderItem(cust, false, false)
                }
            }
        }
    }
}
