/*
 * Binds a list of Func items to rows inflated from one item layout, each handled by a
 * FuncViewHolder. mFuncs is set from outside, and a null list shows no rows.
 */
package com.valdetra.launcher1.style

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.valdetra.launcher1.R

class FuncItemAdapter(val mContext: Context) : RecyclerView.Adapter<ViewHolder>() {
    var mFuncs: List<Func>? = null
    private var mInflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.auto_style_host_device_item, parent, false)
        return FuncViewHolder(view, mContext)
    }

    override fun getItemCount(): Int {
        return mFuncs?.size?:0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position is always below getItemCount, so mFuncs is non-null here. Every holder is a
        // FuncViewHolder, because onCreateViewHolder creates only that type.
        val func = mFuncs!![position]
        (holder as FuncViewHolder).bind(func)
    }

    companion object {
        private const val TAG = "FuncItemAdapter"
    }
}
