/*
 * A tappable rectangle with an optional background bitmap and one, two or three lines of text
 * centred on it. configure fixes bounds, the enlarged pressed rectangle and the text paint;
 * configureTriple sets the two extra lines and turns on the three-line layout before calling
 * configure. A press inside the bounds makes draw use the enlarged rectangle, and the next release
 * hands payload to the listener's navigate.
 */
package com.braridor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

public final class LabeledButton extends Widget {

	Bitmap image;
	Rect imageSrc = new Rect();
	public Rect bounds = new Rect();
	public Rect pressedBounds = new Rect();

	Bitmap overlay;
	Rect overlaySrc = new Rect();
	public Rect overlayBounds = new Rect();

	boolean pressed = false;
	public String payload = "";
	public String primaryText = "";
	public String secondaryText = "";
	public String tertiaryText = "";

	public int textSize = 0;
	public int textColor = 0;
	Paint textPaint = new Paint();
	/**
	 * Receives payload on release; with no listener, a tap only toggles the pressed look.
	 */
	public PathSelectListener listener;

	/**
	 * stacked draws primary above secondary and is cleared by setPrimaryText; threeLines, once set
	 * by configureTriple, takes precedence over it.
	 */
	public boolean stacked = false;
	boolean threeLines = false;
	boolean overlayVisible = false;
	Paint overlayPaint = new Paint();

	public int index = 0;
	float fade = 0.f;

	public final void configure(String text, int textSize, String payload,
			int left, int top, int width, int height, Bitmap image) {
		this.payload = payload;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;

		this.image = image;

		bounds.left = left;
		bounds.right = left + width;
		bounds.top = top;
		bounds.bottom = top + height;

		// pressedBounds is set only when there is an image, because only the image is drawn larger
		// while pressed.
		if (image != null) {
			imageSrc.left = 0;
			imageSrc.right = image.getWidth();
			imageSrc.top = 0;
			imageSrc.bottom = image.getHeight();

			// The pressed rectangle is 1.5 times the size about the same centre; width / 2 is
			// integer division first, so left 0 and width 101 give centre 50 and half-extent 75,
			// spanning -25 to 125.
			pressedBounds.left = (int) (bounds.centerX() - width / 2 * 1.5f);
			pressedBounds.right = (int) (bounds.centerX() + width / 2 * 1.5f);
			pressedBounds.top = (int) (bounds.centerY() - height / 2 * 1.5f);
			pressedBounds.bottom = (int) (bounds.centerY() + height / 2 * 1.5f);
		}

		this.textSize = textSize;
		this.primaryText = text;
		textColor = 0xFFFFFFFF;

		// finish setting up text Paint object
		textPaint.setTextSize(textSize);
		textPaint.setColor(0xFFFFFFFF);
	}

	public final void setPrimaryText(String text) {
		primaryText = text;
		stacked = false;
	}

	public final void setTexts(String primary, String secondary, String tertiary) {
		primaryText = primary;
		secondaryText = secondary;
		tertiaryText = tertiary;
	}

	public final void configureTriple(String primary, String secondary, String tertiary,
			int textSize, String payload, int left, int top, int width,
			int height, Bitmap image) {
		threeLines = true;
		secondaryText = secondary;
		tertiaryText = tertiary;
		this.configure(primary, textSize, payload, left, top, width, height, image);
	}

	@Override
	public final void draw(Canvas g) {
		if (visible) {
			// draw image background
			if (image != null) {
				if (!pressed)
					g.drawBitmap(image, imageSrc, bounds, null);
				else
					g.drawBitmap(image, imageSrc, pressedBounds, null);
			}
			// overlay, overlaySrc and overlayBounds must be assigned before overlayVisible is
			// turned on.
			if (overlayVisible)
				g.drawBitmap(overlay, overlaySrc, overlayBounds, overlayPaint);

			// draw text
			Rect textBound1 = new Rect();
			Rect textBound2 = new Rect();
			Rect textBound3 = new Rect();

			// Primary ends 2 px left of centre and is vertically centred; secondary starts 2 px
			// right of centre with its baseline 2 px above centre; tertiary sits below it, one
			// text height plus 1 px under centre.
			if (threeLines) {
				textPaint.getTextBounds(primaryText, 0, primaryText.length(),
						textBound1);
				textPaint.getTextBounds(secondaryText, 0,
						secondaryText.length(), textBound2);
				textPaint.getTextBounds(tertiaryText, 0, tertiaryText.length(),
						textBound3);
				g.drawText(primaryText, bounds.centerX() - textBound1.width()
						- 2, bounds.centerY() - textBound1.centerY(),
						textPaint);
				g.drawText(secondaryText, bounds.centerX() + 2,
						bounds.centerY() - 2, textPaint);
				g.drawText(tertiaryText, bounds.centerX() + 2,
						bounds.centerY() + textBound3.height() + 1, textPaint);
			} else if (stacked) {
				textPaint.getTextBounds(primaryText, 0, primaryText.length(),
						textBound1);
				textPaint.getTextBounds(secondaryText, 0,
						secondaryText.length(), textBound2);
				g.drawText(primaryText, bounds.centerX() - textBound1.centerX(),
						bounds.centerY() - 2, textPaint);
				g.drawText(secondaryText, bounds.centerX()
						- textBound2.centerX(), bounds.centerY()
						+ textBound1.height() + 1, textPaint);
			} else {
				textPaint.getTextBounds(primaryText, 0, primaryText.length(),
						textBound1);
				// A text box's centerY is negative because glyphs sit above the baseline, so
				// subtracting it lowers the baseline until the glyphs straddle the centre.
				g.drawText(primaryText, bounds.centerX() - textBound1.centerX(),
						bounds.centerY() - textBound1.centerY(), textPaint);
			}
		}
	}

	@Override
	public final boolean onTouch(MotionEvent event) {
		boolean consumed = false;
		if (visible) {
			float x = event.getX();
			float y = event.getY();

			// Edges use strict comparisons, so a touch exactly on the border misses.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				boolean hit = x > bounds.left && x < bounds.right
						&& y > bounds.top && y < bounds.bottom;
				if (hit) {
					pressed = true;
					consumed = true;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// The release is not checked against the bounds; any ACTION_UP after a press
				// triggers navigate.
				if (pressed && listener != null) {
					listener.navigate(payload);
					consumed = true;
				}
				// pressed is cleared on every release, with or without a listener.
				pressed = false;
			}
		}
		return consumed;
	}
}
