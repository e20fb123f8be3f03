package com.dalvatix;

import android.util.Log;

import com.billing.IabResult;
import com.billing.OnIabSetupFinishedListener;

final class SetupListener implements OnIabSetupFinishedListener {

    final HighSpeedCameraActivity activity;

    SetupListener(HighSpeedCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onIabSetupFinished(final IabResult result) {
        Log.d("Light Long Exposure Camera", "Setup finished.");

        if (!result.isSuccess()) {
            // Oh no, there was a problem.
            HighSpeedCameraActivity.logError("Problem setting up in-app billing: " + result);
        } else if (activity.iabHelper != null) {
            // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
            Log.d("Light Long Exposure Camera", "Setup successful. Querying inventory.");
            activity.iabHelper.queryInventoryAsync(activity.inventoryListener);
        }
    }
}
