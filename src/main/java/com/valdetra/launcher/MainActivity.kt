/*
 * Home-screen activity that shows a full-screen wallpaper in an ImageSwitcher and keeps it in step
 * with both the system wallpaper and a skin-selected default wallpaper. Two sources post drawables
 * to the shared view model's mWallPaperDrawable: a wallpaper-changed receiver and
 * setWallpaperFromSkin. A single observer pushes each posted drawable into the switcher. The
 * alreadyOnHome flag is shared by onPause, onResume and onUserLeaveHint, and onNewIntent reads it
 * to decide whether a home intent means Home was pressed on the home screen itself. Display
 * metrics are pinned to fixed values, and saved instance state is dropped.
 */
package com.valdetra.launcher

import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ViewSwitcher

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit

import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher.style.IGoApps
import com.valdetra.launcher.utils.getSkinDrawable
import com.valdetra.launcher.utils.isCurrentNightMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.item.attr.base.DrawableSkinAttr

import syu.base.BaseFragment
import syu.reflex.ReflexMethod

class MainActivity : AppCompatActivity(),ViewSwitcher.ViewFactory {

    /**
     * Stays null until onCreate finds it. Its two child views come from makeView.
     */
    var mWallpaper:ImageSwitcher?=null;
    private val wallpaperManager by lazy { WallpaperManager.getInstance(this) }
    internal val appModel: AppViewModel by lazy { LauncherApplication.me.appModel }
    private val mSkinCore: SkinCore by lazy { SkinCore.skinCore() }
    private val sharedPreferences by lazy {getSharedPreferences("CarLauncher", Context.MODE_PRIVATE) }

    /**
     * Cleared 80 ms after onPause by the pause runnable, or at once by onUserLeaveHint. It is set
     * again at the end of each onResume.
     */
    var alreadyOnHome = true

    /**
     * Preferences key for the wallpaper name and night-mode value last written to the system
     * wallpaper.
     */
    private val prevWallpaperResStr = "prevWallpaperResStr"

    private val mH by lazy {
        Handler()
    }

    private val resume = object : Runnable {
        override fun run() {
            alreadyOnHome = true
        }
    }

