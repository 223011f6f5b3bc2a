package com.galletix.thundersales.utils.service

import com.dropbox.core.DbxException
import com.dropbox.core.v2.files.FileMetadata

/**
 * Carries either the uploaded file's metadata or the Dropbox exception that stopped the upload.
 */
sealed class DropboxUploadApiResponse {
    data class Success(val fileMetadata: FileMetadata) : DropboxUploadApiResponse()
    data class Failure(val exception: DbxException) : DropboxUploadApiResponse()
}
