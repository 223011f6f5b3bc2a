/*
 * Pairs a section's nullable header title with the SingleItemModel items under it.
 */
package com.galletix.thundersales.models

import java.util.ArrayList

class SectionDataModel {
    var headerTitle: String? = ""
    var allItemsInSection: ArrayList<SingleItemModel> = ArrayList()
}
