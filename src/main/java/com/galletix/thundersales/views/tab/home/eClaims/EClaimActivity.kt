/*
 * Shows stored e-claims in a list split into Pending and Completed tabs, reading them from
 * DatabaseManager filtered on trans_status. The activity keeps one shared eClaimsList. The inner
 * adapter reads it directly, so any tab change only reassigns the list and calls
 * notifyDataSetChanged. onCreate must run initObject, then initData, then initView, because each
 * step uses what the one before it set up. Tab changes also refresh the title and rebuild the
 * options menu. Tapping a row, or the new-order action, opens EClaimDtlActivity.
 */
package com.galletix.thundersales.views.tab.home.eClaims

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.EClaims
import com.galletix.thundersales.utils.extension.currency
import java.text.DecimalFormat

class EClaimActivity : AppCompatActivity() {

    private var tabLayout: TabLayout? = null
    /**
     * Set only in initView, so reloadData must not run before initView.
     */
    private lateinit var claimAdapter: EClaimsAdapter
    private var linearLayout: LinearLayout? = null

    private lateinit var dbManager: DatabaseManager

    /**
     * Replaced rather than mutated on every tab switch; the inner adapter always reads the current
     * reference.
     */
    private var eClaimsList: ArrayList<EClaims> = arrayListOf()
    /**
     * Follows the selected tab, not the clicked claim's status, and is passed to the detail
     * screen.
     */
    private var isPending = true
    /**
     * Read by onCreateOptionsMenu to decide whether the new-order action is shown.
     */
    private var tabSelected = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eclaim)
        // The database manager must exist before initData queries it.
        initObject()
        initData()
        title = "E-Claims (${eClaimsList.size})"
        initView()
        // linearLayout is only found in initView, so this must come after it; it acts as the
        // empty-state view.
        linearLayout!!.visibility = if (eClaimsList.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        eClaimsList = dbManager.getEClaims("trans_status = 0")
    }

    private fun initView() {
        tabLayout = findViewById(R.id.tabLayout)
        linearLayout = findViewById(R.id.linear_layout)

        val recList = findViewById<RecyclerView>(R.id.claim_rec_view)
        recList.layoutManager = LinearLayoutManager(this)
        recList.itemAnimator = DefaultItemAnimator()

        claimAdapter = EClaimsAdapter()
        recList.adapter = claimAdapter

        setupTab()
    }

    private fun setupTab() {
        // The listener is attached only after both tabs are added, so the automatic selection of
        // the first tab does not call onClickTab; the pending list loaded in initData covers that
        // case.
        tabLayout!!.removeAllTabs()

        tabLayout!!.addTab(tabLayout!!.newTab().setText("Pending"))
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Completed"))

        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            // Reselecting the current tab does nothing, so the list is only refreshed when
            // switching tabs.
            override fun onTabSelected(tab: TabLayout.Tab) {
                onClickTab(tab.position)
                // Forces onCreateOptionsMenu to run again so the new-order action matches the new
                // tab.
                invalidateOptionsMenu()
            }
        })
    }

    /**
     * For example, position 1 sets isPending to false, loads claims with trans_status = 1, shows
     * the empty view if none exist, and sets the title to "E-Claims (n)". Any other position only
     * hides the empty view.
     */
    private fun onClickTab(position: Int) {
        tabSelected = position
        // Hidden first, then shown again only if the freshly loaded list is empty.
        linearLayout!!.visibility = View.GONE

        when (position) {
            0 -> {
                isPending = true
                eClaimsList = dbManager.getEClaims("trans_status = 0")
                if (eClaimsList.isEmpty()) linearLayout!!.visibility = View.VISIBLE
                reloadData()
                updateTitle()
            }
            1 -> {
                isPending = false
                eClaimsList = dbManager.getEClaims("trans_status = 1")
                if (eClaimsList.isEmpty()) linearLayout!!.visibility = View.VISIBLE
                reloadData()
                updateTitle()
            }
        }
    }

    private fun reloadData() {
        claimAdapter.notifyDataSetChanged()
    }

    private fun updateTitle() {
        title = "E-Claims (${eClaimsList.size})"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.orderfragment_menu, menu)

        val action_send_order = menu.findItem(R.id.action_send_order)
        val action_new_order = menu.findItem(R.id.action_new_order)

        // The send action is never shown on this screen.
        action_send_order.isVisible = false

        // On the Completed tab the new-order action is hidden, so new claims can only be started
        // from Pending.
        if (tabSelected == 1) {
            action_new_order.isVisible = false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_new_order -> {
                val intentDtl = Intent(this, EClaimDtlActivity::class.java)
                intentDtl.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                // isNew true tells the detail screen that no claim is attached.
                intentDtl.putExtra("isNew", true)
                startActivity(intentDtl)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)

        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class EClaimsAdapter : RecyclerView.Adapter<EClaimsViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EClaimsViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_ecliam_row, parent, false)
            return EClaimsViewHolder(v)
        }

        override fun onBindViewHolder(holder: EClaimsViewHolder, position: Int) {

            // Positions start at 0, so the label adds 1; the third row reads "3. <trans_no>".
            val claims = eClaimsList[position]

            holder.vm.findViewById<TextView>(R.id.transNoTxt).text = "${(position + 1)}. ${claims.trans_no}"
            holder.usernameTxt.text = "      ${claims.username}"
            // Keeps at most two decimals and drops trailing zeros: 12.0 gives "12" and 3.456 gives
            // "3.46".
            val df = DecimalFormat("#.##")
            val total = df.format(claims.amount)
            holder.vm.findViewById<TextView>(R.id.amountTxt).text = "      " + "Total Amount : ".plus(total.currency())
            holder.vm.findViewById<TextView>(R.id.transDateTxt).text = claims.trans_date

            // Any status other than 1 is shown as Pending.
            if (claims.trans_status == 1) {
                holder.vm.findViewById<TextView>(R.id.statusTxt).text = "Completed"
            } else {
                holder.vm.findViewById<TextView>(R.id.statusTxt).text = "Pending"
            }

            holder.vm.setOnClickListener {
                val intentDtl = Intent(this@EClaimActivity, EClaimDtlActivity::class.java)
                intentDtl.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intentDtl.putExtra("isNew", false)
                intentDtl.putExtra("isPending", isPending)
                // The claim object itself travels in the intent, so EClaims has to be Parcelable
                // or Serializable for this overload to apply.
                intentDtl.putExtra("eClaimsDtl", claims)
                startActivity(intentDtl)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        }

        override fun getItemCount(): Int {
            return eClaimsList.size
        }
    }

    /**
     * Only usernameTxt is read from these cached views during binding; the other fields are looked
     * up again through vm on each bind.
     */
    class EClaimsViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var transNoTxt: TextView = vm.findViewById<View>(R.id.transNoTxt) as TextView
        var usernameTxt: TextView = vm.findViewById<View>(R.id.usernameTxtView) as TextView
        var amountTxt: TextView = vm.findViewById<View>(R.id.amountTxt) as TextView
        var transDateTxt: TextView = vm.findViewById<View>(R.id.transDateTxt) as TextView
        var statusTxt: TextView = vm.findViewById<View>(R.id.statusTxt) as TextView
    }

}
