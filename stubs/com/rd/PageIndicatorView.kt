// Stand-in for PageIndicatorView (the library is not served here): a plain empty view, since the
// code only looks it up.
package com.rd

import android.content.Context
import android.util.AttributeSet
import android.view.View

class PageIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
