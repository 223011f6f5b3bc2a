/*
 * Exports a WebView to PDF and opens a PDF file in an external viewer, with both steps gated on
 * runtime storage or media permissions. When a permission is missing, it requests them with code
 * 101 and returns right away, so the caller must retry after the user answers. Once permitted,
 * createWebPdfJob builds A4 print attributes, passes the WebView's print adapter to PdfPrint, and
 * relays PdfPrint's result to the caller's Callback. openPdfFile runs the same check, then opens
 * the file through a FileProvider content URI. The object keeps no state between calls.
 */
package android.print

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.io.File
import q.rorbin.badgeview.R

object PdfView {

    /**
     * success receives the path reported by PdfPrint, while failure is called both for a missing
     * permission and for a failed print.
     */
    interface Callback {
        fun success(path: String)

        fun failure()
    }

    /**
     * Passed to requestPermissions, so the Activity's onRequestPermissionsResult can tell these
     * requests apart by this code.
     */
    private const val REQUEST_CODE = 101

    fun createWebPdfJob(
        activity: Activity,
        webView: WebView,
        directory: File,
        fileName: String,
        callback: Callback
    ) {
        // On API 33 and above, both READ_MEDIA_IMAGES and READ_MEDIA_VIDEO must be granted. If
        // either is missing, the request is shown and failure fires at once, without waiting for
        // the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(
                    Manifest.permission.READ_MEDIA_VIDEO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                activity.requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO
                    ),
                    REQUEST_CODE
                )
                Log.e("dev", "activity.checkSelfPermission failed - createWebPdfJob")
                callback.failure()
                return
            }
        } else {
           // Below API 23 permissions are granted at install time, so this check only runs on API
           // levels 23 to 32.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                activity.requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_CODE
                )
                Log.e("dev", "activity.checkSelfPermission failed - createWebPdfJob")
                callback.failure()
                return
            }
        }
        // The job name is the app name followed by " Document".
        val jobName: String = activity.getString(R.string.app_name) + " Document"
        // A4 page attributes for the generated PDF
        val printAttributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 612, 792))
            .setMinMargins(PrintAttributes.Margins(10,10,10,10))
            .build()
        Log.e("dev", "create PrintAttributes - createWebPdfJob")
        // The result is delivered through the anonymous CallbackPrint, which forwards to the
        // caller's Callback. Nothing is returned from this method.
        PdfPrint(printAttributes).print(
            webView.createPrintDocumentAdapter(jobName),
            directory,
            fileName,
            object : PdfPrint.CallbackPrint {
                override fun success(path: String) {
                    Log.e("dev", "pdfPrint.print success - 1")
                    callback.success(path)
                }

                override fun onFailure() {
                    Log.e("dev", "pdfPrint.print failed - 1")
                    callback.failure()
                }
            })
    }

    fun openPdfFile(
        activity: Activity,
        path : String
    ){
        // This is the same permission gate as in createWebPdfJob, but a denial is only logged,
        // because there is no callback to report it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(
                    Manifest.permission.READ_MEDIA_VIDEO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                activity.requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO
                    ),
                    REQUEST_CODE
                )
                Log.e("dev", "activity.checkSelfPermission failed - openPdfFile")
                return
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                activity.requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_CODE
                )
                Log.e("dev", "activity.checkSelfPermission failed - openPdfFile")
                return
            }
        }
        fileChooser(activity, path)
    }

    /**
     * A missing file or a device with no app that handles application/pdf is only logged. The
     * caller is never told.
     */
    private fun fileChooser(activity: Activity, filePath: String) {
        val pdfFile = File(filePath)
        if (pdfFile.exists()) {
            // The authority must match a FileProvider declared in the manifest, and the file must
            // lie under one of that provider's configured paths. Otherwise getUriForFile throws
            // IllegalArgumentException, which is not caught here.
            val uri = FileProvider.getUriForFile(
                activity,
                "com.galletix.thundersales",
                pdfFile
            )
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/pdf")
            // The read grant lets the viewer open the content URI. NO_HISTORY keeps the viewer
            // activity off the back stack once the user leaves it.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NO_HISTORY
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                Log.e("dev", "error: ${e.message}")
            }
        } else {
            Log.e("dev", "pdfFile no exist - file chooser")
        }
    }
}
