/*
 * A widget that stretches a bitmap over its rectangle and centres one or two lines of white text
 * on it. configure must be called before draw, because draw reads image and dstRect. onTouch
 * always returns false, so touches pass through to other widgets.
 */
package com.braridor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

public final class TextLabel extends Widget {
	public Rect margin = new Rect();
	Bitmap image;
	Rect srcRect = new Rect();
	Rect dstRect = new Rect();
	public String text= "";
	public String secondLine= "";
	public int textSize=0;
	public int textColor=0;
	Paint textPaint = new Paint();
	/**
	 * configure doesn't set this flag, so secondLine is drawn only when other code sets twoLines
	 * to true.
	 */
	boolean twoLines = false;
	@Override
	public final void draw(Canvas g) {
		if (visible){
			g.drawBitmap(image, srcRect, dstRect, null);
			Rect rect = new Rect();
			Rect rect2 = new Rect();
			if(twoLines)
			{
				textPaint.getTextBounds(text, 0, text.length(), rect);
				textPaint.getTextBounds(secondLine, 0, secondLine.length(), rect2);
				// The first baseline sits 2 px above the centre and the second sits one text
				// height plus 1 px below it, so the pair straddles the centre. Subtracting the
				// bounds' centerX centres each line horizontally.
				g.drawText(text, dstRect.centerX()-rect.centerX(), dstRect.centerY()-2, textPaint);
				g.drawText(secondLine, dstRect.centerX()-rect2.centerX(), dstRect.centerY()+rect.height()+1, textPaint);
			}
			else
			{
				textPaint.getTextBounds(text, 0, text.length(), rect);
				// Text bounds are measured from the baseline, so their centerY is usually
				// negative. Bounds from -20 to 4 give -8, which places the baseline 8 px below the
				// centre so the glyphs sit centred.
				g.drawText(text, dstRect.centerX()-rect.centerX(), dstRect.centerY()-rect.centerY(), textPaint);
			}
		}
	}
	public final void configure(String text, int textSize,int left,int top, int width, int height, Bitmap image){
		this.left=left;
		this.top=top;
		this.width=width;
		this.height=height;
		this.image=image;
		srcRect.left=0;
		srcRect.right=image.getWidth();
		srcRect.top=0;
		srcRect.bottom=image.getHeight();
		dstRect.left=left;
		dstRect.right=left+width;
		dstRect.top=top;
		dstRect.bottom=top+height;
		this.textSize=textSize;
		this.text=text;
		// draw does not read textColor; the colour actually used comes from the setColor call on
		// textPaint below.
		textColor=0xFFFFFFFF;
		textPaint.setTextSize(textSize);
		textPaint.setColor(0xFFFFFFFF);
	}
	@Override
	public final boolean onTouch(MotionEvent event) {
		return false;
	}
}
