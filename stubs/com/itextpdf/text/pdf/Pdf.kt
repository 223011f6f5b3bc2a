// Stand-in for iText's PdfReader, PdfStamper and PdfContentByte (iText is AGPL, not used here):
// they hand on to OpenPDF (com.lowagie.text.pdf).
package com.itextpdf.text.pdf

import com.itextpdf.text.Image
import java.io.OutputStream

class PdfReader(path: String) {
    internal val reader = com.lowagie.text.pdf.PdfReader(path)
    val numberOfPages: Int get() = reader.numberOfPages

    fun close() = reader.close()
}

class PdfStamper(reader: PdfReader, os: OutputStream) {
    private val stamper = com.lowagie.text.pdf.PdfStamper(reader.reader, os)

    fun getUnderContent(page: Int) = PdfContentByte(stamper.getUnderContent(page))

    fun close() = stamper.close()
}

class PdfContentByte internal constructor(private val content: com.lowagie.text.pdf.PdfContentByte) {
    fun addImage(image: Image) = content.addImage(image.image)
}
