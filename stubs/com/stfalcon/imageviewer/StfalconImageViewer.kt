// Stand-in for StfalconImageViewer (the library is not served here): a full-screen dialog with one
// ImageView that the caller's loader fills with the current image; a tap shows the next image and
// tells the change listener. No transition animation.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.widget.ImageView
import com.stfalcon.imageviewer.listeners.OnImageChangeListener
import com.stfalcon.imageviewer.loader.ImageLoader

class StfalconImageViewer<T> private constructor(private val builder: Builder<T>) {

    private val imageView = ImageView(builder.context)
    private var position = builder.startPosition.coerceIn(0, builder.images.size - 1)

    init {
        imageView.setOnClickListener {
            position = (position + 1) % builder.images.size
            builder.imageLoader.loadImage(imageView, builder.images[position])
            builder.imageChangeListener?.onImageChange(position)
        }
        builder.imageLoader.loadImage(imageView, builder.images[position])
        Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(imageView)
            show()
        }
    }

    /** There is no transition to aim here. */
    fun updateTransitionImage(imageView: ImageView?) {}

    class Builder<T>(internal val context: Context, internal val images: List<T>, internal val imageLoader: ImageLoader<T>) {
        internal var startPosition = 0
        internal var imageChangeListener: OnImageChangeListener? = null

        fun withStartPosition(position: Int) = apply { startPosition = position }

        fun withTransitionFrom(imageView: ImageView?) = this

        fun withImageChangeListener(listener: OnImageChangeListener) = apply { imageChangeListener = listener }

        fun show() = StfalconImageViewer(this)
    }
}
