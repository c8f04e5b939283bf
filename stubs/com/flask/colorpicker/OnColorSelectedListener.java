package com.flask.colorpicker;

/**
 * Stand-in for the colour-picker library's (com.flask.colorpicker) selection listener: hears the
 * colour that the user settles on, when the finger leaves the wheel.
 */
public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
