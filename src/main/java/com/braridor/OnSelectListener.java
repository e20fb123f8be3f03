/*
 * Receives the index of the selected button; ButtonPanel calls it with selectedIndex whenever a
 * slider value changes.
 */
package com.braridor;

public interface OnSelectListener {
	void onSelect(int which_btn);
}
