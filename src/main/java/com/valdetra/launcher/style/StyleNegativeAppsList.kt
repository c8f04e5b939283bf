/*
 * Shows a grid of shortcut slots backed by the component list saved in Settings.commonApps1. When
 * the view is created, the saved list is resolved against the launcher model's apps into
 * mCustomeItems. If nothing is saved, two default components padded with placeholders stand in for
 * it. onResume then hands that list to the adapter as CustomerItem nodes. Tapping a placeholder
 * opens AppSelectionDialog, and confirming a long press on an app turns its slot back into a
 * placeholder; both paths diff the rebuilt nodes against the adapter's children and save the list
 * again. A skin listener, added in onViewCreated and removed in onDestroyView, rebinds the grid
 * once skin attributes load.
 */
package com.valdetra.launcher.style

import android.content.ComponentName
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.Settings
import com.valdetra.launcher.apps.AppMetaData
import com.valdetra.launcher.utils.getSkinDrawable
import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.lisenter.OnSkinAttrLoadedCompletedListener
import syu.base.BaseFragment
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.NodeDiffAdapter
import syu.recyclerview.ViewHolder
import syu.recyclerview.layoutmanager.JGridLayoutManager

class StyleNegativeAppsList : BaseFragment(R.layout.auto_style_host_applist),
                             OnSkinAttrLoadedCompletedListener {

    companion object {
        /**
         * Both the grid's column count and the slot count the default list is padded to: two
         * defaults leave 4 - 2 = 2 placeholders.
         */
        val mRecentAppsSize = 4
    }

    private var mRecentAppsList: RecyclerView? = null

    private val mSkinCore by lazy {
        SkinCore.skinCore()
    }

    private val mSettings: Settings by lazy { Settings(requireContext()) }

    /**
     * A mutable copy of the saved list, read on first use once a context exists, changed in place
     * and always written back whole.
     */
    private val mCommonApps: ArrayList<ComponentName> by lazy {
        ArrayList<ComponentName>(mSettings.commonApps1)
    }
    /**
     * Grid items in saved-list order: one per placeholder entry, plus every app from getBestApps
     * whose package matches a saved entry.
     */
    private var mCustomeItems = mutableListOf<AppMetaData>()

    private val mAdapter = NodeAdapter(true)

    // Placeholder item shown in empty slots; tapping it opens the app selection
    val emptyItem by lazy {
        AppMetaData(
            "Add",
            ComponentName("NULL", "NULL"),
            resources.getDrawable(R.drawable.icon_style_empty)
        )
    }

    /**
     * Used only when the saved list is empty; an entry with no matching app from getBestApps gets
     * no grid item.
     */
    private val defaultList = arrayListOf(
        ComponentName("com.valdetra.media", "com.valdetra.media.MainAct"),
        ComponentName("com.valdetra.gallery", "com.valdetra.gallery.GalleryActivity")
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRecentAppsList = requireView().findViewById(R.id.recent_apps_list)
        mRecentAppsList?.layoutManager = JGridLayoutManager(
            requireContext(),
            mRecentAppsSize
        )

        mRecentAppsList?.adapter = mAdapter

        // The defaults are padded only here; a non-empty saved list is taken as it is, whatever
        // its size.
        if (mCommonApps.size == 0) {
            defaultList.forEach {
                mCommonApps.add(it)
            }
            val emptyCount = mRecentAppsSize - mCommonApps.size
            repeat(emptyCount) {
                mCommonApps.add(emptyItem.componentName)
            }
        }
        // Needs mCommonApps filled first; it also saves the list, so the defaults and placeholders
        // become the stored list.
        getCommonApps()

        // Registered once per view; the removal in onDestroyView keeps registrations paired.
        mSkinCore.addOnSkinAttrLoadedCompletedListener(
            requireContext(), this
        )
    }

    override fun onDestroyView() {
        mSkinCore.removeOnSkinAttrLoadedCompletedListener(
            requireContext(), this
        )
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Nodes are rebuilt from mCustomeItems on each resume, so the grid shows the list as
        // getCommonApps or a dialog last left it.
        mAdapter.replace(
            Node.createNodesWithAdapter(
                mCustomeItems,
                CustomerItem::class.java,
                mAdapter, this
            )
        )
    }

    inner class CustomerItem : Node<AppMetaData>() {

        override fun getViewType(): Int {
            return R.layout.negative_list_app_item
        }

        override fun onBindViewHolder(holder: ViewHolder) {
            // Clearing the icon first means a recycled holder never keeps an earlier icon when the
            // node has no data.
            holder.setImageView(R.id.app_icon, null)
            val appMeta = getData<AppMetaData>()
            if (appMeta != null) {
                (holder.itemView.findViewById<View>(R.id.app_icon) as? ImageView)?.also { icon ->
                    if (appMeta.componentName.packageName == "NULL") {
                        // The skin drawable is used instead of emptyItem's own icon so
                        // placeholders follow the current skin; onCompleted rebinds them when it
                        // changes.
                        holder.setImageView(
                            R.id.app_icon,
                            getSkinDrawable("icon_style_empty")
                        )
                    } else {
                        holder.setImageView(R.id.app_icon, appMeta.mIcon)
                    }
                }
            }
        }

        override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            val appMeta = getData<AppMetaData>()
            if (appMeta != null) {
                if (appMeta.componentName.packageName == "NULL") {
                    // A choice already in the saved list is ignored, so no component appears in
                    // two slots.
                    AppSelectionDialog(selection@{ appInfo ->
                        if (mCommonApps.contains(appInfo.componentName)) {
                            return@selection
                        }
                        mCustomeItems[position] = appInfo
                        val newData = createNodesWithAdapter(
                            mCustomeItems,
                            CustomerItem().javaClass,
                            mAdapter, this@StyleNegativeAppsList
                        )
                        // The diff must be taken against the adapter's current children before
                        // replaceWithoutNotify swaps them in; the dispatched updates then move
                        // only the changed slot.
                        val result = DiffUtil.calculateDiff(
                            NodeDiffAdapter(
                                mAdapter.mData.getChildren(),
                                newData
                            ), true
                        )
                        result.dispatchUpdatesTo(mAdapter)
                        mAdapter.replaceWithoutNotify(newData)
                        // The saved list is rebuilt from the grid items in order, so a chosen app
                        // lands at its slot's index.
                        mCommonApps.clear()
                        mCustomeItems.map { appMetaData ->
                            mCommonApps.add(appMetaData.componentName)
                        }
                        mSettings.commonApps1 = mCommonApps
                    }).show(requireActivity().supportFragmentManager, "Selection")
                } else {
                    // Launching goes through the item's callback; with no callback the tap does
                    // nothing.
                    appMeta.mLaunchCallback?.accept(holder.itemView)
                }
            }
        }

        override fun onLongClick(holder: RecyclerView.ViewHolder, position: Int): Boolean {
            val appMeta = getData<AppMetaData>()
            if (appMeta != null) {
                if (appMeta.componentName.packageName == "NULL") {
                    // Placeholders take the long press without a dialog; every path returns true,
                    // so a long press never falls through to a click.
                    return true
                }
                ConfirmDialog { sure ->
                    if (sure) {
                        mCustomeItems[position] = emptyItem
                        val newData = createNodesWithAdapter(
                            mCustomeItems,
                            CustomerItem().javaClass,
                            mAdapter, this@StyleNegativeAppsList
                        )
                        val result = DiffUtil.calculateDiff(
                            NodeDiffAdapter(
                                mAdapter.mData.getChildren(),
                                newData
                            ), true
                        )
                        result.dispatchUpdatesTo(mAdapter)
                        mAdapter.replaceWithoutNotify(newData)
                        // Only the removed slot changes, so the saved list is updated in place, at
                        // the entry of the app's package (grid positions skip apps not installed).
                        mCommonApps[mCommonApps.indexOfFirst { it.packageName == appMeta.componentName.packageName }] = emptyItem.componentName
                        mSettings.commonApps1 = mCommonApps
                    }
                }.show(requireActivity().supportFragmentManager, "Confirm")
            }
            return true
        }
    }

    private fun getCommonApps() {
        // A recreated view builds the items again, so the ones of the last view are dropped first.
        mCustomeItems.clear()
        // Matching below compares package names only. Any returned app of a saved package fills
        // that entry, and two returned apps of one package both become items.
        val allApp = LauncherApplication.me.mLauncherModel.getBestApps(
            requireContext(),
            mCommonApps
        )
        mCommonApps.forEach {
            if (it.packageName == emptyItem.componentName.packageName) {
                mCustomeItems.add(emptyItem)
                return@forEach
            }
            allApp.forEach { appMeta ->
                if (appMeta.componentName.packageName == it.packageName) {
                    mCustomeItems.add(appMeta)
                }
            }
        }
        // Saves the list even when unchanged, which stores the padded defaults on first run.
        mSettings.commonApps1 = mCommonApps
    }

    override fun onCompleted(delegate: SkinDelegate) {
        // A full rebind lets placeholders pick up the newly loaded skin drawable.
        mAdapter.notifyDataSetChanged()
    }
}
