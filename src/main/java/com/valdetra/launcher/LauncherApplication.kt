/*
 * Sets up launcher-wide state when the process starts. An IO coroutine copies the bundled skin out
 * of assets, loads it and turns each listed wallpaper into a default and skinned bitmap pair,
 * which it then hands to the app view model on the main thread. Meanwhile onCreate initializes the
 * other managers and wires LiveData observers. These save the default wallpaper and vehicle colour
 * to shared preferences and debounce hidden-app updates on a background handler thread. Day and
 * night switching goes through refreshDayNight, which runs first once the skin is ready and then
 * on each configuration change.
 */
package com.valdetra.launcher

import android.content.SharedPreferences
import android.content.pm.LauncherApps
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import com.valdetra.crash.CrashHandler
import com.valdetra.launcher.apps.AppMetaData
import com.valdetra.launcher.utils.drawable2Bitmap
import com.valdetra.launcher.utils.isCurrentNightMode
import com.valdetra.launcher.utils.MusicRes
import com.valdetra.launcher.utils.RadioRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.vehicle.VehicleModel
import com.valdetra.manger.module.video.VideoAdapter
import com.valdetra.media.service.MediaPresenter
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import qin.skin.Skin
import qin.skin.SkinCore
import syu.base.BaseApp
import syu.utils.FileUtils

class LauncherApplication : BaseApp() {
    companion object {
        const val AUTO_PAGER = "autoPager"
        const val NAME_SP = "CarLauncher"
        const val DEF_WALLPAPER = "wallpaper"
        const val DEF_VEHICLE_COLOR = "vehicle_color"
        const val SET_WALLPAPER = "set_paper"
        /**
         * Assigned at the start of onCreate; reading it before then throws, because it is
         * lateinit.
         */
        lateinit var me: LauncherApplication
        var mSkin: Skin? = null
        var skinFilePath = ""
        /**
         * Stays null until refreshDayNight first runs, so that first call always applies a mode:
         * null differs from both true and false.
         */
        var currentNightMode: Boolean? = null
        var mDisplayId = -1
    }

    private var hasFrontVideo = false
    private var hasRearVideo = false

