/*
 * A tappable thumbnail tile whose picture is painted once into its own offscreen bitmap. configure
 * sizes the tile and allocates that bitmap, and setFile stores the file. renderBitmap, called
 * after both, draws the file that FileFinder.findLatestFile returns for '.jpg', inside a white
 * frame. draw blits the bitmap, enlarged while pressed, and a release after a press sends path to
 * the listener.
 */
package com.braridor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.io.File;

public final class TextBitmapButton extends Widget {

	Bitmap bitmap;
	File file;

	public Rect bounds = new Rect();
	Rect srcRect = new Rect();
	Rect dstRect = new Rect();
	Rect pressedDst = new Rect();
	Rect extraBounds = new Rect();
	Rect tempBounds = new Rect();
	Rect gridBounds = new Rect();

	int index = 0;
	int scale = 0;
	boolean pressed = false;
	public String path = "";
	public String name = "";
	public String extension = "";

	public int textSize = 0;
	public int textColor = 0;
	Paint paint = new Paint();
	public PathSelectListener listener;

	boolean enabled = true;
	boolean showImage = false;
	float alpha = 0;

	public final void configure(String path, int left, int top, int size) {
		this.path = path;
		this.left = left;
		this.top = top;
		width = size;
		// The bitmap is 1.1 × size wide and 1.2 × size tall: size 100 gives 110×120, drawn into a
		// 100×120 dstRect.
		height = (int) (size * 1.2);

		bitmap = Bitmap.createBitmap((int) (size * 1.1f), height,
				Bitmap.Config.ARGB_8888);

		srcRect.left = 0;
		srcRect.right = bitmap.getWidth();
		srcRect.top = 0;
		srcRect.bottom = bitmap.getHeight();

		// left and top are the tile's bottom-right corner; dstRect reaches size leftward and
		// height upward from it.
		dstRect.left = left - size;
		dstRect.right = left;
		dstRect.top = top - height;
		dstRect.bottom = top;

		// Same 1.5× enlargement about the centre as the other buttons, with integer halving first.
		pressedDst.left = (int) (dstRect.centerX() - width / 2 * 1.5f);
		pressedDst.right = (int) (dstRect.centerX() + width / 2 * 1.5f);
		pressedDst.top = (int) (dstRect.centerY() - height / 2 * 1.5f);
		pressedDst.bottom = (int) (dstRect.centerY() + height / 2 * 1.5f);
	}

	public final void renderBitmap() {
		Canvas g = new Canvas(bitmap);
		Paint gPaint = new Paint(Color.WHITE);

		int iSize = width;

		File f = FileFinder.findLatestFile(file, ".jpg");

		Rect bounds1 = new Rect();
		Rect bounds2 = new Rect();
		if (f != null) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();

				// first we get bounds only for the image size
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(f.toString(), options);
				options.inJustDecodeBounds = false;

				// the proper samplesize based on the original size and our
				// desired size
				int samplesize = options.outWidth / iSize;
				options.inSampleSize = samplesize;

				// now we grab the final bitmap at around our size
				options.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeFile(f.toString(), options);
				bounds1.left = 0;
				bounds1.right = bitmap.getWidth();
				bounds1.top = 0;
				bounds1.bottom = bitmap.getHeight();

				// center the decoded image in the button bitmap
				bounds2.left = srcRect.centerX() - bitmap.getWidth() / 2;
				bounds2.right = srcRect.centerX() + bitmap.getWidth() / 2;
				bounds2.top = iSize / 2 - bitmap.getHeight() / 2;
				bounds2.bottom = iSize / 2 + bitmap.getHeight() / 2;

				g.drawColor(Color.WHITE);
				g.drawBitmap(bitmap, bounds1, bounds2, null);

			} catch (Exception ex) {
				g.drawColor(Color.BLACK);
			}
		} else
			g.drawColor(Color.BLACK);

		gPaint.setColor(Color.WHITE);

		// draw white border
		g.drawRect(0, 0, (int) (iSize * .06f), bitmap.getHeight(), gPaint);
		g.drawRect((int) (iSize * 1.04f), 0, bitmap.getWidth(),
				bitmap.getHeight(), gPaint);
		g.drawRect(0, 0, bitmap.getWidth(), (int) (iSize * .08f), gPaint);
		g.drawRect(0, (int) (iSize * 1.0f), bitmap.getWidth(),
				bitmap.getHeight(), gPaint);
	}

	@Override
	public final void draw(Canvas g) {
		if (visible) {
			// draw unpressed image
			if (!pressed)
				g.drawBitmap(bitmap, srcRect, dstRect, null);

			else {
				g.drawBitmap(bitmap, srcRect, pressedDst, null);
			}
		}
	}

	@Override
	public final boolean onTouch(MotionEvent event) {
		boolean consumed = false;
		if (visible) {
			float x = event.getX();
			float y = event.getY();

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The hit test uses the normal rectangle, not the enlarged one.
				boolean hit = x > dstRect.left && x < dstRect.right && y > dstRect.top
						&& y < dstRect.bottom;
				if (hit) {
					pressed = true;
					consumed = true;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// pressed is cleared only when a listener receives the path.
				if (pressed && listener != null) {
					listener.navigate(path);
					pressed = false;
					consumed = true;
				}
			}
		}
		return consumed;
	}

	public final void setFile(File file) {
		this.file = file;
	}
}