    //默认壁纸
    private val mSkinAttr = object : DrawableSkinAttr(defId = R.drawable.wallpaper_def){
        // Only an ImageSwitcher target is updated; any other view is ignored.
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageSwitcher){
                view.setImageDrawable(newDrawable)
            }
        }

        // Before the skin lookup, the title and fallback id are retargeted to the current
        // defWallpaper name. getIdentifier yields 0 when this package has no drawable of that
        // name. defWallpaper must be non-null here, or the !! throws.
        override fun apply(view: View, delegate: SkinDelegate) {
            setResTitle(appModel.defWallpaper.value!!)
            setDefId(resources.getIdentifier(appModel.defWallpaper.value, "drawable", this@MainActivity.packageName))
            super.apply(view, delegate)
        }
    }

    private val pause = object : Runnable {
        override fun run() {
            alreadyOnHome = false
        }
    }

    /**
     * The receiver is built on first use by registerReceiver in onCreate. Its init posts the
     * current system wallpaper straight away, so the switcher has an image before any change
     * broadcast arrives.
     */
    private val wallpaperBroadcastReceiver by lazy {
        object :BroadcastReceiver() {
            val wallpaperManager = getSystemService(WallpaperManager::class.java)

            init {
                appModel.mWallPaperDrawable.postValue(wallpaperManager.drawable)
            }
            override fun onReceive(context: Context?, intent: Intent?) {
                if (Intent.ACTION_WALLPAPER_CHANGED == intent?.action){
                    appModel.mWallPaperDrawable.postValue(wallpaperManager.drawable)
                }

            }
        }
    }

    private val ACTION_NOTIFICATION_LISTENER_SETTINGS =
        "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"

    /**
     * Every Resources access forces 160 dpi, density 1 and scaled density 1.25. The metrics object
     * is mutated in place, so 100dp always draws as 100 px and 16sp text as 20 px, whatever the
     * screen.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        val metrics: DisplayMetrics = resources.getDisplayMetrics()
        if (metrics.densityDpi != DisplayMetrics.DENSITY_DEFAULT || metrics.density != 1f || metrics.scaledDensity != 1.25f) {
            metrics.density = 1f
            metrics.scaledDensity = 1.25f
            metrics.densityDpi = DisplayMetrics.DENSITY_DEFAULT
        }
        return resources
    }


    /**
     * Clearing the bundle after super removes the fragment and view state the framework just
     * wrote, so a recreated activity restores nothing.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.clear()
        super.onSaveInstanceState(outState)
        outState.clear()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("Home", "MainActivity --->>> onCreate  this: $this  ")
        setContentView(R.layout.activity_main)
        registerReceiver(wallpaperBroadcastReceiver, IntentFilter(Intent.ACTION_WALLPAPER_CHANGED))

        // Makes the window edge-to-edge with transparent status and navigation bars, so the
        // wallpaper runs under them.
        getWindow()
            .clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        getWindow().setStatusBarColor(Color.TRANSPARENT)
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        var notificationManager  = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Asks by reflection that the MediaManager component be granted notification-listener
        // access.
        ReflexMethod("setNotificationListenerAccessGranted")
            .setupClass<NotificationManager>(NotificationManager::class.java)
            .target<NotificationManager>(notificationManager)
            .params(ComponentName(packageName, MediaManager::class.java.canonicalName), true)
            .call()

        // The 150 ms delay gives the grant a chance to take effect before checking. If the package
        // is still not an enabled listener, the settings screen is opened.
        mH.postDelayed({
            if (!NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName) ){
                openNotificationAccess()
            }
        },150)

        mWallpaper = findViewById<ImageSwitcher>(R.id.home_wallpaper)
        mWallpaper?.setFactory(this)

        // This is the only place where posted wallpaper drawables reach the screen.
        appModel.mWallPaperDrawable.observe(this){
            mWallpaper?.setImageDrawable(it)
        }

        // An empty name is ignored and leaves the current wallpaper as it is.
        appModel.defWallpaper.observe(this){
            if (it.isNotEmpty()){
                setWallpaperFromSkin(it)
            }
        }
        if (intent?.action == "com.valdetra.home"){
            (findHost() as? IGoApps)?.gotoApps()
        }
    }



    /**
     * Pressing Home on the home screen runs onPause, onNewIntent and onResume within 80 ms. In
     * that case the pause runnable has not yet run, alreadyOnHome is still true, and the press
     * becomes a back press. Returning from another app finds the flag already cleared.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.action == "com.valdetra.home"){
            (findHost() as? IGoApps)?.gotoApps()
            return
        }
        if (alreadyOnHome && intent != null
            && intent.categories != null && intent.categories.contains(Intent.CATEGORY_HOME)) {
            // Home pressed while already on the home screen: let the host fragment handle it as a back press
            findHost()?.onBackPressed()
        }
    }


    /**
     * The host fragment handles back first. A result other than true, or no host at all, falls
     * through to the default.
     */
    override fun onBackPressed() {
        if (findHost()?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    /**
     * Clearing the flag is deferred, so a quick pause/resume cycle can cancel it in onResume.
     */
    override fun onPause() {
        Log.e("Home", "MainActivity --->>> onPause  this: $this")
        mH.removeCallbacks(resume)
        mH.postDelayed(pause, 80)
        super.onPause()
    }

    /**
     * removeCallbacks(pause) keeps the flag true across a brief pause.
     */
    override fun onResume() {
        Log.e("Home", "MainActivity --->>> onResume  this: $this")
        mH.removeCallbacks(pause)
        if (alreadyOnHome) {
            mH.postDelayed(resume, 200)
        }
        super.onResume()
        alreadyOnHome = true
    }

    /**
     * Pending runnables are removed so they cannot touch the flag after destruction.
     */
    override fun onDestroy() {
        unregisterReceiver(wallpaperBroadcastReceiver)
        mH.removeCallbacks(resume)
        mH.removeCallbacks(pause)
        Log.e("Home", "MainActivity --->>> onDestroy  this: $this")
        super.onDestroy()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        alreadyOnHome = false
    }

    private fun openNotificationAccess() {
        startActivity(Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS))
    }


    /**
     * Each switcher child fills its parent and stretches the image with FIT_XY over black.
     */
    override fun makeView(): View {
        return ImageView(this).apply {
            setBackgroundColor(Color.BLACK)
            scaleType = ImageView.ScaleType.FIT_XY
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }


    /**
     * The result is not acted on; onActivityResult only forwards to super.
     */
    fun startWallpaperActivity(){
        startActivityForResult(Intent(this, WallpaperActivity::class.java),10001)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returns null when the host container holds no BaseFragment.
     */
    private fun findHost(): BaseFragment? {
        return  supportFragmentManager.findFragmentById(R.id.host_fragment) as? BaseFragment
    }

    fun hiddeBackground(hidde:Boolean){
        mWallpaper?.visibility = if (hidde){
            View.GONE
        }else{
            View.VISIBLE
        }
    }

    /**
     * The skin drawable is always posted for display. The system wallpaper is written only when
     * the name plus night-mode value differs from the stored key. For example, the same name seen
     * first in day and then in night mode gives two keys, so the theme change writes it once. The
     * skin package's raw resource is tried first, because getId returns 0 when it is missing.
     * Otherwise this package's drawable id is used, if positive. Setting the system wallpaper
     * raises the wallpaper-changed broadcast, so the receiver then posts the new system drawable
     * as well.
     */
    private fun setWallpaperFromSkin(wallpaperName:String) {
        CoroutineScope(Dispatchers.Main).launch {
            appModel.mWallPaperDrawable.postValue(getSkinDrawable(wallpaperName))
            val current = "$wallpaperName${isCurrentNightMode(applicationContext)}"
            if (sharedPreferences.getString(prevWallpaperResStr, "") == current) {
                return@launch
            }
            mWallpaper?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
            val skinDelegate = mSkinCore.skinDelegate
            var stream = skinDelegate.getId(wallpaperName, "drawable").takeIf { it != 0 }?.let {
                skinDelegate.getResource()?.openRawResource(it)
            }
            if (stream == null) {
                resources.getIdentifier(wallpaperName,"drawable",packageName).let {
                    if (it > 0) wallpaperManager.setResource(it)
                }
            } else wallpaperManager.setStream(stream)
            sharedPreferences.edit {
                putString(prevWallpaperResStr, current)
                apply()
            }
        }
    }
}
