/*
 * UI-thread task that sizes and places the camera SurfaceView from activity.previewRect, reading
 * right and bottom as width and height and left and top as margins. It then raises the SurfaceView
 * so the preview is drawn above gameView.
 */
package com.dalvatix;

import android.widget.FrameLayout;

final class PreviewPositionTask implements Runnable {

    final HighSpeedCameraActivity activity;

    PreviewPositionTask(HighSpeedCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Set position and size of SurfaceView
        FrameLayout.LayoutParams previewLayoutParams = new FrameLayout.LayoutParams(activity.previewRect.right, activity.previewRect.bottom);
        previewLayoutParams.leftMargin = activity.previewRect.left;
        previewLayoutParams.topMargin = activity.previewRect.top;
        // set SurfaceView size and top left stating coordinates
        activity.surfaceView.setLayoutParams(previewLayoutParams);
        activity.surfaceView.bringToFront();
    }
}
