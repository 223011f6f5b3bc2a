// Stand-in for StfalconImageViewer's image loader (the library is not served here): the caller
// puts one image into the viewer's ImageView.
package com.stfalcon.imageviewer.loader

import android.widget.ImageView

fun interface ImageLoader<T> {
    fun loadImage(imageView: ImageView, image: T)
}
