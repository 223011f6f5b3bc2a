package com.galletix.thundersales.views.tab.order.addtocart

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galletix.thundersales.R
import com.galletix.thundersales.views.modules.stock.image.ImageFragment
import me.relex.circleindicator.CircleIndicator

/**
 * This activity receives card actions from the ImageFragment pages shown in mainCardsViewPager.
 */
class CartDetailActivity : AppCompatActivity(), ImageFragment.OnCardActionListener{

    private lateinit var moreInfoTxtView: TextView
    private lateinit var showMoreTitleTxtView: TextView
    private lateinit var mainCardsViewPager: ViewPager
    private lateinit var mainCardsPagerIndicator: CircleIndicator
    private lateinit var stkPriceInfoImgView: ImageView

    private lateinit var stkDescEditTxt: EditText
    private lateinit var stkDesc2EditTxt: EditText
    private lateinit var stkDesc3ViewLayout: View
    private lateinit var stkDesc3LLayout: LinearLayout
    private lateinit var stkDesc3TxtView: TextView
    private lateinit var stkBalQtLLayout: LinearLayout
    private lateinit var stkCodeTxtView: TextView
    private lateinit var stkBalQtyTxtView: TextView

    private lateinit var showHideLLayout: LinearLayout
    private lateinit var barcodeLLayout: LinearLayout
    private lateinit var stkBarcodeTxtView: TextView
    private lateinit var stkBatchLLayout: LinearLayout
    private lateinit var stkBatchTxtView: TextView
    private lateinit var stkDeliveryDateLLayout: LinearLayout
    private lateinit var stkDeliveryDateTxtView: TextView
    private lateinit var stkLocationLLayout: LinearLayout
    private lateinit var stkLocationTxtView: TextView
    private lateinit var stkAttachmentLLayout: LinearLayout

    private lateinit var plusBtn: Button
    private lateinit var qtyEditTxt: EditText
    private lateinit var minusBtn: Button
    private lateinit var stkRefPriceTxtView: TextView
    private lateinit var stkPointLLayout: LinearLayout
    private lateinit var stkPointTitleTxtView: TextView
    private lateinit var stkPointTxtView: TextView

    private lateinit var unitPriceEditTxt: EditText
    private lateinit var uomLayout: LinearLayout
    private lateinit var discountEditTxt: EditText
    private lateinit var subtotalTxtView: TextView
    private lateinit var taxAmtTxtView: TextView
    private lateinit var totalAmtTxtView: TextView

    private lateinit var remark1TitleTxt: TextView
    private lateinit var remark2TitleTxt: TextView
    private lateinit var remark1EditTxt: EditText
    private lateinit var remark2EditTxt: EditText

    private lateinit var focOptionLL: LinearLayout
    private lateinit var focOption: TextView
    private lateinit var claimOption: TextView
    private lateinit var focPlusBtn: Button
    private lateinit var focQtyEditTxt: EditText
    private lateinit var focMinusBtn: Button
    private lateinit var focRemark1TitleTxt: TextView
    private lateinit var focRemark1EditTxt: EditText
    private lateinit var focQty1LL: LinearLayout
    private lateinit var focRemark1LL: LinearLayout
    private lateinit var saveOrUpdateBtn: Button

    private lateinit var stkQtyCountLLayout: LinearLayout
    private lateinit var qtyCountTxtView: TextView
    private lateinit var availableQtyTxtView: TextView
    private lateinit var balQtyCountTxtView: TextView
    private lateinit var SOqtyCountTxtView: TextView

