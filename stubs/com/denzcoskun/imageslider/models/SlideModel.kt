// Stand-in for ImageSlideshow's SlideModel (the library is not served here): one slide, a URL or a
// drawable resource.
package com.denzcoskun.imageslider.models

class SlideModel private constructor(val imageUrl: String?, val imagePath: Int) {
    constructor(imageUrl: String) : this(imageUrl, 0)

    constructor(imagePath: Int) : this(null, imagePath)
}
