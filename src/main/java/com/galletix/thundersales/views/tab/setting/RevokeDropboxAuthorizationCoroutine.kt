/*
 * Delegates Dropbox authorization revocation to the given DropboxApi, adding nothing else.
 */
package com.galletix.thundersales.views.tab.setting

import com.galletix.thundersales.utils.service.DropboxApi

internal suspend fun revokeDropboxAuthorizationCoroutine(dropboxApi: DropboxApi){
    dropboxApi.revokeDropboxAuthorization()
}
