/*
 * Runs a runtime skinning system. initialize fills a shared table that maps view classes to the
 * styleable attributes that can be reskinned, creates one SkinCore, loads the saved skin path and
 * installs a lifecycle watcher; skinCore() throws until this has happened. Lifecycle callbacks
 * track the currently started activity and service context. setupNewSkin loads a Skin, stores its
 * path and pushes it through a LiveData whose observer puts it in skinDelegate, has
 * SkinItemManager reapply it to the tracked contexts, and calls every registered completion
 * listener on the main thread. register swaps a SkinLayoutFactory into a context's LayoutInflater,
 * and the destroy callbacks drop the listeners and skin items kept for a context or view tree.
 */
package qin.skin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsSeekBar
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.children
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import factory.SkinLayoutFactory
import lifecycle.ActivityLifecycleWatcher
import qin.skin.item.SkinItemManager
import qin.skin.item.attr.Background
import qin.skin.item.attr.DrawableBottom
import qin.skin.item.attr.DrawableEnd
import qin.skin.item.attr.DrawableLeft
import qin.skin.item.attr.DrawableRight
import qin.skin.item.attr.DrawableStart
import qin.skin.item.attr.DrawableTop
import qin.skin.item.attr.ProgressDrawable
import qin.skin.item.attr.ShadowColor
import qin.skin.item.attr.ShadowDx
import qin.skin.item.attr.ShadowDy
import qin.skin.item.attr.ShadowRadius
import qin.skin.item.attr.Src
import qin.skin.item.attr.SrcCompat
import qin.skin.item.attr.Text
import qin.skin.item.attr.TextColor
import qin.skin.item.attr.TextSize
import qin.skin.item.attr.Thumb
import qin.skin.item.attr.base.SkinAttr
import qin.skin.item.attr.base.SkinAttrGroup
import qin.skin.lisenter.OnSkinAttrLoadedCompletedListener

import syu.reflex.ReflexField
import syu.utils.SharedPreferencesUtils

/**
 * Singleton holding the current skin and the contexts it is applied to; initialize builds it with
 * the application context.
 */
class SkinCore(val context: Context) {

    companion object {
        const val DEBUG = true
        const val TAG = "Skin"

        /**
         * Shared by all instances: one SkinAttrGroup per view class, holding that class's
         * styleable array and a map from attribute index to the SkinAttr class that reapplies it.
         * It is a plain HashMap filled by initialize, with no locking.
         */
        val matchAttrs = HashMap<Class<out View>, SkinAttrGroup>()
        /**
         * Passed as the default value when loadDef reads "def_skin", so it has to be set before
         * initialize, which calls loadDef.
         */
        var debugPath = ""

        fun loge(msg: String) {
            Log.e(TAG, msg)
        }

        /**
         * Registers one reskinnable attribute for a view class. The styleable array is kept only
         * from the first call for a class; later calls add to the existing group and their
         * styleableType is not used. For example, TextView is first registered with its text
         * index, which creates the group, and the textColor call that follows only adds textColor
         * to it.
         */
        fun addSkinAttr(
            styleType: Class<out View>,
            styleableType: IntArray,
            styleableAttr: Int,
            clazz: Class<out SkinAttr>
        ) {
            if (!matchAttrs.containsKey(styleType)) {
                val attrGroup = SkinAttrGroup(styleType, styleableType, SparseArray<Class<out SkinAttr>>())
                attrGroup.addSkinAttr(styleableAttr, clazz)
                matchAttrs[styleType] = attrGroup
            } else {
                matchAttrs[styleType]?.addSkinAttr(styleableAttr, clazz)
            }
        }

        /**
         * Throws IllegalArgumentException until initialize has created the core; instance() is the
         * variant that returns null instead.
         */
        fun skinCore(): SkinCore {
            if (sInstance == null) {
                throw java.lang.IllegalArgumentException("SkinCore has not been initialized！！")
            }
            return sInstance!!
        }

        /**
         * Each lookup below that fails falls back to an empty array or an id of 0, and the
         * attribute is still registered with that value. The attribute table is filled on every
         * call, while the SkinCore itself is created only on the first.
         */
        fun initialize(application: Application): SkinCore {

            // The View styleable array is read through ReflexField; every other entry goes through
            // StyleableResolver.
            val viewStyleable = ReflexField<IntArray>(
                "com.android.internal.R\$styleable", "View"
            ).getFieldValue() ?: IntArray(0)
            val viewBgStyleableRId = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "View_background"
            ) as Int?) ?: 0

