/*
 * Shows one line of a sales transaction so the user can add it to the cart or edit it, and hands
 * the finished line back to the caller through setResult. onCreate runs a fixed chain. initObject
 * gets the database, TransManager and preferences, initView binds widgets, and initData reads
 * intent extras and builds or loads the TransDtl. setupView then applies user settings and
 * read-only state, and setupOnClickListener wires the input handlers. Each amount-affecting edit
 * writes into the shared dtl and calls calculateTransDetail, which recomputes subtotal, tax and
 * total and redraws them. Price changes go through checkMinPrice, and the price-info and batch
 * screens report back through onActivityResult.
 */
package com.galletix.thundersales.views.tab.order

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.PriceRule
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.hideKeyboard
import com.galletix.thundersales.utils.extension.loadImage
import com.galletix.thundersales.utils.extension.toTwoDigits
import com.galletix.thundersales.utils.extension.toTwoDigitsFloor
import com.galletix.thundersales.views.adapter.StockImageAdapter
import com.galletix.thundersales.views.modules.stock.StockBatchActivity
import com.galletix.thundersales.views.modules.stock.image.ImageFragment
import com.galletix.thundersales.views.tab.order.priceinfo.PriceInfoActivity
import com.galletix.thundersales.views.tab.setting.configuration.showRemark1Key
import com.galletix.thundersales.views.tab.setting.configuration.showRemark2Key
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.listeners.OnImageChangeListener
import com.stfalcon.imageviewer.loader.ImageLoader

import me.relex.circleindicator.CircleIndicator

/**
 * Implements ImageFragment.OnCardActionListener so that onCardAction can open the full-screen
 * image viewer.
 */
class CartDetailActivity : AppCompatActivity(), ImageFragment.OnCardActionListener {

	private lateinit var db: DatabaseManager
	lateinit var transMgr: TransManager
	private lateinit var myPref: SharedPreferences

	private lateinit var mainCardsViewPager: ViewPager
	private lateinit var mainCardsPagerIndicator: CircleIndicator
	private lateinit var stkPriceInfoImgView: ImageView
	private lateinit var stkDescEditTxt: EditText
	private lateinit var stkDesc2EditTxt: EditText
	private lateinit var stkCodeTxtView: TextView
	private lateinit var stkBarcodeTxtView: TextView
	private lateinit var batchLinearLayout: LinearLayout
	private lateinit var stkBalQtyTxtView: TextView
	private lateinit var stkBatchTxtView: TextView
	private lateinit var plusBtn: Button
	private lateinit var minusBtn: Button
	private lateinit var qtyEditTxt: EditText
	private lateinit var stkRefPriceTxtView: TextView
	private lateinit var unitPriceEditTxt: EditText
	lateinit var discountEditTxt: EditText
	private lateinit var subtotalTxtView: TextView
	private lateinit var taxAmtTxtView: TextView
	private lateinit var totalAmtTxtView: TextView
	private lateinit var remark1EditTxt: EditText
	private lateinit var remark2EditTxt: EditText
	private lateinit var focPlusBtn: Button
	private lateinit var focMinusBtn: Button
	private lateinit var focQtyEditTxt: EditText
	private lateinit var focRemark1EditTxt: EditText
	private lateinit var focQty1LL: LinearLayout
	private lateinit var focRemark1LL: LinearLayout
	private lateinit var saveOrUpdateBtn: Button

	/**
	 * True when opened from the add-cart flow. Together with isAdd it decides in setupData whether
	 * a new line is built, and in saveCartDetail whether isAdd is sent back.
	 */
	private var isFromAddCart: Boolean = true
	/**
	 * Set by the caller. Together with mTrans.is_cancelled and is_confirm it makes the whole
	 * screen read-only.
	 */
	private var isTransPaid: Boolean = false

	private var isAdd: Boolean = false
	/**
	 * Index received from the intent and returned unchanged in every result.
	 */
	private var idxDtl: Int = 0
	private var userHasSettingList: ArrayList<UserHasSetting> = ArrayList()

	//for price rules
	private var priceRuleList: ArrayList<PriceRule> = ArrayList()
	private var isPriceRule: Boolean = false

	private lateinit var stk: Stock
	/**
	 * The line being edited. Handlers mutate it directly, and checkPriceRule, setupData and
	 * calculateTransDetail reassign it to whatever TransManager returns.
	 */
	lateinit var dtl: TransDtl

	/**
	 * Prefix that loadPosterImage puts in front of each stored image path.
	 */
	private var imgPathURL: String = ""
	private var stkImgList: ArrayList<String> = ArrayList()
	private lateinit var imgViewer: StfalconImageViewer<String>

	private var priceInfoDialog: android.app.AlertDialog? = null

	/**
	 * Defaults that stay in place unless getSettingValue finds settings 36 or 37.
	 */
	var discountPattern: String = "1"
	var disableDiscType: String = "0"

