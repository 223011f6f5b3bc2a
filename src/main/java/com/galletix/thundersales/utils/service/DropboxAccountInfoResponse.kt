/*
 * Result of a Dropbox account lookup: Success carries the FullAccount and Failure the
 * DbxException, so callers can handle both cases with an exhaustive when.
 */
package com.galletix.thundersales.utils.service

import com.dropbox.core.DbxException
import com.dropbox.core.v2.users.FullAccount

sealed class DropboxAccountInfoResponse {
    data class Success(val accountInfo: FullAccount) : DropboxAccountInfoResponse()
    data class Failure(val exception: DbxException) : DropboxAccountInfoResponse()
}
