/*
 * Hosts an embedded app window whose overlay lists up to four apps for picture-in-picture launch,
 * with a placeholder "add" entry filling a free slot. The saved component names in mSettings (or,
 * if there are none, the launch activity of the package in a system property) are resolved by the
 * launcher model into mPipItems. The overlay opens and closes through
 * StyleModel.pipOverlayShowing, and the list is wired up on the first expand. PipItem nodes bind
 * each entry, hand a click to mPipLaunchCallback, and on long click add an app through a selection
 * dialog or remove one after a confirm dialog. Every edit rebuilds the nodes, diffs them into the
 * adapter, rebuilds mPipApps from mPipItems and saves it, so the two lists must be changed
 * together.
 */
package com.valdetra.launcher1.style

import android.content.ComponentName
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.valdetra.embed.EmbeddedWindow
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.LauncherConstant
import com.valdetra.launcher1.LauncherModel
import com.valdetra.launcher1.MainActivity
import com.valdetra.launcher1.R
import com.valdetra.launcher1.Settings
import com.valdetra.launcher1.apps.AppMetaData
import com.valdetra.utils.ActivityUtils
import com.valdetra.utils.Utils
import qin.skin.SkinCore
import qin.skin.item.attr.base.DrawableSkinAttr
import syu.base.PipWindow
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.ViewHolder
import syu.recyclerview.NodeDiffAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

class StyleEmbeddedWindow: EmbeddedWindow() {

    private var pipAppsRecyclerView: RecyclerView? = null
    /**
     * The adapter's mTag is this window; PipItem.onClick acts only when its tag argument is a
     * PipWindow.
     */
    val pipAppsAdapter by lazy {
        NodeAdapter(true).apply {
            mTag = this@StyleEmbeddedWindow
        }
    }

    val mSettings: Settings by lazy {
        Settings(requireContext())
    }

    // Placeholder entry used as the "add app" slot
    val emptyItem by lazy {
        // The display name "NULL" is the marker that binding, click and long click test to tell
        // this placeholder from a real app.
        AppMetaData("NULL", ComponentName("-","-"), resources.getDrawable(R.drawable.icon_style_empty))
    }

    override fun overlayWindow(): Int = R.layout.auto_style_host_pip_overlay

    /**
     * Example: the saved list is empty and the property names a package with a launch activity, so
     * the list holds that one component. If the property is empty or the package has no launch
     * intent, the list stays empty.
     */
    val mPipApps: ArrayList<ComponentName> by lazy {
        val arrayList = ArrayList(mSettings.getComponentNames(Settings.KEY_EMBEDDED_APPS_NAME))
        if(arrayList.isEmpty()){
            Utils.getPropForString("persist.launcher.embedded_pkg", "")!!.apply {
                if(isNotEmpty()){
                    val launchIntentForPackage = LauncherApplication.me.packageManager.getLaunchIntentForPackage(this)
                    if(launchIntentForPackage!=null){
                        launchIntentForPackage.component?.let {
                            arrayList.add(it)
                        }
                    }
                }
            }
        }
        arrayList
    }

    /**
     * Assigned in getEmbeddedApps during onViewCreated, before any expand can build nodes from it.
     */
    lateinit var mPipItems: MutableList<AppMetaData>

