package com.galletix.thundersales.constant

import com.galletix.thundersales.R

// app id
val kAppID = "1"

// App Logo - pass drawable here
val kAppIcon: Int = R.drawable.launch_logo

// slide images - pass drawable only
val kAppSlideShow = arrayOf(
    R.drawable.slide5,
    R.drawable.slide6,
    R.drawable.slide7,
    R.drawable.slide8
)

// app color
val kAppColor = "#008577"
