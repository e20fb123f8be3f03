/*
 * A horizontal progress bar: a translucent white fill whose width follows a fraction, a green
 * outline around the full bounds, and blue text centred on top. configure fixes the geometry and
 * paints; setProgress stores the fraction and text that the next draw uses.
 */
package com.braridor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

public final class ProgressPanel extends Widget {

	public Rect bounds = new Rect();
	public Rect fillBounds = new Rect();

	public String text = "";

	public int textSize = 0;

	public int maxValue = 0;
	Paint textPaint = new Paint();
	Paint fillPaint = new Paint();
	Paint barPaint = new Paint();
	float progress = 0;

	/**
	 * perc is a fraction of the bar width, not a percentage: 0.25 on a 400-wide bar fills 100 px;
	 * values are not clamped.
	 */
	public final void setProgress(float perc, String text) {
		progress = perc;
		this.text = text;
	}

	public final void configure(int textSize, int left, int top, int width,
			int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;

		bounds.left = left;
		bounds.right = left + width;
		bounds.top = top;
		bounds.bottom = top + height;

		fillBounds.left = left;
		fillBounds.right = left + width;
		fillBounds.top = top;
		fillBounds.bottom = top + height;

		this.textSize = textSize;

		// finish setting up text Paint object
		textPaint.setTextSize(textSize);
		textPaint.setColor(0xFF0000FF);

		// set fill paint color
		fillPaint.setColor(Color.argb(220, 255, 255, 255));
		barPaint.setColor(0xFF00FF00);
		barPaint.setStrokeWidth(2.f);
	}

	@Override
	public final void draw(Canvas g) {
		if (visible) {
			// update width based on progress:
			fillBounds.right = (int) (fillBounds.left + bounds.width()
					* progress);
			g.drawRect(fillBounds, fillPaint);

			// draw outline
			g.drawLine(bounds.left, bounds.top, bounds.right, bounds.top,
					barPaint);
			g.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom,
					barPaint);
			g.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom,
					barPaint);
			g.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom,
					barPaint);

			// draw text
			Rect textBounds = new Rect();

			// text must not be null; it starts as an empty string.
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
			g.drawText(text, bounds.centerX() - textBounds.centerX(),
					bounds.centerY() - textBounds.centerY(), textPaint);

		}
	}

	@Override
	public final boolean onTouch(MotionEvent event) {
		boolean res = false;
		if (visible) {

		}
		// Never consumes a touch.
		return res;
	}
}
