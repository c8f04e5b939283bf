/*
 * Shows a three-column grid of app shortcut slots that the user can fill and clear, and keeps the
 * chosen components in Settings.commonApps. When the view is created, the stored list is loaded,
 * or seeded with defaults and placeholders on first run. It is then matched by package name
 * against the apps from the launcher model, building mCustomeItems, and saved back. onResume turns
 * mCustomeItems into adapter nodes. A tap on a placeholder adds an app, a confirmed long press
 * empties a slot, and both diff the new nodes against the shown ones and save the list again.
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

class StyleHotseatList : BaseFragment(R.layout.auto_style_host_applist), OnSkinAttrLoadedCompletedListener {

    private val mSkinCore by lazy { SkinCore.skinCore() }
    private var mRecentAppsList: RecyclerView? = null
    /**
     * Slot count used only when seeding; with the six defaults and 9 slots, 9 - 6 = 3 placeholders
     * are appended.
     */
    var mRecentAppsSize = 9
    private val mSettings by lazy { Settings(requireContext()) }
    /**
     * A mutable copy of the stored components, so edits here reach Settings only through the
     * explicit assignments below.
     */
    private val mCommonApps by lazy { ArrayList(mSettings.commonApps) }
    private var mCustomeItems = mutableListOf<AppMetaData>()
    private val mAdapter = NodeAdapter(true)

    // Placeholder shown in free slots; its package name is "NULL"
    val emptyItem by lazy {
        AppMetaData(
            "Add", ComponentName("NULL", "NULL"), resources.getDrawable(R.drawable.icon_style_empty)
        )
    }
    private val defaultList = arrayListOf(
        ComponentName("com.android.settings", "com.android.settings.Settings"),
        ComponentName("com.valdetra.carlink", "com.valdetra.carlink.MainActivity"),
        ComponentName("com.valdetra.eq", "com.valdetra.eq.activity.MainActivity"),
        ComponentName("com.valdetra.media", "com.valdetra.media.MainAct"),
        ComponentName("com.valdetra.gallery", "com.valdetra.gallery.GalleryActivity"),
        ComponentName("com.valdetra.filemanager", "com.valdetra.filemanager.FileManagerActivity")
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRecentAppsList = requireView().findViewById(R.id.recent_apps_list)
        mRecentAppsList?.layoutManager = JGridLayoutManager(requireContext(), 3)
        mRecentAppsList?.adapter = mAdapter

        // Seeding runs only for an empty stored list; if the defaults ever reached
        // mRecentAppsSize, the padding range would be empty and no placeholder would be added.
        if (mCommonApps.size == 0) {
            for (name in defaultList) {
                mCommonApps.add(name)
            }
            for (i in 0 until mRecentAppsSize - mCommonApps.size) {
                mCommonApps.add(emptyItem.componentName)
            }
        }

        getCommonApps()
        // Registered once per view and removed in onDestroyView, so a recreated view never holds
        // two registrations.
        mSkinCore.addOnSkinAttrLoadedCompletedListener(requireContext(), this)
    }

    override fun onDestroyView() {
        mSkinCore.removeOnSkinAttrLoadedCompletedListener(requireContext(), this)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Nodes are rebuilt from mCustomeItems on every resume, so the grid always shows the list
        // as last edited.
        val customerNodes = Node.createNodesWithAdapter(mCustomeItems, CustomerItem::class.java, mAdapter, this)
        mAdapter.replace(customerNodes)
    }

    private fun getCommonApps() {
        val apps = LauncherApplication.me.mLauncherModel.getBestApps(requireContext(), mCommonApps)
        // A recreated view builds the items again, so the ones of the last view are dropped first.
        mCustomeItems.clear()
        for (commonApp in mCommonApps) {
            if (commonApp.packageName == emptyItem.componentName.packageName) {
                mCustomeItems.add(emptyItem)
                continue
            }
            // A stored entry yields one item per matching app: none if its package is missing,
            // several if apps share that package.
            for (app in apps) {
                if (app.componentName.packageName == commonApp.packageName) {
                    mCustomeItems.add(app)
                }
            }
        }
        // Saves the list back, which stores the seeded defaults and placeholders on first run.
        mSettings.commonApps = mCommonApps
    }

    /**
     * Binds one AppMetaData to a grid cell and handles taps and long presses on it.
     */
    inner class CustomerItem : Node<AppMetaData>() {
        override fun getViewType(): Int {
            return R.layout.recent_app_item
        }

        override fun onBindViewHolder(holder: ViewHolder) {
            // Recycled views are reset first, so a node without data shows a blank icon with the
            // add title.
            holder.setImageView(R.id.app_icon, null)
            holder.setTextView(R.id.app_title, resources.getString(R.string.add_title))

            getData()?.let { app ->
                holder.itemView.findViewById<View?>(R.id.app_icon)?.let {
                    if (it is ImageView) {
                       // The package name "NULL" marks a placeholder. Its icon comes from the
                       // current skin rather than emptyItem's drawable, so it follows skin
                       // changes.
                       if (app.componentName.packageName == "NULL") {
                           holder.setImageView(R.id.app_icon, getSkinDrawable("icon_style_empty"))
                           holder.setTextView(R.id.app_title, emptyItem.mDisplayName)
                       } else {
                           holder.setImageView(R.id.app_icon, app.mIcon)
                           holder.setTextView(R.id.app_title, app.mDisplayName)
                       }
                    }
                }
            }
        }

        override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            getData()?.let {data ->
                if (data.componentName.packageName == "NULL") {
                    AppSelectionDialog({
                        // An app whose full ComponentName is already stored is ignored, so the
                        // list holds no duplicates.
                        if (mCommonApps.contains(it.componentName)) return@AppSelectionDialog
                        // The adapter position doubles as the index into mCustomeItems, since each
                        // item becomes exactly one node.
                        mCustomeItems[position] = it

                        val customerNodes = Node.createNodesWithAdapter(mCustomeItems, CustomerItem::class.java, mAdapter, this@StyleHotseatList)
                        val diffResult = DiffUtil.calculateDiff(
                            NodeDiffAdapter(mAdapter.mData.getChildren(), customerNodes), true)
                        diffResult.dispatchUpdatesTo(mAdapter)
                        // The diff notifies the adapter before its data is swapped without a
                        // second notify, so only changed cells rebind and animate.
                        mAdapter.replaceWithoutNotify(customerNodes)

                        // 为了刷新持久化的应用列表
                        mCommonApps.clear()
                        mCustomeItems.forEach { mCommonApps.add(it.componentName) }
                        mSettings.commonApps = mCommonApps
                    }).show(requireActivity().supportFragmentManager, "Selection")
                } else {
                    data.mLaunchCallback?.accept(holder.itemView)
                }
            }
        }

        override fun onLongClick(holder: RecyclerView.ViewHolder, position: Int): Boolean {
            getData()?.let {
                // Placeholders have nothing to clear, but the press is still consumed so no click
                // follows.
                if (it.componentName.packageName == "NULL") return true
                ConfirmDialog { chose ->
                    if (chose) {
                        mCustomeItems[position] = emptyItem

                        val customerNodes = Node.createNodesWithAdapter(mCustomeItems, CustomerItem::class.java, mAdapter, this@StyleHotseatList)
                        val diffResult = DiffUtil.calculateDiff(
                            NodeDiffAdapter(mAdapter.mData.getChildren(), customerNodes), true)
                        diffResult.dispatchUpdatesTo(mAdapter)
                        mAdapter.replaceWithoutNotify(customerNodes)

                        // Only this slot is cleared in the stored list, at the entry of the app's
                        // package (grid positions skip stored apps that are not installed).
                        mCommonApps[mCommonApps.indexOfFirst { c -> c.packageName == it.componentName.packageName }] = emptyItem.componentName
                        mSettings.commonApps = mCommonApps
                    }
                }.show(requireActivity().supportFragmentManager, "Confirm")
            }
            return true
        }
    }

    override fun onCompleted(skinDelegate: SkinDelegate) {
        // All rows rebind so that placeholder icons load the drawable of the newly applied skin.
        mAdapter?.notifyDataSetChanged()
    }
}
