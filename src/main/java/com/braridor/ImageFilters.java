/*
 * Builds 4x5 Android ColorMatrix values for brightness, saturation and hue rotation. drawTiled
 * multiplies them together and writes the result back into the bitmap, copying each tile-sized
 * region through the filter into a scratch bitmap and then drawing it back in place.
 */
package com.braridor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public final class ImageFilters {
	/**
	 * Adds offs to R, G and B on the 0-255 scale and leaves alpha unchanged; offs 25.5 turns a
	 * channel value of 100 into 125.5.
	 */
	public static ColorMatrix brightnessMatrix(float offs){
		float[] src = new float[]{
				1,0,0,0,offs,
				0,1,0,0,offs,
				0,0,1,0,offs,
				0,0,0,1,0
		};
		ColorMatrix colorMatrix = new ColorMatrix(src);
		return colorMatrix;
	}
	/**
	 * Filters image in place one tile at a time, using tile as scratch, so both must be mutable.
	 * With postConcat, brightness applies first, then saturation, then hue. offs is a fraction, e.g.
	 * 0.1 adds 25.5.
	 */
	public static void drawTiled(Bitmap image, Bitmap tile, float hue, float saturation, float offs){
		Paint shaderPaint = new Paint();
		ColorMatrix colorMatrix = brightnessMatrix(255*offs);
		ColorMatrix c2=saturationMatrix(saturation);
		ColorMatrix c3=hueMatrix(hue);
		colorMatrix.postConcat(c2);
		colorMatrix.postConcat(c3);
				
		shaderPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		shaderPaint.setAntiAlias(true);
		Canvas tileCanvas = new Canvas(tile);
		Canvas imageCanvas = new Canvas(image);
		// The ceiling covers partial edges: an image 250 wide with a 100-wide tile needs 3
		// columns, and whatever the last tile draws beyond the image edge is clipped.
		int numCols = (int) Math.ceil((double) (image.getWidth())
				/ (double) (tile.getWidth()));
		int numRows = (int) Math.ceil((double) (image.getHeight())
				/ (double) (tile.getHeight()));
		for (int row = 0; row < numRows; row++) {
			for (int col = 0; col < numCols; col++) {
				// Drawing the image at a negative offset puts the region starting at (col*tileW,
				// row*tileH) at the tile's origin, filtered by shaderPaint.
				tileCanvas.drawBitmap(image, -col* tile.getWidth(), -row* tile.getHeight(), shaderPaint);
				imageCanvas.drawBitmap(tile, col*tile.getWidth(), row*tile.getHeight(), null);
			}
		}		
	}
	/**
	 * val 1 gives the identity matrix and val 0 gives grey, with the luminance weights 0.3086,
	 * 0.6094 and 0.0820 in every channel. Values above 1 push colours further from grey.
	 */
	public static ColorMatrix saturationMatrix(float val){
		float[] src = new float[]{
				0.3086f*(1-val)+val,0.6094f*(1-val),0.0820f*(1-val),0,0,
				0.3086f*(1-val),0.6094f*(1-val)+val,0.0820f*(1-val),0,0,
				0.3086f*(1-val),0.6094f*(1-val),0.0820f*(1-val)+val,0,0,
				0,0,0,1,0
		};		
		ColorMatrix colorMatrix = new ColorMatrix(src);
		return colorMatrix;
	}
	public static ColorMatrix hueMatrix(float degrees){
		// At 0 degrees cos is 1 and sin is 0, so each row collapses to the identity, for example
		// 0.213+0.787=1 on the diagonal.
		float radians = degrees/180.0f*(float)Math.PI ;
		float cosN=(float)Math.cos(radians);
		float sinN=(float)Math.sin(radians);
		// A ColorMatrix is 4x5, so only the first 20 entries are taken and the last five play no
		// part.
		float[] src = new float[]{
				0.213f+cosN*(0.787f)+sinN*(-0.213f),0.715f+cosN*(-.715f)+sinN*(-0.715f),0.072f+cosN*(-0.072f)+sinN*(0.928f),0,0,
				0.213f+cosN*(-0.213f)+sinN*(0.143f),0.715f+cosN*(0.285f)+sinN*(0.140f),0.072f+cosN*(-0.072f)+sinN*(-0.283f),0,0,
				0.213f+cosN*(-0.213f)+sinN*(-0.787f),0.715f+cosN*(-.715f)+sinN*(0.715f),0.072f+cosN*(0.928f)+sinN*(0.072f),0,0,
				0,0,0,1,0,0,0,0,0,1
		};		
		ColorMatrix colorMatrix = new ColorMatrix(src);
		return colorMatrix;
	}
		
}
