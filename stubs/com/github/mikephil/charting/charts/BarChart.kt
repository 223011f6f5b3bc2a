// Stand-in for MPAndroidChart's BarChart (the library is not served here). A plain view: each entry
// of its data is drawn as a bar with its value above it and, while the x axis draws labels, its
// label below; the custom legend is drawn as a line of coloured labels at the bottom. A tap on a
// bar, while touch is on, hands that entry to the value-selected listener. No zoom, no animation.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

class BarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    val legend = Legend()
    val xAxis = XAxis()
    val axisRight = AxisBase()
    val description = Description()
    var data: BarData? = null
        set(value) {
            field = value
            invalidate()
        }
    val barData: BarData get() = data!!

    private var touchEnabled = true
    private var listener: OnChartValueSelectedListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    /** Zoom is not drawn here. */
    fun setPinchZoom(enabled: Boolean) {}

    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    fun setOnChartValueSelectedListener(l: OnChartValueSelectedListener) {
        listener = l
    }

    fun notifyDataSetChanged() = invalidate()

    override fun onDraw(canvas: Canvas) {
        val set = data?.dataSets?.firstOrNull() ?: return
        if (set.entries.isEmpty()) return
        val text = set.valueTextSize * resources.displayMetrics.density
        paint.textSize = text
        val legendOn = legend.isEnabled && legend.customEntries.isNotEmpty()
        val bottom = height - text * ((if (xAxis.labelsShown) 1.5f else 0f) + (if (legendOn) 1.5f else 0f))
        val max = set.entries.maxOf { it.y }.coerceAtLeast(1f)
        val slot = width.toFloat() / set.entries.size
        set.entries.forEachIndexed { i, e ->
            val left = slot * i
            val top = bottom - (bottom - text * 1.5f) * e.y.coerceAtLeast(0f) / max
            paint.color = set.colors[i % set.colors.size]
            canvas.drawRect(left + slot * 0.15f, top, left + slot * 0.85f, bottom, paint)
            paint.color = set.valueTextColor
            canvas.drawText(set.valueFormatter.getFormattedValue(e.y), left + slot / 2, top - text * 0.3f, paint)
            if (xAxis.labelsShown) {
                canvas.drawText(xAxis.valueFormatter.getFormattedValue(e.x, xAxis), left + slot / 2, bottom + text * 1.2f, paint)
            }
        }
        if (legendOn) {
            val step = width.toFloat() / legend.customEntries.size
            legend.customEntries.forEachIndexed { i, entry ->
                paint.color = entry.formColor
                canvas.drawText(entry.label, step * (i + 0.5f), height - text * 0.3f, paint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val entries = data?.dataSets?.firstOrNull()?.entries
        if (!touchEnabled || entries.isNullOrEmpty()) return false
        if (event.action == MotionEvent.ACTION_UP) {
            val e = entries[(event.x / width * entries.size).toInt().coerceIn(0, entries.size - 1)]
            listener?.onValueSelected(e, Highlight(e.x, e.y))
        }
        return true
    }
}
