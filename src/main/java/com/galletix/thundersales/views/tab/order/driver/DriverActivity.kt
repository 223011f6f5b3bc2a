/*
 * Shows every driver in a numbered list and returns the chosen driver's name to the caller.
 * onCreate builds the list view first, then initData shows a non-cancelable progress dialog and
 * starts a coroutine. After a 300 ms delay, the coroutine reads all drivers on the IO dispatcher
 * and hands them to the adapter on the main thread. A row tap or the reset menu item ends the
 * activity with RESULT_OK and a "name" extra, and onDestroy cancels the load and closes the dialog
 * if the activity is closed first.
 */
package com.galletix.thundersales.views.tab.order.driver

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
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
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DriverActivity : AppCompatActivity() {
    private lateinit var dbManager: DatabaseManager
    private lateinit var adapter: DriverAdapter
    private var tempList: ArrayList<Driver> = ArrayList()
    /**
     * Kept so onDestroy can cancel the load, because a GlobalScope coroutine is not tied to the
     * activity's lifecycle.
     */
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver)
        title = "Driver List"
        initObject()
        // initView must come first because the coroutine's reloadDataInRecView uses the lateinit
        // adapter.
        initView()
        initData()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        val dialog = ProgressDialog(this)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setMessage("Loading....")
        dialog.show()
        loadDialog = dialog

        // The coroutine starts on Main, so reloadDataInRecView and dismiss run on the UI thread
        // once the IO block returns.
        loadJob = GlobalScope.launch(Dispatchers.Main){
            delay(300)
            withContext(Dispatchers.IO){
                tempList = dbManager.allDriver
            }
            // The title shows the loaded count, e.g. "Driver List (12)" for twelve drivers.
            reloadDataInRecView()
            dialog.dismiss()
        }
    }

    private fun initView() {
        adapter = DriverAdapter()
        val rv: RecyclerView = findViewById(R.id.recView)
        rv.layoutManager = LinearLayoutManager(this@DriverActivity)
        rv.itemAnimator = DefaultItemAnimator()
        rv.adapter = adapter
        rv.addItemDecoration(DividerItemDecoration(this,DividerItemDecoration.VERTICAL))
    }

    internal fun reloadDataInRecView() {
        adapter.setList(tempList)
        title = "Driver List (${tempList.size})"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = menuInflater
        menuInflater.inflate(R.menu.driver_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.action_reset -> {
                val i = Intent().apply {
                    // Reset returns an empty name, so the caller can tell it apart from picking a
                    // driver.
                    putExtra("name", "")
                }
                setResult(RESULT_OK, i)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    class DriverViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var nameTxtView: TextView = vm.findViewById(R.id.nameTxtView)
    }

    inner class DriverAdapter : RecyclerView.Adapter<DriverViewHolder>() {
        /**
         * This list is separate from the activity's tempList of the same name and is only filled
         * through setList.
         */
        private var tempList: ArrayList<Driver> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DriverViewHolder {
            val inflater = LayoutInflater.from(parent.context).inflate(R.layout.list_driver_row, parent, false)
            return DriverViewHolder(inflater)
        }

        override fun onBindViewHolder(holder: DriverViewHolder, position: Int) {
            val data :Driver = tempList[position]
            // Positions are zero-based, so the first row shows "1. " before the driver's name.
            val no = position+1
            holder.nameTxtView.text = "$no. ${data.name}"
            val message = "You choose ${data.name}"
            holder.vm.setOnClickListener{ v ->
                Toast.makeText(v.context, message,
                        Toast.LENGTH_SHORT).show()
                val i = Intent().apply {
                    putExtra("name", data.name)
                }
                setResult(RESULT_OK, i)
                finish()
            }
        }

        override fun getItemCount(): Int {
            return tempList.size
        }

        /**
         * The adapter keeps a reference to the passed list rather than a copy, and
         * notifyDataSetChanged rebinds every visible row.
         */
        fun setList(list: ArrayList<Driver>) {
            tempList = list
            notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        // Cancelling stops the coroutine at its next suspension point, such as the delay or the
        // return from the IO block, so it never updates the adapter or title after the activity is
        // destroyed.
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
