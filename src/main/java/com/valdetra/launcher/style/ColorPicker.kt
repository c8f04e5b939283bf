/*
 * Shows a dialog for picking a color that is kept in the mVehicleColor LiveData of AppViewModel.
 * Each pick or change in the wheel is posted to that LiveData. Its observer writes the value back
 * into both the wheel and the lightness slider, so the two views follow the model rather than each
 * other.
 */
package com.valdetra.launcher.style

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import androidx.fragment.app.DialogFragment
import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.OnColorChangedListener
import com.flask.colorpicker.OnColorSelectedListener
import com.flask.colorpicker.slider.LightnessSlider
import com.valdetra.launcher.AppViewModel
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R

class ColorPicker(val confirmCallback:((ok: Boolean)->Unit)? = null) : DialogFragment(R.layout.color_picker), OnColorSelectedListener,
    OnColorChangedListener {
    /**
     * Resolved on first use in onViewCreated, from the provider of LauncherApplication.me rather
     * than from this fragment.
     */
    private val appModel by lazy { LauncherApplication.me.getViewModelProvider()[AppViewModel::class.java] }
    /**
     * Null until onViewCreated finds the views, which is why every use goes through a safe call.
     */
    private var colorPickerView: ColorPickerView? = null
    private var lightnessSlider: LightnessSlider? = null

    override fun onStart() {
        dialog?.let {
            val window = dialog?.window
            // The transparent background lets the layout's own shape show, and a dim of 0.2 keeps
            // the screen behind it visible.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setDimAmount(0.2F)
            val dm = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(dm)
            val params = it.window!!.attributes
            it.window!!.attributes = params
            // The size is the screen size in pixels times the two dimension values, taken as the
            // raw floats getDimension returns.
            it.window!!.setLayout((dm.widthPixels * resources.getDimension(R.dimen.vechicle_color_dialog_h)).toInt(),
                (dm.heightPixels * resources.getDimension(R.dimen.vechicle_color_dialog_v)).toInt())
        }
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        colorPickerView?.let {
            // Runs 200 ms later on the looper of the calling thread and syncs the slider to the
            // wheel's current color again.
            Handler().postDelayed({
                lightnessSlider?.setColor(it.selectedColor)
            }, 200)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        colorPickerView = view.findViewById(R.id.color_picker_view)
        lightnessSlider = view.findViewById(R.id.v_lightness_slider)
        lightnessSlider?.setColorPicker(colorPickerView)
        // Bound to the view lifecycle. It also fires with the current value once the view starts,
        // which seeds both views.
        appModel.mVehicleColor.observe(viewLifecycleOwner) {
            lightnessSlider?.setColor(it)
            colorPickerView?.setColor(it, true)
        }
        colorPickerView?.addOnColorSelectedListener(this)
        colorPickerView?.addOnColorChangedListener(this)
    }

    override fun onColorSelected(selectedColor: Int) {
        // postValue delivers the value to the main thread later, and the observer then applies it
        // to the views.
        appModel.mVehicleColor.postValue(selectedColor)
    }

    override fun onColorChanged(selectedColor: Int) {
        appModel.mVehicleColor.postValue(selectedColor)
    }

}
