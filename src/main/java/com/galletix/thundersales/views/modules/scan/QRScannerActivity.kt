package com.galletix.thundersales.views.modules.scan

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.galletix.thundersales.R
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * Reads one code with the camera. Started for a result, it hands the text back in the "result"
 * extra; started from Home ("Data Scanner"), it shows the text and scans again.
 */
class QRScannerActivity : AppCompatActivity() {

    private lateinit var barcodeView: DecoratedBarcodeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scanner)
        title = "Scanner"

        barcodeView = findViewById(R.id.barcodeView)
        barcodeView.decodeSingle { onScanned(it.text) }

        // The preview opens in onResume, which runs again once the user has answered.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 10000)
        }
    }

    override fun onResume() {
        super.onResume()
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }

    internal fun onScanned(text: String) {
        if (callingActivity != null) {
            setResult(RESULT_OK, Intent().putExtra("result", text))
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        } else {
            AlertDialog.Builder(this)
                .setTitle("Scan Result")
                .setMessage(text)
                .setPositiveButton(getString(R.string.txt_ok)) { _, _ -> barcodeView.decodeSingle { onScanned(it.text) } }
                .setCancelable(false)
                .show()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
