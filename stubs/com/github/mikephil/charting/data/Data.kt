// Stand-in for MPAndroidChart's chart data (the library is not served here): entries, a bar data
// set with its colours and value style, and the data a BarChart shows.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

open class Entry(val x: Float, val y: Float)

class BarEntry(x: Float, y: Float) : Entry(x, y)

class BarDataSet(val entries: List<BarEntry>, val label: String) {
    var colors: List<Int> = listOf(Color.GRAY)
    var valueFormatter = ValueFormatter()
    var valueTextColor = Color.BLACK
    var valueTextSize = 10f
}

class BarData(dataSet: BarDataSet) {
    val dataSets = arrayListOf(dataSet)

    fun clearValues() = dataSets.clear()
}
