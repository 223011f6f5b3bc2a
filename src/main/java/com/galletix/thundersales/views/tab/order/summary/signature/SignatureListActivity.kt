/*
 * Shows the signature image files attached to the current transaction and lets the user add,
 * replace or delete them. It also saves the resulting list back to the transaction. On start,
 * names are read from the transaction's JSON signature field, and only those whose file exists
 * under the external Pictures/Signature folder are kept. Adding and editing both launch
 * SignatureActivity for a result, and onActivityResult uses isEdit and positionReplace to either
 * append the returned name or overwrite a slot. signaturePathList is shared by the activity and
 * the adapter, so each change is followed by reload() and invalidateOptionsMenu() to refresh the
 * rows and the add action.
 */
package com.galletix.thundersales.views.tab.order.summary.signature

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.tab.END_SIGNATURE_REQUEST
import com.galletix.thundersales.views.tab.setting.configuration.pdfDOSignFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.File
import java.io.Serializable

class SignatureListActivity : AppCompatActivity() {
    private lateinit var viewPdfBtn:Button
    private lateinit var signListRecView:RecyclerView
    lateinit var signatureListAdapter:SignatureListAdapter
    private lateinit var db:DatabaseManager
    private lateinit var transM: TransManager
    /**
     * Holds bare file names relative to Pictures/Signature, not full paths; list order gives the
     * "Signature N" numbering and the order saved to the transaction.
     */
    var signaturePathList = ArrayList<String>()
    /**
     * Read from the "MyPref" preferences; 0 allows at most two signatures, and any other value
     * allows three (see onCreateOptionsMenu).
     */
    private var pdfSignatureFormat:Int=0
    /**
     * Index of the row being replaced, set from the edit dialog before SignatureActivity is
     * launched and read back in onActivityResult.
     */
    private var positionReplace:Int = 0
    /**
     * Selects replace rather than append when a signature result arrives; it is cleared on add and
     * after a replace.
     */
    private var isEdit:Boolean = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result for the signature request is handled; data!! throws if
        // RESULT_OK arrives with no intent.
        if(requestCode==END_SIGNATURE_REQUEST && resultCode== RESULT_OK){
            if (data!!.hasExtra("signName")){
                val signName = data.getStringExtra("signName")
                if (signName != null) {
                    if (!isEdit) {
                        signaturePathList.add(signName)
                    } else {
                        // In edit mode the old file for that slot is deleted before its name is
                        // overwritten, so each slot keeps a single file on disk.
                        val prevImg =
                            File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "/Signature/${signaturePathList[positionReplace]}")
                        prevImg.delete()
                        signaturePathList[positionReplace] = signName
                        isEdit = false
                    }
                    signatureListAdapter.reload()
                    // Re-runs onCreateOptionsMenu so the add action hides or reappears as the
                    // count crosses the format's limit.
                    invalidateOptionsMenu()
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature_list)
        this.title = "Signature List"

        // Order matters: initData reads transM, so initObject must run first, and the list must be
        // filled before initView attaches the adapter.
        initObject()
        initData()
        initView()
        setupOnClick()
    }

    private fun initObject(){
        transM = TransManager.getInstance(this)
        db = DatabaseManager.getInstance(this)
    }

    private fun initData(){
        val sp = getSharedPreferences("MyPref", MODE_PRIVATE)
        pdfSignatureFormat= sp.getInt(pdfDOSignFormat,0)
        // The signature field is either empty or a JSON array of file names; for example
        // ["a.png","b.png"] with only b.png on disk yields a list of [b.png].
        if (transM.mTrans!!.signature.isNotEmpty()) {
            val json = JSONArray(transM.mTrans!!.signature)
            for(i in 0 until json.length()){
                val signPath = "${getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/Signature/${json.getString(i)}"
                if (File(signPath).exists()) {
                    signaturePathList.add(json.getString(i))
                }
            }
        }
    }


    private fun initView(){
        signListRecView = findViewById(R.id.signatureListRecView)
        viewPdfBtn = findViewById(R.id.viewPdfBtn)
        signatureListAdapter = SignatureListAdapter()
        signListRecView.layoutManager = LinearLayoutManager(this)
        signListRecView.itemAnimator = DefaultItemAnimator()
        signListRecView.adapter = signatureListAdapter
    }

