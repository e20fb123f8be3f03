package com.dalvatix;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.braridor.LabeledButton;
import com.braridor.WheelItem;
import com.braridor.WheelMenu;
import com.braridor.WidgetGroup;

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

    /** A dark NV21 frame with a bright orange square whose top-left corner is at (x, y). */
    static byte[] frame(int width, int height, int x, int y) {
        byte[] data = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(data, 0, width * height, (byte) 16);
        java.util.Arrays.fill(data, width * height, data.length, (byte) 128);
        for (int row = y; row < y + SPOT; row++) {
            java.util.Arrays.fill(data, row * width + x, row * width + x + SPOT, (byte) 235);
            // an orange spot: V 170, U 100 in its chroma rows
            for (int col = x; row % 2 == 0 && col < x + SPOT; col += 2) {
                data[width * height + row / 2 * width + col] = (byte) 170;
                data[width * height + row / 2 * width + col + 1] = (byte) 100;
            }
        }
        return data;
    }

    /**
     * Shoots a spot at each (x, y) in turn, waits until the consumers have mixed every frame and
     * taps to stop.
     */
    static void shoot(HighSpeedCameraActivity activity, int[]... spots) throws InterruptedException {
        record(activity, spots);
        tap(activity, 400, 300);
    }

    /** Starts a shot of the spots; the last frame is sent twice, as a frame is mixed once another follows. */
    static void record(HighSpeedCameraActivity activity, int[]... spots) throws InterruptedException {
        CollationGameView view = activity.gameView;
        press(activity, view.mainScreen, "Shoot,Shoot");
        for (int i = 0; i <= spots.length; i++) {
            int[] spot = spots[Math.min(i, spots.length - 1)];
            deliver(activity, frame(view.previewWidth, view.previewHeight, spot[0], spot[1]));
            run(40);
        }
        for (int i = 0; i < 500 && view.GetFactoryIndex() - view.GetConsumerIndex() > 1; i++)
            run(10);
        run(100);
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

    /** Presses at (fromX, y), moves to (toX, y) and lets go there. */
    static void drag(HighSpeedCameraActivity activity, float fromX, float y, float toX) throws InterruptedException {
        long now = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, y, 0));
        run(30);
    }

    /** Presses and releases the button of the screen that carries this payload. */
    static void press(HighSpeedCameraActivity activity, WidgetGroup screen, String payload) throws InterruptedException {
        for (Object child : screen.children) {
            if (child instanceof LabeledButton && ((LabeledButton) child).payload.equals(payload)) {
                Rect bounds = ((LabeledButton) child).bounds;
                tap(activity, bounds.exactCenterX(), bounds.exactCenterY());
                return;
            }
        }
        throw new AssertionError("no button " + payload);
    }

    /** Lets the wheel turn in, then taps the visible part of the row of the item with this path. */
    static void pick(HighSpeedCameraActivity activity, WheelMenu wheel, String path) throws InterruptedException {
        for (int i = 0; i < 60; i++)
            screen(activity);
        for (WheelItem item : wheel.items) {
            if (!item.path.equals(path))
                continue;
            Rect row = item.rowRect;
            for (int y = row.bottom - 1; y > row.top; y--) {
                if (firstRowAt(wheel, row.centerX(), y) == item) {
                    tap(activity, row.centerX(), y);
                    return;
                }
            }
        }
        throw new AssertionError("no visible item " + path);
    }

    private static WheelItem firstRowAt(WheelMenu wheel, int x, int y) {
        for (WheelItem candidate : wheel.items) {
            Rect row = candidate.rowRect;
            if (x > row.left && x < row.right && y > row.top && y < row.bottom)
                return candidate;
        }
        return null;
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

    /** The brightest channel of the tuning screen's image at a frame position. */
    static int shown(CollationGameView view, int x, int y) {
        Bitmap result = view.resultBitmap;
        int pixel = result.getPixel(x * result.getWidth() / view.previewWidth, y * result.getHeight() / view.previewHeight);
        return Math.max(Color.red(pixel), Math.max(Color.green(pixel), Color.blue(pixel)));
    }

    static File saveFolder() {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/LongExposureCamera");
    }
}
