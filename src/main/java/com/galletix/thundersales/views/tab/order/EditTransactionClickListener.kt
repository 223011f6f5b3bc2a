/*
 * Click handler that opens CartListingActivity to edit a transaction. It saves the fragment's
 * transTypeID in the "MyPref" preferences, calls destroy on the fragment's transMgr and loads the
 * tapped transaction into it as mTrans. It then starts the activity for result with request code
 * 10001, passing the transaction and isEditMode=true, with a slide-in transition.
 */
package com.galletix.thundersales.views.tab.order

import android.content.Context
import android.content.Intent
import android.view.View
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Trans
import java.io.Serializable

class EditTransactionClickListener(private val adapter: OrderFragment.OrderAdapter, private val tHdr: Trans) : View.OnClickListener {

    override fun onClick(v: View?) {
        val editor = adapter.fragment.activity!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
        editor.putInt("transTypeID", adapter.fragment.transTypeID)
        editor.apply()
        adapter.fragment.transMgr.destroy()
        adapter.fragment.transMgr.mTrans = tHdr
        val intent = Intent(adapter.fragment.activity, CartListingActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("trans", tHdr as Serializable)
        intent.putExtra("isEditMode", true)
        adapter.fragment.activity!!.startActivityForResult(intent, 10001)
        adapter.fragment.activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

}
