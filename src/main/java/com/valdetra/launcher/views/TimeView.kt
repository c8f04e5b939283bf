/*
 * Draws the current time as five ImageViews in a row (two hour digits, a separator and two minute
 * digits), each image fetched by name through getSkinDrawable so a loaded skin can supply it. The
 * constructor builds the views and draws once. While the view is attached, a runtime receiver
 * redraws on each minute tick, clock change or time zone change, and skin-load and visibility
 * callbacks redraw as well. Each redraw compares the new "HH:mm" string with the last one drawn
 * and flips only the characters that changed.
 */
package com.valdetra.launcher.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout

import com.valdetra.launcher.R
import com.valdetra.launcher.utils.getSkinDrawable
import com.valdetra.utils.ActivityUtils

import java.util.Calendar

import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.lisenter.OnSkinAttrLoadedCompletedListener

class TimeView : LinearLayout, OnSkinAttrLoadedCompletedListener {
    val mSkinCore by lazy { SkinCore.skinCore() }
    /**
     * Image names time_0 to time_9 are for the digits; index 10 is used only for the separator at
     * position 2.
     */
    private val numImages = mutableListOf<String>()
    /**
     * Five views, one per character of the "HH:mm" string, so an index in that string is the same
     * index here.
     */
    private var itemImageViews = mutableListOf<ImageView>()
    private val prefix = "time_"
    /**
     * Last seen isSkinUsing() value, null until the first visibility change, so that first change
     * always redraws.
     */
    private var isNight: Boolean? = null

    /**
     * Starts as "00:00" so the first updateTime has five characters to compare against.
     */
    private var preTimeString = "00:00"
    /**
     * Makes the first redraw set changed digits directly instead of flipping them.
     */
    private var isFirstShow = true

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        orientation = HORIZONTAL
        initView()
    }


    fun initView() {

        for (i in 0..10) {
            numImages.add(prefix + i)
        }

        // Position 2 gets the narrower dot width and the separator image; the other four show
        // digit 0 until the updateTime call below draws the real time.
        for (i in 0..4) {
            val imageView = ImageView(context)
            val layoutParams = LayoutParams(
                resources.getDimensionPixelSize(R.dimen.style_time_num_width),
                resources.getDimensionPixelSize(R.dimen.style_time_num_height),
            )
            val dotParams = LayoutParams(
                resources.getDimensionPixelSize(R.dimen.style_time_dot_width),
                resources.getDimensionPixelSize(R.dimen.style_time_num_height),
            )

            val drawable = if(2==i){
                imageView.layoutParams = dotParams
                getSkinDrawable(numImages[10])
            }else{
                imageView.layoutParams = layoutParams
                getSkinDrawable(numImages[0])
            }
            imageView.setImageDrawable(drawable)
            itemImageViews.add(imageView)
            addView(imageView)
        }

        mSkinCore.addOnSkinAttrLoadedCompletedListener(context, this)

        updateTime()

        setOnClickListener {
            ActivityUtils.startActivitySafely(it, Intent(Settings.ACTION_DATE_SETTINGS))
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // 注册时间变化广播
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)      // 分钟变化时触发
            addAction(Intent.ACTION_TIME_CHANGED)   // 时间被修改时触发
            addAction(Intent.ACTION_TIMEZONE_CHANGED) // 时区改变
        }
        // ACTION_TIME_TICK is delivered only to receivers registered at runtime, so this receiver
        // is registered here rather than declared, while the view is attached; the time may have
        // moved on while it was detached.
        updateTime()
        context?.registerReceiver(timeReceiver, filter)
    }

    override fun onDetachedFromWindow() {
        // Pairs with the registration in onAttachedToWindow so the receiver does not outlive the
        // attached period.
        context?.unregisterReceiver(timeReceiver)
        super.onDetachedFromWindow()
    }

    fun updateTime() {
        val is24Hour = DateFormat.is24HourFormat(context)

        // 获取当前时间
        val calendar = Calendar.getInstance()
        // Calendar.HOUR gives 0 to 11, while HOUR_OF_DAY gives 0 to 23; in 12-hour mode noon and
        // midnight (HOUR 0) show as 12.
        val hour = if (is24Hour) calendar.get(Calendar.HOUR_OF_DAY)
        else calendar.get(Calendar.HOUR).takeIf { it != 0 } ?: 12

        val minute = calendar.get(Calendar.MINUTE)
        // 格式化为两位数，例如：09:04
        val hourStr = String.format("%02d", hour)
        val minuteStr = String.format("%02d", minute)
        val timeStr = "$hourStr:$minuteStr"

        // hour is at most 23 and is zero-padded, so timeStr always has five characters and each
        // index fits both itemImageViews and preTimeString. Example: going from 09:03 to 09:04,
        // indices 0, 1 and 3 match and are reloaded directly, index 2 gets the separator, and only
        // index 4 flips.
        timeStr.toCharArray().forEachIndexed { index, char ->
            if(2==index){
                itemImageViews[index].setImageDrawable(getSkinDrawable(numImages[10]))
            }else if(preTimeString[index]==char){
                itemImageViews[index].setImageDrawable(getSkinDrawable(numImages[char.digitToInt()]))
            }else{
                updateDigitWithAnimation(itemImageViews[index],char.digitToInt(),!isFirstShow)
            }
        }

        isFirstShow = false
        preTimeString = timeStr
        postInvalidate()
    }

    private fun updateDigitWithAnimation(imageView: ImageView,num:Int,animation:Boolean=true){
        // Only 0 to 9 are accepted, so the separator image at index 10 is never set through here.
        if(num<0||num>=10) return
        imageView.clearAnimation()
        val drawableString = numImages[num]
        if(animation){
            val animator = ValueAnimator()
            // Turns the view once about its horizontal axis over 500 ms, speeding up as it goes;
            // 360 degrees ends where 0 began, and the new digit image is set only when the turn
            // ends.
            animator.setFloatValues(0f,360f)
            animator.setDuration(500L)
            animator.setInterpolator(AccelerateInterpolator())
            animator.addUpdateListener { imageView.rotationX = animator.getAnimatedValue() as Float }
            animator.addListener(object :AnimatorListenerAdapter(){
                override fun onAnimationEnd(animation: Animator) {
                    imageView.setImageDrawable(getSkinDrawable(drawableString))
                }
            })
            animator.start()
        }else{
            imageView.setImageDrawable(getSkinDrawable(drawableString))
        }
    }

    // 广播接收器（监听时间变化）
    private val timeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_TIME_TICK,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED -> {
                    updateTime()
                }
            }
        }
    }

    // 可见性变化时检查皮肤
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Redraws only when the skin-in-use state differs from the last value seen, so a switch
        // between skin and no skin made while the view was hidden shows up when its visibility
        // next changes.
        val skinUsing = SkinCore.skinCore().isSkinUsing()
        if (skinUsing != isNight) {
            isNight = skinUsing
            updateTime()
        }
    }

    // 皮肤加载完成回调
    override fun onCompleted(delegate: SkinDelegate) {
        // The separator and every digit unchanged since the last redraw are reloaded by name in
        // updateTime, so they take the new skin's images without flipping.
        updateTime()
    }
}
