// Stand-in for ImageSlideshow's ImageSlider (the library is not served here): a plain ImageView
// that shows the current slide (a drawable, or a URL through Picasso); a tap shows the next one.
// It does not scroll by itself.
package com.denzcoskun.imageslider

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.denzcoskun.imageslider.constants.ScaleTypes
import com.denzcoskun.imageslider.models.SlideModel
import com.squareup.picasso.Picasso

class ImageSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    private var slides: List<SlideModel> = emptyList()
    private var current = 0

    init {
        setOnClickListener { if (slides.isNotEmpty()) show((current + 1) % slides.size) }
    }

    fun setImageList(imageList: List<SlideModel>, scaleTypes: ScaleTypes) {
        slides = imageList
        scaleType = scaleTypes.imageScaleType
        if (slides.isNotEmpty()) show(0)
    }

    private fun show(i: Int) {
        current = i
        val url = slides[i].imageUrl
        if (url != null) Picasso.get().load(url).into(this) else setImageResource(slides[i].imagePath)
    }
}
