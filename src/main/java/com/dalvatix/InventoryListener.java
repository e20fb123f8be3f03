/*
 * Handles the result of the start-up inventory query. On failure it only logs. When the inventory
 * holds a purchase of the fixed SKU, it passes that SKU string's bytes to gameView.IB, and if
 * GetLock then returns 1, it switches gameView to the full version.
 */
package com.dalvatix;

import android.util.Log;

import com.billing.Inventory;
import com.billing.IabResult;
import com.billing.QueryInventoryFinishedListener;

final class InventoryListener implements QueryInventoryFinishedListener {

    final HighSpeedCameraActivity activity;

    InventoryListener(HighSpeedCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
        Log.d("Light Long Exposure Camera", "Query inventory finished.");

        // Have we been disposed of in the meantime? If so, quit.
        if (activity.iabHelper == null) {
        } else {
            // Is it a failure?
            if (result.isFailure()) {
                // Response 6 gets its own log message; neither failure branch changes any state.
                if (result.getResponse() == 6) {
                    Log.d("Light Long Exposure Camera", "No Intenet.");
                } else {
                    Log.d("Light Long Exposure Camera", "Failed to query inventory: " + result.getResponse());
                }
            } else {
                Log.d("Light Long Exposure Camera", "Query inventory was successful.");
                if (inventory.getPurchase("868cbbdc02b26ad0c643391ee4ed5df4") != null) {
                    String deviceId = "868cbbdc02b26ad0c643391ee4ed5df4";
                    // getBytes uses the default charset; for this hex text the byte count equals
                    // length().
                    activity.gameView.IB(deviceId.getBytes(), deviceId.length());
                    // The full-version steps run only when GetLock reports 1 after IB: lock the
                    // buttons, save settings, hide the buy button and tell the user.
                    if (activity.gameView.GetLock() == 1) {
                        activity.gameView.lockButtons();
                        activity.gameView.saveSettings();
                        activity.gameView.saveBuyButton.visible = false;
                        activity.gameView.showToast("You've got the full version.");
                    }
                }
                Log.d("Light Long Exposure Camera", "Initial inventory query finished; enabling main UI.");
            }
        }
    }
}
