/*
 * Shows a vertical list of function tiles for Bluetooth, phone link, dual recording and 360
 * camera, each with a status message and an action that launches its app. When the launcher's app
 * list changes, onChanged drops tiles whose package is not installed, diffs the old and new lists
 * into FuncItemAdapter, and then fixRunner rebinds LiveData observers for only the tiles that
 * remain. For Bluetooth, isMultiDevice decides whether a single connected-name observer or a
 * multi-device list observer writes the status. Every observer edits the adapter's Func objects in
 * place and calls notifyItemChanged, so the row indices must match the adapter's current list.
 */
package com.valdetra.launcher1.style

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher1.AppViewModel
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.LauncherModel
import com.valdetra.launcher1.R
import com.valdetra.launcher1.apps.AppMetaData
import com.valdetra.launcher1.apps.LauncherUtils
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.bt.SlaveDevice
import com.valdetra.manger.module.main.MainModel
import com.valdetra.utils.Utils

import java.util.function.Consumer

import qin.skin.SkinCore

import syu.base.BaseFragment
import syu.recyclerview.layoutmanager.JLinearLayoutManager

//多功能
class StyleExtra : BaseFragment(R.layout.auto_style_host_device),
    LauncherModel.OnAppsChangedListener {
    var recentMsgView: RecyclerView? = null
    val bluetoothModel by lazy {
        LauncherApplication.getMe().getViewModelProvider().get(
            BluetoothModel::class.java
        )
    }
    val mainModel by lazy {
        LauncherApplication.getMe().getViewModelProvider().get(
            MainModel::class.java
        )
    }

    /**
     * Lazy and built with requireContext, so it must first be touched after the fragment is
     * attached.
     */
    val funcItemAdapter by lazy {
        FuncItemAdapter(requireContext())
    }

    /**
     * Never reassigned here. Bluetooth is first in mFuncs and filtering keeps order, so whenever
     * the Bluetooth tile is present, and so its observers are bound, it is row 0.
     */
    var bluetoothIndex = 0
        private set
    /**
     * Recomputed in onChanged; it becomes -1 when the phone-link app is absent, and then fixRunner
     * does not bind mobileLinkObserver.
     */
    var carlinkIndex = 1

    val appModel by lazy {
        LauncherApplication.getMe().getViewModelProvider().get(
            AppViewModel::class.java
        )
    }

    val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }

    /**
     * Clears every status observer before binding again, so repeated app-list callbacks do not
     * stack duplicate registrations. It then binds one observer per tile still in the adapter.
     */
    private val fixRunner = Runnable {
        // removeObservers drops every observer tied to the view owner, including deviceHandle and
        // whichever Bluetooth observer it had bound.
        bluetoothModel.isMultiDevice().removeObservers(viewLifecycleOwner)
        bluetoothModel.getMDevices().removeObservers(viewLifecycleOwner)

        bluetoothModel.getConnectedDevName().removeObserver(bluetoothRunner)
        mainModel.getMobileLink().removeObserver(mobileLinkObserver)
        appModel.isDvrActive().removeObserver(dvrRunner)
        appModel.is360Active().removeObserver(c360Runner)

        ArrayList(funcItemAdapter.getMFuncs()).forEach {
            when (it.getPkg()) {
                "com.valdetra.carlink" -> {
                    mainModel.getMobileLink().observe(viewLifecycleOwner, mobileLinkObserver)
                }

                "com.valdetra.fourcamera2" -> {
                    appModel.is360Active().observe(viewLifecycleOwner, c360Runner)
                }

                "com.valdetra.doublecamera" -> {
                    appModel.isDvrActive().observe(viewLifecycleOwner, dvrRunner)
                }

                "com.valdetra.bt" -> {
                    // Bluetooth is bound through deviceHandle, which in turn picks the name
                    // observer or the device-list observer.
                    bluetoothModel.isMultiDevice().observe(viewLifecycleOwner, deviceHandle)
                }
            }
        }
    }
    /**
     * The full tile set in display order. It is never changed; onChanged filters a copy of it, so
     * the same Func instances keep their messages across app-list updates.
     */
    private val mFuncs by lazy {
        mutableListOf(
            Func(
                "com.valdetra.bt",
                iconRes = R.drawable.icon_style_bt,
                name = "icon_style_bt",
                action = Consumer<Context> {
                    LauncherUtils.launchApp(requireContext(), "com.valdetra.bt")
                })

            , Func(
                "com.valdetra.carlink",
                iconRes = R.drawable.icon_style_carlink,
                name = "icon_style_carlink",
                action = Consumer {
                    LauncherUtils.launchApp(requireContext(), "com.valdetra.carlink")
                }
            ), Func(
                "com.valdetra.doublecamera",
                iconRes = R.drawable.icon_style_double_record,
                name = "icon_style_double_record",
                action = Consumer {
                    LauncherUtils.launchApp(requireContext(), "com.valdetra.doublecamera")
                })

            , Func(
                "com.valdetra.fourcamera2",
                iconRes = R.drawable.style_host_360,
                name = "style_host_360",
                action = Consumer {
                    LauncherUtils.launchApp(requireContext(), "com.valdetra.fourcamera2")
                }
            )
        )
    }
    /**
     * Only one Bluetooth observer writes to the row at a time: true switches to the device list,
     * and false switches to the single connected name.
     */
    private val deviceHandle = Observer<Boolean> {
        if (it) {
            bluetoothModel.getConnectedDevName().removeObservers(viewLifecycleOwner)
            bluetoothModel.getMDevices().observe(viewLifecycleOwner, multiBluetoothDeviceRunner)
        } else {
            bluetoothModel.getMDevices().removeObservers(viewLifecycleOwner)
            bluetoothModel.getConnectedDevName().observe(viewLifecycleOwner, bluetoothRunner)
        }
    }

    //多个蓝牙设备
    private val multiBluetoothDeviceRunner = object : Observer<List<SlaveDevice>> {

        var lastName: String? = null

        // Builds one line per connected device as a green number followed by the name in
        // text_color_02. For example, devices with index "0" and "1" produce the lines "1 name"
        // and "2 name".
        override fun onChanged(list: List<SlaveDevice>) {
            Log.e("Bt", " list size: ${list.size}")
            if ((funcItemAdapter.getMFuncs()?.size
                    ?: 0) <= bluetoothIndex
            ) return

            val spanName = SpannableStringBuilder()
            // Keeps devices whose HFP state is above 1 and that have a name, ordered by their
            // index parsed as a decimal number.
            val nameList = list.filter {
                it.getHfpState() > 1 && !it.getName().isNullOrEmpty()
            }.sortedBy {
                it.getIndex().toInt(10)
            }

            var textSize = resources.getDimensionPixelSize(R.dimen.style_host_widget_msg_textsize)
            // Two or more lines shrink the text to three quarters using integer maths; for
            // example, 24 px becomes 18 px and 22 px becomes 16 px.
            if (nameList.size >= 2) {
                textSize = 3 * textSize / 4
            }
            nameList.forEach {
                if (it.getName().isNullOrEmpty()) {
                    return@forEach
                }

                if (spanName.isNotEmpty()) {
                    spanName.append("\n")
                }
                // start is taken after the newline is appended, so the newline lies outside this
                // line's spans.
                var start = 0
                if (spanName.isNotEmpty()) {
                    start = spanName.length
                }

                spanName.append("${it.getIndex().toInt(10) + 1}" + " ")
                spanName.setSpan(
                    AbsoluteSizeSpan(textSize),
                    start,
                    spanName.length,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
                spanName.setSpan(
                    ForegroundColorSpan(Color.GREEN),
                    start,
                    spanName.length,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )

                start = spanName.length
                spanName.append(it.getName())
                spanName.setSpan(
                    ForegroundColorSpan(resources.getColor(R.color.text_color_02, null)),
                    start,
                    spanName.length,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
                spanName.setSpan(
                    AbsoluteSizeSpan(textSize),
                    start,
                    spanName.length,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }
            Log.e("Bt", " list size: ${list.size} $spanName")
            // No qualifying device leaves the builder empty, so the row falls back to the
            // disconnected text.
            if (spanName.isEmpty()) {
                spanName.append(getString(R.string.device_disconnected))
            }
            val result = spanName.toString()
            // Compares only the plain text, so an unchanged device list skips setting the span and
            // rebinding the row.
            if (lastName != result) {
                funcItemAdapter.getMFuncs()?.get(bluetoothIndex)?.apply {
                    setMsgSpan(spanName)
                }
                funcItemAdapter.notifyItemChanged(bluetoothIndex)
                lastName = result
            }
        }
    }

    //蓝牙
    private val bluetoothRunner = Observer<String> { t ->
        if ((funcItemAdapter.getMFuncs()?.size ?: 0) <= bluetoothIndex) return@Observer
        // An empty or null name shows the disconnected text instead.
        funcItemAdapter.getMFuncs()?.get(bluetoothIndex)?.apply {
            setMsg(if (t.isNullOrEmpty()) getString(R.string.device_disconnected) else t)
        }
        funcItemAdapter.notifyItemChanged(bluetoothIndex)
    }

    //手机互联
    private val mobileLinkObserver = object : Observer<Int> {
        // Holds the last applied value; an incoming value equal to it is ignored.
        var state: Int = Utils.make16Int(-1, 3)

        override fun onChanged(t: Int?) {
            if (t == null) {
                return
            }
            if (state == t) {
                return
            }
            // This check runs before state is stored, so a value rejected because the row is
            // missing is applied when it arrives again.
            if ((funcItemAdapter.getMFuncs()?.size
                    ?: 0) <= carlinkIndex
            ) return
            state = t

            funcItemAdapter.getMFuncs()?.get(carlinkIndex)?.apply {
                setMsg(
                    getString(
                        if (Utils.byteIndex(
                                state,
                                0
                            ) == 5
                        ) R.string.device_connected else R.string.device_disconnected
                    )
                )
            }
            funcItemAdapter.notifyItemChanged(carlinkIndex)
        }
    }

    //双录
    private val dvrRunner = Observer<Boolean> {
        // Finds the row by package rather than by a stored index, because the position shifts with
        // which apps are installed. A null value shows disconnected.
        ArrayList(funcItemAdapter.getMFuncs()).forEachIndexed { index, func ->
            if (func.getPkg() == "com.valdetra.doublecamera") {
                funcItemAdapter.getMFuncs()?.get(index)?.apply {
                    setMsg(
                        getString(
                            if (it == true) R.string.device_connected else R.string.device_disconnected
                        )
                    )
                }
                funcItemAdapter.notifyItemChanged(index)
            }
        }
    }

    //360影像
    private val c360Runner = Observer<Boolean> {
        // Uses the same package lookup as dvrRunner, here for the 360 camera tile.
        ArrayList(funcItemAdapter.getMFuncs()).forEachIndexed { index, func ->
            if (func.getPkg() == "com.valdetra.fourcamera2") {
                funcItemAdapter.getMFuncs()?.get(index)?.apply {
                    setMsg(
                        getString(
                            if (it == true) R.string.device_connected else R.string.device_disconnected
                        )
                    )
                }
                funcItemAdapter.notifyItemChanged(index)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recentMsgView = view.findViewById(R.id.recent_msg)
        recentMsgView?.layoutManager = JLinearLayoutManager(requireContext())
        recentMsgView?.adapter = funcItemAdapter
        recentMsgView?.apply {
            val decoration = DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL)
            // If the skin has no such drawable, the decoration keeps its default divider.
            val divider: Drawable? = mSkinCore.getSkinDelegate().getDrawable(
                "style_device_line",
                "drawable"
            )
            if (divider != null) {
                decoration.setDrawable(divider)
            }
            addItemDecoration(decoration)
        }

        // Paired with the unregister in onDestroyView. The first callback fills the list and binds
        // observers.
        LauncherApplication.getMe().mLauncherModel
            .registerOnAppsChangedListenerForAllApps(this)
    }


    /**
     * Unregistering stops app-list changes from reaching this fragment after its view is destroyed.
     */
    override fun onDestroyView() {
        // Unregistering comes before super so that no app-list callback reaches a fragment whose
        // view is already torn down.
        LauncherApplication.getMe().mLauncherModel
            .unregisterOnAppsChangedListenerForAllApps(this)
        super.onDestroyView()
    }

    override fun onChanged(apps: List<AppMetaData>) {
        // Removes each tile with no installed app of the same package, keeping order. For example,
        // without the dual-recording app the list becomes Bluetooth, phone link, 360 camera.
        val newFuncs = ArrayList(mFuncs)

        mFuncs.forEach {
            val result =
                apps.filter { app -> app.getComponentName().packageName == it.getPkg() }

            if (result.size <= 0) {
                newFuncs.remove(it)
            }
        }
        // Diffs the adapter's current list against the filtered one and dispatches the row inserts
        // and removals before the adapter takes the new list.
        val diff = DiffUtil.calculateDiff(
            FuncDiffAdapter(
                funcItemAdapter.getMFuncs(),
                newFuncs
            ), true
        )
        diff.dispatchUpdatesTo(funcItemAdapter)

        funcItemAdapter.setMFuncs(newFuncs.toMutableList())
        // Filtering shifts rows up, so the phone-link row is found in the new list.
        carlinkIndex = newFuncs.indexOfFirst { it.getPkg() == "com.valdetra.carlink" }

        // Runs last, so observers bind against the new list and the updated carlinkIndex.
        fixRunner.run()
    }
}
