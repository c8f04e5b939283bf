/*
 * Lets the user choose what the picture-in-picture area shows: either the car-speed panel or an
 * embedded app window, swapped into R.id.replace_content as child fragments. On view creation it
 * restores the chosen mode, then builds a tile grid from the saved component names. The car-speed
 * tile comes first, then the saved apps, then an add tile while there is room. After each add or
 * remove, the tile list mPipItems, the component list mPipApps, the saved settings and the adapter
 * are brought back in step. StyleModel.pipOverlayShowing shows or hides the app list layout, and
 * tile clicks post false to it to close the list.
 */
package com.valdetra.launcher.style

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.LauncherConstant
import com.valdetra.launcher.LauncherModel
import com.valdetra.launcher.R
import com.valdetra.launcher.Settings
import com.valdetra.launcher.apps.AppMetaData
import com.valdetra.launcher.utils.changeFragment
import com.valdetra.launcher.utils.updateViewVisible
import com.valdetra.utils.Utils
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import qin.skin.SkinCore
import qin.skin.item.attr.base.DrawableSkinAttr
import syu.base.BaseFragment
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.NodeDiffAdapter
import syu.recyclerview.ViewHolder
import syu.recyclerview.layoutmanager.JGridLayoutManager

/**画中画应用样式选择界面*/
class StyleWindowModeChange : BaseFragment(R.layout.auto_style_window_mode_change) {

    val mSkinCore: SkinCore by lazy { SkinCore.skinCore() }
    /**
     * Both child fragments are created once and reused; tile clicks pass them to changeFragment as
     * the fragment being left and the one shown.
     */
    val embeddedWindow = StyleEmbeddedWindow()
    val carSpeedWindow = StyleCarSpeed()
    /**
     * True while the car-speed fragment is shown. It is restored from sharedPreferences in
     * onViewCreated and updated by tile clicks.
     */
    var isCarSpeedWindow = true

    private val windowStyle = "WINDOW_SELECT_STYLE"
    private var mPipAppsSize = 5
    var appsViewLayout: View? = null
    private var pipAppsRecyclerView: RecyclerView? = null
    /**
     * Assigned only in getEmbeddedApps, which must run before the adapter is filled and before any
     * tile is clicked.
     */
    lateinit var mPipItems: MutableList<AppMetaData>
    private val sharedPreferences: SharedPreferences by lazy {
        LauncherApplication.me.getSharedPreferences(
            "CarLauncher",
            Context.MODE_PRIVATE
        )
    }
    val pipAppsAdapter: NodeAdapter by lazy { NodeAdapter(true) }
    val mSettings: Settings by lazy { Settings(requireContext()) }
    /**
     * Add-tile placeholder, marked by package "NULL"; binding, clicks and long clicks all test
     * that package. This one lazy instance is also what findNode looks up on removal.
     */
    val emptyItem: AppMetaData by lazy {
        AppMetaData(
            resources.getString(R.string.add_title),
            ComponentName("NULL", "NULL"),
            resources.getDrawable(R.drawable.icon_style_pip_empty)
        )
    }

    /**
     * Car-speed tile, marked by package "carSpeed" so clicks can tell it apart from app tiles.
     */
    val appsWindowItem: AppMetaData by lazy {
        AppMetaData(
            resources.getString(R.string.style_apps_window),
            ComponentName("carSpeed", "carSpeed"),
            resources.getDrawable(R.drawable.com_car_speed_icon)
        )
    }

    private val launcherModel: LauncherModel by lazy { LauncherApplication.me.mLauncherModel }

