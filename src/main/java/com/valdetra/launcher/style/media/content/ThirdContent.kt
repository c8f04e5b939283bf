/*
 * Shows the current media track in a launcher card by binding its views to MediaManager's
 * LiveData: title and artist, source app, playback progress and artwork. initViews must run before
 * anything else, because every view field is lateinit and is read by the listeners and observers
 * registered afterwards. The previous, play/pause and next buttons send AutoManager commands only
 * while mainModel.appId holds 10. All observers are tied to viewLifecycleOwner, so updates stop
 * when the view is destroyed. Artwork conversion runs off the main thread, and iconJob ensures
 * that only the latest icon is applied.
 */
package com.valdetra.launcher.style.media.content

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.utils.ActivityUtils
import com.valdetra.utils.BitmapUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import syu.base.BaseFragment

class ThirdContent : BaseFragment(R.layout.fragment_third) {

    /**
     * Internal rather than private; it displays the artwork and also acts as the tap target that
     * opens the media app.
     */
    internal lateinit var mStyleMediaIcon: ImageView
    private lateinit var mStyleRadioFreqTitle: TextView
    private lateinit var mSongArtist: TextView
    private lateinit var mPlaySeekBar: SeekBar
    private lateinit var mPlayTime: TextView
    private lateinit var mTotleTime: TextView
    private lateinit var mMusicPrev: ImageView
    private lateinit var mMusicPlayPause: ImageView
    private lateinit var mMusicNext: ImageView

    /**
     * The icon conversion still running; the next icon cancels it, so it never overwrites a newer
     * one.
     */
    private var iconJob: Job? = null

