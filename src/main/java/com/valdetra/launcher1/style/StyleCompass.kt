/*
 * Shows a compass screen: bearing callbacks from the application's TripManager update a
 * CompassView and a direction label, while location updates from a shared MainModel fill two
 * coordinate text views. The trip listener is attached in onResume and detached in onPause, so
 * bearing updates reach the view only while the fragment is resumed. Two buttons open a settings
 * fragment or start another app's package.
 */
package com.valdetra.launcher1.style

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.launcher1.views.CompassView
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.utils.ActivityUtils
import syu.base.BaseFragment

class StyleCompass : BaseFragment(R.layout.auto_style_host_compass) {

    var mLatitudeTv: TextView? = null
    var mLongitudeTv: TextView? = null
    /**
     * Taken from the application's provider, not this fragment's, so the model and its location
     * data outlive this screen.
     */
    val mainModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(MainModel::class.java)
    }
    val mBearingName: Array<String> by lazy {
        resources.getStringArray(R.array.direction)
    }

    /**
     * Built once along with this fragment, so every settings click reuses the same instance.
     */
    val settingsFragment =  StyleSettings().apply {
        setFragment(this@StyleCompass)
    }

    val mListener = object : TripManager.SimpleTripListener() {
        override fun onBearingChanged(bearing: Int) {
            var bearing = bearing
            // The compass view receives the raw bearing; only the text label uses the normalized
            // value.
            requireView().findViewById<CompassView>(R.id.compass_info).setBearing(bearing)
            // One shift of 360 brings only bearings from -360 to 719 into 0..359, e.g. 370 becomes
            // 10 and -90 becomes 270.
            bearing = if (bearing >= 360) {
                bearing - 360
            } else if (bearing < 0) {
                bearing + 360
            } else {
                bearing
            }
            // Round to the nearest 45° sector of the direction names
            val i = ((bearing + 22.5) / 45.0f).toInt()
            requireView().findViewById<TextView>(R.id.compass_bearing_title)
                .setText(mBearingName[i % mBearingName.size] + "    " + bearing + "°")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shows the first name and 0° until the first bearing callback arrives.
        requireView().findViewById<TextView>(R.id.compass_bearing_title).setText(mBearingName[0] + "    " + 0 + "°")
        view.findViewById<View?>(R.id.trip_settings_btn)?.setOnClickListener {
            startFragmentWithAnimator(this,settingsFragment,R.anim.fade_enter,R.anim.fade_exit)
        }
        view.findViewById<View?>(R.id.trip_record_btn)?.setOnClickListener{
            ActivityUtils.startActivitySafely(requireContext(), "com.valdetra.vehiclehistory")
        }
        mLongitudeTv = view.findViewById<TextView?>(R.id.compass_longitude)
        mLatitudeTv = view.findViewById<TextView?>(R.id.compass_latitude)
        // The observer is skipped when neither coordinate view exists, and viewLifecycleOwner
        // stops it when the view is destroyed.
        if (mLatitudeTv != null || mLongitudeTv != null) {
            // Location is [longitude, latitude] in decimal degrees, shown as degrees/minutes/seconds
            mainModel.mLocation.observe(viewLifecycleOwner) { location: FloatArray ->
                var value = Math.abs(location[0])
                // Truncates each part, e.g. 113.51 gives 113°30'36″. A negative value is split as
                // its magnitude behind one minus sign, e.g. -113.51 gives -113°30'36″.
                var degrees = value.toInt()
                value = (value - degrees) * 60.0f
                val lonMinutes = value.toInt()
                val lonSeconds = (value - lonMinutes) * 60.0f
                mLongitudeTv?.text =
                    getString(R.string.trip_longitude_title) + ":" + (if (location[0] < 0) "-" else "") + degrees + "°" + lonMinutes + "'" + lonSeconds.toInt() + "″"
                value = Math.abs(location[1])
                degrees = value.toInt()
                value = (value - degrees) * 60.0f
                val latMinutes = value.toInt()
                val latSeconds = (value - latMinutes) * 60.0f
                mLatitudeTv?.text =
                    getString(R.string.trip_latitude_title) + ":" + (if (location[1] < 0) "-" else "") + degrees + "°" + latMinutes + "'" + latSeconds.toInt() + "″"
            }
        }
    }

    override fun onResume() {
        LauncherApplication.me.mTripManager.addOnTripListener(mListener)
        super.onResume()
    }

    override fun onPause() {
        // Pairs with the registration in onResume so bearing callbacks stop before the view they
        // write to can be destroyed.
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        super.onPause()
    }
}
