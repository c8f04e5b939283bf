/*
 * Hosts a TaskView that shows an app's task on its own display and keeps a chosen default app
 * running there. The default package and activity for each window index are stored in the
 * "AppCard" preferences, and the package falls back to a system property. replaceForWindow and
 * setAppForWindow write these values, and defLaunchApp and defClazz read them. The TaskView
 * callback, onDisplayState and onResume start the default app and arm keepAlive. Once armed,
 * keepAlive reruns every 3000 ms until the display state changes or a destroy stops it, and it
 * relaunches the default app when another package holds the newest task on that display. A face
 * mask view covers the window while the display is off.
 */
package com.valdetra.embed

import android.app.ActivityManager
import android.app.ActivityTaskManager
import android.app.TaskInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Display
import android.view.View
import android.view.ViewStub
import com.valdetra.launcher.R
import com.valdetra.utils.Utils
import syu.base.BaseFragment
import syu.base.PipWindow
import syu.reflex.ReflexField
import syu.reflex.ReflexMethod

/**
 * index picks the per-window preference keys. A negative value is replaced by the TaskView's own
 * index in onViewCreated.
 */
open class EmbeddedWindow(layoutId: Int = R.layout.embed_layout, private var index: Int = 0) : BaseFragment(layoutId), PipWindow {
    var embeddedTaskView: TaskView? = null
    private var overlayStub: ViewStub? = null
    private var faceMask: View? = null
    private var launchApp: String? = null
    private var initialized = false
    private var displayState = false
    /**
     * elapsedRealtime when the default app last started an activity on the default display while
     * the display was on. A value of 0 means there is none.
     */
    private var lastActivityTime = 0L
    /**
     * Period in ms between keepAlive runs, and the wait before the first run after arming.
     */
    val delay = 3000L
    /**
     * 0 means there is no overlay layout, so closeAvailableApps and expandAvailableApps return at
     * once. A subclass can return a layout id to inflate into the overlay stub.
     */
    override fun overlayWindow(): Int = 0
    override fun replaceForWindow(pkg: String, clazz: String) {
        // Same package and same stored class is a no-op. A change to either one stores the new
        // values and relaunches.
        if (!Utils.equals(pkg, defLaunchApp()) || clazz != defClazz()) {
            // Stop the keep-alive check so it cannot relaunch the old default app while the new
            // one is being stored. It is posted again below while the display is on.
            mHandler.removeCallbacks(keepAlive)
            setAppForWindow(pkg)
            // With an empty class, the package's launch activity name is stored, or "" if the
            // package has no launch intent.
            val cls = clazz.ifEmpty { requireContext().packageManager.getLaunchIntentForPackage(pkg)?.component?.className ?: "" }
            // Key suffix: index 0 uses the plain key, and index 2 gives "embedded_class2". Every
            // key in this class is built the same way.
            sharedPreferences.edit().putString(/* key = */ "embedded_class" + if (index == 0) "" else index.toString(), /* value = */ cls).apply()
            // When both values are empty the window is cleared by hiding the task view, and
            // nothing is launched.
            if (pkg.isEmpty() && clazz.isEmpty()) {
                embeddedTaskView?.visibility = View.GONE
            } else {
                startAppInWindow(pkg, clazz)
            }
            // Turning the display on arms it otherwise.
            if (displayState) mHandler.postDelayed(keepAlive, delay)
        }
    }

    override fun setAppForWindow(pkg: String?) {
        // This compares against the in-memory launchApp, which starts as null, so the first
        // non-null package passed in is written.
        if (!Utils.equals(pkg, launchApp)) {
            launchApp = pkg
            sharedPreferences.edit().putString(/* key = */ "embedded_app" + if (index == 0) "" else index.toString(), /* value = */ pkg).apply()
        }
    }

    override fun setAvailableApps(apps: List<String>?) {}

    override fun removeTask() {}

