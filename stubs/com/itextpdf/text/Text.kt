// Stand-in for iText's Image and PageSize (iText is AGPL, not used here): they hand on to OpenPDF
// (com.lowagie.text).
package com.itextpdf.text

import com.lowagie.text.Rectangle

class Image private constructor(internal val image: com.lowagie.text.Image) {

    fun scaleToFit(width: Float, height: Float) = image.scaleToFit(width, height)

    fun getScaledWidth() = image.scaledWidth

    fun getScaledHeight() = image.scaledHeight

    fun setAbsolutePosition(x: Float, y: Float) = image.setAbsolutePosition(x, y)

    companion object {
        @JvmStatic
        fun getInstance(path: String): Image? = Image(com.lowagie.text.Image.getInstance(path))
    }
}

object PageSize {
    val A4: Rectangle = com.lowagie.text.PageSize.A4
}
