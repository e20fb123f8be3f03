package com.braridor;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One row of a WheelMenu: a two-corner mesh whose corners are its vertices and whose origin is its
 * position. Items order farthest first, so drawing in order puts nearer rows on top.
 */
public final class WheelItem extends Mesh3D implements Comparable<WheelItem> {
	public Vec3[] corners = vertices;
	public Vec3 origin = position;
	public Vec3[] normals = new Vec3[2];
	public int segments = 0;
	public int mesh = DEFAULT_SHAPE;
	public int slot = 0;
	public int slotWidth = 0;
	public int imgHeight = 0;
	public Rect source = new Rect();
	public Rect destRect = new Rect();
	public Rect rowRect = new Rect();
	public float scale = 0;
	public Bitmap image;
	public Paint textPaint = new Paint();
	public Paint rowPaint = new Paint();
	public Paint highlightPaint = new Paint();
	public String label = "";
	public String path = "";
	public float angle = 0;
	public boolean selected = false;

	public WheelItem() {
		super(2);
	}

	@Override
	public final int compareTo(WheelItem other) {
		return Float.compare(other.corners[0].depth, corners[0].depth);
	}
}
