/*
 * Builds each item's bitmap and angle when it is added. On every frame it eases the rotation back
 * inside its limits, places each item on a circle of radius 400 offset by that rotation, and
 * projects it through scroller. It then sorts the items and draws those between 0 and 180 degrees
 * as an image with a label row beside it. setup or setupWithInset must run first, because onTouch
 * and draw both read scroller.
 */
package com.braridor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A list laid out on a circle and projected through a Projector. Dragging rotates it, and a tap
 * passes the item's path to callback.navigate.
 */
public final class WheelMenu extends Widget {
	public PathSelectListener callback;
	public ArrayList<WheelItem> items = new ArrayList<WheelItem>();
	public Projector scroller;
	private boolean dragging = false;
	public float rotation = -180f;
	private float itemHeight = 31;
	@Override
	public final boolean onTouch(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		float fovX = 60000f;

		// Despite its name, worldX comes from the vertical position y, scaled by fovX/focalLength,
		// so vertical drags turn the wheel.
		float worldX = ((y - scroller.viewWidth/2)) * fovX
				/ scroller.focalLength;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Captures the start of the gesture so that each move sets the rotation relative to
			// where the drag began, not cumulatively.
			downVal = worldX;
			downRot = rotation;

			dragging = true;
			// The first row whose rowRect contains the point wins. The list is re-sorted on every
			// draw, so this order follows the last sort.
			for (int i = 0; i < items.size(); i++) {
				// get bounds
				float left = items.get(i).rowRect.left;
				float top = items.get(i).rowRect.top;
				float right = items.get(i).rowRect.right;
				float bottom = items.get(i).rowRect.bottom;
				// test bounds
				boolean selected = true;
				selected = selected && (x > left);
				selected = selected && (x < right);
				selected = selected && (y > top);
				selected = selected && (y < bottom);
				if (selected) {
					downX = x;
					downY = y;
					selectRow = i;
					items.get(i).selected = true;
					didSelect = true;
					break;
				}
			}
			// draw counts this down and clears every selected flag when it reaches 1, so the row
			// highlight lasts about 29 frames.
			settleCount = 30;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// The rotation changes by half the world distance moved: a worldX change of 40 turns
			// the wheel 20 degrees.
			float relativeRotation = (worldX - downVal) / 2f;
			rotation = downRot + relativeRotation;
			// A Manhattan movement of more than 30 px turns the touch into a drag, so no
			// navigation happens on release.
			if (Math.abs(downX - x) + Math.abs(downY - y) > 30) {
				didSelect = false;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float relativeRotation = (worldX - downVal) / 2f;
			rotation = downRot + relativeRotation;
			dragging = false;
			if (didSelect && selectRow != -1) {
				didSelect = false;
				callback.navigate(items.get(selectRow).path);
				selectRow = -1;

			}
		}
		// Every event is consumed, whether or not a row was hit.
		return true;
	}

	float downX, downY;
	/**
	 * Places the camera at z 100000 looking at the origin; padding moves the drawn items down and
	 * also lowers bottomLimit.
	 */
	public final void setupWithInset(int width, int height, float padding) {
		scroller = new Projector(width, height);
		scroller.position.y = 0;
		scroller.position.z = 100000;
		scroller.position.x = 0;
		scroller.reset();
		offsetX = 0;
		bottomPadding = padding;
	}
	private float offsetX = 0;
	private float bottomPadding=0;
	/**
	 * Unlike setupWithInset, this leaves offsetX and bottomPadding at whatever values they already
	 * hold.
	 */
	public final void setup(int width, int height) {
		scroller = new Projector(width, height);
		scroller.position.y = 0;
		scroller.position.z = 100000;
		scroller.position.x = 0;
		scroller.reset();
	}
	float downVal;
	float downRot;
	int settleCount = 0;

