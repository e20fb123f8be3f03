package com.braridor;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.FileReader;

public final class MemoryUtil {
	/**
	 * The source's aspect fitted inside the destination and centred, e.g. 640x480 in 800x480 gives
	 * 80,0-720,480.
	 */
	public static Rect fitRect(int srcW, int srcH, int dstW, int dstH) {
		float scale = Math.min((float) dstW / srcW, (float) dstH / srcH);
		int w = (int) (srcW * scale);
		int h = (int) (srcH * scale);
		int left = (dstW - w) / 2;
		int top = (dstH - h) / 2;
		return new Rect(left, top, left + w, top + h);
	}

	/**
	 * The device's total memory in bytes from /proc/meminfo, or 0 when it can't be read.
	 */
	public static long totalMemory() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			try {
				// First line: "MemTotal:        3884448 kB"
				String[] parts = reader.readLine().trim().split("\\s+");
				return Long.parseLong(parts[1]) * 1024;
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Available memory in bytes, as the ActivityManager reports it.
	 */
	public static long freeMemory(Context context) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		activityManager(context).getMemoryInfo(info);
		return info.availMem;
	}

	/**
	 * The app's memory class in bytes.
	 */
	public static long appMemoryLimit(Context context) {
		return activityManager(context).getMemoryClass() * 1024L * 1024L;
	}

	private static ActivityManager activityManager(Context context) {
		return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}
}
