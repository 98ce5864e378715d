// Small stand-in for the com.flask.colorpicker library, written for this project, with only the
// members the app calls.
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

public class ColorPickerDialogBuilder {

	private final AlertDialog.Builder builder;
	private final ColorPickerView pickerView;

	private ColorPickerDialogBuilder(Context context) {
		builder = new AlertDialog.Builder(context);
		pickerView = new ColorPickerView(context);
	}

	public static ColorPickerDialogBuilder with(Context context) { return new ColorPickerDialogBuilder(context); }
	public ColorPickerDialogBuilder setTitle(String title) { builder.setTitle(title); return this; }
	public ColorPickerDialogBuilder initialColor(int color) { pickerView.setInitialColor(color); return this; }
	public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE type) { pickerView.setRenderer(type); return this; }
	public ColorPickerDialogBuilder density(int density) { pickerView.setDensity(density); return this; }

	public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
		pickerView.setOnColorSelectedListener(listener);
		return this;
	}

	public ColorPickerDialogBuilder setPositiveButton(CharSequence text, final ColorPickerClickListener listener) {
		builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int color = pickerView.getSelectedColor();
				if (listener != null)
					listener.onClick(dialog, color, new Integer[]{color});
			}
		});
		return this;
	}

	public ColorPickerDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		builder.setNegativeButton(text, listener);
		return this;
	}

	public AlertDialog build() {
		// The dialog shows only the wheel; the library's builder also adds lightness and alpha
		// sliders unless they are turned off.
		FrameLayout frame = new FrameLayout(builder.getContext());
		frame.addView(pickerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		builder.setView(frame);
		return builder.create();
	}
}