	/**
	 * Order matters here. Views must be bound before initData fills them, and listeners are
	 * attached last, so the setText calls made while loading do not fire the TextWatchers or
	 * overwrite dtl.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_cart_detail)

		initObject()
		initView()
		initData()
		setupView()
		setupOnClickListener()
	}

	/**
	 * Handles results from PriceInfoActivity (request 10009) and StockBatchActivity (request
	 * 10027). Non-OK results are ignored. Locked transactions (cancelled, confirmed or paid) only
	 * get a toast.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == 10009) {
			if (resultCode == Activity.RESULT_OK) {
				if (transMgr.mTrans!!.is_cancelled == 1 || transMgr.mTrans!!.is_confirm == 1 || isTransPaid) {
					Toast.makeText(
						this,
						"Cannot edit price when transaction is cancelled, confirmed or payment made!",
						Toast.LENGTH_SHORT
					).show()
				} else {
					// Only type 3 refuses a price change here. Type 5, although titled as a promo
					// item, still accepts one.
					if (dtl.type == 3) {
						Toast.makeText(
							this,
							"Cannot change promotion item price",
							Toast.LENGTH_SHORT
						).show()
					} else {
						// Type 0 applies just the price through changePrice, which enforces the
						// edit-price and minimum-price settings. Any other type overwrites price,
						// quantity and discount pattern together through changePriceTagInfo, which
						// runs neither check.
						val type = data!!.getIntExtra("type", 0)
						val newPrice = data.getDoubleExtra("price", 0.0)
						if (type == 0) {
							changePrice(newPrice)
						} else {
							val newQty = data.getDoubleExtra("qty", 0.0)
							val newDisc = data.getStringExtra("disc") ?: ""
							changePriceTagInfo(newPrice, newQty, newDisc)
						}
					}
				}
			}
		} else if (requestCode == 10027) {
			if (resultCode == Activity.RESULT_OK) {
				if (transMgr.mTrans!!.is_cancelled == 1 || transMgr.mTrans!!.is_confirm == 1 || isTransPaid) {
					Toast.makeText(
						this,
						"Cannot edit item info when transaction is cancelled, confirmed or payment made!",
						Toast.LENGTH_SHORT
					).show()
				} else {
					// An empty batch code clears the batch on dtl, and the label falls back to See
					// All.
					dtl.batch_code = data!!.getStringExtra("batchCode") ?: ""
					dtl.batch_desc = data.getStringExtra("batchDesc") ?: ""
					if (dtl.batch_code.isNotEmpty()) {
						stkBatchTxtView.text = dtl.batch_code
					} else {
						stkBatchTxtView.text = "See All"
					}
				}
			}
		}
	}

	/**
	 * Called before anything else because initData and every handler read transMgr and db.
	 */
	private fun initObject() {
		db = DatabaseManager.getInstance(this)
		transMgr = TransManager.getInstance(this)
		myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
	}

	private fun initView() {
		mainCardsViewPager = findViewById(R.id.mainCardsViewPager)
		mainCardsPagerIndicator = findViewById(R.id.mainCardsPagerIndicator)
		stkPriceInfoImgView = findViewById(R.id.stkPriceInfoImgView)
		stkDescEditTxt = findViewById(R.id.stkDescEditTxt)
		stkDesc2EditTxt = findViewById(R.id.stkDesc2EditTxt)
		stkCodeTxtView = findViewById(R.id.stkCodeTxtView)
		stkBarcodeTxtView = findViewById(R.id.stkBarcodeTxtView)
		batchLinearLayout = findViewById(R.id.batchLinearLayout)
		stkBalQtyTxtView = findViewById(R.id.stkBalQtyTxtView)
		stkBatchTxtView = findViewById(R.id.stkBatchTxtView)
		plusBtn = findViewById(R.id.plusBtn)
		qtyEditTxt = findViewById(R.id.qtyEditTxt)
		minusBtn = findViewById(R.id.minusBtn)
		stkRefPriceTxtView = findViewById(R.id.stkRefPriceTxtView)
		unitPriceEditTxt = findViewById(R.id.unitPriceEditTxt)
		discountEditTxt = findViewById(R.id.discountEditTxt)
		subtotalTxtView = findViewById(R.id.subtotalTxtView)
		taxAmtTxtView = findViewById(R.id.taxAmtTxtView)
		totalAmtTxtView = findViewById(R.id.totalAmtTxtView)
		remark1EditTxt = findViewById(R.id.remark1EditTxt)
		remark2EditTxt = findViewById(R.id.remark2EditTxt)
		focPlusBtn = findViewById(R.id.focPlusBtn)
		focQtyEditTxt = findViewById(R.id.focQtyEditTxt)
		focMinusBtn = findViewById(R.id.focMinusBtn)
		focRemark1EditTxt = findViewById(R.id.focRemark1EditTxt)
		focQty1LL = findViewById(R.id.focQty1LL)
		focRemark1LL = findViewById(R.id.focRemark1LL)
		saveOrUpdateBtn = findViewById(R.id.saveOrUpdateBtn)
	}

	private fun initData() {
		val myIntent = intent
		// The transaction is stored in transMgr.mTrans. Every later status check reads it from
		// there with !!, so the trans extra must be present.
		transMgr.mTrans = myIntent.extras!!.get("trans") as Trans
		isFromAddCart = myIntent.getBooleanExtra("isFromAddCart", true)
		isAdd = myIntent.getBooleanExtra("isAdd", false)
		idxDtl = myIntent.getIntExtra("idxDtl", 0)
		imgPathURL = myIntent.getStringExtra("imgPathURL") ?: ""
		isTransPaid = myIntent.getBooleanExtra("isTransPaid", false)

		setupSetting()
		setupData()
	}

	/**
	 * Loads the settings once. isPriceRule needs setting 8 to be exactly T, and price rules are
	 * fetched with argument 10. Both are reused by setupData and checkPriceRule.
	 */
	private fun setupSetting() {
		userHasSettingList = db.getUserHasSetting()
		isPriceRule = checkSettingOnly(8, "T")
		priceRuleList = db.getPriceRule(10)
	}

