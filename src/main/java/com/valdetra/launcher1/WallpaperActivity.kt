/*
 * Shows a wallpaper picker: a horizontal list of thumbnails from a string array resource, a large
 * preview in an image switcher, and a button that applies the chosen wallpaper. mWallpaperName
 * holds the chosen drawable name. Clicking an item posts the name and swaps the preview, bound
 * items observe it to mark themselves selected, and the button resolves it to an id and applies it
 * on an IO coroutine. A receiver registered in onCreate and unregistered in onDestroy finishes the
 * activity shortly after the system reports a wallpaper change, so applying a wallpaper closes the
 * picker.
 */
package com.valdetra.launcher1

import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher1.style.WallpaperData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.SimpleItemDecoration
import syu.recyclerview.ViewHolder

class WallpaperActivity : AppCompatActivity(), ViewSwitcher.ViewFactory {
    val appModel: AppViewModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(AppViewModel::class.java)
    }
    private val wallpaperManager by lazy {
        getSystemService(WallpaperManager::class.java)
    }
    private val nodeAdapter by lazy {
        NodeAdapter(true)
    }
    private var mSetWallpaper: TextView? = null
    var mWallpaper: ImageSwitcher? = null
    private var mWallpapersList: RecyclerView? = null
    /**
     * Drawable name of the current choice; it starts at the default name, matching the preview set
     * in onCreate.
     */
    var mWallpaperName = MutableLiveData<String>("wallpaper_def")

    private val wallpaperChangeReceiver = WallpaperChangeReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wallpaper_activity)
        mSetWallpaper = findViewById(R.id.setup_wallpaper)
        mWallpaper = findViewById(R.id.home_wallpaper)
        mWallpaper?.setFactory(this)
        mWallpapersList = findViewById(R.id.wallpapers_list)
        mWallpapersList?.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        mWallpapersList?.addItemDecoration(
            SimpleItemDecoration(
                topOffset = 20,
                bottomOffset = 24,
                startOffset = 16,
                endOffset = 24
            )
        )
        mWallpapersList?.adapter = nodeAdapter
        mWallpapersList?.itemAnimator = DefaultItemAnimator().apply {
            setAddDuration(250L)
            setRemoveDuration(250L)
        }
        // The name is resolved at click time; getIdentifier returns 0 for an unknown name, and
        // then nothing is applied.
        mSetWallpaper?.setOnClickListener {
            mWallpaperName.value?.let {
                val resId = resources.getIdentifier(it, "drawable", packageName)
                if (resId > 0) {
                    // setResource runs off the main thread, and its completion is seen only
                    // through the wallpaper-changed broadcast.
                    CoroutineScope(Dispatchers.IO).launch {
                        wallpaperManager.setResource(resId)
                    }
                }
            }
        }
        // Each string in the array becomes one WallpaperData and, below, one SelectItem node in
        // the adapter.
        val wallpapers = resources.getStringArray(R.array.wallpapers).map {
            WallpaperData(it)
        }
        nodeAdapter.replace(Node.createNodesWithAdapter(wallpapers, SelectItem::class.java, nodeAdapter, this))

        // The preview starts on the default wallpaper; if that drawable is absent the id is 0.
        val wallpaperId = resources.getIdentifier("wallpaper_def", "drawable", packageName)
        mWallpaper?.setImageResource(wallpaperId)

        registerReceiver(
            wallpaperChangeReceiver,
            IntentFilter(Intent.ACTION_WALLPAPER_CHANGED)
        )
    }

    override fun onDestroy() {
        unregisterReceiver(wallpaperChangeReceiver)
        super.onDestroy()
    }

    /**
     * Factory for the ImageViews the switcher alternates between, each filling the switcher.
     */
    override fun makeView(): View {
        return ImageView(this).also {
            it.setBackgroundColor(Color.BLACK)
            it.scaleType = ImageView.ScaleType.FIT_XY
            // FIT_XY stretches the image to fill the switcher, with black behind it.
            it.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
    }

    inner class WallpaperChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (Intent.ACTION_WALLPAPER_CHANGED == intent?.action) {
                Log.e("Home-", "------------->>> ${intent?.action}")
                // The finish happens 300 ms after the broadcast arrives, on the main thread.
                CoroutineScope(Dispatchers.Main).launch {
                    Handler().postDelayed({
                        finish()
                    }, 300L)
                }
            }
        }
    }

    /**
     * List node whose thumbnail is the drawable named by smallTitle and whose selection key is
     * title.
     */
    inner class SelectItem : Node<WallpaperData>() {
        override fun getViewType(): Int {
            return R.layout.wallpaper_item_layout
        }

        override fun onBindViewHolder(holder: ViewHolder) {
            // Cleared first so a reused holder shows no stale image when data is null.
            holder.setImageView(R.id.small_image, null)
            val data = data ?: return
            val resId = resources.getIdentifier(data.smallTitle, "drawable", packageName)
            holder.setBackground(R.id.small_image, resId)
            // The thumbnail goes in the background, with wallpaper_background drawn as the image
            // over it.
            holder.setImageView(R.id.small_image, R.drawable.wallpaper_background)
            holder.setSelected(R.id.small_image, mWallpaperName.value == data.title)
            // Keeps the selection mark in step with later changes of mWallpaperName while the
            // activity is alive.
            mWallpaperName.observe(this@WallpaperActivity) {
                holder.setSelected(R.id.small_image, it == data.title)
            }
        }

        override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            val data = data ?: return
            // postValue reaches observers on a later main-thread pass, while the preview below is
            // updated at once.
            mWallpaperName.postValue(data.title)
            val backResId = resources.getIdentifier(data.title, "drawable", packageName)
            mWallpaper?.setImageResource(backResId)
        }
    }
}
