/*
 * initialize must run once on the main thread before require. The constructor makes one Observer
 * that reruns handleRadio whenever frequency or city changes, keeps the result in mRadioIcon, and
 * tells the handlers. Lookups run in mScope on mHandler's thread and reply on Dispatchers.Main, so
 * mRadioIcon and the handler list are touched only on the main thread. handleOnline and
 * getOnlineList serve the online radio separately and do not affect the tuned station's icon.
 */
package com.valdetra.launcher.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import androidx.lifecycle.Observer
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.manger.AutoManager
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.radio.entities.RadioStation
import com.valdetra.radio.provider.RadioProviderUtils
import com.valdetra.utils.BitmapUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import qin.skin.SkinCore

/**
 * The station icons of the radio and the online radio, made on the application's work thread:
 * a radio station's name and cover come from the radio app's stations of the city, an online
 * station from the media app's station list; without a cover the skin's default radio icon. The
 * icon of the tuned station goes to the icon handlers.
 */
class RadioRes private constructor(val mContext: Context, private val mHandler: Handler) {

    companion object {
        private var sInstance: RadioRes? = null

        fun initialize(context: Context, handler: Handler) {
            sInstance = RadioRes(context, handler)
        }

        fun require(): RadioRes = sInstance ?: throw IllegalStateException("RadioRes has not been initialized")
    }

    private val mScope = CoroutineScope(mHandler.asCoroutineDispatcher())

    /** Main thread only, like the icon of the tuned station. */
    private val mRadioIconHandlers = mutableListOf<LauncherApplication.UpdateIcon>()
    private var mRadioIcon: Bitmap? = null

    init {
        // Runs on the main thread (LauncherApplication.onCreate), as observeForever requires.
        val radioModel = AutoManager.requestInstance().radioModel
        val mainModel = AutoManager.requestInstance().mainModel
        // The observer ignores the value it receives and reads both current values, so a change to
        // either looks up the full pair. observeForever delivers an existing value at once, so
        // registering twice can start two lookups.
        val update = Observer<Any?> {
            // A city not yet known is looked up as "DEF".
            handleRadio(radioModel.mFreq.value, mainModel.city.value ?: "DEF") { _, icon ->
                mRadioIcon = icon
                // mRadioIcon also takes null, but handlers hear only non-null icons, so they keep
                // showing the previous one.
                icon?.let { mRadioIconHandlers.toList().forEach { h -> h.onUpdate(it) } }
            }
        }
        radioModel.mFreq.observeForever(update)
        mainModel.city.observeForever(update)
    }

    private fun defIcon(): Bitmap? =
        SkinCore.skinCore().skinDelegate.getDrawable("style_radio_def", "drawable", R.drawable.style_radio_def)
            ?.let { BitmapUtils.drawable2Bitmap(it) }

    /**
     * The station on freq in the city (the first the radio app knows) and its cover ("<cover>.png"),
     * else the default icon. The callback runs on the main thread.
     */
    fun handleRadio(freq: Int?, city: String, callback: (RadioStation?, Bitmap?) -> Unit) {
        mScope.launch {
            // Without a frequency nothing is queried, and the station stays null.
            val station = freq?.let {
                RadioProviderUtils.findRadioByCityAndFreq(mContext.contentResolver, city, it).firstOrNull()
            }
            // Example: cover "/a/b/c" decodes "/a/b/c.png". A missing or unreadable file decodes
            // to null and falls back to the default icon.
            val icon = station?.cover?.let { BitmapFactory.decodeFile("$it.png") } ?: defIcon()
            // The callback may touch views, since it runs on the main thread.
            withContext(Dispatchers.Main) { callback(station, icon) }
        }
    }

    /** The online station of this stream and the default icon. The callback runs on the main thread. */
    fun handleOnline(path: String?, callback: (RadioSource?, Bitmap?) -> Unit) {
        mScope.launch {
            // The first exact path match wins; a null path or null list gives a null source.
            val source = path?.let { p -> getOnlineList()?.firstOrNull { it.path == p } }
            // Online stations always get the default icon.
            val icon = defIcon()
            withContext(Dispatchers.Main) { callback(source, icon) }
        }
    }

    /** The media app's online station list (play list 8); call it off the main thread. */
    fun getOnlineList(): List<RadioSource>? = MediaProviderUtils.playListRadios(mContext.contentResolver)

    /** The handler gets the icon of the tuned station at once, then each new one. */
    fun addUpdateRadioIconHandler(handler: LauncherApplication.UpdateIcon) {
        if (!mRadioIconHandlers.contains(handler)) mRadioIconHandlers.add(handler)
        // Nothing is sent until the first non-null icon is stored.
        mRadioIcon?.let { handler.onUpdate(it) }
    }

    fun removeUpdateRadioIconHandler(handler: LauncherApplication.UpdateIcon) {
        mRadioIconHandlers.remove(handler)
    }
}
