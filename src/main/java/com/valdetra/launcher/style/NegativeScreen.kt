/*
 * Shows a dashboard screen with speed, volume, Bluetooth state, trip figures, a compass and a
 * swappable media card. Speed drives an animated LevelListDrawable: the handler loop fixLevel
 * steps the image level every 40 ms by mSpace, which moves one unit per frame toward the target
 * space that the speed sets. onResume loads the frames and shows 240. After 1500 ms it shows the
 * real speed, sets isReady and attaches mListener; onPause removes the handler work and detaches
 * the listener. The media card in R.id.media_widget follows mainModel.appId and is swapped by
 * fixFragment after a short delay.
 */
package com.valdetra.launcher.style

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.MainActivity
import com.valdetra.launcher.R
import com.valdetra.launcher.style.negative.NegativeBtMusic
import com.valdetra.launcher.style.negative.NegativeMedia
import com.valdetra.launcher.style.negative.NegativeMusic
import com.valdetra.launcher.style.negative.NegativeOnline
import com.valdetra.launcher.style.negative.NegativeRadio
import com.valdetra.launcher.utils.changeFragment
import com.valdetra.launcher.views.CompassView
import com.valdetra.manger.AutoManager
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.sound.SoundModel
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import qin.skin.SkinCore
import syu.base.BaseFragment
import syu.utils.SystemUiHider

class NegativeScreen : BaseFragment(R.layout.auto_style_host_negative) {
    private var systemUiHider: SystemUiHider? = null
    var mAnim: ImageView? = null
    private var animDrawable: LevelListDrawable? = null
    var mLevel = 0
    var mSpeed = 0
    private var mSpeedValue: TextView? = null

    val mainModel: MainModel by lazy { ViewModelManager.createMainModel() }
    val bluetoothModel: BluetoothModel by lazy { ViewModelManager.createBluetoothModel() }
    val soundModel: SoundModel by lazy { ViewModelManager.createSoundModel() }

    /**
     * Always writes the label. The animation step changes only while isReady and speed is
     * positive: speed 80 gives 1 + 2.0 = 3, and speed 120 gives 4. mSpeed is not set here;
     * onSpeedChanged assigns it after the call.
     */
    fun updateSpeed(speed: Int, notify: Boolean = true) {
        mSpeedValue?.text = speed.toString()
        if (isReady && speed > 0) {
            space = (1 + speed * 0.025f).toInt()
        }
    }

    /**
     * Loaded on first use; onBearingChanged indexes it by compass sector modulo its size.
     */
    private val mBearingName: Array<String> by lazy {
        resources.getStringArray(R.array.direction)
    }

    /**
     * Holds the first result of getMH(); the frame loop and the delayed resume steps are posted
     * here, and onPause clears all of its callbacks.
     */
    val mHandler: Handler by lazy {
        getMH()
    }
    /**
     * loadAnimation adds levels 0 through 23, while fixLevel wraps modulo 23, so the loop cycles
     * through levels 0 to 22.
     */
    val LEVEL_CNT = 23
    /**
     * False from onResume until the 1500 ms step; it gates both speed events and changes to space.
     */
    var isReady = false
    val delay: Long = 40
    /**
     * space is the target frame step set from speed; mSpace is the step in use, which fixLevel
     * moves by one per frame toward space.
     */
    var space = 1
    var mSpace = 1
    /**
     * Each card is created on first selection and the same instance is reused on later swaps.
     */
    private val negativeMusic: NegativeMusic by lazy { NegativeMusic() }
    private val negativeMedia: NegativeMedia by lazy { NegativeMedia() }
    private val negativeBtMusic: NegativeBtMusic by lazy { NegativeBtMusic() }
    private val negativeRadio: NegativeRadio by lazy { NegativeRadio() }
    private val negativeOnline: NegativeOnline by lazy { NegativeOnline() }
    val mSkinCore: SkinCore by lazy { SkinCore.skinCore() }

