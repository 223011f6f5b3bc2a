package com.galletix.thundersales.views.tab.order.addtocart

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.ParentInfo
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockPage
import com.galletix.thundersales.models.StockPageGroup
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.adapter.AddToCartAdapter
import com.galletix.thundersales.views.tab.order.addtocart.brand.BrandActivity
import com.galletix.thundersales.views.tab.order.addtocart.category.CategoryActivity
import com.galletix.thundersales.views.tab.order.addtocart.filter.FilterActivity
import com.galletix.thundersales.views.tab.order.addtocart.group.GroupActivity
import com.galletix.thundersales.views.tab.order.addtocart.page.StockPageActivity
import com.galletix.thundersales.views.tab.order.addtocart.priceinfo.PriceInfoActivity
import com.galletix.thundersales.views.tab.order.addtocart.sorting.SortingActivity
import com.galletix.thundersales.views.tab.order.customer.CustomerInfoActivity

/**
 * Receives callbacks from AddToCartAdapter and uses TabLayout positions as fixed actions, so the
 * tab order in setupTab must match the cases in onClickTab.
 */
class AddToCartActivity : AppCompatActivity(), AddToCartAdapter.AdapterOnClick {

	private lateinit var nextBtn: FloatingActionButton
	private lateinit var transM: TransManager
	private lateinit var db: DatabaseManager
	private var addCartAdapter: AddToCartAdapter? = null
	private var isAllGroup = false
	private var isAllPage = false
	private var isViewCatalog = false
	private var position: Int = 0

	private var priceInfoDialog: AlertDialog? = null
	private var addCartRecView: RecyclerView? = null
	private var tabLayout: TabLayout? = null

	private var imgPathURL: String = ""

	private var filterType: Int = 1
	private var filterTypeSec: Int = 1
	private var sortingType: Int = 1

	private var selectedPage: StockPage = StockPage()
	private var stkPageList = ArrayList<StockPageGroup>()

	private var pInfo = ParentInfo()

	/**
	 * This flag is false only while reloadOrderTab relabels tab 1. A tab-1 callback fired during
	 * that time does not open FilterActivity.
	 */
	private var isRefreshTab = true


