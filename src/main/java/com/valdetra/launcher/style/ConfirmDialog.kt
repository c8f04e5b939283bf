/*
 * Shows a small yes/no dialog with an optional message resource and reports the answer through
 * confirmCallback. Each button passes its choice and then closes the dialog.
 */
package com.valdetra.launcher.style

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.valdetra.launcher.R

class ConfirmDialog(val msgResId: Int? = null, val confirmCallback: ((ok:Boolean) -> Unit)? = null) : DialogFragment(R.layout.style_confirm_dialog) {

    override fun onStart() {
        dialog?.let { dialog ->
            val window = dialog.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setDimAmount(0.2f)

            val dm = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(dm)
            dialog.window!!.attributes = dialog.window!!.attributes
            // The window is 40% of the screen wide and 25% high. On a 1920x1080 screen that gives
            // 768 by 270 pixels.
            dialog.window!!.setLayout((dm.widthPixels * 0.4).toInt(), (dm.heightPixels * 0.25).toInt())
        }
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a resource id, the text from the layout stays.
        msgResId?.let {
            view.findViewById<TextView>(R.id.confirm_msg_tv).setText(it)
        }
        view.findViewById<View>(R.id.confirm_cancel_btn).setOnClickListener {
            // The callback runs before dismiss. With no callback, the button only closes the
            // dialog.
            confirmCallback?.invoke(false)
            dismiss()
        }
        view.findViewById<View>(R.id.confirm_ok_btn).setOnClickListener {
            confirmCallback?.invoke(true)
            dismiss()
        }

    }
}
