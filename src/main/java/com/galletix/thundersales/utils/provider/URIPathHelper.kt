/*
 * Resolves a picked Uri to a file path, trying three ways in order: the path of a file Uri, a path
 * under primary external storage built from a storage document id, then the DATA column from the
 * content resolver. It returns null when none of these gives a path.
 */
package com.galletix.thundersales.utils.provider

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

/** Turns a picked file's Uri into a file system path. */
class URIPathHelper {

    fun getPath(context: Context, uri: Uri): String? {
        if ("file".equals(uri.scheme, true)) return uri.path
        if (DocumentsContract.isDocumentUri(context, uri) && uri.authority == "com.android.externalstorage.documents") {
            // A document id such as "primary:Download/a.pdf" splits into the volume and the
            // relative path, which gives the storage root plus "/Download/a.pdf"; other volumes
            // fall through to the query.
            val split = DocumentsContract.getDocumentId(uri).split(":")
            if ("primary".equals(split[0], true)) return Environment.getExternalStorageDirectory().toString() + "/" + split.getOrElse(1) { "" }
        }
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            // index is -1 when the provider has no DATA column, and an empty cursor fails
            // moveToFirst; both end in null.
            if (cursor.moveToFirst() && index >= 0) return cursor.getString(index)
        }
        return null
    }
}
