/*
 * Shows a compass page that follows the trip manager's bearing updates. Each update turns the
 * CompassView and rewrites the title as a direction name plus whole degrees. The listener is only
 * registered between onResume and onPause, so the requireView calls inside it run only while the
 * fragment is resumed. The settings button opens a StyleSettings fragment that keeps a reference
 * back to this fragment, and the record button launches another package.
 */
package com.valdetra.launcher.style

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.utils.TransitionUtils.startFragmentWithAnimator
import com.valdetra.launcher.views.CompassView
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.utils.ActivityUtils
import syu.base.BaseFragment

/**
 * 司南
 */
class StyleCompass : BaseFragment(R.layout.auto_style_host_compass) {

    val mainModel: MainModel by lazy { ViewModelManager.createMainModel() }

    /**
     * Loaded on first use. The entries are picked in 45-degree sectors, with the first entry
     * covering north.
     */
    val mBearingName: Array<String> by lazy {
        resources.getStringArray(R.array.direction)
    }

    /**
     * Built once with the fragment, so every click on the settings button opens this same
     * instance.
     */
    val settingsFragment = StyleSettings().apply { fragment = this@StyleCompass }

    val mListener: TripManager.SimpleTripListener = object : TripManager.SimpleTripListener() {
        override fun onBearingChanged(bearing: Int) {
            // The compass view gets the raw bearing, before it is normalised.
            requireView().findViewById<CompassView>(R.id.compass_info).bearing = bearing.toFloat()
            var degrees = bearing
            // Only one 360 shift is applied, so a bearing of 720 or more, or below -360, stays
            // outside 0..359.
            if (degrees >= 360) {
                degrees -= 360
            } else if (degrees < 0) {
                degrees += 360
            }
            // Adding 22.5 centres each sector on its direction. For example, 350 gives (350 +
            // 22.5) / 45 = 8.27, so the index is 8, and the modulo below turns 8 into 0 when the
            // array has eight entries.
            val idx = ((degrees + 22.5) / 45).toInt()
            val name = mBearingName[idx % mBearingName.size] + "    $degrees°"

            requireView().findViewById<TextView>(R.id.compass_bearing_title).text = name
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Sets a starting title with the first name at 0° until the first bearing arrives.
        requireView().findViewById<TextView>(R.id.compass_bearing_title).text = mBearingName[0] + "    0°"

        view.findViewById<View>(R.id.trip_settings_btn)?.setOnClickListener {
            startFragmentWithAnimator(this, settingsFragment, R.anim.fade_enter, R.anim.fade_exit)
        }
        view.findViewById<View>(R.id.trip_record_btn)?.setOnClickListener {
            ActivityUtils.startActivitySafely(requireContext(), "com.valdetra.vehiclehistory")
        }

    }

    override fun onResume() {
        LauncherApplication.me.mTripManager.addOnTripListener(mListener)
        super.onResume()
    }

    override fun onPause() {
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        super.onPause()
    }
}
