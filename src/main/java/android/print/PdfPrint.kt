/*
 * Lays out the adapter's document with the attributes given at construction, then writes every
 * page into one file and reports the file's absolute path or a failure through CallbackPrint.
 * print opens the output only inside onLayoutFinished, so the write never starts before layout
 * ends. Each write callback closes the descriptor before it reports.
 */
package android.print

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File

/**
 * Writes what a PrintDocumentAdapter lays out into a PDF file. It sits in android.print because
 * the layout and write callbacks can only be made from this package.
 */
class PdfPrint(private val printAttributes: PrintAttributes) {

    interface CallbackPrint {
        fun success(path: String)

        fun onFailure()
    }

    fun print(printAdapter: PrintDocumentAdapter, path: File, fileName: String, callback: CallbackPrint) {
        printAdapter.onLayout(null, printAttributes, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                val file = File(path, fileName)
                // getOutputFile gives null when the folder, file or descriptor cannot be made; the
                // failure is reported at once and onWrite never runs.
                val output = getOutputFile(file) ?: return callback.onFailure()
                printAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), output, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<PageRange>) {
                        output.close()
                        // A write that finishes with no page ranges still counts as a failure.
                        if (pages.isNotEmpty()) callback.success(file.absolutePath) else callback.onFailure()
                    }

                    override fun onWriteFailed(error: CharSequence?) {
                        output.close()
                        Log.e("PdfPrint", "onWriteFailed: $error")
                        callback.onFailure()
                    }
                })
            }

            override fun onLayoutFailed(error: CharSequence?) {
                Log.e("PdfPrint", "onLayoutFailed: $error")
                callback.onFailure()
            }
        }, null)
    }

    private fun getOutputFile(file: File): ParcelFileDescriptor? {
        return try {
            file.parentFile?.mkdirs()
            file.createNewFile()
            // MODE_TRUNCATE empties an existing file, so a longer earlier PDF leaves no bytes
            // behind.
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_TRUNCATE)
        } catch (e: Exception) {
            Log.e("PdfPrint", "Failed to open ParcelFileDescriptor", e)
            null
        }
    }
}