    /**
     * appId 1 picks radio, 3 Bluetooth music, 10 media and 7 online; any other value, null
     * included, falls back to the music card.
     */
    private fun checkCardFragment(): BaseFragment {
        return when (mainModel.appId.value) {
            1 -> negativeRadio
            3 -> negativeBtMusic
            10 -> negativeMedia
            7 -> negativeOnline
            else -> negativeMusic
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        Log.e("Home", "------------>>> Negative  this: ${this}")

        // Set up in onResume and cleared in onPause.
        systemUiHider = SystemUiHider(view)


        mAnim = view.findViewById(R.id.style_driving_animation)
        mSpeedValue = view.findViewById(R.id.speed_value)

        view.findViewById<View>(R.id.style_negative_vol_layout).setOnClickListener {
            AutoManager.requestInstance().soundController?.volBarUi(true)
        }

        // Volume and mute both run fixVolume, which reads both current values, so a change to
        // either redraws the label.
        soundModel.mCurrentVol.observe(viewLifecycleOwner) {
            fixVolume.run()
        }

        soundModel.isMute().observe(viewLifecycleOwner) {
            fixVolume.run()
        }


        bluetoothModel.bluetoothState.observe(viewLifecycleOwner) {
            // states 0, 1 and 6 show the disconnected icon
            val connect = it != 0 && it != 1 && it != 6

            (requireView().findViewById<View>(R.id.style_negative_bt_status) as? ImageView)?.setImageResource(
                if (connect) R.drawable.style_negative_bt_p else R.drawable.style_negative_bt_n
            )
        }

        // Removing before posting collapses rapid appId changes into one swap 500 ms after the
        // last change, using the latest appId.
        mainModel.appId.observe(viewLifecycleOwner) {
            getMH()?.removeCallbacks(fixFragment)
            getMH()?.postDelayed(fixFragment, 500)
        }
        // Consumes the long press; the wallpaper screen opens only when the host is MainActivity.
        view.setOnLongClickListener {
            (requireActivity() as? MainActivity)?.startWallpaperActivity()
            return@setOnLongClickListener true
        }
    }

    override fun onResume() {
        // The card is re-synced 200 ms after resume, in case appId changed while paused.
        getMH()?.removeCallbacks(fixFragment)
        systemUiHider?.setup()
        getMH()?.postDelayed(fixFragment, 200)
        super.onResume()

        if (animDrawable == null) {
            // Frames are decoded off the main thread. The drawable is attached on the UI thread,
            // unless the view is gone by then.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                loadAnimation()
                withContext(Dispatchers.Main) {
                    mAnim?.setImageDrawable(animDrawable)
                    mAnim?.setImageLevel(mLevel)
                }
            }
        } else {
            // Frames already exist, so only the saved level is restored, in step with the delayed
            // resume step below.
            mHandler.postDelayed({ mAnim?.setImageLevel(mLevel) }, 1500)
        }

        // isReady is cleared first so that updateSpeed(240) changes only the label and leaves
        // space alone.
        isReady = false
        updateSpeed(240, false)

        // After 1500 ms the real speed is shown, speed events are accepted, the frame loop that
        // onPause stopped runs again if the car was moving and the trip listener is attached.
        // onPause detaches it again.
        mHandler.postDelayed({
            updateSpeed(mSpeed)
            isReady = true
            if (mSpeed > 0) mHandler.postDelayed(fixLevel, 20)
            LauncherApplication.me.mTripManager.addOnTripListener(mListener)
        }, 1500)
    }

    override fun onPause() {
        // Drops the frame loop and the steps that onResume posted, fixFragment among them.
        mHandler.removeCallbacksAndMessages(null)
        // fixFragment is posted through getMH(), so it is removed through it as well.
        getMH()?.removeCallbacks(fixFragment)
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        systemUiHider?.clear()
        super.onPause()
    }

