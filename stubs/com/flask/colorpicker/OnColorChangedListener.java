package com.flask.colorpicker;

/**
 * Stand-in for the colour-picker library's (com.flask.colorpicker) change listener: hears the
 * colour while the user moves over the wheel or the lightness slider.
 */
public interface OnColorChangedListener {
    void onColorChanged(int selectedColor);
}
