package com.galletix.thundersales.views.tab.order.addtocart

import android.content.Context
import android.view.Menu
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.galletix.thundersales.R
import com.galletix.thundersales.models.PriceRule
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.loadImage
import com.galletix.thundersales.utils.extension.toTwoDigits
import com.galletix.thundersales.views.adapter.StockImageAdapter
import com.galletix.thundersales.views.modules.stock.image.ImageFragment
import com.stfalcon.imageviewer.StfalconImageViewer
import me.relex.circleindicator.CircleIndicator

class CartDetailActivity : AppCompatActivity(), ImageFragment.OnCardActionListener {

    private lateinit var transM: TransManager
    private lateinit var setM: SettingManager
    internal lateinit var dtl: TransDtl        // Final output detail
    private lateinit var mainCardsViewPager: ViewPager
    private lateinit var mainCardsPagerIndicator: CircleIndicator
    private lateinit var imgViewer: StfalconImageViewer<String>

    private lateinit var qtyEditTxt: EditText
    private lateinit var unitPriceEditTxt: EditText
    private lateinit var discountEditTxt: EditText

    private var userHasSettingList = ArrayList<UserHasSetting>()      // store all the user available setting
    private var priceRuleList = ArrayList<PriceRule>()      // list of price rule
    private var stkImgList = ArrayList<String>()            // store all the image
    private var imgPathURL: String = ""                      // url of stock image

    private var isPriceRule: Boolean = false                 // whether price rules are applied
    private var isTransPaid: Boolean = false

    private fun checkPriceRule() {
        // Type 2 items skip price rules entirely when the user setting applyPriceTagToItemType is
        // 0.
        if (dtl.type == 2 && setM.getUserSetting().applyPriceTagToItemType == 0)
            return

        if (isPriceRule) {
            // price rules only apply when the user has setting 10
            if (userHasSettingList.none { it.setting_id == 10 })
                return

            if (priceRuleList.size > 0) {
                val rule = priceRuleList[0]     // only the first rule is checked
                if (rule.name == "Price Tag" && rule.seq == 1) {
                    // Throws if transM.mTrans is null; getFinalPrice returns the detail that
                    // replaces dtl.
                    dtl = transM.getFinalPrice(transM.mTrans!!, dtl, priceRuleList)
                    val price = transM.priceFormatDouble(transM.mCompInfo.price_decimal, dtl.unit_price)
                    unitPriceEditTxt.setText(price)
                    // Store the unit price parsed back from the formatted text so dtl matches the
                    // shown decimals; if parsing fails, the unformatted value from getFinalPrice
                    // stays.
                    price.toDoubleOrNull()?.let { dtl.unit_price = it }
                    discountEditTxt.setText(dtl.disc_pattern)
                }
            }
        }
    }

    /**
     * True only when the van sales module, qty deduction and checkVSIsDeduct all hold.
     */
    internal fun isVanSalesModule(): Boolean {
        var isVSModule = false
        if (setM.getUserSetting().isVanSalesModule) {
            if (setM.getUserSetting().isDeductQty) {
                if (transM.checkVSIsDeduct())
                    isVSModule = true
            }
        }

        return isVSModule
    }

    private fun createImageViewPager(){
        mainCardsViewPager.apply {

            adapter= StockImageAdapter(context= this@CartDetailActivity,
                    fragmentManager = supportFragmentManager,
                    imgPathURL = this@CartDetailActivity.imgPathURL,
                    listImg = this@CartDetailActivity.stkImgList)

            pageMargin=10
            offscreenPageLimit=3
        }
        // Bound after the adapter is set so the indicator can read the page count.
        mainCardsPagerIndicator.setViewPager(mainCardsViewPager)

    }

    private fun loadPosterImage(imageView: ImageView, imgPath: String) {
        if(imgPath.isNotEmpty()){
            // imgPathURL is joined directly to the path with no separator added.
            imageView.loadImage(imgPathURL + imgPath)
        }else{
            imageView.setImageResource(R.drawable.stock_dummy)
        }
    }

    /** ImageFragment.OnCardActionListener implementation, opens the image viewer at the given position */
    override fun onCardAction(position: Int, imgView: ImageView) {
        // An empty image list is replaced by one empty path, so the viewer still gets an item and
        // loadPosterImage shows the placeholder.
        imgViewer = StfalconImageViewer.Builder(this@CartDetailActivity,
                if (stkImgList.size > 0) stkImgList else listOf(""), this::loadPosterImage)
                .withStartPosition(position)
                .withTransitionFrom(imgView)
                .withImageChangeListener { index -> imgViewer.updateTransitionImage(imgView) }
                .show()
    }

    private fun clearAllFocus() {
        if (qtyEditTxt.hasFocus())
            qtyEditTxt.clearFocus()

        if (unitPriceEditTxt.hasFocus())
            unitPriceEditTxt.clearFocus()

        val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(qtyEditTxt.windowToken, 0)
        inputMethodManager.hideSoftInputFromWindow(unitPriceEditTxt.windowToken, 0)
    }

    private fun calculateTransDetail() {
        dtl = transM.calculateSubTotal(dtl)       // calculate subtotal

        // Tax is computed on the full subtotal before any inclusive adjustment, so this order
        // matters.
        dtl.tax_amt = transM.calculateTaxAmt(dtl.sub_total, dtl.tax_rate, dtl.is_tax_inclusive)

        // For inclusive tax, tax is taken out of the subtotal. With a sub_total of 106 and tax_amt
        // of 6, sub_total becomes 100 and tax_inc_amt 106.
        if (dtl.is_tax_inclusive == 1) {    // is tax inclusive
            dtl.sub_total = (dtl.sub_total - dtl.tax_amt).toTwoDigits()
        }
        dtl.tax_inc_amt = (dtl.sub_total + dtl.tax_amt).toTwoDigits()       // calculate after tax amt

        displayTotalAmount()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.cart_detail_menu, menu)

        val deleteMenu = menu.findItem(R.id.action_cart_delete)
        val updateMenu = menu.findItem(R.id.action_cart_update)
        val createNewItemMenu = menu.findItem(R.id.action_create_new_item)

        when {
            // Throws if transM.mTrans is null; all actions are hidden once the transaction is paid
            // or not editable.
            transM.mTrans!!.isTransEditable && !isTransPaid -> {
                deleteMenu.isVisible = true
                updateMenu.isVisible = true
                createNewItemMenu.isVisible = true
                // Types 3 and 5 never show the create new item action.
                if (dtl.type == 3 || dtl.type == 5) {
                    createNewItemMenu.isVisible = false
                }
            }
            else -> {
                deleteMenu.isVisible = false
                updateMenu.isVisible = false
                createNewItemMenu.isVisible = false
            }
        }
        return true
    }
}
