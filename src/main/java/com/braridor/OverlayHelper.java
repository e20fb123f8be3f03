package com.braridor;

import android.app.Activity;

/**
 * Holds the activity whose window the widgets are drawn over.
 */
public final class OverlayHelper {
	final Activity activity;

	public OverlayHelper(Activity activity) {
		this.activity = activity;
	}
}
