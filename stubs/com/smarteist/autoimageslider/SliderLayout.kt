// Stand-in for autoimageslider (the library is not served here): SliderLayout is a plain ImageView
// that shows the current slide's drawable and scale type; a tap shows the next slide. It does not
// scroll by itself or animate.
package com.smarteist.autoimageslider

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

enum class IndicatorAnimations { SWAP }

enum class SliderAnimations { FADETRANSFORMATION }

class DefaultSliderView(context: Context) {
    internal var drawableRes = 0
    var imageScaleType = ImageView.ScaleType.FIT_CENTER
    var description = ""

    fun setImageDrawable(res: Int) {
        drawableRes = res
    }
}

class SliderLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    var indicatorAnimation = IndicatorAnimations.SWAP
    var scrollTimeInSec = 0
    private val slides = ArrayList<DefaultSliderView>()
    private var current = 0

    init {
        setOnClickListener { if (slides.isNotEmpty()) show((current + 1) % slides.size) }
    }

    fun setSliderTransformAnimation(animation: SliderAnimations) {}

    fun addSliderView(view: DefaultSliderView) {
        slides.add(view)
        if (slides.size == 1) show(0)
    }

    private fun show(i: Int) {
        current = i
        scaleType = slides[i].imageScaleType
        setImageResource(slides[i].drawableRes)
    }
}
