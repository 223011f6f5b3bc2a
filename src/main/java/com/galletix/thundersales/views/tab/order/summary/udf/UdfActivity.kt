/*
 * Lets the user choose one detail code for one of a transaction's five user-defined fields and
 * save it. On create, the activity gets the database manager first, because initData queries it.
 * initData then reads the transaction, udf id, slot number and title from the launching intent and
 * loads the matching detail rows, and initView shows them in a list. Tapping a row, or the reset
 * menu action with an empty code, calls updateTrans. updateTrans writes the code into the slot
 * named by seq, both on the in-memory transaction and on its temp_trans row. It then returns the
 * transaction to the caller and closes the screen.
 */
package com.galletix.thundersales.views.tab.order.summary.udf

import android.content.ContentValues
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
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.DefaultTransUDFDtl
import com.galletix.thundersales.models.Trans

import java.io.Serializable

class UdfActivity: AppCompatActivity() {

    private lateinit var trans: Trans
    private var udfId: Long = 0
    private var seq: Int = 0
    private var viewTitle: String = ""
    /**
     * The adapter reads this property through the activity each time, so it sees the list that
     * initData assigns.
     */
    private var udfDtlList: ArrayList<DefaultTransUDFDtl> = arrayListOf()
    private lateinit var db: DatabaseManager
    private lateinit var defaultTransUdfDtlAdapter: UdfDtlAdapter
    private lateinit var defaultTransUdfDtlRecView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_udf)

        initObject()
        initData()
        initView()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        // The launching intent must carry extras, and "trans" must hold a Trans, or these lines
        // throw.
        trans = intent.extras!!.get("trans") as Trans
        udfId = intent.extras!!.getLong("udf_id", 0)
        seq = intent.extras!!.getInt("seq", 0)
        viewTitle = intent.extras!!.getString("viewTitle", "")
        udfDtlList.clear()
        // The filter is built by putting the Long into the string. If no udf_id is passed, the
        // default 0 makes it query udf_id = 0.
        udfDtlList = db.getDefaultTransUdfDtlList("WHERE udf_id = $udfId")
    }

    private fun initView() {
        title = viewTitle

        defaultTransUdfDtlRecView = findViewById(R.id.udfDtlRecView)
        defaultTransUdfDtlAdapter = UdfDtlAdapter()

        defaultTransUdfDtlRecView.layoutManager = LinearLayoutManager(this)
        defaultTransUdfDtlRecView.itemAnimator = DefaultItemAnimator()
        defaultTransUdfDtlRecView.addItemDecoration(DividerItemDecoration(this,
            DividerItemDecoration.VERTICAL))

        defaultTransUdfDtlRecView.adapter = defaultTransUdfDtlAdapter

    }

    inner class UdfDtlAdapter : RecyclerView.Adapter<UdfDtlViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UdfDtlViewHolder {
            val vm = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_udf_dtl_row, parent, false)
            return UdfDtlViewHolder(vm)
        }
        override fun onBindViewHolder(holder: UdfDtlViewHolder, position: Int) {
            val dtl = udfDtlList[position]
            holder.desc.text = dtl.description
            holder.udfCode.text = dtl.udf_code
            // Each bind sets a new listener that captures this row's detail, so a recycled holder
            // never sends the code of an earlier row.
            holder.udfDtlLayout.setOnClickListener {
                updateTrans(dtl.udf_code)
            }
        }

        override fun getItemCount() = udfDtlList.size

        fun reload() {
            notifyDataSetChanged()
        }
    }

    class UdfDtlViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var desc: TextView = vm.findViewById(R.id.udfDtlDescTxtView)
        var udfCode: TextView = vm.findViewById(R.id.udfDtlCodeTxtView)
        var udfDtlLayout: LinearLayout = vm.findViewById(R.id.udfDtlLayout)
    }

    /**
     * seq picks the field to change. For example, seq 3 with code "A" sets trans.udf3 to "A" and
     * puts udf3 -> "A". Any other seq leaves both the values and the transaction unchanged, but
     * the update, result and finish still run.
     */
    private fun updateTrans(udfCode: String) {
        val values = ContentValues().apply {
            when(seq) {
                1 -> {
                    trans.udf1 = udfCode
                    put("udf1", trans.udf1)
                }
                2 -> {
                    trans.udf2 = udfCode
                    put("udf2", trans.udf2)
                }
                3 -> {
                    trans.udf3 = udfCode
                    put("udf3", trans.udf3)
                }
                4 -> {
                    trans.udf4 = udfCode
                    put("udf4", trans.udf4)
                }
                5 -> {
                    trans.udf5 = udfCode
                    put("udf5", trans.udf5)
                }
            }
        }
        // The row is matched by the transaction's id, passed as the single where argument.
        db.updateTableRow("temp_trans", values, "id = ?", trans.id.toString())

        val intent = Intent().apply {
            // Casting to Serializable selects that putExtra overload. The caller reads the updated
            // transaction back under "trans".
            putExtra("trans", trans as Serializable)
        }
        setResult(RESULT_OK, intent)
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onCreateOptionsMenu(menu: Menu) : Boolean {
        menuInflater.inflate(R.menu.udf_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        return when (item.itemId) {
            R.id.action_reset -> {
                // Reset writes an empty code into the same slot, then closes like a normal pick.
                updateTrans("")
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed() {
        // No result is set on this path, so the caller receives RESULT_CANCELED.
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow takes the same path as back, with the same slide animation and no
        // result.
        onBackPressed()
        return true
    }
}
