/*
 * Shows a payment header with its settled documents. The user fills in method, reference, date,
 * description, remark and up to three photos before saving, printing, sending or editing again.
 * Detail rows come from the intent, or from temp_payment_dtl by header id when the intent has
 * none. Form fields are copied into payHdr at each exit: in savePayment for save, print and send,
 * in onBackPressed when going back, and in addPhoto before the form is redrawn. photoNo holds the
 * slot of a pending camera request across recreation, so the result is filed under the right
 * number.
 */
package com.galletix.thundersales.views.modules.payment

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PaymentDtl
import com.galletix.thundersales.models.PaymentMethod
import com.galletix.thundersales.views.modules.payment.print.PaymentPreviewActivity
import com.galletix.thundersales.views.tab.END_PAY_REQUEST
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.mCurrency
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Last step of a payment: method, reference, remarks and photos. From here the payment is saved,
 * sent (PaymentCompleteActivity), printed (PaymentPreviewActivity) or edited again (PaymentActivity).
 */
class PaymentSummaryActivity : AppCompatActivity() {

    /**
     * Replaced as a whole when the edit screen returns, and then redrawn by setupView.
     */
    private var payHdr = Payment()
    private var payDtlList = ArrayList<PaymentDtl>()
    private var payMethodList = ArrayList<PaymentMethod>()
    private var isNew = true
    /**
     * Slot (1 to 3) of the photo being taken; it is saved in the instance state because the
     * activity can be recreated while the camera is open.
     */
    private var photoNo = 0
    /**
     * Shared by the date picker as its starting date and its chosen date, so a reopened picker
     * starts at the last pick.
     */
    private val cal: Calendar = Calendar.getInstance()

