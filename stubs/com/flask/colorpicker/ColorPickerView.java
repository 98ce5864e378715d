// Small stand-in for the com.flask.colorpicker library, written for this project, with only the
// members the app calls.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel of dots: hue by angle, saturation by ring (density rings, value 1), with the
 * selected colour shown in a bar below the wheel. Touching the wheel selects the nearest dot.
 */
public class ColorPickerView extends View {

	public enum WHEEL_TYPE { FLOWER, CIRCLE }

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float dp;
	private int density = 10;
	private int selectedColor = Color.WHITE;
	private OnColorSelectedListener listener;

	public ColorPickerView(Context context) {
		super(context);
		dp = context.getResources().getDisplayMetrics().density;
	}

	public void setDensity(int density) { this.density = Math.max(2, density); invalidate(); }
	public void setRenderer(WHEEL_TYPE type) { invalidate(); } // both types are drawn as a circle of dots
	public void setInitialColor(int color) { selectedColor = color; invalidate(); }
	public int getSelectedColor() { return selectedColor; }
	public void setOnColorSelectedListener(OnColorSelectedListener l) { listener = l; }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (250 * dp);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size + (int) (40 * dp), heightMeasureSpec));
	}

	private float radius() { return Math.min(getWidth(), getHeight() - 40 * dp) / 2f - 8 * dp; }
	private int dotsInRing(int ring) { return ring == 0 ? 1 : ring * 6; }

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = (getHeight() - 40 * dp) / 2f, step = radius() / (density - 1);
		paint.setStyle(Paint.Style.FILL);
		for (int ring = 0; ring < density; ring++) {
			int n = dotsInRing(ring);
			for (int i = 0; i < n; i++) {
				double angle = 2 * Math.PI * i / n;
				paint.setColor(Color.HSVToColor(new float[]{(float) Math.toDegrees(angle), ring / (float) (density - 1), 1f}));
				canvas.drawCircle(cx + (float) (ring * step * Math.cos(angle)), cy + (float) (ring * step * Math.sin(angle)), step * 0.45f, paint);
			}
		}
		// marker on the selected colour's place in the wheel
		float[] hsv = new float[3];
		Color.colorToHSV(selectedColor, hsv);
		double a = Math.toRadians(hsv[0]);
		float r = hsv[1] * radius();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * dp);
		paint.setColor(Color.BLACK);
		canvas.drawCircle(cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), step * 0.6f, paint);
		// the selected colour itself
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(selectedColor);
		canvas.drawRect(8 * dp, getHeight() - 32 * dp, getWidth() - 8 * dp, getHeight() - 8 * dp, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		canvas.drawRect(8 * dp, getHeight() - 32 * dp, getWidth() - 8 * dp, getHeight() - 8 * dp, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)
			return super.onTouchEvent(event);
		float dx = event.getX() - getWidth() / 2f, dy = event.getY() - (getHeight() - 40 * dp) / 2f;
		int ring = Math.round(Math.min(1f, (float) Math.hypot(dx, dy) / radius()) * (density - 1));
		int n = dotsInRing(ring);
		double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
		float hue = (float) (Math.round(angle / 360 * n) % n * 360.0 / n);
		selectedColor = Color.HSVToColor(new float[]{hue, ring / (float) (density - 1), 1f});
		if (listener != null)
			listener.onColorSelected(selectedColor);
		invalidate();
		if (action == MotionEvent.ACTION_DOWN)
			getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}
}