            addSkinAttr(View::class.java, viewStyleable, viewBgStyleableRId, Background::class.java)

            //TextView
            val textViewStyleable = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView"
            ) as IntArray?) ?: IntArray(0)
            val textViewTextStyleableRId = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView_text"
            ) as Int?) ?: 0
            addSkinAttr(TextView::class.java, textViewStyleable, textViewTextStyleableRId, Text::class.java)

            val textViewTextColorStyleable = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView"
            ) as IntArray?) ?: IntArray(0)
            val textViewTextColorRId = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView_textColor"
            ) as Int?) ?: 0
            addSkinAttr(TextView::class.java, textViewTextColorStyleable, textViewTextColorRId, TextColor::class.java)

            val textViewTextSizeStyleable = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView"
            ) as IntArray?) ?: IntArray(0)
            val textViewTextSizeRId = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView_textSize"
            ) as Int?) ?: 0
            addSkinAttr(TextView::class.java, textViewTextSizeStyleable, textViewTextSizeRId, TextSize::class.java)

            val textViewShadowColorStyleable = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView"
            ) as IntArray?) ?: IntArray(0)
            val textViewShadowColorRId = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView_shadowColor"
            ) as Int?) ?: 0
            addSkinAttr(TextView::class.java, textViewShadowColorStyleable, textViewShadowColorRId, ShadowColor::class.java)

            val textViewShadowDxStyleable = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView"
            ) as IntArray?) ?: IntArray(0)
            val textViewShadowDxRId = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView_shadowDx"
            ) as Int?) ?: 0
            addSkinAttr(TextView::class.java, textViewShadowDxStyleable, textViewShadowDxRId, ShadowDx::class.java)

            val textViewShadowDyStyleable = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView"
            ) as IntArray?) ?: IntArray(0)
            val textViewShadowDyRId = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView_shadowDy"
            ) as Int?) ?: 0
            addSkinAttr(TextView::class.java, textViewShadowDyStyleable, textViewShadowDyRId, ShadowDy::class.java)

            val textViewShadowRadiusStyleable = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView"
            ) as IntArray?) ?: IntArray(0)
            val textViewShadowRadiusRId = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView_shadowRadius"
            ) as Int?) ?: 0
            addSkinAttr(TextView::class.java, textViewShadowRadiusStyleable, textViewShadowRadiusRId, ShadowRadius::class.java)

            val textViewDrawableStartStyleable = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView"
            ) as IntArray?) ?: IntArray(0)
            val textViewDrawableStartRId = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView_drawableStart"
            ) as Int?) ?: 0
            addSkinAttr(TextView::class.java, textViewDrawableStartStyleable, textViewDrawableStartRId, DrawableStart::class.java)

            val textViewDrawableEndStyleable = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView"
            ) as IntArray?) ?: IntArray(0)
            val textViewDrawableEndRId = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView_drawableEnd"
            ) as Int?) ?: 0
            addSkinAttr(TextView::class.java, textViewDrawableEndStyleable, textViewDrawableEndRId, DrawableEnd::class.java)

            val textViewDrawableLeftStyleable = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView"
            ) as IntArray?) ?: IntArray(0)
            val textViewDrawableLeftRId = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView_drawableLeft"
            ) as Int?) ?: 0
            addSkinAttr(TextView::class.java, textViewDrawableLeftStyleable, textViewDrawableLeftRId, DrawableLeft::class.java)

            val textViewDrawableTopStyleable = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView"
            ) as IntArray?) ?: IntArray(0)
            val textViewDrawableTopRId = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView_drawableTop"
            ) as Int?) ?: 0
            addSkinAttr(TextView::class.java, textViewDrawableTopStyleable, textViewDrawableTopRId, DrawableTop::class.java)

            val textViewDrawableRightStyleable = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView"
            ) as IntArray?) ?: IntArray(0)
            val textViewDrawableRightRId = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView_drawableRight"
            ) as Int?) ?: 0
            addSkinAttr(TextView::class.java, textViewDrawableRightStyleable, textViewDrawableRightRId, DrawableRight::class.java)

            val textViewDrawableBottomStyleable = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView"
            ) as IntArray?) ?: IntArray(0)
            val textViewDrawableBottomRId = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "TextView_drawableBottom"
            ) as Int?) ?: 0
            addSkinAttr(TextView::class.java, textViewDrawableBottomStyleable, textViewDrawableBottomRId, DrawableBottom::class.java)


            val imageViewSrcStyleable = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "ImageView"
            ) as IntArray?) ?: IntArray(0)
            val imageViewSrcStyleableRId = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "ImageView_src"
            ) as Int?) ?: 0
            addSkinAttr(ImageView::class.java, imageViewSrcStyleable, imageViewSrcStyleableRId, Src::class.java)

            // srcCompat comes from the AppCompat library's styleable class rather than the
            // framework one, and is keyed by AppCompatImageView.
            val appCompatImageViewSrcCompatStyleable = (StyleableResolver.resolve(
                "androidx.appcompat.R\$styleable", "AppCompatImageView"
            ) as IntArray?) ?: IntArray(0)
            val appCompatImageViewSrcCompatStyleableRId = (StyleableResolver.resolve(
                "androidx.appcompat.R\$styleable", "AppCompatImageView_srcCompat"
            ) as Int?) ?: 0
            addSkinAttr(AppCompatImageView::class.java, appCompatImageViewSrcCompatStyleable, appCompatImageViewSrcCompatStyleableRId,
                SrcCompat::class.java)

            val progressBarProgressDrawableStyleable = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "ProgressBar"
            ) as IntArray?) ?: IntArray(0)
            val progressBarProgressDrawableStyleableRId = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "ProgressBar_progressDrawable"
            ) as Int?) ?: 0
            addSkinAttr(ProgressBar::class.java, progressBarProgressDrawableStyleable, progressBarProgressDrawableStyleableRId,
                ProgressDrawable::class.java)

            // The thumb attribute is read from the SeekBar styleable but registered under
            // AbsSeekBar.
            val absSeekBarThumbStyleable = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "SeekBar"
            ) as IntArray?) ?: IntArray(0)
            val absSeekBarThumbStyleableRId = (StyleableResolver.resolve(
                "com.android.internal.R\$styleable", "SeekBar_thumb"
            ) as Int?) ?: 0
            addSkinAttr(AbsSeekBar::class.java, absSeekBarThumbStyleable, absSeekBarThumbStyleableRId, Thumb::class.java)

            // loadDef runs right after construction, so a path stored by an earlier setupNewSkin,
            // or debugPath, is applied at startup. No context is tracked yet at that point, so
            // only the stored path and the LiveData update take effect.
            if (sInstance == null) {
                val core = SkinCore(application)
                core.loadDef()
                sInstance = core
            }

            application.registerActivityLifecycleCallbacks(ActivityLifecycleWatcher())

            return sInstance!!
        }

        /**
         * Written only by initialize.
         */
        private var sInstance: SkinCore? = null
        fun instance(): SkinCore? = sInstance
    }

    /**
     * Holds the current skin path under "def_skin", which setupNewSkin writes, loadDef reads and
     * clear removes.
     */
    private val preferences = SharedPreferencesUtils(context)
    /**
     * Path of the last skin loaded by setupNewSkin, empty when none. It turns a repeat call with
     * the same path into a no-op, and clear resets it so that path can be applied again.
     */
    private var skinPath: String = ""
    /**
     * Carries the current Skin; setSkin posts to it and the observer registered in init receives
     * it on the main thread.
     */
    private val skinLiveData: MutableLiveData<Skin?> = MutableLiveData<Skin?>()
    val skinDelegate: SkinDelegate = SkinDelegate(context)
    /**
     * Context of the most recently started or resumed activity, cleared when that same activity
     * stops; skin changes are applied to it directly.
     */
    private var activeContext: Context? = null
    /**
     * Most recently started service context, cleared by onDestroyService for that same context.
     */
    private var serviceContext: Context? = null
    /**
     * Completion listeners per context, guarded by synchronizing on the map itself. An entry holds
     * its context until onActivityDestroyed or onDestroyService removes it.
     */
    private val listenersByContext: HashMap<Context, MutableList<OnSkinAttrLoadedCompletedListener>> =
        HashMap<Context, MutableList<OnSkinAttrLoadedCompletedListener>>()

    /**
     * Runs after every property above has its value, since Kotlin runs initializers and init
     * blocks in textual order. setValue and observeForever must be called on the main thread, so
     * SkinCore has to be constructed there. The observer stays registered for the life of the
     * core, and because a value is already set it receives null once at registration, when no
     * context is tracked yet.
     */
    init {
        skinLiveData.value = null
        skinLiveData.observeForever(object : Observer<Skin?> {
            override fun onChanged(skin: Skin?) {
                skinDelegate.skin = skin
                loge("-------> onSkin data changed: $skin")
                activeContext?.let {
                    loge("-------> activeContext not null , do changeSkin...")
                    SkinItemManager.instance.onSkinChanged(it, skinDelegate)
                }
                serviceContext?.let {
                    loge("-------> serviceContext not null , do changeSkin...")
                    SkinItemManager.instance.onSkinChanged(it, skinDelegate)
                }
                // Listeners are notified only when some context is tracked, and then every
                // listener of every context is called, not only those of the active one. The lists
                // are iterated while onCompleted runs, so a listener should not add or remove
                // listeners from inside it.
                if (activeContext != null || serviceContext != null) {
                    CoroutineScope(Dispatchers.Main).launch {
                        synchronized(listenersByContext) {
                            for (listeners in listenersByContext.values) {
                                for (listener in listeners) {
                                    listener.onCompleted(skinDelegate)
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Drops the active skin: resets skinDelegate directly rather than through skinLiveData,
     * forgets the path so setupNewSkin accepts it again, and removes the stored default. It then
     * reapplies the empty delegate to the tracked contexts and notifies listeners the same way the
     * observer does.
     */
    fun clear() {
        skinDelegate.skin = null
        skinPath = ""
        preferences.remove("def_skin")
        activeContext?.let { SkinItemManager.instance.onSkinChanged(it, skinDelegate) }
        serviceContext?.let { SkinItemManager.instance.onSkinChanged(it, skinDelegate) }
        if (activeContext != null || serviceContext != null) {
            CoroutineScope(Dispatchers.Main).launch {
                synchronized(listenersByContext) {
                    for (listeners in listenersByContext.values) {
                        for (listener in listeners) {
                            listener.onCompleted(skinDelegate)
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes both the completion listeners and the skin items kept for the activity;
     * activeContext is handled by onActivityStopped instead.
     */
    fun onActivityDestroyed(activity: Activity) {
        synchronized(listenersByContext) {
            listenersByContext.remove(activity)
        }
        SkinItemManager.instance.removeSkinItemsOf(activity)
    }

    /**
     * Same cleanup for a service, and also forgets serviceContext when it is the one being
     * destroyed.
     */
    fun onDestroyService(context: Context) {
        synchronized(listenersByContext) {
            listenersByContext.remove(context)
        }
        SkinItemManager.instance.removeSkinItemsOf(context)
        if (serviceContext == context) {
            serviceContext = null
        }
    }

    fun onFragmentDestroyed(layout: View) {
        clearSkinAttrRecursive(layout)
    }

    /**
     * clear SkinAttr.
     */
    fun clearSkinAttr(view: View) {
        SkinItemManager.instance.clearSkinAttr(view)
    }

    /**
     * Only non-group views are cleared; a ViewGroup's own attributes are passed over while its
     * children are visited. For a FrameLayout holding a TextView and a LinearLayout with an
     * ImageView, the TextView and the ImageView are cleared.
     */
    fun clearSkinAttrRecursive(view: View) {
        if (view is ViewGroup) {
            for (child in view.children) {
                clearSkinAttrRecursive(child)
            }
        } else {
            clearSkinAttr(view)
        }
    }

    fun onPauseActivity(context: Context) {
        // do nothing.
    }

    /**
     * Tracks the resumed activity and, when the delegate reports a skin path, reapplies the skin
     * to it, so an activity that was in the background during a skin change is brought up to date.
     * The local skinPath hides the field of the same name.
     */
    fun onResumeActivity(context: Context) {
        if (activeContext != context) {
            activeContext = context
        }
        val skinPath = skinDelegate.skinPath()
        if (!skinPath.isNullOrEmpty()) {
            activeContext?.let { SkinItemManager.instance.onSkinChanged(it, skinDelegate) }
        }
    }

    /**
     * Setting the context at start as well means a new activity is tracked before it resumes.
     */
    fun onStartedActivity(context: Context) {
        if (activeContext != context) {
            activeContext = context
        }
    }

    fun onStartedService(context: Context) {
        if (serviceContext != context) {
            serviceContext = context
        }
    }

    /**
     * Clears only when the stopping activity is the tracked one. Going from activity A to B, B
     * starts before A stops, so activeContext is already B and A's stop leaves it unchanged.
     */
    fun onActivityStopped(context: Context) {
        if (activeContext == context) {
            activeContext = null
        }
    }


    /**
     * register LayoutFactory.
     */
    fun register(context: Context) {
        // Installs SkinLayoutFactory by writing the inflater's private factory fields through
        // reflection. Only inflations after this call pass through the new factory, so it has to
        // run before the layout is inflated.
        val layoutInflater = LayoutInflater.from(context)
        val field = ReflexField<Any>(LayoutInflater::class.java, "mFactory")
        val factory = field.getFieldValue(layoutInflater) as LayoutInflater.Factory?
        if (factory is SkinLayoutFactory) {
            // Already installed, so a repeated call does not wrap one skin factory inside another.
            return
        }
        val field2 = ReflexField<Any>(LayoutInflater::class.java, "mFactory2")
        val factory2 = field2.getFieldValue(layoutInflater) as LayoutInflater.Factory2?
        // reflect for Activity private Factory2.
        val privateFactoryField = ReflexField<Any>(LayoutInflater::class.java, "mPrivateFactory")
        val privateFactory = privateFactoryField.getFieldValue(layoutInflater) as LayoutInflater.Factory2?
        field.setField(layoutInflater, null)
        field2.setField(layoutInflater, null)
        // The skin factory is given the private factory and both previous factories, and the same
        // instance is then stored as both Factory and Factory2.
        val skinFactory = SkinLayoutFactory(privateFactory, factory, factory2)
        field.setField(layoutInflater, skinFactory)
        field2.setField(layoutInflater, skinFactory)
    }

    /**
     * postValue may be called from any thread; the observer runs later on the main thread, and if
     * several skins are posted before it runs only the last one is delivered.
     */
    fun setSkin(skin: Skin) {
        skinLiveData.postValue(skin)
    }

    /**
     * Returns early for the path already applied or when Skin.loadSkin gives null, leaving the
     * current skin, path and stored default untouched. Otherwise it records and stores the path,
     * posts the skin, and applies and notifies right away; the observer applies and notifies again
     * when the posted value arrives.
     */
    fun setupNewSkin(skinPath: String) {
        loge("-------->> Skin Changed, onSkinChanged apply activeContext: $activeContext")
        if (this.skinPath == skinPath) {
            return
        }
        val skin = Skin.loadSkin(context, skinPath) ?: return
        // Kept for the check above and stored for loadDef on the next start.
        this.skinPath = skinPath
        preferences.putValue("def_skin", skinPath)
        setSkin(skin)
        activeContext?.let { SkinItemManager.instance.onSkinChanged(it, skinDelegate) }
        serviceContext?.let { SkinItemManager.instance.onSkinChanged(it, skinDelegate) }
        if (activeContext != null || serviceContext != null) {
            CoroutineScope(Dispatchers.Main).launch {
                synchronized(listenersByContext) {
                    for (listeners in listenersByContext.values) {
                        for (listener in listeners) {
                            listener.onCompleted(skinDelegate)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the stored path, with debugPath as the default, and applies it only when it is
     * non-empty.
     */
    fun loadDef() {
        val skinPath = preferences.valueOfKey("def_skin", debugPath)
        if (!skinPath.isNullOrEmpty()) {
            setupNewSkin(skinPath)
        }
    }

    fun isSkinUsing(): Boolean {
        return skinDelegate.isSkinUsing
    }

    /**
     * A listener already listed for the context is not added twice. The same listener registered
     * under two contexts is called once per context on each notification.
     */
    fun addOnSkinAttrLoadedCompletedListener(context: Context, listener: OnSkinAttrLoadedCompletedListener) {
        synchronized(listenersByContext) {
            if (!listenersByContext.containsKey(context)) {
                listenersByContext[context] = mutableListOf(listener)
            } else {
                val listeners = listenersByContext[context]
                if (listeners != null && !listeners.contains(listener)) {
                    listeners.add(listener)
                }
            }
        }
    }

    /**
     * The context's list stays in the map, possibly empty, until its context is destroyed.
     */
    fun removeOnSkinAttrLoadedCompletedListener(context: Context, listener: OnSkinAttrLoadedCompletedListener) {
        synchronized(listenersByContext) {
            val listeners = listenersByContext[context]
            if (listeners != null && listeners.contains(listener)) {
                listeners.remove(listener)
            }
        }
    }

    /**
     * These overloads pass their arguments unchanged to SkinItemManager, including any null
     * entries in attrs.
     */
    fun addSkinAttr(view: View, vararg attrs: SkinAttr?) {
        SkinItemManager.instance.addSkinAttr(view, *attrs)
    }

    fun removeSkinAttr(context: Context, vararg attrs: SkinAttr?) {
        SkinItemManager.instance.removeSkinAttr(context, *attrs)
    }

    fun removeSkinAttr(view: View, vararg attrs: SkinAttr?) {
        SkinItemManager.instance.removeSkinAttr(view, *attrs)
    }
}
