/*
 * Posts a logout through the fragment's api and returns its Boolean result.
 */
package com.galletix.thundersales.views.tab.setting

fun SettingFragment.logoutResultCoroutine() : Boolean{
     return api.postLogoutAPI()
}
