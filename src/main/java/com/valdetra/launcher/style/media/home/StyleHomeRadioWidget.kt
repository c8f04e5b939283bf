/*
 * Home-screen radio card that shows the current frequency, band label and unit from a shared radio
 * model, plus the station title and cover looked up by frequency and city. Frequency and city
 * changes both reschedule one 150 ms delayed refresh on the main-thread handler, so bursts of
 * updates collapse into a single lookup. The prev and next buttons step stations on tap and seek
 * on long press through the radio controller, and tapping the cover opens the radio activity.
 * While resumed, the card registers with the radio resources for icon updates, which only store
 * the latest bitmap.
 */
package com.valdetra.launcher.style.media.home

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
import com.valdetra.launcher.style.CardFragment
import com.valdetra.launcher.utils.RadioRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.utils.ActivityUtils

class StyleHomeRadioWidget: CardFragment(R.layout.auto_style_home_radio) , View.OnClickListener, View.OnLongClickListener, LauncherApplication.UpdateIcon {
    private var radioPrev: ImageView? = null
    private var radioNext: ImageView? = null
    private var radioFreq: TextView? = null
    private var radioUnit: TextView? = null
    private var mBandTitle: TextView? = null
    var radioTitle: TextView? = null
    var radioCover: ImageView? = null

    var mFreqIcon: Bitmap? = null
    /**
     * Obtained lazily from the application-level view model provider, not from this fragment's own
     * scope.
     */
    private val radioModel: RadioModel by lazy { LauncherApplication.getMe().viewModelProvider.get(RadioModel::class.java) }
    /**
     * May be null; every call uses a safe call, so taps and long presses do nothing when no
     * controller is available.
     */
    private val radioCtr by lazy { AutoManager.requestInstance().radioController }
    val mHandler by lazy { Handler(Looper.getMainLooper()) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        radioPrev = requireView().findViewById(R.id.style_radio_prev)
        radioNext = requireView().findViewById(R.id.style_radio_next)
        radioFreq = requireView().findViewById(R.id.style_radio_freq)
        radioUnit = requireView().findViewById(R.id.style_radio_unit)
        mBandTitle = requireView().findViewById(R.id.style_radio_band_name)
        radioTitle = requireView().findViewById(R.id.style_radio_title)
        radioCover = view.findViewById(R.id.style_radio_cover)
        radioPrev?.setOnClickListener(this)
        radioPrev?.setOnLongClickListener(this)
        radioNext?.setOnClickListener(this)
        radioNext?.setOnLongClickListener(this)
        radioCover?.setOnClickListener {
            val context = requireContext()
            val intent = Intent("com.valdetra.radio")
            intent.setPackage("com.valdetra.media")
            ActivityUtils.startActivitySafely(context, intent)
        }
        radioModel.mFreq.observe(viewLifecycleOwner
        ) { freq ->
            radioFreq?.text = RadioUtils.freq2Text(freq, radioModel.mBand.value!!)
            val fmFreq = RadioUtils.isFmFreq(freq)
            mBandTitle?.text = if (fmFreq) "FM" else "AM"
            radioUnit?.text = RadioUtils.unitOfFreq(freq)

            // Removing before posting keeps at most one refresh pending: three frequency steps
            // within 150 ms lead to a single lookup for the last frequency.
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 150)
        }

        mainModel.city.observe(viewLifecycleOwner) {
            Log.e("radio", "------------->>>  mainModel.city.observe :  $it")
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 150)
        }
    }

    // Refreshes the station title and cover for the current frequency and city
    private val updateTitle = Runnable {
        val freq = radioModel.mFreq.value
        // A missing city falls back to "DEF", and the frequency may still be null. When no station
        // matches, the callback clears the title.
        RadioRes.require().handleRadio(freq, mainModel.city.value?:"DEF") { station, cover ->
            radioTitle?.text = station?.title ?: ""
            radioCover?.setImageBitmap(cover)
        }
    }

    override fun onClick(v: View) {
        if (v == radioPrev){
            radioCtr?.prevStation()
        }else if (v == radioNext){
            radioCtr?.nextStation()
        }
    }

    /**
     * Returning true consumes the long press on the two buttons; any other view returns false and
     * is left unhandled.
     */
    override fun onLongClick(v: View) = if (v==radioPrev){
        radioCtr?.seekPrevStation()
        true
    }else if (v == radioNext){
        radioCtr?.seekNextStation()
        true
    }else false

    override fun onUpdate(icon: Bitmap) {
        mFreqIcon = icon
    }

    override fun getBindId() = 1

    override fun onResume() {
        RadioRes.require().addUpdateRadioIconHandler(this)
        // Refreshes at once on resume, so the title and cover are current before the next
        // frequency or city change.
        updateTitle.run()
        super.onResume()
    }
    override fun onPause() {
        RadioRes.require().removeUpdateRadioIconHandler(this)
        super.onPause()
    }
}
