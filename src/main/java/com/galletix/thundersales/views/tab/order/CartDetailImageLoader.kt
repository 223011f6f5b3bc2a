/*
 * Wraps a function as the image viewer's ImageLoader, passing each view and item straight through.
 */
package com.galletix.thundersales.views.tab.order

import android.widget.ImageView
import com.stfalcon.imageviewer.loader.ImageLoader

class CartDetailImageLoader(private val function: (ImageView, Any?) -> Any) : ImageLoader {
    override fun loadImage(imageView: ImageView, any: Any?) {
        function.invoke(imageView, any)
    }
}
