/*
 * Builds and stores one expense claim. Form fields and a list of attached files are gathered, and
 * saveClaim writes them to the database with the stored file names joined by commas into one
 * column. Files come from the three pickers offered in chooseFile. onActivityResult shows a
 * progress dialog and passes each result, with that dialog, to a coroutine on lifecycleScope. Two
 * lists track each file by index: one shows the name and one holds the stored name, and the
 * adapter and the add button rely on both keeping the same size. image_name survives recreation
 * because the camera writes to a path chosen before it starts.
 */
package com.galletix.thundersales.views.tab.home.eClaims

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.EClaims
import com.galletix.thundersales.utils.ImageManager
import com.galletix.thundersales.utils.MyUtils
import java.io.File
import kotlinx.coroutines.launch

/**
 * Gallery picks are copied into Documents/E-Claims under a timestamp name (saveEClaimFile).
 */
internal fun processActivityResult(activity: EClaimDtlActivity, data: Intent?) {
    // The result intent is passed through unchanged, null included.
    activity.saveEClaimFile(data)
}

/**
 * One expense claim: a new one is typed in with up to five files (photo, gallery image or PDF,
 * kept in Documents/E-Claims) and saved to e_claims; a saved one opens read only.
 */
class EClaimDtlActivity : AppCompatActivity() {

    companion object {
        /**
         * Each picker has its own request code so onActivityResult can route its result.
         */
        private const val REQ_CAMERA = 10051
        private const val REQ_IMAGE = 10052
        private const val REQ_PDF = 10053
    }

    private lateinit var dbManager: DatabaseManager
    internal lateinit var im: ImageManager
    internal lateinit var uploadAdapter: UploadAdapter
    internal lateinit var uploadFileBtn: Button
    private lateinit var saveBtn: Button
    private lateinit var transNoEditTxt: EditText
    private lateinit var categoryEditTxt: EditText
    private lateinit var amountEditTxt: EditText
    private lateinit var remarkEditTxt: EditText

    // Shown names and stored names (under Documents/E-Claims) of the attached files, index by index.
    internal var oriFileNameList = ArrayList<String>()
    /**
     * fileNameList sets the adapter's item count while the shown names are read from
     * oriFileNameList, so every add or remove must touch both at the same index.
     */
    internal var fileNameList = ArrayList<String>()
    /**
     * Name of the photo the camera is asked to write. It is set before the camera opens and saved
     * across recreation, because a capture result that used EXTRA_OUTPUT carries no file name.
     */
    internal var image_name = ""

