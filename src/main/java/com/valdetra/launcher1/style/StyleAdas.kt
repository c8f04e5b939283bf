/*
 * Hosts an ADAS view inside a web page and keeps it fed with vehicle data. The page loads from
 * assets, and a worker-thread runnable polls it with "request_state" until onEngineStart marks it
 * ready, or forces that after 20 polls. Once ready, addObservers subscribes the view-model
 * LiveData and a trip listener, and each observer forwards updates to the script as messages or
 * events. Lane lines are smoothed per position, and detected targets are matched against a
 * short-lived cache before sending. onPause removes the subscriptions, and onResume adds them
 * again if the page is already ready.
 */
package com.valdetra.launcher1.style

import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.SparseArray
import android.view.View
import androidx.lifecycle.Observer
import com.valdetra.hmi.BaseHmiWindow
import com.valdetra.hmi.InfoManager
import com.valdetra.hmi.Signaler
import com.valdetra.hmi.TurnState
import com.valdetra.hmi.adas.HmiLaneLine
import com.valdetra.hmi.adas.VisibleTarget
import com.valdetra.hmi.adas.WarningState
import com.valdetra.launcher1.AppViewModel
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.adas.AdasModel
import com.valdetra.manger.module.adas.LaneLine
import com.valdetra.manger.module.adas.Result
import com.valdetra.manger.module.adas.Target
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.vehicle.Gear
import com.valdetra.manger.module.vehicle.VehicleModel
import kotlin.math.pow
import kotlin.math.sqrt

