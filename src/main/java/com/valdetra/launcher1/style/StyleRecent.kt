/*
 * Shows a seven-column grid that holds either a user-chosen set of app shortcuts or the recent
 * apps reported by LauncherModel, and lets the user switch between the two. In hot-seat mode,
 * getCommonApps turns the ComponentNames saved in Settings into AppMetaData and fills gaps with
 * the shared emptyItem, and CustomerItem nodes render the result. Tapping an empty slot picks an
 * app, and a long press clears a slot. Each edit rewrites mCustomeItems, diffs the new nodes into
 * mAdapter and saves every slot's ComponentName back to Settings, so mCustomeItems, the adapter's
 * nodes and mCommonApps have to stay in step. In recent mode the fragment listens to
 * LauncherModel, and onChanged replaces the list with RecentAppItem nodes.
 */
package com.valdetra.launcher1.style

import android.content.ComponentName
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.LauncherModel
import com.valdetra.launcher1.R
import com.valdetra.launcher1.Settings
import com.valdetra.launcher1.apps.AppMetaData
import com.valdetra.launcher1.apps.RecentAppItem
import com.valdetra.launcher1.apps.RecentApps
import qin.skin.SkinCore
import qin.skin.item.attr.base.DrawableSkinAttr
import syu.base.BaseFragment
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.NodeDiffAdapter
import syu.recyclerview.ViewHolder
import syu.recyclerview.layoutmanager.JGridLayoutManager

class StyleRecent : BaseFragment(R.layout.auto_style_host_recent), LauncherModel.OnAppsChangedListener {
    companion object {
        /**
         * Values of mType; the fragment starts in HOT_SEAT_TYPE, and the type_switch button
         * toggles between the two.
         */
        const val RECENT_TYPE = 0
        const val HOT_SEAT_TYPE = 1
    }

    val mSettings:Settings by lazy {
        Settings(requireContext())
    }
    var mRecentAppsList: RecyclerView? = null
    var mType: Int = HOT_SEAT_TYPE
    /**
     * Number of slots the custom list is padded to; it matches the seven spans given to
     * JGridLayoutManager.
     */
    private var mRecentAppsSize: Int = 7
    lateinit var mCustomeItems:MutableList<AppMetaData>
    val mSkinCore by lazy {
        SkinCore.skinCore()
    }

    /**
     * Skinnable drawable for empty slots. While it is registered with SkinCore on an icon view, a
     * skin change re-applies it through apply, which acts only on ImageViews.
     */
    val skinAttr = object : DrawableSkinAttr("icon_style_empty", R.drawable.icon_style_empty) {
        override fun apply(view: View, result: Drawable) {
            if(view is ImageView) view.setImageDrawable(result)
        }
    }

    // Placeholder for an empty slot, recognised by the display name "NULL"
    val emptyItem:AppMetaData by lazy {
        val componentName = ComponentName("-","-")
        val emptyIcon = resources.getDrawable(R.drawable.icon_style_empty)
        AppMetaData("NULL",componentName,emptyIcon)
    }

    /**
     * Working copy of the saved shortcuts, one ComponentName per slot in slot order; edits change
     * it and then assign it back to mSettings.commonApps.
     */
    val mCommonApps:ArrayList<ComponentName> by lazy {
        ArrayList(mSettings.commonApps)
    }
    var mAdapter = NodeAdapter(true)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRecentAppsList = requireView().findViewById(R.id.recent_apps_list)
        mRecentAppsList?.layoutManager = JGridLayoutManager(requireContext(), 7)
        mRecentAppsList?.adapter = mAdapter

        // A recycled icon view must not stay registered with the skin attribute, or a later skin
        // change would paint the placeholder over whatever app the view then shows.
        mAdapter.setOnDetachedListener(object : NodeAdapter.OnItemOnDetachedListener{
            override fun onItemDetached(holder: RecyclerView.ViewHolder) {
                holder.itemView.findViewById<View?>(R.id.app_icon)?.takeIf { it is ImageView }?.let { iv ->
                    mSkinCore.removeSkinAttr(iv,skinAttr)
                }
            }
        })

        // Runs only when nested in a parent fragment: a RecentApps.UPDATE_ACTION seen through the
        // parent's fragment manager makes the model post recent apps again.
        parentFragment?.let {
            setFragmentManagerObserver(it.parentFragmentManager, RecentApps.UPDATE_ACTION){
                LauncherApplication.me.mLauncherModel.postUpdateRecent()
            }
        }
        Log.e("TAG", "getCommonApps: $mCommonApps")
        getCommonApps()


