/*
 * Each class binds one view property to one delegate lookup. The drawable ones share
 * ViewDrawableAttr, which resolves a Drawable and passes it to a one-line setter, and compound
 * drawables add CompoundDrawableAttr to choose the slot. The text and shadow classes call the
 * delegate directly. A null name becomes "" and a null type becomes the class's default type,
 * while a view of the wrong class is skipped by a safe cast.
 */
package qin.skin.item.attr

import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.AbsSeekBar
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import qin.skin.SkinDelegate
import qin.skin.item.attr.base.SkinAttr

/*
 * The attributes that SkinLayoutFactory records from inflated views (SkinCore.matchAttrs). Each is
 * built with the entry name, type and id of the resource that the layout gave, and applies the
 * skin's resource of that name, else the app's own; nothing changes when neither resolves.
 */

abstract class ViewDrawableAttr(resTitle: String?, resType: String?, defId: Int) : SkinAttr(resTitle, resType, defId) {
    override fun apply(view: View, delegate: SkinDelegate) {
        // A null result from the delegate leaves the view as it was; defId is passed on as the
        // fallback.
        delegate.getDrawable(resTitle ?: "", resType ?: "drawable", defId)?.let { apply(view, it) }
    }

    abstract fun apply(view: View, drawable: Drawable)
}

class Background(resTitle: String?, resType: String?, defId: Int) : ViewDrawableAttr(resTitle, resType, defId) {
    override fun apply(view: View, drawable: Drawable) {
        // Any View accepts a background, so no cast is needed.
        view.background = drawable
    }
}

/**
 * Src and SrcCompat apply identically, through setImageDrawable.
 */
class Src(resTitle: String?, resType: String?, defId: Int) : ViewDrawableAttr(resTitle, resType, defId) {
    override fun apply(view: View, drawable: Drawable) {
        (view as? ImageView)?.setImageDrawable(drawable)
    }
}

class SrcCompat(resTitle: String?, resType: String?, defId: Int) : ViewDrawableAttr(resTitle, resType, defId) {
    override fun apply(view: View, drawable: Drawable) {
        (view as? ImageView)?.setImageDrawable(drawable)
    }
}

/**
 * ProgressBar covers its subclasses, SeekBar included.
 */
class ProgressDrawable(resTitle: String?, resType: String?, defId: Int) : ViewDrawableAttr(resTitle, resType, defId) {
    override fun apply(view: View, drawable: Drawable) {
        (view as? ProgressBar)?.progressDrawable = drawable
    }
}

/**
 * thumb exists only from AbsSeekBar down, so a plain ProgressBar is skipped.
 */
class Thumb(resTitle: String?, resType: String?, defId: Int) : ViewDrawableAttr(resTitle, resType, defId) {
    override fun apply(view: View, drawable: Drawable) {
        (view as? AbsSeekBar)?.thumb = drawable
    }
}

/** A compound drawable of a TextView; index is its place in compoundDrawables(Relative). */
abstract class CompoundDrawableAttr(resTitle: String?, resType: String?, defId: Int, private val index: Int, private val relative: Boolean) :
    ViewDrawableAttr(resTitle, resType, defId) {
    /**
     * The current four drawables are read, one slot is replaced and all four are set back, so the
     * other three survive; each is sized to its intrinsic bounds.
     */
    override fun apply(view: View, drawable: Drawable) {
        val textView = view as? TextView ?: return
        val drawables = if (relative) textView.compoundDrawablesRelative else textView.compoundDrawables
        drawables[index] = drawable
        if (relative) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3])
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3])
        }
    }
}

/**
 * Slots follow start or left 0, top 1, end or right 2, bottom 3 in both getters. DrawableEnd
 * writes slot 2 of the relative array, DrawableRight slot 2 of the absolute one.
 */
