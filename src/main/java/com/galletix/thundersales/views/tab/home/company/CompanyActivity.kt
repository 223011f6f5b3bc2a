/*
 * Shows the stored companies in a list, puts a check mark on the one whose id is saved under
 * "companyID" in the "MyPref" preferences, and lets the user switch company after a confirm
 * dialog. onCreate runs four steps in order: the database and preferences are opened first, then
 * the saved id is read, the adapter is built with that id, and a coroutine loads the data. The
 * load fills companyList and companyLogo off the main thread and then hands the list to the
 * adapter. The adapter reads companyLogo by the same position as the company, so the two lists
 * must stay parallel.
 */
package com.galletix.thundersales.views.tab.home.company

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Company
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.utils.MyUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompanyActivity : AppCompatActivity() {

    private var adapter: CompanyAdapter? = null
    private var selectCompID = 0
    private var companyLogoPath = ""
    private lateinit var sharedPref: SharedPreferences
    /**
     * Both are kept so that onDestroy can stop a load that is still running and close its loading
     * dialog.
     */
    private var loadJob: Job? = null
    private var hideLoading: (() -> Unit)? = null
    lateinit var db: DatabaseManager
    /**
     * Holds one entry per company, at the same index as in companyList.
     */
    val companyLogo = arrayListOf<CompanyInfo>()
    var companyList = arrayListOf<Company>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company)
        title = "Company List"

        // initData needs the preferences from initObject, and initView copies the selectCompID
        // that initData reads, so this order must not change.
        initObject()
        initData()
        initView()
        loadDefaultData()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        sharedPref = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    private fun initData() {
        // Falls back to 0 when no company has been chosen yet, so no row is checked unless a
        // company has id 0.
        selectCompID = sharedPref.getInt("companyID", 0)

        // Only the first stored company info is used
        val infoList = db.getCompanyInfo()
        for (info in infoList) {
            companyLogoPath = info.logo_img_path
            break
        }
    }

    private fun initView() {
        adapter = CompanyAdapter()
        // The adapter gets a copy of the selected id. Changing the activity's field after this
        // point does not move the check mark.
        with(adapter!!) {
            this.selectCompID = this@CompanyActivity.selectCompID
            this.sharedPref = this@CompanyActivity.sharedPref
        }
        val companyRecView = findViewById<RecyclerView>(R.id.companyRecView)
        companyRecView.layoutManager = LinearLayoutManager(this)
        companyRecView.itemAnimator = DefaultItemAnimator()
        companyRecView.adapter = adapter
    }

    private fun loadDefaultData() {
        val dialog = MyUtils.showLoading(this, "Loading....")
        hideLoading = { dialog.dismiss() }
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            // The queries run on the IO dispatcher. When the block returns, the coroutine resumes
            // on Main, so the adapter update and the dialog dismissal happen on the UI thread.
            withContext(Dispatchers.IO) {
                companyList = db.getAllCompany(true)

                // Every company gets its first matching info, or an empty placeholder entry
                for (c in companyList) {
                    var hasInfo = false
                    val infoList = db.getCompanyInfo(c.id)

                    for (info in infoList) {
                        // Only a row whose company_id matches is taken, and the first match wins.
                        if (c.id == info.company_id) {
                            companyLogo.add(info)
                            hasInfo = true
                            break
                        }
                    }
                    if (!hasInfo) {
                        val info = CompanyInfo()
                        info.company_id = c.id
                        companyLogo.add(info)
                    }
                }
            }
            reloadDataInRecView()
            dialog.dismiss()
            // This is cleared so that onDestroy does not dismiss a dialog that has already been
            // closed.
            hideLoading = null
        }
    }

    private fun reloadDataInRecView() {
        adapter!!.setTempList(companyList)
    }

    /**
     * Looks up the three row views once for each inflated row, so binding does not search the
     * layout again.
     */
    class CompanyViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var compNameTxt: TextView = vm.findViewById(R.id.compNameTxtView)
        var compIDTxt: TextView = vm.findViewById(R.id.compIDTxtView)
        var compLogo: ImageView = vm.findViewById(R.id.companyLogoView)
    }

    inner class CompanyAdapter : RecyclerView.Adapter<CompanyViewHolder>() {

        lateinit var sharedPref: SharedPreferences
        var selectCompID = 0
        private var compList = arrayListOf<Company>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompanyViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.list_company, parent, false)
            return CompanyViewHolder(view)
        }

        override fun onBindViewHolder(holder: CompanyViewHolder, position: Int) {
            val c = compList[position]
            // This depends on companyLogo having an entry at this position. That holds because
            // both lists are filled before setTempList is called.
            val info = companyLogo[position]
            // Rows are recycled, so the check mark is cleared first. Otherwise a row that once
            // showed the selected company would keep it.
            holder.compNameTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            if (selectCompID == c.id) {
                holder.compNameTxt.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_check_24dp,
                    0
                )
            }
            // The default image is set first for the same recycling reason. A logo is loaded only
            // for a matching info row with a stored file name.
            holder.compLogo.setImageResource(R.drawable.noimage)
            if (c.id == info.company_id && info.logo_img_path.isNotEmpty()) {

                // The file name is joined to the Pictures folder in the external cache. For
                // example, "a.png" becomes "<cache>/Pictures/a.png".
                val uri =
                    "${this@CompanyActivity.externalCacheDir!!.absolutePath}/Pictures/${info.logo_img_path}"
                holder.compLogo.setImageURI(Uri.fromFile(File(uri)))
            }
            holder.compNameTxt.text = c.company_name
            holder.compIDTxt.text = c.id.toString()

            val msg = "You choose ${c.company_name}"

            // A new listener is set on each bind and captures this row's company and message.
            holder.vm.setOnClickListener {
                val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this@CompanyActivity)
                alertDialog.setTitle("Change Company")
                alertDialog.setMessage("Are you sure you want to change this company?")
                // Only the buttons can close the dialog. "Yes" saves the id with apply
                // (asynchronous), sets db.compID, returns the company name under "task" with
                // RESULT_OK, and closes the screen with the slide animation.
                alertDialog.setCancelable(false).setPositiveButton("Yes") { _, _ ->
                    MyUtils.showToast(this@CompanyActivity, msg)
                    with(sharedPref.edit()) {
                        putInt("companyID", c.id)

                        apply()
                    }
                    db.compID = c.id

                    val backIntent = Intent()
                    backIntent.putExtra("task", c.company_name)
                    setResult(AppCompatActivity.RESULT_OK, backIntent)
                    finish()
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                }.setNegativeButton("No") { dialog, _ -> dialog.cancel() }

                alertDialog.create().apply {
                    show()
                }
            }
        }

        override fun getItemCount(): Int {
            return compList.size
        }

        fun setTempList(tempList: ArrayList<Company>) {
            // Keeps a reference to the given list, which is the activity's companyList, and then
            // redraws every row.
            this.compList = tempList
            notifyDataSetChanged()
        }
    }

    /**
     * Stops a load that is still running and closes its dialog when the activity is destroyed
     * before loading finishes.
     */
    override fun onDestroy() {
        loadJob?.cancel()
        hideLoading?.invoke()
        hideLoading = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * The toolbar up arrow is routed through onBackPressed, so it closes the screen with the same
     * slide animation.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
