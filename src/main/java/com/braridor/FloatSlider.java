package com.braridor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.List;

/**
 * Horizontal slider: a handle dragged along a track whose ends stand for min and max. The nearest
 * of its values becomes value, with its label, and the listener is told the slider's name.
 */
public final class FloatSlider extends Widget {

	public float value = 0;
	public String label = "";
	public SliderListener listener;

	String name = "";
	List<Float> values;
	List<String> labels;
	float min = 0;
	float max = 0;
	float firstValue = 0;
	boolean valueSet = false;
	boolean dragging = false;

	Bitmap track;
	Bitmap handle;
	Rect trackSrc = new Rect();
	Rect trackDst = new Rect();
	Rect handleSrc = new Rect();
	Rect handleDst = new Rect();

	public final void setValues(List<Float> values, List<String> labels) {
		this.values = values;
		this.labels = labels;
	}

	/**
	 * name is kept as the same object, since listeners compare it by reference.
	 */
	public final void configure(String name, int left, int top, int width, int height,
			Bitmap track, Bitmap handle, float min, float max) {
		this.name = name;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.track = track;
		this.handle = handle;
		this.min = min;
		this.max = max;
		trackSrc.set(0, 0, track.getWidth(), track.getHeight());
		trackDst.set(left, top, left + width, top + height);
		handleSrc.set(0, 0, handle.getWidth(), handle.getHeight());
	}

	/**
	 * Takes the value nearest to v; the first value set is the one resetValue returns to.
	 */
	public final void setValue(float v) {
		select(nearestIndex(v));
		if (!valueSet) {
			firstValue = value;
			valueSet = true;
		}
	}

	public final void resetValue() {
		setValue(firstValue);
		if (listener != null)
			listener.onValueChanged(name);
	}

	private int nearestIndex(float v) {
		int nearest = 0;
		for (int i = 1; i < values.size(); i++) {
			if (Math.abs(values.get(i) - v) < Math.abs(values.get(nearest) - v))
				nearest = i;
		}
		return nearest;
	}

	private void select(int index) {
		value = values.get(index);
		label = labels.get(index);
	}

	@Override
	public final void draw(Canvas g) {
		if (visible) {
			g.drawBitmap(track, trackSrc, trackDst, null);
			int x = left + (int) ((value - min) / (max - min) * width);
			handleDst.set(x - height / 2, top, x + height / 2, top + height);
			g.drawBitmap(handle, handleSrc, handleDst, null);
		}
	}

	@Override
	public final boolean onTouch(MotionEvent event) {
		if (!visible)
			return false;
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Strict comparisons, as the buttons do: an edge does not count.
			if (!(x > left && x < left + width && y > top && y < top + height))
				return false;
			dragging = true;
		} else if (!dragging) {
			return false;
		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			dragging = false;
		}
		int index = nearestIndex(min + (x - left) / width * (max - min));
		if (values.get(index) != value) {
			select(index);
			if (listener != null)
				listener.onValueChanged(name);
		}
		return true;
	}
}
