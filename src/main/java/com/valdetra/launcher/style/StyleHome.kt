/*
 * Home screen with shortcut buttons, all routed through one onClick that launches apps, settings,
 * the volume bar or the pip overlay. A child container, R.id.media_widget, shows one media card
 * chosen by mainModel.appId. Each appId change waits 500 ms on mH and then swaps the card once the
 * view lifecycle is resumed. A long press on the root view opens wallpaper selection, and back
 * presses are consumed.
 */
package com.valdetra.launcher.style

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher.MainActivity
import com.valdetra.launcher.R
import com.valdetra.launcher.style.media.StyleBtMusicWidget
import com.valdetra.launcher.style.media.StyleMediaWidget
import com.valdetra.launcher.style.media.StyleMusicWidget
import com.valdetra.launcher.style.media.StyleOnlineWidget
import com.valdetra.launcher.style.media.StyleRadioWidget
import com.valdetra.launcher.utils.changeFragment
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.sound.SoundController
import com.valdetra.utils.ActivityUtils
import com.valdetra.utils.Utils
import qin.skin.SkinCore
import syu.base.BaseFragment

/**
 * 桌面
 */
class StyleHome : BaseFragment(R.layout.auto_style_host_home), View.OnClickListener, IGoApps {
	
	val mainModel: MainModel by lazy { ViewModelManager.createMainModel() }
	
	private val mSkinCore: SkinCore by lazy { SkinCore.skinCore() }
	
	/**
	 * Runs the swap through launchWhenResumed, so a change that arrives while paused is applied
	 * only after the fragment resumes.
	 */
	private val fixFragment = Runnable {
		viewLifecycleOwner.lifecycleScope.launchWhenResumed {
			fixFragment()
		}
	}
	
	/**
	 * Card fragments are created once and reused, so switching sources moves between these same
	 * instances.
	 */
	private val thirdWidget = StyleMediaWidget()
	private val musicWidget = StyleMusicWidget()
	private val radioWidget = StyleRadioWidget()
	private val btMusicWidget = StyleBtMusicWidget()
	private val onlineWidget = StyleOnlineWidget()
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Without a sidebar, the top padding is set from a system property, 60 if it is missing,
		// to clear the status bar.
		if (!resources.getBoolean(R.bool.host_has_sidebar)) {
			view.setPadding(
				view.paddingLeft,
				Utils.getPropForInt("sys.lsec.status_bar_height", 60),
				view.paddingRight,
				view.paddingBottom
			)
		}
		
		view.findViewById<View>(R.id.btn_bt)?.setOnClickListener(this)
		view.findViewById<View>(R.id.btn_music)?.setOnClickListener(this)
		view.findViewById<View>(R.id.btn_navi)?.setOnClickListener(this)
		view.findViewById<View>(R.id.btn_allapps)?.setOnClickListener(this)
		view.findViewById<View>(R.id.btn_set)?.setOnClickListener(this)
		view.findViewById<View>(R.id.btn_sound)?.setOnClickListener(this)
		view.findViewById<View>(R.id.btn_wifi)?.setOnClickListener(this)
		view.findViewById<View>(R.id.btn_call)?.setOnClickListener(this)
		view.findViewById<View>(R.id.btn_carlink)?.setOnClickListener(this)
		view.findViewById<View>(R.id.btn_fourcamera)?.setOnClickListener(this)
		view.findViewById<View>(R.id.pip_apps_button)?.setOnClickListener(this)
		// Each emission cancels any pending swap and posts a new one, so quick changes cause only
		// one swap, using the latest appId. If mH is null, no swap happens.
		mainModel.appId.observe(viewLifecycleOwner) {
			mH?.removeCallbacks(fixFragment)
			mH?.postDelayed(fixFragment, 500)
		}
		
		view.setOnLongClickListener {
			val activity = requireActivity()
			if (activity is MainActivity) {
				activity.startWallpaperActivity()
			}
			true
		}
	}
	
	private fun checkCardFragment(): BaseFragment {
		// Example: appId 3 picks the Bluetooth music card. A null or unlisted value falls back to
		// musicWidget.
		return when (mainModel.appId.value) {
			1 -> radioWidget
			3 -> btMusicWidget
			7 -> onlineWidget
			10 -> thirdWidget
			else -> musicWidget
		}
	}
	
	
	private fun fixFragment() {
		// The from fragment is whatever the container shows now, so changeFragment gets both the
		// current card and the target card.
		val from = currentShowFragment(childFragmentManager, R.id.media_widget)
		val to = checkCardFragment()
		Log.e("Home", "fixFragment  from: $from  to: $to")
		changeFragment(childFragmentManager, R.id.media_widget, from, to)
	}
	
	override fun onClick(v: View?) {
		if (v == null) return
		when (v.id) {
			R.id.btn_bt -> {
				ActivityUtils.startActivitySafely(requireContext(), "com.valdetra.bt")
			}
			
			R.id.btn_music -> {
				val intent = Intent("com.valdetra.music")
				intent.setPackage("com.valdetra.media")
				startActivity(intent)
			}
			
			R.id.btn_navi -> {
				AutoManager.requestInstance().command(0, 24, 0)
			}
			
			R.id.btn_allapps -> {
				startActivity(Intent(activity, StyleAppsActivity::class.java))
			}
			
			R.id.btn_set -> {
				ActivityUtils.startActivitySafely(requireContext(), "com.android.settings")
			}
			
			R.id.btn_sound -> {
				val soundController: SoundController? =
					AutoManager.requestInstance().getSoundController()
				soundController?.volBarUi(true)
			}
			
			R.id.pip_apps_button -> {
				// Posts true only when the value is exactly false. A value that has never been set
				// stays null and posts nothing.
				if (StyleModel.pipOverlayShowing.value == false) {
					StyleModel.pipOverlayShowing.postValue(true)
				}
			}
			
			R.id.btn_wifi -> {
				// Uses the overload that takes the clicked view and an intent rather than a
				// package name.
				ActivityUtils.startActivitySafely(v, Intent(Settings.ACTION_WIRELESS_SETTINGS))
			}
			
			R.id.btn_call -> {
				val intent = Intent("com.valdetra.bt.act").apply {
					component = ComponentName(
						"com.valdetra.bt",
						"com.valdetra.bt.act.ActBtDial"
					)
				}
				startActivity(intent)
			}
			
			R.id.btn_carlink -> {
				ActivityUtils.startActivitySafely(requireContext(), "com.valdetra.carlink")
			}
			
			R.id.btn_fourcamera -> {
				ActivityUtils.startActivitySafely(requireContext(), "com.valdetra.fourcamera2")
			}
		}
	}
	
	override fun onBackPressed(): Boolean {
		Log.i("zhong", "onBackPressed")
		// Always returns true, so back is consumed on the home screen.
		return true
	}
	
	/**
	 * Opens the same activity as the all-apps button.
	 */
	override fun gotoApps() {
		startActivity(Intent(activity, StyleAppsActivity::class.java))
	}
}
