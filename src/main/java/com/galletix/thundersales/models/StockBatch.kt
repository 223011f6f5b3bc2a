/*
 * Holds one stock batch of a stock code, with maker and expiry dates, balance quantity and audit
 * fields. Serializable lets the whole object go through Java serialization.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class StockBatch : Serializable {
    var id: Int = 0
    var company_id: Int = 0
    var sync_count: Int = 0
    var batch_code: String = ""
    var description: String = ""
    var mfg_date: String = ""
    var exp_date: String = ""
    var stock_code: String = ""
    /**
     * Balance quantity of this batch, zero until set.
     */
    var bal_qty: Double =0.00
    var remark1: String = ""
    var remark2: String = ""
    var created_at: String = ""
    var created_by: String = ""
    var updated_at: String = ""
    var updated_by: String = ""
    var deleted_at: String = ""
    var deleted_by: String = ""
    var action_status: Int = 0
}
