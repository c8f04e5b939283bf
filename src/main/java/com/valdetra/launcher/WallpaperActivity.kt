/*
 * Shows a preview and a horizontal list of skin wallpapers and lets the user apply one. The chosen
 * name lives in mWallpaperName; list clicks update it and the ImageSwitcher preview. The setup
 * button saves the name to appModel.defWallpaper, sets the system wallpaper from the cached bitmap
 * for the current night mode, and closes the screen. A receiver registered in onCreate and removed
 * in onDestroy refreshes the preview when the system wallpaper changes.
 */
package com.valdetra.launcher

import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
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
import com.valdetra.launcher.style.WallpaperData
import com.valdetra.launcher.utils.isCurrentNightMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import qin.skin.SkinCore
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.SimpleItemDecoration
import syu.recyclerview.ViewHolder

class WallpaperActivity : AppCompatActivity(), ViewSwitcher.ViewFactory {
    private var mWallpapersList: RecyclerView? = null
    private var mSetWallpaper: TextView? = null

    var mWallpaper: ImageSwitcher? = null

    private val nodeAdapter by lazy {
        NodeAdapter()
    }

    val appModel: AppViewModel by lazy {
        LauncherApplication.me.appModel
    }

    private val wallpaperManager by lazy {
        getSystemService(WallpaperManager::class.java)
    }

    /**
     * Holds the selection; starts as "wallpaper_def" until the value posted in onCreate is
     * delivered.
     */
    var mWallpaperName = MutableLiveData<String>().apply {
        value = "wallpaper_def"
    }

    val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }

    private val wallpaperChangeReceiver = WallpaperChangeReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wallpaper_activity)
        // postValue is delivered later on the main thread, so code later in onCreate still sees
        // the initial value.
        mWallpaperName.postValue(appModel.defWallpaper.value)

        mSetWallpaper = findViewById(R.id.setup_wallpaper)
        mWallpaper = findViewById(R.id.home_wallpaper)

        // The factory must be set before the first setImageDrawable, because the switcher builds
        // its image views through makeView.
        mWallpaper?.setFactory(this)

        mWallpapersList = findViewById(R.id.wallpapers_list)
        mWallpapersList?.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        mWallpapersList?.addItemDecoration(SimpleItemDecoration(null, 20, 24, 16, 24))
        mWallpapersList?.adapter = nodeAdapter

        val animator = DefaultItemAnimator()
        animator.addDuration = 250
        animator.removeDuration = 250
        mWallpapersList?.itemAnimator = animator

        mSetWallpaper?.setOnClickListener {
            // With no selected name, the click does nothing and the activity stays open.
            val name = mWallpaperName.value ?: return@setOnClickListener
            appModel.defWallpaper.postValue(name)

            val isNightMode = isCurrentNightMode(applicationContext)
            appModel.skinWallpaper.value?.let {
                // The cache key is the name with the night-mode result appended as text. A missing
                // bitmap leaves the system wallpaper unchanged, but the name is still saved and
                // the screen closes.
                val wallpaper = it[name + isNightMode]
                wallpaper?.let { bitmap ->
                    wallpaperManager.setBitmap(bitmap)
                }
            }
            finish()
        }

        val wallpapers = resources.getStringArray(R.array.wallpapers)
        nodeAdapter.replace(
            Node.createNodesWithAdapter(wallpapers
                .filter { SkinCore.skinCore().skinDelegate.getDrawable(it, "drawable") != null }
                .map { data ->
                    WallpaperData(data)
                }, SelectItem::class.java, nodeAdapter, this)
        )

        // defWallpaper must already hold a value here, or this throws.
        val name = appModel.defWallpaper.value!!
        val drawable = getSkinDrawable(name)
        mWallpaper?.setImageDrawable(drawable)
        
        registerReceiver(wallpaperChangeReceiver, IntentFilter(Intent.ACTION_WALLPAPER_CHANGED))
    }

    override fun onDestroy() {
        unregisterReceiver(wallpaperChangeReceiver)
        super.onDestroy()
    }

    /**
     * Each child of the switcher fills its parent and stretches the image, with black showing
     * where the drawable is transparent.
     */
    override fun makeView(): View {
        return ImageView(this).apply {
            setBackgroundColor(Color.BLACK)
            scaleType = ImageView.ScaleType.FIT_XY
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    inner class SelectItem: Node<WallpaperData?>() {
        override fun getViewType(): Int {
            return R.layout.wallpaper_item_layout
        }

        override fun onBindViewHolder(holder: ViewHolder) {
            // Clears the image first, because reused holders may still show a previous item's
            // frame.
            holder.setImageView(R.id.small_image, null)
            val data = getData() ?: return
            // The thumbnail comes from the small-title drawable and is set as background, so the
            // wallpaper_background image is drawn over it.
            val drawable = getSkinDrawable(data.smallTitle)
            holder.findViewById<ImageView>(R.id.small_image)?.background = drawable
            holder.setImageView(R.id.small_image, R.drawable.wallpaper_background)
            holder.setSelected(R.id.small_image, mWallpaperName.value == data.title)
            // Keeps the highlight in step with later selection changes while the activity is
            // alive.
            mWallpaperName.observe(this@WallpaperActivity) {
                holder.setSelected(R.id.small_image, it == data.title)
            }
        }

        override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            val data = getData() ?: return
            this@WallpaperActivity.mWallpaperName.postValue(data.title)
            // The preview uses the full title drawable, not the thumbnail, and updates
            // immediately, before the posted name arrives.
            val drawable = getSkinDrawable(data.title)
            this@WallpaperActivity.mWallpaper?.setImageDrawable(drawable)
        }
    }
    
    private fun getSkinDrawable(resName: String) : Drawable? {
        // The local id, which is 0 when the app has no such drawable, is passed as the skin
        // delegate's fallback.
        val id = resources.getIdentifier(resName, "drawable", packageName)
        return mSkinCore.skinDelegate.getDrawable(resName, "drawable", id)
    }

    inner class WallpaperChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (Intent.ACTION_WALLPAPER_CHANGED == intent?.action) {
                Log.e("Home-", "------------->>> " + intent?.action)
                // Runs on the main thread because it touches the switcher view.
                CoroutineScope(Dispatchers.Main).launch {
                    val isNightMode = isCurrentNightMode(this@WallpaperActivity)
                    // The preview is refreshed only when a cached bitmap exists for the current
                    // name and night mode, and it shows the skin drawable, not that bitmap.
                    val name = mWallpaperName.value ?: "wallpaper_def"
                    (appModel.skinWallpaper.value?.get(name + isNightMode))?.let { wallpaper ->
                        mWallpaper?.setImageDrawable(getSkinDrawable(name))
                    }
                }
            }
        }
    }
}
