/*
 * Enqueues the backup upload from the IO dispatcher. enqueue returns at once, so the result
 * arrives later through UploadDbCallback.
 */
package com.galletix.thundersales.utils

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun uploadDbTask(
    client: OkHttpClient, request: Request, progressDialog: ProgressDialog,
    apiManager: APIManager
) = withContext(Dispatchers.IO) {
    client.newCall(request).enqueue(UploadDbCallback(progressDialog,apiManager))
}
