/*
 * Draws one bitmap stretched over a fixed screen rectangle and takes no touch input.
 */
package com.braridor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

public final class ImageWidget extends Widget {

	Bitmap image;
	Rect src = new Rect();
	public Rect dst = new Rect();
	public Rect bounds = new Rect();
	Rect tapBounds = new Rect();

	public Rect extraBounds = new Rect();

	public String text = "";

	public final void setImage(int left, int top, int width, int height,
			Bitmap image) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;

		this.image = image;

		// dst is the on-screen area and src covers the whole bitmap, so the full image is scaled
		// into dst; image must be non-null because its size is read here.
		dst.left = left;
		dst.right = left + width;
		dst.top = top;
		dst.bottom = top + height;

		src.left = 0;
		src.top = 0;
		src.right = image.getWidth();
		src.bottom = image.getHeight();
	}

	@Override
	public final void draw(Canvas g) {
		if (visible) {
			if (image != null)
				g.drawBitmap(image, src, dst, null);
		}
	}

	@Override
	public final boolean onTouch(MotionEvent event) {
		if (visible) {

		}
		// Never consumes a touch, so a WidgetGroup keeps offering the event to the widgets below.
		return false;
	}
}
