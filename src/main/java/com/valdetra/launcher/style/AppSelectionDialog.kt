/*
 * Shows the apps in a five-column grid inside a dialog. While the dialog is resumed, it listens to
 * the launcher model for either all apps or, when embedded, pip apps. Each update rebuilds the
 * node list. Tapping an item hands its AppMetaData to callback and then closes the dialog.
 */
package com.valdetra.launcher.style

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.LauncherModel
import com.valdetra.launcher.R
import com.valdetra.launcher.apps.AppMetaData
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.ViewHolder
import syu.recyclerview.layoutmanager.JGridLayoutManager

class AppSelectionDialog(
    val callback: ((AppMetaData) -> Unit)? = null,
    val embedded: Boolean = false
) : DialogFragment(R.layout.app_selection_dialog), LauncherModel.OnAppsChangedListener {

    var mAppsList: RecyclerView? = null

    /**
     * The adapter is created lazily, so onViewCreated and onChanged share the same instance.
     */
    val nodeAdapter: NodeAdapter by lazy {
        NodeAdapter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mAppsList = view.findViewById(R.id.all_apps_list)
        mAppsList?.layoutManager = JGridLayoutManager(requireContext(), 5)
        mAppsList?.adapter = nodeAdapter
        mAppsList?.itemAnimator =
            DefaultItemAnimator().apply {
                addDuration = 250
                removeDuration = 250
            }
    }

    override fun onStart() {
        // The window is set up before super.onStart shows the dialog. The size is 80% of the
        // display width by 68% of its height; for example, 1920x720 gives 1536x489.
        if (dialog != null) {
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog?.window?.setDimAmount(0.2f)
            val dm = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(dm)
            val wlp: WindowManager.LayoutParams = dialog!!.window!!.attributes
            wlp.gravity = android.view.Gravity.TOP
            // With TOP gravity, this places the dialog 200 px below the top edge.
            wlp.y = 200
            dialog!!.window!!.attributes = wlp
            dialog!!.window!!
                .setLayout((dm.widthPixels * 0.8).toInt(), (dm.heightPixels * 0.68).toInt())
        }
        super.onStart()
    }

    override fun onResume() {
        // The listener registered here is removed in onPause, so list updates arrive only while
        // the dialog is resumed.
        if (!embedded) {
            LauncherApplication.me.mLauncherModel.registerOnAppsChangedListenerForAllApps(this)
        } else {
            LauncherApplication.me.mLauncherModel.registerOnAppsChangedListenerForPipApps(this)
            LauncherApplication.me.mLauncherModel.postUpdatePips()
        }
        super.onResume()
    }

    override fun onPause() {
        if (!embedded) {
            LauncherApplication.me.mLauncherModel.unregisterOnAppsChangedListenerForAllApps(this)
        } else {
            LauncherApplication.me.mLauncherModel.unregisterOnAppsChangedListenerForPipApps(this)
        }
        super.onPause()
    }

    override fun onChanged(apps: MutableList<AppMetaData>) {
        Log.e("Qin", "--------->> ${apps.size}")
        // Wraps each app in a SelectItem node tied to nodeAdapter. The list then replaces the
        // adapter's whole contents.
        val appItems = Node.createNodesWithAdapter(apps, SelectItem::class.java, nodeAdapter, this)
        nodeAdapter.replace(appItems)
    }

    /**
     * This is an inner class so that clicks can reach callback and dismiss on the enclosing
     * dialog.
     */
    inner class SelectItem : Node<AppMetaData>() {
        override fun getViewType() = R.layout.dialog_app_item

        override fun onBindViewHolder(holder: ViewHolder) {
            // Clears the views first, so a reused holder whose data is null does not keep the
            // previous app's name and icon.
            holder.setImageView(R.id.app_icon, null)
            holder.setTextView(R.id.app_name, "")
            if (data != null) {
                holder.setTextView(R.id.app_name, data?.mDisplayName)
                holder.setImageView(R.id.app_icon, data?.mIcon)
            }
        }

        /**
         * The dialog closes even when data or callback is null.
         */
        override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            data?.let {
                callback?.invoke(it)
            }
            dismiss()
        }
    }
}
