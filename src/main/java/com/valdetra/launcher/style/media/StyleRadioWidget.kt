/*
 * Shows the current radio station on a launcher card: frequency, band, unit, station title and
 * cover, with previous/next buttons. Changes to frequency or city cancel any pending title lookup
 * and post a new one 150 ms later, so quick changes lead to a single RadioRes lookup. Short taps
 * step between stations through the RadioController, and long presses seek. The fragment registers
 * with RadioRes as an icon handler in onResume and unregisters in onPause.
 */
package com.valdetra.launcher.style.media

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
import com.valdetra.launcher.style.StyleModel
import com.valdetra.launcher.utils.RadioRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.radio.RadioController
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.utils.ActivityUtils

class StyleRadioWidget : CardFragment(R.layout.auto_style_host_radio), View.OnClickListener,
    View.OnLongClickListener, LauncherApplication.UpdateIcon {
    private val radioModel:RadioModel by lazy { LauncherApplication.me.viewModelProvider.get(RadioModel::class.java) }

    /**
     * Nullable, so if AutoManager supplies no controller, button presses do nothing.
     */
    private val radioCtr: RadioController? by lazy { AutoManager.requestInstance().radioController }

    private var radioPrev: ImageView? = null
    private var radioNext: ImageView? = null

    private var radioFreq: TextView? = null
    private var radioUnit: TextView? = null

    private var mBandTitle: TextView? = null

    internal var radioTitle: TextView? = null

    internal var radioCover: ImageView? = null

    var expand: ImageView? = null

    /**
     * Holds the last bitmap passed to onUpdate.
     */
    var mFreqIcon: Bitmap? = null

    /**
     * Bound to the main looper, so updateTitle runs on the UI thread and can touch views.
     */
    val mHandler: Handler by lazy {  Handler(Looper.getMainLooper())}

    override val bindId: Int get() {
        return 1
    }

    // Looks up the station title and cover for the current frequency and city
    private val updateTitle = Runnable {
        // Frequency and city are read when the runnable runs, not when it is posted. A null city
        // becomes "DEF", and a null bean clears the title.
        val freq = radioModel.mFreq.value
        val city = mainModel.city.value
        RadioRes.require().handleRadio(freq,city ?: "DEF"){ bean, bitmap ->
            radioTitle?.text = bean?.title ?: ""
            radioCover?.setImageBitmap(bitmap)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        radioPrev = requireView().findViewById(R.id.style_radio_prev)
        radioNext = requireView().findViewById(R.id.style_radio_next)
        radioFreq = requireView().findViewById(R.id.style_radio_freq)
        radioUnit = requireView().findViewById(R.id.style_radio_unit)
        mBandTitle = requireView().findViewById(R.id.style_radio_band_name)
        radioTitle = requireView().findViewById(R.id.style_radio_title)
        radioCover = view.findViewById(R.id.style_radio_cover)
        expand = view.findViewById(R.id.media_expand)
        radioPrev?.setOnClickListener(this)
        radioPrev?.setOnLongClickListener(this)

        radioNext?.setOnClickListener(this)
        radioNext?.setOnLongClickListener(this)

        radioCover?.setOnClickListener {
            ActivityUtils.startActivitySafely(requireContext(), Intent("com.valdetra.radio").apply {
                `package` = "com.valdetra.media"
            })
        }

        view.findViewById<ImageView>(R.id.style_media_app_icon)?.setImageResource(R.drawable.style_media_expand_radio_p)

        // The `!!` operators throw if the frequency or band LiveData is null when this fires.
        radioModel.mFreq.observe(viewLifecycleOwner){ freq ->
            radioFreq?.text = RadioUtils.freq2Text(freq!!,radioModel.mBand.value!!)
            val fmFreq = RadioUtils.isFmFreq(freq!!)
            // The label is "FM" only for frequencies that RadioUtils.isFmFreq accepts; every other
            // frequency is labelled "AM".
            mBandTitle?.text = if(fmFreq) "FM" else "AM"
            radioUnit?.text = RadioUtils.unitOfFreq(freq)
            // Removing before posting debounces the lookup. For example, changes 100 ms apart
            // produce one lookup 150 ms after the second change.
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 150)
        }

        // A city change reposts the same debounced lookup, because the title depends on the city
        // too.
        mainModel.city.observe(viewLifecycleOwner){
            Log.e("radio", "------------->>>  mainModel.city.observe :  $it")
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 150)
        }
        expand?.setOnClickListener {
            StyleModel.pipWindowShowing.postValue(false)
        }

        // While a call is active the expand button stops accepting clicks.
        bluetoothModel.isCalling.observe(viewLifecycleOwner){ isCalling->
            expand?.isClickable = !isCalling
        }
    }

    override fun onClick(v: View) {
        when(v) {
            radioPrev -> radioCtr?.prevStation()
            radioNext -> radioCtr?.nextStation()
        }
    }

    /**
     * Returning true consumes the long press on prev/next. Other views return false.
     */
    override fun onLongClick(v: View): Boolean {
        when(v) {
            radioPrev -> radioCtr?.seekPrevStation()
            radioNext -> radioCtr?.seekNextStation()
            else -> return false
        }
        return true
    }

    override fun onUpdate(icon: Bitmap) {
        mFreqIcon = icon
    }
    override fun onResume() {
        RadioRes.require().addUpdateRadioIconHandler(this)
        // Runs the lookup right away on resume so the title and cover refresh without waiting for
        // an observer.
        updateTitle.run()
        super.onResume()
    }

    override fun onPause() {
        // Unregistering stops RadioRes from calling onUpdate while the fragment is paused.
        RadioRes.require().removeUpdateRadioIconHandler(this)
        super.onPause()
    }
}
