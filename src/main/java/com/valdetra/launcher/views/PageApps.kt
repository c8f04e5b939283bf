/*
 * Shows launcher apps in a RecyclerView laid out as a paged grid of row by column cells. The
 * NodeAdapter wraps each AppMetaData in an AppItem node, which binds the app's name and icon and
 * passes taps to the app's launch callback. onChanged replaces the whole node list. Because
 * mAdapter is created with the fragment, onChanged works whether or not the view exists yet. A
 * long press on a non-system app asks the system to uninstall its package.
 */
package com.valdetra.launcher.views

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher.R
import com.valdetra.launcher.apps.AppMetaData
import com.valdetra.utils.ActivityUtils

import qin.widgets.layoutmanager.PagerGridLayoutManager

import syu.base.BaseFragment
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.ViewHolder

class PageApps(
    apps: List<AppMetaData>,
    private val row: Int = 2,
    private val column: Int = 5
) : BaseFragment(com.valdetra.launcher.R.layout.auto_style_page_apps) {
    var recyclerView: RecyclerView? = null
    var mAdapter = NodeAdapter(true)
    /**
     * Read by onViewCreated; onChanged keeps it current, so a view created later shows the new
     * apps.
     */
    var apps = apps.toMutableList()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(com.valdetra.launcher.R.id.all_apps_one_recycler_view)
        // Grid size comes from the constructor and defaults to 2 rows by 5 columns.
        val manager=PagerGridLayoutManager(row, column, 1)
        recyclerView?.layoutManager=manager
        recyclerView?.adapter=mAdapter
        // Builds the nodes from the apps list as it stands when the view is created.
        mAdapter.replace(Node.createNodesWithAdapter(apps, AppItem::class.java, mAdapter,this))
    }
    fun onChanged(itemApps: List<AppMetaData>){
        apps = itemApps.toMutableList()
        mAdapter.replace(Node.createNodesWithAdapter(itemApps, AppItem::class.java, mAdapter,this))
    }
    inner class AppItem : Node<AppMetaData?>() {
        override fun getViewType(): Int {
            return com.valdetra.launcher.R.layout.app_item
        }

        override fun onBindViewHolder(holder: ViewHolder) {
            // Clears the icon and name first, so a recycled holder does not keep the previous
            // app's values when data is null.
            holder.setImageView(R.id.app_icon, null as Drawable?)
            holder.setTextView(R.id.app_name, "")
            data?.let {
                holder.setTextView(R.id.app_name, it.mDisplayName)
                holder.setImageView(R.id.app_icon, it.mIcon)

            }
        }

        override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            // Passes the tapped item view to the app's launch callback; nothing happens if either
            // the data or the callback is null.
            data?.let { it.mLaunchCallback?.accept(holder.itemView) }
        }

        @SuppressLint("SuspiciousIndentation")
        override fun onLongClick(holder: RecyclerView.ViewHolder, position: Int): Boolean {
            data?.let{
                // ACTION_DELETE with a package: URI is the standard Android request to uninstall
                // that package; system apps are skipped.
                if (!this.data!!.isSystemApp) {
                    val i =
                        Intent("android.intent.action.DELETE")
                        i.setData(Uri.parse("package:" + this.data!!.componentName.packageName))
                        ActivityUtils.startActivitySafely(requireContext(), i)
                }
                // Consumes the long press for every item with data, system apps included; only a
                // null item falls through to super.
                return true
            }
            return super.onLongClick(holder, position)
        }

    }

}
