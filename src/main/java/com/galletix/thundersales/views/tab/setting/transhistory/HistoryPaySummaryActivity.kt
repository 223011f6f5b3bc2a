/*
 * Shows one past payment read-only: its header fields, up to three attached photos, and the
 * documents it was applied to, plus menu actions to resend it to the server or print it. onCreate
 * sets up the database and API helpers, binds views, and reads the Payment passed in the intent
 * under "payHdr". It then loads the detail rows off the main thread and redraws the header and
 * list once they arrive. Photo file names carry a numeric prefix, before the first hyphen, that
 * picks slot 1, 2 or 3 both for display and for the tap-to-zoom previews. Resend posts the header,
 * uploads any photos and reports the outcome in a notification and a dialog.
 */
package com.galletix.thundersales.views.tab.setting.transhistory

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.chrisbanes.photoview.PhotoView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PaymentDtl
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.tab.mCurrency
import com.galletix.thundersales.views.tab.order.summary.printer.view.PrinterThreeActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.PrinterFourActivity
import java.io.File
import java.io.Serializable
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HistoryPaySummaryActivity : AppCompatActivity() {

    /**
     * Header of the payment being shown; initData replaces this default instance with the intent
     * extra before any view reads it after the load.
     */
    var payHdr = Payment()
    /**
     * Detail rows for payHdr, one per applied document; the database read replaces the reference
     * rather than filling it, and the adapter reads this field on every call.
     */
    var payDtlList = ArrayList<PaymentDtl>()

    /**
     * Parsed entries of the "img" array in payHdr.payment_img, each a map holding a file name
     * under "payment_img"; rebuilt on every setupView call and every photo tap.
     */
    private var imgArr: ArrayList<HashMap<String, String>> = ArrayList()
    /**
     * Held together with loadDialog so onDestroy can cancel the detail load and dismiss its
     * dialog.
     */
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    private lateinit var custInfoBtn: Button
    private lateinit var recordTxtView: TextView
    private lateinit var payMethodTxtView: TextView
    private lateinit var refNoTxtView: TextView
    private lateinit var refDateTxtView: TextView
    private lateinit var descTxtView: TextView
    private lateinit var remarkTxtView: TextView
    private lateinit var payAmtTxtView: TextView
    private lateinit var unappAmtTxtView: TextView

    private lateinit var paymentImgView1: ImageView
    private lateinit var paymentImgView2: ImageView
    private lateinit var paymentImgView3: ImageView
    private lateinit var payTitleTxtView: TextView
    private lateinit var unpTitleTxtView: TextView

    lateinit var dbManager: DatabaseManager
    lateinit var apiManager: APIManager
    private lateinit var adapter: HistoryPaySummaryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_pay_summary)
        title = "Payment History"

        // Order matters: initData needs dbManager from initObject, and setupView needs the
        // lateinit views from initView; this first setupView uses the intent's header and runs
        // again once details load.
        initObject()
        initView()
        initData()
        setupView()
        setupOnClickListener()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this@HistoryPaySummaryActivity)
        apiManager = APIManager(this@HistoryPaySummaryActivity)
    }

    private fun initData() {
        // Requires the launching intent to carry a Payment under "payHdr"; a missing bundle or a
        // value of another type throws here.
        val bd = intent.extras!!
        payHdr = bd.get("payHdr") as Payment

        // Non-cancelable so nothing is touched before the details arrive; it is dismissed at the
        // end of the job or in onDestroy.
        val dialog = ProgressDialog(this@HistoryPaySummaryActivity)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setMessage("Loading....")
        dialog.show()
        loadDialog = dialog

        // Launched on Main with only the database read moved to IO, so the steps after withContext
        // resume on the main thread and may update views.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                // load payment details from local db
                payDtlList = dbManager.getAllPaymentDtl("payment_dtl", payHdr.id)
            }
            // Refreshes the list and record count, then reruns setupView so header and photos are
            // redrawn after the load.
            reloadDataInRecView()
            setupView()
            dialog.dismiss()
        }

    }

    private fun initView() {
        custInfoBtn = findViewById(R.id.custInfoBtn)
        payAmtTxtView = findViewById(R.id.payAmtTxtView)
        payTitleTxtView = findViewById(R.id.payTitleTxtView)
        unpTitleTxtView = findViewById(R.id.unpTitleTxtView)
        unappAmtTxtView = findViewById(R.id.unappAmtTxtView)
        recordTxtView = findViewById(R.id.recordTxtView)
        refNoTxtView = findViewById(R.id.refNoTxtView)
        refDateTxtView = findViewById(R.id.refDateTxtView)
        payMethodTxtView = findViewById(R.id.payMethodTxtView)
        descTxtView = findViewById(R.id.descTxtView)
        remarkTxtView = findViewById(R.id.remarkTxtView)

        paymentImgView1 = findViewById(R.id.paymentImgView1)
        paymentImgView2 = findViewById(R.id.paymentImgView2)
        paymentImgView3 = findViewById(R.id.paymentImgView3)

        adapter = HistoryPaySummaryAdapter()
        val recView = findViewById<RecyclerView>(R.id.paymentListRecView)
        recView.layoutManager = LinearLayoutManager(this@HistoryPaySummaryActivity)
        recView.itemAnimator = androidx.recyclerview.widget.DefaultItemAnimator()
        recView.adapter = adapter

        // The currency from mCurrency goes into the titles once, so the amount fields below are
        // formatted without it.
        payTitleTxtView.text = "Pay Amount ($mCurrency):"
        unpTitleTxtView.text = "Unapplied Amount ($mCurrency):"
    }

    private fun setupView() {
        custInfoBtn.text = "${payHdr.cust_name}\n${payHdr.cust_code}"
        // Amounts show two decimals, e.g. 1234.5 becomes "1234.50".
        payAmtTxtView.text = String.format("%.2f", payHdr.total_amt)
        unappAmtTxtView.text = String.format("%.2f", payHdr.unapplied_amt)
        payMethodTxtView.text = payHdr.payment_method
        refNoTxtView.text = payHdr.cheque_number
        refDateTxtView.text = payHdr.cheque_date
        descTxtView.text = payHdr.description
        remarkTxtView.text = payHdr.remark1

        // With no image JSON, both the photo caption layout and its scroll view are hidden
        // instead.
        if (!payHdr.payment_img.isNullOrEmpty()) {
            //show img
            imgArr = jsonToArray(payHdr.payment_img, "img")
            for (i in imgArr.indices) {
                // Every entry must hold a "payment_img" key; a missing one throws through the
                // non-null assertion.
                val payFile = imgArr[i]["payment_img"]!!

                // The text before the first hyphen is the slot: "2-x.jpg" splits into ["2",
                // "x.jpg"], so that file goes to paymentImgView2.
                val spl = payFile.split("-")
                if (spl.isNotEmpty()) {
                    // Files are looked up under the app's external Pictures directory in a Payment
                    // subfolder; File resolves the child path beneath that parent.
                    val file =
                        File(
                            getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                            "/Payment/$payFile"
                        )
                    // Only prefixes 1 to 3 are shown and others are ignored; a non-numeric prefix
                    // makes toInt throw, and a slot whose file is absent keeps its current image.
                    when (spl[0].toInt()) {
                        1 -> {
                            if (file.exists()) paymentImgView1.setImageURI(Uri.fromFile(file))
                        }
                        2 -> {
                            if (file.exists()) paymentImgView2.setImageURI(Uri.fromFile(file))
                        }
                        3 -> {
                            if (file.exists()) paymentImgView3.setImageURI(Uri.fromFile(file))
                        }
                    }
                }
            }

        } else {
            findViewById<LinearLayout>(R.id.paymentImgTxtLayout).visibility = View.GONE
            findViewById<HorizontalScrollView>(R.id.horizontalScrollView).visibility = View.GONE
        }
    }

    /**
     * The three handlers are identical except for the slot number they match, and each reparses
     * payHdr.payment_img rather than reusing imgArr.
     */
    private fun setupOnClickListener() {
        paymentImgView1.setOnClickListener {
            //show img
            if (!payHdr.payment_img.isNullOrEmpty()) {
                imgArr = jsonToArray(payHdr.payment_img, "img")
                for (i in imgArr.indices) {
                    val payFile = imgArr[i]["payment_img"]!!

                    val spl = payFile.split("-")
                    if (spl.isNotEmpty()) {
                        val file =
                            File(
                                getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                                "/Payment/$payFile"
                            )
                        // Only an entry whose prefix matches this slot and whose file exists opens
                        // a preview; break stops at the first such entry, so with duplicates the
                        // earliest wins.
                        if (spl[0].toInt() == 1) {
                            if (file.exists()) {
                                // The preview inflates dialog_preview_image and loads the file
                                // into its PhotoView, which supports pinch zoom.
                                val alertDialog = AlertDialog.Builder(this)
                                val views =
                                    layoutInflater.inflate(R.layout.dialog_preview_image, null)
                                val photoView = views.findViewById<PhotoView>(R.id.imageView)
                                photoView.setImageURI(Uri.fromFile(file))
                                alertDialog.setView(views)
                                alertDialog.create().show()
                                break
                            }
                        }
                    }
                }
            }
        }
        paymentImgView2.setOnClickListener {
            //show img
            if (!payHdr.payment_img.isNullOrEmpty()) {
                imgArr = jsonToArray(payHdr.payment_img, "img")
                for (i in imgArr.indices) {
                    val payFile = imgArr[i]["payment_img"]!!

                    val spl = payFile.split("-")
                    if (spl.isNotEmpty()) {
                        val file =
                            File(
                                getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                                "/Payment/${payFile}"
                            )
                        // Same lookup as the slot 1 handler, matching prefix 2.
                        if (spl[0].toInt() == 2) {
                            if (file.exists()) {
                                val alertDialog = AlertDialog.Builder(this)
                                val views =
                                    layoutInflater.inflate(R.layout.dialog_preview_image, null)
                                val photoView = views.findViewById<PhotoView>(R.id.imageView)
                                photoView.setImageURI(Uri.fromFile(file))
                                alertDialog.setView(views)
                                alertDialog.create().show()
                                break
                            }
                        }
                    }
                }
            }
        }
        paymentImgView3.setOnClickListener {
            //show img
            if (!payHdr.payment_img.isNullOrEmpty()) {
                imgArr = jsonToArray(payHdr.payment_img, "img")
                for (i in imgArr.indices) {
                    val payFile = imgArr[i]["payment_img"]!!

                    val spl = payFile.split("-")
                    if (spl.isNotEmpty()) {
                        val file =
                            File(
                                getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                                "/Payment/${payFile}"
                            )
                        // Same lookup as the slot 1 handler, matching prefix 3.
                        if (spl[0].toInt() == 3) {
                            if (file.exists()) {
                                val alertDialog = AlertDialog.Builder(this)
                                val views =
                                    layoutInflater.inflate(R.layout.dialog_preview_image, null)
                                val photoView = views.findViewById<PhotoView>(R.id.imageView)
                                photoView.setImageURI(Uri.fromFile(file))
                                alertDialog.setView(views)
                                alertDialog.create().show()
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    // Resend
    private fun performResend() {
        // pivotID ends as the id of the last row returned and stays 0 when there are no rows.
        val userHasCompanyList = dbManager.getAllUserHasCompany()
        var pivotID = 0
        for (user_has_company in userHasCompanyList) {
            pivotID = user_has_company.id
        }
        var sendMessage = ""

        // The progress dialog is built on Main; database and network work runs in the IO block,
        // and dialog text changes from there go through runOnUiThread.
        GlobalScope.launch(Dispatchers.Main) {
            val dialog = ProgressDialog(this@HistoryPaySummaryActivity)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setMessage("Start Sending...")
            dialog.show()

            var imgCount = 0
            withContext(Dispatchers.IO) {
                runOnUiThread { dialog.setMessage("Sending data...1/1") }
                // Nothing is posted when the payment has no transaction number; sendMessage then
                // stays empty and that empty status is still shown.
                if (payHdr.trans_no.isNotEmpty()) {
                    // The WHERE clause for getTransNumber is built from the payment's type and the
                    // pivot id, e.g. type 3 and pivot 7 gives "WHERE trans_type_id = 3 AND
                    // pivot_id = 7".
                    val id_trans = "WHERE trans_type_id = ${payHdr.trans_type} AND pivot_id = $pivotID"
                    var next_no = 0
                    // only the first matching number is used
                    for (trans_number in dbManager.getTransNumber(id_trans)) {
                        // next_no stays 0 when no row matches.
                        next_no = trans_number.next_number
                        break
                    }
                    // Photos are uploaded only when the post succeeds with an id above 0; a
                    // success with id 0 still reports success with 0 photos.
                    apiManager.postPaymentDataAPI(payHdr, next_no) { _, id, isSuccessful ->
                        if (isSuccessful) {
                            if (id > 0) {
                                // If payment has img, upload
                                if (!payHdr.payment_img.isNullOrEmpty()) {
                                    // Same parsing as jsonToArray, done inline on the same "img"
                                    // key.
                                    val arrObj =
                                        JSONObject(payHdr.payment_img).getJSONArray("img")
                                            .toString()
                                    val imageArr =
                                        Gson().fromJson<ArrayList<HashMap<String, String>>>(
                                            arrObj,
                                            object :
                                                TypeToken<ArrayList<HashMap<String, String>>>() {}.type
                                        )

                                    // 2. Send photo
                                    if (!imageArr.isNullOrEmpty()) {
                                        runOnUiThread { dialog.setMessage("Sending photo...") }
                                        // A fresh one-count latch is set before uploadImage, and
                                        // await blocks this IO thread until that count is
                                        // released, so the message is composed only afterwards.
                                        apiManager.sendPhotoLatch = CountDownLatch(1)
                                        imgCount = apiManager.uploadImage(imageArr, "Payment")
                                        apiManager.sendPhotoLatch.await()
                                    }
                                }
                            }
                            // Example: trans_no "P1" with uploadImage returning 2 appends "P1 -
                            // Sent successful \n  - 2 Photo sent".
                            sendMessage += "${payHdr.trans_no} - Sent successful \n  - $imgCount Photo sent"
                        } else {
                            sendMessage += "${payHdr.trans_no} - Failed \n"
                        }
                    }
                }
            }
            // show message
            MyUtils.triggerLocalNotification(applicationContext, "Send Status", sendMessage)
            val alertDialog = AlertDialog.Builder(this@HistoryPaySummaryActivity)
            alertDialog.setTitle("Send Status").setMessage(sendMessage)
                .setCancelable(false)
            alertDialog.setPositiveButton("Close") { _, _ -> sendMessage = "" }
            alertDialog.create().show()
            // The progress dialog is dismissed only after the status dialog is shown.
            dialog.dismiss()
        }
    }

    /**
     * Takes the JSON array under key and lets Gson turn it into a list of string maps; malformed
     * JSON or a missing key throws JSONException.
     */
    private fun jsonToArray(jsonStr: String, key: String): ArrayList<HashMap<String, String>> {
        val jsonObject = JSONObject(jsonStr)
        val tempArray = jsonObject.getJSONArray(key)
        val array = tempArray.toString()

        return Gson().fromJson(
            array,
            object : TypeToken<ArrayList<HashMap<String, String>>>() {}.type
        )
    }

    /**
     * Because the adapter reads payDtlList itself, a full notify is enough to show the new rows;
     * three rows give "3 Record(s)".
     */
    private fun reloadDataInRecView() {
        adapter.notifyDataSetChanged()
        recordTxtView.text = "${payDtlList.size} Record(s)"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.payment_print_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Offers Resend and Cancel in a list dialog; index 0 starts performResend.
            R.id.action_more -> {
                val optionList = ArrayList<CharSequence>()
                optionList.add("Resend")
                optionList.add("Cancel")

                val options: Array<CharSequence> = optionList.toTypedArray()

                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setTitle("Payment Option")

                builder.setItems(options, DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        0 -> {
                            performResend()
                        }
                        1 -> {
                        }
                    }
                })
                builder.create().show()

            }
            R.id.action_print -> {
                // The printer screen comes from "newPrinterType" in "MyPref": 0, also the default
                // when unset, opens PrinterFourActivity and any other value opens
                // PrinterThreeActivity.
                val sp = this.getSharedPreferences("MyPref", 0)
                val intent: Intent
                if (sp.getInt("newPrinterType", 0) == 0) {
                    intent = Intent(this, PrinterFourActivity::class.java)
                } else {
                    intent = Intent(this, PrinterThreeActivity::class.java)
                }
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                // These extras mark the print as a payment opened from history and pass the header
                // serialized; the detail rows are not passed.
                intent.putExtra("isPayment", true)
                intent.putExtra("payHdr", payHdr as Serializable)
                intent.putExtra("isHistory", true)
                startActivityForResult(intent, 10013)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                return true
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

    override fun onDestroy() {
        // Cancelling the job drops its pending view updates, and dismissing the dialog keeps it
        // from outliving the activity window.
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    // ADAPTER
    inner class HistoryPaySummaryAdapter internal constructor() :
        RecyclerView.Adapter<HistoryPaySummaryViewHolder>() {

        /**
         * Every bind reads the activity's current payDtlList, so no data is copied into the
         * adapter.
         */
        private val thisActivity = this@HistoryPaySummaryActivity

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): HistoryPaySummaryViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_payment_summary, parent, false)
            return HistoryPaySummaryViewHolder(view)
        }

        override fun onBindViewHolder(holder: HistoryPaySummaryViewHolder, position: Int) {
            val payDtl = thisActivity.payDtlList[position]
            // Row label example: position 0 with ko_trans_no "INV1" and doc_term "T" gives "1.
            // INV1 (T)".
            val transNo = "${position + 1}. ${payDtl.ko_trans_no} (${payDtl.doc_term})"
            holder.transNoTxtView.text = transNo
            holder.transDateTxtView.text = payDtl.ko_created_at
            holder.transOutstdTxtView.text = String.format("%s %.2f", mCurrency, payDtl.ko_total_amt)
            // The paid amount gets a leading minus, e.g. 50 with currency "$" shows "- $ 50.00",
            // set between the document total and its remaining balance.
            holder.transPayAmtTxtView.text = String.format("- %s %.2f", mCurrency, payDtl.ko_pay_amt)
            holder.transOutstdBalTxtView.text =
                String.format("%s %.2f", mCurrency, payDtl.ko_outstanding_amt)
        }

        override fun getItemCount(): Int {
            return thisActivity.payDtlList.size
        }

    }

    // VIEW HOLDER
    class HistoryPaySummaryViewHolder internal constructor(var vm: View) :
        RecyclerView.ViewHolder(vm) {
        /**
         * Each row's views are looked up once when the holder is created and reused on every bind.
         */
        var transNoTxtView: TextView = vm.findViewById(R.id.transNoTxtView)
        var transDateTxtView: TextView = vm.findViewById(R.id.transDateTxtView)
        var transOutstdTxtView: TextView = vm.findViewById(R.id.transOutstdTxtView)
        var transPayAmtTxtView: TextView = vm.findViewById(R.id.transPayAmtTxtView)
        var transOutstdBalTxtView: TextView = vm.findViewById(R.id.transOutstdBalTxtView)
    }
}
