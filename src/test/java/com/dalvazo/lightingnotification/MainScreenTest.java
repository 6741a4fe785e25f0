/*
 * Tests of MainActivity's SMS, call and apps tabs against the stored preferences. openTab builds
 * the activity on first use with all permissions granted, clicks a button in the horizontal tab
 * bar, and idles the main looper so the ViewPager shows that page. view searches the whole
 * activity, so it only finds views on pages that are attached at that moment. The tests check
 * which keys each switch and seek bar writes, the values derived from bar positions, the call
 * tab's timed test run, and the notification access dialog.
 */
package com.dalvazo.lightingnotification;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvazo.lightingnotification.preferences.PrefsName;
import com.dalvazo.lightingnotification.services.LightingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {
    MainActivity main;

    private void openTab(int index) {
        if (main == null) {
            grantPermissions();
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        ((ViewGroup) main.findViewById(R.id.ntb_horizontal)).getChildAt(index).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The cast is unchecked; a wrong type shows up as a ClassCastException in the caller.
     */
    private <T> T view(int id) {
        return (T) main.findViewById(id);
    }

    @Test
    public void mainScreenOpensOnCallAndTabsShowTheirPages() {
        openTab(1);
        ViewGroup tabs = view(R.id.ntb_horizontal);
        assertEquals(3, tabs.getChildCount());
        assertEquals("SMS", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("APPS", ((TextView) tabs.getChildAt(2)).getText().toString());
        ViewPager pager = view(R.id.vp_horizontal_ntb);
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(view(R.id.btn_phone));

        openTab(0);
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(view(R.id.btn_sms));
        openTab(2);
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(view(R.id.btn_all));
    }

    @Test
    public void smsTabStoresSwitchAndCountAndReloadsThem() {
        openTab(0);
        ((SwitchCompat) view(R.id.btn_sms)).performClick();
        ((SeekBar) view(R.id.flashCount_fSMS)).setProgress(4);
        assertFalse(prefs.getBoolean(PrefsName.PREF_FLASH_SMS, true));
        // The stored count is the progress plus one: a progress of 4 is stored as 5.
        assertEquals(5, prefs.getInt(PrefsName.FLASH_LIGHT_NUMBER_SMS, 0));

        // Two tabs away the SMS page is dropped; coming back builds it anew from the stored values.
        openTab(2);
        openTab(0);
        assertFalse(((SwitchCompat) view(R.id.btn_sms)).isChecked());
        assertEquals(4, ((SeekBar) view(R.id.flashCount_fSMS)).getProgress());
        // The label shows the stored count followed by the notification_time string.
        assertEquals("5 " + main.getString(R.string.notification_time), ((TextView) view(R.id.lblTime_fSMS)).getText().toString());
    }

    @Test
    public void callTabStoresSwitchAndTimesClampedToFive() {
        openTab(1);
        ((SwitchCompat) view(R.id.btn_phone)).performClick();
        assertFalse(prefs.getBoolean(PrefsName.PREF_FLASH, true));

        ((SeekBar) view(R.id.seekBar)).setProgress(2);
        // Values below 5 are raised to 5: a progress of 2 is stored and shown as 5.
        assertEquals(5, prefs.getInt(PrefsName.FLASH_LIGHT_SPEED, 0));
        assertEquals("5 mls", ((TextView) view(R.id.textTime)).getText().toString());
        ((SeekBar) view(R.id.seekBarPause)).setProgress(300);
        // A value above the floor is stored unchanged, as 300.
        assertEquals(300, prefs.getInt(PrefsName.FLASH_LIGHT_SPEED_PAUSE, 0));
        assertEquals("300 mls", ((TextView) view(R.id.textTimePause)).getText().toString());
    }

    @Test
    public void callTestButtonLightsTheFlashForFiveSeconds() throws InterruptedException {
        cameraFlash();
        openTab(1);
        startLightingService();
        // Real time is recorded because the test run is timed by the wall clock, not by looper
        // time.
        long start = System.currentTimeMillis();
        ((TextView) view(R.id.btn_test)).performClick();

        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.testing_message), shadowOf(dialog).getMessage().toString());
        Camera cam = LightingService.cam;
        // After one minimum cycle the torch is on.
        idleFor(PrefsName.MIN_FLASH_ON + PrefsName.MIN_FLASH_PAUSE);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());

        // The run ends only after about five seconds of real time. It releases the camera and
        // dismisses the progress dialog.
        waitFor(() -> LightingService.cam == null);
        assertTrue(System.currentTimeMillis() - start >= 4900);
        assertTrue(shadowOf(cam).isReleased());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void appsTabWithAccessTurnsOnAndStoresCountAndOpensAppList() {
        // With access already granted, the switch turns on directly and no dialog appears.
        notificationAccess();
        openTab(2);
        ((SwitchCompat) view(R.id.btn_all)).performClick();
        assertTrue(prefs.getBoolean(PrefsName.PREF_FLASH_ALL, false));
        ((SeekBar) view(R.id.flashCount_fApplication)).setProgress(2);
        // A progress of 2 is stored as a count of 3.
        assertEquals(3, prefs.getInt(PrefsName.FLASH_LIGHT_NUMBER, 0));

        ((TextView) view(R.id.btn_apps)).performClick();
        assertEquals(ApplicationListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private AlertDialog askForAccess() {
        openTab(2);
        ((SwitchCompat) view(R.id.btn_all)).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void appsTabWithoutAccessExplainsAndRechecksOnReturnFromSettings() {
        // The positive button opens the notification listener settings and waits for a result.
        askForAccess().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.getAction());

        // Access is granted before the result returns, so the recheck turns the switch and
        // preference on.
        notificationAccess();
        shadowOf(main).receiveResult(settings, 0, null);
        assertTrue(prefs.getBoolean(PrefsName.PREF_FLASH_ALL, false));
        assertTrue(((SwitchCompat) view(R.id.btn_all)).isChecked());
    }

    @Test
    public void appsTabAccessDialogCancelTurnsSwitchOff() {
        // The negative button leaves the switch off and stores false.
        askForAccess().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(((SwitchCompat) view(R.id.btn_all)).isChecked());
        assertFalse(prefs.getBoolean(PrefsName.PREF_FLASH_ALL, true));
    }
}
