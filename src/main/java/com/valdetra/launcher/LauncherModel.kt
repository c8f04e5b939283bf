/*
 * start registers the package receiver and runs the first reload. Each reload queries the launcher
 * activities, drops the hidden ones, wraps each in an AppMetaData with its launch callbacks, and
 * replaces mApps as a whole. All-app listeners are called at once inside reload; PiP listeners and
 * the PiP window are updated in a message posted to the main handler. mApps and mHideApps are
 * written only on the main thread, so every listener sees a consistent list. Each listener
 * receives its own mutable copy.
 */
package com.valdetra.launcher

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import com.valdetra.launcher.apps.AppMetaData
import com.valdetra.utils.ActivityUtils
import java.util.function.Consumer
import qin.skin.SkinDelegate
import qin.skin.lisenter.OnSkinAttrLoadedCompletedListener
import syu.base.PipWindow

/**
 * The launchable apps of the system as the launcher shows them: icons and titles through the
 * Filter, without the apps that the Filter, the car service or the launcher itself hide. The list
 * is rebuilt on the main thread at start, when a package is added, changed or removed, when the
 * hidden apps change and when the skin changes (icons). Listeners hear every rebuild: all apps,
 * and the apps that may run in the PiP window (those not in LauncherConstant.pipfilter).
 */
class LauncherModel(
    private val mContext: Context,
    private val mFilter: Filter,
    val recentAppsSize: Int
) : OnSkinAttrLoadedCompletedListener {

    /**
     * hiddeApp returning true drops the package. The other two return null to keep the platform's
     * icon or title.
     */
    interface Filter {
        fun hiddeApp(pkg: String): Boolean
        fun fixIcon(componentName: ComponentName, icon: Drawable?): Drawable?
        fun fixTitle(componentName: ComponentName): String?
    }

    interface OnAppsChangedListener {
        fun onChanged(apps: MutableList<AppMetaData>)
    }

    private val mH = Handler(Looper.getMainLooper())
    /**
     * Empty until start; each reload replaces the whole list rather than changing it in place.
     */
    private var mApps: List<AppMetaData> = emptyList()
    private var mHideApps: List<String> = emptyList()
    private val mAllAppsListeners = mutableListOf<OnAppsChangedListener>()
    private val mPipAppsListeners = mutableListOf<OnAppsChangedListener>()

    /** The PiP window that apps are started in, set by the screen that shows it. */
    var pipWindow: PipWindow? = null

    /**
     * Any package broadcast triggers a full rebuild; the intent's package is not examined.
     */
    private val mPackageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            reload()
        }
    }

    fun start() {
        mContext.registerReceiver(mPackageReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            // Package broadcasts carry a package: URI, so without this scheme the filter would
            // match none of them.
            addDataScheme("package")
        })
        reload()
    }

    /** Called from any thread; the list is rebuilt on the main thread. */
    fun updateHideApps(hideApps: List<String>) {
        // Posting keeps mHideApps and mApps written only on the main thread, like the receiver and
        // start.
        mH.post {
            mHideApps = hideApps
            reload()
        }
    }

    override fun onCompleted(delegate: SkinDelegate) {
        reload()
    }

    private fun reload() {
        val pm = mContext.packageManager
        // This intent, once given a component, also becomes each app's launch intent.
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        mApps = pm.queryIntentActivities(main, 0).mapNotNull { info ->
            val activity = info.activityInfo
            val pkg = activity.packageName
            // A package with several launcher activities gives several entries, and each is
            // dropped or kept by its package alone.
            if (pkg == mContext.packageName || pkg in mHideApps || mFilter.hiddeApp(pkg)) {
                return@mapNotNull null
            }
            val component = ComponentName(pkg, activity.name)
            // The icon is loaded once and reused when the filter returns null.
            val icon = info.loadIcon(pm)
            AppMetaData(
                mFilter.fixTitle(component) ?: info.loadLabel(pm).toString(),
                component,
                mFilter.fixIcon(component, icon) ?: icon
            ).apply {
                // FLAG_SYSTEM marks apps installed in the system image.
                isSystemApp = (activity.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                mLaunchCallback = Consumer { view ->
                    ActivityUtils.startActivitySafely(view, Intent(main).setComponent(component)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
                }
                mPipLaunchCallback = Consumer { it.replaceForWindow(component.packageName, component.className) }
            }
        }
        // Iterating a copy lets a listener unregister itself during the call.
        mAllAppsListeners.toList().forEach { it.onChanged(mApps.toMutableList()) }
        // PiP listeners hear the rebuild only after the current main-thread message ends.
        postUpdatePips()
    }

    /**
     * The original order of mApps is kept.
     */
    private fun pipApps() = mApps.filter { it.componentName.packageName !in LauncherConstant.pipfilter }

    /** Tells the PiP listeners and the PiP window which apps may run in the window. */
    fun postUpdatePips() {
        // mApps is read when the message runs, so several queued posts all publish the latest
        // list.
        mH.post {
            val apps = pipApps()
            pipWindow?.setAvailableApps(apps.map { it.componentName.packageName })
            mPipAppsListeners.toList().forEach { it.onChanged(apps.toMutableList()) }
        }
    }

    /** The listener hears the current list at once, then every rebuild. */
    fun registerOnAppsChangedListenerForAllApps(listener: OnAppsChangedListener) {
        if (!mAllAppsListeners.contains(listener)) mAllAppsListeners.add(listener)
        // The listener is called immediately even if it was already registered; before start it
        // receives an empty list.
        listener.onChanged(mApps.toMutableList())
    }

    fun unregisterOnAppsChangedListenerForAllApps(listener: OnAppsChangedListener) {
        mAllAppsListeners.remove(listener)
    }

    /** The listener hears the next postUpdatePips and every rebuild. */
    fun registerOnAppsChangedListenerForPipApps(listener: OnAppsChangedListener) {
        // Unlike the all-apps registration, there is no immediate call here.
        if (!mPipAppsListeners.contains(listener)) mPipAppsListeners.add(listener)
    }

    fun unregisterOnAppsChangedListenerForPipApps(listener: OnAppsChangedListener) {
        mPipAppsListeners.remove(listener)
    }

    /**
     * The shown apps for the given components, in their order: the app of the same component,
     * else the package's launch activity, else the package's first app; components of no shown
     * app are left out.
     */
    fun getBestApps(context: Context, components: List<ComponentName>): List<AppMetaData> {
        // Example: for [a/.X, b/.Y], package a showing a/.Main and a/.X yields a/.X; package b
        // showing only b/.Z yields b/.Z; a component of an unshown package yields nothing.
        return components.mapNotNull { component ->
            val ofPackage = mApps.filter { it.componentName.packageName == component.packageName }
            // This is null when the package has no launch intent, which leaves the first shown app
            // as the last choice.
            val launch = context.packageManager.getLaunchIntentForPackage(component.packageName)?.component
            ofPackage.find { it.componentName == component }
                ?: ofPackage.find { it.componentName == launch }
                ?: ofPackage.firstOrNull()
        }
    }

    /** The shown apps of the given components, in their order, except the packages of filter. */
    fun checkLastApps(components: List<ComponentName>, filter: List<String>): MutableList<AppMetaData> {
        // Only the exact component matches; there is no fallback to the package as in getBestApps.
        return components.mapNotNull { component ->
            if (component.packageName in filter) null else mApps.find { it.componentName == component }
        }.toMutableList()
    }
}