    val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }

    /**
     * Started on first access; onCreate reaches it when it registers the skin listener, so it is
     * always created during startup.
     */
    val mLauncherModel: LauncherModel by lazy {
        LauncherModel(
            this, SkinIconFilter(
                this, R.xml.custom_icons
            ), 4
        ).apply { start() }
    }

    val mTripManager: TripManager by lazy {
        TripManager(this)
    }

    val mainModel: MainModel by lazy { getViewModelProvider().get(MainModel::class.java) }
    val radioModel: RadioModel by lazy { viewModelProvider.get(RadioModel::class.java) }
    val appModel: AppViewModel by lazy { getViewModelProvider().get(AppViewModel::class.java) }
    val vehicleModel: VehicleModel by lazy { getViewModelProvider().get(VehicleModel::class.java) }

    val musicPresenter: MediaPresenter by lazy { MediaPresenter(this, "com.valdetra.media.music.MusicService") }
    val onlinePresenter: MediaPresenter by lazy {
        MediaPresenter(
            this,
            "com.valdetra.media.online.OnlineRadioService"
        )
    }

    private val sharedPreferences: SharedPreferences by lazy {
        getSharedPreferences(
            NAME_SP,
            MODE_PRIVATE
        )
    }
    val defNavi: String
        get() {
            // An empty or missing value from mainModel falls back to the fixed navigation package.
            return (mainModel.defNavi.value?.takeIf { !it.isNullOrEmpty() }) ?: run { "com.autonavi.amapauto" }
        }
    val pipApp = MutableLiveData<AppMetaData>()
    val mLauncherApps: LauncherApps by lazy { getSystemService(LauncherApps::class.java) }
    /**
     * A single background thread shared by RadioRes, MusicRes and the hidden-apps runnable, so
     * their posted tasks run one after another.
     */
    private val workHandler = Handler(HandlerThread("app_task").apply { start() }.looper)
    private val handleHideApps: Runnable by lazy {
        Runnable {
            // Reads hideApps when it runs, not when it was posted, so only the latest value in a
            // burst of changes is applied.
            mainModel.hideApps.value?.let {
                mLauncherModel.updateHideApps(it)
            }
        }
    }
    override fun onCreate() {
        super.onCreate()
        me = this
        CrashHandler(me)
        Log.e("Home","App onCreate : -- 001")
        // Runs at the same time as the rest of onCreate. skinFilePath and mSkin are written here,
        // and refreshDayNight later reads skinFilePath.
        CoroutineScope(Dispatchers.IO).launch {

            // Copy the bundled skin from assets unless a copy of the same size already exists
            try {
                skinFilePath = FileUtils.makeAppDirPath(me, "test01.skin")
                val outFile = File(skinFilePath)
                val skinAsset: InputStream = assets.open("test01.skin")
                if (!outFile.exists() || outFile.length().toInt() != skinAsset.available()) {
                    FileOutputStream(outFile).use { outs ->
                        skinAsset.use { `in` ->
                            `in`.copyTo(outs)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure during the copy ends the whole coroutine. No wallpapers are built,
                // setSkinReady is never called and the startup refreshDayNight does not run.
                return@launch
            }
                mSkin = Skin.loadSkin(me, skinFilePath)
                val map = mutableMapOf<String, Bitmap?>()
                if (mSkin == null) {
                    Log.e("Embedded_Task", "skin is null")
                    return@launch
                }
                val stringArray = resources.getStringArray(R.array.wallpapers)
                val wallpapers =
                    stringArray.filter { resources.getIdentifier(it, "drawable", packageName) > 0 }
                wallpapers.forEach {
                    val id = resources.getIdentifier(it, "drawable", packageName)
                    val skinDrawableId = mSkin?.getId(it, "drawable")
                    // A name that the skin does not define is skipped. A pair is stored only when
                    // both drawables load.
                    if (skinDrawableId == 0)
                        return@forEach
                    val defDrawable = ContextCompat.getDrawable(me, id)
                    val skinDrawable = mSkin?.getDrawable(skinDrawableId!!)
                    if (defDrawable != null && skinDrawable != null) {
                        // Keys join the name with the mode, so a name w gives "wfalse" for the
                        // default bitmap and "wtrue" for the skin bitmap.
                        map[it + false] = drawable2Bitmap(defDrawable)
                        map[it + true] = drawable2Bitmap(skinDrawable)
                    }
                }
                // Setting value directly needs the main thread. The new pairs are merged into any
                // map that already exists, not put in its place.
                withContext(Dispatchers.Main) {
                    val wallpapers =
                        appModel.skinWallpaper.value ?: mutableMapOf()
                    wallpapers.putAll(map)
                    appModel.skinWallpaper.value = wallpapers
                    appModel.setSkinReady(true)
                    // The day or night mode in force at start is applied now that the skin can
                    // be set up; later switches come through onConfigurationChanged.
                    refreshDayNight(isCurrentNightMode(applicationContext))
                    // The flag defaults to true and is then stored as false, so "wallpaper_def" is
                    // posted only once per saved preferences file.
                    if (sharedPreferences.getBoolean(SET_WALLPAPER, true)) {
                        sharedPreferences.edit {
                            putBoolean(SET_WALLPAPER, false)
                            apply()
                        }
                        appModel.defWallpaper.postValue("wallpaper_def")
                    }
                }

        }
        SkinCore.initialize(this).addOnSkinAttrLoadedCompletedListener(me, mLauncherModel)
        AutoManager.createAutoManager(me, true, true, true, true, true)
        RadioRes.initialize(me, workHandler)
        MusicRes.initialize(me, workHandler)
        // The observer below saves this restored value again, and it also saves every later change
        // under the same key.
        appModel.defWallpaper.postValue(sharedPreferences.getString(DEF_WALLPAPER, "wallpaper_def"))
        appModel.defWallpaper.observeForever {
            sharedPreferences.edit {
                putString(DEF_WALLPAPER, it)
                apply()
            }
        }
        // The current value of mVehicleColor serves as the default when no colour is stored.
        // Because of !!, it must already be set by this point.
        appModel.mVehicleColor.postValue(sharedPreferences.getInt(DEF_VEHICLE_COLOR, appModel.mVehicleColor.value!!))
        appModel.mVehicleColor.observeForever {
            sharedPreferences.edit {
                putInt(DEF_VEHICLE_COLOR, it)
                apply()
            }
        }
        mainModel.topApp.observeForever {
            // Events for the launcher's own package are dropped, so mLastApp keeps the last other
            // app in front.
            if (it != packageName)
                appModel.mLastApp.postValue(it)
        }
        mainModel.hideApps.observeForever {
            // Debounce: each change cancels the pending run and schedules a new one 300 ms later.
            // Changes at 0, 100 and 250 ms give a single run at 550 ms.
            workHandler.removeCallbacks(handleHideApps)
            workHandler.postDelayed(handleHideApps, 300)
        }
        musicPresenter.registerOnPlayStateChangedListener(PlayStateChangedListener())
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        refreshDayNight(isCurrentNightMode(applicationContext))
    }

    private fun refreshDayNight(isNightMode: Boolean) {
        // Acts only on a real change. Night mode loads the skin file and day mode clears it. The
        // current default wallpaper is then posted again so its observers receive it under the new
        // mode.
        if (currentNightMode != isNightMode) {
            currentNightMode = isNightMode
            if (isNightMode) {
                mSkinCore.setupNewSkin(skinFilePath)
            } else {
                mSkinCore.clear()
            }
            appModel.defWallpaper.postValue(appModel.defWallpaper.value)
        }
    }

    // Forces a fixed 160 dpi density with a 1.25 font scale
    override fun getResources(): Resources {
        val res: Resources = super.getResources()
        val metrics: DisplayMetrics = res.displayMetrics
        // Both branches set the same values: density 1, font scale 1.25 and 160 dpi. At the
        // default dpi the write happens only when one of them differs. Otherwise it always
        // happens. The metrics object is changed in place on every call.
        if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
            if (metrics.density != 1f
                || metrics.scaledDensity != 1.25f
            ) {
                metrics.apply {
                    density = 1f
                    scaledDensity = 1.25f
                    densityDpi = DisplayMetrics.DENSITY_DEFAULT
                }

            }
        } else {
            metrics.apply {
                density = 1f
                scaledDensity = 1.25f
                densityDpi = DisplayMetrics.DENSITY_DEFAULT
            }
        }
        return res
    }

    /**
     * Passes the video state to the optional callback: true on videoReady, false on videoInvalid.
     * Nothing happens when no callback is set.
     */
    class VideoCallback(videoId: Int, var callback: ((Boolean) -> Unit)? = null) :
        VideoAdapter(videoId) {
        override fun videoInvalid() {
            Log.e("Home", "===>videoInvalid videoId = $videoId  id = $id")
            callback?.invoke(false)
        }

        override fun videoReady(videoFormat: Int, size: Size?) {
            Log.e(
                "Home",
                "===>videoReady id = $id  videoId = $videoId  video format: $videoFormat"
            )
            callback?.invoke(true)
        }
    }

    private class PlayStateChangedListener :
        MediaPresenter.OnPlayStateChangedListener {

        override fun onApppackageNameChanged(packageName: String?) {

        }

        override fun onPlayStateChanged(isPlay: Boolean) {

        }
    }

    interface UpdateIcon {
        fun onUpdate(icon: Bitmap)
    }

}
