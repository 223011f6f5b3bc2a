// Stand-in for MPAndroidChart's Highlight (the library is not served here): the tapped point.
package com.github.mikephil.charting.highlight

class Highlight(val x: Float, val y: Float)
