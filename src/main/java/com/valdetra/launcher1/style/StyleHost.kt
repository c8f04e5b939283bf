package com.valdetra.launcher1.style

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.aking.featurekit.dsl.beginDelayedTransition
import com.aking.featurekit.dsl.onStart
import com.valdetra.launcher1.R
import com.valdetra.launcher1.utils.PipState
import com.valdetra.utils.Utils
import syu.base.BaseFragment

class StyleHost : BaseFragment(R.layout.auto_style_host), IGoApps {
    /**
     * Created on first use through requireContext(), so the first access must happen while the
     * fragment is attached.
     */
    val sharedPreferences: SharedPreferences by lazy { requireContext().getSharedPreferences("AppCard", Context.MODE_PRIVATE) }

    /**
     * Returns the stored embedded_app value, or the result of Utils.getPropForString for the given
     * property key and default package name when nothing is stored.
     */
    fun getEmbeddedApp() =
        sharedPreferences.getString("embedded_app", Utils.getPropForString("persist.launcher.embedded_pkg", "com.autonavi.amapauto"))

    private var homePage: View? = null
    private var appPage: View? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        homePage = view.findViewById(R.id.home_fragment)
        appPage = view.findViewById(R.id.app_fragment)
        Log.e("Home", "->> onViewCreated $this")
        val mainView = view as ViewGroup
        val showApp = PipState.showAppPage
        // Tied to viewLifecycleOwner, so the observer is dropped with the view. True shows the app
        // page and hides the home page, and false does the reverse.
        showApp.observe(viewLifecycleOwner) { app ->
            // Skip when the app page is already in the requested state
            if (appPage?.isVisible == app) {
                return@observe
            }
            // The home page fades and the app page slides over 350 ms. The trailing block makes
            // the visibility changes that the transition animates.
            mainView.beginDelayedTransition(!app, false, {
                fade {
                    homePage?.let { view ->
                        addTarget(view)
                    }
                    onStart {
                        // When the fade starts, this passes true only when going back to the home
                        // page, that is, when app is false.
                        PipState.setActivePip(!app)
                    }
                }
                slide {
                    appPage?.let { view ->
                        addTarget(view)
                    }
                    duration = 350
                }
            }) {
                appPage?.isVisible = app
                homePage?.isVisible = !app
            }
        }
    }

    override fun onResume() {
        Log.e("Home", "->> onResume $this")
        super.onResume()
    }

    override fun onBackPressed(): Boolean {
        // Returns true on every call. When the app page is showing, it first switches back to the
        // home page.
        if (PipState.showAppPage.value == true) {
            gotoDefScreen()
        }
        return true
    }

    override fun onDestroy() {
        Log.e("Home", "->> onDestroy $this")

        super.onDestroy()
    }

    fun gotoDefScreen() {
        // Only pushes a value into PipState. The observer set up in onViewCreated does the actual
        // page switch, and it skips the switch when the page is already in that state.
        PipState.showAppPage(false)
    }

    override fun gotoApps() {
        PipState.showAppPage(true)
    }
}
