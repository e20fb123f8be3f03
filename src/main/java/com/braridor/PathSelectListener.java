package com.braridor;

/**
 * Receives the payload of a pressed button or the path of a tapped wheel item.
 */
public interface PathSelectListener {
	void navigate(String path);
}
