package com.braridor;

/**
 * A point in space; Projector writes its depth and screen position when it projects it.
 */
public final class Vec3 {
	public float x = 0;
	public float y = 0;
	public float z = 0;

	public float depth = 0;
	public int screenX = 0;
	public int screenY = 0;
}
