/*
 * Shows the pinned apps in a small grid dialog and keeps the pinned list stored in Settings in
 * step with each edit. On view creation, getCommonApps resolves the stored component names through
 * the launcher model into AppMetaData, appends a placeholder when there is room, and saves the
 * list back if its length changed; the result is loaded into a NodeAdapter. onStart then positions
 * and sizes the window. Tapping the placeholder opens AppSelectionDialog to insert an app, and
 * long-pressing an app asks ConfirmDialog before removing it. After every edit, mCustomItems and
 * mCommonApps are rebuilt from the adapter's children in order, so the adapter's order is the
 * order that gets saved.
 */
package com.valdetra.launcher1.style

import android.content.ComponentName
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.launcher1.Settings
import com.valdetra.launcher1.apps.AppMetaData
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.ViewHolder
import syu.recyclerview.layoutmanager.JGridLayoutManager

/**
 * Dialog of pinned apps placed at screen point x, y, in a two-column grid. It holds at most four
 * apps, plus a placeholder slot while fewer than four are pinned. The defaults give the no-argument
 * constructor the fragment manager needs to recreate the dialog.
 */
class HotSeatDialog(val x: Int = 0, val y: Int = 0) : DialogFragment(R.layout.auto_style_hotseat_dialog) {

    /**
     * Lazy, because requireContext only works once the fragment is attached.
     */
    val mSettings: Settings by lazy {
        Settings(requireContext())
    }

    // Placeholder slot shown while fewer than four apps are pinned; tapping it opens the app picker
    val emptyItem: AppMetaData by lazy {
        val cmp = ComponentName("-", "-")
        // The "NULL" display name is the marker that onClick and onLongClick test to recognise
        // this slot; its component also ends up in the saved list.
        AppMetaData("NULL", cmp, resources.getDrawable(R.drawable.icon_style_empty))
    }

    /**
     * Mutable copy of the stored list; edits clear and refill it, then assign the whole list back
     * to Settings.
     */
    val mCommonApps: ArrayList<ComponentName> by lazy {
        ArrayList<ComponentName>(mSettings.commonApps)
    }