    private lateinit var db: DatabaseManager
    private lateinit var custInfoBtn: Button
    private lateinit var payAmtTxtView: TextView
    private lateinit var unappAmtTxtView: TextView
    private lateinit var recordTxtView: TextView
    private lateinit var payMethodSpinner: Spinner
    private lateinit var refNoEditTxt: EditText
    private lateinit var refDateEditTxt: EditText
    private lateinit var descEditTxt: EditText
    private lateinit var remarkEditTxt: EditText
    private lateinit var imgViews: List<ImageView>
    private lateinit var adapter: PaymentSummaryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_summary)
        title = "Payment Summary"

        db = DatabaseManager.getInstance(this)
        // The cast throws if payHdr is missing, so every caller must pass it.
        payHdr = intent.getSerializableExtra("payHdr") as Payment
        isNew = intent.getBooleanExtra("isNew", true)
        // A fresh start uses 0, meaning no photo is pending.
        photoNo = savedInstanceState?.getInt("photoNo") ?: 0
        // the edit entry from the transaction list hands over the header only
        payDtlList = (intent.getSerializableExtra("payDtlList") as ArrayList<PaymentDtl>?)
            ?: db.getAllPaymentDtl("temp_payment_dtl", payHdr.id)
        // Spinner positions index straight into this list, so it is loaded once and not changed
        // afterwards.
        payMethodList = db.getPaymentMethod()

        initView()
        setupView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("photoNo", photoNo)
    }

    private fun initView() {
        custInfoBtn = findViewById(R.id.custInfoBtn)
        payAmtTxtView = findViewById(R.id.payAmtTxtView)
        unappAmtTxtView = findViewById(R.id.unappAmtTxtView)
        recordTxtView = findViewById(R.id.recordTxtView)
        payMethodSpinner = findViewById(R.id.payMethodSpinner)
        refNoEditTxt = findViewById(R.id.refNoEditTxt)
        refDateEditTxt = findViewById(R.id.refDateEditTxt)
        descEditTxt = findViewById(R.id.descEditTxt)
        remarkEditTxt = findViewById(R.id.remarkEditTxt)
        imgViews = listOf(findViewById(R.id.paymentImgView1), findViewById(R.id.paymentImgView2), findViewById(R.id.paymentImgView3))

        findViewById<TextView>(R.id.payTitleTxtView).text = "Pay Amount ($mCurrency):"
        findViewById<TextView>(R.id.unpTitleTxtView).text = "Unapplied Amount ($mCurrency):"

        adapter = PaymentSummaryAdapter()
        val recView = findViewById<RecyclerView>(R.id.paymentListRecView)
        recView.layoutManager = LinearLayoutManager(this)
        recView.adapter = adapter

        val methods = payMethodList.map { it.payment_method }
        payMethodSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, methods)
        // The spinner reports its first selection after layout, so a header whose method is not in
        // the list takes the first method and its journal type.
        payMethodSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                payHdr.payment_method = payMethodList[position].payment_method
                payHdr.journal = payMethodList[position].journal_type
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        refDateEditTxt.setOnClickListener {
            DatePickerDialog(this, { _, year, month, day ->
                cal.set(year, month, day)
                // The picker's month is zero-based like Calendar's, so it is passed through
                // unchanged; the pattern pads day and month to two digits, and Locale.US keeps
                // Western digits.
                refDateEditTxt.setText(SimpleDateFormat("dd/MM/yyyy", Locale.US).format(cal.time))
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        // Image views are numbered from 1, so the first view takes photo 1.
        imgViews.forEachIndexed { i, imgView -> imgView.setOnClickListener { takePhoto(i + 1) } }
    }

    private fun setupView() {
        custInfoBtn.text = "${payHdr.cust_name}\n${payHdr.cust_code}"
        // "%.2f" uses the default locale. Example: 1234.5 shows as 1234.50, or with a comma
        // separator in some locales.
        payAmtTxtView.text = "%.2f".format(payHdr.total_amt)
        unappAmtTxtView.text = "%.2f".format(payHdr.unapplied_amt)
        recordTxtView.text = "${payDtlList.size} Record(s)"
        refNoEditTxt.setText(payHdr.cheque_number)
        refDateEditTxt.setText(payHdr.cheque_date)
        descEditTxt.setText(payHdr.description)
        remarkEditTxt.setText(payHdr.remark1)

        // The match ignores case; with no match the spinner keeps its current position.
        val idx = payMethodList.indexOfFirst { it.payment_method.equals(payHdr.payment_method, true) }
        if (idx >= 0) payMethodSpinner.setSelection(idx)

        for (name in photoNames()) {
            // Names start with the slot number. Example: 2-R55.jpg goes to the second image view;
            // a name without a numeric prefix is skipped.
            val no = name.substringBefore("-").toIntOrNull() ?: continue
            val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Payment/$name")
            // Slots outside 1 to 3 and missing files are skipped, and the bitmap is decoded at
            // full size.
            if (no in 1..3 && file.exists()) imgViews[no - 1].setImageBitmap(BitmapFactory.decodeFile(file.path))
        }
        adapter.notifyDataSetChanged()
    }

    private fun photoNames(): List<String> {
        // An empty field means no photos; any other value must hold an "img" array, or JSONObject
        // throws.
        if (payHdr.payment_img.isEmpty()) return listOf()
        val arr = JSONObject(payHdr.payment_img).getJSONArray("img")
        return (0 until arr.length()).map { arr.getJSONObject(it).getString("payment_img") }
    }

    private fun takePhoto(no: Int) {
        val dir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Payment")
        dir.mkdirs()
        // Remembered because the camera result does not say which slot it was for.
        photoNo = no
        // The name depends only on slot and ref_id, so retaking a slot overwrites the same file.
        val file = File(dir, "$no-${payHdr.ref_id}.jpg")
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, packageName, file))
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // 10014 is this screen's camera request code and is matched in onActivityResult.
        startActivityForResult(intent, 10014)
    }

    /**
     * payment_img holds {"img":[{"payment_img": "<no>-<ref_id>.jpg", "img_name": "Payment/..."}]}:
     * the file name for the history screen and its path under Pictures for the upload.
     */
    private fun addPhoto(no: Int) {
        val name = "$no-${payHdr.ref_id}.jpg"
        val arr = JSONArray()
        // The old entry with the same name is dropped first, so a retake replaces its entry
        // instead of adding another. Example: [1-R.jpg, 2-R.jpg] becomes [2-R.jpg, 1-R.jpg] after
        // retaking photo 1.
        photoNames().filter { it != name }.forEach { arr.put(JSONObject().put("payment_img", it).put("img_name", "Payment/$it")) }
        arr.put(JSONObject().put("payment_img", name).put("img_name", "Payment/$name"))
        payHdr.payment_img = JSONObject().put("img", arr).toString()

        val values = ContentValues()
        values.put("payment_img", payHdr.payment_img)
        // Only the image column is stored here. The typed fields are copied into payHdr next,
        // because setupView refills the text boxes from payHdr and would otherwise wipe what was
        // typed.
        db.updateTableRow("temp_payment", values, "id = ?", "${payHdr.id}")
        payHdr.cheque_number = refNoEditTxt.text.toString()
        payHdr.cheque_date = refDateEditTxt.text.toString()
        payHdr.description = descEditTxt.text.toString()
        payHdr.remark1 = remarkEditTxt.text.toString()
        setupView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, including a cancelled camera, is ignored, and photoNo is left as it
        // is.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            10014 -> addPhoto(photoNo)
            END_PAY_REQUEST -> {
                // An OK result without data throws at the !!; the detail rows are reloaded by
                // header id, not taken from the returned intent.
                payHdr = data!!.getSerializableExtra("payHdr") as Payment
                payDtlList = db.getAllPaymentDtl("temp_payment_dtl", payHdr.id)
                setupView()
            }
        }
    }

    /** Writes the form into the header and gives a new payment its number. */
    private fun savePayment() {
        payHdr.cheque_number = refNoEditTxt.text.toString()
        payHdr.cheque_date = refDateEditTxt.text.toString()
        payHdr.description = descEditTxt.text.toString()
        payHdr.remark1 = remarkEditTxt.text.toString()
        payHdr.checkPaymentMethod()
        // The header is written first; a number is generated only while trans_no is empty, so
        // saving again keeps the first number.
        db.updateSomePayment(payHdr, payHdr.id)
        if (payHdr.trans_no.isEmpty()) payHdr.generateTransNoForPayment(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.payment_summary_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_edit -> {
                val intent = Intent(this, PaymentActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("isNew", false)
                intent.putExtra("payHdr", payHdr)
                intent.putExtra("payDtlList", payDtlList)
                // END_PAY_REQUEST is matched in onActivityResult, which reloads the header and its
                // rows.
                startActivityForResult(intent, END_PAY_REQUEST)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
            R.id.action_save -> {
                // After the save, CLEAR_TOP with SINGLE_TOP returns to the existing MainActivity
                // and closes this screen and any others above it.
                savePayment()
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("EXIT", true)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            }
            R.id.action_print -> {
                // Print and send save first, so the next screen receives the current form and a
                // transaction number.
                savePayment()
                val intent = Intent(this, PaymentPreviewActivity::class.java)
                intent.putExtra("payHdr", payHdr)
                intent.putExtra("isHistory", false)
                startActivity(intent)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
            R.id.action_send -> {
                savePayment()
                val intent = Intent(this, PaymentCompleteActivity::class.java)
                intent.putExtra("payHdr", payHdr)
                startActivity(intent)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /** Hands the header back to PaymentActivity with the form as entered. */
    override fun onBackPressed() {
        payHdr.cheque_number = refNoEditTxt.text.toString()
        payHdr.cheque_date = refDateEditTxt.text.toString()
        payHdr.description = descEditTxt.text.toString()
        payHdr.remark1 = remarkEditTxt.text.toString()
        // Going back stores the typed fields but does not run checkPaymentMethod or generate a
        // number.
        db.updateSomePayment(payHdr, payHdr.id)
        // RESULT_OK with the header lets the calling screen refresh from what was entered here.
        setResult(Activity.RESULT_OK, Intent().putExtra("payHdr", payHdr))
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Uses PaymentActivity's row layout and holder, read-only, over payDtlList; setupView calls
     * notifyDataSetChanged after the list is replaced.
     */
    inner class PaymentSummaryAdapter : RecyclerView.Adapter<PaymentActivity.PaymentViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentActivity.PaymentViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_payment_row, parent, false)
            return PaymentActivity.PaymentViewHolder(view)
        }

        override fun onBindViewHolder(holder: PaymentActivity.PaymentViewHolder, position: Int) {
            val payDtl = payDtlList[position]
            // Rows are numbered from 1. Example: the first row for document INV1 with term 30
            // reads "1. INV1 (30)".
            holder.transNoTxtView.text = "${position + 1}. ${payDtl.ko_trans_no} (${payDtl.doc_term})"
            holder.transDateTxtView.text = payDtl.ko_created_at
            holder.transOutstdTxtView.text = "%s %.2f".format(mCurrency, payDtl.ko_total_amt)
            // The pay amount is shown with a leading minus, as a deduction between the document
            // total and the outstanding balance.
            holder.transPayAmtTxtView.text = "- %s %.2f".format(mCurrency, payDtl.ko_pay_amt)
            holder.transOutstdBalTxtView.text = "%s %.2f".format(mCurrency, payDtl.ko_outstanding_amt)
        }

        override fun getItemCount(): Int = payDtlList.size
    }
}