	/**
	 * Positions are 0 customer, 1 filter, 2 sorting, 3 group, 4 category, 5 brand and 6 page. The
	 * page tab exists only when isViewCatalog is true. If filterType is outside 1–5 while
	 * filterTypeSec is 1, no tab is added at 1 and every later tab shifts down one place.
	 */
	private fun setupTab() {
		tabLayout!!.removeAllTabs()
		tabLayout!!.addTab(
			tabLayout!!.newTab().setText(transM.mTrans!!.cust_code).setIcon(R.drawable.ic_me_black_24dp)
		)
		// second tab shows the active filter
		if (filterTypeSec == 1)
			when (filterType) {
				2 -> tabLayout!!.addTab(
					tabLayout!!.newTab().setText("History").setIcon(R.drawable.ic_sort_24dp)
				)
				4 -> tabLayout!!.addTab(
					tabLayout!!.newTab().setText("Package").setIcon(R.drawable.ic_sort_24dp)
				)
				// Types 3 and 5 share the "Promotion" label.
				3 -> {
					tabLayout!!.addTab(
						tabLayout!!.newTab().setText("Promotion").setIcon(R.drawable.ic_sort_24dp)
					)
				}
				5 -> {
					tabLayout!!.addTab(
						tabLayout!!.newTab().setText("Promotion").setIcon(R.drawable.ic_sort_24dp)
					)
				}
				1 -> {
					tabLayout!!.addTab(
						tabLayout!!.newTab().setText("All").setIcon(R.drawable.ic_sort_24dp)
					)
				}
			}
		else
			tabLayout!!.addTab(
				tabLayout!!.newTab().setText("Catalog").setIcon(R.drawable.ic_sort_24dp)
			)

		tabLayout!!.addTab(
			tabLayout!!.newTab().setText("Sorting").setIcon(R.drawable.ic_sort_by_alpha_24dp)
		)

		tabLayout!!.addTab(
			tabLayout!!.newTab().setText("Group").setIcon(R.drawable.ic_group_24dp)
		)

		tabLayout!!.addTab(
			tabLayout!!.newTab().setText("Category").setIcon(R.drawable.ic_category_24dp)
		)

		tabLayout!!.addTab(
			tabLayout!!.newTab().setText("Brand").setIcon(R.drawable.ic_brand_24dp)
		)

		if (isViewCatalog)
			tabLayout!!.addTab(
				tabLayout!!.newTab().setText("Page").setIcon(R.drawable.ic_menu_book)
			)

		tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
			override fun onTabSelected(tab: TabLayout.Tab) {
				onClickTab(tab.position)
			}

			override fun onTabUnselected(tab: TabLayout.Tab) {

			}

			// Reselection also runs the action, so tapping the current tab opens its screen again.
			override fun onTabReselected(tab: TabLayout.Tab) {
				onClickTab(tab.position)
			}
		})
	}

	/**
	 * Relabels tab 1 in place instead of rebuilding all tabs. It expects tab 1 to exist.
	 */
	private fun reloadOrderTab() {
		isRefreshTab = false
		val tab: TabLayout.Tab? = tabLayout!!.getTabAt(1)
		if (filterTypeSec == 1)
			when (filterType) {
				2 -> tab!!.text = "History"
				4 -> tab!!.text = "Package"
				3, 5 -> tab!!.text =
					"Promotion"
				1 -> tab!!.text = "All"
			}
		else
			tab!!.text = "Catalog"
		isRefreshTab = true
	}

	/**
	 * Request codes tell the results of these screens apart.
	 */
	private fun onClickTab(tabNo: Int) {
		when (tabNo) {
			0 -> {
				val intent: Intent = Intent(this@AddToCartActivity, CustomerInfoActivity::class.java)
				// SINGLE_TOP stops a second copy of the screen from stacking when it is already on
				// top.
				intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
				intent.putExtra("trans", transM.mTrans!!)
				intent.putExtra("transDtl", transM.mTransDtlList)
				startActivity(intent)
			}
			1 -> {
				// filter tab
				if (isRefreshTab) {
					val intent: Intent = Intent(this@AddToCartActivity, FilterActivity::class.java)
					intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
					intent.putExtra("filterTypeSec", filterTypeSec)
					intent.putExtra("filterType", filterType)
					intent.putExtra("isStockList", false)
					intent.putExtra("isViewCatalog", isViewCatalog)
					startActivityForResult(intent, 10016)
				}
			}
			2 -> {
				// sorting tab
				val intent: Intent = Intent(this@AddToCartActivity, SortingActivity::class.java)
				intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
				intent.putExtra("sortByID", sortingType)
				startActivityForResult(intent, 10015)
			}
			3 -> {
				// A transaction with a trans_group locks group, category, brand and page browsing,
				// so these tabs do nothing.
				if (transM.mTrans!!.trans_group!!.isNotEmpty())
					return
				// group tab
				val intent: Intent = Intent(this@AddToCartActivity, GroupActivity::class.java)
				intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
				startActivityForResult(intent, 10007)
			}
			4 -> {
				if (transM.mTrans!!.trans_group!!.isNotEmpty())
					return
				// category tab
				val intent: Intent = Intent(this@AddToCartActivity, CategoryActivity::class.java)
				intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
				startActivityForResult(intent, 10008)
			}
			5 -> {
				if (transM.mTrans!!.trans_group!!.isNotEmpty())
					return
				// Brand tab
				val intent: Intent = Intent(this@AddToCartActivity, BrandActivity::class.java)
				intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
				startActivityForResult(intent, 10020)
			}
			6 -> {
				// Page tab
				if (transM.mTrans!!.trans_group!!.isNotEmpty())
					return
				val intent: Intent = Intent(this@AddToCartActivity, StockPageActivity::class.java)
				intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
				intent.putExtra("description", pInfo.name)
				// The current page and group are passed only while nextBtn is visible. A single
				// group is passed only when neither "all" flag is set, and position must then
				// index stkPageList.
				if (nextBtn.visibility == View.VISIBLE) {
					intent.putExtra("pageId", selectedPage.id)
					if (stkPageList.isNotEmpty() && !isAllGroup && !isAllPage)
						intent.putExtra("selectedStkPageGrp", stkPageList[position])
				}
				startActivityForResult(intent, 10029)
			}
		}
	}

	/**
	 * Adds with no extra arguments, passing true and false for the last two flags.
	 */
	fun addNewItem(stk: Stock, qty: Double): TransDtl {
		return addNewItem(stk, qty, null, null, true, false)
	}

	fun viewDetail(stk: Stock, idxDtl: Int, isAdd: Boolean, isFromAddCart: Boolean) {
		currentFocus?.clearFocus()

		val intent: Intent = Intent(this@AddToCartActivity, CartDetailActivity::class.java)
		intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

		intent.putExtra("trans", transM.mTrans!!)
		intent.putExtra("stock", stk)
		intent.putExtra("isAdd", isAdd)
		intent.putExtra("idxDtl", idxDtl)
		intent.putExtra("isFromAddCart", isFromAddCart)
		intent.putExtra("imgPathURL", imgPathURL)
		// The existing line is sent only when isAdd is true and the cart is not empty, and idxDtl
		// must then be a valid index.
		if (isAdd) {
			if (transM.mTransDtlList.size > 0)
				intent.putExtra("transDtl", transM.mTransDtlList[idxDtl])
		}
		startActivityForResult(intent, 10002)
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
	}

	fun viewPriceInfo(stk: Stock, idxDtl: Int, isAdd: Boolean) {
		currentFocus?.clearFocus()

		// Sends the database record looked up by stock_code and uom rather than the adapter's
		// Stock object.
		val stockInfo = db.getStockInfo(stk.stock_code, stk.uom)

		val intent: Intent = Intent(this@AddToCartActivity, PriceInfoActivity::class.java)
		intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

		intent.putExtra("trans", transM.mTrans!!)
		intent.putExtra("stock", stockInfo)
		intent.putExtra("isAdd", isAdd)
		intent.putExtra("idxDtl", idxDtl)
		intent.putExtra("compInfo", transM.mCompInfo)
		startActivityForResult(intent, 10009)
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)

	}

	fun dismissPriceInfo() {
		if (priceInfoDialog != null) {
			priceInfoDialog!!.dismiss()
		}
	}

	/**
	 * Removes the line from the database before removing it from memory. idx must be valid when
	 * the list is not empty.
	 */
	fun deleteDtlFromCart(idx: Int) {
		if (transM.mTransDtlList.size > 0) {

			val dtl: TransDtl = transM.mTransDtlList[idx]

			db.deleteFromTransDtl(dtl)
			transM.mTransDtlList.removeAt(idx)

			addCartAdapter!!.reloadTransDtl(transM.mTransDtlList, false)
			// Posting delays the refresh until the RecyclerView's queued work has run.
			addCartRecView!!.post(Runnable {
				addCartAdapter!!.notifyDataSetChanged()
			})
		}
		// Recalculates totals even when nothing was deleted.
		calculateTrans()
	}
}
