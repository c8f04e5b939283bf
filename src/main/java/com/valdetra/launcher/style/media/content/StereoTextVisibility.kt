/*
 * Hides the stereo label when the stereo value is 0, and shows it for any other value or for null.
 */
package com.valdetra.launcher.style.media.content

import android.view.View
import com.valdetra.launcher.R

internal class StereoTextVisibility(private val view: View?) : Function1<Int?, Unit> {

    override fun invoke(stereo: Int?) {
        view?.findViewById<View>(R.id.style_radio_stereo_text)?.apply {
            visibility = if (stereo != null && stereo == 0) View.GONE else View.VISIBLE
        }
    }

}
