/*
 * Shows one customer's profile picture in a fragment built by newInstance from a list position and
 * an image file name. It first draws the user_dummy drawable. It then replaces that drawable with
 * the stored file under the app's external Pictures/Customer folder when a name is given and the
 * file exists. Tapping the image passes the position and the ImageView to the host, which must
 * implement OnCardActionListener. onAttach takes the host as the listener and onDetach drops it.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.galletix.thundersales.R
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import java.io.File

class ProfileImgFragment : Fragment() {
    private var cardActionListener: OnCardActionListener? = null

    interface OnCardActionListener {
        fun onCardAction(position: Int, imgView: ImageView)
    }

    companion object {
        private const val ARG_POSITION = "ARG_POSITION"
        private const val ARG_IMG_PATH = "ARG_IMG_PATH"

        /**
         * The values go in the arguments Bundle rather than constructor parameters, so they
         * survive the system recreating the fragment.
         */
        fun newInstance(position: Int, imgPath: String) : ProfileImgFragment {
            val profileImgFragment = ProfileImgFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_POSITION, position)
            bundle.putString(ARG_IMG_PATH, imgPath)
            profileImgFragment.arguments = bundle
            return profileImgFragment
        }
    }

    /**
     * Without arguments the position is -1 and the path is empty, which skips loading a stored
     * file.
     */
    private fun getPosition(): Int {
        return arguments?.getInt(ProfileImgFragment.ARG_POSITION) ?: -1
    }

    private fun getImgPath(): String {
        return arguments?.getString(ProfileImgFragment.ARG_IMG_PATH) ?:  ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Picasso
            .get()
            .load(R.drawable.user_dummy)
            .fit()
            .centerInside()
            .into(requireView().findViewById<ImageView>(R.id.profileImgView))

        if (getImgPath().isNotEmpty()) {
            // A name such as "c1.jpg" resolves to Pictures/Customer/c1.jpg in the app's external
            // files. If that file is missing, the placeholder stays.
            val file = File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "/Customer/" + getImgPath())
            if (file.exists()) {
                // The memory cache is skipped for both reads and writes, so an image file replaced
                // at the same path is shown fresh instead of an earlier cached bitmap.
                Picasso.get()
                    .load(file)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(requireView().findViewById<ImageView>(R.id.profileImgView))
            }
        }

        // The listener is read at click time, so a tap after onDetach does nothing.
        requireView().findViewById<ImageView>(R.id.profileImgView).setOnClickListener {
            cardActionListener?.onCardAction(getPosition(), requireView().findViewById(R.id.profileImgView))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that lacks the listener fails at attach time with a RuntimeException, not at the
        // first tap.
        if(context is ProfileImgFragment.OnCardActionListener) {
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