    val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }

    /**
     * Supplies the placeholder icon from the current skin and re-applies it on a skin change; only
     * ImageView targets are updated.
     */
    val skinAttr: DrawableSkinAttr = object : DrawableSkinAttr("icon_style_empty", R.drawable.icon_style_empty) {
        override fun apply(view: View, result: Drawable) {
            when(view){
                is ImageView -> view.setImageDrawable(result)
            }
        }
    }

    private val launcherModel: LauncherModel by lazy {
        LauncherApplication.me.mLauncherModel
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // When touch handling is off, a click on the root view instead starts defLaunchApp, as set
        // up below.
        setHandleTouch(!Utils.getPropForBoolean("persist.launcher.embedded_notouch", false))
        super.onViewCreated(view, savedInstanceState)
        getEmbeddedTaskView()?.setScalingFactor(1f)
        // Runs before the observer is registered, because LiveData may deliver a stored true right
        // away, and expanding reads mPipItems.
        getEmbeddedApps()
        StyleModel.pipOverlayShowing.observe(viewLifecycleOwner){
            if(it){
                expandAvailableApps()
            }else{
                closeAvailableApps()
            }
        }
        if(!isHandleTouch()){
            view.setOnClickListener {
                ActivityUtils.startActivitySafely(requireContext(), defLaunchApp())
            }
        }
    }

    /**
     * Example: checkLastApps returns two apps and three names were saved, so the placeholder is
     * appended (size 3). That equals the saved count, so nothing is rewritten. With four resolved
     * apps, no placeholder is added.
     */
    private fun getEmbeddedApps() {
        mPipItems = launcherModel.checkLastApps(mPipApps, LauncherConstant.pipfilter)
        if(mPipItems.size < 4){
            mPipItems.add(emptyItem)
        }
        // On a mismatch, mPipApps is rebuilt in list order with duplicates skipped and then saved.
        // Any placeholder in mPipItems adds its component to the saved names.
        if(mPipItems.size != mPipApps.size){
            mPipApps.clear()
            mPipItems.map {
                if(!mPipApps.contains(it.componentName)) mPipApps.add(it.componentName)
            }
            mSettings.setComponentNames(Settings.KEY_EMBEDDED_APPS_NAME, mPipApps)
        }
    }

    /**
     * Slides the container out and fades the rest over 500 ms before the base class closes.
     */
    override fun closeAvailableApps() {
        (view as ViewGroup?)?.let { viewGroup ->
            TransitionManager.beginDelayedTransition(
                viewGroup,
                TransitionSet()
                    .addTransition(Slide().setDuration(500L).addTarget(R.id.pip_apps_container))
                    .addTransition(Fade().setDuration(500L))
            )
            viewGroup.findViewById<View>(R.id.pip_apps_container)?.visibility = View.GONE
        }
        super.closeAvailableApps()
    }

    /**
     * Fades the root first, then slides the container in within its parent.
     */
    override fun expandAvailableApps() {
        (view as ViewGroup?)?.let { TransitionManager.beginDelayedTransition(it, Fade().setDuration(500L)) }
        super.expandAvailableApps()
        view?.findViewById<View>(R.id.pip_apps_container)?.let { container ->
            TransitionManager.beginDelayedTransition(container.parent as ViewGroup, Slide().setDuration(500L).addTarget(R.id.pip_apps_container))
            container.visibility = View.VISIBLE
        }
        // The list is wired up on the first expand of each view. Later expands just show the
        // container again.
        if(pipAppsRecyclerView == null){
            pipAppsRecyclerView = requireView().findViewById<RecyclerView>(R.id.pip_apps_list)
            pipAppsRecyclerView?.layoutManager = JLinearLayoutManager(requireContext())
            pipAppsRecyclerView?.adapter = pipAppsAdapter
            // Detaching a row removes the placeholder skin attribute from its icon, so skin
            // changes stop writing to views that left the list.
            pipAppsAdapter.setOnDetachedListener(object: NodeAdapter.OnItemOnDetachedListener{
                override fun onItemDetached(holder: RecyclerView.ViewHolder) {
                    holder.itemView.findViewById<View>(R.id.app_icon)?.let {
                        when(it){
                            is ImageView -> mSkinCore.removeSkinAttr(it, skinAttr)
                        }
                    }
                }
            })
            // Adds a white divider between rows.
            pipAppsRecyclerView?.let { list ->
                val itemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
                list.addItemDecoration(itemDecoration.apply {
                    setDrawable(ColorDrawable(resources.getColor(R.color.space_white, null)))
                })
            }
            pipAppsAdapter.replace(Node.createNodesWithAdapter(mPipItems, PipItem::class.java, pipAppsAdapter, this))
            // Any touch on the overlay closes it. Returning false leaves the event for other
            // handlers.
            requireView().findViewById<View>(com.valdetra.embed.R.id.overlay_window).setOnTouchListener { v, event ->
                StyleModel.pipOverlayShowing.postValue(false)
                return@setOnTouchListener false
            }
        }
    }

    override fun onDestroyView() {
        // A recreated view gets its list wired up again on its first expand.
        pipAppsRecyclerView = null
        super.onDestroyView()
    }

    /**
     * Only a MainActivity host is told whether the window has focus.
     */
    override fun onFocusChanged(focus: Boolean) {
        when(val fragmentActivity = requireActivity()){
            is MainActivity -> fragmentActivity.setAlreadyOnHome(focus)
        }
    }

    inner class PipItem: Node<AppMetaData>() {

        override fun getViewType(): Int = R.layout.pip_item_layout

        /**
         * Holders are reused, so the icon and title are reset and the skin attribute is removed.
         * Otherwise a real app's icon could be swapped for the placeholder image on a skin change.
         */
        override fun onBindViewHolder(holder: ViewHolder) {
            holder.setImageView(R.id.app_icon, null)
            holder.setTextView(R.id.app_title, "")
            data?.let { app ->
                holder.itemView.findViewById<View>(R.id.app_icon)?.let {
                    when(it){
                        is ImageView -> {
                            mSkinCore.removeSkinAttr(it, skinAttr)
                            if (app.mDisplayName == "NULL") {
                                holder.setTextView(R.id.app_title, R.string.add_title)
                                it.setImageDrawable(skinAttr.getResult(mSkinCore.getSkinDelegate()))
                                mSkinCore.addSkinAttr(it, skinAttr)
                            } else {
                                holder.setImageView(R.id.app_icon, app.mIcon)
                                holder.setTextView(R.id.app_title, app.mDisplayName)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Clicks on the placeholder do nothing. Clicks on a real app pass the PipWindow tag to
         * mPipLaunchCallback and then close the overlay.
         */
        override fun onClick(holder: RecyclerView.ViewHolder, position: Int, tag: Any) {
            val app = data
            if (app != null && app.mDisplayName != "NULL") {
                (tag as? PipWindow)?.let {
                    data?.apply {
                        mPipLaunchCallback?.accept(it)
                    }
                    StyleModel.pipOverlayShowing.postValue(false)
                }
            }
        }

        /**
         * Always returns true, so the long click is consumed.
         */
        override fun onLongClick(holder: RecyclerView.ViewHolder, position: Int): Boolean {
            data?.let { app ->
                if (app.mDisplayName == "NULL") {
                    AppSelectionDialog({ meta ->
                        if (mPipApps.contains(meta.componentName)) {
                            return@AppSelectionDialog
                        }
                        Log.e("Home", "meta.componentName.packageName: ${meta.componentName.packageName}  position: $position")
                        // Example: three apps plus the placeholder make size 4, so the placeholder
                        // is replaced and the list becomes four apps with no free slot. One app
                        // plus the placeholder (size 2) gets the new app inserted at index 1,
                        // ahead of the placeholder.
                        if (mPipItems.size == 4) {
                            mPipItems[mPipItems.size - 1] = meta
                        } else {
                            mPipItems.add(mPipItems.size - 1, meta)
                        }
                        val nodes = Node.createNodesWithAdapter(mPipItems, PipItem::class.java, pipAppsAdapter, this@StyleEmbeddedWindow)
                        // Diffs the old children against the new nodes and dispatches the changes.
                        // The data is then replaced without a further notify, so the adapter
                        // matches the changes it reported.
                        val diffResult = DiffUtil.calculateDiff(NodeDiffAdapter(pipAppsAdapter.mData.getChildren(), nodes), true)
                        diffResult.dispatchUpdatesTo(pipAppsAdapter)
                        pipAppsAdapter.replaceWithoutNotify(nodes)
                        // Keeps mPipApps in step with mPipItems (list order, no duplicates) and
                        // saves it.
                        mPipApps.clear()
                        mPipItems.map {
                            if(!mPipApps.contains(it.componentName)) mPipApps.add(it.componentName)
                        }
                        mSettings.setComponentNames(Settings.KEY_EMBEDDED_APPS_NAME, mPipApps)
                    }, true).show(requireActivity().supportFragmentManager, "Selection")
                } else {
                    // The default launch app cannot be removed. With no default class, it is
                    // matched by package; otherwise by the exact component.
                    val defaultPkg = defLaunchApp()
                    val defaultClazz = defClazz()
                    val isDefaultApp = if (defaultClazz.isEmpty()) {
                        app.componentName.packageName == defaultPkg
                    } else {
                        app.componentName == ComponentName(defaultPkg, defaultClazz)
                    }
                    if(!isDefaultApp){
                        val node = pipAppsAdapter.findNode(emptyItem)
                        // The placeholder's position is captured before the dialog opens. If it is
                        // already present, removing an app does not add a second one.
                        val emptyPosition = if(node!=null) pipAppsAdapter.mData.indexOf(node) else -1
                        ConfirmDialog(confirm = {
                            if (it) {
                                mPipItems.remove(app)
                                // Example: with four real apps and no placeholder, removing one
                                // leaves three, so the placeholder is appended to keep four
                                // entries.
                                if (mPipItems.size < 4) {
                                    if(emptyPosition < 0) mPipItems.add(emptyItem)
                                }
                                val nodes = Node.createNodesWithAdapter(mPipItems, PipItem::class.java, pipAppsAdapter, this@StyleEmbeddedWindow)
                                val diffResult = DiffUtil.calculateDiff(NodeDiffAdapter(pipAppsAdapter.mData.getChildren(), nodes), true)
                                diffResult.dispatchUpdatesTo(pipAppsAdapter)
                                pipAppsAdapter.replaceWithoutNotify(nodes)
                                mPipApps.clear()
                                mPipItems.map {
                                    if(!mPipApps.contains(it.componentName)) mPipApps.add(it.componentName)
                                }
                                mSettings.setComponentNames(Settings.KEY_EMBEDDED_APPS_NAME, mPipApps)
                            }
                        }).show(requireActivity().supportFragmentManager, "Confirm")
                    }
                }
            }
            return true
        }

    }
}
