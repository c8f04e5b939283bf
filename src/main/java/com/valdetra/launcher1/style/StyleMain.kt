/*
 * Hosts a media card and a picture-in-picture card, and keeps the media slot filled with the
 * widget that matches the main model's app id. Changes to the app id or the Bluetooth connection
 * post a delayed runnable. That runnable waits until the fragment is resumed, then inserts or
 * cross-fades the child fragment, and does nothing while a Bluetooth call is active.
 * animateMediaCard and togglePipCard animate card widths through one shared AnimatorSet, so
 * starting either one cancels whatever that set is still running. mObserver drives
 * animateMediaCard and passes the result to the PiP window and to the child card fragments through
 * a callback.
 */
package com.valdetra.launcher1.style

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.launcher1.base.CardModel
import com.valdetra.launcher1.base.ExpandModel
import com.valdetra.launcher1.style.media.StyleBtMusicWidget
import com.valdetra.launcher1.style.media.StyleMediaWidget
import com.valdetra.launcher1.style.media.StyleMusicWidget
import com.valdetra.launcher1.style.media.StyleOnlineWidget
import com.valdetra.launcher1.style.media.StyleRadioWidget
import com.valdetra.launcher1.utils.TransitionUtils
import com.valdetra.launcher1.utils.replayToContent
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel
import syu.base.BaseFragment
import syu.base.PipWindow

class StyleMain : BaseFragment(R.layout.auto_style_host_main_01) {


