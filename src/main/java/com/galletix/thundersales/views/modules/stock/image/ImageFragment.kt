/*
 * Renders one image page. newInstance packs the position, base URL and path into the fragment
 * arguments. onViewCreated joins base and path into a URL and loads it with Picasso over a
 * placeholder. A tap reports the position and the image view to the host activity. The host must
 * implement OnCardActionListener, which onAttach enforces. onDetach drops that reference so a
 * detached fragment keeps no activity.
 */
package com.galletix.thundersales.views.modules.stock.image

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.galletix.thundersales.R
import com.squareup.picasso.Picasso

/**
 * One page of a stock's image pager; a tap hands the page to the host's OnCardActionListener.
 */
class ImageFragment : Fragment() {
    private var cardActionListener: OnCardActionListener? = null

    interface OnCardActionListener {
        fun onCardAction(position: Int, imgView: ImageView)
    }

    companion object {
        private const val ARG_POSITION = "ARG_POSITION"
        private const val ARG_IMG_URL = "ARG_IMG_URL"
        private const val ARG_IMG_PATH = "ARG_IMG_PATH"

        /**
         * The values go into arguments rather than fields because the fragment manager restores
         * arguments when it recreates the fragment.
         */
        fun newInstance(position: Int, imgPathURL: String, imgPath: String): ImageFragment {
            val fragment = ImageFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_POSITION, position)
            bundle.putString(ARG_IMG_URL, imgPathURL)
            bundle.putString(ARG_IMG_PATH, imgPath)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val imgView = view.findViewById<ImageView>(R.id.stkImgView)
        val imgPath = arguments?.getString(ARG_IMG_PATH) ?: ""

        // An empty path keeps the placeholder.
        imgView.setImageResource(R.drawable.stock_dummy)
        if (imgPath.isNotEmpty()) {
            // The URL is a plain concatenation, so the base has to end with its separator, e.g.
            // base "img/" and path "a.jpg" give "img/a.jpg".
            Picasso.get()
                .load((arguments?.getString(ARG_IMG_URL) ?: "") + imgPath)
                .placeholder(R.drawable.stock_dummy)
                .into(imgView)
        }

        imgView.setOnClickListener {
            // The position is read at tap time; it falls back to 0 only if the arguments are gone.
            cardActionListener?.onCardAction(arguments?.getInt(ARG_POSITION) ?: 0, imgView)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to any host that doesn't implement the listener fails at once, not on the
        // first tap.
        if (context is OnCardActionListener) {
            cardActionListener = context
        } else {
            throw RuntimeException(context.toString() + " must to implement the OnCardActionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        cardActionListener = null
    }
}
