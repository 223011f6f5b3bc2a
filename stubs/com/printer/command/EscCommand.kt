// Stand-in for the printer SDK's ESC/POS command builder (com.printer.command; the SDK is not
// served here). Each call appends its ESC/POS bytes, and text as UTF-8 bytes, to `command`, the
// Vector<Byte> the callers read and hand to the printer port; a run reads the bytes there.
package com.printer.command

import android.graphics.Bitmap
import android.graphics.Color
import java.util.Vector

class EscCommand {
    enum class FONT { FONTA, FONTB }

    enum class ENABLE { OFF, ON }

    enum class JUSTIFICATION { LEFT, CENTER, RIGHT }

    @get:JvmName("commandBytes")
    val command = Vector<Byte>()

    fun getCommand(): Vector<Byte> = command

    fun addInitializePrinter() = add(0x1B, 0x40)

    fun addSelectJustification(justification: JUSTIFICATION) = add(0x1B, 0x61, justification.ordinal)

    /** ESC ! with font B, emphasized, double height, double width and underline bits. */
    fun addSelectPrintModes(font: FONT, emphasized: ENABLE, doubleHeight: ENABLE, doubleWidth: ENABLE, underline: ENABLE) =
        add(0x1B, 0x21, font.ordinal or (emphasized.ordinal shl 3) or (doubleHeight.ordinal shl 4) or
            (doubleWidth.ordinal shl 5) or (underline.ordinal shl 7))

    fun addText(text: String) {
        command.addAll(text.toByteArray().toList())
    }

    fun addUserCommand(bytes: ByteArray) {
        command.addAll(bytes.toList())
    }

    fun addCutAndFeedPaper(feed: Byte) = add(0x1D, 0x56, 66, feed.toInt())

    /** GS v 0 raster image: the bitmap scaled to `width` dots, dark pixels printed. */
    fun addRastBitImage(bitmap: Bitmap, width: Int, mode: Int) {
        val height = bitmap.height * width / bitmap.width
        val image = Bitmap.createScaledBitmap(bitmap, width, height, true)
        val rowBytes = (width + 7) / 8
        add(0x1D, 0x76, 0x30, mode, rowBytes % 256, rowBytes / 256, height % 256, height / 256)
        for (y in 0 until height) for (b in 0 until rowBytes) {
            var v = 0
            for (bit in 0 until 8) {
                val x = b * 8 + bit
                val c = if (x < width) image.getPixel(x, y) else Color.WHITE
                if (Color.alpha(c) > 127 && Color.red(c) + Color.green(c) + Color.blue(c) < 384) v = v or (0x80 shr bit)
            }
            command.add(v.toByte())
        }
    }

    private fun add(vararg bytes: Int) {
        bytes.forEach { command.add(it.toByte()) }
    }
}
