/*
 * A button drawn from a base bitmap with an optional overlay bitmap under it, both enlarged while
 * pressed. A press inside overlayDst followed by a release sends value to the listener. baseImage
 * and its rectangles must be assigned before draw, and overlayImage too whenever showOverlay is
 * true.
 */
package com.braridor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

public final class ToggleButton extends Widget {

	Bitmap overlayImage;
	Bitmap baseImage;

	public Rect bounds = new Rect();

	Rect overlaySrc = new Rect();
	Rect overlayDst = new Rect();
	Rect pressedOverlayDst = new Rect();

	Rect baseSrc = new Rect();
	Rect baseDst = new Rect();
	Rect pressedBaseDst = new Rect();

	int anchorX = 0;
	int anchorY = 0;

	boolean pressed = false;
	public String value = "";
	public String label = "";
	public String subtitle = "";

	public int labelSize = 0;
	public int spacing = 0;
	Paint paint = new Paint();
	public PathSelectListener listener;

	boolean enabled = true;
	boolean showOverlay = false;
	float alpha = 0;

	@Override
	public final void draw(Canvas g) {
		if (visible) {
			// draw unpressed image
			if (!pressed) {

				// draw overlay if active
				if (showOverlay)
					g.drawBitmap(overlayImage, overlaySrc, overlayDst, null);

				g.drawBitmap(baseImage, baseSrc, baseDst, null);
			}

			else {

				// draw overlay if active
				if (showOverlay)
					g.drawBitmap(overlayImage, overlaySrc, pressedOverlayDst, null);

				g.drawBitmap(baseImage, baseSrc, pressedBaseDst, null);
			}
		}
	}

	@Override
	public final boolean onTouch(MotionEvent event) {
		boolean consumed = false;
		if (visible) {
			float x = event.getX();
			float y = event.getY();

			// Hits are tested against overlayDst even when the overlay is hidden, and against the
			// unpressed rectangle.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				boolean hit = x > overlayDst.left && x < overlayDst.right
						&& y > overlayDst.top && y < overlayDst.bottom;
				if (hit) {
					pressed = true;
					consumed = true;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (pressed && listener != null) {
					listener.navigate(value);
					pressed = false;
					consumed = true;
				}
			}
		}
		return consumed;
	}
}