    var mRecentAppsList: RecyclerView? = null
    var mAdapter: NodeAdapter = NodeAdapter(true)
    /**
     * Assigned in getCommonApps, which onViewCreated calls before reading its size; reading it
     * earlier throws.
     */
    lateinit var mCustomItems: MutableList<AppMetaData>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRecentAppsList = requireView().findViewById(R.id.recent_apps_list)
        mRecentAppsList?.layoutManager = JGridLayoutManager(requireContext(), 2)
        mRecentAppsList?.adapter = mAdapter
        getCommonApps()
        Log.e("Home", "-------onViewCreated size: ${mCustomItems.size}")
        mAdapter.replace(
            Node.createNodesWithAdapter(
                mCustomItems,
                CustomItem::class.java,
                mAdapter,
                this
            )
        )
    }

    override fun onStart() {
        dialog?.let { dialog ->
            val window = dialog.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setDimAmount(0f)

            // These display metrics are filled in, but the position below is computed only from x,
            // y and the width dimension.
            val metrics = DisplayMetrics();
            requireActivity().windowManager.defaultDisplay.getMetrics(metrics)

            val layoutParams = dialog.window!!.attributes
            val width =
                resources.getDimension(R.dimen.auto_style_host_dock_recent_width)
            Log.e("Home", "-------width: $width   x: $x  y: $y")
            // TOP|LEFT gravity makes layoutParams.x and y absolute offsets from the screen's
            // top-left corner.
            layoutParams.gravity = Gravity.TOP or Gravity.LEFT
            layoutParams.x = x
            // The window is as tall as width, so this centres it vertically on y. For example, y =
            // 400 and width = 200 put the top at 300, spanning 300 to 500.
            layoutParams.y = (y - width / 2).toInt()
            dialog.window!!.setAttributes(layoutParams)
            dialog.window!!.setLayout(width.toInt() + 10, width.toInt())
        }
        super.onStart()
    }

    private fun getCommonApps() {
        val launcherModel = LauncherApplication.me.mLauncherModel
        mCustomItems = launcherModel.getBestApps(requireContext(), mCommonApps)
        // With four pinned apps no placeholder is added; with two, the list becomes app, app,
        // placeholder.
        if (mCustomItems.size < 4) {
            mCustomItems.add(emptyItem)
        }
        // Two stored apps that resolve to two items plus the placeholder give 3 ≠ 2, so the stored
        // list is rewritten to match mCustomItems.
        if (mCustomItems.size != mCommonApps.size) {
            mCommonApps.clear()
            mCustomItems.map { item -> mCommonApps.add(item.componentName) }
            mSettings.commonApps = mCommonApps
        }
    }


    /**
     * Inner, so each node can reach the dialog's adapter, lists and Settings.
     */
    inner class CustomItem : Node<AppMetaData>() {

        @LayoutRes
        override fun getViewType(): Int {
            return R.layout.recent_app_item
        }

        override fun onBindViewHolder(holder: ViewHolder) {
            // The icon is cleared first so that a recycled view never keeps the previous item's
            // icon when data is null.
            holder.setImageView(R.id.app_icon, null)
            data?.let { appMetaData ->
                holder.setImageView(R.id.app_icon, appMetaData.mIcon)
            }
        }

        override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            data?.let { it ->
                if (it.mDisplayName == "NULL") {
                    AppSelectionDialog({ app ->
                        if (mCommonApps.contains(app.componentName)) {
                            return@AppSelectionDialog
                        }
                        // Four nodes means three apps plus the placeholder at position, so the
                        // placeholder is dropped and the new app takes its slot. Otherwise the app
                        // is inserted before it: app, app, placeholder becomes app, app, new,
                        // placeholder.
                        if (mAdapter.size() == 4) {
                            mAdapter.remove(position)
                        }
                        val node = Node.createNode(this@HotSeatDialog, app, CustomItem::class.java, mAdapter.mData)
                        mAdapter.add(position, node)
                        mCustomItems.clear()
                        mAdapter.mData.children.map { node ->
                            if (node.data is AppMetaData) {
                                mCustomItems.add(node.data as AppMetaData)
                            }
                        }
                        mCommonApps.clear()
                        mCustomItems.map { item -> mCommonApps.add(item.componentName) }
                        mSettings.commonApps = mCommonApps
                    })
                        .show(requireActivity().supportFragmentManager, "Selection")
                } else {
                    // The app is launched with the tapped view, and then the dialog closes.
                    it.mLaunchCallback?.accept(holder.itemView)
                    dismiss()
                }
            }
        }

        override fun onLongClick(holder: RecyclerView.ViewHolder, position: Int): Boolean {
            data?.let { it ->
                if (it.mDisplayName == "NULL") {
                    // Long-pressing the placeholder is consumed and does nothing.
                    return true
                }
                val node = mAdapter.findNode(emptyItem)
                // Recorded before removal; -1 means the grid had no placeholder, that is, four
                // apps were pinned.
                val emptyPosition = if (node != null) mAdapter.mData.indexOf(node) else -1
                ConfirmDialog { isOk ->
                    if (isOk) {
                        mAdapter.remove(position)
                        // The placeholder is appended only if none existed. Removing one of four
                        // apps leaves three apps plus a new placeholder at the end, and removing
                        // from three apps plus placeholder just leaves two apps plus placeholder.
                        if (mAdapter.size() < 4 && emptyPosition < 0) {
                            mAdapter.add(
                                Node.createNode(
                                    this@HotSeatDialog,
                                    emptyItem,
                                    CustomItem::class.java,
                                    mAdapter.mData
                                )
                            )
                        }
                        mCustomItems.clear()
                        mAdapter.mData.children.map { node ->
                            if (node.data is AppMetaData) {
                                mCustomItems.add(node.data as AppMetaData)
                            }
                        }
                        mCommonApps.clear()
                        mCustomItems.map { item -> mCommonApps.add(item.componentName) }
                        mSettings.commonApps = mCommonApps
                    }
                }.show(requireActivity().supportFragmentManager, "Confirm")
            }
            // Always reports the long press as handled, whether or not data is set.
            return true
        }

    }

}
