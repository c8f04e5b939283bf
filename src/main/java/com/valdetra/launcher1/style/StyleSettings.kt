/*
 * Settings fragment that ties a switch to the auto-pager flag in the shared AppViewModel, opens
 * another fragment from the title, and shows the vehicle color as a swatch that opens a color
 * picker. Views are looked up in onViewCreated. The swatch is redrawn each time mVehicleColor
 * changes, for as long as the view lifecycle lasts.
 */
package com.valdetra.launcher1.style

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.valdetra.launcher1.AppViewModel
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.utils.BitmapUtils
import syu.base.BaseFragment

class StyleSettings : BaseFragment(R.layout.auto_style_host_info_settings) {

    private val appModel: AppViewModel by lazy {
        LauncherApplication.me.getViewModelProvider()[AppViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.run {
            findViewById<Switch>(R.id.style_settings_auto)?.apply {
                // The switch starts checked unless the flag is explicitly false, so a null flag
                // shows as on.
                isChecked = !(appModel.mTripAutoPager.value == false)

                // postValue hands the new state to the main thread asynchronously, so readers may
                // briefly still see the old value.
                setOnCheckedChangeListener { _, b ->
                    appModel.mTripAutoPager.postValue(b)
                }
            }
            findViewById<View>(R.id.style_settings_title).setOnClickListener {
                // A click does nothing until the fragment field has been set from outside this
                // class.
                fragment?.run {
                    startFragmentWithAnimator(
                        this@StyleSettings, this,
                        R.anim.fade_enter, R.anim.fade_exit
                    )
                }
            }

            mVehicleColor = findViewById(R.id.vehicle_color_tv)

            appModel.mVehicleColor.observe(viewLifecycleOwner, {
                val w = this@StyleSettings.resources.getDimension(R.dimen.vechicle_color_h)
                val h = this@StyleSettings.resources.getDimension(R.dimen.vechicle_color_v)
                val c = this@StyleSettings.resources.getDimension(R.dimen.card_layout_cardCornerRadius)
                val originBitmap = BitmapUtils.createColorBitmap(w, h, it)

                mVehicleColor?.background = BitmapDrawable(BitmapUtils.filletBitmap(originBitmap, w, h, c))
            })

            mVehicleColor?.setOnClickListener {
                showChooseColorDialog()
            }
        }
    }

    fun showChooseColorDialog() {
        ColorPicker {
        }.show(this@StyleSettings.requireActivity().supportFragmentManager, "Confirm")
    }

    var fragment: Fragment? = null

    var mVehicleColor: ImageButton? = null
}