	@Override
	public final void draw(Canvas g) {

		// With 10 items, an itemHeight of 25 and no padding, the limit is 180-250-20=-90. Past it,
		// each undragged frame moves the rotation 20% of the remaining gap and snaps it once
		// within 0.1.
		float bottomLimit = 180f - itemHeight * items.size() - 20f
				- bottomPadding / 2f;
		if ((rotation < bottomLimit) && !dragging) {
			rotation += 0.2f * (bottomLimit - rotation);
			if (Math.abs(bottomLimit - rotation) < 0.1) {
				rotation = bottomLimit;

			}
		}
		float topLimit = 50;
		if ((rotation > topLimit) && !dragging) {
			rotation += 0.2f * (topLimit - rotation);
			if (Math.abs(topLimit - rotation) < 0.1) {
				rotation = topLimit;

			}
		}
		for (int i = 0; i < items.size(); i++) {
			// Positions are recomputed even while the wheel is hidden. Depth z grows by 300 per
			// degree, and 3.1415 is used as pi.
			float absAngle = items.get(i).angle + rotation;
			items.get(i).origin.y=(float) (400
					* Math.cos((absAngle) / 180.0
							* 3.1415));
			items.get(i).origin.x = (float) (400 * Math.sin((absAngle)
					/ 180.0 * 3.1415) - 500);
			items.get(i).origin.z = 0 + absAngle * 300f;
		}
		if (visible) {

			if (settleCount > 0) {
				settleCount--;
			}
			if (settleCount == 1) {
				for (int i = 0; i < items.size(); i++) {
					items.get(i).selected = false;
				}
			}
			for (int i = 0; i < items.size(); i++) {
				WheelItem ic = items.get(i);
				scroller.projectMesh(ic);
			}
			// The order comes from WheelItem's compareTo, which runs after projection so it can
			// use this frame's projected values.
			Collections.sort(items);
			for (int i = 0; i < items.size(); i++) {
				items.get(i).rowRect.setEmpty();
				// Only items whose absolute angle is strictly between 0 and 180 degrees are laid
				// out; every other item keeps the empty rowRect set just above.
				if ((items.get(i).angle + rotation < 180f)
						&& (items.get(i).angle + rotation > 0)) {

					WheelItem item = items.get(i);
					int slot = items.get(i).slot;
					// only items in front of the camera are drawn
					if (item.corners[0].depth > 1.0f) {
						// The item bitmap is as wide as slotWidth, so slot 0 covers the whole
						// bitmap.
						item.source.left = slot * item.slotWidth;
						item.source.right = item.source.left + item.slotWidth;
						// Scale is the projected height of the 100-unit corner span divided by the
						// image height. A 50 px projection of a 100 px image gives 0.5, and with
						// slotWidth 80 that makes halfWidth 20, which keeps the aspect ratio.
						item.scale = (item.corners[0].screenY - item.corners[1].screenY) / item.imgHeight;
						int halfWidth = (int) (item.slotWidth * item.scale) >> 1;
						item.destRect.top = (int) (item.corners[1].screenY + bottomPadding);
						item.destRect.bottom = (int) (bottomPadding + item.corners[0].screenY);
						item.destRect.left = (int) (item.corners[1].screenX - halfWidth + offsetX);
						item.destRect.right = (int) (halfWidth + item.corners[1].screenX + offsetX);
						g.drawBitmap(item.image, item.source, item.destRect, item.textPaint);
						// The label size is 3% of the view width, and the label starts 6% of the
						// view width to the right of the image. Its baseline is half a text height
						// below the row centre.
						item.textPaint.setTextSize(scroller.viewWidth * 0.03f);
						item.textPaint.setColor(0xFFFFFFFF);
						Rect textBounds = new Rect();
						item.textPaint.getTextBounds(item.label, 0, item.label.length(), textBounds);
						int textHeight = textBounds.height();
						// rowRect, the touch target tested in onTouch, is emptied above for items
						// not drawn this frame.
						item.rowRect.left = (int) (item.destRect.right + scroller.viewWidth * 0.02f);
						item.rowRect.right = (int) (scroller.viewWidth * 0.95f);
						item.rowRect.top = item.destRect.top;
						item.rowRect.bottom = item.destRect.bottom;
						item.rowPaint.setARGB(64, 0, 0, 0);
						item.highlightPaint.setARGB(64, 255, 255, 255);
						if (!item.selected) {
							g.drawRect(item.rowRect, item.rowPaint);
						} else {
							g.drawRect(item.rowRect, item.highlightPaint);
						}
						g.drawText(item.label, scroller.viewWidth * 0.06f + item.destRect.right,
								textHeight / 2 + item.destRect.centerY(), item.textPaint);
					}
				}

			}
		}
	}

	public final void addItemResource(String label, Context context, int resource, String path){
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),resource);
		addItem(label, bitmap, path);
	}
	public final void addItem(String label, Bitmap image, String path) {
		// addItem spaces items 25 degrees apart and sets itemHeight to match, so bottomLimit fits
		// that spacing.
		addItemSized(label,image,path,25f);
		itemHeight = 25;
	}
	public final void addItemSized(String label,Bitmap image, String path, float gap) {
		WheelItem item = new WheelItem();
		int slotWidth = image.getWidth();
		int slotHeight = image.getHeight();
		for (int i = 0; i < item.corners.length; i++) {
			item.corners[i] = new Vec3();
		}
		for (int i = 0; i < item.normals.length; i++) {
			item.normals[i] = new Vec3();
		}
		item.origin.x=0;
		item.origin.y=0;item.origin.z=0;
		item.corners[0].x = 0.0f;
		item.corners[0].y = 0.0f;
		item.corners[0].z = 0.0f;
		item.corners[1].x = 0.0f;
		// corners[1] is 100 units above corners[0], and the distance between their projections
		// gives the on-screen scale in draw.
		item.corners[1].y = 100.0f;
		item.corners[1].z = 0.0f;
		item.slotWidth = slotWidth;
		item.imgHeight = slotHeight;
		item.source.top = 0;
		item.source.bottom = item.imgHeight;
		// The width ratio here works out to the original width, so the image is copied at its own
		// size into an ARGB_4444 bitmap owned by the item.
		item.image= Bitmap.createBitmap((int)((float)item.imgHeight/image.getHeight()*image.getWidth()), item.imgHeight, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(item.image);

		Rect srcRect = new Rect();
		Rect dstRect = new Rect();

		srcRect.left=0;
		srcRect.top=0;
		srcRect.right=image.getWidth();
		srcRect.bottom=image.getHeight();
		dstRect.left=0;
		dstRect.top=0;
		dstRect.right=item.image.getWidth();
		dstRect.bottom=item.image.getHeight();
				
		canvas.drawBitmap(image, srcRect,dstRect,null);
		item.segments = 2;
		item.mesh=Mesh3D.DEFAULT_SHAPE;
		item.label = label;
		item.path = path;
		// The item's angle is its index times gap: with a gap of 25 the third item sits at 50
		// degrees. itemHeight then takes the latest gap, which bottomLimit uses.
		item.angle = items.size() * gap;
		items.add(item);
		itemHeight = gap;
	}

	/**
	 * -1 means no row is pressed; onTouch resets it to -1 after navigating.
	 */
	int selectRow = -1;
	boolean didSelect = false;

}
