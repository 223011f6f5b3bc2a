/*
 * Offers ten fixed sort options in a list and returns the one the user taps. The caller passes the
 * current choice as the "sortByID" extra, which defaults to 1, and that row shows a check icon.
 * The nested adapter reads the activity's sortingList and sortByID directly. Tapping a row sends
 * its id back under "sortByID" with RESULT_OK and closes the screen.
 */
package com.galletix.thundersales.views.tab.order.sorting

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

class SortingActivity : AppCompatActivity() {

    /**
     * Filled once in initData in id order, so for each row, position + 1 equals the item's id.
     */
    private var sortingList: ArrayList<StockSorting> = ArrayList()

    /**
     * Holds the id of the option drawn with the check mark; it is compared against each item's id
     * during binding.
     */
    var sortByID = 1 //1. A-Z 2. Z-A

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sorting)

        title = "Sorting"

        initView()
        initData()
    }

    private fun initView(){
        // SortingAdapter is an inner class, so it binds straight from this activity's sortingList
        // and sortByID without holding its own copy.
        val mAdapter = SortingAdapter()

        val sortingRecView =  findViewById<RecyclerView>(R.id.sortingRecView)
        val mLayoutManager = LinearLayoutManager(this)
        sortingRecView.layoutManager = mLayoutManager
        sortingRecView.itemAnimator = DefaultItemAnimator()
        sortingRecView.adapter = mAdapter

        sortingRecView.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
    }

    private fun initData(){

        val i = intent
        if (i != null) {
            // If the extra is missing, the value stays 1, so "Code A - Z" is shown as selected.
            sortByID = i.getIntExtra("sortByID", 1)
        }

        // The id is the value returned to the caller, so each option needs a distinct id; each
        // title appears with both of its directions, except the two stock-age entries.
        var item = StockSorting()
        item.id = 1
        item.title = "Code"
        item.desc = "A - Z"
        sortingList.add(item)

        item = StockSorting()
        item.id = 2
        item.title = "Code"
        item.desc = "Z - A"
        sortingList.add(item)

        item = StockSorting()
        item.id = 3
        item.title = "Description 1"
        item.desc = "A - Z"
        sortingList.add(item)

        item = StockSorting()
        item.id = 4
        item.title = "Description 1"
        item.desc = "Z - A"
        sortingList.add(item)

        item = StockSorting()
        item.id = 5
        item.title = "Description 2"
        item.desc = "A - Z"
        sortingList.add(item)

        item = StockSorting()
        item.id = 6
        item.title = "Description 2"
        item.desc = "Z - A"
        sortingList.add(item)

        item = StockSorting()
        item.id = 7
        item.title = "Latest Stock"
        item.desc = "New to Old"
        sortingList.add(item)

        item = StockSorting()
        item.id = 8
        item.title = "Oldest Stock"
        item.desc = "Old to New"
        sortingList.add(item)

        item = StockSorting()
        item.id = 9
        item.title = "Stock Sequence"
        item.desc = "Ascending"
        sortingList.add(item)

        item = StockSorting()
        item.id = 10
        item.title = "Stock Sequence"
        item.desc = "Descending"
        sortingList.add(item)

        val mAdapter = SortingAdapter()
        mAdapter.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class SortingAdapter : RecyclerView.Adapter<SortingViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SortingViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_sorting_row, parent, false)

            return SortingViewHolder(
                itemView
            )
        }

        override fun onBindViewHolder(holder: SortingViewHolder, position: Int) {
            val item = sortingList[position]

            // The displayed number comes from the position; for example, position 0 shows "1.
            // Code".
            holder.sortTitleTxtView.text = (position + 1).toString() + ". " + item.title
            holder.sortDtlTxtView.text = item.desc
            // The drawable is cleared first because row views are recycled, and a reused row would
            // otherwise keep the check mark of an earlier item.
            holder.sortDtlTxtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            // Exactly one row gets the icon when sortByID matches an id from 1 to 10; any other
            // value leaves every row unchecked.
            if (sortByID == item.id) {
                holder.sortDtlTxtView.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_check_24dp,
                    0
                )
            }

            // The message is built at bind time from this row's item, so the listener reports the
            // option that was actually tapped.
            val message = "You choose " + item.title + " " + item.desc
            holder.vm.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    Toast.makeText(view.context, message, Toast.LENGTH_SHORT).show()

                    val i = Intent()
                    // Only the numeric id is returned; the caller maps it to a sort order.
                    i.putExtra("sortByID", item.id)
                    setResult(RESULT_OK, i)
                    finish()
                }
            })
        }

        override fun getItemCount(): Int {
            return sortingList.size
        }
    }

    /**
     * Looks up both text views once per inflated row, so binding does not repeat findViewById.
     */
    class SortingViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var sortTitleTxtView: TextView = vm.findViewById(R.id.sortTitleTxtView)
        var sortDtlTxtView: TextView = vm.findViewById(R.id.sortDtlTxtView)
    }

}
