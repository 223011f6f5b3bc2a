/*
 * Captures one photo of a stock with the device camera app, previews it, and uploads it by file
 * name through APIManager. The file is fixed once in onCreate and reused by the capture button,
 * the preview in onActivityResult and upload, so all three act on the same file. Its name is kept
 * across recreation through the saved state. The upload does its network call on the IO
 * dispatcher, then returns to the main thread to close the dialog and either finish with the stock
 * or show a failure toast.
 */
package com.galletix.thundersales.views.modules.stock

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.extension.showShortToast
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Takes a picture of the stock in the "stock" extra and uploads it; a picture the server took
 * closes the screen with RESULT_OK.
 */
class StockImgUploadActivity : AppCompatActivity() {

    private lateinit var stk: Stock
    private lateinit var imgFile: File
    private lateinit var stkImgView: ImageView
    private var uploadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_img_upload)
        stk = intent.getSerializableExtra("stock") as Stock
        title = stk.stock_code
        // The picture is named after the stock so the server can tell which stock it shows.
        imgFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), savedInstanceState?.getString("imgName") ?: "${stk.stock_code}_${System.currentTimeMillis()}.jpg")
        stkImgView = findViewById(R.id.stkImgView)

        findViewById<Button>(R.id.takePhotoBtn).setOnClickListener {
            // The authority string has to match a FileProvider declared for the app, or
            // getUriForFile throws instead of giving a URI.
            val uri = FileProvider.getUriForFile(this, "com.galletix.thundersales", imgFile)
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                // This lets the camera app write through the content URI into the file that
                // imgFile names.
                flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            }.also { startActivityForResult(it, 10000) }
        }
        findViewById<Button>(R.id.uploadBtn).setOnClickListener { upload() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the name is saved; onCreate prefers it over a fresh stock-code-and-milliseconds
        // name, so a photo taken before recreation is still found, previewed and uploaded.
        outState.putString("imgName", imgFile.name)
    }

    override fun onDestroy() {
        uploadJob?.cancel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The isFile check skips the preview when the camera reports success but wrote no file.
        // NO_CACHE makes Picasso read the file again, since a retake keeps the same path.
        if (requestCode == 10000 && resultCode == Activity.RESULT_OK && imgFile.isFile) {
            Picasso.get().load(imgFile).memoryPolicy(MemoryPolicy.NO_CACHE).into(stkImgView)
        }
    }

    private fun upload() {
        // Upload needs the file on disk, so tapping upload before any capture only shows the
        // toast.
        if (!imgFile.isFile) {
            showShortToast("Take a picture first")
            return
        }
        val pd = MyUtils.showLoading(this, "Uploading....")
        // The job is kept so onDestroy can cancel it. A job cancelled during the IO call does not
        // go on to dismiss, finish or toast, because withContext checks for cancellation when it
        // returns.
        uploadJob = GlobalScope.launch(Dispatchers.Main) {
            val count = withContext(Dispatchers.IO) {
                // The list holds one bare file name with the "Stock" tag; the returned count is
                // compared with zero below.
                APIManager(this@StockImgUploadActivity).uploadImage(arrayListOf(imgFile.name), "Stock")
            }
            pd.dismiss()
            if (count > 0) {
                // The caller gets back the same stock that came in through the "stock" extra.
                setResult(Activity.RESULT_OK, Intent().putExtra("stock", stk))
                finish()
            } else {
                showShortToast("Upload failed")
            }
        }
    }
}