    /**
     * Shows a non-cancelable progress dialog, waits 300 ms on the main thread so it can draw,
     * deletes files on the IO dispatcher, then dismisses it back on main.
     */
    private fun deleteSign(isDeleteAll:Boolean,position:Int){
        val dialog=ProgressDialog(this)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setMessage("Loading...")
        dialog.show()
        GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO) {
                if (isDeleteAll) {
                        for (signatureName in signaturePathList) {
                            val signatureFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "/Signature/$signatureName")
                            if (signatureFile.exists()) {
                                signatureFile.delete()
                            }
                        }

                } else {
                    // Single delete: the file is removed off the main thread, then the list entry
                    // and views are updated on the UI thread, because the adapter reads the list
                    // during layout.
                    val prevImg =
                        File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "/Signature/${signaturePathList[position]}")
                    prevImg.delete()
                    runOnUiThread {
                        signaturePathList.removeAt(position)
                        signatureListAdapter.reload()
                        invalidateOptionsMenu()
                    }
                }
            }
            dialog.dismiss()
        }


    }
    private fun setupOnClick(){
        viewPdfBtn.setOnClickListener {
            // An empty list is stored as an empty string, matching the isNotEmpty check that
            // initData uses when reading it back.
            if (signaturePathList.isNotEmpty()) {
                val json = Gson().toJson(signaturePathList)
                transM.mTrans!!.signature = json
            }else{
                transM.mTrans!!.signature = ""
            }

            // Persists the signature field to the temp_trans row with this transaction's id, then
            // returns the transaction to the caller as a Serializable extra.
            val values = ContentValues()
            values.put("signature", transM.mTrans!!.signature)
            db.updateTableRow("temp_trans", values, "id = ?", transM.mTrans!!.id.toString())

            val intent = Intent()
            intent.putExtra("trans", transM.mTrans as Serializable?)
            setResult(RESULT_OK, intent)
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        }
    }



    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.signature_list_menu, menu)
        val itemAdd = menu.findItem(R.id.action_sign_add)

        // Hide the add action once the format's signature limit is reached
        if (pdfSignatureFormat == 0) {
            if (signaturePathList.size >= 2) {
                itemAdd.isVisible = false
            }
        } else {
            if (signaturePathList.size >= 3) {
                itemAdd.isVisible = false
            }
        }
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.action_sign_add -> {
                isEdit = false
                val intent = Intent(this, SignatureActivity::class.java)
                intent.putExtra("pdfSignatureFormat", pdfSignatureFormat)
                // seq is the index the new signature will take, equal to the current size (1 when
                // one exists); the edit path passes the replaced index instead.
                intent.putExtra("seq", signaturePathList.size)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivityForResult(intent, END_SIGNATURE_REQUEST)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Leaving by back or up does not write the list to the transaction or database; only
        // viewPdfBtn does.
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }





    /**
     * Caches the row's image, label and edit button so binding does not repeat the lookups.
     */
    class DataViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var signImgView: ImageView = vm.findViewById(R.id.signImgView)
        var signTxtView: TextView = vm.findViewById(R.id.signTxtView)
        var editBtn: ImageButton = vm.findViewById(R.id.editBtn)
    }

    inner class SignatureListAdapter: RecyclerView.Adapter<DataViewHolder>() {



        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_signature_row, parent, false)
            return DataViewHolder(v)
        }

        override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
            val signature = signaturePathList[position]



            // Labels are 1-based, so position 0 shows "Signature 1".
            holder.signTxtView.text = "Signature ${position+1}"

            // The image is loaded from the file built from the stored name and the external
            // Pictures/Signature folder.
            holder.signImgView.setImageURI(Uri.fromFile(File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "/Signature/$signature")))

            // A long press offers "Delete" and "Cancel"; only index 0 acts, and choosing Cancel
            // just closes the list dialog.
            holder.vm.setOnLongClickListener {
                val numbers: MutableList<CharSequence> = ArrayList()
                numbers.add("Delete")
                numbers.add("Cancel")
                val array = numbers.toTypedArray()

                val builder = AlertDialog.Builder(this@SignatureListActivity)
                builder.setTitle("Signature Delete")

                builder.setItems(array) { dialog, which ->
                    when(which){
                        0 -> {
                            AlertDialog.Builder(this@SignatureListActivity).apply {
                                setTitle("Delete Signature")
                                setMessage("Are you sure you want to delete this signature ?")
                                setCancelable(false)
                                // Confirming deletes the single entry at the position captured
                                // when this row was bound.
                                setPositiveButton(getString(R.string.txt_ok), { dialog, which ->
                                    deleteSign(false,position)
                                })
                                setNegativeButton("Cancel") { dialog, which ->
                                    dialog.cancel()
                                }
                            }.create().show()

                        }
                    }
                }
                builder.create().show()
                true
            }
            holder.editBtn.setOnClickListener {
                val message = String.format("Are you sure want to edit the signature?")
                AlertDialog.Builder(this@SignatureListActivity).apply {
                    setTitle("Edit Signature")
                    setMessage(message)
                    setCancelable(false)
                    setNegativeButton("Cancel") { dialog, which
                        ->
                    }
                    setPositiveButton(getString(R.string.txt_ok)) { dialog, which ->
                        positionReplace = holder.adapterPosition
                        isEdit = true
                        val intent = Intent(this@SignatureListActivity, SignatureActivity::class.java)
                        intent.putExtra("pdfSignatureFormat", pdfSignatureFormat)
                        intent.putExtra("seq", positionReplace)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivityForResult(
                            intent,
                            END_SIGNATURE_REQUEST
                        )
                    }
                }.create().show()
            }
        }

        /**
         * The row count tracks signaturePathList directly, so any list change must be followed by
         * reload().
         */
        override fun getItemCount(): Int {
            return signaturePathList.size
        }

        /**
         * Notifies a full data set change because list edits are not reported per item.
         */
        fun reload(){
            notifyDataSetChanged()
        }
        /**
         * Swaps the activity's list reference for the given one before refreshing, so later adds
         * and edits apply to the new list.
         */
        fun reload(newSignPathList:ArrayList<String>){
            signaturePathList = newSignPathList
            notifyDataSetChanged()
        }
    }
}
