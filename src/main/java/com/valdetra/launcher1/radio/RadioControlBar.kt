/*
 * A fragment that shows a radio control strip. It watches the radio and main view models, shows
 * the current frequency, band icon and unit, and passes prev/next taps and long presses to the
 * radio controller. Each frequency or city change cancels and reposts a delayed title lookup on a
 * main-thread handler. The lookup queries the station provider and loads the cover on an IO
 * coroutine, then sets the title and cover on the main dispatcher. The panel checkbox and the
 * parent fragment's slide state update each other in both directions.
 */
package com.valdetra.launcher1.radio

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.launcher1.base.MainFragment
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.radio.RadioController
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.radio.provider.RadioProviderUtils
import com.valdetra.utils.BitmapUtils

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import syu.base.BaseApp
import syu.base.BaseFragment

class RadioControlBar : BaseFragment(R.layout.radio_ctrl_bar), View.OnClickListener,
    View.OnLongClickListener {

    /**
     * Taken from the application-level view model provider, not from this fragment's own scope.
     */
    private val radioModel by lazy {
        (LauncherApplication.me as BaseApp).viewModelProvider.get(RadioModel::class.java)
    }
    private var pannelSwitch: CheckBox? = null
    private var radioPrev: ImageView? = null
    private var radioNext: ImageView? = null
    private var radioFreq: TextView? = null
    private var radioUnit: TextView? = null
    private var radioType: ImageView? = null
    var radioTitle: TextView? = null
    var radioCover: ImageView? = null

    /**
     * May be null; every controller call uses ?. so taps and long presses then do nothing.
     */
    private val radioCtr: RadioController? by lazy {
        AutoManager.requestInstance().radioController
    }

    private val mainModel by lazy {
        (LauncherApplication.me as BaseApp).viewModelProvider.get(MainModel::class.java)
    }

    val mHandler by lazy {
        Handler(Looper.getMainLooper())
    }
    /**
     * With no city or no frequency, the title is cleared and the default icon is set straight
     * away. If the query finds no station, the title and cover are left unchanged.
     */
    val updateTitle = Runnable {
        val freq = radioModel.mFreq.value
        val city = mainModel.city.value
        if (city != null && freq != null) {
            // 查询本地数据库radioStation表
            CoroutineScope(Dispatchers.IO).launch {
                val stations = RadioProviderUtils.findRadioByCityAndFreq(
                    requireContext().contentResolver, city, freq
                )
                if (stations.isNotEmpty()) {
                    // Only the first match is used.
                    val radioStation = stations[0]
                    val coverKey = radioStation?.cover
                    val bitmap = coverKey?.let {
                        Log.e("radio","-------------cover: ${it}.png  ${File(it+".png").exists()}")
                        BitmapUtils.loadBitmap("${it}.png")
                    }
                    Log.e("radio","-------------cover bitmap: ${bitmap}")
                    // 切换到主线程，更新UI
                    CoroutineScope(Dispatchers.Main).launch {
                        radioTitle?.let {
                            it.text = radioStation?.title ?: ""
                        }
                        if (bitmap != null) {
                            radioCover?.setImageBitmap(bitmap)
                        } else {
                            radioCover?.setImageResource(R.drawable.radio_station_icon)
                        }
                    }
                }
            }
        } else {
            radioTitle?.text = ""
            radioCover?.setImageResource(R.drawable.radio_station_icon)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pannelSwitch = requireView().findViewById(R.id.radio_ctr_pannel_switch)
        radioPrev = requireView().findViewById(R.id.radio_ctr_prev)
        radioNext = requireView().findViewById(R.id.radio_ctr_next)
        radioFreq = requireView().findViewById(R.id.radio_ctr_freq)
        radioUnit = requireView().findViewById(R.id.radio_ctr_unit)
        radioTitle = requireView().findViewById(R.id.radio_ctr_channel_title)
        radioType = requireView().findViewById(R.id.radio_ctr_band_name)
        // Looked up through the view parameter, which is the same root that requireView returns
        // here.
        radioCover = view.findViewById(R.id.radio_ctr_cover)

        radioPrev?.apply {
            setOnClickListener(this@RadioControlBar)
            setOnLongClickListener(this@RadioControlBar)
        }
        radioNext?.apply {
            setOnClickListener(this@RadioControlBar)
            setOnLongClickListener(this@RadioControlBar)
        }
        radioCover?.setOnClickListener{
            try {
                val activity = requireActivity()
                val intent = Intent("com.valdetra.radio")
                intent.setPackage("com.valdetra.radio")
                // Any failure to start the activity, such as no matching target, is caught and
                // ignored.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                activity.startActivity(intent)
            } catch (e: java.lang.Exception) {
            }
        }

        radioModel.mFreq.observe(viewLifecycleOwner) {
            // Assumes both the frequency and the band are set; a null value throws here.
            radioFreq?.text = RadioUtils.freq2Text(it!!, radioModel.mBand.value!!)
            val isFm = RadioUtils.isFmFreq(it!!)
            radioType?.setImageResource(if (isFm) R.drawable.radio_ctr_fm else R.drawable.radio_ctr_am)
            radioUnit?.text = RadioUtils.unitOfFreq(it)

            // Debounce: with changes at 0 ms and 200 ms, the first post is removed, so the lookup
            // runs once, at 500 ms.
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 300)
        }

        val parent = parentFragment as? MainFragment
        // The two-way sync ends because setting a CheckBox to its current state does not call the
        // listener again.
        pannelSwitch?.setOnCheckedChangeListener { _, isChecked ->
            parent?.mSlideState?.postValue(isChecked)
        }
        (parent)?.mSlideState?.observe(viewLifecycleOwner) {
            pannelSwitch?.isChecked = it!!
        }

        mainModel.city.observe(viewLifecycleOwner) {
            Log.e("radio","------------->>>  mainModel.city.observe :  ${it}")
            // A city change goes through the same debounce as a frequency change, so both share
            // one pending lookup.
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 300)
        }
    }

    override fun onDestroyView() {
        // Drops any lookup not yet run. A coroutine already launched is not tied to this view and
        // keeps running.
        mHandler.removeCallbacks(updateTitle)
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        if (v == radioPrev) {
            radioCtr?.prevStation()
        } else if (v == radioNext) {
            radioCtr?.nextStation()
        }
    }

    override fun onLongClick(v: View): Boolean {
        // Returning true uses up the long press, so no click follows it.
        return if (v == radioPrev) {
            radioCtr?.seekPrevStation()
            true
        } else if (v == radioNext) {
            radioCtr?.seekNextStation()
            true
        } else {
            false
        }
    }

    companion object {
        /**
         * One lazily created instance, shared by everything that reads me.
         */
        val me by lazy { RadioControlBar() }
    }
}
