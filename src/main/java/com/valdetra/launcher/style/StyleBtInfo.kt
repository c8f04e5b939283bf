/*
 * A fragment that shows the connected Bluetooth device name and offers two buttons that open dial
 * and contact screens in another package through explicit intents. The device name comes from the
 * connectedDevName value on a BluetoothModel obtained through LauncherApplication, and it is
 * observed for as long as the view lives. Both buttons share this fragment as their click
 * listener, and onClick tells them apart by comparing the clicked view with the stored references.
 */
package com.valdetra.launcher.style

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.manger.module.bt.BluetoothModel
import syu.base.BaseFragment

class StyleBtInfo : BaseFragment(R.layout.auto_style_bt_info), View.OnClickListener {

    private var btnBtCall: ImageView? = null
    private var btnBtContact: ImageView? = null
    private var btDevice: TextView? = null
    /**
     * Created lazily from the provider held by LauncherApplication.me, on first use in
     * onViewCreated.
     */
    val bluetoothModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(BluetoothModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnBtCall = view.findViewById(R.id.btn_bt_call)
        btnBtContact = view.findViewById(R.id.btn_bt_contact)
        btDevice = view.findViewById(R.id.bt_device_name)
        btnBtCall?.setOnClickListener(this)
        btnBtContact?.setOnClickListener(this)

        // The view's lifecycle owner is used, so updates to btDevice are tied to the view's
        // lifetime rather than the fragment's.
        bluetoothModel.connectedDevName.observe(viewLifecycleOwner) {
            btDevice?.text = it
        }
    }

    override fun onClick(v: View?) {
        // A null view is ignored.
        v?:return
        if (v == btnBtCall) {
            // Both intents carry the same action and differ only in the activity class named by
            // the component.
            val intent = Intent("com.valdetra.bt.act")
            intent.component = ComponentName("com.valdetra.bt", "com.valdetra.bt.act.ActBtDial")
            startActivity(intent)
        } else if (v == btnBtContact) {
            val intent = Intent("com.valdetra.bt.act")
            intent.component = ComponentName("com.valdetra.bt", "com.valdetra.bt.act.ActBtContact")
            startActivity(intent)
        }
    }

}
