package com.galletix.thundersales.models

/**
 * The last sync of one kind of data (mobile_sync_log). status 1 is done, 0 failed.
 */
class MobileSyncLog() {
    var id: Int = 0
    var name: String = ""
    var status: Int = 0
    var count: Int = 0
    var last_sync: String = ""
    var next_sync: String = ""

    constructor(id: Int, name: String) : this() {
        this.id = id
        this.name = name
    }
}