class DrawableStart(resTitle: String?, resType: String?, defId: Int) : CompoundDrawableAttr(resTitle, resType, defId, 0, true)
class DrawableEnd(resTitle: String?, resType: String?, defId: Int) : CompoundDrawableAttr(resTitle, resType, defId, 2, true)
class DrawableLeft(resTitle: String?, resType: String?, defId: Int) : CompoundDrawableAttr(resTitle, resType, defId, 0, false)
class DrawableTop(resTitle: String?, resType: String?, defId: Int) : CompoundDrawableAttr(resTitle, resType, defId, 1, false)
class DrawableRight(resTitle: String?, resType: String?, defId: Int) : CompoundDrawableAttr(resTitle, resType, defId, 2, false)
class DrawableBottom(resTitle: String?, resType: String?, defId: Int) : CompoundDrawableAttr(resTitle, resType, defId, 3, false)

class Text(resTitle: String?, resType: String?, defId: Int) : SkinAttr(resTitle, resType, defId) {
    override fun apply(view: View, delegate: SkinDelegate) {
        // A resolved string replaces the text only on a TextView.
        delegate.getString(resTitle ?: "", resType ?: "string", defId)?.let { (view as? TextView)?.text = it }
    }
}

class TextColor(resTitle: String?, resType: String?, defId: Int) : SkinAttr(resTitle, resType, defId) {
    override fun apply(view: View, delegate: SkinDelegate) {
        // A ColorStateList keeps a selector's per-state colors, such as pressed or disabled, which
        // a single color would lose.
        delegate.getColorStateList(resTitle ?: "", resType ?: "color", defId)?.let { (view as? TextView)?.setTextColor(it) }
    }
}

class TextSize(resTitle: String?, resType: String?, defId: Int) : SkinAttr(resTitle, resType, defId) {
    override fun apply(view: View, delegate: SkinDelegate) {
        // The value is taken as pixels: a dimension of 24f gives 24px, not 24sp.
        delegate.getDimension(resTitle ?: "", resType ?: "dimen", defId)?.let {
            (view as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, it)
        }
    }
}

class ShadowColor(resTitle: String?, resType: String?, defId: Int) : SkinAttr(resTitle, resType, defId) {
    override fun apply(view: View, delegate: SkinDelegate) {
        // setShadowLayer sets all four values together, so the current radius, dx and dy are read
        // back and only the color is replaced. The three classes below do the same for their own
        // value.
        val textView = view as? TextView ?: return
        delegate.getColor(resTitle ?: "", resType ?: "color", defId)?.let {
            textView.setShadowLayer(textView.shadowRadius, textView.shadowDx, textView.shadowDy, it)
        }
    }
}

class ShadowDx(resTitle: String?, resType: String?, defId: Int) : SkinAttr(resTitle, resType, defId) {
    override fun apply(view: View, delegate: SkinDelegate) {
        val textView = view as? TextView ?: return
        delegate.getDimension(resTitle ?: "", resType ?: "dimen", defId)?.let {
            textView.setShadowLayer(textView.shadowRadius, it, textView.shadowDy, textView.shadowColor)
        }
    }
}

class ShadowDy(resTitle: String?, resType: String?, defId: Int) : SkinAttr(resTitle, resType, defId) {
    override fun apply(view: View, delegate: SkinDelegate) {
        val textView = view as? TextView ?: return
        delegate.getDimension(resTitle ?: "", resType ?: "dimen", defId)?.let {
            textView.setShadowLayer(textView.shadowRadius, textView.shadowDx, it, textView.shadowColor)
        }
    }
}

class ShadowRadius(resTitle: String?, resType: String?, defId: Int) : SkinAttr(resTitle, resType, defId) {
    override fun apply(view: View, delegate: SkinDelegate) {
        val textView = view as? TextView ?: return
        delegate.getDimension(resTitle ?: "", resType ?: "dimen", defId)?.let {
            textView.setShadowLayer(it, textView.shadowDx, textView.shadowDy, textView.shadowColor)
        }
    }
}
