/*
 * Counts frames in windows of about one second; tick is called once per frame and returns the
 * count from the last finished window.
 */
package com.braridor;

public final class FpsCounter {
	public long lastTime = 0;
	public int frameCount = 0;
	public int fps = 0;
	public final int tick(){
		frameCount++;
		// lastTime starts at 0, so the first tick closes a window at once and returns 1 until a
		// further second has passed.
		if(System.currentTimeMillis()-lastTime>1000){
			fps = frameCount;
			frameCount = 0;
			lastTime = System.currentTimeMillis();				
		}
		return fps;
	}
}
