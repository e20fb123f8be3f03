/*
 * Launches the camera activity through AppStart three ways and checks the game view: with no
 * stored settings, fed ten preview frames of a spot moving right; with preview size and save
 * folder already stored; and with a stored save folder that can't be written. Settings are
 * committed before AppStart.start so the launch reads them, and every test ends with
 * AppStart.stop.
 */
package com.dalvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The README's start: the app on a landscape 800x480 phone, with preview frames of a moving spot;
 * what the screen shows is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() throws Exception {
        HighSpeedCameraActivity activity = AppStart.start();
        CollationGameView view = activity.gameView;
        for (int i = 0; i < 10; i++) {
            // Ten frames at the view's own preview size, the spot's x going 40, 90 … 490 at y 200,
            // each followed by AppStart.run(30).
            AppStart.deliver(activity, AppStart.frame(view.previewWidth, view.previewHeight, 40 + i * 50, 200));
            AppStart.run(30);
        }
        AppStart.writeScreen(activity, new File("target/screen.png"));

        assertEquals(640, view.previewWidth);
        assertEquals(AppStart.saveFolder(), view.saveFolder);
        // One preview frame takes 640*480*3/2 = 460800 bytes, so free memory of 4608000 bytes
        // would give 10 buffers.
        assertEquals(view.freeMemory / (640 * 480 * 3 / 2), view.bufferCount);
        assertTrue(view.mainScreen.visible);
        assertFalse(view.apertureButton.visible);
        AppStart.stop(activity);
    }

    @Test
    public void laterRunsTakeSizeAndFolderFromSettings() throws Exception {
        File folder = new File(AppStart.saveFolder(), "stored");
        settings().putInt("CameraW", 320).putInt("CameraH", 240).putString("Path", folder.toString()).commit();
        HighSpeedCameraActivity activity = AppStart.start();
        assertEquals(320, activity.gameView.previewWidth);
        assertEquals(240, activity.gameView.previewHeight);
        assertEquals(folder, activity.gameView.saveFolder);
        assertTrue(activity.gameView.mainScreen.visible);
        AppStart.stop(activity);
    }

    @Test
    public void anUnwritableSaveFolderOpensTheFolderPicker() throws Exception {
        // /proc/none is the stored folder here; the launch must reject it with a toast and show
        // the folder picker, opened at the default save folder.
        settings().putInt("CameraW", 640).putInt("CameraH", 480).putString("Path", "/proc/none").commit();
        HighSpeedCameraActivity activity = AppStart.start();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error!Save folder is error!"));
        assertTrue(activity.gameView.pathScreen.visible);
        assertEquals(AppStart.saveFolder(), activity.gameView.folderPicker.currentDir);
        AppStart.stop(activity);
    }

    /**
     * Editor on the app's private Setting.pref; callers must commit before AppStart.start.
     */
    static SharedPreferences.Editor settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Setting.pref", Context.MODE_PRIVATE).edit();
    }
}