    /**
     * Every view field is lateinit, so this must run before any of them is read; reading one
     * earlier throws UninitializedPropertyAccessException. The lookups resolve against the current
     * content view, so that view has to be set before this is called.
     */
    private fun initView(){
        mainCardsViewPager= findViewById(R.id.mainCardsViewPager)
        mainCardsPagerIndicator= findViewById(R.id.mainCardsPagerIndicator)
        stkPriceInfoImgView= findViewById(R.id.stkPriceInfoImgView)

        stkDescEditTxt= findViewById(R.id.stkDescEditTxt)
        stkDesc2EditTxt= findViewById(R.id.stkDesc2EditTxt)
        stkDesc3ViewLayout= findViewById(R.id.stkDesc3ViewLayout)
        stkDesc3LLayout= findViewById(R.id.stkDesc3LLayout)
        stkDesc3TxtView= findViewById(R.id.stkDesc3TxtView)
        stkBalQtLLayout= findViewById(R.id.stkBalQtLLayout)
        stkCodeTxtView= findViewById(R.id.stkCodeTxtView)
        stkBalQtyTxtView= findViewById(R.id.stkBalQtyTxtView)

        showHideLLayout= findViewById(R.id.showHideLLayout)
        showMoreTitleTxtView= findViewById(R.id.showMoreTitleTxtView)
        moreInfoTxtView= findViewById(R.id.moreInfoTxtView)
        barcodeLLayout= findViewById(R.id.barcodeLLayout)
        stkBarcodeTxtView= findViewById(R.id.stkBarcodeTxtView)
        stkBatchLLayout= findViewById(R.id.stkBatchLLayout)
        stkBatchTxtView= findViewById(R.id.stkBatchTxtView)
        stkDeliveryDateLLayout= findViewById(R.id.stkDeliveryDateLLayout)
        stkDeliveryDateTxtView= findViewById(R.id.stkDeliveryDateTxtView)
        stkLocationLLayout= findViewById(R.id.stkLocationLLayout)
        stkLocationTxtView= findViewById(R.id.stkLocationTxtView)
        stkAttachmentLLayout= findViewById(R.id.stkAttachmentLLayout)

        plusBtn= findViewById(R.id.plusBtn)
        qtyEditTxt= findViewById(R.id.qtyEditTxt)
        minusBtn= findViewById(R.id.minusBtn)
        stkRefPriceTxtView= findViewById(R.id.stkRefPriceTxtView)
        stkPointLLayout= findViewById(R.id.stkPointLLayout)
        stkPointTitleTxtView= findViewById(R.id.stkPointTitleTxtView)
        stkPointTxtView= findViewById(R.id.stkPointTxtView)

        unitPriceEditTxt= findViewById(R.id.unitPriceEditTxt)
        discountEditTxt= findViewById(R.id.discountEditTxt)
        subtotalTxtView= findViewById(R.id.subtotalTxtView)
        taxAmtTxtView= findViewById(R.id.taxAmtTxtView)
        totalAmtTxtView= findViewById(R.id.totalAmtTxtView)

        remark1TitleTxt= findViewById(R.id.remark1TitleTxt)
        remark2TitleTxt= findViewById(R.id.remark2TitleTxt)
        remark1EditTxt= findViewById(R.id.remark1EditTxt)
        remark2EditTxt= findViewById(R.id.remark2EditTxt)

        focOptionLL= findViewById(R.id.focOptionLL)
        focOption= findViewById(R.id.focOption)
        claimOption= findViewById(R.id.claimOption)
        focPlusBtn= findViewById(R.id.focPlusBtn)
        focQtyEditTxt= findViewById(R.id.focQtyEditTxt)
        focMinusBtn= findViewById(R.id.focMinusBtn)
        focRemark1TitleTxt= findViewById(R.id.focRemark1TitleTxt)
        focRemark1EditTxt= findViewById(R.id.focRemark1EditTxt)
        focQty1LL= findViewById(R.id.focQty1LL)
        focRemark1LL= findViewById(R.id.focRemark1LL)
        saveOrUpdateBtn= findViewById(R.id.saveOrUpdateBtn)

        stkQtyCountLLayout= findViewById(R.id.stkQtyCountLLayout)
        qtyCountTxtView= findViewById(R.id.qtyCountTxtView)
        availableQtyTxtView= findViewById(R.id.availableQtyTxtView)
        balQtyCountTxtView= findViewById(R.id.balQtyCountTxtView)
        SOqtyCountTxtView= findViewById(R.id.SOqtyCountTxtView)

        uomLayout = findViewById(R.id.uom_linear_lyt)
        // These two lookups search only inside uom_lyt, not the whole activity. If the same
        // included layout appears elsewhere, its recycler_view_uom and itemTitle ids would repeat,
        // and this scoping keeps the match to this instance.
        val uomRecyclerViewLyt= findViewById<View>(R.id.uom_lyt)
        val uomItemRecyclerView = uomRecyclerViewLyt.findViewById<RecyclerView>(R.id.recycler_view_uom)
        val uomItemTitle = uomRecyclerViewLyt.findViewById<TextView>(R.id.itemTitle)

        // The title is set in code rather than in the included layout, so that shared layout can
        // carry a different heading wherever else it is used.
        uomItemTitle.text = "UOM"
        // This tells RecyclerView that adapter changes never alter its own size, so it can skip
        // relayout of itself. It only holds while the list's dimensions stay fixed in the layout.
        uomItemRecyclerView.setHasFixedSize(true)
        // One span with horizontal orientation puts every UOM in a single row that scrolls
        // sideways. With reverseLayout false, the first item sits at the start edge.
        uomItemRecyclerView.layoutManager = GridLayoutManager(
            this,
            1,
            RecyclerView.HORIZONTAL,
            false
        )
        // The adapter is built with no arguments, so the UOM entries it shows come from UomAdapter
        // itself, not from this screen.
        uomItemRecyclerView.adapter = UomAdapter()
    }
}
