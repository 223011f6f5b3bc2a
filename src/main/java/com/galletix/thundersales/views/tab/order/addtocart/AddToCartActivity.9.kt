package com.galletix.thundersales.views.tab.order.addtocart

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.provider.SearchRecentSuggestions
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.adapter.AddToCartAdapter
import com.galletix.thundersales.views.tab.order.summary.CartListingActivity

import java.io.Serializable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AddToCartActivity : AppCompatActivity(), AddToCartAdapter.AdapterOnClick{

    lateinit var transM: TransManager
    lateinit var db : DatabaseManager

    private var queryTextChangedJob: Job? = null
    private var layoutType = 1

    private var addCartLayout: GridLayoutManager? = null
    private var filterType = 1
    private var filterTypeSec = 1
    private var isFromHome = false
    private var isAutoOpenScanner = false
    var isEditMode = false
    var addCartAdapter: AddToCartAdapter? = null
    private var textCartItemCount: TextView? = null
    private var searchView: SearchView? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.cart_menu, menu)
        val menuItem = menu.findItem(R.id.action_cart)
        val cartView = MenuItemCompat.getActionView(menuItem)
        textCartItemCount = cartView.findViewById(R.id.cart_badge)
        setupBadge()
        cartView.setOnClickListener { onOptionsItemSelected(menuItem) }
        if(layoutType == 1){
            val gridItem = menu.findItem(R.id.action_change_layout)
            gridItem.title = "Grid View"
            gridItem.setIcon(R.drawable.ic_grid_view_black)
        }else{
            val listItem = menu.findItem(R.id.action_change_layout)
            listItem.title = "List View"
            listItem.setIcon(R.drawable.ic_list_view_black)
        }
        //SEARCH ITEM
        val mSearchMenuItem = menu.findItem(R.id.action_search)
        searchView = MenuItemCompat.getActionView(mSearchMenuItem) as SearchView
        searchView?.queryHint = "Search"
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.setOnQueryTextListener(object:
            SearchView.OnQueryTextListener{
            override fun onQueryTextChange(newText: String): Boolean {
                // Cancelling the previous job debounces typing, so only the latest text reaches
                // onQueryTextChanged. Returning false leaves the SearchView's default handling in
                // place.
                queryTextChangedJob?.cancel()
                queryTextChangedJob = GlobalScope.launch(Dispatchers.Main) {
                    onQueryTextChanged(this@AddToCartActivity,newText)
                }
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Throws if a query is submitted before addCartAdapter has been assigned.
                addCartAdapter!!.filter.filter(query)
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> {
                // The search action opens the scanner only when isAutoOpenScanner is set.
                // Otherwise it is consumed here. After presentScanner it falls through to super.
                if(!isAutoOpenScanner){
                    return true
                }
                presentScanner()
            }
            R.id.action_scan -> {
                searchView!!.onActionViewExpanded()
                presentScanner()
                return true
            }
            R.id.action_change_layout -> {
                // With filterTypeSec 1, filter types 3, 4 and 5 keep their current layout and the
                // toggle is ignored.
                if(filterTypeSec == 1){
                    if(filterType == 3 || filterType == 4 || filterType == 5){
                        return true
                    }
                }
                // spanCount 1 means list layout, and the item then offers "Grid View". Switching
                // back uses 2 columns when checkIsPhoneOrTablet returns true, otherwise 3.
                if(addCartLayout?.spanCount != 1){
                    addCartLayout?.spanCount = 1
                    item.title = "Grid View"
                    item.setIcon(R.drawable.ic_grid_view_black)
                }else{
                    addCartLayout?.spanCount = if(MyUtils.checkIsPhoneOrTablet(this)) 2 else 3
                    item.title = "List View"
                    item.setIcon(R.drawable.ic_list_view_black)
                }
                // layoutType stores the span count, such as 1, 2 or 3, and is saved under
                // "layoutType". onCreateOptionsMenu only checks whether it equals 1.
                layoutType = addCartLayout?.spanCount!!
                val pref = this.getSharedPreferences("MyPref",Context.MODE_PRIVATE)
                val editor = pref.edit()
                editor.putInt("layoutType",layoutType)
                editor.apply()
                // Rebinds every item so existing views pick up the new span count.
                if(addCartAdapter != null) addCartAdapter?.notifyItemRangeChanged(0, addCartAdapter?.itemCount!!)
                return true
            }
            R.id.action_clearHistory -> {
                // The authority and mode must match the suggestion provider's configuration, or
                // the history of another provider is targeted. The menu is rebuilt afterwards.
                val suggestions = SearchRecentSuggestions(this,"com.galletix.thundersales.MySuggestionProvider",1)
                suggestions.clearHistory()
                invalidateOptionsMenu()
            }
            R.id.action_cart -> {
                currentFocus?.clearFocus()
                // Outside edit mode the cart screen is opened for result 10005. In edit mode the
                // transaction and payments go back to the caller instead.
                if(!isEditMode){
                    val intent = Intent(this, CartListingActivity::class.java)
                    intent.flags= Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("trans", transM.mTrans as Serializable)
                    intent.putExtra("isFromHome",isFromHome)
                    startActivityForResult(intent,10005)
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                } else {
                    val intent = Intent()
                    intent.putExtra("trans", transM.mTrans as Serializable)
                    intent.putExtra("payList", transM.mPayList as Serializable)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                    overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("RestrictedApi")
    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        // Reflection makes MenuBuilder show icons in the overflow menu. If the method is missing
        // or the call fails, the trace is printed and the menu opens without icons.
        if (menu.javaClass.simpleName.equals("MenuBuilder", ignoreCase = true)) {
            try {
                val method = menu.javaClass.getDeclaredMethod(
                    "setOptionalIconsVisible",
                    java.lang.Boolean.TYPE
                )
                method.isAccessible = true
                method.invoke(menu, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return super.onMenuOpened(featureId, menu)
    }

    override fun onBackPressed() {
        if(!isEditMode){
            // A non-empty trans_no marks a saved transaction, so leaving only releases transM. An
            // empty one means unsaved rows would be lost, so the user is asked first.
            if(transM.mTrans!!.trans_no.isNotEmpty()){
                transM.destroy()
                super.onBackPressed()
                finish()
                overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)
            }else{
                val alertDialogBuilder= AlertDialog.Builder(this)
                alertDialogBuilder.setTitle("Discard Transaction")
                alertDialogBuilder.setMessage("Do you want to exit without save transaction?")
                    .setCancelable(false)
                    .setPositiveButton("Discard"){ _, _ ->
                        if(isVanSalesModule()){
                            // Sold quantities are deducted before the temp rows are removed, while
                            // transM.mTransDtlList is still populated.
                            deductSoldQty(transM.mTransDtlList)
                        }

                        if(transM.mTrans!!.trans_type == 4){
                            // Only the first payment of the transaction is removed
                            val payIterator = transM.mPayList.iterator()
                            if(payIterator.hasNext()){
                                val pay = payIterator.next()
                                // Payment details are keyed by the payment id, stored in their
                                // trans_id column.
                                db.deleteDataFromTable("temp_payment","WHERE id = ${pay.id}")
                                db.deleteDataFromTable("temp_payment_dtl", "WHERE trans_id = ${pay.id}")
                            }
                        }
                        // The header row and its details are deleted before transM.destroy(),
                        // because both queries read transM.mTrans.
                        db.deleteDataFromTable("temp_trans","WHERE id = ${transM.mTrans!!.id}")
                        db.deleteDataFromTable("temp_trans_dtl", "WHERE trans_id = ${transM.mTrans!!.id}")
                        transM.destroy()
                        MyUtils.showToast(this, "Your previous transaction has been discarded")
                        super.onBackPressed()
                        finish()
                        overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)
                    }
                    .setNegativeButton("Cancel"){dialog, _ -> dialog.cancel() }
                val alert= alertDialogBuilder.create()
                alert.show()
            }
        }else{
            // In edit mode, back returns the edited data as RESULT_OK, like the cart action does,
            // rather than discarding it.
            val intent = Intent()
            intent.putExtra("trans", transM.mTrans as Serializable)
            intent.putExtra("payList", transM.mPayList as Serializable)
            setResult(Activity.RESULT_OK, intent)
            finish()
            overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this search and not the launch
        // intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent){
        val suggestions = object : SearchRecentSuggestions(this,"com.galletix.thundersales.MySuggestionProvider",1) {}
        if (Intent.ACTION_SEARCH == intent.action) {
            // A search intent without a query is ignored and nothing is saved to history.
            val query = intent.getStringExtra(SearchManager.QUERY) ?: return
            doMySearch(query)
            suggestions.saveRecentQuery(query, "")
        }
    }

    private fun doMySearch(query: String?){
        // The query is only set, not submitted. onQueryTextChange still fires and runs the
        // debounced filter.
        searchView?.setQuery(query,false)
    }

    companion object

}
