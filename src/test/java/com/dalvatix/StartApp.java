package com.dalvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's start: the app on a landscape 800x480 phone, with preview frames of a moving spot;
 * what the screen shows is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        HighSpeedCameraActivity activity = AppStart.start();
        CollationGameView view = activity.gameView;
        for (int i = 0; i < 10; i++) {
            AppStart.deliver(activity, AppStart.frame(view.previewWidth, view.previewHeight, 40 + i * 50, 200));
            AppStart.run(30);
        }
        AppStart.writeScreen(activity, new File("target/screen.png"));

        assertEquals(640, view.previewWidth);
        assertEquals(AppStart.saveFolder(), view.saveFolder);
        assertEquals(view.freeMemory / (640 * 480 * 3 / 2), view.bufferCount);
        assertTrue(view.mainScreen.visible);
        assertFalse(view.apertureButton.visible);
        AppStart.stop(activity);
    }
}
