package syu.recyclerview;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the syu RecyclerView helpers: the holder of a NodeAdapter row, with setters for the
 * row's child views by id. A setter whose view is not in the row does nothing.
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    public ViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public <T extends View> T findViewById(int id) {
        return itemView.findViewById(id);
    }

    public void setTextView(int id, CharSequence text) {
        TextView view = findViewById(id);
        if (view != null) view.setText(text);
    }

    public void setTextView(int id, int resId) {
        TextView view = findViewById(id);
        if (view != null) view.setText(resId);
    }

    /** Sets where the text is ellipsized. */
    public void setTextView(int id, TextUtils.TruncateAt where) {
        TextView view = findViewById(id);
        if (view != null) view.setEllipsize(where);
    }

    public void setImageView(int id, Drawable drawable) {
        ImageView view = findViewById(id);
        if (view != null) view.setImageDrawable(drawable);
    }

    public void setImageView(int id, int resId) {
        ImageView view = findViewById(id);
        if (view != null) view.setImageResource(resId);
    }

    /**
     * Non-null in Kotlin, so that setImageView(id, null) means the Drawable one; a nullable bitmap
     * goes to setImageViewWithBimap.
     */
    public void setImageView(int id, @NonNull Bitmap bitmap) {
        setImageViewWithBimap(id, bitmap);
    }

    public void setImageViewWithBimap(int id, Bitmap bitmap) {
        ImageView view = findViewById(id);
        if (view != null) view.setImageBitmap(bitmap);
    }

    public void setSelected(int id, boolean selected) {
        View view = findViewById(id);
        if (view != null) view.setSelected(selected);
    }

    /** Shows the view, or hides it as GONE. */
    public void setVisible(int id, boolean visible) {
        View view = findViewById(id);
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