    private var claim = EClaims()
    private var isNew = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eclaim_dtl)
        dbManager = DatabaseManager.getInstance(this)
        im = ImageManager(this)
        // A missing extra means a new claim; only an existing claim is read from the eClaimsDtl
        // extra.
        isNew = intent.getBooleanExtra("isNew", true)
        if (!isNew) claim = intent.getSerializableExtra("eClaimsDtl") as EClaims
        image_name = savedInstanceState?.getString("image_name") ?: ""
        title = if (isNew) "New E-Claim" else claim.trans_no
        initView()

        val pg = ProgressDialog(this)
        pg.setMessage("Loading....")
        pg.show()
        // The dialog is passed to the launched coroutine, and the dialog is shown until that
        // coroutine dismisses it.
        lifecycleScope.launch { dismissProgressAfterSetup(pg, this@EClaimDtlActivity) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("image_name", image_name)
    }

    private fun initView() {
        transNoEditTxt = findViewById(R.id.transNoEditTxt)
        categoryEditTxt = findViewById(R.id.categoryEditTxt)
        amountEditTxt = findViewById(R.id.amountEditTxt)
        remarkEditTxt = findViewById(R.id.remarkEditTxt)
        uploadFileBtn = findViewById(R.id.uploadFileBtn)
        saveBtn = findViewById(R.id.saveBtn)

        val recView = findViewById<RecyclerView>(R.id.fileRecView)
        recView.layoutManager = LinearLayoutManager(this)
        uploadAdapter = UploadAdapter()
        recView.adapter = uploadAdapter

        uploadFileBtn.setOnClickListener { chooseFile() }
        saveBtn.setOnClickListener { saveClaim() }
    }

    /** Fills the form and the file list from the claim; a saved claim can't be edited. */
    internal fun checking() {
        transNoEditTxt.setText(claim.trans_no)
        categoryEditTxt.setText(claim.category)
        remarkEditTxt.setText(claim.remark)
        if (!isNew) {
            amountEditTxt.setText(claim.amount.toString())
            // An empty column adds nothing; a stored value such as a.jpg,b.pdf adds two entries.
            if (claim.file_path.isNotEmpty()) fileNameList.addAll(claim.file_path.split(","))
            // A saved claim shows its stored names, so both lists hold the same values.
            oriFileNameList.addAll(fileNameList)
            for (e in listOf(transNoEditTxt, categoryEditTxt, amountEditTxt, remarkEditTxt)) e.isEnabled = false
            saveBtn.visibility = View.GONE
        }
        uploadAdapter.reloadRecData()
        // Five is the file cap. With five files attached, or for a saved claim, the add button is
        // hidden; removeFile shows it again.
        if (!isNew || fileNameList.size == 5) uploadFileBtn.visibility = View.GONE
    }

    private fun chooseFile() {
        val options = arrayOf("Camera", "Image", "PDF")
        AlertDialog.Builder(this).setItems(options) { _, which ->
            when (which) {
                0 -> {
                    // The photo is named from the current time down to the second, e.g.
                    // 240101093000.jpg for a shot at that moment.
                    image_name = MyUtils.getTodayWithFormat("yyMMddHHmmss") + ".jpg"
                    // The E-Claims subfolder of the app's Documents directory; the FileProvider
                    // authority used next is the package name.
                    val dir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/E-Claims")
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, packageName, File(dir, image_name)))
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    startActivityForResult(intent, REQ_CAMERA)
                }
                1 -> startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_IMAGE)
                2 -> startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf"), REQ_PDF)
            }
        }.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed picker returns here before any dialog is shown.
        if (resultCode != Activity.RESULT_OK) return
        val pg = ProgressDialog(this)
        pg.setMessage("Loading....")
        pg.show()
        when (requestCode) {
            REQ_CAMERA -> lifecycleScope.launch { processImageResult(pg) }
            REQ_IMAGE -> lifecycleScope.launch { dismissProgressAfterResult(pg, this@EClaimDtlActivity, data) }
            // The PDF branch reads the picked content URI from data, which a successful
            // ACTION_GET_CONTENT result carries.
            REQ_PDF -> lifecycleScope.launch { processPickedFile(pg, data!!) }
        }
    }

    /** Copies the picked PDF into the claim folder under its stored name. */
    internal fun makePdfCopy(uri: Uri, path: String) {
        // use closes both streams even when the copy throws partway.
        contentResolver.openInputStream(uri)!!.use { input ->
            File(path).outputStream().use { input.copyTo(it) }
        }
    }

    private fun saveClaim() {
        val pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        claim.trans_no = transNoEditTxt.text.toString()
        claim.category = categoryEditTxt.text.toString()
        // Amount text that does not parse as a number is stored as 0.0.
        claim.amount = amountEditTxt.text.toString().toDoubleOrNull() ?: 0.0
        claim.remark = remarkEditTxt.text.toString()
        claim.comp_id = dbManager.compID
        // The username comes from preferences and is also recorded as the creator; a missing key
        // gives an empty string.
        claim.username = pref.getString("username", "").toString()
        claim.created_by = claim.username
        claim.trans_date = MyUtils.getTodayDate()
        claim.created_date = MyUtils.getTodayWithFormat("yyyy-MM-dd HH:mm:ss")
        // Stored names are joined with commas, the same form that checking splits on when it reads
        // a saved claim.
        claim.file_path = fileNameList.joinToString(",")
        // The screen closes right after the insert without setting a result.
        dbManager.insertIntoEClaim(claim)
        finish()
    }

    /** Long-press removes a file from the claim and from the claim folder. */
    private fun removeFile(position: Int) {
        AlertDialog.Builder(this).setMessage("Remove this file?").setPositiveButton("Remove") { _, _ ->
            val name = fileNameList.removeAt(position)
            // Both lists drop the same index, so shown names and stored names stay paired.
            // Removing any file drops the count below five, which is why the add button is shown
            // again.
            oriFileNameList.removeAt(position)
            uploadAdapter.reloadRecData()
            uploadFileBtn.visibility = View.VISIBLE
            val pg = ProgressDialog(this)
            pg.setMessage("Loading....")
            pg.show()
            // The stored name taken out above goes to the coroutine with the dialog, after the
            // list has already been redrawn.
            lifecycleScope.launch { deleteClaimAndDismiss(pg, name) }
        }.setNegativeButton("Cancel", null).show()
    }

    inner class UploadAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            return object : RecyclerView.ViewHolder(v) {}
        }

        /**
         * The shown name comes from oriFileNameList while the count comes from fileNameList, so
         * the two lists must stay the same length.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = oriFileNameList[position]
            holder.itemView.setOnLongClickListener {
                // Only a new claim allows removal. adapterPosition is read at press time, so it
                // matches the row after earlier removals.
                if (isNew) removeFile(holder.adapterPosition)
                true
            }
        }

        override fun getItemCount(): Int = fileNameList.size

        fun reloadRecData() {
            // The whole list is redrawn, which suits the few rows and the index-wide changes of
            // add and remove.
            notifyDataSetChanged()
        }
    }
}
