/*
 * Draws one app as a grid cell from an AppMetaData. It clears the icon and name before filling
 * them, so a reused holder never keeps a previous app's values, and it passes the tapped view to
 * the app's launch callback on click.
 */
package com.valdetra.launcher1.apps

import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher1.R

import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

class AppItem : Node<AppMetaData>() {
    override fun getViewType(): Int {
        return R.layout.app_item
    }

    override fun onBindViewHolder(holder: ViewHolder) {
        holder.setImageView(R.id.app_icon, null)
        holder.setTextView(R.id.app_name, "")
        data?.let {
            holder.setTextView(R.id.app_name, it.mDisplayName)
            holder.setImageView(R.id.app_icon, it.mIcon)
        }
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        data?.mLaunchCallback?.accept(holder.itemView)
    }

    override fun onLongClick(holder: RecyclerView.ViewHolder, position: Int): Boolean {
        return super.onLongClick(holder, position)
    }
}
