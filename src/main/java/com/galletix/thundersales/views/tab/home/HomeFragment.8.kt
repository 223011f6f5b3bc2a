package com.galletix.thundersales.views.tab.home

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.NetworkManager

class HomeFragment : Fragment() {
    private lateinit var db: DatabaseManager

    // Handles a choice from the sync options menu
    private fun onSyncOptionSelected(di: DialogInterface, i: Int) {
        // i is the position in the sync options list, so these cases must keep that list's order;
        // 5 only dismisses.
        when (i) {
            0 -> syncAllDataFromCloud()
            1 -> syncCustomer()
            2 -> syncStock()
            3 -> {
                // Only the sales history option checks connectivity, before any dialog is built;
                // when offline it shows a toast and returns.
                if (!NetworkManager.isOnline(requireActivity())) {
                    Toast.makeText(requireActivity(), "No internet connection", Toast.LENGTH_SHORT).show()
                    return
                }
                // These labels must stay in the order of the which cases below.
                val items = arrayOf<CharSequence>("Continue Sync", "Reset & Sync", "Cancel")
                AlertDialog.Builder(requireActivity()).apply {
                    setTitle("Sync Sales History")
                    setItems(items) { dialog, which ->
                        when (which) {
                            0 -> syncSalesHistory()
                            1 -> {
                                // Reset needs a second, non-cancelable confirmation because it
                                // deletes local sales history.
                                AlertDialog.Builder(requireActivity()).apply {
                                    setTitle("Reset & Sync")
                                    setMessage("Are you sure you want to proceed?")
                                    setCancelable(false)
                                    setNegativeButton("Cancel") { d, _ -> d.cancel() }
                                    // The temp and final history tables, header and detail, are
                                    // cleared before syncSalesHistory runs.
                                    setPositiveButton(getString(R.string.txt_ok)) { _, _ ->
                                        db.deleteDataFromTable("temp_sales_inv_history", "")
                                        db.deleteDataFromTable("temp_sales_inv_history_dtl", "")
                                        db.deleteDataFromTable("sales_inv_history", "")
                                        db.deleteDataFromTable("sales_inv_history_dtl", "")
                                        syncSalesHistory()
                                    }
                                }.show()
                            }
                            2 -> dialog.cancel()
                        }
                    }
                }.show()
            }
            4 -> syncUserInfo(true)
            5 -> di.cancel()
        }
    }

    private fun oldImageSlider() {
    }

    companion object {
        @JvmStatic
        fun newInstance() = HomeFragment()
    }

}
