/*
 * Shows launchable apps in a horizontally paged grid of rows by columns cells, with an Indicator
 * that follows the current page and the page count. onViewCreated wires up the layout manager, the
 * snap helper and the adapter. onResume reloads the list and registers a package broadcast
 * receiver, and onPause unregisters it, so installs, changes, replacements and removals refresh
 * the grid only while the fragment is resumed. A helper also picks up to four apps from the last
 * week's usage stats.
 */
package com.valdetra.launcher1.apps

import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import android.view.View

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.launcher1.views.Indicator

import java.util.Collections

import kotlin.math.min

import qin.widgets.layoutmanager.PagerGridLayoutManager
import qin.widgets.layoutmanager.PagerGridSnapHelper

import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter

/**
 * With the defaults of 3 rows and 3 columns, each page holds 9 apps.
 */
class AllApps(val rows: Int = 3, val columns: Int = 3) : Fragment(R.layout.app_grid_layout) {
    lateinit var mLauncherApps: LauncherApps
    lateinit var mUsageStatsManager: UsageStatsManager
    var mIndicator: Indicator? = null
    private var mColumnNumber = 4
    /**
     * While this is true, updateAppsLists passes an empty set, so mHiddenApps is not applied.
     */
    private var mShowAllApps = true
    private var mHiddenApps: MutableSet<String> = HashSet()
    private var mPackageManager: PackageManager? = null
    private var mInstallUninstallReceiver: AppInstallUninstallReceiver? = null
    var gridView: RecyclerView? = null
    private var mGridAdapter: NodeAdapter = NodeAdapter(true)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These lateinit fields are set here, so getMostRecentApps can only run after
        // onViewCreated.
        mUsageStatsManager = requireContext().getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        mLauncherApps = requireContext().getSystemService(LauncherApps::class.java)
        mPackageManager = requireContext().packageManager

        gridView = view.findViewById(R.id.apps_grid)
        mIndicator = view.findViewById(R.id.indicator)
        // 1 = horizontal paging
        val layoutManager = PagerGridLayoutManager(
            rows, columns, 1
        )
        // The page listener below sends page changes and page-count changes to the indicator,
        // which keeps it in step with the layout manager.
        mIndicator?.setTarget(layoutManager)
        layoutManager.setPageListener(object : PagerGridLayoutManager.PageListener {
            override fun onPageSelect(pageIndex: Int) {
                mIndicator?.setCurrent(pageIndex)
            }

            override fun onPageSizeChanged(pageSize: Int) {
                mIndicator?.setTotal(pageSize)
            }
        })
        gridView?.layoutManager = layoutManager
        val pagerSnapHelper = PagerGridSnapHelper()
        pagerSnapHelper.attachToRecyclerView(gridView)
        gridView?.adapter = mGridAdapter
    }

    override fun onResume() {
        super.onResume()
        // The list is reloaded on every resume because broadcasts sent while paused are never
        // received.
        updateAppsLists()
        mInstallUninstallReceiver = AppInstallUninstallReceiver()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED)
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED)
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        // Package broadcasts carry a package: URI, so the filter needs this scheme to match them.
        filter.addDataScheme("package")
        requireContext().registerReceiver(mInstallUninstallReceiver, filter)
    }

    override fun onPause() {
        super.onPause()
        // The null check and the reset make a second onPause skip the unregister call.
        if (mInstallUninstallReceiver != null) {
            requireContext().unregisterReceiver(mInstallUninstallReceiver)
            mInstallUninstallReceiver = null
        }
    }


    /**
     * Returns an empty list when there are no installed apps or no usage stats; otherwise it walks
     * the sorted stats and returns up to four apps.
     */
    private fun getMostRecentApps(appsInfo: LaunchAppInfo): List<AppMetaData> {
        val mostRecentAppsList = ArrayList<AppMetaData>()
        if (appsInfo.isEmpty) {
            return mostRecentAppsList
        }
        // Asks for weekly-interval stats covering the last seven days up to now.
        val appUsageStatsList = mUsageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_WEEKLY, System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS,
            System.currentTimeMillis()
        )
        if (appUsageStatsList.isEmpty()) {
            return mostRecentAppsList
        }
        Collections.sort(appUsageStatsList, LastTimeUsedComparator())
        val count = appUsageStatsList.size
        // For example, if only 2 stats entries exist, at most 2 apps can be returned.
        val limit = min(4, count)
        var index = 0
        var i = 0
        // index counts accepted apps and i counts scanned entries, so skipped entries don't use up
        // the limit. With 10 entries where the first 3 are skipped, the scan goes on to entry 7 to
        // collect four apps.
        while (index < limit && i < count) {
            val appUsageStats = appUsageStatsList[i]
            val pkgNameStr = appUsageStats.packageName
            i++
            if (pkgNameStr == requireActivity().packageName || appUsageStats.totalTimeInForeground == 0L) {
                continue
            }
            val packageManager =
                requireActivity().packageManager
            val intentForPackage =
                packageManager.getLaunchIntentForPackage(pkgNameStr)
            // Only packages whose launch intent carries the LAUNCHER category are kept.
            if (intentForPackage == null || !intentForPackage.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                continue
            }
            val mostRecentApp =
                appsInfo.getAppMetaData(LauncherUtils.getLauncherActivity(mLauncherApps, pkgNameStr)!!)
            // A package that shows up in more than one stats entry is added and counted once.
            if (mostRecentApp != null && !mostRecentAppsList.contains(mostRecentApp)) {
                mostRecentAppsList.add(mostRecentApp)
                index++
            }
        }
        return mostRecentAppsList
    }

    private fun updateAppsLists() {
        val hiddenAppsSet: Set<String> =
            if (mShowAllApps) setOf() else mHiddenApps
        val appsInfo = LauncherUtils.getLauncherApps(
            hiddenAppsSet,
            mLauncherApps, LauncherApplication.me
        )

        // Rebuilds the nodes from the launchable components and replaces the adapter's whole
        // contents.
        mGridAdapter.replace(
            Node.createNodes(
                appsInfo.launchableComponentsList,
                AppItem::class.java,
                mGridAdapter.mData
            )
        )

    }

    /**
     * It is an inner class so that onReceive can call the fragment's updateAppsLists.
     */
    inner class AppInstallUninstallReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val data = intent.data
            // The package name is the scheme-specific part of the package: URI; a missing or empty
            // one is logged and causes no refresh.
            if (TextUtils.isEmpty(data?.schemeSpecificPart)) {
                Log.e(
                    TAG,
                    "System sent an empty app install/uninstall broadcast"
                )
                return
            }
            // Every matching action reloads the full list; no single entry is updated on its own.
            updateAppsLists()

        }
    }
    companion object {
        val TAG = "AllApps"
    }
}
