// Small stand-in for the com.flask.colorpicker library, written for this project, with only the
// members the app calls.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
	void onColorSelected(int selectedColor);
}
