/*
 * Runs shots end to end through the UI: light-trace and exposure recording, the delay countdown,
 * the shoot-time slider, the tuning tabs, low and high saves, the preview ring and the folder
 * button. Frames come from AppStart.frame and AppStart.record. Results are read from resultBitmap,
 * fullBitmap, screenshots and the saved JPEG with its EXIF tags. brightest measures the green of a
 * box for the watermark checks.
 */
package com.dalvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.FrameLayout;

import com.braridor.FloatSlider;
import com.braridor.WheelMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShootingTest extends RunningApp {
    @Test
    public void lightTraceShotHoldsTheSpotWhereverItPassed() throws Exception {
        // Each spot is a 24-pixel square on a 640x480 frame. The screen check adds 92 and 12 to a
        // spot's corner: 12 reaches the spot's centre, and 80 is where the result starts across
        // the screen.
        int[][] spots = {{40, 100}, {200, 100}, {360, 300}, {520, 300}};
        AppStart.record(activity, spots);
        // the result fills the screen's 640x480 middle, the live preview is a thumbnail at the top left
        Bitmap screen = AppStart.screen(activity);
        // The first spot is skipped on screen because its centre, x 132, falls inside the
        // thumbnail's span of x 50 to 178. resultBitmap later checks all four spots.
        for (int i = 1; i < spots.length; i++)
            assertTrue(Color.red(screen.getPixel(92 + spots[i][0], 12 + spots[i][1])) > 200);
        FrameLayout.LayoutParams thumbnail = (FrameLayout.LayoutParams) activity.surfaceView.getLayoutParams();
        assertEquals(128, thumbnail.width);
        assertEquals(50, thumbnail.leftMargin);
        assertEquals("0", view.progressLabel.text);
        AppStart.tap(activity, 400, 300);

        assertTrue(view.tuningScreen.visible);
        for (int[] spot : spots)
            assertTrue(AppStart.shown(view, spot[0] + 12, spot[1] + 12) > 200);
        // 300,20 lies away from every spot, so it keeps the frame's dark luma of 16.
        assertTrue(AppStart.shown(view, 300, 20) < 40);
    }

    @Test
    public void exposureShotIsTheMeanWeightedByTheAperture() throws Exception {
        AppStart.press(activity, view.mainScreen, "Shoot,Mode");
        AppStart.pick(activity, (WheelMenu) view.modeScreen.children.get(0), "Function,1");
        AppStart.press(activity, view.mainScreen, "Shoot,SelectAperture");
        AppStart.pick(activity, (WheelMenu) view.apertureScreen.children.get(0), "Aperture,6");
        assertEquals("f8", view.apertureButton.primaryText);

        // record delivers five frames, repeating the last, so that all four are mixed.
        AppStart.shoot(activity, new int[] {100, 100}, new int[] {100, 100}, new int[] {400, 300}, new int[] {400, 300});
        // red: (255 + 255 + 16 + 16) / 4 frames, halved by f8 against f5.6
        assertEquals(68, AppStart.shown(view, 112, 112), 4);
        assertEquals(68, AppStart.shown(view, 412, 312), 4);
        // The background, luma 16, is expected near 8 after the same halving, within 3.
        assertEquals(8, AppStart.shown(view, 300, 20), 3);

        AppStart.press(activity, view.tuningScreen, "ColorTuning,OK");
        AppStart.press(activity, view.saveScreen, "Show,SaveLow");
        ExifInterface exif = new ExifInterface(ShadowToast.getTextOfLatestToast());
        // The saved JPEG's EXIF carries the chosen f-number 8 and a positive exposure time.
        assertEquals(8.0, exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0), 0.01);
        assertTrue(exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0) > 0);
    }

    @Test
    public void delayCountsDownOnItsScreenBeforeShooting() throws Exception {
        AppStart.press(activity, view.mainScreen, "Shoot,Memu");
        AppStart.pick(activity, (WheelMenu) view.menuScreen.children.get(0), "Memu,Delay");
        // After 100 ms the countdown reads 1, and by 1300 ms the capture screen shows in
        // STATE_RECORDING.
        AppStart.press(activity, view.delayScreen, "Delay,1");
        AppStart.press(activity, view.mainScreen, "Shoot,Shoot");
        assertTrue(view.countdownScreen.visible);
        AppStart.run(100);
        assertEquals("1", view.countdownLabel.text);

        AppStart.run(1200);
        assertTrue(view.captureScreen.visible);
        assertEquals(CollationGameView.STATE_RECORDING, view.state);
    }

    @Test
    public void shootTimeSliderSetsTheTimeAndBulbNeedsTheFullVersion() throws Exception {
        AppStart.press(activity, view.mainScreen, "Shoot,ShootTime");
        FloatSlider slider = view.shootTimeSlider;
        int y = slider.top + slider.height / 2;
        // The press starts at x 400, inside the slider. The release at 29/299 of its width is
        // expected to select the value labelled 30s, which OK then stores in shootSeconds.
        AppStart.drag(activity, 400, y, slider.left + 29 * slider.width / 299f);
        assertEquals("30s", view.shootTimeLabel.text);
        AppStart.press(activity, view.shootTimeScreen, "ShootTime,OK");
        assertEquals(30, view.shootSeconds);
        assertTrue(view.mainScreen.visible);

        AppStart.press(activity, view.mainScreen, "Shoot,ShootTime");
        // In the locked app B leaves shootSeconds at 30 and opens a dialog instead.
        AppStart.press(activity, view.shootTimeScreen, "ShootTime,B");
        assertEquals(30, view.shootSeconds);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void tuningTabsChangeTheImage_okRendersFullSize_ngReturns() throws Exception {
        // NG discards the first result, so a second shot is needed for the tab checks.
        AppStart.shoot(activity, new int[] {300, 200});
        AppStart.press(activity, view.tuningScreen, "ColorTuning,NG");
        assertTrue(view.mainScreen.visible);

        AppStart.shoot(activity, new int[] {300, 200});
        // the exposure tab last: its gain whitens the spot, and hue and saturation keep white
        for (int tab : new int[] {1, 2, 3, 0}) {
            int spot = view.resultBitmap.getPixel(196, 132);
            int background = view.resultBitmap.getPixel(20, 20);
            // Tab i sits at x 128 + 96·i, y 360. The drag at y 420 from x 400 to 460 moves that
            // tab's control, and each tab must change the spot or the background pixel in
            // resultBitmap.
            AppStart.tap(activity, 128 + 96 * tab, 360);
            AppStart.drag(activity, 400, 420, 460);
            assertTrue("tab " + tab, spot != view.resultBitmap.getPixel(196, 132)
                    || background != view.resultBitmap.getPixel(20, 20));
        }
        AppStart.press(activity, view.tuningScreen, "ColorTuning,OK");
        assertTrue(view.saveScreen.visible);
        // OK renders at the full 640 width; 312,212, the centre of the spot at 300,200, must show
        // green above 200.
        assertEquals(640, view.fullBitmap.getWidth());
        assertTrue(Color.green(view.fullBitmap.getPixel(312, 212)) > 200);
    }

    @Test
    public void saveLowWritesAWatermarked800WideJpeg_saveHighAsksToBuy() throws Exception {
        // The crop at 690,374, 80x96, is centred on 730,420, the folder button tapped in the last
        // test. It must differ after the save, so that region's drawing changes once a picture
        // exists.
        Bitmap folderBefore = Bitmap.createBitmap(AppStart.screen(activity), 690, 374, 80, 96);
        AppStart.shoot(activity, new int[] {300, 200});
        AppStart.press(activity, view.tuningScreen, "ColorTuning,OK");
        AppStart.press(activity, view.saveScreen, "Show,SaveLow");

        // The toast's text is the saved file's path.
        File saved = new File(ShadowToast.getTextOfLatestToast());
        assertEquals(AppStart.saveFolder(), saved.getParentFile());
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(800, jpeg.getWidth());
        assertEquals(600, jpeg.getHeight());
        // The 640x480 result is saved at 800x600, a factor of 1.25, so the spot centre 312,212
        // maps to 390,265.
        assertTrue(Color.red(jpeg.getPixel(390, 265)) > 200);
        // The band at y 8 to 20 holds the bright watermark, and the band at y 40 to 60 just below
        // it stays dark.
        assertTrue(brightest(jpeg, 0, 8, 150, 20) > 200);
        assertTrue(brightest(jpeg, 0, 40, 150, 60) < 40);
        ExifInterface exif = new ExifInterface(saved.getPath());
        assertEquals("AAASDREAM", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals(5.6, exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0), 0.01);
        assertTrue(view.mainScreen.visible);
        assertFalse(folderBefore.sameAs(Bitmap.createBitmap(AppStart.screen(activity), 690, 374, 80, 96)));

        AppStart.shoot(activity, new int[] {300, 200});
        AppStart.press(activity, view.tuningScreen, "ColorTuning,OK");
        AppStart.press(activity, view.saveScreen, "Show,SaveHigh");
        // In the locked app SaveHigh opens the buy dialog and stays on the save screen. The final
        // count finds one .jpg, the low save, so NG writes nothing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(view.saveScreen.visible);
        AppStart.press(activity, view.saveScreen, "Show,NG");
        assertTrue(view.mainScreen.visible);
        assertEquals(1, AppStart.saveFolder().list((dir, name) -> name.endsWith(".jpg")).length);
    }

    /**
     * Only the green channel is compared, over x from left up to but not including right and y
     * from top up to but not including bottom.
     */
    static int brightest(Bitmap bitmap, int left, int top, int right, int bottom) {
        int brightest = 0;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++)
                brightest = Math.max(brightest, Color.green(bitmap.getPixel(x, y)));
        return brightest;
    }

    @Test
    public void previewFramesWrapAroundTheRing() throws Exception {
        byte[] frame = AppStart.frame(640, 480, 0, 0);
        for (int i = 0; i < view.bufferCount + 3; i++)
            AppStart.deliver(activity, frame);
        // After bufferCount + 3 frames the index is expected at 3, so it wraps back to 0 after
        // every bufferCount frames.
        assertEquals(3, view.GetFactoryIndex());
    }

    @Test
    public void folderButtonOpensTheNewestJpegInAViewer() throws Exception {
        File older = new File(AppStart.saveFolder(), "older.jpg");
        File newest = new File(AppStart.saveFolder(), "newest.jpg");
        for (File file : new File[] {older, newest})
            try (FileOutputStream out = new FileOutputStream(file)) {
                view.fullBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        // older's time is set a minute before newest's, so the pick rests on modification time.
        older.setLastModified(newest.lastModified() - 60000);

        // 730,420 is the folder button; the started intent must VIEW newest as image/jpeg.
        AppStart.tap(activity, 730, 420);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/jpeg", viewer.getType());
        assertEquals(Uri.fromFile(newest), viewer.getData());

        // Back in the viewer: the host takes the surface away and gives it back
        activity.surfaceDestroyed(activity.surfaceHolder);
        // Destroying and re-creating the surface must restart the camera preview and come back to
        // the main screen.
        activity.surfaceCreated(activity.surfaceHolder);
        assertTrue(shadowOf(view.camera).isPreviewing());
        assertTrue(view.mainScreen.visible);
    }
}
