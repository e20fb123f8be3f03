package com.dalvatix;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera, on top of Robolectric's camera stand-in: it also reports the white-balance
 * and colour-effect values that a phone camera reports.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters params = super.getParameters();
        if (params.get("whitebalance-values") == null) {
            params.set("whitebalance-values", "auto,incandescent,fluorescent,daylight,cloudy-daylight");
            params.set("whitebalance", "auto");
            params.set("effect-values", "none,mono,negative,sepia");
            params.set("effect", "none");
        }
        return params;
    }
}
