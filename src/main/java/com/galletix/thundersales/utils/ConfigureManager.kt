/*
 * Reads the user's display, search, PDF, currency and printer options from the private
 * SharedPreferences file "MyPref" into three in-memory model objects at construction, and offers
 * helpers that write single keys back to the same file. Loading happens once, in init. The save
 * helpers change only the stored file, not userPref, configure or printerSetting, so a caller that
 * saves a value must also set the matching field, or build a new ConfigureManager, to see it. Each
 * read supplies the default used when the key was never saved.
 */
package com.galletix.thundersales.utils

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import com.galletix.thundersales.models.Configure
import com.galletix.thundersales.models.PrinterSetting
import com.galletix.thundersales.models.UserPreference
import com.galletix.thundersales.views.tab.setting.configuration.currencyKey
import com.galletix.thundersales.views.tab.setting.configuration.pdfDesc1ToStockCode
import com.galletix.thundersales.views.tab.setting.configuration.pdfSetSOTitleKey
import com.galletix.thundersales.views.tab.setting.configuration.pdfShowBarcode
import com.galletix.thundersales.views.tab.setting.configuration.pdfShowDescription2Key
import com.galletix.thundersales.views.tab.setting.configuration.pdfShowItemCodeKey
import com.galletix.thundersales.views.tab.setting.configuration.pdfShowItemCostKey
import com.galletix.thundersales.views.tab.setting.configuration.pdfShowItemImgKey
import com.galletix.thundersales.views.tab.setting.configuration.pdfShowPrice
import com.galletix.thundersales.views.tab.setting.configuration.pdfShowRemark1Key
import com.galletix.thundersales.views.tab.setting.configuration.saveNotifLogkey
import com.galletix.thundersales.views.tab.setting.configuration.searchAutoOpenScannerKey
import com.galletix.thundersales.views.tab.setting.configuration.searchItemCodeKey
import com.galletix.thundersales.views.tab.setting.configuration.showCostKey
import com.galletix.thundersales.views.tab.setting.configuration.showDesc2Key
import com.galletix.thundersales.views.tab.setting.configuration.showPackageDtlKey
import com.galletix.thundersales.views.tab.setting.configuration.showPackageHdrKey
import com.galletix.thundersales.views.tab.setting.configuration.showRemark1Key
import com.galletix.thundersales.views.tab.setting.configuration.showRemark2Key
import com.galletix.thundersales.views.tab.setting.configuration.showSalesAmountKey
import com.galletix.thundersales.views.tab.setting.configuration.showSoldQtyKey
import com.galletix.thundersales.views.tab.setting.configuration.showTransRemarkKey
import com.galletix.thundersales.views.tab.setting.configuration.showTransSentStatusScreenKey
import com.galletix.thundersales.views.tab.setting.configuration.soldQtyFilter

class ConfigureManager(private  val ctx: Context) {

    //load user options
    var userPref: UserPreference = UserPreference()
    var configure: Configure  = Configure()
    /**
     * Assigned in loadSharedPref, called from init, so it is set before any other member can use
     * it. The save helpers fetch the file again instead of using it.
     */
    private lateinit var myPref: SharedPreferences
    var printerSetting: PrinterSetting = PrinterSetting()

    init {
        loadSharedPref()
    }

