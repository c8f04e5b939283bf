/*
 * A fragment that shows the current speed and its unit, and animates a lane image by cycling the
 * levels of a LevelListDrawable at a step size scaled to the speed. The trip listener is
 * registered in onResume and removed in onPause. Its speed callback sets the step and starts or
 * cancels the fixLevel runnable, which reposts itself on mh every 50 ms. The day drawable comes
 * from app resources and the night one from LauncherApplication.mSkin. Which one is shown follows
 * the current night mode, once skinReady first emits true and again each time skin attributes
 * finish loading.
 */
package com.valdetra.launcher.style

import android.graphics.drawable.LevelListDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher.AppViewModel
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.utils.isCurrentNightMode
import com.valdetra.manger.TripManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.lisenter.OnSkinAttrLoadedCompletedListener
import syu.base.BaseFragment

class StyleCarSpeed : BaseFragment(R.layout.auto_style_car_speed),
    OnSkinAttrLoadedCompletedListener {

    private var carSpeed: TextView? = null
    private var carUnit: TextView? = null
    private var carModel: ImageView? = null
    private var carSpeedLane: ImageView? = null
    var mLevel = 0
    var mSpeed = 0
    var testSpeed = 0
    val mSkinCore by lazy {
        SkinCore.skinCore()
    }

    private val appModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(AppViewModel::class.java)
    }

    private var animDayDrawable: LevelListDrawable? = null
    private var animNightDrawable: LevelListDrawable? = null

    /**
     * Levels 0 to 20 form one cycle of the lane animation.
     */
    val LEVEL_CNT = 21
    /**
     * space is the per-tick level step derived from speed, and mSpace moves one unit per tick
     * toward it.
     */
    var space = 1
    var mSpace = 1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        carSpeed = view.findViewById(R.id.auto_car_speed)
        carUnit = view.findViewById(R.id.auto_car_unit)
        carModel = view.findViewById(R.id.mycar_model)
        carSpeedLane = view.findViewById(R.id.car_speed_lane)
        // The coroutine suspends until skinReady yields true and stops if the fragment has no
        // context by then.
        lifecycleScope.launch {
            // 等待主题配置加载完成
            appModel.skinReady.first { it }

            // 确保Context可用（Fragment已附加到Activity）
            val context = this@StyleCarSpeed.context ?: return@launch
            delay(50)
            // 添加监听器
            mSkinCore.addOnSkinAttrLoadedCompletedListener(context, this@StyleCarSpeed)

            // 加载当前主题的动画资源
            loadAnimation(isCurrentNightMode(context))
        }
    }

    override fun onResume() {
        super.onResume()
        LauncherApplication.me.mTripManager.addOnTripListener(mListener)
    }

    override fun onPause() {
        super.onPause()
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
    }
    /**
     * 加载动画
     * @param isNight true加载夜间主题，false加载原始主题（白天主题）
     */
    fun loadAnimation(isNight: Boolean) {
        // 加载原始主题动画（仅在尚未加载时）
        if (animDayDrawable == null) {
            animDayDrawable = resources.getDrawable(R.drawable.style_car_speed_animation) as LevelListDrawable
        }
        // If the skin has no drawable of that name, animNightDrawable stays null and the lookup is
        // tried again on the next call.
        if (animNightDrawable == null) {
            val animationId = LauncherApplication.mSkin?.getId(
                "style_car_speed_animation", "drawable")
            if (animationId != null) {
                animNightDrawable = LauncherApplication.mSkin?.getDrawable(animationId) as LevelListDrawable
            }
        }
        carSpeedLane?.setImageDrawable(if (isNight) animNightDrawable else animDayDrawable)
        carSpeedLane?.setImageLevel(0)
    }
    override fun onCompleted(delegate: SkinDelegate) {
        this.context?.let {
            loadAnimation(isNight = isCurrentNightMode(it))
        }
    }


    val fixLevel = object : Runnable {
        override fun run() {
            if (mSpace != space) {
                mSpace = if (mSpace > space) {
                    mSpace - 1
                } else {
                    mSpace + 1
                }
            }
            // The level wraps around, e.g. with space 2 and mLevel 20 it becomes (20 + 2) % 21 =
            // 1.
            mLevel = (mLevel + space) % LEVEL_CNT
            carSpeedLane?.setImageLevel(mLevel)
            // Removing before reposting keeps at most one pending copy of this runnable on mh.
            mh?.removeCallbacks(this)
            mh?.postDelayed(this, 50)
        }
    }
    val mListener = object : TripManager.SimpleTripListener() {
        override fun onSpeedChanged(speed: Int) {
            super.onSpeedChanged(speed)
            // The speed text updates on any change, but the animation state changes only while the
            // fragment is resumed.
            if (mSpeed != speed) {
                carSpeed?.text = "$speed"
                if (isResumed()) {
                    //用于控制速度因子
                    //里程仪表胎面转动速度与车速对应
                    //1km/h；线速度；0.28 m/s，
                    //角速度；0.28/周长
                    val dspeed = 1+ speed * 0.0138888889F
                    space = dspeed.toInt()
                    // mSpeed is the last speed, so it tells stopped from moving; the ticker
                    // starts on stopped-to-moving and stops on moving-to-stopped.
                    if (mSpeed <= 0 && speed > 0) {
                        mh?.removeCallbacks(fixLevel)
                        mh?.postDelayed(fixLevel, 50)
                        mSpeed = speed
                    } else if (mSpeed > 0 && speed <= 0) {
                        mSpeed = speed
                        mh?.removeCallbacks(fixLevel)
                    }
                    mSpeed = speed
                }
            }
        }

        override fun onUnitChanged(unit: Int) {
            super.onUnitChanged(unit)
            // A unit of 1 selects mi/h, and any other value selects km/h.
            carUnit?.text = getText(if (unit == 1) R.string.speed_unit_mi_h else R.string.speed_unit_km_h)
        }
    }
    /**
     * Detaches the real listener and feeds it synthetic speeds 0, 3, 6 … 237 once a second,
     * wrapping at 240.
     */
    val test = object : Runnable {
        override fun run() {
            LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
            mListener.onSpeedChanged(testSpeed)
            testSpeed = (testSpeed + 3) % 240
            mh?.postDelayed(this, 1000)
        }
    }
}