    override fun startAppInWindow(pkg: String, clazz: String) {
        // Nothing starts for an empty package or for one without a launch intent. An empty class
        // falls back to that launch activity.
        if (pkg.isNotEmpty()) {
            if (context?.packageManager?.getLaunchIntentForPackage(pkg) != null) {
                val cls = clazz.ifEmpty { requireContext().packageManager.getLaunchIntentForPackage(pkg)?.component?.className ?: "" }
                val intent = Intent()
                intent.component = ComponentName(pkg, cls)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                TaskView.startActivity(intent, index)
            }
        }
    }

    override fun interceptTouch(intercept: Boolean) {
        // The value is forwarded only on a change, which keeps isHandleTouch and the view in step.
        if (isHandleTouch != intercept) {
            isHandleTouch = intercept
            embeddedTaskView?.setHandleTouch(intercept)
        }
    }

    override fun closeAvailableApps() {
        if (overlayWindow() <= 0) return
        overlayStub?.visibility = View.GONE
    }

    override fun expandAvailableApps() {
        if (overlayWindow() <= 0) return
        overlayStub?.visibility = View.VISIBLE
    }

    override fun onHideWindow() {
        embeddedTaskView?.visibility = View.INVISIBLE
    }

    override fun onShowWindow() {
        embeddedTaskView?.visibility = View.VISIBLE
    }

    override fun onFocusChanged(hasFocus: Boolean) {}

    override fun onDestroy() {
        // keepAlive is stopped before the view is released, so no queued run relaunches into a
        // released view.
        mHandler.removeCallbacks(keepAlive)
        embeddedTaskView?.release()
        embeddedTaskView = null
        super.onDestroy()
    }

    private val sharedPreferences: SharedPreferences by lazy { requireContext().getSharedPreferences("AppCard", Context.MODE_PRIVATE) }

    open fun defClazz(): String =
        sharedPreferences.getString(/* key = */ "embedded_class" + if (index == 0) "" else index.toString(), "") ?: ""


