package com.dalvatix;

import android.content.Intent;
import android.net.Uri;

import com.braridor.FileFinder;

import java.io.File;

final class ShowSavedImageTask implements Runnable {

    final HighSpeedCameraActivity activity;

    ShowSavedImageTask(HighSpeedCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Open the latest saved image in a viewer
        activity.returningFromViewer = true;
        // Find the latest saved file
        File latestFile = FileFinder.findLatestFile(activity.gameView.saveFolder, ".jpg");
        if (latestFile != null) {
            // Start some app to view the latest saved image
            Uri imageUri = Uri.fromFile(latestFile);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(imageUri, "image/jpeg");
            activity.startActivity(intent);
        }
    }
}
