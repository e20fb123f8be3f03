/*
 * Holds the activity it was built with; the activity creates one as its consume-finished billing
 * listener.
 */
package com.dalvatix;

import com.billing.OnConsumeFinishedListener;

final class ConsumeFinishedListener implements OnConsumeFinishedListener {

    final HighSpeedCameraActivity activity;

    ConsumeFinishedListener(HighSpeedCameraActivity activity) {
        this.activity = activity;
    }

}
