package com.galletix.thundersales.utils.extension

import android.content.Context
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast
import com.galletix.thundersales.models.PriceEncodingDtl
import com.galletix.thundersales.views.tab.mCurrency
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/*=====Numbers=====*/
// Fixed number of decimals, half up, with a "." separator: 12.5.toStringAsFixed(2) gives "12.50"
fun Double.toStringAsFixed(digits: Int): String = String.format(Locale.US, "%.${digits}f", this)
@JvmName("toStringAsFixedOf") fun toStringAsFixed(value: Double, digits: Int) = value.toStringAsFixed(digits)

// Rounded half up to the given decimals
fun Double.toDigits(digits: Int): Double = BigDecimal(toString()).setScale(digits, RoundingMode.HALF_UP).toDouble()
@JvmName("toDigitsOf") fun toDigits(value: Double, digits: Int) = value.toDigits(digits)
fun toDigitsNumber(value: Double, digits: Int): Number = BigDecimal(value.toString()).setScale(digits, RoundingMode.HALF_UP)

fun Double.toTwoDigits(): Double = toDigits(2)
@JvmName("toTwoDigitsOf") fun toTwoDigits(value: Double) = value.toTwoDigits()

// Rounded down to the given decimals: 1.239 gives 1.23
fun Double.toDigitsFloor(digits: Int): Double = BigDecimal(toString()).setScale(digits, RoundingMode.FLOOR).toDouble()
@JvmName("toDigitsFloorOf") fun toDigitsFloor(value: Double, digits: Int) = value.toDigitsFloor(digits)
fun Double.toTwoDigitsFloor(): Double = toDigitsFloor(2)

// Amounts with thousands separators: 1234.5 gives "1,234.50"
fun Double.toNumberFormat(): String = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)).format(this)
@JvmName("toNumberFormatOf") fun toNumberFormat(value: Double) = value.toNumberFormat()

// Quantities without trailing zeros: 3.0 gives "3", 2.5 gives "2.5"
fun Double.toQtyFormat(): String = DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(this)

/*=====Strings=====*/
// Prefixes the currency of the app: "12.50" gives "RM 12.50"
fun String.currency(): String = "$mCurrency $this"
@JvmName("currencyOf") fun currency(value: String) = value.currency()

// A JSON null read through optString comes back as "null"
fun String.clearNull(): String = if (this == "null") "" else this
@JvmName("clearNullOf") fun clearNull(value: String) = value.clearNull()
fun String.clearNullZero(): String = if (this == "null" || isEmpty()) "0" else this

/**
 * Shows a price in the company's price code: each character that the encoding table lists under
 * price_original is replaced by its price_encode_char, any other character stays.
 */
fun String.priceEncrypt(encList: ArrayList<PriceEncodingDtl>): String =
    map { c -> encList.find { it.price_original == c.toString() }?.price_encode_char ?: c.toString() }.joinToString("")
@JvmName("priceEncryptOf") fun priceEncrypt(value: String, encList: ArrayList<PriceEncodingDtl>) = value.priceEncrypt(encList)

// The first step of a discount pattern as an amount: "1.5+2" gives 1.5; a percent step gives null
fun String.trimToOneDisc(): Double? = split("+").first().toDoubleOrNull()

fun String.jsonToStringList(): ArrayList<String> = Gson().fromJson(this, object : TypeToken<ArrayList<String>>() {}.type)

fun String.toEncode64(): String = Base64.encodeToString(toByteArray(), Base64.NO_WRAP)

/*=====Dates=====*/
fun String.toDate(pattern: String): Date = SimpleDateFormat(pattern, Locale.US).parse(this)!!

// A server date time "2024-01-31 14:05:00" is shown as "31/01/2024 02:05 PM"; other text as it is
fun String.toDateFormat(): String = try {
    SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(toDate("yyyy-MM-dd HH:mm:ss"))
} catch (e: Exception) { this }

fun Calendar.formatToServerDateDefaults(pattern: String = "yyyy-MM-dd"): String = SimpleDateFormat(pattern, Locale.US).format(time)
@JvmName("formatToServerDateDefaultsOf") fun formatToServerDateDefaults(cal: Calendar) = cal.formatToServerDateDefaults()
fun Date.formatToServerDateTimeDefaults(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(this)

fun addDays(date: Date, days: Int): Date = Calendar.getInstance().apply { time = date; add(Calendar.DAY_OF_MONTH, days) }.time

// Month of the year from 1 to 12
fun getMonth(cal: Calendar): Int = cal.get(Calendar.MONTH) + 1

/*=====Views=====*/
fun ImageView.loadImage(url: String) = Picasso.get().load(url).into(this)

fun Context.hideKeyboard(view: View) {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}

fun Context.showShortToast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
