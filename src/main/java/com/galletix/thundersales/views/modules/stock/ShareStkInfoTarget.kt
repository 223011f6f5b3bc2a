/*
 * Picasso target that puts a loaded image on a share Intent. The bitmap goes through the
 * activity's getBitmapFromView and is set as EXTRA_STREAM. The failure and prepare callbacks do
 * nothing, so a failed load leaves the intent without a stream.
 */
package com.galletix.thundersales.views.modules.stock

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class ShareStkInfoTarget(
    private val intent: Intent,
    private val activity: StockDetailActivity
) : Target {
    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        intent.putExtra(
            Intent.EXTRA_STREAM,
            activity.getBitmapFromView(bitmap)
        )
    }

    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
    }
}
