// Stand-in for the flask colour picker library (not served): told each time a colour is picked.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