    /**
     * Runs on the IO dispatcher from onResume and returns early once built. Each level's name is
     * padded to three digits, for example level 7 gives style_negative_animation_007. That name is
     * resolved to a drawable id and added as the single-level range [level, level].
     */
    fun loadAnimation() {
        if (animDrawable != null) {
            return
        }
        animDrawable = LevelListDrawable()
        for (level in 0..LEVEL_CNT) {
            val drawableName = String.format(Locale.US, "style_negative_animation_%03d", level)
            val drawableId: Int = resources.getIdentifier(
                drawableName, "drawable", requireContext().packageName
            )
            val draw = resources.getDrawable(drawableId, null)
            animDrawable?.addLevel(level, level, draw)
        }
    }

    var testSpeed = 0
    /**
     * Each run reports testSpeed to mListener, advances it by 3 modulo 130 (129 becomes 2) and
     * reposts itself 1000 ms later.
     */
    val test: Runnable = Runnable {
        mListener.onSpeedChanged(testSpeed)
        testSpeed = (testSpeed + 3) % 130
        mHandler.postDelayed(test, 1000)
    }

    /**
     * Example: with mSpace 1 and space 4, successive frames use steps 2, 3 and 4; level 21 plus
     * step 3 gives 24 % 23 = 1. Removing before reposting keeps at most one pending copy of the
     * loop.
     */
    val fixLevel: Runnable = object : Runnable {
        override fun run() {


            if (mSpace != space) {
                mSpace =
                    if (mSpace > space) mSpace - 1 else if (mSpace < space) mSpace + 1 else mSpace
            }

            mLevel = (mLevel + mSpace) % LEVEL_CNT
            mAnim?.setImageLevel(mLevel)

            mHandler.removeCallbacks(this)
            mHandler.postDelayed(this, delay)
        }
    }

    /**
     * Looks up the skin drawable named prefix followed by i; the !! throws NullPointerException
     * when the skin returns null.
     */
    private val mGetDrawable: (Int, String) -> Drawable = { i: Int, prefix: String ->
        mSkinCore.skinDelegate.getDrawable(prefix + i, "drawable")!!
    }

    /**
     * Reads the fragment currently shown in media_widget and the card that appId wants, and passes
     * both to changeFragment for that container.
     */
    private fun fixFragment() {
        val from = currentShowFragment(
            childFragmentManager,
            R.id.media_widget
        )
        val to = checkCardFragment()


        Log.e("Home", "fixFragment  from: ${from}  to: ${to}")


        changeFragment(
            childFragmentManager,
            R.id.media_widget,
            from,
            to
        )
    }

