/*
 * Runs a form for creating a new customer: it saves the customer to the local database, sends it
 * to the server when the device is online, and hands it back to the caller. onCreate wires up the
 * database and API helpers and the views, then loads the first user-company row and its user info
 * on the IO dispatcher, after which setupView fills in the generated code and the default agent.
 * Typing a name regenerates the "NEW-" code, and the agent and term fields are filled only by the
 * results of two picker activities. The create action checks the code for a duplicate, calls
 * createNewCustomer to insert rows, optionally posts, and finishes through endActivity with the
 * customer as a Serializable extra.
 */
package com.galletix.thundersales.views.tab.order.customer.newcustomer

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.NewCustomer
import com.galletix.thundersales.models.NewCustomerInfo
import com.galletix.thundersales.models.UserHasCompany
import com.galletix.thundersales.models.UserInfo
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.views.tab.END_AGENT_REQUEST
import com.galletix.thundersales.views.tab.END_TERM_REQUEST
import com.galletix.thundersales.views.tab.order.customer.agent.SalesAgentActivity
import com.galletix.thundersales.views.tab.order.customer.term.CreditTermActivity
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewCustomerActivity : AppCompatActivity() {

    private lateinit var db: DatabaseManager
    private lateinit var api: APIManager
    private lateinit var custNameEditTxt: EditText
    private lateinit var custName2EditTxt: EditText
    private lateinit var custCodeEditTxt: EditText
    private lateinit var custAgentEditTxt: EditText
    private lateinit var custTermEditTxt: EditText
    private lateinit var custRegNoEditTxt: EditText
    private lateinit var custTaxNumberEditTxt: EditText
    private lateinit var custTaxCodeEditTxt: EditText
    private lateinit var custAddress1EditTxt: EditText
    private lateinit var custAddress2EditTxt: EditText
    private lateinit var custAddress3EditTxt: EditText
    private lateinit var custAddress4EditTxt: EditText
    private lateinit var custPhoneEditTxt: EditText
    private lateinit var custEmailEditTxt: EditText
    private lateinit var custAttentionEditTxt: EditText
    private lateinit var custDAddress1EditTxt: EditText
    private lateinit var custDAddress2EditTxt: EditText
    private lateinit var custDAddress3EditTxt: EditText
    private lateinit var custDAddress4EditTxt: EditText
    private lateinit var custDPhoneEditTxt: EditText
    private lateinit var custDEmailEditTxt: EditText
    private lateinit var custDAttentionEditTxt: EditText
    private lateinit var custAgentImgView: ImageView
    private lateinit var custTermImgView: ImageView

    /**
     * Built by createNewCustomer, given its database row id after the insert, and returned to the
     * caller by endActivity.
     */
    private var newCust = NewCustomer()
    /**
     * Holds the "B" and "D" address rows; each list is inserted separately once the customer row
     * exists.
     */
    private var newCustBInfoList = ArrayList<NewCustomerInfo>()
    private var newCustDInfoList = ArrayList<NewCustomerInfo>()
    /**
     * Filled on the IO dispatcher by loadDefaultData; only its first element supplies the user id
     * and the pivot id.
     */
    private var userHasCompList = ArrayList<UserHasCompany>()
    private var userInfoList = ArrayList<UserInfo>()
    /**
     * Kept in fields so that onDestroy can cancel the initial load and dismiss its dialog.
     */
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_customer)

        // initObject must run before initData, because loadDefaultData reads db, and initView must
        // run before setupListener, because the listeners attach to the views it looks up.
        initObject()
        initView()
        initData()
        setupListener()
    }

    override fun onDestroy() {
        // Cancelling stops a pending load from calling setupView on the views of a destroyed
        // activity, and dismissing the dialog keeps its window from leaking.
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both pickers return their choice as the "data" string extra; a missing value becomes an
        // empty string, and a cancelled picker leaves the field unchanged.
        when(requestCode){
            END_AGENT_REQUEST -> {
                if (resultCode == Activity.RESULT_OK) {
                    custAgentEditTxt.setText(data!!.getStringExtra("data")?:"")
                }
            }

            END_TERM_REQUEST -> {
                if (resultCode == Activity.RESULT_OK) {
                    custTermEditTxt.setText(data!!.getStringExtra("data")?:"")
                }
            }
        }
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        api = APIManager(this)
    }

    private fun initView() {
        // The Up button shows a clear icon, and onSupportNavigateUp treats a press on it as Back.
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_clear)
        custNameEditTxt = findViewById(R.id.custNameEditTxt);
        custName2EditTxt = findViewById(R.id.custName2EditTxt);
        custCodeEditTxt = findViewById(R.id.custCodeEditTxt);
        custAgentEditTxt = findViewById(R.id.custAgentEditTxt);
        custTermEditTxt = findViewById(R.id.custTermEditTxt);
        custRegNoEditTxt = findViewById(R.id.custRegNoEditTxt);
        custTaxNumberEditTxt = findViewById(R.id.custTaxNumberEditTxt);
        custTaxCodeEditTxt = findViewById(R.id.custTaxCodeEditTxt);
        custAddress1EditTxt = findViewById(R.id.custAddress1EditTxt);
        custAddress2EditTxt = findViewById(R.id.custAddress2EditTxt);
        custAddress3EditTxt = findViewById(R.id.custAddress3EditTxt);
        custAddress4EditTxt = findViewById(R.id.custAddress4EditTxt);
        custPhoneEditTxt = findViewById(R.id.custPhoneEditTxt);
        custEmailEditTxt = findViewById(R.id.custEmailEditTxt);
        custAttentionEditTxt = findViewById(R.id.custAttentionEditTxt);
        custDAddress1EditTxt = findViewById(R.id.custDAddress1EditTxt);
        custDAddress2EditTxt = findViewById(R.id.custDAddress2EditTxt);
        custDAddress3EditTxt = findViewById(R.id.custDAddress3EditTxt);
        custDAddress4EditTxt = findViewById(R.id.custDAddress4EditTxt);
        custDPhoneEditTxt = findViewById(R.id.custDPhoneEditTxt);
        custDEmailEditTxt = findViewById(R.id.custDEmailEditTxt);
        custDAttentionEditTxt = findViewById(R.id.custDAttentionEditTxt);
        custAgentImgView = findViewById(R.id.custAgentImgView);
        custTermImgView = findViewById(R.id.custTermImgView);
        custTermImgView = findViewById(R.id.custTermImgView);

        // Users cannot type into these fields; the code comes from createCustCode, and the agent
        // and term come from the pickers or setupView.
        custCodeEditTxt.isEnabled = false
        custAgentEditTxt.isEnabled = false
        custTermEditTxt.isEnabled = false
        custTaxCodeEditTxt.isEnabled = false
    }

    private fun initData() {
        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Loading....")
        progressDialog.show()
        loadDialog = progressDialog
        // Runs on the main dispatcher; the 300 ms delay lets the dialog appear, the database read
        // moves to IO, and setupView and the dismiss then run back on the main thread.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO) {
                loadDefaultData()
            }
            setupView()
            progressDialog.dismiss()
        }
    }

    private fun setupView() {
        // Generates a code here too, in case the name field already holds text before the watcher
        // runs.
        createCustCode()

        // forEach keeps overwriting the field, so the last non-empty code wins; for example, the
        // codes "", "A1" and "B2" leave "B2".
        userInfoList.forEach { if(it.code.isNotEmpty()) custAgentEditTxt.setText(it.code) }
    }

    private fun setupListener() {
        custNameEditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Recomputes the code on every edit, so the code always follows the current name.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                createCustCode()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // The request code routes each picker's result to the matching branch in onActivityResult.
        custAgentImgView.setOnClickListener {
            startActivityForResult(
                Intent(this, SalesAgentActivity::class.java).setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                ),
                END_AGENT_REQUEST
            )
        }

        custTermImgView.setOnClickListener {
            startActivityForResult(
                Intent(this, CreditTermActivity::class.java).setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                ),
                END_TERM_REQUEST
            )
        }
    }

    /**
     * Hides the soft keyboard on any touch while a view has focus, then passes the event on so
     * that normal touch handling still happens.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        currentFocus?.let {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Runs on the IO dispatcher; the loop with break reads only the first company row, and if
     * there are no rows, userInfoList stays empty.
     */
    internal fun loadDefaultData() {
        userHasCompList = db.getAllUserHasCompany()
        for (user in userHasCompList) {
            userInfoList = db.getAllUserInfo("WHERE pivot_id = ${user.id}")
            break;
        }
    }

    /**
     * Removes space characters, keeps at most 36 characters and adds "NEW-"; for example, "Acme
     * Trading Co" becomes "NEW-AcmeTradingCo", a 40-character name without spaces becomes "NEW-"
     * plus its first 36 characters, and an empty name clears the code.
     */
    private fun createCustCode(){
        if(custNameEditTxt.text.isNotEmpty()){
            val parsedCustName = custNameEditTxt.text.toString().replace(" ", "")
            if(parsedCustName.length > 36) {
                val subParsedCustName = parsedCustName.substring(0, 36)
                custCodeEditTxt.setText("NEW-${subParsedCustName}")
            } else
                custCodeEditTxt.setText("NEW-${parsedCustName}")
        } else
            custCodeEditTxt.setText("")
    }

    private fun createNewCustomer(){
        val todayDate = MyUtils.getTodayDate()
        val currentTimeStamp = MyUtils.getTimeStamp()
        var userId = ""

        // Takes the user_id of the first row only; with no rows, userId stays an empty string.
        for(user in userHasCompList){
            userId = user.user_id.toString()
            break
        }



        // Appends the user id digits to the timestamp text and parses the result, so a timestamp T
        // and user 12 give an id of T's digits followed by 12; text that isn't a valid Long throws
        // NumberFormatException.
        newCust.cust_id = "$currentTimeStamp$userId".toLong()
        newCust.company_id = db.compID
        newCust.cust_type = "NEW"
        newCust.created_at = todayDate
        newCust.created_by = userId
        newCust.updated_at = todayDate
        newCust.updated_by = userId

        newCust.cust_name = custNameEditTxt.text.toString()
        newCust.cust_name2 = custName2EditTxt.text.toString()
        // The temporary code and the customer code both start as the same generated "NEW-" value.
        newCust.temp_cust_code = custCodeEditTxt.text.toString()
        newCust.cust_code = custCodeEditTxt.text.toString()
        newCust.agent = custAgentEditTxt.text.toString()
        newCust.credit_terms = custTermEditTxt.text.toString()
        newCust.register_no = custRegNoEditTxt.text.toString()
        newCust.tax_register_no = custTaxNumberEditTxt.text.toString()
        newCust.tax_code = custTaxCodeEditTxt.text.toString()

        // An address row is created only when its first address line has text; otherwise the
        // phone, email and attention fields of that block are ignored.
        if(custAddress1EditTxt.text.isNotEmpty()){
            var custBInfo = NewCustomerInfo()
            custBInfo.cust_id = newCust.cust_id
            custBInfo.company_id = newCust.company_id
            custBInfo.address1 = custAddress1EditTxt.text.toString()
            custBInfo.address2 = custAddress2EditTxt.text.toString()
            custBInfo.address3 = custAddress3EditTxt.text.toString()
            custBInfo.address4 = custAddress4EditTxt.text.toString()
            custBInfo.phone1 = custPhoneEditTxt.text.toString()
            custBInfo.email = custEmailEditTxt.text.toString()
            custBInfo.attention = custAttentionEditTxt.text.toString()
            // The branch_type marks this row as the first address block; the second block uses
            // "D".
            custBInfo.branch_type = "B"
            custBInfo.branch_name = ""
            custBInfo.branch_code = ""
            custBInfo.created_at = todayDate
            custBInfo.created_by = userId
            custBInfo.updated_at = todayDate
            custBInfo.updated_by = userId

            newCustBInfoList.add(custBInfo)
        }

        if(custDAddress1EditTxt.text.isNotEmpty()){
            var custDInfo = NewCustomerInfo()
            custDInfo.cust_id = newCust.cust_id
            custDInfo.company_id = newCust.company_id
            custDInfo.address1 = custDAddress1EditTxt.text.toString()
            custDInfo.address2 = custDAddress2EditTxt.text.toString()
            custDInfo.address3 = custDAddress3EditTxt.text.toString()
            custDInfo.address4 = custDAddress4EditTxt.text.toString()
            custDInfo.phone1 = custDPhoneEditTxt.text.toString()
            custDInfo.email = custDEmailEditTxt.text.toString()
            custDInfo.attention = custDAttentionEditTxt.text.toString()
            custDInfo.branch_type = "D"
            custDInfo.branch_name = ""
            custDInfo.branch_code = ""
            custDInfo.created_at = todayDate
            custDInfo.created_by = userId
            custDInfo.updated_at = todayDate
            custDInfo.updated_by = userId

            newCustDInfoList.add(custDInfo)
        }

        // The customer row is inserted first and its returned id is stored on newCust, and the
        // info rows link to it through the cust_id copied into them above.
        val dbId = db.insertIntoNewCust(newCust)
        newCust.id = dbId
        if(newCustBInfoList.isNotEmpty()) db.insertIntoNewCustInfo(newCustBInfoList)
        if(newCustDInfoList.isNotEmpty()) db.insertIntoNewCustInfo(newCustDInfoList)
    }

    private fun postNewCustData(){
        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Loading....")
        progressDialog.show()
        // This job is not stored in loadJob, so onDestroy does not cancel it; endActivity runs
        // only after performPostCustData returns.
        GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO) {
                performPostCustData()
            }
            endActivity()
            progressDialog.dismiss()
        }
    }

    internal fun performPostCustData() {
        // runOnUiThread moves the toasts onto the main thread, so the callback can report success
        // or failure from any thread.
        api.postNewCustDataAPI(newCust) { message, success, data ->
            if (success) this@NewCustomerActivity.runOnUiThread({ // Stuff that updates the UI
                MyUtils.showToast(this@NewCustomerActivity, "New customer sent successfully")
            }) else this@NewCustomerActivity.runOnUiThread({ // Stuff that updates the UI
                MyUtils.showToast(this@NewCustomerActivity, "Failed to send new customer")
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = getMenuInflater()
        inflater.inflate(R.menu.newcustomer_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Take appropriate action for each action item click
        if (item.itemId == R.id.action_create) {
            // The name is required, and the duplicate check uses the generated code, matched
            // without regard to case within the current company in the new_customer table; a
            // non-empty result counts as an existing code.
            if(custNameEditTxt.text.toString().isNotEmpty()) {
                val custName = custCodeEditTxt.text.toString()
                val searchQuery = "WHERE company_id = ? AND cust_code = ? COLLATE NOCASE"
                val argsQuery = arrayOf(db.compID.toString(), custName)
                val recCustCode = db.getStringFromTable("cust_code", "new_customer", searchQuery, argsQuery)
                if(recCustCode.isNotEmpty()){
                    MyUtils.showDialog(
                        this,
                        "Duplicate Customer Name",
                        "Please enter other customer name as the customer name is existed."
                    )
                    return true
                } else {
                    createNewCustomer()
                    // Online, the customer is posted and then returned; offline, the locally saved
                    // record is returned at once.
                    if(NetworkManager.isOnline(this))
                        postNewCustData()
                    else
                        endActivity()
                }
            } else {
                MyUtils.showDialog(
                    this,
                    "Require Customer Name",
                    "Please enter a customer name"
                )
            }
        }
        // Other items, including Home, fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Going Up leaves through onBackPressed, so the activity finishes without setting RESULT_OK
     * and the caller gets no customer.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun endActivity() {
        val returnIntent = Intent()
        // The cast needs NewCustomer to implement Serializable; otherwise it throws
        // ClassCastException before any result is set.
        returnIntent.putExtra("newCustomer", newCust as Serializable)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }
}
