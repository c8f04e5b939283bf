/*
 * onListenerConnected subscribes to session changes and follows the first active session;
 * onListenerDisconnected unsubscribes and clears. follow swaps the controller callback and
 * publishes app, metadata and play time. The controller callback republishes on each change. While
 * playing, publishPlayTime reschedules mTick, which calls publishPlayTime again. Everything runs
 * on the main handler mH, which LiveData's value setter requires.
 */
package com.valdetra.launcher.media

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import androidx.lifecycle.MutableLiveData

/**
 * Follows the active media session of the other apps. Android lists the sessions only to an
 * enabled notification listener, which is why this is one. What the session shows is published
 * in the companion's LiveData for the media cards.
 */
class MediaManager : NotificationListenerService() {

    class Id3(val title: String, val artist: String)

    /** Milliseconds; invalid when the session tells no length. */
    class PlayTime(val duration: Long, val currentTimeMs: Long) {
        val isValid: Boolean
            get() = duration > 0
    }

    companion object {
        /**
         * These live in the companion, so the values outlive the service and late observers get
         * the latest one.
         */
        val mMediaApp = MutableLiveData<MediaApp>()
        val mId3 = MutableLiveData<Id3>()
        val mIcon = MutableLiveData<Drawable?>()
        val mPlayTime = MutableLiveData<PlayTime>()
    }

    private val mH = Handler(Looper.getMainLooper())
    private var mSessionManager: MediaSessionManager? = null
    private var mController: MediaController? = null

    /**
     * A null or empty list follows null, which clears every published value.
     */
    private val mSessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
        // The list comes ordered by priority: the first session is the active one.
        follow(controllers?.firstOrNull())
    }

    private val mCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            publishMetadata(metadata)
            publishPlayTime()
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            publishPlayTime()
        }

        override fun onSessionDestroyed() {
            follow(null)
        }
    }

    /** While playing, the position moves on without a new state: it is published every second. */
    private val mTick = object : Runnable {
        override fun run() {
            publishPlayTime()
        }
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        val component = ComponentName(this, MediaManager::class.java)
        mSessionManager = getSystemService(MediaSessionManager::class.java)?.also {
            it.addOnActiveSessionsChangedListener(mSessionsListener, component, mH)
            follow(it.getActiveSessions(component).firstOrNull())
        }
    }

    override fun onListenerDisconnected() {
        mSessionManager?.removeOnActiveSessionsChangedListener(mSessionsListener)
        mSessionManager = null
        follow(null)
        super.onListenerDisconnected()
    }

    private fun follow(controller: MediaController?) {
        // The same session again keeps its registration and skips republishing. null always
        // passes, so clearing twice is harmless.
        if (controller != null && controller.sessionToken == mController?.sessionToken) return
        mController?.unregisterCallback(mCallback)
        mController = controller
        controller?.registerCallback(mCallback, mH)
        val pkg = controller?.packageName ?: ""
        mMediaApp.value = if (pkg.isEmpty()) {
            MediaApp("", "", null)
        } else {
            // getApplicationInfo throws for an unknown package. runCatching turns that into null,
            // so the label falls back to the package name and the icon to null.
            val info = runCatching { packageManager.getApplicationInfo(pkg, 0) }.getOrNull()
            MediaApp(
                pkg,
                info?.let { packageManager.getApplicationLabel(it) } ?: pkg,
                info?.let { packageManager.getApplicationIcon(it) }
            )
        }
        publishMetadata(controller?.metadata)
        publishPlayTime()
    }

    private fun publishMetadata(metadata: MediaMetadata?) {
        mId3.value = Id3(
            metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)
                ?: metadata?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE) ?: "",
            metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST) ?: ""
        )
        val art: Bitmap? = metadata?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            ?: metadata?.getBitmap(MediaMetadata.METADATA_KEY_ART)
        // A missing cover publishes null, so the cards drop the previous track's art.
        mIcon.value = art?.let { BitmapDrawable(resources, it) }
    }

    private fun publishPlayTime() {
        // Removing first keeps at most one tick queued; every publish restarts the one-second
        // timer.
        mH.removeCallbacks(mTick)
        val controller = mController
        val state = controller?.playbackState
        val duration = controller?.metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
        var position = state?.position ?: 0L
        if (state?.state == PlaybackState.STATE_PLAYING) {
            // The position was taken at lastPositionUpdateTime and has moved on at the play speed.
            position += ((SystemClock.elapsedRealtime() - state.lastPositionUpdateTime) * state.playbackSpeed).toLong()
            // Ticks are scheduled only while playing, so a pause or stop ends them.
            mH.postDelayed(mTick, 1000)
        }
        // Example: an unknown duration 0 pins the position at 0; 181000 against a 180000 duration
        // becomes 180000; a negative position becomes 0.
        mPlayTime.value = PlayTime(duration, position.coerceIn(0L, duration.coerceAtLeast(0L)))
    }
}