        // Toggles the mode and sets the button's text and left icon for the mode just entered.
        // Leaving recent mode unregisters first, so onChanged cannot overwrite the restored custom
        // items.
        view.findViewById<TextView>(R.id.type_switch).setOnClickListener {
            if(mType == RECENT_TYPE){
                LauncherApplication.me.mLauncherModel.unregisterOnAppsChangedListenerForRecentApps(this)
                mType = HOT_SEAT_TYPE
                mAdapter.replace(Node.createNodesWithAdapter(mCustomeItems,CustomerItem::class.java,mAdapter,this))
                if(it is TextView){
                    it.setText(R.string.recent_apps_title)
                    it.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_style_hotseat,0,0,0)
                }
            }else{
                mType = RECENT_TYPE
                // Registering before postUpdateRecent lets the requested update reach onChanged
                // instead of waiting for the next change.
                LauncherApplication.me.mLauncherModel.registerOnAppsChangedListenerForRecentApps(this)
                LauncherApplication.me.mLauncherModel.postUpdateRecent()
                if(it is TextView){
                    it.setText(R.string.recent_apps_name)
                    it.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_style_recent,0,0,0)
                }
            }
        }
        // The fragment starts in hot-seat mode, so the custom items are shown straight away.
        if(mType == HOT_SEAT_TYPE)
            mAdapter.replace(Node.createNodesWithAdapter(mCustomeItems,CustomerItem::class.java,mAdapter,this))
    }


    /**
     * The recent-apps listener is registered here only in recent mode; hot-seat mode does not
     * listen for recent-app changes.
     */
    override fun onResume() {
        super.onResume()
        if(mType == RECENT_TYPE){
            LauncherApplication.me.mLauncherModel.registerOnAppsChangedListenerForRecentApps(this)
            LauncherApplication.me.mLauncherModel.postUpdateRecent()
        }
    }

    override fun onDestroy() {
        if(mType == RECENT_TYPE){
            LauncherApplication.me.mLauncherModel.unregisterOnAppsChangedListenerForRecentApps(this)
        }
        super.onDestroy()
    }

    /**
     * Replaces every node with RecentAppItem nodes built from the model's list.
     */
    override fun onChanged(apps: List<AppMetaData>) {
        mAdapter.replace(Node.createNodes(apps, RecentAppItem::class.java, mAdapter.mData))
    }

    /**
     * Builds one item per saved ComponentName, in order, using the metadata getBestApps found for
     * it or emptyItem when nothing matches, then pads with emptyItem up to mRecentAppsSize.
     * Settings is rewritten only when the count changed: saved [A, B] with only A found gives [A,
     * empty ×6], and seven entries replace the two, with the six empty ones saved as the "-"/"-"
     * component. With seven saved entries nothing is rewritten, even if some were not found.
     */
    private fun getCommonApps(){
        mCustomeItems = ArrayList()
        val bestAllAppMetaDataList = LauncherApplication.me.mLauncherModel.getBestApps(requireContext(),mCommonApps)
        for(cn in mCommonApps){
            if(bestAllAppMetaDataList.any {
                    it.componentName == cn
                }) {
                // first cannot throw here because any has just confirmed a match.
                val appInfo: AppMetaData = bestAllAppMetaDataList.first {
                    it.componentName == cn
                }
                mCustomeItems.add(appInfo)
            }else
                mCustomeItems.add(emptyItem)
        }

        while(mCustomeItems.size < mRecentAppsSize){
            mCustomeItems.add(emptyItem)
        }

        if(mCustomeItems.size != mCommonApps.size){
            mCommonApps.clear()
            mCustomeItems.map {
                mCommonApps.add(it.componentName)
            }
            mSettings.commonApps = mCommonApps
        }
    }


    /**
     * Node bound to one AppMetaData of mCustomeItems; it reads and writes the fragment's lists
     * directly, so its position is used as the slot index.
     */
    inner class CustomerItem(): Node<AppMetaData>() {
        override fun getViewType(): Int = R.layout.recent_app_item

        override fun onBindViewHolder(holder: ViewHolder) {
            // Clearing the icon first keeps a recycled view from showing the previous app's icon.
            holder.setImageView(R.id.app_icon, null)
            getData()?.let { appMetaData ->
                holder.itemView.findViewById<View?>(R.id.app_icon)?.takeIf { it is ImageView }?.let { iv ->
                    mSkinCore.removeSkinAttr(iv,skinAttr)
                    // Empty slots get the skin's current placeholder and stay registered so later
                    // skin changes reach them; the attribute was removed just above, so an app
                    // icon bound into this view is not repainted.
                    if(appMetaData.mDisplayName == "NULL") {
                        (iv as ImageView).setImageDrawable(skinAttr.getResult(mSkinCore.skinDelegate))
                        mSkinCore.addSkinAttr(iv, skinAttr)
                    }else
                        holder.setImageView(R.id.app_icon, appMetaData.mIcon)
                }

                // The label is shown only when the has_custom_app_name resource is true, and empty
                // slots then show the add prompt.
                if(resources.getBoolean(R.bool.has_custom_app_name)) {
                    holder.setVisibility(R.id.app_name, View.VISIBLE)
                    if (appMetaData.mDisplayName == "NULL") holder.setTextView(
                        R.id.app_name, R.string.text_app_add
                    )
                    else holder.setTextView(R.id.app_name, appMetaData.mDisplayName)
                }else{
                    holder.setVisibility(R.id.app_name, View.GONE)
                }
            }
        }

        override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            // The position is captured now because the dialog callback runs later.
            val slot = holder.adapterPosition
            getData()?.let { appMetaData ->
                if (appMetaData.mDisplayName == "NULL") {
                    // 弹出app选择Dialog
                    AppSelectionDialog({ meta ->
                        // 选择app回调
                        if(!mCommonApps.contains(meta.componentName) && mType == HOT_SEAT_TYPE) {
                            // Reached only when the chosen app is in no slot yet and hot-seat mode
                            // is still active; the picked app takes over the tapped slot.
                            mCustomeItems[slot] = meta

                            if(mCustomeItems.size >= mRecentAppsSize) {
                                mCustomeItems[slot] = meta
                            }else {
                                mCustomeItems.add(mCustomeItems.size - 1, meta)
                            }

                            val nodes = Node.createNodesWithAdapter(
                                mCustomeItems,
                                CustomerItem::class.java,
                                mAdapter,
                                this@StyleRecent
                            )

                            // The diff is computed against the adapter's current children before
                            // replaceWithoutNotify swaps the new nodes in, so the adapter gets
                            // item-level updates from the diff and no second full notification.
                            DiffUtil.calculateDiff(
                                NodeDiffAdapter(
                                    mAdapter.mData.children,
                                    nodes
                                ), true
                            ).dispatchUpdatesTo(mAdapter)

                            mAdapter.replaceWithoutNotify(nodes)


                            // Saves all slots, empty ones included as emptyItem's component, so
                            // each app keeps its position the next time getCommonApps runs.
                            mCommonApps.clear()
                            mCustomeItems.map {
                                mCommonApps.add(it.componentName)
                            }

                            mSettings.commonApps = mCommonApps

                        }
                    })
                        .show(requireActivity().supportFragmentManager, "Selection")
                }else{
                    // Occupied slots launch through the item's callback, which is given the tapped
                    // view.
                    appMetaData.mLaunchCallback?.accept(holder.itemView)
                }
            }
        }

        override fun onLongClick(holder: RecyclerView.ViewHolder, position: Int): Boolean {
            // Empty slots consume the long press without doing anything.
            getData()?.let { appMetaData ->
                if(appMetaData.mDisplayName == "NULL") return true

                val node = mAdapter.findNode(emptyItem)
                val emptyPosition:Int = node?.let {
                    mAdapter.mData.indexOf(it)
                } ?: -1

                // Once the user confirms, the pressed slot becomes emptyItem, followed by the same
                // diff, replace and save steps as in onClick; declining changes nothing.
                val confirmDialog = ConfirmDialog {
                    if(it){
                        mCustomeItems[position] = emptyItem

                        val nodes = Node.createNodesWithAdapter(
                            mCustomeItems,
                            CustomerItem::class.java,
                            mAdapter,
                            this@StyleRecent
                        )

                        DiffUtil.calculateDiff(
                            NodeDiffAdapter(
                                mAdapter.mData.children,
                                nodes
                            ), true
                        ).dispatchUpdatesTo(mAdapter)

                        mAdapter.replaceWithoutNotify(nodes)

                        mCommonApps.clear()
                        mCustomeItems.map {
                            mCommonApps.add(it.componentName)
                        }

                        mSettings.commonApps = mCommonApps


                    }
                }
                confirmDialog.show(requireActivity().supportFragmentManager, "Confirm")
            }
            return true
        }
    }
}
