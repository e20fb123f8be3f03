/*
 * Base type for every on-screen element: a position and size, a visible flag, and abstract draw
 * and onTouch, where onTouch returns whether the touch was consumed.
 */
package com.braridor;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Widget {

	public int width = 0;
	public int height = 0;
	public int left = 0;
	public int top = 0;

	public boolean visible = true;

	public abstract void draw(Canvas g);

	public abstract boolean onTouch(MotionEvent event);
}
