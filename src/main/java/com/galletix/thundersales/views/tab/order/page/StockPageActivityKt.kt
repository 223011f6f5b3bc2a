/*
 * Preference key under which StockPageActivity saves its listing mode.
 */
@file:JvmName("StockPageActivityKt")

package com.galletix.thundersales.views.tab.order.page

const val kAppPrefPageFilterType = "appPrefPageFilterType"
