/*
 * Serializable record of one detail line whose title, text and time are all strings.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class SyncLogDtl : Serializable {
    var id = 0
    var sync_id = 0
    var title = ""
    var desc = ""
    var sync_time = ""

}
