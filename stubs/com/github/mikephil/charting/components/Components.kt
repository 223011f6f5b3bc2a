// Stand-in for MPAndroidChart's chart components (the library is not served here): the legend,
// its entries, the description and the axes, holding what the stand-in BarChart draws.
package com.github.mikephil.charting.components

import android.graphics.DashPathEffect
import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
}

class Description : ComponentBase()

class Legend : ComponentBase() {
    enum class LegendForm { CIRCLE }

    var isWordWrapEnabled = false
    internal val customEntries = ArrayList<LegendEntry>()

    fun setCustom(entries: List<LegendEntry>) {
        customEntries.clear()
        customEntries.addAll(entries)
    }

    fun resetCustom() = customEntries.clear()
}

class LegendEntry(
    val label: String,
    form: Legend.LegendForm,
    formSize: Float,
    formLineWidth: Float,
    formLineDashEffect: DashPathEffect?,
    val formColor: Int
)

open class AxisBase : ComponentBase() {
    internal var labelsShown = true

    fun setDrawLabels(enabled: Boolean) {
        labelsShown = enabled
    }
}

class XAxis : AxisBase() {
    var granularity = 1f
    var valueFormatter = ValueFormatter()

    /** Grid lines are not drawn here. */
    fun setDrawGridLines(enabled: Boolean) {}
}
