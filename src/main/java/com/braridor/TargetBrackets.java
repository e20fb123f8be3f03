/*
 * Draws four corner brackets that start wide and close in on a point, then turn green or red when
 * a result arrives. setup fixes the centre, the arm length and the final radius, then calls reset;
 * update, called each frame, eases the radius and hides the widget after a timeout.
 */
package com.braridor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

public final class TargetBrackets extends Widget {

	Paint paint = new Paint();
	float radius = 0;
	float targetRadius = 0;
	int color = 0;

	public long startTime = 0;
	public boolean resolved = false;

	public final void reset() {
		radius = 250;
		startTime = System.currentTimeMillis();
		// Restores the white stored in color, undoing a previous result's colour.
		paint.setColor(color);
		resolved = false;
		visible = true;
	}

	public final void setup(int size, int x, int y) {
		left = x;
		top = y;
		width = size;
		// The final radius is the arm length plus 5, so the brackets stop just outside a box of
		// that size.
		targetRadius = size + 5;
		color = 0xFFFFFFFF;

		paint.setStrokeWidth(2);
		paint.setColor(color);

		reset();
	}

	@Override
	public final void draw(Canvas g) {
		if (visible) {
			// left and top are the centre; each corner sits at ±radius, with arms of length width
			// pointing inward.
			int drawX = (int) (left - radius);
			int drawY = (int) (top - radius);

			// upper left
			g.drawLine(drawX, drawY, drawX + width, drawY, paint);
			g.drawLine(drawX, drawY, drawX, drawY + width, paint);

			// upper right
			drawX = (int) (left + radius);
			drawY = (int) (top - radius);
			g.drawLine(drawX, drawY, drawX - width, drawY, paint);
			g.drawLine(drawX, drawY, drawX, drawY + width, paint);

			// lower left
			drawX = (int) (left - radius);
			drawY = (int) (top + radius);
			g.drawLine(drawX, drawY, drawX + width, drawY, paint);
			g.drawLine(drawX, drawY, drawX, drawY - width, paint);

			// lower right
			drawX = (int) (left + radius);
			drawY = (int) (top + radius);
			g.drawLine(drawX, drawY, drawX - width, drawY, paint);
			g.drawLine(drawX, drawY, drawX, drawY - width, paint);
		}
	}

	public final void setResult(boolean result) {
		if (result)
			paint.setColor(0xFF00FF00);
		else
			paint.setColor(0xFFFF0000);
		resolved = true;
		startTime = System.currentTimeMillis();
	}

	@Override
	public final boolean onTouch(MotionEvent event) {
		return false;
	}

	public final void update() {
		if (visible) {
			// Each call closes one sixth of the remaining gap: with size 20 the target is 25, and
			// the first step goes from 250 to 212.5.
			radius += (targetRadius - radius) / 6;

			// Unresolved brackets hide 10 s after reset; resolved ones hide 2 s after setResult,
			// which restarts startTime.
			if ((System.currentTimeMillis() - startTime) > 10000 && !resolved)
				visible = false;
			if (resolved) {
				if ((System.currentTimeMillis() - startTime) > 2000)
					visible = false;
			}

		}
	}
}