    private val fixFragment = Runnable {
        // launchWhenResumed defers the swap until the view lifecycle is resumed, so a post that
        // fires while paused does not change fragments then.
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            fixFragment()
        }
    }
    private val fixVolume: Runnable = Runnable {
        // A null volume counts as 0 and mute forces 0; 7 is shown as "07", and 0 is drawn in red.
        var volume = soundModel.mCurrentVol.value ?: 0
        if (soundModel.isMute().value == true) {
            volume = 0
        }
        (requireView().findViewById<View>(R.id.style_negative_vol) as? TextView)?.apply {
            text = String.format("%02d", volume)
            setTextColor(if (volume == 0) Color.RED else Color.WHITE)
        }
    }

    /**
     * Attached 1500 ms after onResume and detached in onPause; each callback looks up its views
     * afresh.
     */
    val mListener: TripManager.SimpleTripListener = object : TripManager.SimpleTripListener() {
        override fun onUnitChanged(unit: Int) {
            // Unit 1 selects mile strings for the speed and distance labels; any other value
            // selects kilometre strings.
            val text = getText(if (unit == 1) R.string.speed_unit_mi_h else R.string.speed_unit_km_h)
            requireView().findViewById<View>(R.id.style_negative_speed_unit)?.apply {
                (this as? TextView)?.text = text
            }

            requireView().findViewById<View>(R.id.style_negative_mileage_unit)?.apply {
                (this as? TextView)?.text =
                    getText(if (unit == 1) R.string.trip_unit_mi else R.string.trip_unit_km)
            }

            requireView().findViewById<View>(R.id.auto_negative_altitude_unit)?.apply {
                (this as? TextView)?.text =
                    getText(if (unit == 1) R.string.trip_unit_mi else R.string.trip_unit_km)
            }

            requireView().findViewById<View>(R.id.auto_negative_total_mileage_unit)?.apply {
                (this as? TextView)?.text =
                    getText(if (unit == 1) R.string.trip_unit_mi else R.string.trip_unit_km)
            }
        }

        override fun onBearingChanged(bearing: Int) {
            var value = bearing
            // The compass gets the raw bearing. The text uses the value shifted once by 360, which
            // yields 0 to 359 only for inputs from -360 to 719.
            requireView().findViewById<CompassView>(R.id.style_compass).bearing = value.toFloat()
            if (value >= 360) {
                value -= 360
            } else if (value < 0) {
                value += 360
            }
            // Adding 22.5 centres each 45 degree sector on its heading: 100 gives 122.5 / 45 =
            // 2.72, so sector 2, and 350 gives sector 8, which the modulo below keeps inside the
            // array.
            val sector = ((value + 22.5) / 45.0f).toInt()
            val builder = SpannableStringBuilder()
            builder.append("$value°")
            // Degrees are drawn at size x72 and the direction name on the next line at x50.
            builder.setSpan(
                AbsoluteSizeSpan(resources.getDimension(R.dimen.x72).toInt()),
                0,
                builder.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            val start = builder.length
            builder.append("\n${mBearingName[sector % mBearingName.size]}")
            builder.setSpan(
                AbsoluteSizeSpan(resources.getDimension(R.dimen.x50).toInt()),
                start,
                builder.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            requireView().findViewById<TextView>(R.id.compass_bearing_title)
                .text = builder
        }

        override fun onMileageChanged(mileage: Float) {
            super.onMileageChanged(mileage)
            // Locale.US keeps a dot as the decimal separator; view?. makes this a no-op when no
            // view exists.
            view?.findViewById<TextView>(R.id.style_negative_mileage)?.apply {
                text = String.format(Locale.US, "%.2f", mileage)
            }
        }

        override fun onTotalMileageChanged(mileage: Float) {
            view?.findViewById<TextView>(R.id.auto_negative_total_mileage)?.apply {
                text = String.format(Locale.US, "%.2f", mileage)
            }

            super.onTotalMileageChanged(mileage)
        }

        override fun onAltitudeChanged(altitude: Double) {
            super.onAltitudeChanged(altitude)
            view?.findViewById<TextView>(R.id.auto_negative_altitude)?.apply {
                text = String.format(Locale.US, "%.2f", altitude)
            }
        }

        override fun onDurationChanged(duration: Long) {
            super.onDurationChanged(duration)
            // Duration is in milliseconds and truncated to whole minutes: 5,430,000 ms is 90
            // minutes, shown as "01" hours and "30" minutes.
            val min = duration / 60000L

            requireView().findViewById<View>(R.id.style_negative_mileage_duration)?.apply {
                (this as? TextView)?.text = String.format(Locale.US, "%02d", min / 60)
            }
            requireView().findViewById<View>(R.id.style_negative_mileage_duration_min)?.apply {
                (this as? TextView)?.text = String.format(Locale.US, "%02d", min % 60)
            }
        }

        override fun onSpeedChanged(speed: Int) {
            // Speed events are ignored until ready and when unchanged.
            if (isReady && mSpeed != speed) {
                // When not resumed, mSpeed is left unchanged as well, so the next event is
                // compared with the last speed shown.
                val showUi = isReady && isResumed
                if (showUi) {
                    updateSpeed(speed)

                    // The loop starts only when the speed goes from zero or below to positive, and
                    // stops on the reverse change. mSpeed is assigned after these checks so that
                    // each transition is seen against the previous value.
                    if (mSpeed <= 0 && speed > 0) {
                        mHandler.removeCallbacks(fixLevel)
                        mHandler.postDelayed(fixLevel, 20)
                    } else if (mSpeed > 0 && speed <= 0) {
                        mHandler.removeCallbacks(fixLevel)
                    }
                    mSpeed = speed
                }
            }
        }
    }
}
