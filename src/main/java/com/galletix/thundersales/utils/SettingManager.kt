/*
 * Loads the user's setting rows from the database and maps them onto typed flags in a shared
 * UserSetting, then answers setting queries and runs stock-quantity and signature checks.
 * getInstance builds one instance, and its constructor at once calls getUserSettingList to fetch
 * the rows, reset userSetting and map each known setting_id onto a field. The check methods read
 * the raw rows. checkStkBalQtyCtrl, checkSignatureSetting and the isEncode methods read the mapped
 * userSetting, so they reflect the rows only as of the last reload.
 */
package com.galletix.thundersales.utils

import android.app.AlertDialog
import android.content.Context

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.models.UserSetting
import com.galletix.thundersales.views.tab.setting.configuration.pdfSignField

class SettingManager(ctx: Context) {

    /**
     * Read only while rows are being mapped, by setting 72, so assigning it has no effect until
     * getUserSettingList runs again.
     */
    var transType = 0
    private var db : DatabaseManager = DatabaseManager.getInstance(ctx)
    var userSetting : UserSetting = UserSetting()
    var userHasSettingList : ArrayList<UserHasSetting> = arrayListOf()

    init {
        getUserSettingList()
    }

    /**
     * Rebuilds everything from the database in order: fetch, reset userSetting, then re-map. Call
     * it after changing transType or the stored settings.
     */
    fun getUserSettingList() {
        userHasSettingList = db.getUserHasSetting()
        userSetting.resetSetting()
        setUserSetting()
    }

    /**
     * Rows are applied in list order and unknown ids are ignored. A flag compared with != "F"
     * turns on for any value except "F", including empty. One compared with == "T" turns on only
     * for exactly "T". Setting 60 is the reverse and is true only for "F".
     */
    private fun setUserSetting() {
        for (userHasSetting in userHasSettingList) {
            when(userHasSetting.setting_id) {
                6 -> userSetting.isEditPrice = userHasSetting.value != "F"
                13 -> userSetting.isViewRemark = userHasSetting.value != "F"
                14 -> userSetting.isShowItemCost = userHasSetting.value == "T"
                15 -> userSetting.isViewRemark2 = userHasSetting.value != "F"
                21 -> userSetting.isShowBalQty = userHasSetting.value != "F"
                22 -> userSetting.isUploadStockImage = userHasSetting.value == "T"
                35 -> userSetting.isEditLocation = userHasSetting.value == "T"
                38 -> userSetting.stkBalQtyCtrl = userHasSetting.value
                45 -> userSetting.isEditOrderDate = userHasSetting.value == "T"
                48 -> userSetting.isEditDeliveryDate = userHasSetting.value == "T"
                51 -> userSetting.isShowWaterMark = userHasSetting.value == "T"
                52 -> userSetting.isViewLocationQty = userHasSetting.value == "T"
                53 -> userSetting.isEditOrderTerm = userHasSetting.value == "T"
                54 -> userSetting.isShowTempReceipt = userHasSetting.value == "T"
                55 -> userSetting.isEditDesc3 = userHasSetting.value == "T"
                58 -> userSetting.isShowCNInPay = userHasSetting.value == "T"
                60 -> userSetting.editPackageItemDisc = userHasSetting.value == "F"
                61 -> userSetting.isEditBillingAddress = userHasSetting.value == "T"
                62 -> userSetting.isEditDeliveryAddress = userHasSetting.value != "F"
                63 -> userSetting.isEditPackageItemQty = userHasSetting.value == "T"
                64 -> userSetting.stkPackageBalQtyCtrl = userHasSetting.value
                // An empty or non-numeric value leaves the field as it was, because toIntOrNull
                // yields null and the also block is skipped.
                65 -> if (userHasSetting.value.isNotEmpty()) {
                    userHasSetting.value.toIntOrNull()?.also {
                        userSetting.stkLocationQtyJobPeriod = it
                    }
                }
                66 -> userSetting.isShowMinPrice = userHasSetting.value != "F"
                68 -> {
                    userSetting.isEncodePrice = userHasSetting.value == "T"
                    if (userSetting.isEncodePrice) {
                        userSetting.priceEncoding = db.getPriceEncoding()!!
                        userSetting.priceEncoding.getColEnc()
                        userSetting.priceEncoding.getEncList()
                    }
                }
                69 -> userSetting.isAllowSign = userHasSetting.value == "T"
                70 -> userSetting.isAllowClaim = userHasSetting.value == "T"
                71 -> userSetting.isVanSalesModule = userHasSetting.value == "T"
                72 -> {
                    userSetting.disableBalQtyControl = userHasSetting.value
                    // The value is a comma-separated list of transaction types. If any entry
                    // equals transType as text, both balance-quantity controls are forced to "0":
                    // value "11,12" with transType 12 sets both to "0". The override lasts only if
                    // no row with id 38 or 64 comes later in the list, since that row would
                    // overwrite it.
                    if (userSetting.disableBalQtyControl.isNotEmpty()) {
                        val allowTrans : Array<String> = userSetting.disableBalQtyControl.split(",").toTypedArray()
                        for (at in allowTrans) {
                            if (at == transType.toString()) {
                                userSetting.stkBalQtyCtrl = "0"
                                userSetting.stkPackageBalQtyCtrl = "0"
                                break
                            }
                        }
                    }
                }
                73 -> userSetting.isDeductQty = userHasSetting.value == "T"
                75 -> if (userHasSetting.value.isNotEmpty()) {
                    userHasSetting.value.toIntOrNull()?.also {
                        userSetting.applyPriceTagToItemType = it
                    }
                }
                76 -> userSetting.isShowCheckin = userHasSetting.value == "T"
                77 -> userSetting.isEditProject = userHasSetting.value == "T"
                100 -> if (userHasSetting.value.isNotEmpty()) {
                    userHasSetting.value.toIntOrNull()?.also {
                        userSetting.syncStockInfoPeriod = it
                    }
                }
            }
        }
    }

