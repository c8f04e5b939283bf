/*
 * Sets the system wallpaper when a LAUNCHER_CHOOSE broadcast names this app's package in its "msg"
 * extra. The work runs 300 ms later on the main looper. The first such broadcast ever received
 * only clears a flag in the "CarLauncher" preferences and changes nothing. The drawable name comes
 * from appModel.defWallpaper, or "wallpaper_def" when that is empty. The skin resources are tried
 * first, then the app's own drawables.
 */
package com.valdetra.launcher

import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import qin.skin.SkinCore
import java.io.InputStream

//修改桌面图片
class SetWallpaperReceiver: BroadcastReceiver() {

    val LAUNCHER_CHOOSE: String = "android.intent.LAUNCHER.LauncherChoose"
    val appModel: AppViewModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(AppViewModel::class.java)
    }

    init {
        HandlerThread("selectLauncherSetWall").start()
    }

    private val mSkinCore: SkinCore by lazy { SkinCore.skinCore() }
    val mHandler: Handler = Handler(Looper.getMainLooper())
    private val sharedPreferences: SharedPreferences by lazy { LauncherApplication.me.getSharedPreferences("CarLauncher", Context.MODE_PRIVATE) }
    private val firstReceiveKey = "FIRST_CHANGE_WALLPAPER_RECEIVER"

    override fun onReceive(context: Context?, intent: Intent?) {

        if (intent?.action == LAUNCHER_CHOOSE) {
            mHandler.postDelayed({
                // 第一次收到广播只记录标记，不修改壁纸
                if (sharedPreferences.getBoolean(firstReceiveKey, true)) {
                    // The flag reads true when absent, so only the first broadcast after the
                    // preferences are created is skipped; later ones proceed.
                    sharedPreferences.edit().putBoolean(firstReceiveKey, false).apply()
                    return@postDelayed
                }
                val launcherName = intent?.extras?.getString("msg")
                val pName = context?.packageName
                // A missing "msg" extra gives null, which does not match a non-null package name,
                // so nothing is set.
                if (launcherName.equals(pName)) {
                    val wallpaperManager = WallpaperManager.getInstance(context)
                    val value = appModel.defWallpaper.value
                    // For example, a null or "" defWallpaper resolves to the key "wallpaper_def".
                    val key = if (value.isNullOrEmpty()) {
                        "wallpaper_def"
                    } else {
                        appModel.defWallpaper.value!!
                    }
                    val resourceId = mSkinCore.skinDelegate.getId(key, "drawable")
                    // takeIf avoids opening id 0, which the skin lookup yields when it has no such
                    // drawable; ins is also null when the skin has no Resources.
                    val ins: InputStream? = mSkinCore.skinDelegate.getResource()?.takeIf { resourceId != 0 }?.openRawResource(resourceId)
                    if (ins == null) {
                        // Falls back to this app's drawable of the same name; getIdentifier gives
                        // 0 when it is absent, so then no wallpaper is set.
                        val wallId = context?.resources?.getIdentifier(key, "drawable", pName)
                        if (wallId!=null && wallId > 0) {
                            wallpaperManager.setResource(wallId)
                        }
                    } else {
                        wallpaperManager.setStream(ins)
                    }
                }
            }, 300)
        }
    }
}
