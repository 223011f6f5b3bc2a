/*
 * Reads the api's stock-image flag anew on every property access.
 */
package com.galletix.thundersales.views.tab.setting

@get:JvmName("getFetchStockImages")
val SettingFragment.fetchStockImages: Boolean
    get() {
        return api.getStkImgFromAPI()
    }