    /**
     * Saved component names. Only when none are saved does it fall back to the launch component of
     * the package named in the system property; an empty property or a package with no launch
     * intent leaves the list empty.
     */
    val mPipApps: ArrayList<ComponentName> by lazy {
        ArrayList(mSettings.getComponentNames(Settings.KEY_EMBEDDED_APPS_NAME)).apply {
            if (this.isEmpty()) {
                val fullPkg = Utils.getPropForString("persist.launcher.embedded_pkg", "")
                if (fullPkg.isNotEmpty()) {
                    // 根据pkg取默认的启动Intent
                    val launchIntent =
                        LauncherApplication.me.packageManager.getLaunchIntentForPackage(fullPkg)
                    if (launchIntent != null) {
                        launchIntent.component?.let { comp -> this.add(comp) }
                    }
                }
            }
        }
    }

    /**
     * Sets the themed empty icon on an ImageView. It is registered with the skin core only for the
     * add tile, so a skin change redraws that icon alone.
     */
    val skinAttr = object : DrawableSkinAttr("icon_style_empty", R.drawable.icon_style_empty) {
        override fun apply(view: View, result: Drawable) {
            if (view is ImageView) {
                view.setImageDrawable(result)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Defaults to true, so a first launch with nothing saved shows the car-speed panel.
        isCarSpeedWindow = sharedPreferences.getBoolean(windowStyle, true)
        if (isCarSpeedWindow) {
            // The fragment being left is null here, whereas tile clicks pass the fragment that is
            // currently shown.
            changeFragment(
                childFragmentManager, R.id.replace_content,
                null, carSpeedWindow
            )
        } else {
            changeFragment(
                childFragmentManager, R.id.replace_content,
                null, embeddedWindow
            )
        }
        getEmbeddedApps()
        appsViewLayout = view.findViewById(R.id.apps_list_layout)
        pipAppsRecyclerView = view.findViewById(R.id.pip_apps_list)
        pipAppsRecyclerView?.layoutManager = JGridLayoutManager(requireContext(), mPipAppsSize)
        pipAppsRecyclerView?.adapter = pipAppsAdapter

        pipAppsAdapter.replace(Node.createNodesWithAdapter(mPipItems, PipItem::class.java, pipAppsAdapter, this))
        // Observed with viewLifecycleOwner, so the observer is dropped when this view is
        // destroyed.
        StyleModel.pipOverlayShowing.observe(viewLifecycleOwner) {
            if (it) {
                expandAvailableApps()
            } else {
                closeAvailableApps()
            }
        }
        // A tap on the list layout posts false, and the observer above then hides the layout.
        appsViewLayout?.setOnClickListener { StyleModel.pipOverlayShowing.postValue(false) }
    }

    private fun getEmbeddedApps() {
        mPipItems = launcherModel.checkLastApps(mPipApps, LauncherConstant.pipfilter)
        // Index 0 is always the car-speed tile. It is placed first so that it counts against the
        // limit, as on the add path: 4 surviving apps give [carSpeed, a, b, c, d] and no add tile.
        mPipItems.add(0, appsWindowItem)
        if (mPipItems.size < mPipAppsSize) {
            mPipItems.add(emptyItem)
        }
        // The rewrite stores the car-speed and add-tile names too, in tile order with duplicates
        // skipped. For example, three saved names that all survive give five tiles against three
        // names, so the list is rewritten and saved.
        if (mPipItems.size != mPipApps.size) {
            mPipApps.clear()
            mPipItems.forEach {
                if (!mPipApps.contains(it.componentName)) {
                    mPipApps.add(it.componentName)
                }
            }
            mSettings.setComponentNames(Settings.KEY_EMBEDDED_APPS_NAME, mPipApps)
        }
    }

    /**展开可用应用列表*/
    fun expandAvailableApps() {
        appsViewLayout?.let { updateViewVisible(it, true) }
    }

    /**关闭可用应用列表*/
    fun closeAvailableApps() {
        appsViewLayout?.let { updateViewVisible(it, false) }
    }

    inner class PipItem : Node<AppMetaData>() {

        override fun getViewType(): Int = R.layout.pip_item_layout

        override fun onBindViewHolder(holder: ViewHolder) {
            // Holders are recycled, so the icon and title are cleared before the new data is
            // bound.
            holder.setImageView(R.id.app_icon, null)
            holder.setTextView(R.id.app_title, "")
            data?.let { data ->
                val icon = holder.itemView.findViewById<View>(R.id.app_icon) as? ImageView
                icon?.let {
                    // The skin attribute is removed first so that a recycled view that once showed
                    // the add tile is not reskinned over an app icon.
                    mSkinCore.removeSkinAttr(it, skinAttr)
                    if (data.componentName.packageName == "NULL") {
                        it.setImageDrawable(skinAttr.getResult(mSkinCore.skinDelegate))
                        mSkinCore.addSkinAttr(it, skinAttr)
                    } else {
                        holder.setImageView(R.id.app_icon, data.mIcon)
                    }
                    holder.setTextView(R.id.app_title, data.mDisplayName)
                }
            }
        }

        override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            data?.let { data ->
                if (data.componentName.packageName == "NULL") {
                    // The add tile opens the selection dialog; in its callback, an app already in
                    // mPipApps changes nothing.
                    AppSelectionDialog(
                        { meta ->
                            if (!mPipApps.contains(meta.componentName)) {
                                // When the grid is full, the add tile is last and is replaced by
                                // the app. For example, [carSpeed,a,b,c,add] becomes
                                // [carSpeed,a,b,c,new]. Otherwise the app goes in before the add
                                // tile, so [carSpeed,a,add] becomes [carSpeed,a,new,add].
                                if (mPipItems.size == mPipAppsSize) {
                                    mPipItems[mPipItems.size - 1] = meta
                                } else {
                                    mPipItems.add(mPipItems.size - 1, meta)
                                }
                                // 使用有序修改后的节点构建最终的有序节点列表
                                val finalNodes = Node.createNodesWithAdapter(
                                    mPipItems,
                                    PipItem::class.java,
                                    pipAppsAdapter,
                                    this@StyleWindowModeChange
                                )

                                // 使用 DiffUtil 计算新的节点列表与当前节点之间的差异
                                val diffCallback = NodeDiffAdapter(pipAppsAdapter.mData.children, finalNodes)
                                // With move detection on, dispatchUpdatesTo sends fine-grained
                                // notifications to the adapter. replaceWithoutNotify then installs
                                // the new nodes without a second full refresh.
                                val diffResult = DiffUtil.calculateDiff(diffCallback, true)

                                // 应用差异更新到适配器
                                diffResult.dispatchUpdatesTo(pipAppsAdapter)

                                // 最终替换适配器的节点列表
                                pipAppsAdapter.replaceWithoutNotify(finalNodes)

                                // Rebuilds the saved list from the new tile order, skipping
                                // duplicate names, and saves it.
                                mPipApps.clear()
                                mPipItems.forEach {
                                    if (!mPipApps.contains(it.componentName)) {
                                        mPipApps.add(it.componentName)
                                    }
                                }
                                mSettings.setComponentNames(Settings.KEY_EMBEDDED_APPS_NAME, mPipApps)
                            }
                        }, true
                    ).show(requireActivity().supportFragmentManager, "Selection")


                }else if (data.componentName.packageName == "carSpeed"){
                    // Acts only when the car-speed panel is not already shown. It switches with
                    // the slide animation, saves the mode, and clears the system property read by
                    // the mPipApps fallback.
                    if (!isCarSpeedWindow) {
                        isCarSpeedWindow = true
                        changeFragment(childFragmentManager,
                            R.id.replace_content,
                            embeddedWindow,
                            carSpeedWindow,
                            R.anim.enter_from_right,
                            R.anim.exit_to_left)
                        sharedPreferences.edit().putBoolean(windowStyle, isCarSpeedWindow).apply()
                        Utils.writeSystemProperties("persist.launcher.embedded_pkg", "")
                    }
                }
                else {
                    // An app tile switches to the embedded fragment only if car speed was showing.
                    // It marks the mode as embedded, waits 50 ms, then passes embeddedWindow to
                    // the app's launch callback and saves the mode.
                    MainScope().launch {
                        if (isCarSpeedWindow){
                            changeFragment(childFragmentManager,
                                R.id.replace_content,
                                carSpeedWindow,
                                embeddedWindow,
                                R.anim.enter_from_right,
                                R.anim.exit_to_left)
                        }
                        isCarSpeedWindow = false
                        delay(50)
                        this@PipItem.data?.mPipLaunchCallback?.accept(embeddedWindow)
                        sharedPreferences.edit().putBoolean(windowStyle, false).apply()
                    }
                }
                // Every tile except the add tile closes the list; the add tile leaves it open
                // behind its dialog.
                if (data.componentName.packageName != "NULL") {
                    StyleModel.pipOverlayShowing.postValue(false)
                }
            }
        }

        /**
         * Long clicks on the car-speed and add tiles do nothing. In embedded mode the default app
         * cannot be removed.
         */
        override fun onLongClick(holder: RecyclerView.ViewHolder, position: Int): Boolean {
            data?.let { data ->
                if (data.componentName.packageName != "NULL" && data.componentName.packageName != "carSpeed") {
                    if (!isCarSpeedWindow) {
                        val defPkg = embeddedWindow.defLaunchApp()
                        val defCls = embeddedWindow.defClazz()
                        // With no default class, any component of the default package counts as
                        // default. Otherwise both package and class must match.
                        val isDefault =
                            if (defCls.isEmpty()) {
                                data.componentName.packageName == defPkg
                            } else {
                                data.componentName == ComponentName(defPkg, defCls)
                            }
                        if (isDefault) return true
                    }
                    val emptyNode = pipAppsAdapter.findNode(emptyItem)
                    // Read before the dialog opens: -1 means no add tile is shown, so removal
                    // appends one while under the limit. For example, [carSpeed,a,b,c,d] minus b
                    // becomes [carSpeed,a,c,d,add].
                    val emptyPosition = emptyNode?.let { pipAppsAdapter.mData.indexOf(it) } ?: -1
                    ConfirmDialog(
                        confirmCallback = {yes ->
                            if (yes) {
                                mPipItems.remove(data)
                                if (mPipItems.size < mPipAppsSize && emptyPosition < 0) {
                                    mPipItems.add(emptyItem)
                                }
                                // 使用有序修改后的节点构建最终的有序节点列表
                                val finalNodes = Node.createNodesWithAdapter(
                                    mPipItems,
                                    PipItem::class.java,
                                    pipAppsAdapter,
                                    this@StyleWindowModeChange
                                )

                                // 使用 DiffUtil 计算新的节点列表与当前节点之间的差异
                                val diffCallback = NodeDiffAdapter(pipAppsAdapter.mData.children, finalNodes)
                                // The diff and silent replace follow the same order as on the add
                                // path.
                                val diffResult = DiffUtil.calculateDiff(diffCallback, true)

                                // 应用差异更新到适配器
                                diffResult.dispatchUpdatesTo(pipAppsAdapter)

                                // 最终替换适配器的节点列表
                                pipAppsAdapter.replaceWithoutNotify(finalNodes)

                                // Rebuilds and saves the stored list in tile order, as on the add
                                // path.
                                mPipApps.clear()
                                mPipItems.forEach {
                                    if (!mPipApps.contains(it.componentName)) {
                                        mPipApps.add(it.componentName)
                                    }
                                }
                                mSettings.setComponentNames(Settings.KEY_EMBEDDED_APPS_NAME, mPipApps)
                            }
                        }
                    ).show(
                        requireActivity().supportFragmentManager,
                        "Confirm"
                    )
                }
            }
            // Always reports the long press as consumed, even when nothing was removed.
            return true
        }
    }

}
