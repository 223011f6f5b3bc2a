/*
 * Read-only contract where implementers supply every property, the string ones nullable, plus an
 * isHeader flag.
 */
package com.galletix.thundersales.models

interface ListOfSection {
    val id: Int
    val is_read: Int
    val name: String?
    val description: String?
    val created_at: String?
    val type: Int
    val udf: String?
    val sectionId: Int
    val isHeader: Boolean
}
