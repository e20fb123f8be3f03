/*
 * Runs on the UI thread to launch the purchase flow for the fixed SKU as an in-app item, sending
 * results to the activity's purchaseListener. Any exception, including a NullPointerException
 * after iabHelper is disposed, is only logged.
 */
package com.dalvatix;

import android.util.Log;

final class PurchaseStarter implements Runnable {

    final HighSpeedCameraActivity activity;

    PurchaseStarter(HighSpeedCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            String payload = "This is payload";
            activity.iabHelper.launchPurchaseFlow(activity.activity, "868cbbdc02b26ad0c643391ee4ed5df4", "inapp", activity.purchaseListener, payload);
        } catch (Exception e) {
            Log.e("Light Long Exposure Camera", e.toString());
        }
    }
}
