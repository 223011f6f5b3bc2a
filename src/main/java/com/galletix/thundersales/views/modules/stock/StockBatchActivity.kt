package com.galletix.thundersales.views.modules.stock

/**
 * Key for the batch filter type; readers and writers must share this exact string.
 */
const val kAppPrefBatchFilterType = "appPrefBatchFilterType"