    /**
     * Returns true when any row with the id has exactly that value, so with duplicate ids a later
     * matching row still counts. Returns false when no row matches.
     */
    fun checkSettingWithValue(id : Int, value: String) : Boolean {
        for (setting in userHasSettingList) {
            if (setting.setting_id == id && setting.value == value) {
                return true
            }
        }
        return false
    }

    /**
     * Same scan fixed to "T". A missing id gives false, so an absent setting is treated like one
     * that is not "T".
     */
    fun checkSettingWithT(id : Int) : Boolean {
        for (setting in userHasSettingList) {
            if (setting.setting_id == id && setting.value == "T") {
                return true
            }
        }
        return false
    }

    /**
     * Same scan fixed to "F". A missing id also gives false here, so this is not the negation of
     * checkSettingWithT.
     */
    fun checkSettingWithF(id : Int) : Boolean {
        for (setting in userHasSettingList) {
            if (setting.setting_id == id && setting.value == "F") {
                return true
            }
        }
        return false
    }

    /**
     * Returns the value of the first row with the id, or "" when there is none, so an absent
     * setting and an empty value look the same.
     */
    fun getSettingValue(id : Int): String {
        for (setting in userHasSettingList) {
            if (setting.setting_id == id) {
                return setting.value
            }
        }
        return ""
    }

    /**
     * Reports through myCallback whether the quantity may go ahead, based on stkBalQtyCtrl: "1"
     * warns and lets the user choose, "2" blocks, and anything else allows. Only a quantity
     * strictly above stk.bal_qty triggers a check: with bal_qty 5, ordering 5 passes and 6 does
     * not.
     */
    fun checkStkBalQtyCtrl(ctx : Context, stk: Stock, orderQty : Double, myCallback: (Boolean) -> Unit) {
        if (userSetting.stkBalQtyCtrl == "1") {
            if (orderQty > stk.bal_qty) {
                // The callback runs later, when a button is pressed. The dialog is not cancelable,
                // so the user must use one of the two buttons.
                val builder = AlertDialog.Builder(ctx)
                builder.setTitle(ctx.getString(R.string.title_item_bal_qty_alert))
                builder.setMessage(ctx.getString(R.string.desc_item_bal_qty_alert)).setCancelable(false)
                    .setPositiveButton(ctx.getString(R.string.txt_ok)) { _, _ ->
                        myCallback(true)
                    }
                    .setNegativeButton("Cancel") { dialog, _ ->
                        myCallback(false)
                        dialog.cancel()
                    }
                val dialog = builder.create()
                dialog.show()
            }
            else {
                myCallback(true)
            }
        }
        else if (userSetting.stkBalQtyCtrl == "2") {
            if (orderQty > stk.bal_qty) {
                val titleText = ctx.getString(R.string.title_item_bal_qty_block)
                val descText = ctx.getString(R.string.desc_item_bal_qty_block)
                // The callback fires with false at once, while the dialog is still on screen.
                MyUtils.showDialog(ctx, titleText, descText)
                myCallback(false)
            }
            else {
                myCallback(true)
            }
        }
        else {
            myCallback(true)
        }
    }

    /**
     * Signing applies only when isAllowSign is on and transType appears in the comma-separated
     * list stored under pdfSignField in "MyPref". With nothing stored, the list is just 11.
     * Example: stored "1,11" with transType 1 returns true if isAllowSign is set.
     */
    fun checkSignatureSetting(ctx : Context, transType: Int): Boolean {
        val prefs = ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val signSettings = prefs.getString(pdfSignField, "")!!
        var signTrans = arrayListOf<Int>()
        if (signSettings.isNotEmpty()) {
            signTrans = signSettings.split(",").map { it.toInt() }.toCollection(ArrayList())
        }
        else {
            signTrans.add(11)
        }
        return userSetting.isAllowSign && signTrans.contains(transType)
    }

    /**
     * isEncodeAll turns on every column check in these methods; otherwise each method reads only
     * its own column flag.
     */
    fun isEncodeMinPrice() : Boolean {
        return userSetting.priceEncoding.price_column_encode.isEncodeAll
                || userSetting.priceEncoding.price_column_encode.isEncodeMinPrice
    }

    fun isEncodeMaxPrice() : Boolean {
        return userSetting.priceEncoding.price_column_encode.isEncodeAll
                || userSetting.priceEncoding.price_column_encode.isEncodeMaxPrice
    }

    fun isEncodeRefPrice() : Boolean {
        return userSetting.priceEncoding.price_column_encode.isEncodeAll
                || userSetting.priceEncoding.price_column_encode.isEncodeRefPrice
    }

    fun isEncodeLastPrice() : Boolean {
        return userSetting.priceEncoding.price_column_encode.isEncodeAll
                || userSetting.priceEncoding.price_column_encode.isEncodeLastPrice
    }

    fun isEncodeRefCost() : Boolean {
        return userSetting.priceEncoding.price_column_encode.isEncodeAll
                || userSetting.priceEncoding.price_column_encode.isEncodeRefCost
    }

    companion object {
        @Volatile
        private var instance: SettingManager? = null
        /**
         * Synchronized so that concurrent first calls create only one instance. ctx is used only
         * on that first call and is ignored afterwards.
         */
        @Synchronized
        fun getInstance(ctx: Context) = instance ?: SettingManager(ctx).also { instance = it }
    }
}
