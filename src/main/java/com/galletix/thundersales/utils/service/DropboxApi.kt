package com.galletix.thundersales.utils.service

import com.dropbox.core.DbxException
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.WriteMode
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The Dropbox calls of the Setting tab, on the user's stored credential. */
class DropboxApi(private val dbxClient: DbxClientV2) {

    /** Uploads the stream to the app folder's root as fileName, replacing a file of that name. */
    suspend fun uploadFile(fileName: String, inputStream: InputStream): DropboxUploadApiResponse = withContext(Dispatchers.IO) {
        try {
            DropboxUploadApiResponse.Success(
                dbxClient.files().uploadBuilder("/$fileName").withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream))
        } catch (e: DbxException) {
            DropboxUploadApiResponse.Failure(e)
        }
    }

    suspend fun revokeDropboxAuthorization() = withContext(Dispatchers.IO) {
        try {
            dbxClient.auth().tokenRevoke()
        } catch (e: DbxException) {
        }
    }
}
