/*
 * Enters live preview on the UI thread: it marks gameView running, shows the frame layout, and
 * starts gameView as the Runnable of a new recordingThread.
 */
package com.dalvatix;

final class PreviewStartTask implements Runnable {

    final HighSpeedCameraActivity activity;

    PreviewStartTask(HighSpeedCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.gameView.running = true;
        activity.setContentView(activity.frameLayout);

        // Start the gameView running on a new thread
        activity.recordingThread = new Thread(activity.gameView);
        activity.recordingThread.setPriority(Thread.NORM_PRIORITY);
        activity.recordingThread.start();
    }
}
