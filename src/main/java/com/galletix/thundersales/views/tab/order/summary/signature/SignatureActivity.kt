/*
 * Captures a handwritten signature on a pad and saves it as an image through ImageManager. The
 * saved file name is returned to the caller. The intent's format and sequence values decide which
 * signature role appears in the title. Save and clear stay disabled until the pad reports a
 * stroke, and become disabled again when the pad is cleared.
 */
package com.galletix.thundersales.views.tab.order.summary.signature

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.github.gcacace.signaturepad.views.SignaturePad
import com.galletix.thundersales.R
import com.galletix.thundersales.utils.ImageManager
import com.galletix.thundersales.utils.TransManager

class SignatureActivity : AppCompatActivity() {

    /**
     * 0 selects the two-role titles (authorised, recipient); any other value selects the
     * three-role titles.
     */
    private var pdfSignatureFormat = 0
    private var seq = 0

    private lateinit var saveButton: Button
    private lateinit var clearButton: Button

    private lateinit var signaturePad: SignaturePad
    private lateinit var transM: TransManager
    private lateinit var im: ImageManager

    private var templete = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature)
        initObject()
        initData()
        setupTitle()
        setupView()
        setupOnClickListener()
    }

    fun initObject() {
        transM = TransManager.getInstance(this)
        im = ImageManager(this)
    }

    fun initData() {
        val intent = intent

        if (intent.hasExtra("pdfSignatureFormat")) {
            pdfSignatureFormat = intent.getIntExtra("pdfSignatureFormat", 0)
        }
        if (intent.hasExtra("seq")) {
            // The incoming sequence is offset by one, so an extra of 0 becomes 1. Without the
            // extra, seq stays 0.
            seq = intent.getIntExtra("seq", 0) + 1
        }
    }

    fun setupView() {
        signaturePad = findViewById(R.id.signaturePad)
        saveButton = findViewById(R.id.saveButton)
        clearButton = findViewById(R.id.clearButton)

        // Both buttons start disabled; only the pad's onSigned callback enables them.
        saveButton.isEnabled = false
        clearButton.isEnabled = false
    }

    private fun setupTitle() {
        // For example, format 0 with seq extra 1 gives seq 2 and "Recipient Signature". Format 0
        // with any seq other than 1 or 2 leaves the default activity title.
        if (pdfSignatureFormat == 0) {

            if (seq == 1) {
                title = "Authorised Signature"
            } else if (seq == 2) {
                title = "Recipient Signature"
            }
        } else {
            if (seq == 1) {
                title = "Authorised Signature"
            } else if (seq == 2) {
                title = "Verified By Signature"
            } else {
                title = "Agreed By Signature"
            }
        }
    }

    fun setupOnClickListener() {
        signaturePad.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {
            }

            override fun onSigned() {
                saveButton.isEnabled = true
                clearButton.isEnabled = true
            }

            override fun onClear() {
                saveButton.isEnabled = false
                clearButton.isEnabled = false
            }
        })

        saveButton.setOnClickListener {
            // Requires TransManager to hold a current transaction and throws if it is null. The
            // transaction's created_by value is passed to the image save.
            val mTrans = transM.mTrans!!
            // Save sign image
            val signImageName: String? = im.saveSignature(signaturePad, mTrans.created_by, "/Signature")
            // A null name means the save failed. The activity stays open with the signature
            // intact, so the user can try again.
            if (signImageName != null) {
                Toast.makeText(this, "Signature Saved", Toast.LENGTH_SHORT).show()

                //return data
                val intent = Intent()
                intent.putExtra("signName", signImageName)
                setResult(RESULT_OK, intent)
                finish()
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)

            } else {
                Toast.makeText(this, "Signature Fail Saved", Toast.LENGTH_SHORT).show()
            }

        }

        clearButton.setOnClickListener { signaturePad.clear() }
    }

    /**
     * Leaves without setting a result, so the caller receives RESULT_CANCELED and no signature
     * name.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
