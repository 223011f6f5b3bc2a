// Stand-in for MPAndroidChart's value formatters (the library is not served here).
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase
import kotlin.math.roundToInt

open class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()

    open fun getFormattedValue(value: Float, axis: AxisBase?): String = getFormattedValue(value)
}

/** Shows the label at the index x rounds to, or "" past the list. */
class IndexAxisValueFormatter(private val labels: List<String>) : ValueFormatter() {
    override fun getFormattedValue(value: Float) = labels.getOrElse(value.roundToInt()) { "" }
}
