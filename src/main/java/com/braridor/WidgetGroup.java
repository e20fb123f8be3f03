/*
 * Holds child widgets, drawing them in list order and offering touches in reverse, so the
 * last-drawn, topmost child gets the first chance; a hidden group draws nothing and takes no
 * touches.
 */
package com.braridor;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;

public final class WidgetGroup extends Widget {

	public ArrayList<Widget> children = new ArrayList<Widget>();

	float alpha = 0;

	@Override
	public final void draw(Canvas g) {
		if (visible)
			for (int i = 0; i < children.size(); i++)
				children.get(i).draw(g);
	}

	@Override
	public final boolean onTouch(MotionEvent event) {
		boolean res = false;
		if (visible)
			for (int i = children.size() - 1; i >= 0; i--) {
				// The first child that returns true ends the walk, and the children beneath it
				// never see the event.
				res = children.get(i).onTouch(event);
				if (res)
					return res;
			}
		return res;
	}

}
