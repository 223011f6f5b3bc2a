package com.galletix.thundersales.models

/**
 * An item of a home section (SectionDataModel): the home adapters take the items as plain text.
 */
typealias SingleItemModel = String
