package com.braridor;

/**
 * Told by a FloatSlider that its value changed, with the name it was configured with.
 */
public interface SliderListener {
	void onValueChanged(String name);
}
