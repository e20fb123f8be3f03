/*
 * Handles the end of the purchase flow. A null iabHelper returns at once. Failures are only
 * logged, with response -1005 treated as a user cancel. On success, when SkuUtil.getSku() matches
 * the fixed SKU, it applies the same IB and GetLock steps as InventoryListener.
 */
package com.dalvatix;

import android.util.Log;

import com.billing.IabResult;
import com.billing.OnIabPurchaseFinishedListener;
import com.billing.SkuUtil;

final class PurchaseListener implements OnIabPurchaseFinishedListener {

    final HighSpeedCameraActivity activity;

    PurchaseListener(HighSpeedCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onIabPurchaseFinished(final IabResult result) {
        // The purchase part of this log line is always the literal null.
        Log.d("Light Long Exposure Camera", "Purchase finished: " + result + ", purchase: " + null);
        // if we were disposed of in the meantime, quit.
        if (activity.iabHelper == null) {
            return;
        } else if (result.isFailure()) {
            // Handle error
            if (result.getResponse() == -1005) {
                Log.d("Light Long Exposure Camera", "USER Cancel");
            } else {
                HighSpeedCameraActivity.logError("Error purchasing: " + result);
            }
        } else if (SkuUtil.getSku().equals("868cbbdc02b26ad0c643391ee4ed5df4")) {
            String deviceId = "868cbbdc02b26ad0c643391ee4ed5df4";
            // Same unlock sequence as InventoryListener, so a new purchase and a restored one
            // leave gameView in the same state.
            activity.gameView.IB(deviceId.getBytes(), deviceId.length());
            if (activity.gameView.GetLock() == 1) {
                activity.gameView.lockButtons();
                activity.gameView.saveSettings();
                activity.gameView.saveBuyButton.visible = false;
                activity.gameView.showToast("You've got the full version.");
            }
        }
    }
}
