/*
 * Shows twelve stock sort orders in a list, marks the one passed in the "sortByID" extra with a
 * check icon, and returns the tapped order's id under the same "sortByID" key with RESULT_OK.
 * initData fills sortingList, and the inner SortingAdapter reads that list on every call. A row
 * tap goes through onClick, which sets the result and finishes. The two sold-quantity orders are
 * gated by a shared preference: if it is off, a dialog offers to switch it on before the choice is
 * returned.
 */
package com.galletix.thundersales.views.tab.order.addtocart.sorting

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.models.StockSorting
import com.galletix.thundersales.views.tab.setting.configuration.showSoldQtyKey

class SortingActivity : AppCompatActivity() {

    /**
     * Default 1 is the "Code A to Z" entry; each row's id is compared with this to decide which
     * row gets the check mark.
     */
    var sortByID = 1
    /**
     * Read once in initData; confirming the dialog writes the preference but does not update this
     * field, since the activity finishes right after.
     */
    var isShowSoldQty = false
    /**
     * List order fixes row position; ids 1 to 12 are added in order, so the shown number (position
     * + 1) equals the id.
     */
    private val sortingList = ArrayList<StockSorting>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sorting)

        title = "Sorting"

        initView()
        initData()
    }


    private fun initView() {
        val mAdapter = SortingAdapter()
        findViewById<RecyclerView>(R.id.sortingRecView).apply {
            layoutManager = LinearLayoutManager(this@SortingActivity)
            itemAnimator = DefaultItemAnimator()
            adapter = mAdapter
            addItemDecoration(DividerItemDecoration(this@SortingActivity, DividerItemDecoration.VERTICAL))
        }
    }


    private fun initData() {
        val mIntent = intent
        // A caller that sends no extra gets the first entry checked.
        sortByID = mIntent.getIntExtra("sortByID", 1)
        // Same "MyPref" file and key that the dialog's OK button writes to true.
        isShowSoldQty = getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean(showSoldQtyKey, false)

        // The id, not the title, is what gets returned to the caller and what ids 11 and 12 are
        // checked against for the sold-quantity gate.
        sortingList.add(StockSorting().apply {
            id = 1
            title = "Code"
            desc = "A to Z"
        })
        sortingList.add(StockSorting().apply {
            id = 2
            title = "Code"
            desc = "Z to A"
        })
        sortingList.add(StockSorting().apply {
            id = 3
            title = "Description 1"
            desc = "A to Z"
        })
        sortingList.add(StockSorting().apply {
            id = 4
            title = "Description 1"
            desc = "Z to A"
        })
        sortingList.add(StockSorting().apply {
            id = 5
            title = "Description 2"
            desc = "A to Z"
        })
        sortingList.add(StockSorting().apply {
            id = 6
            title = "Description 2"
            desc = "Z to A"
        })
        sortingList.add(StockSorting().apply {
            id = 7
            title = "Latest Stock"
            desc = "New to Old"
        })
        sortingList.add(StockSorting().apply {
            id = 8
            title = "Oldest Stock"
            desc = "Old to New"
        })
        sortingList.add(StockSorting().apply {
            id = 9
            title = "Stock Sequence"
            desc = "Ascending"
        })
        sortingList.add(StockSorting().apply {
            id = 10
            title = "Stock Sequence"
            desc = "Descending"
        })
        sortingList.add(StockSorting().apply {
            id = 11
            title = "Stock Sold Qty"
            desc = "Low to High"
        })
        sortingList.add(StockSorting().apply {
            id = 12
            title = "Stock Sold Qty"
            desc = "High to Low"
        })

        SortingAdapter().notifyDataSetChanged()
    }

    inner class SortingAdapter : RecyclerView.Adapter<SortingViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SortingViewHolder {
            val vm = LayoutInflater.from(parent.context).inflate(R.layout.list_sorting_row, parent, false)
            return SortingViewHolder(vm)
        }


        override fun getItemCount(): Int {
            return sortingList.size
        }


        override fun onBindViewHolder(holder: SortingViewHolder, position: Int) {
            val sort = sortingList[position]
            // Position 0 shows "1. Code"; position 11 shows "12. Stock Sold Qty".
            holder.sortTitleTxtView.text = "${position.plus(1)}. ${sort.title}"
            holder.sortDtlTxtView.text = sort.desc
            // Rows are recycled, so the check icon from another row is cleared before it is set
            // again only for the selected id.
            holder.sortDtlTxtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            if (sortByID == sort.id) {
                holder.sortDtlTxtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_24dp, 0)
            }

            // Built per row, e.g. "You choose Code Z to A", and shown as a toast when the row is
            // chosen.
            val sMessage = "You choose ${sort.title} ${sort.desc}"
            holder.vm.setOnClickListener {
                // Sorting by sold qty needs the sold qty setting; offer to turn it on first
                if (!isShowSoldQty && (sort.id == 11 || sort.id == 12)) {
                    // Not cancelable, so only OK or Cancel closes it; Cancel leaves the setting
                    // off and the activity open.
                    val mBuilder = AlertDialog.Builder(this@SortingActivity)
                    mBuilder.setTitle("Stock Sold Quantity")
                    mBuilder.setMessage("Stock sold quantity setting is close. Do you want to open the setting?")
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.txt_ok)) { _, _ ->
                                val mPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                                val editor = mPref.edit()
                                editor.putBoolean(showSoldQtyKey, true)
                                // apply() updates the in-memory preferences at once and writes to
                                // disk in the background, so the caller can read the new value
                                // right after this activity finishes.
                                editor.apply()

                                onClick(sMessage, sort.id)
                            }
                            .setNegativeButton("Cancel") { dialog, _ ->
                                dialog.cancel()
                            }
                    mBuilder.create().show()
                } else {
                    // Reached for ids 1 to 10, or for 11 and 12 when the sold-quantity setting is
                    // already on.
                    onClick(sMessage, sort.id)
                }
            }
        }
    }


    /**
     * Keeps the root view as vm so the adapter can attach the row's click listener; both text
     * views are looked up once per holder.
     */
    class SortingViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var sortTitleTxtView: TextView = vm.findViewById(R.id.sortTitleTxtView) as TextView
        var sortDtlTxtView: TextView = vm.findViewById(R.id.sortDtlTxtView) as TextView
    }


    /**
     * Returns the id under the same extra key this screen reads as input, so the caller can pass
     * it straight back next time.
     */
    private fun onClick(message: String, id: Int) {
        Toast.makeText(this@SortingActivity, message, Toast.LENGTH_SHORT).show()
        val intent = Intent()
        intent.putExtra("sortByID", id)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }


    /**
     * Leaving without a tap never calls setResult, so the caller gets the default RESULT_CANCELED
     * and no id.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        finish()
    }


    /**
     * The toolbar Up arrow takes the same path as Back; returning true reports it handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
