/*
 * A full-screen activity that stacks a camera SurfaceView and a CollationGameView in one
 * FrameLayout, sets up in-app billing and drives the camera preview life cycle. onCreate builds
 * the layout, starts billing setup (SetupListener, then InventoryListener) and enters UI state -1,
 * whose task sets the content view and runs gameView on recordingThread. The surface callbacks
 * open the camera when the surface appears. On teardown they either only release the camera, when
 * restarting for a purchase or returning from the image viewer, or stop the thread, free gameView
 * and kill the process. The restarting and returningFromViewer flags are the shared state that
 * picks between those paths.
 */
package com.dalvatix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.billing.IabHelper;
import com.billing.OnConsumeFinishedListener;
import com.billing.OnIabPurchaseFinishedListener;
import com.billing.QueryInventoryFinishedListener;
import com.braridor.OverlayHelper;

import java.io.File;

public class HighSpeedCameraActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Created in onCreate; it also runs as the Runnable on recordingThread, and it gets touch and
     * back-key input while uiState is -1.
     */
    CollationGameView gameView;

    public SurfaceHolder surfaceHolder;

    public SurfaceView surfaceView;


    public int screenWidth = 0;
    public int screenHeight = 0;

    /**
     * Set by requestPurchase so that a surface teardown during the purchase flow only releases the
     * camera; surfaceCreated clears it again.
     */
    private boolean restarting = false;
    /**
     * Set by ShowSavedImageTask and consumed the same way as restarting, so coming back from the
     * viewer reopens the camera instead of starting a new session.
     */
    public boolean returningFromViewer = false;

    public boolean ready = false;

    /**
     * Starts at -1, the live-preview state; onKeyDown and onTouchEvent read it to decide where
     * input goes.
     */
    private int uiState = -1;

    /**
     * Created and started by PreviewStartTask; surfaceDestroyed waits at most 100 ms for it before
     * freeing gameView.
     */
    public Thread recordingThread;

    IabHelper iabHelper;
    Context context;

    // variables to prevent multiple buttons actions in extremely short time interval
    long lastTapTime;

    /**
     * Set to this in onCreate; PurchaseStarter passes it to launchPurchaseFlow.
     */
    Activity activity;

    /**
     * Each billing callback is built once with this activity; the inventory and purchase callbacks
     * reach iabHelper and gameView through it.
     */
    QueryInventoryFinishedListener inventoryListener = new InventoryListener(this);
    OnIabPurchaseFinishedListener purchaseListener = new PurchaseListener(this);
    OnConsumeFinishedListener consumeListener = new ConsumeFinishedListener(this);

    FrameLayout frameLayout;
    /**
     * Read by OverlayPositionTask and PreviewPositionTask, which use right and bottom as width and
     * height and left and top as margins.
     */
    Rect previewRect = new Rect();

    /**
     * Logs at error level under the app's tag with an "Error: " prefix; SetupListener and
     * PurchaseListener use it.
     */
    static void logError(String logText) {
        Log.e("Light Long Exposure Camera", "Error: " + logText);
    }

    // Starts the purchase flow, at most once per second
    public final void requestPurchase() {
        // Taps within 1000 ms of the last accepted one are dropped. For example, with lastTapTime
        // at 5000, a call at 5800 is ignored and one at 6001 goes ahead.
        if (System.currentTimeMillis() - lastTapTime <= 1000) {
            // Requests within one second of the last one are ignored
        } else {
            // If the request is not rejected then go to process and take lastTapTime;
            restarting = true;
            lastTapTime = System.currentTimeMillis();
            // With restarting now true, surfaceDestroyed only releases the camera, and
            // surfaceCreated reopens it and restarts the preview. The flow itself is launched on
            // the UI thread by PurchaseStarter.
            activity.runOnUiThread(new PurchaseStarter(this));
        }
    }

    // UI State machine
    // UI -1 starts the live preview
    // UI 0 opens the latest saved image in a viewer
    public final void setUiState(int state) {
        // Only -1 records the new state; 0 just posts the viewer task, which sets
        // returningFromViewer.
        switch (state) {
            case -1:
                uiState = state;
                // PreviewStartTask sets the content view and starts a thread, so it is posted to
                // the UI thread.
                runOnUiThread(new PreviewStartTask(this));
                break;
            case 0:
                runOnUiThread(new ShowSavedImageTask(this));
                break;
        }
    }

    /**
     * Scales the preview by the smaller of the two screen-to-preview ratios, so the whole preview
     * fits and keeps its aspect ratio, then centres it. For a 1080x1920 screen and a 640x480
     * preview the ratios are 1.6875 and 4.0. Using 1.6875 gives 1080x810, with a left margin of 0
     * and a top margin of 960-405=555. Sizes are truncated to int.
     */
    public final void fitPreview(int previewWidth, int previewHeight) {
        int width;
        int height;
        float scaleWidth = (float) screenWidth / previewWidth;
        float scaleHeight = (float) screenHeight / previewHeight;
        if (scaleWidth < scaleHeight) {
            width = (int) (previewWidth * scaleWidth);
            height = (int) (previewHeight * scaleWidth);
        } else {
            width = (int) (previewWidth * scaleHeight);
            height = (int) (previewHeight * scaleHeight);
        }
        // The screenWidth/2, screenHeight/2 - width/2, height/2 is the top left coordinate of the rectangle
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(width, height);
        frameLayoutParams.leftMargin = screenWidth / 2 - width / 2;
        frameLayoutParams.topMargin = screenHeight / 2 - height / 2;
        // set SurfaceView size and top left stating coordinates
        surfaceView.setLayoutParams(frameLayoutParams);
    }

    /**
     * Asks the media scanner to index each regular file directly inside the folder. Subfolders are
     * not entered, a non-folder argument does nothing, and a null listing or any exception is
     * skipped silently.
     */
    public final void scanMediaFiles(File file) {
        try {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (!files[i].isDirectory()) {
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                                    .fromFile(files[i])));
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    // Returns the device id, falling back to the Android id
    public final String getDeviceIdentifier() {
        // The fixed string is the "no id" marker. It is used when the telephony lookup throws or
        // returns null, it triggers the ANDROID_ID lookup, and it is returned if that lookup also
        // yields null.
        String deviceId = "000000000000000";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        } catch (Exception ignored) {
        }
        if (deviceId == null || deviceId.equals(null)) {
            deviceId = "000000000000000";
        }
        if (deviceId.equals("000000000000000")) {
            deviceId = "000000000000000";
            try {
                deviceId = Settings.System.getString(
                        getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) {
            }
        }
        return deviceId == null || deviceId.equals(null) ? "000000000000000" : deviceId;
    }

    // This method gets invoked when app is just opened.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before content is set; setContentView happens later, in
        // PreviewStartTask.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity = this;

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;

        String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";

        // Some sanity checks to see if the developer (that's you!) really followed the
        // instructions to run this sample (don't put these checks on your app!)
        if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
        }
        if (getPackageName().startsWith("com.example")) {
            throw new RuntimeException("Please change the sample's package name! See README.");
        }

        // Create the helper, passing it our context and the public key
        Log.d("Light Long Exposure Camera", "Creating IAB helper.");
        iabHelper = new IabHelper(this, base64EncodedPublicKey);

        iabHelper.prepare();

        // Start setup. The specified listener will be called once setup completes.
        Log.d("Light Long Exposure Camera", "Starting setup.");
        // Setup runs asynchronously; on success SetupListener queries the inventory, and
        // InventoryListener applies the result to gameView.
        iabHelper.startSetup(new SetupListener(this));

        // Get display size
        DisplayMetrics metrics = new DisplayMetrics();
        // The screen size read here feeds gameView's constructor and fitPreview.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.BLACK);

        surfaceView = new SurfaceView(this);

        surfaceView.layout(100, 100, 300, 400);

        surfaceHolder = surfaceView.getHolder();
        // Registering this activity makes surfaceCreated and surfaceDestroyed drive camera opening
        // and release.
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The SurfaceView is added first, so gameView, added next, is drawn above it; the position
        // tasks can change the order with bringToFront.
        frameLayout.addView(surfaceView);

        // Create the gameView
        gameView = new CollationGameView(this, screenWidth,screenHeight);

        frameLayout.addView(gameView);

        helper = new OverlayHelper(this);

        // The frame layout only becomes the content view when the posted PreviewStartTask runs.
        setUiState(-1);

    }

    OverlayHelper helper;

    @Override
    protected void onDestroy() {
        // After dispose, iabHelper is set to null; the billing listeners check for null and
        // return, so late callbacks change nothing.
        super.onDestroy();

        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in state 0 returns to live preview. In state -1 gameView gets the key first, and
        // the default handling runs only if gameView returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (uiState == 0) {
                setUiState(-1);
                return true;
            } else if (uiState == -1) {
                return gameView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (uiState == -1) {
            // UI -1 means live preview; touches go to the gameView
            gameView.onTouchInput(event);
        }
        // The event still goes to the superclass, and its result is returned, even after gameView
        // has handled it.
        return super.onTouchEvent(event);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Coming back from billing or the viewer keeps the session, so only the camera is reopened
        // and the preview restarted at gameView's stored size. Clearing both flags makes the next
        // teardown a full one. Otherwise this is the first surface, and a new session is set up.
        if (restarting || returningFromViewer) {
            gameView.openCamera(surfaceHolder);
            gameView.startPreview(gameView.previewWidth, gameView.previewHeight);
            restarting = false;
            returningFromViewer = false;
        } else {
            gameView.openCamera(surfaceHolder);
            gameView.initSession();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // When restarting, we don't clear all the members in gameView,
        // but only release the camera
        if (false == (restarting || returningFromViewer)) {
            // Stopping gameView first lets recordingThread end; join waits at most 100 ms before
            // the camera and gameView's resources are freed.
            gameView.running = false;

            try {
                recordingThread.join(100l);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            gameView.releaseCamera();
            gameView.FreeAll();

            gameView = null;
            System.gc();

            super.onDestroy();
            finish();
            // Killing the process ends every thread still running, including recordingThread if
            // the 100 ms wait ran out.
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            gameView.releaseCamera();
        }
    }

}