    /**
     * Lazily taken from the provider held by LauncherApplication.me, not from this fragment, so it
     * is first created on the first button click.
     */
    val mainModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(MainModel::class.java)
    }

    /**
     * Assigns every lateinit view field; reading any of them before this runs throws
     * UninitializedPropertyAccessException.
     */
    private fun initViews(view: View) {
        mStyleMediaIcon = view.findViewById(R.id.media_icon)
        mStyleRadioFreqTitle = view.findViewById(R.id.style_radio_freq_title)
        mSongArtist = view.findViewById(R.id.song_artist)
        mPlaySeekBar = view.findViewById(R.id.play_seek_bar)
        mPlayTime = view.findViewById(R.id.play_time)
        mTotleTime = view.findViewById(R.id.totle_time)
        mMusicPrev = view.findViewById(R.id.music_prev)
        mMusicPlayPause = view.findViewById(R.id.music_play_pause)
        mMusicNext = view.findViewById(R.id.music_next)
        // The bar only displays progress; disabling it keeps the user from dragging it.
        mPlaySeekBar.isEnabled = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViews(view)
        // The handler reads appId at click time, so a value other than 10, including null, only
        // logs and drops the click.
        mMusicPrev.setOnClickListener {
            val appId = mainModel.appId.value
            if (appId != 10) {
                Log.i("ThirdContent", "onViewCreated: mMusicPrev ignore, appId = $appId")
                return@setOnClickListener
            }
            // The three button handlers are identical except for the last command argument: 88, 85
            // and 87.
            AutoManager.requestInstance().command(0, 133, 88)
        }

        mMusicPlayPause.setOnClickListener {
            val appId = mainModel.appId.value
            if (appId != 10) {
                Log.i("ThirdContent", "onViewCreated: mMusicPlayPause ignore, appId = $appId")
                return@setOnClickListener
            }
            AutoManager.requestInstance().command(0, 133, 85)
        }

        mMusicNext.setOnClickListener {
            val appId = mainModel.appId.value
            if (appId != 10) {
                Log.i("ThirdContent", "onViewCreated: mMusicNext ignore, appId = $appId")
                return@setOnClickListener
            }
            AutoManager.requestInstance().command(0, 133, 87)
        }


        mStyleMediaIcon.setOnClickListener {
            val mediaApp = MediaManager.mMediaApp.value
            // Opens the current media app when it is valid; otherwise an explicit intent goes to
            // the com.valdetra.music action in the com.valdetra.media package.
            if (mediaApp != null && mediaApp.isValid()) {
                ActivityUtils.startActivitySafely(
                    requireContext(),
                    mediaApp.packageName
                )
            } else {
                val intent = Intent("com.valdetra.music")
                intent.setPackage("com.valdetra.media")
                ActivityUtils.startActivitySafely(requireContext(), intent)
            }
        }

        // An empty title or artist falls back to a string resource, so neither label is left
        // blank.
        MediaManager.mId3.observe(viewLifecycleOwner) {
            Log.i("ThirdContent", "onViewCreated:mId3 = $it")
            mStyleRadioFreqTitle.text =
                it.title.ifEmpty { getString(R.string.mode_music_title) }
            mSongArtist.text =
                it.artist.ifEmpty { getText(R.string.artist_unknown) }
        }

        MediaManager.mMediaApp.observe(viewLifecycleOwner) {
            Log.i("ThirdContent", "onViewCreated:mMediaApp = $it")
            // The safe call lets layouts without a title view skip it. Both views become visible
            // on the first emission and are never hidden again here.
            view.findViewById<TextView>(R.id.style_media_app_title)?.apply {
                visibility = View.VISIBLE
                text = it.appTitle
            }
            view.findViewById<ImageView>(R.id.style_media_app_icon).apply {
                visibility = View.VISIBLE
                setImageDrawable(it.appIcon)
            }
        }

        // An invalid time hides the bar and both labels; a valid one shows them and fills them in
        // from milliseconds.
        MediaManager.mPlayTime.observe(viewLifecycleOwner) {
            if (it.isValid) {
                mPlaySeekBar.visibility = View.VISIBLE
                // Max and progress are both in milliseconds, so their ratio matches playback;
                // toInt truncates values above Int.MAX_VALUE.
                mPlaySeekBar.max = it.duration.toInt()
                mPlaySeekBar.progress = it.currentTimeMs.toInt()

                // Integer division drops the fraction, so 125999 ms gives 125 s, shown as 02:05.
                // Minutes do not wrap at 60, so 3700000 ms shows as 61:40.
                val currentTime = it.currentTimeMs / 1000
                val totalTime = it.duration / 1000
                mPlayTime.text =
                    String.format("%02d:%02d", currentTime / 60, currentTime % 60)
                mTotleTime.text =
                    String.format("%02d:%02d", totalTime / 60, totalTime % 60)

                mPlayTime.visibility = View.VISIBLE
                mTotleTime.visibility = View.VISIBLE

            } else {
                mPlaySeekBar.visibility = View.GONE
                mPlayTime.visibility = View.GONE
                mTotleTime.visibility = View.GONE
            }
        }
        MediaManager.mIcon.observe(viewLifecycleOwner) { icon ->
            iconJob?.cancel()
            icon?.let {
                // The sizes are read here, while the fragment is attached. Conversion and rounding
                // run on the IO dispatcher in the view's scope, and the result is set on Main
                // because views may only be touched there.
                val size =
                    resources.getDimension(R.dimen.style_media_widget_icon_size)
                val radius =
                    resources.getDimension(R.dimen.auto_style_host_card_radius)
                // The job is launched in the view's lifecycle scope, so it is cancelled along with
                // the view.
                iconJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    val bitmap = BitmapUtils.drawable2Bitmap(icon)
                    val roundedBitmap =
                        BitmapUtils.filletBitmap(bitmap, size, size, radius)
                    withContext(Dispatchers.Main) {
                        mStyleMediaIcon.setImageBitmap(roundedBitmap)
                    }
                }
            }

            // With no icon, a default drawable is looked up by name; getIdentifier returns 0 when
            // it is missing, and then the current image is left unchanged. Here the conversion
            // runs on the observer's thread, not on IO.
            if (icon == null) {
                val resId = resources.getIdentifier(
                    "music_icon_00",
                    "drawable",
                    requireContext().packageName
                )
                if (resId > 0) {
                    val drawable = resources.getDrawable(resId, null)
                    val bitmap = BitmapUtils.drawable2Bitmap(drawable)
                    val size =
                        resources.getDimension(R.dimen.style_media_widget_icon_size)
                    val radius =
                        resources.getDimension(R.dimen.auto_style_host_card_radius)
                    val roundedBitmap =
                        BitmapUtils.filletBitmap(Bitmap.createBitmap(bitmap), size, size, radius)
                    // Only the final setImageBitmap is posted to Main; the rounded bitmap is
                    // already built by the time it runs.
                    CoroutineScope(Dispatchers.Main).launch {
                        mStyleMediaIcon.setImageBitmap(roundedBitmap)
                    }
                }
            }
        }
    }

}
