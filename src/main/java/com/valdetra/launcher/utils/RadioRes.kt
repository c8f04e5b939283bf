package com.valdetra.launcher.utils

import android.content.Context
import android.os.Handler

/**
 * The station icons of the radio and the online radio, made on the application's work thread.
 */
class RadioRes private constructor(val mContext: Context, private val mHandler: Handler) {

    companion object {
        private var sInstance: RadioRes? = null

        fun initialize(context: Context, handler: Handler) {
            sInstance = RadioRes(context, handler)
        }

        fun require(): RadioRes = sInstance ?: throw IllegalStateException("RadioRes has not been initialized")
    }
}
