/*
 * Routes JSON messages to receivers registered per BridgeWebView. Messages are parsed into Info
 * and delivered on the main dispatcher. A single shared instance keeps the receiver lists, and the
 * receivers map is only touched inside a lock on itself.
 */
package com.valdetra.hmi

import android.util.Log
import com.google.gson.Gson
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Usage:
 *
 * // receive message
 * InfoManager.manager.registerJsInfoReceiver(view, receiver = object: JsInfoReceiver {
 *      override fun onReceive(info: Info) {
 *
 *      }
 * })
 *
 * // dispatch a message to the receivers of the view
 * InfoManager.manager.pushMessage(view, "message data")
 *
 */
class InfoManager {

    private val gson: Gson by lazy { Gson() }

    /**
     * The lists keep registration order and never hold the same receiver twice.
     */
    private val receivers = mutableMapOf<BridgeWebView, LinkedList<JsInfoReceiver>>()

    /**
     * Returns null instead of throwing when Gson cannot serialize the event.
     */
    fun packEvent(event: IEvent): String? {
        return try {
            gson.toJson(event)
        } catch (e: Exception) {
            Log.e("Adas", "=====>>> $event")
            null
        }
    }

    fun packMessage(event: String? = null, value: String? = null, ints: IntArray? = null, flts: DoubleArray? = null, strs: Array<String>? = null): String = gson.toJson(
        Info(event = event, value = value, ints = ints, flts = flts, strs = strs)
    )

    fun pushMessage(view: BridgeWebView, msg: String) {
        Log.e("Hmi", "====>> pushMessage $msg")
        // Parsing runs on the caller's thread, so malformed JSON throws here before anything is
        // dispatched.
        val info = gson.fromJson(msg, Info::class.java)
        CoroutineScope(Dispatchers.Main).launch {
            // A copy is taken under the lock, so callbacks run unlocked and may register or
            // unregister receivers without disturbing the iteration.
            synchronized(receivers) { receivers[view]?.toList() }?.forEach { it.onReceive(info) }
        }
    }

    /**
     * Drops every receiver of the view at once.
     */
    fun clean(view: BridgeWebView) {
        synchronized(receivers) {
            receivers.remove(view)
        }
    }

    fun registerJsInfoReceiver(view: BridgeWebView, receiver: JsInfoReceiver) {
        synchronized(receivers) {
            if (!receivers.containsKey(view)) receivers[view] = LinkedList()
            receivers[view]?.apply {
                if (!contains(receiver)) add(receiver)
            }
        }
    }

    fun unregisterJsInfoReceiver(view: BridgeWebView, receiver: JsInfoReceiver) {
        synchronized(receivers) {
            receivers[view]?.apply {
                if (contains(receiver)) remove(receiver)
            }
        }
    }

    /**
     * Receive message from js.
     */
    interface JsInfoReceiver {
        fun onReceive(info: Info)
    }

    companion object {

        /**
         * Shared instance used by all callers.
         */
        val manager = InfoManager()
    }

}