    /**
     * Resolved lazily on first access from the provider that LauncherApplication.me supplies, not
     * from this fragment's own ViewModelStore.
     */
    val mainModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(MainModel::class.java)
    }
    private val bluetoothModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(BluetoothModel::class.java)
    }

    /**
     * Assigned in onViewCreated and null before that; togglePipCard returns early while it is
     * null.
     */
    var pipCard: CardView? = null

    // Retries until the fragment is resumed before swapping the media card
    private val checkRunner = object : Runnable {
        override fun run() {
            if (isResumed) {
                fixFragment()
            } else {
                // Removing before reposting keeps at most one copy of this runnable pending, so it
                // polls every 200 ms until the fragment is resumed.
                getMH()?.removeCallbacks(this)
                getMH()?.postDelayed(this, 200)
            }
        }
    }

    /**
     * Leaves the slot untouched during a call. An empty slot gets the target widget directly. A
     * CardFragment that differs by reference from the target is faded out in favour of it. Any
     * other fragment type in the slot is left alone.
     */
    private fun fixFragment() {
        val isCalling = bluetoothModel.isCalling.value
        if (isCalling == true) {
            return
        }
        val currentFragment = childFragmentManager.findFragmentById(R.id.media_widget)
        val targetFragment = checkCardFragment()
        if (currentFragment == null) {
            replayToContent(R.id.media_widget, checkCardFragment())
        } else if (currentFragment is CardFragment) {
            if (currentFragment != targetFragment) {
                TransitionUtils.startFragmentWithAnimator(
                    currentFragment, targetFragment, R.anim.fade_enter, R.anim.fade_exit
                )
            }
        }
    }

    /**
     * Acts only when the value differs from last, and last starts false. So a first emission of
     * false does nothing, while a first true shrinks the media card.
     */
    private val mObserver = object : Observer<Boolean> {
        var last: Boolean = false

        override fun onChanged(hide: Boolean) {
            if (hide != last) {
                // The Boolean argument is false for the early report (animation start, or no
                // animation needed) and true when the animation finishes uncancelled. In the true
                // case, the Int is the PiP card's resulting visibility.
                animateMediaCard(if (hide) View.GONE else View.VISIBLE) { visibility, doInMain ->
                    if (doInMain) {
                        val pipFragment = currentShowFragment(fm = childFragmentManager, id = R.id.pip_content) as? PipWindow
                        if (pipFragment != null) {
                            if (visibility == View.GONE) pipFragment.onHideWindow() else pipFragment.onShowWindow()
                        }
                    } else {
                        // Records any PipWindow child on the launcher model. Among visible
                        // children, it expands CardModel ones when the media card is shown and
                        // closes ExpandModel ones when it is hidden.
                        childFragmentManager.fragments.forEach { fragment ->
                            if (fragment is PipWindow) {
                                LauncherApplication.me.mLauncherModel.pipWindow = fragment
                            }
                            if (fragment.isHidden.not()) {
                                if (!hide && fragment is CardModel) {
                                    fragment.expand()
                                } else if (hide && fragment is ExpandModel) {
                                    fragment.close()
                                }
                            }
                        }
                    }
                }
            }
            // Updated even when animateMediaCard returned early because mediaCard was null.
            last = hide
        }
    }

    /**
     * Shared by both animation methods; reassigning it after cancel means only the newest
     * animation's listeners stay relevant.
     */
    private var animatorSet: AnimatorSet? = null
    private var mediaCard: CardView? = null
    /**
     * Hiding shrinks the media card from the full span (media + space + PiP) down to the media
     * width; showing reverses the range. With media 600, space 20 and PiP 400, GONE animates 1020
     * to 600 and VISIBLE animates 600 to 1020.
     */
    private fun animateMediaCard(visibility: Int, callback: (Int, Boolean) -> Unit) {
        if (mediaCard == null) return
        animatorSet?.cancel()
        animatorSet = null
        animatorSet = AnimatorSet()
        val mediaWidth = resources.getDimension(R.dimen.auto_style_host_widget_width)
        val pipWidth = resources.getDimension(R.dimen.auto_style_host_pip_width)
        val space = resources.getDimension(R.dimen.auto_style_host_space_min)
        var from = mediaWidth + space + pipWidth
        var to = mediaWidth
        if (visibility == View.VISIBLE) {
            val temp = from
            from = to
            to = temp
        }
        // If the card already has the target width, no animation runs and only the early callback
        // fires, with the PiP card's current visibility.
        if (mediaCard!!.width == to.toInt()) {
            callback(pipCard!!.visibility, false)
            return
        }
        ValueAnimator.ofFloat(from, to).also { animator ->
            animator.addUpdateListener { a: ValueAnimator ->
                val layoutParams = mediaCard!!.layoutParams
                layoutParams.width = (a.animatedValue as Float).toInt()
                (mediaCard?.parent as? ViewGroup)?.updateViewLayout(mediaCard!!, layoutParams)
            }
        }.also {
            animatorSet?.play(it)
        }
        animatorSet?.addListener(object : Animator.AnimatorListener {
            // Android calls onAnimationEnd after onAnimationCancel, so this flag keeps a cancelled
            // run from reporting a final state.
            var isCancel = false
            override fun onAnimationStart(animation: Animator) {
                callback(pipCard!!.visibility, false)
                // The PiP card is shown at the start so it fills the space that the shrinking
                // media card frees.
                if (visibility == View.GONE) {
                    pipCard?.visibility = View.VISIBLE
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                if (isCancel) {
                    return
                }
                // The final report is the PiP state opposite to the media request: showing the
                // media card yields GONE, which makes the observer call onHideWindow.
                if (visibility == View.VISIBLE) {
                    callback(View.GONE, true)
                } else {
                    callback(View.VISIBLE, true)
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                isCancel = true
            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        // Uses a factor of 2.0 when the start value is above zero, otherwise the default factor.
        animatorSet?.interpolator = if (from > 0) DecelerateInterpolator(2.0f) else DecelerateInterpolator()
        animatorSet?.duration = 500
        animatorSet?.start()
    }

    /**
     * Animates the PiP width between 0 and pipWidth in the direction opposite to its current
     * visibility, and passes the new visibility to the callback at the end.
     */
    fun togglePipCard(callback: (Int) -> Unit) {
        if (pipCard == null) return
        animatorSet?.cancel()
        animatorSet = AnimatorSet();
        val pipWidth = resources.getDimension(R.dimen.auto_style_host_pip_width)
        var from = 0f
        var to = pipWidth
        if (pipCard!!.visibility == View.VISIBLE) {
            from = pipWidth
            to = 0f
        } else {
            from = 0f
            to = pipWidth
        }
        ValueAnimator.ofFloat(from, to).also { animator ->
            animator.addUpdateListener { a: ValueAnimator ->
                val layoutParams = pipCard!!.layoutParams
                layoutParams.width = (a.animatedValue as Float).toInt()
                (pipCard?.parent as? ViewGroup)?.updateViewLayout(pipCard!!, layoutParams)
            }
        }.also {
            animatorSet?.play(it)
        }
        // Captured before start, because onAnimationStart may switch a GONE card to VISIBLE.
        val visibility = pipCard!!.visibility
        animatorSet?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                if (visibility == View.GONE) {
                    pipCard?.visibility = View.VISIBLE
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                if (visibility == View.VISIBLE) {
                    pipCard?.visibility = View.GONE
                    callback(View.GONE)
                } else {
                    callback(View.VISIBLE)
                }
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        // Closing starts from pipWidth and so uses the 2.0 factor; opening starts from 0 and uses
        // the default factor.
        animatorSet?.interpolator = if (from > 0) DecelerateInterpolator(2.0f) else DecelerateInterpolator()
        animatorSet?.duration = 500
        animatorSet?.start()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pipCard = view.findViewById(R.id.pip_app_card)
        mediaCard = view.findViewById(R.id.media_card)

        // The observers are registered once the view lifecycle is resumed. Each emission reposts
        // the runnable 100 ms later, so rapid changes collapse into a single fixFragment call.
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            mainModel.appId.observe(viewLifecycleOwner) {
                Log.i("StyleMain", "onViewCreated: $it")
                getMH()?.removeCallbacks(checkRunner)
                getMH()?.postDelayed(checkRunner, 100)
            }
            bluetoothModel.isConnected.observe(viewLifecycleOwner) {
                getMH()?.removeCallbacks(checkRunner)
                getMH()?.postDelayed(checkRunner, 100)
            }
        }
    }


    /**
     * Created once per StyleMain and reused, so checkCardFragment always returns one of these same
     * instances and fixFragment can compare them by reference.
     */
    private val mediaWidget = StyleMediaWidget()
    private val musicWidget = StyleMusicWidget()
    private val radioWidget = StyleRadioWidget()
    private val btavWidget = StyleBtMusicWidget()
    private val onlineWidget = StyleOnlineWidget()
    /**
     * A null or unlisted app id falls through to mediaWidget. For example, 8 or 0 selects
     * musicWidget and 3 selects btavWidget.
     */
    private fun checkCardFragment(): CardFragment {
        val value = mainModel.appId.value
        return when (value) {
            8, 0 -> musicWidget
            7 -> onlineWidget
            1 -> radioWidget
            3 -> btavWidget
            10 -> mediaWidget
            else -> mediaWidget
        }
    }

}
