/*
 * Holds the preferences key for the last selected aging tab.
 */
@file:JvmName("AgingCustActivityKt")

package com.galletix.thundersales.views.tab.report.aging

var agingCustTypeKey = "agingCustType"