	/**
	 * Only isFromAddCart true with isAdd false builds a fresh TransDtl from the stock extra, with
	 * quantity 1. Every other combination expects a transDtl extra. For edits, the stock is
	 * reloaded from the database by code and UOM when not in the add-cart flow, and taken from the
	 * stock extra otherwise.
	 */
	private fun setupData() {
		if (isFromAddCart && !isAdd) {
			title = "New Item"

			val myIntent = intent
			stk = myIntent.extras!!.get("stock") as Stock
			dtl = TransDtl()
			// Tax details from the company info are attached before any price rule runs, so
			// getFinalPrice receives a line that already carries them.
			dtl.addNewItem(transMgr.mTrans!!, stk, 1.00)

			val myCompInfo = java.util.ArrayList<CompanyInfo>()
			myCompInfo.add(transMgr.mCompInfo)
			dtl.getStockTax(myCompInfo, stk, transMgr.mTrans!!)
			// Rules apply only when setting 8 is T, a setting with id 10 exists and at least one
			// rule is loaded. The loop stops at the first id-10 setting.
			if (isPriceRule) {
				for (setting in userHasSettingList) {
					if (setting.setting_id == 10) {
						if (priceRuleList.size > 0) {
							dtl = transMgr.getFinalPrice(transMgr.mTrans!!, dtl, priceRuleList)
						}
						break
					}
				}
			}
			// Only a new line is recalculated here. An edited line shows the sub_total, tax and
			// totals it arrived with until something changes.
			calculateTransDetail()
		} else {
			val myIntent = intent
			dtl = myIntent.extras!!.get("transDtl") as TransDtl
			title = when (dtl.type) {
				3 -> "Edit Promo. Item"
				5 -> "Edit Promo. Item"
				else -> "Edit Item"
			}
			stk = if (!isFromAddCart) {
				db.getStockInfo(dtl.stock_code, dtl.uom)
			} else {
				myIntent.extras!!.get("stock") as Stock
			}
		}

		// Images are looked up by company id, passed as a string, and stock code.
		val myStkImgList = arrayOf(stk.company_id.toString(), stk.stock_code)
		stkImgList = db.getStkImg(myStkImgList)
		createImageViewPager()

		stkDescEditTxt.setText(dtl.description)
		stkDesc2EditTxt.setText(dtl.description2)
		stkCodeTxtView.text = dtl.stock_code

		val balQty = stk.bal_qty
		stkBalQtyTxtView.text = "${transMgr.numberFormatDouble(
			transMgr.mCompInfo.stock_decimal,
			balQty
		)} ${dtl.uom}"
		stkBarcodeTxtView.text = dtl.barcode

		if (dtl.batch_code.isNotEmpty()) {
			stkBatchTxtView.text = dtl.batch_code
		} else {
			stkBatchTxtView.text = "See All"
		}

		// The positive color is set first and replaced below when the balance is zero or negative,
		// so 0.00 shows in the negative color. Context.getColor exists from API 23 (M); older
		// versions use the Resources call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			stkBalQtyTxtView.setTextColor(getColor(R.color.colorBalQtyPositive))
		} else {
			stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyPositive))
		}

		if (balQty <= 0.00) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				stkBalQtyTxtView.setTextColor(getColor(R.color.colorBalQtyNegative))
			} else {
				stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyNegative))
			}
		}

		// Quantity is formatted with stock_decimal while prices use price_decimal, so each field
		// shows its own configured precision.
		val myQty = transMgr.numberFormatDouble(
			transMgr.mCompInfo.stock_decimal,
			dtl.quantity
		)
		qtyEditTxt.setText(myQty)

		stkRefPriceTxtView.text = transMgr.numberFormatDouble(
			transMgr.mCompInfo.price_decimal,
			stk.ref_price
		)
		unitPriceEditTxt.setText(
			transMgr.numberFormatDouble(
				transMgr.mCompInfo.price_decimal,
				dtl.unit_price
			)
		)

		// The discount field holds the raw pattern string, not a computed amount.
		discountEditTxt.setText(dtl.disc_pattern)
		displayTotalAmount()

		// Remarks are filled here even when preferences hide them; checkViewBasedOnSetting clears
		// the fields afterwards.
		remark1EditTxt.setText(dtl.remark_dtl1)
		remark2EditTxt.setText(dtl.remark_dtl2)
	}

	private fun setupView() {
		checkViewBasedOnSetting()

		var myTitle: String
		// A locked transaction disables every editable field and clears hints so empty fields look
		// blank. The save button then only closes the screen, as handled in saveCartDetail.
		if (transMgr.mTrans!!.is_cancelled == 1 || transMgr.mTrans!!.is_confirm == 1 || isTransPaid) {
			myTitle = when (dtl.type) {
				3 -> "View Promo. Item"
				5 -> "View Promo. Item"
				else -> "View Item"
			}
			title = myTitle
			stkDescEditTxt.isEnabled = false
			stkDesc2EditTxt.isEnabled = false
			plusBtn.isEnabled = false
			qtyEditTxt.isEnabled = false
			minusBtn.isEnabled = false
			unitPriceEditTxt.isEnabled = false
			discountEditTxt.isEnabled = false
			remark1EditTxt.isEnabled = false
			remark2EditTxt.isEnabled = false

			focPlusBtn.isEnabled = false
			focQtyEditTxt.isEnabled = false
			focMinusBtn.isEnabled = false
			focRemark1EditTxt.isEnabled = false

			plusBtn.setTextColor(Color.LTGRAY)
			minusBtn.setTextColor(Color.LTGRAY)

			focPlusBtn.setTextColor(Color.LTGRAY)
			focMinusBtn.setTextColor(Color.LTGRAY)

			stkDescEditTxt.hint = ""
			stkDesc2EditTxt.hint = ""
			discountEditTxt.hint = ""
			remark1EditTxt.hint = ""
			remark2EditTxt.hint = ""

			focQtyEditTxt.hint = ""
			focRemark1EditTxt.hint = ""
		} else {
			// In an open transaction, type 3 lines lock quantity, price and discount, while
			// descriptions and remarks stay editable.
			if (dtl.type == 3) {
				plusBtn.isEnabled = false
				qtyEditTxt.isEnabled = false
				minusBtn.isEnabled = false
				unitPriceEditTxt.isEnabled = false
				discountEditTxt.isEnabled = false

				plusBtn.setTextColor(Color.LTGRAY)
				minusBtn.setTextColor(Color.LTGRAY)

				discountEditTxt.hint = ""
			}
		}

		// The label depends only on isAdd and lock state; every label leads to the same handler.
		if (isAdd) {
			if (transMgr.mTrans!!.is_cancelled == 1 || transMgr.mTrans!!.is_confirm == 1 || isTransPaid) {
				saveOrUpdateBtn.text = "Close"
			} else {
				saveOrUpdateBtn.text = "Update to Cart"
			}
		} else {
			saveOrUpdateBtn.text = "Add to Cart"
		}
	}

	private fun setupOnClickListener() {
		// Plus adds 1 to the parsed quantity and reformats it, e.g. 2.5 becomes 3.5 at the stock
		// decimals. Empty or unparseable text resets to 1. setText also fires the quantity
		// TextWatcher, so checkPriceRule and calculateTransDetail run twice per tap.
		plusBtn.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				// Focus and keyboard are dropped before the field is rewritten.
				if (qtyEditTxt.isFocused) {
					qtyEditTxt.clearFocus()
					hideKeyboard(this@CartDetailActivity, qtyEditTxt)
				}

				val myQty = qtyEditTxt.text.toString()
				if (myQty.isNotEmpty()) {
					val parseQty: Double? = myQty.toDoubleOrNull()

					if (parseQty != null) {
						val calculateQty = parseQty + 1
						val temp = transMgr.numberFormatDouble(
							transMgr.mCompInfo.stock_decimal,
							calculateQty
						)
						dtl.quantity = temp.toDouble()
						qtyEditTxt.setText(temp)
						checkPriceRule()
						calculateTransDetail()
					} else {
						dtl.quantity = 1.00
						val temp = transMgr.numberFormatDouble(
							transMgr.mCompInfo.stock_decimal,
							dtl.quantity
						)
						qtyEditTxt.setText(temp)
						checkPriceRule()
						calculateTransDetail()
					}
				} else {
					dtl.quantity = 1.00
					val temp = transMgr.numberFormatDouble(
						transMgr.mCompInfo.stock_decimal,
						dtl.quantity
					)
					qtyEditTxt.setText(temp)
					checkPriceRule()
					calculateTransDetail()
				}
			}
		})

		qtyEditTxt.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(s: Editable) {

			}

			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
			}

			// Runs on every keystroke. A parseable value is rounded to stock_decimal into
			// dtl.quantity, and price rules are re-applied. Empty or non-numeric text counts as
			// quantity 0. The field text itself is left alone, so typing is not disturbed.
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
				if (qtyEditTxt.text.isNotEmpty()) {
					val parseQty: Double? = qtyEditTxt.text.toString().toDoubleOrNull()
					if (parseQty != null) {
						val temp = transMgr.numberFormatDouble(
							transMgr.mCompInfo.stock_decimal,
							parseQty
						)
						dtl.quantity = temp.toDouble()
						checkPriceRule()
					} else {
						dtl.quantity = 0.00
					}
				} else {
					dtl.quantity = 0.00
				}

				calculateTransDetail()
			}
		})

		// Enter on key-up commits the quantity. Positive values are written back formatted, while
		// zero, negative or invalid input empties the field and sets quantity 0. Returning true
		// consumes the Enter; key-down and other keys fall through.
		qtyEditTxt.setOnKeyListener(object : View.OnKeyListener {
			override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event!!.action == KeyEvent.ACTION_UP) {
						if (qtyEditTxt.text.isNotEmpty()) {
							val parseQty: Double? = qtyEditTxt.text.toString().toDoubleOrNull()
							if (parseQty != null) {
								if (parseQty > 0) {
									val temp = transMgr.numberFormatDouble(
										transMgr.mCompInfo.stock_decimal,
										parseQty
									)
									dtl.quantity = temp.toDouble()
									qtyEditTxt.setText(temp)
									checkPriceRule()
								} else {
									dtl.quantity = 0.00
									qtyEditTxt.setText("")
								}
							} else {
								dtl.quantity = 0.00
								qtyEditTxt.setText("")
							}
						} else {
							dtl.quantity = 0.00
							qtyEditTxt.setText("")
						}
						calculateTransDetail()

						qtyEditTxt.clearFocus()
						hideKeyboard(this@CartDetailActivity, qtyEditTxt)
						return true
					}
				}
				return false
			}
		})

		// Minus subtracts 1 only above 1. At 1 or below (e.g. 1 or 0.5) the quantity becomes 0,
		// and the quantity and discount fields are emptied. An empty field does nothing. A
		// quantity of 0 makes the saved result carry isDelete true.
		minusBtn.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				if (qtyEditTxt.isFocused) {
					qtyEditTxt.clearFocus()
					hideKeyboard(this@CartDetailActivity, qtyEditTxt)
				}

				val myQty = qtyEditTxt.text.toString()
				if (myQty.isNotEmpty()) {
					val parseQty: Double? = myQty.toDoubleOrNull()

					if (parseQty != null && parseQty > 1) {
						val calculateQty = parseQty - 1
						val temp = transMgr.numberFormatDouble(
							transMgr.mCompInfo.stock_decimal,
							calculateQty
						)
						dtl.quantity = temp.toDouble()
						qtyEditTxt.setText(temp)
						checkPriceRule()
					} else {
						dtl.quantity = 0.00
						qtyEditTxt.setText("")
						discountEditTxt.setText("")
					}

					calculateTransDetail()
				}
			}
		})

		// Each change parses the price, rounds it to price_decimal into dtl.unit_price and
		// recalculates. Empty or invalid text counts as 0. No minimum-price check happens here; it
		// runs on save.
		unitPriceEditTxt.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(s: Editable) {

			}

			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
				if (unitPriceEditTxt.text.isNotEmpty()) {
					val parseUnitPrice: Double? =
						unitPriceEditTxt.text.toString().toDoubleOrNull()
					if (parseUnitPrice != null) {
						val temp = transMgr.numberFormatDouble(
							transMgr.mCompInfo.price_decimal,
							parseUnitPrice
						)
						dtl.unit_price = temp.toDouble()
					} else {
						dtl.unit_price = 0.00
					}
				} else {
					dtl.unit_price = 0.00
				}

				calculateTransDetail()
			}
		})

		// Enter only closes the keyboard, because the watcher has already applied the price.
		unitPriceEditTxt.setOnKeyListener(object : View.OnKeyListener {
			override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event!!.action == KeyEvent.ACTION_UP) {
						unitPriceEditTxt.clearFocus()
						hideKeyboard(this@CartDetailActivity, unitPriceEditTxt)
						return true
					}
				}
				return false
			}
		})

		// Discount editing is handled by DiscountClickListener, which receives this activity.
		discountEditTxt.setOnClickListener(
			DiscountClickListener(
				activity = this@CartDetailActivity
			)
		)

		stkPriceInfoImgView.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				viewPriceInfo()
			}
		})

		// Description and remark watchers copy text straight into dtl without recalculating, since
		// these fields do not enter the amount calculation.
		stkDescEditTxt.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(s: Editable) {

			}

			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
				dtl.description = stkDescEditTxt.text.toString()
			}
		})

		stkDesc2EditTxt.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(s: Editable) {

			}

			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
				dtl.description2 = stkDesc2EditTxt.text.toString()
			}
		})

		remark1EditTxt.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(s: Editable) {

			}

			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
				dtl.remark_dtl1 = remark1EditTxt.text.toString()
			}
		})

		remark2EditTxt.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(s: Editable) {

			}

			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
				dtl.remark_dtl2 = remark2EditTxt.text.toString()
			}
		})

		// The FOC quantity lives only as text in focQtyEditTxt, never in dtl, and is read at save
		// time. Plus adds 1; empty becomes 1, and invalid text is cleared.
		focPlusBtn.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				if (focQtyEditTxt.isFocused) {
					focQtyEditTxt.clearFocus()
					hideKeyboard(this@CartDetailActivity, focQtyEditTxt)
				}
				val myQty = focQtyEditTxt.text.toString()
				if (myQty.isNotEmpty()) {
					val parseQty: Double? = myQty.toDoubleOrNull()
					if (parseQty != null) {
						val calculateQty = parseQty + 1
						val temp = transMgr.numberFormatDouble(
							transMgr.mCompInfo.stock_decimal,
							calculateQty
						)
						focQtyEditTxt.setText(temp)
					} else {
						focQtyEditTxt.setText("")
					}
				} else {
					focQtyEditTxt.setText("1")
				}
			}
		})

		// Enter reformats the FOC quantity to stock_decimal. Unlike the main quantity, zero or
		// negative values are kept here and only dropped by saveCartDetail.
		focQtyEditTxt.setOnKeyListener(object : View.OnKeyListener {
			override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event!!.action == KeyEvent.ACTION_UP) {
						val focQty = focQtyEditTxt.text.toString()
						if (focQty.isNotEmpty()) {
							val parseFoc: Double? = focQty.toDoubleOrNull()
							if (parseFoc != null) {
								val temp = transMgr.numberFormatDouble(
									transMgr.mCompInfo.stock_decimal,
									parseFoc
								)
								focQtyEditTxt.setText(temp)
							} else {
								focQtyEditTxt.setText("")
							}
						} else {
							focQtyEditTxt.setText("")
						}

						focQtyEditTxt.clearFocus()
						hideKeyboard(this@CartDetailActivity, focQtyEditTxt)
						return true
					}
				}
				return false
			}
		})

		// Same rule as the main minus: values above 1 drop by 1, and anything else empties the
		// field. No totals change.
		focMinusBtn.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				if (focQtyEditTxt.isFocused) {
					focQtyEditTxt.clearFocus()
					hideKeyboard(this@CartDetailActivity, focQtyEditTxt)
				}

				if (focQtyEditTxt.text.isNotEmpty()) {
					val myQty = focQtyEditTxt.text.toString()
					if (myQty.isNotEmpty()) {
						val parseQty: Double? = myQty.toDoubleOrNull()
						if (parseQty != null && parseQty > 1) {
							val calculateQty = parseQty - 1
							val temp = transMgr.numberFormatDouble(
								transMgr.mCompInfo.stock_decimal,
								calculateQty
							)
							focQtyEditTxt.setText(temp)
						} else {
							focQtyEditTxt.setText("")
						}
					}
				}
			}
		})

		// Saving first checks the unit price in mode 1. When checkMinPrice opens a dialog it
		// returns false, and in warning mode the dialog's Ok calls saveCartDetail itself.
		saveOrUpdateBtn.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				val isMinSalesPrice: Boolean = checkMinPrice(dtl.unit_price, 1)
				if (!isMinSalesPrice) {
					return
				}
				saveCartDetail()
			}
		})

		// Opens the batch picker for this stock. Its choice returns to onActivityResult under
		// 10027.
		batchLinearLayout.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				val intent =
					Intent(this@CartDetailActivity, StockBatchActivity::class.java).apply {
						flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
						putExtra("stock", stk)
						putExtra("compInfo", transMgr.mCompInfo)
						putExtra("isFromStkDetail", false)
					}
				startActivityForResult(intent, 10027)
				overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
			}
		})
	}

	/**
	 * Amounts are always shown with two decimals, whatever price_decimal is. Tax reads as code,
	 * rate with a percent sign, then amount. String.format uses the default locale, so the decimal
	 * separator follows the device.
	 */
	private fun displayTotalAmount() {
		subtotalTxtView.text = String.format("%.2f", dtl.sub_total)
		taxAmtTxtView.text = "${dtl.tax_code} ${dtl.tax_rate}%" + String.format(
			" %.2f",
			dtl.tax_amt
		)
		totalAmtTxtView.text = String.format("%.2f", dtl.tax_inc_amt)
	}

	/**
	 * A locked transaction closes without setting a result. Otherwise the result carries dtl,
	 * idxDtl, stock and isDelete, which is true at quantity 0 or below. Only the add-cart path
	 * also sends isAdd. The FOC quantity is normalised first: a positive value is formatted, and
	 * anything else becomes an empty string.
	 */
	private fun saveCartDetail() {
		if (transMgr.mTrans!!.is_cancelled == 1 || transMgr.mTrans!!.is_confirm == 1 || isTransPaid) {
			finish()
			overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
		} else {
			if (isFromAddCart) {
				val resultIntent = Intent().apply {
					putExtra("isAdd", isAdd)
					putExtra("transDtl", dtl)
					putExtra("idxDtl", idxDtl)
					putExtra("stock", stk)
					putExtra("isDelete", (dtl.quantity <= 0.00))

					val parseQty: Double? = focQtyEditTxt.text.toString().toDoubleOrNull()
					if (parseQty != null && parseQty > 0) {
						val temp = transMgr.numberFormatDouble(
							transMgr.mCompInfo.stock_decimal,
							parseQty
						)
						focQtyEditTxt.setText(temp)
					} else {
						focQtyEditTxt.setText("")
					}

					putExtra("focQty", focQtyEditTxt.text.toString())
					putExtra("focRemark", focRemark1EditTxt.text.toString())
				}
				// The result is set before finish so the caller receives it with RESULT_OK.
				setResult(Activity.RESULT_OK, resultIntent)
				finish()
				overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
			} else {
				val resultIntent = Intent().apply {
					putExtra("transDtl", dtl)
					putExtra("idxDtl", idxDtl)
					putExtra("stock", stk)
					putExtra("isDelete", (dtl.quantity <= 0.00))

					val parseQty: Double? = focQtyEditTxt.text.toString().toDoubleOrNull()
					if (parseQty != null && parseQty > 0) {
						val temp = transMgr.numberFormatDouble(
							transMgr.mCompInfo.stock_decimal,
							parseQty
						)
						focQtyEditTxt.setText(temp)
					} else {
						focQtyEditTxt.setText("")
					}

					putExtra("focQty", focQtyEditTxt.text.toString())
					putExtra("focRemark", focRemark1EditTxt.text.toString())
				}
				setResult(Activity.RESULT_OK, resultIntent)
				finish()
				overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
			}
		}
	}

	/**
	 * Passes the transaction, stock and company info to the price info screen. Its choice comes
	 * back under 10009.
	 */
	private fun viewPriceInfo() {
		val intent = Intent(this, PriceInfoActivity::class.java).apply {
			flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
			putExtra("trans", transMgr.mTrans)
			putExtra("stock", stk)
			putExtra("isAdd", isAdd)
			putExtra("idxDtl", idxDtl)
			putExtra("compInfo", transMgr.mCompInfo)
		}
		startActivityForResult(intent, 10009)
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
	}

	/**
	 * Applies a price-tag choice: price rounded to price_decimal, quantity rounded to
	 * stock_decimal, and the given discount pattern. The setText calls also fire the price and
	 * quantity watchers, and the quantity watcher can re-run checkPriceRule before the final
	 * recalculation.
	 */
	private fun changePriceTagInfo(price: Double, qty: Double, disc: String) {
		val temp =
			transMgr.priceFormatDouble(transMgr.mCompInfo.price_decimal, price)
		dtl.unit_price = temp.toDouble()
		unitPriceEditTxt.setText(temp)

		val tempQty =
			transMgr.priceFormatDouble(transMgr.mCompInfo.stock_decimal, qty)
		dtl.quantity = tempQty.toDouble()
		qtyEditTxt.setText(tempQty)

		dtl.disc_pattern = disc
		discountEditTxt.setText(dtl.disc_pattern)

		calculateTransDetail()
	}

	fun dismissPriceInfo() {
		priceInfoDialog?.dismiss()
	}

	/**
	 * Requires setting 6 to be T. A price under the minimum returns early; in warning mode the
	 * dialog's Ok applies the price itself. An accepted price clears the discount pattern.
	 */
	fun changePrice(price: Double) {
		val isEditPrice = checkSettingOnly(6, "T")
		if (isEditPrice) {
			val isMinSalesPrice: Boolean = checkMinPrice(price, 2)
			if (!isMinSalesPrice) {
				return
			}

			val temp = transMgr.priceFormatDouble(transMgr.mCompInfo.price_decimal, price)
			dtl.unit_price = temp.toDouble()
			unitPriceEditTxt.setText(temp)

			dtl.disc_pattern = ""
			discountEditTxt.setText(dtl.disc_pattern)

			calculateTransDetail()
		} else {
			Toast.makeText(
				this,
				"You're not allow to edit price !",
				Toast.LENGTH_SHORT
			).show()
		}
	}

	/**
	 * Hidden remarks are emptied on screen only. Watchers are not attached yet, so dtl keeps its
	 * remark values. Each checkUserSetting call disables or hides one widget when its setting
	 * matches, while 36 and 37 only copy values into discountPattern and disableDiscType.
	 */
	private fun checkViewBasedOnSetting() {
		val setShowRemark1 = myPref.getBoolean(showRemark1Key, true)
		val setShowRemark2 = myPref.getBoolean(showRemark2Key, true)

		if (!setShowRemark1) {
			remark1EditTxt.setText("")
		}

		if (!setShowRemark2) {
			remark2EditTxt.setText("")
		}

		checkUserSetting(4, "F")
		checkUserSetting(6, "F")
		checkUserSetting(21, "F")
		getSettingValue(36)
		getSettingValue(37)
		checkUserSetting(30, "T")//******************foc//
		checkUserSetting(31, "F")//******************edit desc//
		checkUserSetting(32, "F")//******************edit desc2//
		checkUserSetting(33, "F")//******************remark 1//
		checkUserSetting(34, "F")//******************remark 2//
	}

	/**
	 * Applies the widget change and returns true at the first setting whose id and value both
	 * match. An id without a case keeps scanning and ends with false. Setting 21 replaces the
	 * balance text with the UOM alone, in black.
	 */
	private fun checkUserSetting(sID: Int, status: String): Boolean {
		loop@ for (setting in userHasSettingList) {
			if (setting.setting_id == sID && setting.value == status) {
				when (sID) {
					4 -> {
						discountEditTxt.isEnabled = false
						discountEditTxt.setBackgroundResource(R.drawable.edittextdisable_rounded_border)
					}
					6 -> unitPriceEditTxt.isEnabled = false
					21 -> {
						stkBalQtyTxtView.text = stk.uom
						stkBalQtyTxtView.setTextColor(Color.BLACK)
					}
					30 -> {
						focQty1LL.visibility = View.GONE
						focRemark1LL.visibility = View.GONE
					}
					31 -> stkDescEditTxt.isEnabled = false
					32 -> stkDesc2EditTxt.isEnabled = false
					33 -> remark1EditTxt.isEnabled = false
					34 -> remark2EditTxt.isEnabled = false
					else -> continue@loop
				}
				return true
			}
		}
		return false
	}

	/**
	 * Lookup with no UI change: true when any setting has this id and exactly this value.
	 */
	private fun checkSettingOnly(sID: Int, status: String): Boolean {
		for (setting in userHasSettingList) {
			if (setting.setting_id == sID && setting.value == status) {
				return true
			}
		}
		return false
	}

	/**
	 * Every matching setting is applied in turn, so among duplicates the last one wins.
	 */
	private fun getSettingValue(sID: Int) {
		for (setting in userHasSettingList) {
			if (setting.setting_id == sID) {
				when (sID) {
					36 -> discountPattern = setting.value
					37 -> disableDiscType = setting.value
				}
			}
		}
	}

	//1 - save transaction, 2 - change price, 3 - change disc
	fun checkMinPrice(oriPrice: Double, mode: Int): Boolean {
		// The minimum is rounded with price_decimal. With a discount pattern, the value that
		// calculateItemDiscount returns for quantity 1, floored to two digits, is compared instead
		// of the raw price.
		val minPrice: Double = transMgr.priceFormatDouble(
			transMgr.mCompInfo.price_decimal,
			stk.min_sales_price
		).toDouble()
		var checkUnitPrice: Double = oriPrice
		if (dtl.disc_pattern.isNotEmpty()) {
			val discAmt =
				transMgr.calculateItemDiscount(
					oriPrice,
					1.00,
					dtl.disc_pattern
				)
			checkUnitPrice = toTwoDigitsFloor(discAmt)
		}
		// Only setting 16 matters: 1 skips the check, 2 warns and 3 blocks. A minimum of 0 or less
		// never triggers, and without setting 16 the result is true. For example, a minimum of
		// 10.00 against a checked 9.50 opens a dialog and returns false, so callers must stop and
		// let the dialog finish the action.
		for (setting in userHasSettingList) {
			if (setting.setting_id == 16 && setting.value == "1") {//******no check
				return true
			} else if (setting.setting_id == 16 && setting.value == "2") {//******warning
				if (minPrice > checkUnitPrice && minPrice > 0.00) {
					val alertDialogBuilder = android.app.AlertDialog.Builder(this)
					alertDialogBuilder.setTitle("Reminder")
					alertDialogBuilder
						.setMessage("System detected that the Unit Price is lower than Minimum Price! Do you still want to proceed?")
						.setCancelable(false)
						.setPositiveButton("Ok") { dialog, id ->
							when (mode) {//1 - save transaction, 2 - change price
								// Ok in mode 1 calls saveCartDetail directly without a second
								// check. Mode 2 applies the price the same way changePrice does.
								1 -> saveCartDetail()
								2 -> {
									val temp = transMgr.priceFormatDouble(
										transMgr.mCompInfo.price_decimal,
										oriPrice
									)
									dtl.unit_price = temp.toDouble()
									unitPriceEditTxt.setText(temp)
									dtl.disc_pattern = ""
									discountEditTxt.setText(dtl.disc_pattern)
									calculateTransDetail()
								}
							}
						}
						.setNegativeButton(
							"Cancel"
						) { dialog, id ->
							if (mode == 3) {//3 - change disc
								// Cancelling in mode 3 removes the discount pattern and
								// recalculates, so the rejected discount leaves the totals.
								dtl.disc_pattern = ""
								discountEditTxt.setText(dtl.disc_pattern)
								calculateTransDetail()
							}
							dialog.cancel()
						}

					// create alert dialog
					val alertDialog = alertDialogBuilder.create()

					// show it
					alertDialog.show()
					return false
				}
			} else if (setting.setting_id == 16 && setting.value == "3") {//******block
				// Block mode offers only Ok. Mode 3 drops the discount pattern; in modes 1 and 2
				// nothing is saved or applied.
				if (minPrice > checkUnitPrice && minPrice > 0.00) {
					val alertDialogBuilder = android.app.AlertDialog.Builder(this)
					alertDialogBuilder.setTitle("Warning")
					alertDialogBuilder
						.setMessage("System does not allow the Unit Price to be lower than Minimum Price!")
						.setCancelable(false)
						.setPositiveButton("Ok") { dialog, id ->
							if (mode == 3) {//3 - change disc
								dtl.disc_pattern = ""
								discountEditTxt.setText(dtl.disc_pattern)
								calculateTransDetail()
							}
						}

					// create alert dialog
					val alertDialog = alertDialogBuilder.create()

					// show it
					alertDialog.show()
					return false
				}
			}
		}
		return true
	}

	/**
	 * Runs under the same conditions as in setupData, but only the first rule in the list is
	 * examined. The price is recomputed only when that rule is named Price Tag with seq 1.
	 */
	private fun checkPriceRule() {
		if (isPriceRule) {
			for (setting in userHasSettingList) {
				if (setting.setting_id == 10) {
					if (priceRuleList.size > 0) {
						for (rule in priceRuleList) {
							if (rule.name == "Price Tag" && rule.seq == 1) {
								dtl = transMgr.getFinalPrice(transMgr.mTrans!!, dtl, priceRuleList)
								val temp = transMgr.priceFormatDouble(
									transMgr.mCompInfo.price_decimal,
									dtl.unit_price
								)
								// Writing the field fires the price watcher, which stores the
								// price and recalculates.
								unitPriceEditTxt.setText(temp)

								// Reading the rounded text back keeps dtl.unit_price equal to what
								// the field shows.
								val parseUnit: Double? = temp.toDoubleOrNull()
								if (parseUnit != null) {
									dtl.unit_price = parseUnit
								}

								discountEditTxt.setText(dtl.disc_pattern)
							}
							break
						}
					}
					break
				}
			}
		}
	}

	//for image
	private fun createImageViewPager() {
		// Keeps up to three pages on each side alive. The indicator is bound after the adapter is
		// set so that it sees the pages.
		val adapter = StockImageAdapter(
			this,
			supportFragmentManager,
			imgPathURL,
			stkImgList
		)
		mainCardsViewPager.adapter = adapter
		mainCardsViewPager.pageMargin = 10
		mainCardsViewPager.offscreenPageLimit = 3
		mainCardsPagerIndicator.setViewPager(mainCardsViewPager)
	}

	/**
	 * An empty path shows the stock_dummy drawable; otherwise the path is appended to imgPathURL.
	 */
	private fun loadPosterImage(imageView: ImageView, imgPath: String) {
		if (imgPath.isNotEmpty()) {
			imageView.loadImage("$imgPathURL$imgPath")
		} else {
			imageView.setImageResource(R.drawable.stock_dummy)
		}
	}

	/**
	 * With no images, a list holding one empty path still opens the viewer, which then shows the
	 * placeholder. On each page change, the tapped view stays the transition target.
	 */
	override fun onCardAction(position: Int, imgView: ImageView) {
		val myImgList: List<String> = if (stkImgList.size > 0) {
			stkImgList
		} else {
			listOf("")
		}
		val loader = ImageLoader<String> { imageView: ImageView, imgPath: String ->
			loadPosterImage(
				imageView,
				imgPath
			)
		}
		imgViewer = StfalconImageViewer.Builder<String>(this, myImgList, loader)
			.withStartPosition(position)
			.withTransitionFrom(imgView)
			.withImageChangeListener(object : OnImageChangeListener {
				override fun onImageChange(position: Int) {
					imgViewer.updateTransitionImage(imgView)
				}
			})
			.show()
	}

	//calculation
	fun calculateTransDetail() {
		// Order matters. The discounted subtotal comes first, tax is computed from it, and for
		// tax-inclusive lines the tax is then taken out of the subtotal. For example, sub_total
		// 106.00 with tax_amt 6.00 becomes 100.00, and tax_inc_amt becomes 106.00. For exclusive
		// lines, 100.00 plus 6.00 also gives 106.00.
		this.dtl = transMgr.calculateSubTotalWithDisc(dtl)
		dtl.tax_amt = transMgr.calculateTaxAmt(
			dtl.sub_total,
			dtl.tax_rate,
			dtl.is_tax_inclusive
		)
		if (dtl.is_tax_inclusive == 1) {//tax inclusive to exclusive
			dtl.sub_total = toTwoDigits(dtl.sub_total - dtl.tax_amt)
		}
		dtl.tax_inc_amt = toTwoDigits(dtl.sub_total + dtl.tax_amt)
		displayTotalAmount()
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate(R.menu.cart_detail_menu, menu)

		// Delete and update are shown only while the transaction is open.
		val delete = menu.findItem(R.id.action_cart_delete)
		val update = menu.findItem(R.id.action_cart_update)

		if (transMgr.mTrans!!.is_cancelled == 1 || transMgr.mTrans!!.is_confirm == 1 || isTransPaid) {
			delete.isVisible = false
			update.isVisible = false
		} else {
			delete.isVisible = true
			update.isVisible = true
		}
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			R.id.action_cart_delete -> {
				val myTitle: String
				val myMsg: String
				// Type 3 lines warn that related promotion items go too. Either way, this screen
				// only returns isDelete true with empty FOC values.
				if (dtl.type == 3) {
					myTitle = "Delete Promotion"
					myMsg = "Are you sure you want to delete this Promotion Item? All the related promotion items will be deleted"
				} else {
					myTitle = "Delete Item"
					myMsg = "Are you sure you want to delete this item?"
				}
				val alertDialogBuilder = android.app.AlertDialog.Builder(this)
				alertDialogBuilder.setTitle(myTitle)
				alertDialogBuilder
					.setMessage(myMsg)
					.setPositiveButton("Ok") { dialog, id ->
						dialog.cancel()
						val intentResult = Intent().apply {
							putExtra("isAdd", isAdd)
							putExtra("transDtl", dtl)
							putExtra("idxDtl", idxDtl)
							putExtra("stock", stk)
							putExtra("focQty", "")
							putExtra("focRemark", "")
							putExtra("isDelete", true)
						}
						setResult(Activity.RESULT_OK, intentResult)
						finish()
						overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
					}
					.setNegativeButton(
						"Cancel"
					) { dialog, id ->
						dialog.cancel()
					}

				// create alert dialog
				val alertDialog = alertDialogBuilder.create()

				// show it
				alertDialog.show()
				super.onOptionsItemSelected(item)
			}
			R.id.action_cart_update -> {
				// Same path as the save button. Returning false leaves the event unconsumed while
				// the minimum-price dialog decides.
				val isMinSalesPrice: Boolean = checkMinPrice(dtl.unit_price, 1)
				if (!isMinSalesPrice) {
					return false
				}
				saveCartDetail()
				super.onOptionsItemSelected(item)
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	/**
	 * Back never calls setResult, so edits made here are not returned.
	 */
	override fun onBackPressed() {
		super.onBackPressed()
		finish()
		overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
	}

	/**
	 * Up navigation behaves exactly like Back.
	 */
	override fun onSupportNavigateUp(): Boolean {
		onBackPressed()
		return true
	}

}
