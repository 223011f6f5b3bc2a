// Stand-in for StfalconImageViewer's page-change listener (the library is not served here).
package com.stfalcon.imageviewer.listeners

fun interface OnImageChangeListener {
    fun onImageChange(position: Int)
}
