/*
 * Shows wallpaper thumbnails in a three-column grid inside a dialog and hands the picked wallpaper
 * to the optional callback as a drawable resource id. onViewCreated turns each entry of the
 * wallpapers string array into a WallpaperData and wraps it in a SelectItem node for the shared
 * adapter. Nodes look up drawables by name when they bind and when they are clicked. onStart makes
 * the window transparent, lightly dimmed and sized relative to the display.
 */
package com.valdetra.launcher1.style

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher1.AppViewModel
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.SimpleItemDecoration
import syu.recyclerview.ViewHolder

/**
 * callback may be null; clicks then still resolve the id but report it to no one.
 */
class WallpaperDialog(val callback:((resId:Int)->Unit)? = null) : DialogFragment(R.layout.auto_style_wallpaper) {
    var mWallpapersList: RecyclerView? = null
    val nodeAdapter by lazy {
        NodeAdapter(true)
    }
    val appModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(AppViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mWallpapersList = view.findViewById<RecyclerView?>(R.id.wallpapers_list)
        val spanC = 3
        mWallpapersList?.apply {
            layoutManager = GridLayoutManager(requireContext(), spanC)
        }
        mWallpapersList?.addItemDecoration(
            SimpleItemDecoration(
                padding = 20,
                bottomPadding = 24,
                horizontalPadding = 16,
                topPadding = 24,
            )
        )
        mWallpapersList?.adapter = nodeAdapter
        // Items are added and removed over 250 ms instead of the DefaultItemAnimator defaults.
        val itemAnimator = DefaultItemAnimator()
        itemAnimator.addDuration = 250L
        itemAnimator.removeDuration = 250L
        mWallpapersList?.itemAnimator = itemAnimator

        // Each array entry goes to WallpaperData unchanged, so its smallTitle and title must name
        // drawables in this package for the lookups below to succeed.
        val wallpapers = resources.getStringArray(R.array.wallpapers)
        val nodes = wallpapers.map {
            WallpaperData(it)
        }
        // SelectItem is an inner class and reads this dialog's resources and context, so its bind
        // and click code only works while the dialog is attached.
        nodeAdapter.replace(Node.createNodesWithAdapter(nodes, SelectItem::class.java, nodeAdapter, this))
    }

    inner class SelectItem : Node<WallpaperData>() {
        override fun getViewType() = R.layout.wallpaper_item_layout;
        override fun onBindViewHolder(holder: ViewHolder) {
            // Clearing first means a recycled holder whose data is null shows no leftover image.
            holder.setImageView(R.id.small_image, null)
            val data = data
            if (data != null){
                // getIdentifier returns 0 when no drawable carries that name.
                val identifier = resources.getIdentifier(data.smallTitle, "drawable", requireContext().packageName)
                holder.setBackground(R.id.small_image, identifier)
                // The thumbnail becomes the background, and wallpaper_background is drawn over it
                // as the image.
                holder.setImageView(R.id.small_image, R.drawable.wallpaper_background)
            }


        }

        override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            val wallpaper = data
            if (wallpaper != null) {
                // The callback gets the drawable named by title, not the thumbnail named by
                // smallTitle; a name with no drawable yields 0.
                val identifier = resources.getIdentifier(wallpaper.title, "drawable", requireContext().packageName)
                callback?.invoke(identifier)
            }

        }
    }

    override fun onStart() {
        dialog?.let {
            // 获取窗口属性
            val window = dialog?.window
            // The dialog gets a transparent background and only a light 0.2 dim behind it.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setDimAmount(0.2f)
            val metric = DisplayMetrics()
            // The size comes from the default display's metrics; on a 1920 by 720 display the
            // layout set below gives 1152 by 396 pixels.
            requireActivity().windowManager.defaultDisplay.getMetrics(metric)
            val params: WindowManager.LayoutParams = it.window!!.attributes

            it.window!!.attributes = params

            //设置dialog 的宽高为屏幕宽高的一定比例
            it.window!!.setLayout((metric.widthPixels * 0.6).toInt(), (metric.heightPixels * 0.55).toInt())
        }
        super.onStart()
    }
}
