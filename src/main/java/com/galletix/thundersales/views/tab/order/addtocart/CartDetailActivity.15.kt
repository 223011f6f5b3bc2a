package com.galletix.thundersales.views.tab.order.addtocart

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockUOM
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.modules.stock.image.ImageFragment
import com.galletix.thundersales.views.tab.report.salesenquiry.SalesEnquiry2Activity
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CartDetailActivity : AppCompatActivity(), ImageFragment.OnCardActionListener {

    private lateinit var focQtyEditTxt: EditText
    private lateinit var focRemark1EditTxt: EditText
    lateinit var dtl: TransDtl //transaction detail
    private var idxDtl: Int = 0 //transaction detail collection index
    var isAdd = false
    var stk: Stock? = null
    private var imgPathURL:String = ""
    private lateinit var uomList: ArrayList<StockUOM>
    private lateinit var transM: TransManager
    private lateinit var setM: SettingManager

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_cart_update -> {
                // A price below the minimum stops the update and the screen stays open.
                if (!checkMinPrice(dtl.unit_price, 1, ""))
                    return false
                saveCartDetail()
            }
            R.id.action_cart_delete -> {
                var title = "Delete Item"
                var message = "Are you sure you want to delete this item?"

                // type 3 is a promotion item
                if (dtl.type==3){
                    // Deleting a promotion item also removes its related promotion items, so the
                    // prompt warns about that.
                    title = "Delete Promotion"
                   message = "Are you sure you want to delete this Promotion Item? All the related promotion items will be deleted"
                }
                // 1. Instantiate an AlertDialog.Builder with its constructor
                val builder = AlertDialog.Builder(this)
                builder.setTitle(title)
                builder.setMessage(message)
                // 2. Chain together various setter methods to set the dialog characteristics
                    .setPositiveButton("Ok") { dialog, _ ->
                        dialog.cancel()

                        val returnIntent = Intent()
                        returnIntent.putExtra("isAdd", isAdd)
                        // The caller gets the same extras as an update, with empty FOC values and
                        // isDelete set to true.
                        returnIntent.putExtra("transDtl", dtl as Serializable)
                        returnIntent.putExtra("idxDtl", idxDtl)
                        returnIntent.putExtra("stock", stk as Serializable?)
                        returnIntent.putExtra("focQty", "")
                        returnIntent.putExtra("focRemark", "")
                        returnIntent.putExtra("isDelete", true)
                        setResult(Activity.RESULT_OK, returnIntent)
                        finish()
                        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)

                    }
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.cancel()
                    }

                // 3. Get the AlertDialog from create()
                val dialog = builder.create()

                dialog.show()
            }
            R.id.action_create_new_item -> {
                val loadingPb = MyUtils.showLoading(this, "Loading....")
                // The item is loaded on the IO thread, and the views are rebuilt on the main
                // thread after the short pause.
                GlobalScope.launch(Dispatchers.Main) {
                    val pauseTime: Long = 200 // in ms
                    delay(pauseTime)
                    withContext(Dispatchers.IO) {
                        loadItemInBackground(this@CartDetailActivity)
                    }
                    setupData()
                    setupView()

                    // The FOC fields are cleared so values from the previous item are not carried
                    // over.
                    focQtyEditTxt.setText("")
                    focRemark1EditTxt.setText("")

                    loadingPb.dismiss()
                }
            }
            R.id.action_price_history_enquiry -> {
                val intent = Intent(this, SalesEnquiry2Activity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("ImageUrl", imgPathURL)
                // Throws if stk is null.
                intent.putExtra("ImagePath", stk!!.img_path)
                intent.putExtra("stk",stk as Serializable?)
                intent.putExtra("compInfo", transM.mCompInfo as Serializable?)
                startActivity(intent)
                overridePendingTransition(
                    R.anim.anim_slide_in_left,
                    R.anim.anim_slide_in_right
                )
            }
        }

        // Every menu item, handled or not, also falls through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Called right after finish so the slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar Up button behaves the same as Back.
        onBackPressed()
        return true
    }

    inner class UomAdapter() : RecyclerView.Adapter<UomDataViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): UomDataViewHolder {
            val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.list_uom, parent, false)
            val hld = UomDataViewHolder(inflatedView)
            return hld
        }

        override fun onBindViewHolder(holder: UomDataViewHolder, position: Int) {
            val uom = uomList[position]
            holder.uomTxt.text = uom.uom
            // Holders are recycled, so the default look is reset on every bind; otherwise a reused
            // view would keep the green highlight.
            holder.cardViewLyt.setBackgroundResource(R.drawable.btn_rounded_corner_white)
            holder.uomTxt.setTextColor(resources.getColor(R.color.colorText))
            if (uom.uom.equals(stk!!.uom)) { //highlight the current uom
                holder.cardViewLyt.setBackgroundResource(R.drawable.btn_rounded_green)
                holder.uomTxt.setTextColor(resources.getColor(R.color.colorWhite))
            }

            val activity = this@CartDetailActivity

            holder.cardViewLyt.setOnClickListener {
                // When adding with SO quantity control, the unit stays fixed and taps are ignored.
                if (activity.isAdd && activity.transM.isSOQtyControl()) //if uom qty conversion then not allow to change uom
                    return@setOnClickListener

                // Tapping the unit that is already selected does nothing.
                if (!uom.uom.equals(stk!!.uom)){
                    val loadingDialog = ProgressDialog(activity)
                    // The dialog cannot be dismissed by the user; it is handed to applyUomChange
                    // while the change runs.
                    loadingDialog.setCancelable(false);
                    loadingDialog.setCanceledOnTouchOutside(false)
                    loadingDialog.setMessage("Loading....")
                    loadingDialog.show()

                    // Dispatchers.Main posts this block instead of running it inline, so the SO
                    // quantity block below runs before applyUomChange starts.
                    GlobalScope.launch(Dispatchers.Main)  {
                        applyUomChange(loadingDialog, activity, uom, this@UomAdapter)
                    }

                    //FOR SO QTY CONTROL -- RECALCULATE BALQTY BY UOM RATE
                    if (activity.transM.isSOQtyControl()) {
                        //use latest bal_qty from api
                        if (activity.setM.userSetting.isViewLocationQty){
                            activity.getLatestBalQtyFromApi(activity.stk!!)
                        }else { //else convert the current bal_qty by the uom rate
                            // Converts the balance into the chosen unit, e.g. bal_qty 24 at rate
                            // 12 becomes 2.
                            activity.stk!!.bal_qty = activity.stk!!.bal_qty / uom.rate
                            activity.reloadPage()
                        }
                    }
                }

            }

        }

        override fun getItemCount(): Int {
            return uomList.size
        }

        /**
         * Rebinds every row so the highlight moves to the newly selected unit.
         */
        fun reload() {
            notifyDataSetChanged()
        }
    }

    class UomDataViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var uomTxt: TextView
        var cardViewLyt: CardView

        init {
            uomTxt = this.vm.findViewById(R.id.uomTxtView)
            cardViewLyt = this.vm.findViewById(R.id.cardView)
        }
    }



}
