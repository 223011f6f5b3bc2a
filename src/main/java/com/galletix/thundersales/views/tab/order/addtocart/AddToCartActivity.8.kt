package com.galletix.thundersales.views.tab.order.addtocart

import android.app.AlertDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.toDigitsFloor
import com.galletix.thundersales.utils.extension.toTwoDigits
import com.galletix.thundersales.views.adapter.AddToCartAdapter
import com.galletix.thundersales.views.modules.scan.QRScannerActivity
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class AddToCartActivity : AppCompatActivity(), AddToCartAdapter.AdapterOnClick {
    private var mCartItemCount = 0
    private var textCartItemCount: TextView? = null
    private lateinit var transM: TransManager
    private lateinit var api: APIManager
    private lateinit var setM: SettingManager
    lateinit var db: DatabaseManager
    private lateinit var myPref: SharedPreferences
    var userHasSettingList = arrayListOf<UserHasSetting>()
    var isShowPackageHdr: Boolean = true
    private var isShowPackageDtl: Boolean = false

    /**
     * Setting 16 picks the check: "2" asks before a price below the minimum, "3" refuses it, and
     * any other value, or no setting ("1"), lets it through.
     */
    private fun checkMinPrice(unitPrice: Double, stockPrice: Double, discount: String, myCallback: (status: Boolean) -> Unit) {
        var mUnitPrice = unitPrice
        // The minimum is floored to the company's price decimals before comparing, so a unit price
        // equal to the rounded-down minimum still passes.
        val dfUnitPrice = stockPrice.toDigitsFloor(transM.mCompInfo.price_decimal)

        if(discount.isNotEmpty()) {
            // The discount is applied to a quantity of 1, so the per-unit price after discount is
            // what gets compared.
            mUnitPrice = transM.calculateItemDiscount(mUnitPrice, 1.0, discount)
        }

        var checkMinPrice = "1"
        for(setting in userHasSettingList) {
            if(setting.setting_id == 16) {
                checkMinPrice = setting.value;
                break;
            }
        }

        // A minimum of 0 or below never triggers the check.
        if(dfUnitPrice > mUnitPrice && dfUnitPrice > 0.0 && checkMinPrice == "2") {
            val msg: String?

            msg = if(setM.getUserSetting().isShowMinPrice) {
                String.format("System detected that the Unit Price (%s) is lower than Minimum Price (%s)! Do you still want to proceed?", mUnitPrice.toString(), dfUnitPrice.toString())
            } else {
                String.format("System detected that the Unit Price is lower than Minimum Price! Do you still want to proceed?")
            }

            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle("Reminder")
            alertDialog.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok") { _, _ ->
                    myCallback(true)
                }
                .setNegativeButton("Cancel") { dialog, _ ->
                    myCallback(false)
                    dialog.cancel()
                }
            alertDialog.create().show()
        } else if(dfUnitPrice > mUnitPrice && dfUnitPrice > 0.0 && checkMinPrice == "3") {
            val msg: String?

            msg = if(setM.getUserSetting().isShowMinPrice) {
                String.format("System does not allow the Unit Price (%s) to be lower than Minimum Price (%s)!", mUnitPrice.toString(), dfUnitPrice.toString())
            } else {
                String.format("System does not allow the Unit Price to be lower than Minimum Price!")
            }

            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle("Warning")
            alertDialog.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok") { _, _ ->
                    myCallback(false)
                }
            // In the blocking case the only button reports false, so the item is never accepted.
            alertDialog.create().show()
        } else {
            myCallback(true)
        }
    }

    // Dialog button handlers for the stock balance check
    private fun checkStkBalQtyCtrlLambda16(myCallback: (status: Boolean) -> Unit, dialog: DialogInterface, which: Int) {
        myCallback(true)
    }

    private fun checkStkBalQtyCtrlLambda17(myCallback: (status: Boolean) -> Unit, dialog: DialogInterface, which: Int) {
        myCallback(false)
        dialog.cancel()
    }

    private fun checkStkBalQtyCtrlLambda18(myCallback: (status: Boolean) -> Unit, dialog: DialogInterface, which: Int) {
        myCallback(true)
    }

    private fun checkStkBalQtyCtrlLambda19(myCallback: (status: Boolean) -> Unit, dialog: DialogInterface, which: Int) {
        myCallback(false)
        dialog.cancel()
    }

    /**
     * True only if a setting with this id has exactly this value.
     */
    private fun checkSettingOnly(key: Int, value: String): Boolean {
        for(setting in userHasSettingList) {
            if(setting.setting_id == key && setting.value == value) {
                return true
            }
        }

        return false
    }

    /**
     * First match wins; an absent setting gives an empty string.
     */
    private fun getSettingValue(key: Int): String {
        for(setting in userHasSettingList) {
            if(setting.setting_id == key) {
                return setting.value
            }
        }

        return ""
    }

    @Throws(ParseException::class)
    private fun syncStock() {
        val nextSyncLogTime = myPref.getLong("nextSyncLogTime", 0)
        val currentTs = MyUtils.getTimeStamp()

        // The sync log is fetched at most once a minute; the next allowed time is stored for later
        // calls.
        if(currentTs >= nextSyncLogTime) {
            api.getSyncLogFromAPI()
            val one_minute_later = MyUtils.getTimeStamp(1)

            val editor = getSharedPreferences("MyPref", 0).edit()
            editor.putLong("nextSyncLogTime", one_minute_later)
            editor.apply()
        }

        val syncLogList = db.getSyncLog(1, 10)
        var datetime = ""

        // Only the first returned log's finished_at is used.
        for(syncLog in syncLogList) {
            datetime = syncLog.finished_at

            break;
        }

        // An empty datetime, when no log is stored, makes either parse throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val formatterNow = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            val dateTimeNow = LocalDateTime.parse("2022-04-01 10:19:49", formatterNow)
            val myDateTime = LocalDateTime.parse(datetime, formatterNow)

            // The stock API is called only when the latest sync finished after the fixed reference
            // time.
            if (myDateTime.isAfter(dateTimeNow)) {
                api.callAndWaitStockAPI()
            }
        } else {
            val formatterNow = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            val dateTimeNow = formatterNow.parse("2022-04-01 10:19:49")
            val myDateTime = formatterNow.parse(datetime)

            if (myDateTime.after(dateTimeNow)) {
                api.callAndWaitStockAPI()
            }
        }
    }

    private fun deductSoldQty(transDetails: ArrayList<TransDtl>) {
        for(transDetail in transDetails) {
            // New sold_qty is the stored value minus this line's quantity, e.g. 5 - 2 = 3; each
            // detail row deducts again, even for a repeated stock and uom.
            val balQty = db.getDoubleFromTable(
                "sold_qty", "stock_location_qty",
                "WHERE stock_code = ? AND company_id = ? AND location = ? AND uom = ?",
                true, arrayOf(transDetail.stock_code, transM.mTrans!!.company_id.toString(), transM.mTrans!!.location, transDetail.uom)
            ) - transDetail.quantity

            val values = ContentValues().apply {
                put("sold_qty", balQty)
            }
            db.updateTableRow("stock_location_qty", values,
                "company_id = ? AND stock_code = ? AND location = ? AND uom = ?",
                arrayOf(transM.mTrans!!.company_id.toString(), transDetail.stock_code, transDetail.location, transDetail.uom)
            )
        }
    }

    fun calculateTransHdrAndDtl(dtl: TransDtl, idx: Int) {
        // The detail must be stored before calculateTrans, which totals the whole detail list.
        transM.mTransDtlList[idx] = calculateTransDetail(dtl)
        db.updateTransDtlAmount(transM.mTransDtlList[idx])
        calculateTrans()
    }

    internal fun calculateTrans() {
        var tmpTrans = transM.mTrans!!
        tmpTrans = transM.calculateTransTotal(tmpTrans, transM.mTransDtlList)

        transM.mTrans = tmpTrans
        db.updateTransAmount(transM.mTrans!!)
        // Runs after the totals are saved so the pay amount follows the new total.
        transM.checkAndUpdatePayAmount()
    }

    private fun calculateTransDetail(transDtl: TransDtl): TransDtl {
        var tmpTransDtl = transM.calculateSubTotal(transDtl)
        tmpTransDtl.tax_amt = transM.calculateTaxAmt(tmpTransDtl.sub_total, tmpTransDtl.tax_rate, tmpTransDtl.is_tax_inclusive)

        // For tax-inclusive lines sub_total held the tax, so it is split out: with 106.00 and tax
        // 6.00, sub_total becomes 100.00 and tax_inc_amt 106.00.
        if(tmpTransDtl.is_tax_inclusive == 1) {
            tmpTransDtl.sub_total = (tmpTransDtl.sub_total - tmpTransDtl.tax_amt).toTwoDigits()
        }

        tmpTransDtl.tax_inc_amt = (tmpTransDtl.sub_total + tmpTransDtl.tax_amt).toTwoDigits()
        return tmpTransDtl
    }

    fun updateCartBadge() {
        // With only headers shown, rows with is_parent "F" are not counted; with only details,
        // rows with "T"; with neither, type 4 rows; with both, all rows.
        mCartItemCount = when {
            isShowPackageHdr && !isShowPackageDtl -> transM.mTransDtlList.filter { transDtl -> transDtl.is_parent != "F" }.size
            isShowPackageHdr.not() && isShowPackageDtl -> transM.mTransDtlList.filter { transDtl -> transDtl.is_parent != "T" }.size
            isShowPackageHdr.not() && isShowPackageDtl.not() -> transM.mTransDtlList.filter { transDtl -> transDtl.type != 4 }.size
            else -> transM.mTransDtlList.size
        }

        setupBadge()
    }

    private fun setupBadge() {
        // The badge view may not exist yet; the count is then kept until it does.
        if (textCartItemCount != null) {
            // A zero count hides the badge instead of showing "0".
            if (mCartItemCount == 0) {
                if (textCartItemCount!!.visibility != View.GONE) {
                    textCartItemCount!!.visibility = View.GONE
                }
            } else {
                textCartItemCount!!.text = mCartItemCount.toString()
                if (textCartItemCount!!.visibility != View.VISIBLE) {
                    textCartItemCount!!.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun presentScanner() {
        if(checkPermission()) {
            val intent = Intent(this, QRScannerActivity::class.java)
            // SINGLE_TOP stops a second scanner opening over one already on top.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // 10030 is the request code the scan result returns with.
            startActivityForResult(intent, 10030)
        }
    }
}
