/*
 * Binds a settings panel to the shared AppViewModel: an auto-pager switch, a title that opens
 * another fragment, and a vehicle colour swatch. The switch reads mTripAutoPager once and posts
 * every change back. The swatch redraws whenever mVehicleColor changes, and tapping it opens
 * ColorPicker.
 */
package com.valdetra.launcher.style

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.valdetra.launcher.AppViewModel
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.utils.TransitionUtils.startFragmentWithAnimator
import com.valdetra.utils.BitmapUtils
import syu.base.BaseFragment

class StyleSettings : BaseFragment(R.layout.auto_style_host_info_settings) {

    /**
     * Target opened with a fade when the title is tapped; it is set from outside, and while null
     * the tap does nothing.
     */
    var fragment: Fragment? = null
    var mVehicleColor: ImageButton? = null
    private val appModel: AppViewModel by lazy { LauncherApplication.me.appModel }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Switch>(R.id.style_settings_auto)?.also {
            // Comparing with false means a value not yet set still shows the switch as checked.
            it.isChecked = appModel.mTripAutoPager.value != false
        }?.setOnCheckedChangeListener { _, isChecked ->
            appModel.mTripAutoPager.postValue(isChecked)
        }

        view.findViewById<View>(R.id.style_settings_title).setOnClickListener {
            fragment?.also { target ->
                startFragmentWithAnimator(this, target, R.anim.fade_enter, R.anim.fade_exit)
            }
        }

        mVehicleColor = view.findViewById(R.id.style_settings_vehicle_color)
        // The observer is bound to the view's lifecycle, so it stops when the view is destroyed
        // and runs again with the current colour for each new view.
        appModel.mVehicleColor.observe(viewLifecycleOwner) {
            val width = resources.getDimension(R.dimen.vechicle_color_h)
            val height = resources.getDimension(R.dimen.vechicle_color_v)
            val radius = resources.getDimension(R.dimen.card_layout_cardCornerRadius)
            // A solid bitmap of the swatch's dimensions in the observed colour, rounded by the
            // card corner radius before it becomes the button background.
            val bitmap = BitmapUtils.createColorBitmap(width, height, it)
            val result = BitmapUtils.filletBitmap(bitmap, width, height, radius)
            mVehicleColor?.background = BitmapDrawable(result)
        }
        mVehicleColor?.setOnClickListener {
            showChooseColorDialog()
        }
    }

    fun showChooseColorDialog() {
        // The picker is shown with a null callback, so closing it runs nothing here.
        ColorPicker(chooseColorCallback())
            .show(requireActivity().supportFragmentManager, "Confirm")
    }

    // The picker saves the colour itself as it is chosen (AppViewModel.mVehicleColor, which the
    // swatch observes), so nothing is left to do when it closes.
    private fun chooseColorCallback(): ((ok: Boolean) -> Unit)? = null
}
