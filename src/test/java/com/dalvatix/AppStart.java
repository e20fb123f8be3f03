package com.dalvatix;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

/**
 * The host's part of running the app under Robolectric, and no more: a camera, the installed
 * package's signing certificate, mounted storage, the preview surface, preview frames and touches.
 */
final class AppStart {
    static final int SPOT = 24;

    static HighSpeedCameraActivity start() throws Exception {
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.dalvatix");
        try (InputStream in = AppStart.class.getResourceAsStream("/signing-cert.der")) {
            info.signatures = new Signature[] {new Signature(in.readAllBytes())};
        }
        HighSpeedCameraActivity activity = Robolectric.buildActivity(HighSpeedCameraActivity.class).setup().get();
        activity.surfaceCreated(activity.surfaceHolder);
        return activity;
    }

    /** The host takes the surface away as the app goes. */
    static void stop(HighSpeedCameraActivity activity) {
        activity.surfaceDestroyed(activity.surfaceHolder);
    }

    /** A dark NV21 frame with a bright square whose top-left corner is at (x, y). */
    static byte[] frame(int width, int height, int x, int y) {
        byte[] data = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(data, 0, width * height, (byte) 16);
        java.util.Arrays.fill(data, width * height, data.length, (byte) 128);
        for (int row = y; row < y + SPOT; row++)
            java.util.Arrays.fill(data, row * width + x, row * width + x + SPOT, (byte) 235);
        return data;
    }

    static void deliver(HighSpeedCameraActivity activity, byte[] frame) {
        shadowOf(activity.gameView.camera).invokePreviewCallback(frame);
    }

    /** Lets the view's run loop and the main thread go for a while. */
    static void run(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static void tap(HighSpeedCameraActivity activity, float x, float y) throws InterruptedException {
        long now = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(30);
    }

    /** What the screen shows: the content view drawn into a bitmap. */
    static Bitmap screen(HighSpeedCameraActivity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void writeScreen(HighSpeedCameraActivity activity, File png) throws Exception {
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static File saveFolder() {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/LongExposureCamera");
    }
}
