/*
 * Dialog button handler that clears paidDialogShown, then asks the activity to start the purchase
 * flow, which requestPurchase throttles to once per second.
 */
package com.dalvatix;

import android.content.DialogInterface;

final class QuitDialogListener implements DialogInterface.OnClickListener {

    final CollationGameView gameView;

    QuitDialogListener(CollationGameView gameView) {
        this.gameView = gameView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        gameView.paidDialogShown = false;
        gameView.activity.requestPurchase();
    }
}