class StyleAdas : BaseHmiWindow() {
    val TAG: String = "Hmi"
    private val appModel: AppViewModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(AppViewModel::class.java)
    }
    private val adasModel: AdasModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(AdasModel::class.java)
    }
    private val mainModel: MainModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(MainModel::class.java)
    }
    private val vehicleModel: VehicleModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(VehicleModel::class.java)
    }
    private val infoManager: InfoManager by lazy { InfoManager.getManager() }

    /**
     * The handler thread starts on first use; the polling runnable and the delayed warning sends
     * run on it rather than on the main thread.
     */
    private val mHandler: Handler by lazy {
        val workThread = HandlerThread("adas_work")
        workThread.start()
        Handler(workThread.looper)
    }
    /**
     * Counts polls sent so far; at 500 ms spacing, 20 polls is about 10 seconds before a forced
     * start.
     */
    private var requestCnt = 0
    private var isReady = false

    private val request = object : Runnable {
        override fun run() {
            Log.e(TAG, "request_state  isReady: $isReady  requestCnt: $requestCnt")
            // Drops any queued copy so that onResume posting again cannot leave two polling loops.
            mHandler.removeCallbacks(this)
            if (isResumed() && requestCnt >= 20 && !isReady) {
                // The forced start is posted to the UI thread because addObservers observes
                // LiveData, which must happen there.
                requireActivity().runOnUiThread {
                    Log.e(TAG, "Adas >>>>>> force onEngineStart mWebView :$mWebView  this: $this")
                    onEngineStart()
                }
            }
            // The forced start runs asynchronously, so isReady can still be false here and one
            // more poll gets queued; that next run returns because isReady is then true.
            if (isReady) return
            requestCnt++
            mWebView?.sendMessage2JsScript("request_state")
            mHandler.postDelayed(this, 500)
        }
    }

    // 车辆档位
    private val gearChanged = object : Observer<Gear> {
        // Starts at P, so an initial P is not sent; because this object outlives pauses, a value
        // redelivered after resume is sent only if it changed.
        var mGear = Gear.P
        override fun onChanged(gear: Gear) {
            if (mGear != gear) {
                mGear = gear
                mWebView?.sendMessage2JsScript("vehicle_gear", mGear.getGearTitle())
            }
        }
    }

    /**
     * Per-position smoothing state: holders for line type and color, plus the last c0 seen, which
     * is compared against to detect jumps.
     */
    inner class Lane(
        val index: Int,
        var line: Signaler<Int>?,
        var color: Signaler<String>?,
        var x: Float
    )

    // 计算车道线是否抖动
    private val laneLineMsg = object : Observer<LaneLine?> {
        /**
         * All four lane LiveData share this observer, so the state is keyed by laneLine.position
         * rather than by source.
         */
        val mLanes = SparseArray<Lane>()
        override fun onChanged(laneLine: LaneLine?) {
            if (laneLine == null) return
            // A fresh Lane is built on every call but kept only for an unseen position; x starts
            // at Float.MIN_VALUE, so the first diff is about |c0|.
            var lane = Lane(laneLine.position, Signaler(0, 10), Signaler(laneLine.color, 6), Float.MIN_VALUE)
            if (mLanes.indexOfKey(laneLine.position) < 0) {
                mLanes.put(laneLine.position, lane)
            } else {
                lane = mLanes.get(laneLine.position)
            }

            val x = laneLine.c0
            val lastX = lane.x
            val diff = Math.abs(x - lastX)
            // A jump larger than 1.7 counts as a new line, so the holders are reset instead of
            // updated; for example, lastX 0.2 and x 2.0 give a diff of 1.8, which resets.
            if (diff > 1.7f) {
                lane.line?.reset(laneLine.line, 10)
                // Data whose time is more than 3000 ms older than elapsedRealtime has its color
                // reset to fixColor(0) in either branch.
                if(SystemClock.elapsedRealtime() - laneLine.time > 3000) {
                    lane.color?.reset(LaneLine.fixColor(0), 6)
                } else {
                    lane.color?.reset(laneLine.color, 6)
                }
            } else {
                lane.line?.update(laneLine.line)
                if(SystemClock.elapsedRealtime() - laneLine.time > 3000) {
                    lane.color?.reset(LaneLine.fixColor(0), 6)
                } else {
                    lane.color?.update(laneLine.color)
                }
            }

            lane.x = laneLine.c0
            mWebView?.let {
                val msg = HmiLaneLine(laneLine)
                // Both holders are created non-null in this observer, so these !! hold for lanes
                // built here.
                msg.line = lane.line!!.current()
                msg.color = lane.color!!.current()
                it.sendEvent2JsScript(msg)
            }
            Log.e("Hmi", laneLine.toString())
        }
    }

    // 车辆颜色
    private val vehicleColor = Observer<Int?> {
        if (it == null) {
            return@Observer
        }
        fixColor(it)

    }

    // adas检测结果
    private val adasResult = object : Observer<Result?> {
        // The target cache and the last warning values persist across calls; the -1 starting
        // values make the first result with different values send a WarningState.
        var targets: List<Target> = ArrayList()

        var fcw = -1
        var fdw = -1
        var ldw = -1

        var targetId = -1

        override fun onChanged(result: Result?) {
            if (result == null) {
                return
            }
            val currentTime = SystemClock.elapsedRealtime()
            // A cached entry stays while now minus lifetime is under 1000 ms; a new target stored
            // at 5000 gets lifetime 6000, so it stays until now reaches 7000.
            val cacheTargets = ArrayList(targets.filter {
                currentTime - it.lifetime < 1_000L
            })

            for (t in result.mTargets) {
                val left = t.drawX
                val top = t.drawY
                val right = left + t.drawW
                val bottom = top + t.drawH
                val targetRect = RectF(left, top, right, bottom)
                // The first match is by id, and each cached entry with that id is set up from the
                // new target and re-sent.
                val find = cacheTargets.filter { it.id == t.id }
                var update = false
                find.forEach {
                    it.setup(t)
                    mWebView?.sendEvent2JsScript(VisibleTarget(it))
                    update = true
                }
                if (!update) {
                    // The fallback match needs the same type, overlapping draw rectangles and an
                    // offset distance under 1.8; offset differences of 1.0 and 1.2 give
                    // sqrt(2.44), about 1.56, which matches.
                    val drawn = cacheTargets.filter {
                        val intersects = targetRect.intersects(it.drawX, it.drawY, it.drawX + it.drawW, it.drawY + it.drawH)

                        val diffX = t.offsetX - it.offsetX

                        val diffY = t.offsetY - it.offsetY
                        val distance = sqrt(diffX.toDouble().pow(2.0) + diffY.toDouble().pow(2.0))

                        it.type == t.type && intersects && distance < 1.8f
                    }
                    drawn.forEach {
                        it.setup(t)
                        mWebView?.sendEvent2JsScript(VisibleTarget(it))
                        update = true
                    }
                }

                // Only targets matched by neither rule are added to the cache and sent as new.
                if (update) continue
                t.lifetime = currentTime + 1000L
                cacheTargets.add(t)
                mWebView?.sendEvent2JsScript(VisibleTarget(t))
            }
            // Cached targets missing from this result are kept until they age out under the filter
            // above.
            targets = cacheTargets

            val fcwDiff = fcw != result.fcw
            val fdwDiff = fdw != result.fdw
            val ldwDiff = ldw != result.ldw
            val targetIdDiff = targetId != result.targetId

            // The WarningState is sent only when one of the four values changes, not on every
            // result.
            if (fcwDiff || fdwDiff || ldwDiff || targetIdDiff) {
                fcw = result.fcw
                fdw = result.fdw
                ldw = result.ldw
                targetId = result.targetId
                val position = result.position
                val state = WarningState(position, targetId, fcw, fdw, ldw)
                // The state is built now but sent 100 ms later on the worker thread.
                mHandler.postDelayed({
                    mWebView?.sendEvent2JsScript(state)
                }, 100)
            }
        }
    }

    private val mListener = object : TripManager.SimpleTripListener() {
        var sUnit = ""

        override fun onSpeedChanged(speed: Int) {
            mWebView?.sendMessage2JsScript("vehicle_speed", speed.toString())
        }

        override fun onUnitChanged(unit: Int) {
            // A unit of 1 selects mi/h; any other value selects km/h.
            sUnit = if (unit == 1) {
                resources.getString(R.string.speed_unit_mi_h)
            } else {
                resources.getString(R.string.speed_unit_km_h)
            }
            mWebView?.sendMessage2JsScript("vehicle_speed_unit", sUnit)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.e(TAG, "------------>>> onViewCreated mWebView: $mWebView  this: $this")
        mWebView?.let {
            // The page load is deferred 150 ms through the view's message queue.
            view.postDelayed( {
                it.loadData("file:///android_asset/adas/index.html")
            }, 150)
        }
    }

    override fun onResume() {
        Log.e(TAG, "Adas------------>>> onResume mWebView :$mWebView isReady: $isReady this: $this")
        mWebView?.let {
            infoManager.registerJsInfoReceiver(it, this)
            it.resumeTimers()
        }

        // Once ready, resuming re-subscribes directly; otherwise polling starts and onEngineStart
        // subscribes later.
        if (isReady) {
            addObservers()
        } else {
            mHandler.post(request)
        }

        super.onResume()
    }

    /**
     * This undoes onResume and addObservers; removeObservers with viewLifecycleOwner also drops
     * the door and turn lambdas, which are created anew on each addObservers.
     */
    override fun onPause() {
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        mWebView?.let {
            infoManager.unregisterJsInfoReceiver(it, this)
            it.pauseTimers()
        }
        mHandler.removeCallbacks(request)
        Log.e(TAG, "Adas------------>>> onPause mWebView :$mWebView isReady: $isReady this: $this")
        appModel.mVehicleColor.removeObservers(viewLifecycleOwner)
        vehicleModel.mGear.removeObservers(viewLifecycleOwner)
        adasModel.mFResult.removeObservers(viewLifecycleOwner)
        adasModel.mLLine.removeObservers(viewLifecycleOwner)
        adasModel.mLSecLine.removeObservers(viewLifecycleOwner)
        adasModel.mRLine.removeObservers(viewLifecycleOwner)
        adasModel.mRSecLine.removeObservers(viewLifecycleOwner)
        mainModel.isDoorFlOpened.removeObservers(viewLifecycleOwner)
        mainModel.isDoorFrOpened.removeObservers(viewLifecycleOwner)
        mainModel.isDoorRlOpened.removeObservers(viewLifecycleOwner)
        mainModel.isDoorRrOpened.removeObservers(viewLifecycleOwner)
        mainModel.isTurnLeft.removeObservers(viewLifecycleOwner)
        mainModel.isTurnRight.removeObservers(viewLifecycleOwner)
        super.onPause()
    }

    override fun onDestroy() {
        mWebView?.let {
            infoManager.unregisterJsInfoReceiver(it, this)
        }
        super.onDestroy()
    }

    override fun onEngineLoad() {
        super.onEngineLoad()
    }

    /**
     * Reached from the page engine, or forced by the request runnable after 20 unanswered polls.
     */
    override fun onEngineStart() {
        Log.e(TAG, "Adas------------>>> onEngineStart mWebView :$mWebView  this: $this")
        isReady = true
        this.addObservers()
    }

    /**
     * Re-adding the same observer object with the same owner is accepted by LiveData, so repeated
     * calls do not duplicate vehicleColor, gearChanged, adasResult or laneLineMsg.
     */
    fun addObservers() {
        appModel.mVehicleColor.observe(viewLifecycleOwner, vehicleColor)
        vehicleModel.mGear.observe(viewLifecycleOwner, gearChanged)

        adasModel.mFResult.observe(viewLifecycleOwner, adasResult)
        adasModel.mLLine.observe(viewLifecycleOwner, laneLineMsg)
        adasModel.mLSecLine.observe(viewLifecycleOwner, laneLineMsg)
        adasModel.mRLine.observe(viewLifecycleOwner, laneLineMsg)
        adasModel.mRSecLine.observe(viewLifecycleOwner, laneLineMsg)

        mainModel.isDoorFlOpened.observe(viewLifecycleOwner) {
            mWebView?.sendMessage2JsScript("vehicle_door", if (it) "open_fl" else "close_fl")
        }
        mainModel.isDoorRlOpened.observe(viewLifecycleOwner) {
            mWebView?.sendMessage2JsScript("vehicle_door", if (it) "open_rl" else "close_rl")
        }
        mainModel.isDoorFrOpened.observe(viewLifecycleOwner) {
            mWebView?.sendMessage2JsScript("vehicle_door", if (it) "open_fr" else "close_fr")
        }
        mainModel.isDoorRrOpened.observe(viewLifecycleOwner) {
            mWebView?.sendMessage2JsScript("vehicle_door", if (it) "open_rr" else "close_rr")
        }

        mainModel.isTurnLeft.observe(viewLifecycleOwner) {
            // The first TurnState argument is 0 for left and 1 for right.
            mWebView?.sendEvent2JsScript(TurnState(0, it))
        }
        mainModel.isTurnRight.observe(viewLifecycleOwner) {
            mWebView?.sendEvent2JsScript(TurnState(1, it))
        }

        LauncherApplication.me.mTripManager.addOnTripListener(mListener)
    }

    /**
     * Reads the current color on the UI thread and re-sends it if one is set.
     */
    override fun syncVehicleColor() {
        activity?.runOnUiThread {
            appModel.mVehicleColor.value?.let {
                fixColor(it)
            }
        }
    }

    /**
     * Converts an ARGB int into a "#RRGGBBAA" string; for example, 0x80FF0000 gives "#FF000080",
     * and masking with 0xff discards the sign bits that shr copies in.
     */
    private fun fixColor(color: Int) {
        val a = color shr 24 and 0xff
        val r = color shr 16 and 0xff
        val g = color shr 8 and 0xff
        val b = color and 0xff
        val rgb = String.format("#%02X%02X%02X%02X", r, g, b, a)
        mWebView?.sendMessage2JsScript("vehicle_color", rgb)
    }
}
