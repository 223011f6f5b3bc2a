package com.galletix.thundersales.views.components.holder

import android.text.Editable
import android.text.TextWatcher

/**
 * Watcher of the grid's quantity field. The quantity is committed when the field loses focus, so
 * typing itself does nothing.
 */
class QtyTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
