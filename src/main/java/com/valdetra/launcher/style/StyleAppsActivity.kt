/*
 * Full-screen activity for the apps style. It draws under transparent system bars and slides up
 * from the bottom on entry and down on exit. Its root background follows the default wallpaper
 * name from the shared AppViewModel, resolved as a drawable through the current skin.
 */
package com.valdetra.launcher.style

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.valdetra.launcher.AppViewModel
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import qin.skin.ISkinDelegate
import qin.skin.SkinCore

class StyleAppsActivity : AppCompatActivity() {
    /**
     * The view model comes from the application-wide provider, not from this activity's own store.
     */
    val appModel: AppViewModel by lazy {
        LauncherApplication.me.viewModelProvider.get(AppViewModel::class.java)
    }

    var rootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the enter animation right after super.onCreate.
        overridePendingTransition(R.anim.enter_from_bottom, R.anim.fade_exit)
        setContentView(R.layout.auto_style_apps_activity)
        rootView = findViewById(R.id.root_view)
        window?.let {
            // Clears the translucent bar flags and lays the content out behind the bars, so the
            // transparent bar colours set below show the root view.
            it.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            val decorView = it.decorView
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            it.statusBarColor = Color.TRANSPARENT
            it.navigationBarColor = Color.TRANSPARENT
        }

        appModel.defWallpaper.observe(this) { wallpaper ->
            val skinDelegate: ISkinDelegate = SkinCore.skinCore().skinDelegate
            val d = skinDelegate.getDrawable(wallpaper, "drawable")
            // If the skin has no such drawable, the current background is kept.
            d?.let { rootView?.background = it }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The bundle is cleared both before and after super, so nothing is saved and fragments are
        // not restored when the activity is recreated.
        outState.clear()
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    override fun finish() {
        // The exit animation is set before super.finish.
        overridePendingTransition(R.anim.fade_enter, R.anim.exit_to_bottom)
        super.finish()
    }
}
