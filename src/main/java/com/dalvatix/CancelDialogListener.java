/*
 * Dialog button handler that only clears the gameView's paidDialogShown flag, so the paid-version
 * dialog can be shown again.
 */
package com.dalvatix;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {

    final CollationGameView gameView;

    CancelDialogListener(CollationGameView gameView) {
        this.gameView = gameView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        gameView.paidDialogShown = false;
    }
}
