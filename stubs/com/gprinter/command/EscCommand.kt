// Stand-in for the gprinter SDK's ESC/POS command builder (the SDK is not served here). It hands
// each call on to the stand-in com.printer.command.EscCommand, so its bytes, text as UTF-8, stay
// in `command`, the Vector<Byte> the callers read and hand to the printer port.
package com.gprinter.command

import android.graphics.Bitmap
import com.printer.command.EscCommand as Esc

class EscCommand {
    enum class FONT { FONTA }

    enum class ENABLE { OFF, ON }

    enum class JUSTIFICATION { LEFT, CENTER }

    private val esc = Esc()
    val command get() = esc.command

    fun addInitializePrinter() = esc.addInitializePrinter()

    fun addSelectJustification(justification: JUSTIFICATION) = esc.addSelectJustification(Esc.JUSTIFICATION.valueOf(justification.name))

    fun addSelectPrintModes(font: FONT, emphasized: ENABLE, doubleHeight: ENABLE, doubleWidth: ENABLE, underline: ENABLE) =
        esc.addSelectPrintModes(Esc.FONT.valueOf(font.name), on(emphasized), on(doubleHeight), on(doubleWidth), on(underline))

    /** ESC E n */
    fun addTurnEmphasizedModeOnOrOff(enable: ENABLE) = esc.addUserCommand(byteArrayOf(0x1B, 0x45, enable.ordinal.toByte()))

    fun addText(text: String) = esc.addText(text)

    fun addCutAndFeedPaper(feed: Byte) = esc.addCutAndFeedPaper(feed)

    /** A missing bitmap adds nothing. */
    fun drawJpgImage(bitmap: Bitmap?, width: Int) {
        if (bitmap != null) esc.addRastBitImage(bitmap, width, 0)
    }

    private fun on(enable: ENABLE) = Esc.ENABLE.valueOf(enable.name)
}
