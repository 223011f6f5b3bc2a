/*
 * Feeds a fragment pager one ImageFragment per name in imgList, each given its position and the
 * shared imgPathURL, plus one placeholder page when the list is empty.
 */
package com.galletix.thundersales.views.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.galletix.thundersales.views.modules.stock.image.ImageFragment

class StockImageAdapter(private val context            : Context,
                        fragmentManager                : FragmentManager,
                        private val imgPathURL         : String,
                        private val imgList            : ArrayList<String>) : FragmentStatePagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {
        // return a Fragment
        if (imgList.size > 0) {
            // get throws for a position outside imgList, so getCount must stay in step with the
            // list.
            val img = imgList.get(position)
            return ImageFragment.newInstance(position, imgPathURL, img)
        }else {
            // An empty list yields one page at position 0 with an empty image name, matching the
            // count of 1 from getCount.
            return ImageFragment.newInstance(position, imgPathURL, "")
        }
    }

    override fun getCount(): Int {
        // return the number of fragments, at least one for the placeholder image
        return if (imgList.size > 0) imgList.size else 1
    }
}
