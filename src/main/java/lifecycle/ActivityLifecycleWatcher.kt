/*
 * Each callback is a null-safe pass-through to SkinCore, so callbacks that arrive while
 * SkinCore.instance() is null are dropped, not queued. Saving instance state is ignored.
 */
package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import qin.skin.SkinCore

/**
 * Drives SkinCore from the activities' lifecycle: an activity's inflater gets the skin factory
 * when it is created, and the tracked activity follows start, resume, stop and destroy.
 */
class ActivityLifecycleWatcher : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The platform calls this from the activity's super.onCreate, so the factory is in place
        // before any layout set up after that call is inflated.
        SkinCore.instance()?.register(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        SkinCore.instance()?.onStartedActivity(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        SkinCore.instance()?.onResumeActivity(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        SkinCore.instance()?.onPauseActivity(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        SkinCore.instance()?.onActivityStopped(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        SkinCore.instance()?.onActivityDestroyed(activity)
    }
}
