/*
 * Click handler that opens CheckInActivity to edit a check-in. It first stores the fragment's
 * transTypeID under "transTypeID" in the private "MyPref" preferences. It then starts the activity
 * for result with request code 10013. The check-in goes as a Serializable extra, along with
 * isFromHome=false and isEditMode=true, and a slide-in transition is applied.
 */
package com.galletix.thundersales.views.tab.order

import android.content.Context
import android.content.Intent
import android.view.View
import com.galletix.thundersales.R
import com.galletix.thundersales.models.CheckIn
import com.galletix.thundersales.views.modules.checkin.CheckInActivity
import java.io.Serializable

class EditCheckInClickListener(private val adapter: OrderFragment.OrderAdapter, private val checkIn: CheckIn) : View.OnClickListener {

    override fun onClick(v: View?) {
        val editor = adapter.fragment.activity!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
        editor.putInt("transTypeID", adapter.fragment.transTypeID)
        editor.apply()
        val intent = Intent(adapter.fragment.activity, CheckInActivity::class.java)
        // SINGLE_TOP reuses the activity when it is already on top of the task instead of stacking
        // another.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("isFromHome", false)
        intent.putExtra("checkin", checkIn as Serializable)
        intent.putExtra("isEditMode", true)
        adapter.fragment.activity!!.startActivityForResult(intent, 10013)
        adapter.fragment.activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

}
