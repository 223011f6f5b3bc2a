/*
 * Shows the result screen after a payment and, on first creation only, sends the payment header to
 * the server and then any attached photos. onCreate wires services, views and data in a fixed
 * order. sendPaymentDataToServer then runs a coroutine that shows a progress dialog, posts on the
 * IO dispatcher and builds a status message. Finally it refreshes the view from isSent. payHdr and
 * isSent are saved in the instance state, so a recreated screen shows the last result without
 * sending again.
 */
package com.galletix.thundersales.views.modules.payment

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.mCurrency
import com.galletix.thundersales.views.tab.setting.configuration.showNotifCustInfokey

import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Back and up navigation are both swallowed, so the home button is the only way out of this
 * screen.
 */
class PaymentCompleteActivity : AppCompatActivity() {

    /**
     * The payment being shown and sent; it is replaced from the intent or the saved state in
     * initData.
     */
    var payHdr = Payment()
    /**
     * Set by the send callback; setupView shows the thank-you views only when it is true.
     */
    var isSent: Boolean = false
    /**
     * The photo count returned by apiManager.uploadImage; it stays 0 when no photos are uploaded.
     */
    var imgCount: Int = 0
    private var isShowNotifCustInfo = false

    private lateinit var dbManager: DatabaseManager
    private lateinit var apiManager: APIManager

    private var sendPhotoLatch: CountDownLatch? = null

