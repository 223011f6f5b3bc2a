/*
 * Collects a new customer's name and code, saves a check-in row for that customer in the local
 * database, and passes it on to CheckInActivity. onCreate calls initObject, initData, initView and
 * setupView in that order. The database manager must exist before initData queries it, and the
 * views must be found before setupView focuses them. isFromHome and transTypeID come from saved
 * state or the launching intent and are forwarded unchanged. The next action checks the name,
 * builds the CheckIn from the agent code loaded in initData, inserts it and opens the next screen.
 */
package com.galletix.thundersales.views.modules.checkin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CheckIn
import com.galletix.thundersales.models.UserHasCompany
import com.galletix.thundersales.models.UserInfo
import com.galletix.thundersales.utils.MyUtils

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date

class CheckInNewCustActivity : AppCompatActivity() {

    private lateinit var dbManager: DatabaseManager
    private lateinit var custNameEditTxt: EditText
    private lateinit var custCodeEditTxt: EditText
    private var userHasCompList = ArrayList<UserHasCompany>()
    private var userInfoList: java.util.ArrayList<UserInfo> = java.util.ArrayList()
    /**
     * These defaults match the fallbacks that initData passes to the intent getters.
     */
    private var isFromHome = true
    private var transTypeID = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in_new_cust)
        initObject()
        initData(savedInstanceState)
        initView()
        setupView()
    }

    /**
     * This runs after onCreate, so it re-reads the values that initData already took from the same
     * bundle.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        isFromHome = savedInstanceState.getBoolean("isFromHome")
        transTypeID = savedInstanceState.getInt("transTypeID")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("isFromHome", isFromHome)
        outState.putInt("transTypeID", transTypeID)
        super.onSaveInstanceState(outState)
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initData(savedInstanceState: Bundle?) {
        // Saved state wins over intent extras, so a recreated activity keeps what it had rather
        // than the original launch values.
        if (savedInstanceState != null) {
            isFromHome = savedInstanceState.getBoolean("isFromHome")
            transTypeID = savedInstanceState.getInt("transTypeID")
        } else {
            val intent = intent
            isFromHome = intent.getBooleanExtra("isFromHome", true)
            transTypeID = intent.getIntExtra("transTypeID", 1)
        }

        // Only the first saved user-company pivot is used to load the user info
        userHasCompList = dbManager.getAllUserHasCompany()
        // If no pivot rows exist, userInfoList stays empty and every check-in gets an empty agent
        // code.
        var index = 0
        for (i in userHasCompList) {
            if (index == 1) {
                break
            }

            val pivotID = i!!.id
            userInfoList = dbManager.getAllUserInfo("WHERE pivot_id = $pivotID")
            index++
        }
    }

    private fun initView() {
        custNameEditTxt = findViewById(R.id.custNameEditTxt)
        custCodeEditTxt = findViewById(R.id.custCodeEditTxt)
    }

    private fun setupView() {
        custNameEditTxt.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_FORCED opens the keyboard as soon as the screen appears, with focus already on the
        // name field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * Builds a CheckIn from the form fields, writes it to the database and returns it for hand-off
     * to the next screen.
     */
    private fun addNewCheckin(): CheckIn {
        var agent = ""
        // Later entries with a non-empty code overwrite earlier ones, so the last such entry
        // supplies the agent.
        for (`in` in userInfoList) {
            if (`in`!!.code.isNotEmpty()) {
                agent = `in`.code
            }
        }

        val now = Date()
        // Both formatters read the same Date, so the stored checkin_date and the transaction
        // number always agree to the second.
        val parallelFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val myFormatter = SimpleDateFormat("yyMMddHHmmss")
        val checkinDate = parallelFormatter.format(now)
        val todayDate = myFormatter.format(now)

        var ch = CheckIn()
        // With agent "A1" this gives "A1-" followed by twelve digits. With an empty agent it
        // starts with a bare dash.
        val trans = String.format("%s-%s", agent, todayDate)
        ch.trans_no = trans
        ch.trans_status_id = 1
        ch.type = "Check In"
        ch.checkin_date = checkinDate
        ch.agent = agent
        ch.company_id = dbManager.compID
        ch.cust_code = custCodeEditTxt.text.toString()
        ch.cust_name = custNameEditTxt.text.toString()
        ch.trans_type = transTypeID
        ch.app_version = "3.2.7"
        ch.is_new_cust = 1
        ch.memo = ""

        // A positive result is taken as the new row id. Otherwise the CheckIn is still returned
        // and forwarded, with no id assigned here.
        val inserted = dbManager.insertIntoCheckin(ch)
        if (inserted > 0) {
            ch.id = inserted
        } else {
            Log.d("devuser", "failed to insert record")
        }

        return ch
    }

    private fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.checkin_newcust_menu, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_next) {
            val name = custNameEditTxt.text
            // An empty name stops here before any insert. A blank customer code is accepted.
            if (name.isEmpty()) {
                MyUtils.showDialog(this, "", "Please enter a customer name")
                return false
            }

            hideKeyboard(custNameEditTxt)
            hideKeyboard(custCodeEditTxt)

            val ch = addNewCheckin()
            val intent = Intent(this, CheckInActivity::class.java)
            // SINGLE_TOP reuses an existing CheckInActivity instance if it is already on top
            // instead of stacking another.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("isFromHome", isFromHome)
            // Forwarding the inserted object lets the next screen see its assigned id.
            intent.putExtra("checkin", ch as Serializable)
            startActivity(intent)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        hideKeyboard(custNameEditTxt)
        hideKeyboard(custCodeEditTxt)
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * Up navigation goes through onBackPressed, so it hides the keyboard and plays the same exit
     * animation.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
