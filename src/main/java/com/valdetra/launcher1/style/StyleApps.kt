/*
 * Shows every app in a seven-column grid, sorted alphabetically, with the list fed by the launcher
 * model. After setting up the RecyclerView and its adapter, the fragment registers itself as the
 * model's all-apps listener, and it unregisters in onDestroy. Each onChanged sorts the received
 * list and replaces all adapter nodes. Tapping an item launches it, and long-pressing a non-system
 * app asks the system to uninstall it.
 */
package com.valdetra.launcher1.style

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher1.LauncherModel
import com.valdetra.launcher1.R
import com.valdetra.launcher1.apps.AppMetaData
import com.valdetra.launcher1.apps.LauncherUtils
import com.valdetra.utils.ActivityUtils
import com.valdetra.utils.Utils
import java.util.Collections
import syu.base.BaseFragment
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.ViewHolder
import syu.recyclerview.layoutmanager.JGridLayoutManager
import com.valdetra.launcher1.LauncherApplication

class StyleApps : BaseFragment(R.layout.auto_style_host_apps),
    LauncherModel.OnAppsChangedListener {

    private var mColumnNumber = 7
    var mAllAppsView: RecyclerView? = null
    var mAdapter = NodeAdapter(true)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a sidebar, the top padding comes from the status-bar-height system property,
        // with 60 passed as the fallback.
        if (!resources.getBoolean(R.bool.host_has_sidebar)) {
            view.setPadding(
                view.paddingLeft, Utils.getPropForInt(
                    "sys.lsec.status_bar_height",
                    60
                ), view.paddingRight, view.paddingBottom
            )
        }
        mAllAppsView = view.findViewById(R.id.all_apps_recyclerView)
        mAllAppsView?.layoutManager = JGridLayoutManager(requireContext(), mColumnNumber)
        mAllAppsView?.adapter = mAdapter
        mAllAppsView?.run {
            // Adds and removals animate over 250 ms.
            itemAnimator = DefaultItemAnimator().apply {
                addDuration = 250L
                removeDuration = 250L
            }
        }
        // The adapter is attached before registering, so any onChanged delivery has a grid to
        // fill.
        LauncherApplication.me
            .mLauncherModel
            .registerOnAppsChangedListenerForAllApps(this)
    }

    override fun onDestroy() {
        LauncherApplication.me
            .mLauncherModel
            .unregisterOnAppsChangedListenerForAllApps(this)
        super.onDestroy()
    }

    override fun onChanged(apps: List<AppMetaData>) {
        // Sorts the received list in place, then rebuilds every node rather than diffing.
        Collections.sort(apps, LauncherUtils.ALPHABETICAL_COMPARATOR)
        mAdapter.replace(Node.createNodesWithAdapter(apps, AppItem::class.java, mAdapter, this))
    }

    inner class AppItem : Node<AppMetaData>() {
        @LayoutRes
        override fun getViewType(): Int {
            return R.layout.app_item
        }

        override fun onBindViewHolder(holder: ViewHolder) {
            // Name and icon are reset first so that a recycled view never shows stale content when
            // data is null.
            holder.setImageView(R.id.app_icon, null)
            holder.setTextView(R.id.app_name, "")
            data?.let { appMetaData ->
                holder.setTextView(R.id.app_name, appMetaData.mDisplayName)
                holder.setImageView(R.id.app_icon, appMetaData.mIcon);
            }
        }

        override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            data?.let { item ->
                item.mLaunchCallback?.accept(holder.itemView)
            }
        }

        override fun onLongClick(holder: RecyclerView.ViewHolder, position: Int): Boolean {
            data?.let { item ->
                if (!item.isSystemApp) {
                    val intent = Intent(Intent.ACTION_DELETE)
                    intent.setData(Uri.parse("package:" + item.componentName.packageName))
                    ActivityUtils.startActivitySafely(requireContext(), intent)
                }
                // Returns true for any non-null item, including system apps where nothing happens;
                // a null item falls through to the base behaviour.
                return true
            }
            return super.onLongClick(holder, position)
        }
    }

}
