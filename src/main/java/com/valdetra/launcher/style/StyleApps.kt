/*
 * Shows all apps as horizontally swiped grid pages, with a dot indicator kept in step with the
 * pager both ways. The page grid size comes from integer resources. The fragment registers for
 * all-apps updates in onViewCreated and unregisters in onDestroy. Each update sorts the apps
 * alphabetically, resets the pages and resets the indicator's total. When the skin attributes
 * finish loading, the indicator is redrawn.
 */
package com.valdetra.launcher.style

import android.os.Bundle
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.LauncherModel
import com.valdetra.launcher.R
import com.valdetra.launcher.apps.AppMetaData
import com.valdetra.launcher.apps.LauncherUtils
import com.valdetra.launcher.views.AppsPageAdapter
import com.valdetra.launcher.views.Indicator
import com.valdetra.utils.Utils
import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.lisenter.OnSkinAttrLoadedCompletedListener
import syu.base.BaseFragment
import java.util.Collections

class StyleApps : BaseFragment(R.layout.auto_style_host_apps), LauncherModel.OnAppsChangedListener, OnSkinAttrLoadedCompletedListener {
    private var mAllAppsView: ViewPager2? = null
    private var mIndicator: Indicator? = null

    private var mAdapter: AppsPageAdapter? = null

    /**
     * These defaults are replaced by resource values in onViewCreated before the adapter is built.
     */
    private var mRowNumber = 3

    private var mColumnNumber = 5

    private val mSkinCore by lazy { SkinCore.skinCore() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a sidebar, the top padding comes from the status bar height property, or 60 if
        // that property is absent.
        if (!resources.getBoolean(R.bool.host_has_sidebar)) {
            val top = Utils.getPropForInt("sys.lsec.status_bar_height", 60)
            view.setPadding(view.paddingLeft, top, view.paddingRight, view.paddingBottom)
        }

        mRowNumber = resources.getInteger(R.integer.style_apps_row_number)
        mColumnNumber = resources.getInteger(R.integer.style_apps_column_number)

        mAllAppsView = view.findViewById(R.id.all_apps_layout)
        mIndicator = view.findViewById(R.id.indicator)
        // The adapter receives the row and column counts just read, so they must be loaded before
        // this line.
        mAdapter = AppsPageAdapter(requireActivity(), mRowNumber, mColumnNumber)
        mAllAppsView?.adapter = mAdapter
        mAllAppsView?.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        mSkinCore.addOnSkinAttrLoadedCompletedListener(requireActivity(), this)
        mAllAppsView?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                mIndicator?.setCurrent(position)
            }
        })
        // A tap on a dot turns the pager to that page.
        mIndicator?.setOnItemClickListener { mAllAppsView?.currentItem = it }
        // The registration lives until onDestroy, not onDestroyView, so updates can arrive while
        // the view is gone.
        LauncherApplication.me.mLauncherModel.registerOnAppsChangedListenerForAllApps(this)
    }

    override fun onDestroy() {
        LauncherApplication.me.mLauncherModel.unregisterOnAppsChangedListenerForAllApps(this)
        super.onDestroy()
    }

    override fun onCompleted(delegate: SkinDelegate) {
        mIndicator?.updateIndicator()
    }

    override fun onChanged(apps: MutableList<AppMetaData>) {
        // This sorts the caller's list in place, then gives the adapter a copy.
        Collections.sort(
            apps,
            LauncherUtils.ALPHABETICAL_COMPARATOR
        )
        mAdapter?.list = apps.toMutableList()
        // The indicator total is the number of pages the adapter reports after the list is set.
        mAdapter?.let { mIndicator?.setTotal(it.itemCount) }
    }
}
