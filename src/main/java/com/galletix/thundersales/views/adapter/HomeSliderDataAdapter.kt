/*
 * Shows one row with an auto-scrolling slider of four bundled images; the list data passed in is
 * never read. All setup happens once per holder in its init block, and binding does nothing. The
 * holder reads currentView, which onCreateViewHolder assigns just before it constructs the holder,
 * so that order must stay.
 */
package com.galletix.thundersales.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.models.SingleItemModel
import com.smarteist.autoimageslider.DefaultSliderView
import com.smarteist.autoimageslider.IndicatorAnimations
import com.smarteist.autoimageslider.SliderAnimations
import com.smarteist.autoimageslider.SliderLayout

class HomeSliderDataAdapter(private val mContext: Context, private val itemsList: ArrayList<SingleItemModel>) : RecyclerView.Adapter<HomeSliderDataAdapter.SingleItemRowHolder>() {

    /**
     * This is assigned in onCreateViewHolder before the holder is constructed; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var currentView: View

    override fun onCreateViewHolder(parent: ViewGroup, p1: Int): HomeSliderDataAdapter.SingleItemRowHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.home_slideshow, null)
        currentView = view
        return SingleItemRowHolder(view)
    }

    override fun getItemCount(): Int {
        // There is always exactly one row, whatever the size of itemsList.
        return 1
    }

    override fun onBindViewHolder(holder: HomeSliderDataAdapter.SingleItemRowHolder, position: Int) {

    }

    inner class SingleItemRowHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var sliderLayout: SliderLayout

        /**
         * The configuration and slides are added here, not in onBindViewHolder, so they are added
         * once per holder, not once per bind.
         */
        init {

            sliderLayout = view.findViewById(R.id.imageSlider)

            sliderLayout.indicatorAnimation = IndicatorAnimations.SWAP
            sliderLayout.setSliderTransformAnimation(SliderAnimations.FADETRANSFORMATION)
            // The slider advances every 3 seconds.
            sliderLayout.scrollTimeInSec = 3
            setSliderViews()

        }

        private fun setSliderViews() {
            // The range 0..3 is inclusive, giving four slides, and each index maps to one drawable
            // in the when block.
            for (i in 0..3) {
                val sliderView = DefaultSliderView(currentView.context)
                when (i) {
                    0 -> sliderView.setImageDrawable(R.drawable.slide1)
                    1 -> sliderView.setImageDrawable(R.drawable.slide2)
                    2 -> sliderView.setImageDrawable(R.drawable.slide3)
                    3 -> sliderView.setImageDrawable(R.drawable.slide4)
                }

                // CENTER shows each image at its own size without scaling.
                sliderView.imageScaleType = ImageView.ScaleType.CENTER
                sliderView.description = ""

                //at last add this view in your layout :
                sliderLayout.addSliderView(sliderView)
            }
        }
    }

}
