package com.galletix.thundersales.views.tab.order.addtocart

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockUOM
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.modules.stock.image.ImageFragment

class CartDetailActivity : AppCompatActivity(),
    ImageFragment.OnCardActionListener {
    internal var stk: Stock? = null
    internal lateinit var dtl: TransDtl
    internal var isAdd = false
    private var idxDtl = 0
    internal lateinit var db: DatabaseManager
    private lateinit var transM: TransManager
    private lateinit var setM: SettingManager
    private var stkImgList = ArrayList<String>()
    private var imgPathURL = ""
    private var uomList: ArrayList<StockUOM>? = null
    private var isTransPaid = false
    private var isFromAddCart = true
    private var remark1Length = 700
    private var remark2Length = 100

    private fun initData(savedInstanceState: Bundle?) {
        when (savedInstanceState) {
            null -> {
                val intent = intent
                // A fresh launch needs extras holding "trans"; without them this throws.
                transM.mTrans = intent.extras!!["trans"] as Trans
                isFromAddCart = intent.getBooleanExtra("isFromAddCart", true)
                isAdd = intent.getBooleanExtra("isAdd", false)
                idxDtl = intent.getIntExtra("idxDtl", 0)
                imgPathURL = intent.getStringExtra("imgPathURL") ?: ""
                isTransPaid = intent.getBooleanExtra("isTransPaid", false)
            }
            else -> {
                // Saved-state keys mirror the intent extras, so a recreated activity resumes with
                // the same flags and index.
                transM.mTrans = savedInstanceState.getSerializable("mTrans") as Trans
                isFromAddCart = savedInstanceState.getBoolean("isFromAddCart", true)
                isAdd = savedInstanceState.getBoolean("isAdd", false)
                idxDtl = savedInstanceState.getInt("idxDtl", 0)
                imgPathURL = savedInstanceState.getString("imgPathURL", "")
                isTransPaid = savedInstanceState.getBoolean("isTransPaid", false)
            }
        }
        // Runs before the recall branch reads setM.userSetting.
        setupSetting()
        if (isFromAddCart && !isAdd) {
            //add to cart
            stk = when (savedInstanceState) {
                null -> {
                    // An already assigned stk is kept instead of being read from the intent.
                    if (stk == null) {
                        val intent = intent
                        intent.extras!!["stock"] as Stock
                    } else stk
                }
                else -> {
                    savedInstanceState.getSerializable("stk") as Stock
                }
            }
            createNewItem()
        } else {
            //add this to recall order detail item
            dtl = when (savedInstanceState) {
                null -> {
                    val intent = intent
                    intent.extras!!["transDtl"] as TransDtl
                }
                else -> {
                    savedInstanceState.getSerializable("dtl") as TransDtl
                }
            }
            stk = db.getStockInfo(
                dtl.stock_code,
                dtl.uom,
                dtl.location,
                setM.userSetting.isViewLocationQty
            )
        }

        if (isVanSalesModule()) {
            getSoldQty()
        }

        //image
        val sParam = arrayOf(stk!!.company_id.toString(), stk!!.stock_code)
        stkImgList = db.getStkImg(sParam)
        createImageViewPager()

        setBarTitle()

        // When is_show_multi_uom is not 0, uomList stays null.
        if (transM.mCompInfo.is_show_multi_uom == 0) {
            uomList = db.getStockUom(stk!!.stock_code)
        }

        if (transM.isSOQtyControl) {
            getLatestBalQtyFromApi(stk!!)
        }

        // Runs before the remark limits below are read, so anything here still sees 700 and 100.
        setupData()

        // Entries with id 23 and 24 override the remark limits. Lengths of zero or less are
        // ignored, and if an id repeats, the last positive entry wins.
        for (len in db.allMobileAppLength) {
            if (len.id == 23.toLong() && len.length > 0) {
                remark1Length = len.length
            }
            if (len.id == 24.toLong() && len.length > 0) {
                remark2Length = len.length
            }
        }
    }
}