    private fun loadSharedPref(){
        myPref = ctx.getSharedPreferences("MyPref", MODE_PRIVATE)
        // A key that was never written returns the "" default, so the !! does not fire for a
        // missing key and the URL is simply empty.
        userPref.imgPathURL = myPref.getString("imageURL", "")!!
        userPref.stkPageImgURL = myPref.getString("stkPageImgUrl", "")!!
        // Int options default to 1. getInt throws ClassCastException if the same key was stored
        // with another type, so these keys must only be saved through saveIntIntoPref.
        userPref.sortingType = myPref.getInt("sortingType",1)
        userPref.layoutType = myPref.getInt("layoutType",1)
        userPref.stkPageLayout = myPref.getInt("stkPageLayout",1)
        // Defaults differ per option. Sales amount, sent-status screen, remarks and package header
        // show by default (true), while cost, sold quantity and description 2 stay hidden (false).
        configure.isShowDashSalesAmt = myPref.getBoolean(showSalesAmountKey, true)
        configure.isShowTransRemark = myPref.getBoolean(showTransRemarkKey, false)
        configure.isShowTransSentStatusScreen = myPref.getBoolean(showTransSentStatusScreenKey, true)
        configure.isShowItemCost = myPref.getBoolean(showCostKey, false)
        configure.isShowItemRemark1 = myPref.getBoolean(showRemark1Key, true)
        configure.isShowItemRemark2 = myPref.getBoolean(showRemark2Key, true)
        configure.isShowItemSoldQty = myPref.getBoolean(showSoldQtyKey, false)
        configure.isShowItemDesc2 = myPref.getBoolean(showDesc2Key, false)
        // 0 is returned when no sold-quantity filter year has been saved.
        configure.soldQtyFilterYear = myPref.getInt(soldQtyFilter, 0)

        configure.isShowPackageHeader = myPref.getBoolean(showPackageHdrKey, true)
        configure.isShowPackageDtl = myPref.getBoolean(showPackageDtlKey, false)
        configure.notificationLog = myPref.getBoolean(saveNotifLogkey, true)

        configure.isSearchItemCode = myPref.getBoolean(searchItemCodeKey, false)
        configure.isAutoOpenScanner = myPref.getBoolean(searchAutoOpenScannerKey, false)

        // Every PDF option defaults to false, so until the user turns them on, none of these
        // extras are enabled.
        configure.pdfSetSOTitle = myPref.getBoolean(pdfSetSOTitleKey, false)
        configure.pdfShowItemCost = myPref.getBoolean(pdfShowItemCostKey, false)
        configure.pdfShowItemCode = myPref.getBoolean(pdfShowItemCodeKey, false)
        configure.pdfShowItemImg = myPref.getBoolean(pdfShowItemImgKey, false)
        configure.pdfShowItemRemark1 = myPref.getBoolean(pdfShowRemark1Key, false)
        configure.pdfShowDescription2 = myPref.getBoolean(pdfShowDescription2Key, false)
        configure.pdfDesc1ToStockCode = myPref.getBoolean(pdfDesc1ToStockCode, false)
        configure.pdfShowPrice = myPref.getBoolean(pdfShowPrice, false)
        configure.pdfShowBarcode = myPref.getBoolean(pdfShowBarcode, false)
        // The currency symbol falls back to "RM" when none has been saved.
        configure.currencySymbol = myPref.getString(currencyKey, "RM")!!

        //printer configure option
        loadPrinterSettingSharedPref(ctx,myPref)
    }

    /**
     * Passes the context and the already-opened preferences to PrinterSetting, so at init printer
     * options are read from the same "MyPref" file. Because it is public, it can be called again
     * later to reload printerSetting.
     */
    fun loadPrinterSettingSharedPref(context: Context, pref: SharedPreferences){
        printerSetting.getPrinterSetting(context,pref)
    }

    /**
     * Each save reopens "MyPref" and commits with apply. The in-memory preferences change at once
     * and the disk write happens in the background, so nothing is returned and no write error
     * reaches the caller.
     */
    fun saveStringIntoPref(key: String, value: String){
        val pref = ctx.getSharedPreferences("MyPref", MODE_PRIVATE)
        val editor: SharedPreferences.Editor = pref.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * Same pattern for an Int. Pair it with a getInt read of the same key, such as sortingType or
     * layoutType.
     */
    fun saveIntIntoPref(key: String, value: Int){
        val pref = ctx.getSharedPreferences("MyPref", MODE_PRIVATE)
        val editor: SharedPreferences.Editor = pref.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    /**
     * Same pattern for a Boolean. loadSharedPref reads keys such as showCostKey with getBoolean,
     * so they must be saved through this helper to load correctly.
     */
    fun saveBoolIntoPref(key: String, value: Boolean){
        val pref = ctx.getSharedPreferences("MyPref", MODE_PRIVATE)
        val editor: SharedPreferences.Editor = pref.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

}
