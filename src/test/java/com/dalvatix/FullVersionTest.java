/*
 * Checks the app's full-version lock under Robolectric. A purchase the store does not answer as
 * owned leaves the app locked. An owned product unlocks it, either through the purchase flow or
 * through the check run at start-up. The stored licence stops unlocking once the device id
 * changes. Each test starts its own activity through AppStart so that it can restart the app, and
 * stopApp stops whichever activity was started last.
 */
package com.dalvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FullVersionTest {
    /**
     * The string handed to iabHelper.markOwned in the tests that own the full version.
     */
    static final String FULL_VERSION = "868cbbdc02b26ad0c643391ee4ed5df4";
    HighSpeedCameraActivity activity;

    /**
     * activity holds the last instance started, so in the three-start test only the final one is
     * stopped here; the earlier ones are stopped inline.
     */
    @After
    public void stopApp() {
        AppStart.stop(activity);
    }

    /**
     * Opens the shoot-time screen from the main screen, taps its buy button and confirms the
     * dialog with its positive button. It then lets 300 ms pass on the looper so the purchase
     * outcome can reach the view.
     */
    void buyOnTheShootTimeScreen() throws InterruptedException {
        CollationGameView view = activity.gameView;
        AppStart.press(activity, view.mainScreen, "Shoot,ShootTime");
        AppStart.tap(activity, view.timeBuyButton.bounds.exactCenterX(), view.timeBuyButton.bounds.exactCenterY());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.run(300);
    }

    @Test
    public void paidStartsThePurchaseFlow_theStoreAnswersUnpaid() throws Exception {
        activity = AppStart.start();
        AppStart.run(300);
        buyOnTheShootTimeScreen();
        // With nothing owned, the failure shows only as a log line under the app's tag, while the
        // lock stays 0 and the buy button stays visible.
        assertTrue(ShadowLog.getLogsForTag("Light Long Exposure Camera").stream()
                .anyMatch(log -> log.msg.contains("Error purchasing")));
        assertEquals(0, activity.gameView.GetLock());
        assertTrue(activity.gameView.timeBuyButton.visible);
    }

    @Test
    public void aLockedAppKeepsNoWorkingLicence() throws Exception {
        activity = AppStart.start();
        CollationGameView view = activity.gameView;
        view.IB("another-product".getBytes(), 15);
        view.IL("made-up".getBytes(), 7);
        // After saveSettings the test expects GetLock to stay 0 and the stored "license"
        // preference to read "made-up", the text passed to view.IL.
        view.saveSettings();
        assertEquals(0, view.GetLock());
        assertEquals("made-up", activity.getSharedPreferences("Setting.pref", 0).getString("license", null));
    }

    @Test
    public void ownedPurchaseUnlocksThroughThePurchaseFlow() throws Exception {
        activity = AppStart.start();
        AppStart.run(300);
        // Marked owned only after the start-up wait, so the unlock here comes from the purchase
        // flow rather than from the start-up check.
        activity.iabHelper.markOwned(FULL_VERSION);
        buyOnTheShootTimeScreen();
        assertEquals(1, activity.gameView.GetLock());
        assertFalse(activity.gameView.timeBuyButton.visible);
    }

    @Test
    public void ownedInventoryUnlocks_andTheStoredLicenceHoldsOnlyOnTheSameDevice() throws Exception {
        activity = AppStart.start();
        // Marked owned before the start-up wait, so the app unlocks with no button pressed and
        // shows its toast.
        activity.iabHelper.markOwned(FULL_VERSION);
        AppStart.run(300);
        CollationGameView view = activity.gameView;
        assertEquals(1, view.GetLock());
        assertEquals("You've got the full version.", ShadowToast.getTextOfLatestToast());
        assertFalse(view.saveBuyButton.visible);
        AppStart.shoot(activity, new int[] {300, 200});
        AppStart.press(activity, view.tuningScreen, "ColorTuning,OK");
        AppStart.press(activity, view.saveScreen, "Show,SaveLow");
        // In ShootingTest the locked low save finds green above 200 in the band at y 8 to 20; here
        // the unlocked save must keep it under 40, so no watermark is drawn.
        Bitmap jpeg = BitmapFactory.decodeFile(ShadowToast.getTextOfLatestToast());
        assertTrue(ShootingTest.brightest(jpeg, 0, 8, 150, 20) < 40);
        AppStart.stop(activity);

        // The restart on the same device never calls markOwned, yet the lock reads 1 from what the
        // first run stored.
        activity = AppStart.start();
        assertEquals(1, activity.gameView.GetLock());
        assertFalse(activity.gameView.timeBuyButton.visible);
        AppStart.stop(activity);

        // another phone: its telephony reports another device id
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission lets the app read the telephony id; with "another-device" reported, the
        // stored licence no longer unlocks and the buy button returns.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("another-device");
        activity = AppStart.start();
        assertEquals("another-device", activity.getDeviceIdentifier());
        assertEquals(0, activity.gameView.GetLock());
        assertTrue(activity.gameView.timeBuyButton.visible);
    }
}
