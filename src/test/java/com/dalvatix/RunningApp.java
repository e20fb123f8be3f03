package com.dalvatix;

import org.junit.After;
import org.junit.Before;

/** Tests that start the app before each test and take its surface away after it. */
public abstract class RunningApp {
    HighSpeedCameraActivity activity;
    CollationGameView view;

    @Before
    public void startApp() throws Exception {
        activity = AppStart.start();
        view = activity.gameView;
    }

    @After
    public void stopApp() {
        AppStart.stop(activity);
    }
}