    private lateinit var tickImgView: ImageView
    private lateinit var thanksTxt: TextView
    private lateinit var payNumberTxt: TextView
    private lateinit var payAmtTxt: TextView
    private lateinit var homeBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_complete)

        title = "Payment Complete"
        // initObject must run before initData, which writes the access token into apiManager.
        // initView must run before setupView, which touches the views.
        initObject()
        initView()
        initData(savedInstanceState)
        setupView()
        setupOnClickListener()

        // A non-null bundle means the screen was recreated, so the payment is not posted a second
        // time.
        if (savedInstanceState == null)
            sendPaymentDataToServer()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Also read in initData during onCreate; this call puts the same saved Payment back after
        // restoration.
        payHdr = savedInstanceState.getSerializable("payHdr") as Payment
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("payHdr", payHdr)
        outState.putBoolean("isSent", isSent)
        super.onSaveInstanceState(outState)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returns true without finishing, so the up arrow does nothing.
        return true
    }

    override fun onBackPressed() {
        // Do not allow back button pressed
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        apiManager = APIManager(this)
    }

    private fun initData(savedInstanceState: Bundle?) {
        val pref = getSharedPreferences("MyPref", MODE_PRIVATE)

        // The default "" keeps the non-null assertion from failing when no token has been stored.
        apiManager.accessToken = pref.getString("accessToken", "")!!
        isShowNotifCustInfo = pref.getBoolean(showNotifCustInfokey, false)

        when {
            savedInstanceState != null -> {
                payHdr = savedInstanceState.getSerializable("payHdr") as Payment
                isSent = savedInstanceState.getBoolean("isSent", false)
            }
            else -> payHdr = intent.extras!!["payHdr"] as Payment
        }
    }

    private fun initView() {
        tickImgView = findViewById(R.id.tickImgView)
        thanksTxt = findViewById(R.id.thanksTxt)
        payNumberTxt = findViewById(R.id.payNumberTxt)
        payAmtTxt = findViewById(R.id.payAmtTxt)
        homeBtn = findViewById(R.id.homeBtn)
    }

    private fun setupView() {
        if (isSent) {
            tickImgView.visibility = View.VISIBLE
            thanksTxt.visibility = View.VISIBLE
            payAmtTxt.visibility = View.VISIBLE
            payNumberTxt.visibility = View.VISIBLE

            thanksTxt.text = "Thank you for your payment"
            // For example, with mCurrency "$" and total_amt 12.5 this shows "$ 12.50".
            payAmtTxt.text = String.format("%s %.2f", mCurrency, payHdr.total_amt)
            payNumberTxt.text = "Your Payment No. is ${payHdr.trans_no}"
        } else {
            tickImgView.visibility = View.INVISIBLE
            thanksTxt.visibility = View.INVISIBLE
            payAmtTxt.visibility = View.INVISIBLE
            payNumberTxt.visibility = View.INVISIBLE

            thanksTxt.text = ""
            payAmtTxt.text = ""
            payNumberTxt.text = ""
        }
    }

    private fun setupOnClickListener() {
        homeBtn.setOnClickListener {
            val i = Intent(this, MainActivity::class.java)
            // These flags return to an existing MainActivity instance and clear the screens above
            // it. The EXIT extra is passed along for MainActivity to read.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            i.putExtra("EXIT", true)
            startActivityForResult(i, 10012)
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        }
    }

    private fun showMessage(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    private fun uploadImage(imgList: ArrayList<HashMap<String, String>>) {
    }

    // Process send data to server
    private fun sendPaymentDataToServer() {
        // Get filter Mapping ID
        val userCompanyID = dbManager.getAllUserHasCompany()
        // Ends up as the id of the last user-company row, or 0 when there are none. It filters the
        // transaction-number lookup below.
        var mappingID = 0

        for (u in userCompanyID) {
            mappingID = u.id
        }

        var msg = ""

        // The dialogs need the main thread, so the network work is moved to Dispatchers.IO inside
        // this coroutine.
        GlobalScope.launch(Dispatchers.Main) {

            val progressDialog = ProgressDialog(this@PaymentCompleteActivity).apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setMessage("Start Sending...")
            }

            progressDialog.show()

            withContext(Dispatchers.IO) {
                // Update progress dialog
                runOnUiThread {
                    // This runs off the main thread, so the dialog is updated through
                    // runOnUiThread. The text always reads "1/1" because only one header is sent.
                    progressDialog.setMessage("Sending data...${1}/${1}")
                }

                // Upload payment header
                if (payHdr.trans_no.isNotEmpty()) {
                    // With isShowNotifCustInfo on, each status line ends with the customer code
                    // and name on their own line.
                    var custInfo = ""

                    if (isShowNotifCustInfo)
                        custInfo = "\n(${payHdr.cust_code}) ${payHdr.cust_name}\n"

                    // Take the next number of the first matching entry
                    var newTransNum = 0
                    // Takes next_number from the first matching row only; it stays 0 when no row
                    // matches.
                    for (t in dbManager.getTransNumber("WHERE trans_type_id = ${payHdr.trans_type} AND pivot_id = $mappingID")) {
                        newTransNum = t.next_number
                        break
                    }

                    // The payment's status is set to 2 before the post is made.
                    payHdr.updatePaymentStatus(this@PaymentCompleteActivity, 2)
                    apiManager.postPaymentDataAPI(payHdr, newTransNum) { _, remotePaymentID, statusOK ->
                        if (statusOK) {
                            // Photos are sent and the local record updated only when the server
                            // returns a positive id; otherwise a success is still reported with no
                            // photos.
                            if (remotePaymentID > 0) {
                                // Check Image data then send
                                if (payHdr.payment_img.isNullOrEmpty().not()) {
                                    // payment_img is expected to be a JSON object with an "img"
                                    // array of string maps, which Gson turns into the upload list.
                                    val strImages = JSONObject(payHdr.payment_img).getJSONArray("img").toString()
                                    val imageType = object : TypeToken<ArrayList<HashMap<String, String>>>() {}.type
                                    val imgMapList: ArrayList<HashMap<String, String>> = Gson().fromJson(strImages, imageType)

                                    if (imgMapList.isNullOrEmpty().not()) {
                                        runOnUiThread {
                                            progressDialog.setMessage("Sending photo...")
                                        }

                                        // The IO thread blocks on await until the latch given to
                                        // apiManager is counted down once.
                                        apiManager.sendPhotoLatch = CountDownLatch(1)
                                        imgCount = apiManager.uploadImage(imgMapList, "Payment")
                                        apiManager.sendPhotoLatch.await()
                                    }
                                }

                                // Update payment info with the remote payment ID
                                payHdr.updatePaymentInfo(this@PaymentCompleteActivity, remotePaymentID)
                            }

                            isSent = true
                            msg += when {
                                // For example, trans_no "P001" with 2 photos and no customer info
                                // gives "P001 - Sent successful\n  - 2 Photo sent".
                                imgCount > 0 -> "${payHdr.trans_no} - Sent successful\n  - $imgCount Photo sent$custInfo"
                                else -> "${payHdr.trans_no} - Sent successful$custInfo"
                            }
                        }
                        else {
                            isSent = false
                            msg += "${payHdr.trans_no} - Failed \n"
                        }
                    }
                }
            }

            // msg holds whatever the callback appended before the IO block returned. It stays
            // empty when trans_no is empty.
            MyUtils.triggerLocalNotification(applicationContext, "Send Status", msg)

            val sendStatusDialog = AlertDialog.Builder(this@PaymentCompleteActivity)
            sendStatusDialog.setTitle("Send Status")
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton("Close") { _, _ -> msg = "" }
            sendStatusDialog.create().show()

            // Called again so the views now reflect the isSent value set by the callback.
            setupView()
            // Broadcast reload notification
            broadcastIntent()

            progressDialog.dismiss()
        }
    }

    private fun broadcastIntent() {
        val intent = Intent()
        intent.action = "com.thundersales.ReloadNotification"
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach receivers in apps that are
        // in the stopped state.
        intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        sendBroadcast(intent)
    }

    private fun performUploadImg(imgList: ArrayList<HashMap<String, String>>) {
    }
}
