package com.galletix.thundersales.models

/**
 * isHeader is always true, marking this as a header in a ListOfSection list. setHeader sets the
 * shown name.
 */
class SectionHeader : ListOfSection {
    override val isHeader = true
    override var id = 0
    override var sectionId = 0
    override var name = ""
    override var udf = ""
    override var description = ""
    override var type = 0
    override var created_at = ""
    override var is_read = 0

    fun setHeader(header: String) {
        this.name = header
    }
}
