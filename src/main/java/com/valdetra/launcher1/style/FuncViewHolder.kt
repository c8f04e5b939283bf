/*
 * Fills one function row with the app title looked up by package, the icon from the current skin
 * and an optional message line. Tapping the row launches the function. The icon view is registered
 * with the skin core for the bound Func, replacing the Func a recycled row held before.
 */
package com.valdetra.launcher1.style

import android.content.Context
import android.content.pm.LauncherApps
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher1.R
import com.valdetra.launcher1.apps.LauncherUtils
import qin.skin.SkinCore
import qin.skin.item.attr.base.SkinAttr

class FuncViewHolder(v:View, val context:Context) : RecyclerView.ViewHolder(v)  {

    val mSkinCore by lazy { SkinCore.skinCore() }
    private val titleTv:TextView? = v.findViewById(R.id.func_name)
    private val msgTv: TextView? = v.findViewById(R.id.func_msg)
    private val iconIv = v.findViewById<ImageView>(R.id.func_icon)

    fun bind(func: Func) {
        val launcherApps = context.getSystemService(LauncherApps::class.java)
        titleTv?.text = LauncherUtils.getAppTitle(launcherApps, func.pkg)
        iconIv?.let {
            // The icon is resolved through the current skin delegate now. The registration below
            // lets later skin changes reach Func.apply.
            it.setImageDrawable(func.getResult(mSkinCore.getSkinDelegate()))
            // The tag holds the Func from the previous bind, and removing it keeps a recycled row
            // from also being updated for its old item.
            it.tag?.let { oldTag ->
                if (oldTag is SkinAttr){
                    mSkinCore.removeSkinAttr(it, oldTag)
                }
            }
            mSkinCore.addSkinAttr(it, func)
            it.tag = func
        }
        Log.e("Bt",  "msg: ${func.msg}  msgSpan: ${func.msgSpan}" )
        val msg = func.msg
        val msgSpan = func.msgSpan
        // The row hides only when both msg and msgSpan are null or empty. Otherwise the span takes
        // precedence over the plain message.
        if (msg.isNullOrEmpty() && msgSpan.isNullOrEmpty()) {
            msgTv?.visibility = View.GONE
        } else {
            msgTv?.text = msgSpan ?: func.msg
            msgTv?.visibility = View.VISIBLE
        }
        itemView.setOnClickListener {
            func.mLaunchCallback.accept(context)
        }
    }
}
