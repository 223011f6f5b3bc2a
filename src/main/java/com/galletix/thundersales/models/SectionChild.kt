/*
 * A non-header row in a sectioned list; each setter fills a different subset of fields and leaves
 * the rest at their defaults.
 */
package com.galletix.thundersales.models

class SectionChild : ListOfSection {
    override val isHeader = false
    override var id = 0
    override var sectionId = 0
    override var name = ""
    override var udf = ""
    override var description = ""
    override var type = 0
    override var created_at = ""
    override var is_read = 0

    fun setChild(child: String, udf: String) {
        this.name = child
        this.udf = udf
    }

    /**
     * Fills every field except udf, for a notification entry with its date, type and read flag.
     */
    fun setNotifChild(id: Int, title: String, desc: String, date: String, type: Int, isRead: Int, sectionId: Int) {
        this.id = id
        this.name = title
        this.description = desc
        this.created_at = date
        this.type = type
        this.is_read = isRead
        this.sectionId = sectionId
    }

    fun setChildWithType(child: String, cId: Int, secId: Int) {
        this.id = cId
        this.name = child
        this.sectionId = secId
    }
}
