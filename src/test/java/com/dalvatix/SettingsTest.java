/*
 * Drives the running app's menus with touch and key events and checks the settings they reach.
 * These cover focus, exposure compensation, white balance, colour effect, preview size, the save
 * folder, back navigation and the debug overlay. openMenu goes through the main screen's menu
 * button and wheel, camera() reads the view's camera parameters, and shows scans a screenshot for
 * a colour. RunningApp starts the app before each test and stops it after.
 */
package com.dalvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.braridor.FileBrowser;
import com.braridor.WheelMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends RunningApp {
    /**
     * Each submenu is reached the same way: press the main screen's menu button, then tap the row
     * with this path on the menu screen's first child, a WheelMenu.
     */
    void openMenu(String item) throws InterruptedException {
        AppStart.press(activity, view.mainScreen, "Shoot,Memu");
        AppStart.pick(activity, (WheelMenu) view.menuScreen.children.get(0), item);
    }

    Camera.Parameters camera() {
        return view.camera.getParameters();
    }

    /** Whether the screen shows a pixel of this colour, give or take a little. */
    boolean shows(int color) {
        Bitmap screen = AppStart.screen(activity);
        for (int y = 0; y < screen.getHeight(); y++)
            for (int x = 0; x < screen.getWidth(); x++) {
                int pixel = screen.getPixel(x, y);
                // A pixel matches when every channel is within 29 of the target. One match
                // anywhere on the decor view is enough, so the result says only that the colour
                // appears somewhere.
                if (Math.abs(Color.red(pixel) - Color.red(color)) < 30 && Math.abs(Color.green(pixel) - Color.green(color)) < 30
                        && Math.abs(Color.blue(pixel) - Color.blue(color)) < 30)
                    return true;
            }
        return false;
    }

    @Test
    public void tapOnTheMainScreenFocusesWithBracketsThatShowTheResult() throws Exception {
        // A tap at 400,300 on the main screen requests autofocus and shows the brackets; the
        // result passed to the callback then decides their colour, green for true and red for
        // false.
        AppStart.tap(activity, 400, 300);
        assertTrue(shadowOf(view.camera).hasRequestedAutoFocus());
        assertTrue(view.focusIndicator.visible);
        shadowOf(view.camera).invokeAutoFocusCallback(true, view.camera);
        AppStart.run(300);
        assertTrue(shows(Color.GREEN));

        // The brackets are expected gone after two seconds, so the second tap starts a fresh focus
        // whose failure is checked on its own.
        AppStart.run(2000);
        assertFalse(view.focusIndicator.visible);
        AppStart.tap(activity, 400, 300);
        shadowOf(view.camera).invokeAutoFocusCallback(false, view.camera);
        AppStart.run(300);
        assertTrue(shows(Color.RED));
    }

    @Test
    public void evSliderSetsTheCamerasCompensation_defaultResetsIt() throws Exception {
        openMenu("Memu,EV");
        // The drag presses at x 400, which must lie strictly inside the slider or FloatSlider
        // ignores the whole gesture. It releases at 8/12 of the slider's width, where the nearest
        // slider value is expected to give compensation 2 and the label "Ev+2.0".
        int y = view.evSlider.top + view.evSlider.height / 2;
        AppStart.drag(activity, 400, y, view.evSlider.left + view.evSlider.width * 8 / 12f);
        assertEquals(2, camera().getExposureCompensation());
        assertEquals("Ev+2.0", view.evLabel.text);

        // Default brings compensation back to 0, and OK leaves for the main screen rather than the
        // menu.
        AppStart.press(activity, view.evScreen, "EV,Default");
        assertEquals(0, camera().getExposureCompensation());
        assertEquals("Ev+0.0", view.evLabel.text);
        AppStart.press(activity, view.evScreen, "EV,OK");
        assertTrue(view.mainScreen.visible);
    }

    @Test
    public void whiteBalanceAndEffectWheelsSetTheCamera() throws Exception {
        openMenu("Memu,WhiteBlance");
        // incandescent and sepia are among the values PhoneCamera adds to the camera's parameters,
        // so the picks can reach the camera.
        AppStart.pick(activity, (WheelMenu) view.whiteBalanceScreen.children.get(0), "WB,incandescent");
        assertEquals("incandescent", camera().getWhiteBalance());
        AppStart.press(activity, view.whiteBalanceScreen, "WB,OK");

        openMenu("Memu,Effect");
        AppStart.pick(activity, (WheelMenu) view.effectScreen.children.get(0), "EF,sepia");
        assertEquals("sepia", camera().getColorEffect());
        AppStart.press(activity, view.effectScreen, "EF,OK");
        assertTrue(view.mainScreen.visible);
    }

    @Test
    public void resolutionChangeShowsDecodedFramesAndShootsAtTheNewSize() throws Exception {
        // The same size is picked twice. The first time, NG on the preview check returns to the
        // resolution wheel. The second time, the preview runs at 320x240 until OK stores the
        // width.
        WheelMenu sizes = (WheelMenu) view.resolutionScreen.children.get(0);
        openMenu("Memu,Res");
        AppStart.pick(activity, sizes, "Res,320,240");
        AppStart.press(activity, view.previewSolScreen, "PreSol,NG");
        assertTrue(view.resolutionScreen.visible);

        AppStart.pick(activity, sizes, "Res,320,240");
        assertEquals(320, camera().getPreviewSize().width);
        // The 24-pixel square placed at 100,100 covers pixel 112,112 of fullBitmap, whose red
        // channel must exceed 200. The screen pixel three to the left of previewRect is expected
        // to be pure red.
        AppStart.deliver(activity, AppStart.frame(320, 240, 100, 100));
        assertEquals(320, view.fullBitmap.getWidth());
        assertTrue(Color.red(view.fullBitmap.getPixel(112, 112)) > 200);
        Bitmap screen = AppStart.screen(activity);
        assertEquals(Color.RED, screen.getPixel(view.previewRect.left - 3, view.previewRect.centerY()));

        AppStart.press(activity, view.previewSolScreen, "PreSol,OK");
        assertEquals(320, activity.getSharedPreferences("Setting.pref", Context.MODE_PRIVATE).getInt("CameraW", 0));
        assertTrue(view.mainScreen.visible);
        // shown scales a frame position to resultBitmap; 32,32 and 272,192 are the centres, 12
        // pixels in, of the spots at 20,20 and 260,180 in the 320x240 frame.
        AppStart.shoot(activity, new int[] {20, 20}, new int[] {260, 180});
        assertTrue(AppStart.shown(view, 32, 32) > 200);
        assertTrue(AppStart.shown(view, 272, 192) > 200);
    }

    @Test
    public void pathWheelChoosesAWritableFolder() throws Exception {
        File night = new File(AppStart.saveFolder(), "night");
        File gone = new File(AppStart.saveFolder(), "gone");
        // Both folders exist before the picker opens. gone is deleted only after the wheel has
        // listed it, so tapping its row gives "No permissions!" while night stays usable.
        night.mkdirs();
        gone.mkdirs();
        openMenu("Memu,SetPath");
        Field field = FileBrowser.class.getDeclaredField("list");
        field.setAccessible(true);
        // The picker's wheel sits in FileBrowser's private field list and is read through
        // reflection.
        WheelMenu folders = (WheelMenu) field.get(view.folderPicker);
        AppStart.pick(activity, folders, "..");
        AppStart.pick(activity, folders, "LongExposureCamera");
        gone.delete();
        AppStart.pick(activity, folders, "gone");
        assertEquals("No permissions!", ShadowToast.getTextOfLatestToast());

        AppStart.pick(activity, folders, "night");
        AppStart.press(activity, view.pathScreen, "Path,OK");
        assertEquals(night, view.saveFolder);
        assertEquals(night.toString(), activity.getSharedPreferences("Setting.pref", Context.MODE_PRIVATE).getString("Path", ""));
        assertTrue(view.mainScreen.visible);

        openMenu("Memu,SetPath");
        // /proc is set directly on the picker, not picked on the wheel; OK refuses it with "No
        // write permissions!" and saveFolder keeps night.
        view.folderPicker.setDirectory(new File("/proc"));
        AppStart.press(activity, view.pathScreen, "Path,OK");
        assertEquals("No write permissions!", ShadowToast.getTextOfLatestToast());
        assertEquals(night, view.saveFolder);
    }

    /**
     * A full key press, down then up, as the activity would receive it.
     */
    void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Back closes one level per press, EV to the menu and then the menu to the main screen. Only
     * when the main screen already shows does the key reach the activity, which then finishes.
     */
    @Test
    public void backClosesSubmenuToMenuAndMenuToMain_thenTheActivityHandlesIt() throws Exception {
        openMenu("Memu,EV");
        back();
        assertTrue(view.menuScreen.visible);
        back();
        assertTrue(view.mainScreen.visible);
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void threeFingersInTheBottomLeftShowTheDebugOverlay() throws Exception {
        // Three pointers sit at y 460, with x at 20, 40 and 60. The overlay stays off after ten
        // MOVE events at times 0 to 9 and turns on with the eleventh, at time 11.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[3];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[3];
        for (int i = 0; i < 3; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            places[i] = new MotionEvent.PointerCoords();
            places[i].x = 20 + 20 * i;
            places[i].y = 460;
        }
        for (int i = 0; i < 10; i++)
            activity.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, 3, fingers, places, 0, 0, 1, 1, 0, 0, 0, 0));
        assertFalse(view.debugOverlay);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 11, MotionEvent.ACTION_MOVE, 3, fingers, places, 0, 0, 1, 1, 0, 0, 0, 0));
        assertTrue(view.debugOverlay);
        // The 100 ms run lets the overlay be drawn before the screenshot is searched for opaque
        // red.
        AppStart.run(100);
        assertTrue(shows(Color.RED & 0xFFFF0000));
    }
}
