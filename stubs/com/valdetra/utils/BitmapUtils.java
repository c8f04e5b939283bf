package com.valdetra.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the head unit's bitmap helpers.
 */
public class BitmapUtils {
    /** Draws the drawable at its intrinsic size (1x1 where it has none). */
    public static Bitmap drawable2Bitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(drawable.getIntrinsicWidth(), 1);
        int h = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** A width x height bitmap filled with the colour. */
    public static Bitmap createColorBitmap(float width, float height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max((int) width, 1), Math.max((int) height, 1), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The bitmap scaled to width x height with corners rounded by radius; the source is kept. */
    public static Bitmap filletBitmap(Bitmap src, float width, float height, float radius) {
        return filletBitmap(src, width, height, radius, false);
    }

    /**
     * The bitmap scaled to width x height with corners rounded by radius; the source is recycled
     * when recycleSource is true (a temporary bitmap).
     */
    public static Bitmap filletBitmap(Bitmap src, float width, float height, float radius, boolean recycleSource) {
        if (src == null || src.isRecycled() || width <= 0 || height <= 0) return null;
        Bitmap out = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setScale(width / src.getWidth(), height / src.getHeight());
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(out).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        if (recycleSource) src.recycle();
        return out;
    }
}
