/*
 * Gathers receipt printing options into one object: decimal places come from the company info in
 * the database, the temporary-receipt flag comes from the user settings held by SettingManager,
 * and every other option comes from SharedPreferences under the fixed key strings below. The
 * fields keep their initial values until getPrinterSetting is called. Those initial values equal
 * the fallbacks that method passes to getInt and getBoolean, so an unloaded instance looks the
 * same as one loaded from empty preferences.
 */
package com.galletix.thundersales.models

import android.content.Context
import android.content.SharedPreferences

import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.SettingManager

class PrinterSetting {
    /**
     * These strings must match the keys that the preferences were saved under; several differ from
     * their field names, such as "newPrinterType" for printerType.
     */
    val receiptPrinterTypeKey = "newPrinterType"
    val receiptPrintTypeKey = "printType"
    val receiptTypeKey = "receiptType"
    val receiptSizeKey = "receiptSizeType"
    val receiptTextSizeKey = "receiptTextSizeType"
    val receiptCompLogoSizeKey = "receiptCompLogoSizeType"
    val receiptShowItemCodeKey = "receiptShowItemCode"
    val receiptShowItemUomKey = "receiptShowItemUOM"
    val receiptShowItemRemark1Key = "receiptShowRmk1"
    val receiptShowItemRemark2Key = "receiptShowRmk2"
    val receiptShowBAddressKey = "receiptShowBAddress"
    val receiptShowDAddressKey = "receiptShowDAddress"
    val receiptShowCompLogoKey = "receiptShowCompLogo"
    val receiptShowCompAddKey = "receiptShowCompAdd"
    val receiptShowCompPhoneKey = "receiptShowCompPhone"
    val receiptShowCompFaxKey = "receiptShowCompFax"
    val receiptShowRemark2Key = "receiptShowRemark2"
    val receiptShowSignatureKey = "receiptShowSignature"
    val receiptShowPrintCountKey = "receiptShowPrintCount"
    val receiptShowPrintedOnKey = "receiptShowPrintedOn"
    val receiptShowDiscPatternKey = "receiptShowDiscPattern"
    val receiptShowPayCompLogoKey = "showPayReceiptCompLogo"
    val receiptShowPayPhoneKey = "showPayReceiptPhone"
    val receiptShowPayFaxKey = "showPayReceiptFax"
    val receiptShowPayCustAddKey = "showPayReceiptCustAdd"
    val receiptShowPayCustSignKey = "showPayReceiptCustSign"
    val receiptShowPayDtlHeaderKey = "showPayReceiptPayDtl"

    /**
     * Integer codes read from preferences, 0 when the key is absent; what each code means is
     * decided by the code that uses them.
     */
    var printerType: Int = 0
    var printType: Int = 0
    var receiptType: Int = 0
    var receiptSizeType: Int =0
    var receiptTextSizeType: Int = 0
    var receiptCompLogoSizeType: Int = 0
    /**
     * Set only from company info, so they stay 0 until a company row exists.
     */
    var qtyDigitDisplay = 0
    var priceDigitDisplay = 0
    var isShowItemCode = true
    var isShowItemUom = true
    var isShowItemRemark1 = true
    var isShowItemRemark2 = false
    var isShowBAddress = true
    var isShowDAddress = true
    var isShowCompLogo = true
    var isShowCompAdd = true
    var isShowCompPhone = true
    var isShowCompFax = true
    var isShowRemark2 = false
    var isShowSignature = true
    /**
     * Read from the "receiptShowPrintCount" key, not a key named after copies.
     */
    var isShowNoCopy = true
    var isShowPrintedDate = true
    var isShowDiscPattern = false
    var isShowPayTempReceipt = false
    var isShowPayCompLogo = false
    var isShowPayPhoneNum = true
    var isShowPayFaxNum = true
    var isShowPayCustAddress = true
    var isShowPayCustSignature = true
    var isShowPayDtlHeader = true

    /**
     * Overwrites every field from its source on each call, so calling it again picks up changed
     * preferences.
     */
    fun getPrinterSetting(ctx:Context, myPref:SharedPreferences)
    {
        val db = DatabaseManager.getInstance(ctx)
        var settingsManager = SettingManager.getInstance(ctx)

        val compInfo = db.getCompanyInfo()

        // If several company rows are returned, the loop leaves the last row's decimals; with no
        // rows the previous values stay.
        if (compInfo.count() > 0)
            for(info in compInfo)
            {
                qtyDigitDisplay = info.stock_decimal
                priceDigitDisplay = info.price_decimal
            }

        // Android's getInt and getBoolean throw ClassCastException if a key was stored with
        // another type.
        printerType = myPref.getInt(receiptPrinterTypeKey, 0)
        printType = myPref.getInt(receiptPrintTypeKey, 0)
        receiptType = myPref.getInt(receiptTypeKey, 0)
        receiptSizeType = myPref.getInt(receiptSizeKey, 0)
        receiptTextSizeType = myPref.getInt(receiptTextSizeKey, 0)
        receiptCompLogoSizeType = myPref.getInt(receiptCompLogoSizeKey, 0)
        isShowItemCode = myPref.getBoolean(receiptShowItemCodeKey, true)
        isShowItemUom = myPref.getBoolean(receiptShowItemUomKey, true)
        isShowItemRemark1  = myPref.getBoolean(receiptShowItemRemark1Key, true)
        isShowItemRemark2 = myPref.getBoolean(receiptShowItemRemark2Key, false)
        isShowBAddress = myPref.getBoolean(receiptShowBAddressKey, true)
        isShowDAddress = myPref.getBoolean(receiptShowDAddressKey, true)
        isShowCompLogo = myPref.getBoolean(receiptShowCompLogoKey, true)
        isShowCompAdd = myPref.getBoolean(receiptShowCompAddKey, true)
        isShowCompPhone = myPref.getBoolean(receiptShowCompPhoneKey, true)
        isShowCompFax = myPref.getBoolean(receiptShowCompFaxKey, true)
        isShowRemark2 = myPref.getBoolean(receiptShowRemark2Key, false)
        isShowSignature = myPref.getBoolean(receiptShowSignatureKey, true)
        isShowNoCopy = myPref.getBoolean(receiptShowPrintCountKey, true)
        isShowPrintedDate = myPref.getBoolean(receiptShowPrintedOnKey, true)
        isShowDiscPattern = myPref.getBoolean(receiptShowDiscPatternKey, false)
        // Copies the user setting at call time, so a later change there shows only after this
        // method runs again.
        isShowPayTempReceipt = settingsManager.userSetting.isShowTempReceipt
        isShowPayCompLogo = myPref.getBoolean(receiptShowPayCompLogoKey, false)
        isShowPayPhoneNum = myPref.getBoolean(receiptShowPayPhoneKey, true)
        isShowPayFaxNum = myPref.getBoolean(receiptShowPayFaxKey, true)
        isShowPayCustAddress = myPref.getBoolean(receiptShowPayCustAddKey, true)
        isShowPayCustSignature = myPref.getBoolean(receiptShowPayCustSignKey, true)
        isShowPayDtlHeader = myPref.getBoolean(receiptShowPayDtlHeaderKey, true)

    }
}
