/*
 * Shows the current radio station in a launcher panel. The prev and next buttons step or seek
 * through stations using the radio controller, and tapping the cover opens the radio app. When the
 * frequency changes, the frequency text, band label and unit are updated. Changes to either the
 * frequency or the city schedule a cover refresh on the main-thread handler. While resumed, the
 * fragment is registered with RadioRes for icon updates, which onUpdate only stores in mFreqIcon.
 */
package com.valdetra.launcher.style.negative

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.utils.RadioRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.radio.RadioController
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.utils.ActivityUtils
import syu.base.BaseFragment

class NegativeRadio : BaseFragment(R.layout.style_negative_radio), View.OnClickListener, View.OnLongClickListener,
    LauncherApplication.UpdateIcon {

    companion object {
        /**
         * Every use of me returns the same fragment instance, created when the companion object is
         * first accessed.
         */
        val me = NegativeRadio()
    }

    // View models are shared application-wide through the app's provider.
    private val radioModel: RadioModel by lazy {
        LauncherApplication.me.viewModelProvider.get(RadioModel::class.java)
    }
    private val radioCtr: RadioController? by lazy { AutoManager.requestInstance().radioController }
    private val mainModel: MainModel by lazy {
        LauncherApplication.me.viewModelProvider.get(MainModel::class.java)
    }

    var mFreqIcon: Bitmap? = null
    val mHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Asks RadioRes for a cover that matches the current frequency and city, using "DEF" when the
     * city is null, and sets the bitmap on radioCover only if that view is bound.
     */
    private val updateCover = Runnable {
        RadioRes.require().handleRadio(radioModel.mFreq.value, mainModel.city.value ?: "DEF") { _, bmp ->
            radioCover?.setImageBitmap(bmp)
        }
    }

    private var radioPrev: ImageView? = null
    private var radioNext: ImageView? = null
    var radioCover: ImageView? = null
    private var radioFreq: TextView? = null
    private var radioUnit: TextView? = null
    private var mBandTitle: TextView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        radioPrev = requireView().findViewById(R.id.style_radio_prev)
        radioNext = requireView().findViewById(R.id.style_radio_next)
        radioFreq = requireView().findViewById(R.id.style_radio_freq)
        radioUnit = requireView().findViewById(R.id.style_radio_unit)
        mBandTitle = requireView().findViewById(R.id.style_radio_band_name)

        radioCover = view.findViewById(R.id.style_radio_cover)

        radioPrev?.setOnClickListener(this)
        radioPrev?.setOnLongClickListener(this)
        radioNext?.setOnClickListener(this)
        radioNext?.setOnLongClickListener(this)
        radioCover?.setOnClickListener {
            ActivityUtils.startActivitySafely(requireContext(), Intent("com.valdetra.radio").apply {
                setPackage("com.valdetra.media")
            })
        }

        // Both the frequency and the band from mBand are non-null asserted, so a null in either
        // throws inside this observer.
        radioModel.mFreq.observe(viewLifecycleOwner) {
            radioFreq?.let { fr ->
                fr.text = RadioUtils.freq2Text(it!!, radioModel.mBand.value!!)
            }
            mBandTitle?.text = if (RadioUtils.isFmFreq(it!!)) "FM" else "AM"
            radioUnit?.setText(RadioUtils.unitOfFreq(it))

            // Removing the pending refresh before posting keeps at most one queued. For example,
            // three changes 50 ms apart lead to a single lookup 150 ms after the last one.
            mHandler.removeCallbacks(updateCover)
            mHandler.postDelayed(updateCover, 150)
        }

        mainModel.city.observe(viewLifecycleOwner) {
            Log.e("radio", "------------->>>  mainModel.city.observe :  $it")
            mHandler.removeCallbacks(updateCover)
            mHandler.postDelayed(updateCover, 150)
        }
    }


    override fun onClick(v: View) {
        if (v == radioPrev) {
            radioCtr?.prevStation()
        } else if (v == radioNext) {
            radioCtr?.nextStation()
        }
    }

    /**
     * Returning true consumes the long press so that no click follows it. Views other than the two
     * buttons return false.
     */
    override fun onLongClick(v: View): Boolean {
        if (v == radioPrev) {
            radioCtr?.seekPrevStation()
            return true
        } else if (v == radioNext) {
            radioCtr?.seekNextStation()
            return true
        }
        return false
    }

    override fun onUpdate(icon: Bitmap) {
        mFreqIcon = icon
    }

    override fun onResume() {
        RadioRes.require().addUpdateRadioIconHandler(this)

        // Refreshes the cover right away, without the 150 ms delay the observers use.
        updateCover.run()
        super.onResume()
    }

    override fun onPause() {
        // Pairs with the registration in onResume, so RadioRes stops sending icons to this
        // fragment while it is paused.
        RadioRes.require().removeUpdateRadioIconHandler(this)
        super.onPause()
    }
}