    /**
     * The value is read on every call, so a write by setAppForWindow is seen at once. With no
     * stored value, the system property for this index is used, then "".
     */
    open fun defLaunchApp(): String =
        sharedPreferences.getString(/* key = */ "embedded_app" + if (index == 0) "" else index.toString(), Utils.getPropForString(/* key = */ "persist.launcher.embedded_pkg" + if (index == 0) "" else index.toString(), "")) ?: ""


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        overlayStub = view.findViewById(R.id.overlay_window)
        val overlayLayout = overlayWindow()
        if (overlayLayout > 0) {
            overlayStub?.setLayoutResource(overlayLayout)
        }
        faceMask = view.findViewById(R.id.face_mask)
        embeddedTaskView = view.findViewById(R.id.embed_task)
        // A non-negative constructor index is pushed to the view. A negative one is replaced by
        // the view's index before any key is built from it.
        if (index >= 0) {
            embeddedTaskView?.setIndex(index)
        } else {
            index = embeddedTaskView?.getIndex() ?: index
        }
        embeddedTaskView?.setHandleTouch(isHandleTouch)
        embeddedTaskView?.addTaskCallback(object : TaskView.TaskViewCallback {
            // The index parameter shadows the field. A start happens only for a non-negative index
            // and a valid display, and it is posted so that it runs after this callback and only
            // if the fragment is resumed by then.
            override fun onInitialized(taskView: TaskView, index: Int, displayId: Int) {
                initialized = true
                targetDisplayId = displayId
                Log.d("Embedded_Task", " onInitialized index : $index displayId : $displayId")
                if (index >= 0 && displayId > Display.INVALID_DISPLAY) {
                    mHandler.post {
                        if (isResumed) {
                            // A null launchApp means nothing has been set in this instance, so the
                            // stored default is loaded. defLaunchApp never returns null, so the
                            // assertion below holds.
                            if (launchApp == null) launchApp = defLaunchApp()
                            startAppInWindow(launchApp!!, defClazz())
                        }
                    }
                }
            }

            private fun hideFaceMask() {
                Log.e("Embedded_Task", " =====>>> face Mask Delay Hided !!")
                faceMask?.visibility = View.GONE
                // Resetting to 0 stops keepAlive from waiting on an older start to the default
                // display.
                lastActivityTime = 0L
            }

            override fun onDisplayState(taskView: TaskView, state: Boolean) {
                Log.d("Embedded_Task", " onDisplayState index : $index  state : $state")
                // Removing first keeps at most one keepAlive queued across repeated reports. After
                // an off report it stays stopped.
                mHandler.removeCallbacks(keepAlive)
                if (state) {
                    if (isResumed) {
                        mHandler.post {
                            // The app starts only when the default app is not already the base of
                            // a task on this display, so a running task is not relaunched.
                            if (!hasRunningTaskOnDisplay()) {
                                if (isResumed) {
                                    if (launchApp == null) launchApp = defLaunchApp()
                                    startAppInWindow(launchApp!!, defClazz())
                                }
                            }
                        }
                        mHandler.postDelayed(keepAlive, delay)
                    }
                }
                displayState = state
                if (!state) {
                    // Display off: the mask shows and fades to full opacity in 150 ms. The null
                    // end action replaces any pending hide left over from an earlier fade-out.
                    faceMask?.visibility = View.VISIBLE
                    faceMask?.animate()
                        ?.alpha(1f)
                        ?.withEndAction(null)
                        ?.setDuration(150)
                        ?.setStartDelay(0)
                        ?.start()
                } else {
                    // Keep the mask longer while the embedded app is still being started
                    val delay = if (hasRunningTaskOnDisplay()) 500L else 1000L
                    Log.e("Embedded_Task", " =====>>> face Mask Delay : $delay")
                    // This local delay shadows the 3000 ms field. The mask waits 500 ms if the
                    // task runs, or 1000 ms if not, then fades over 500 ms, so it is gone after
                    // 1000 or 1500 ms.
                    faceMask?.animate()
                        ?.alpha(0f)
                        ?.withEndAction {
                            hideFaceMask()
                        }
                        ?.setDuration(500)
                        ?.setStartDelay(delay)
                        ?.start()
                }
            }

            override fun onStartActivityToDefaultDisplay(component: ComponentName) {
                // The timestamp makes keepAlive hold off relaunching for 4000 ms after the default
                // app opens an activity on the default display.
                if (displayState && component.packageName == defLaunchApp()) {
                    lastActivityTime = SystemClock.elapsedRealtime()
                }
            }

            override fun onDestroy(taskView: TaskView) {
                mHandler.removeCallbacks(keepAlive)
                // With initialized false, keepAlive keeps rescheduling but no longer relaunches.
                initialized = false
                targetDisplayId = Display.INVALID_DISPLAY
            }
        })
    }

    /**
     * The default is true. It is applied to the view in onViewCreated and changed through
     * interceptTouch.
     */
    var isHandleTouch = true
    override fun onResume() {
        // If the display is off, onDisplayState does the start and the arming once it turns on.
        if (displayState) {
            mHandler.removeCallbacks(keepAlive)
            mHandler.post {
                if (!hasRunningTaskOnDisplay()) {
                    if (isResumed) {
                        if (launchApp == null) launchApp = defLaunchApp()
                        startAppInWindow(launchApp!!, defClazz())
                    }
                }
            }
            mHandler.postDelayed(keepAlive, delay)
        }
        super.onResume()
    }

    private val activityManager by lazy { requireContext().getSystemService(ActivityManager::class.java) }

    private val iActivityManager by lazy { ActivityManager.getService() }

    private val activityTaskManager: Any? by lazy { ActivityTaskManager.getService() }

    // True when the default app is the base activity of a task on the embedded display
    private fun hasRunningTaskOnDisplay(): Boolean {
        synchronized(lock) {
            // At most 30 tasks are scanned, and tasks beyond that are not checked.
            val runningTaskInfo = activityManager.getRunningTasks(30)
            val filtered = ArrayList<TaskInfo>()
            for (task in runningTaskInfo) {

                // displayId is read through ReflexField. A null value counts as not on this
                // display.
                if (ReflexField<Int>(TaskInfo::class.java, "displayId").getFieldValue(task)?.let {
                        targetDisplayId == it
                    } == true && task.baseActivity?.packageName == defLaunchApp()
                ) {
                    filtered.add(task)
                }
            }
            return filtered.isNotEmpty()
        }
    }

    private val moveTaskToDisplay by lazy {
        Log.d("Embedded_Task", " find moveTaskToDisplay method activityTaskManager : $activityTaskManager")
        ReflexMethod("moveTaskToDisplay").target(activityTaskManager).setupClass("android.app.IActivityTaskManager")
            .paramClasses(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
    }
    private val moveRootTaskToDisplay by lazy {
        Log.d("Embedded_Task", " find moveRootTaskToDisplay method activityTaskManager : $activityTaskManager")
        ReflexMethod("moveRootTaskToDisplay").target(activityTaskManager).setupClass("android.app.IActivityTaskManager")
            .paramClasses(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
    }
    /**
     * This is set by onInitialized and reset to INVALID_DISPLAY when the TaskView is destroyed.
     */
    private var targetDisplayId = Display.INVALID_DISPLAY
    /**
     * Grace period after lastActivityTime during which keepAlive only reschedules.
     */
    private val keepAliveInterval = 4000L
    private val mHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * hasRunningTaskOnDisplay and keepAlive share this lock for their task scans.
     */
    private val lock = Any()

    // Periodically relaunches the default app when another task has taken over the embedded display
    private val keepAlive = object : Runnable {
        override fun run() {
            synchronized(lock) {
                // Example: with lastActivityTime at 100000 and now 102500, the gap of 2500 is
                // under 4000, so the check reruns at 105500, when the gap is 5500 and the scan
                // proceeds. A value of 0 compares against the time since boot.
                if (SystemClock.elapsedRealtime() - lastActivityTime < keepAliveInterval) {
                    mHandler.removeCallbacks(this)
                    mHandler.postDelayed(this, delay)
                    return
                }
                val runningTaskInfo = activityManager.getRunningTasks(30)
                // An empty task list is treated as nothing to check, and a retry is scheduled
                // after 3000 ms.
                if (runningTaskInfo.isEmpty()) {
                    mHandler.removeCallbacks(this)
                    mHandler.postDelayed(this, delay)
                    return
                }
                val filtered = ArrayList<ActivityManager.RunningTaskInfo>()
                // Unlike hasRunningTaskOnDisplay, this collects every task on the display,
                // whatever its package.
                for (task in runningTaskInfo) {

                    if (ReflexField<Int>(TaskInfo::class.java, "displayId").getFieldValue(task)?.let {
                            targetDisplayId == it
                        } == true) {
                        filtered.add(task)
                    }
                }
                // getRunningTasks lists the most recent task first, so this is the newest task on
                // the display. No match gives null, which never equals the non-null default and so
                // leads to a relaunch.
                val pkg = if (filtered.isNotEmpty()) {
                    filtered[0].baseActivity?.packageName
                } else {
                    null
                }
                if (pkg != defLaunchApp()) {
                    // The app is relaunched only while the TaskView is initialized and the
                    // fragment is resumed. Otherwise keepAlive just reschedules.
                    if (initialized && isResumed) {
                        Log.d("Embedded_Task", " keepAlive isInitialized = $initialized ==>> fix Task = ${defLaunchApp()} ")
                        if (isResumed) {
                            if (launchApp == null) launchApp = defLaunchApp()
                            startAppInWindow(launchApp!!, defClazz())
                        }
                    }
                }
                // The removal before posting keeps exactly one keepAlive queued.
                mHandler.removeCallbacks(this)
                mHandler.postDelayed(this, delay)
            }
        }
    }

}
