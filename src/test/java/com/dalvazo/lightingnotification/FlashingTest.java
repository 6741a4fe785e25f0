/*
 * Tests of how calls, SMS and app notifications drive the camera flash. Broadcasts are sent
 * through the app and the main looper is then idled so the receivers run. Blinking is stepped with
 * idleFor in units of CYCLE. LightingService.cam shows whether a blink run holds the camera. A
 * released camera plus an empty looper queue shows that the run has ended. Notification tests call
 * AppNotificationService's callbacks directly, then read the service it starts and the broadcasts
 * it sends.
 */
package com.dalvazo.lightingnotification;

import android.app.Notification;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.dalvazo.lightingnotification.preferences.PrefsName;
import com.dalvazo.lightingnotification.services.AppNotificationService;
import com.dalvazo.lightingnotification.services.LightingService;
import com.dalvazo.lightingnotification.utils.LoadSaveListIgnor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FlashingTest extends AppTest {
    /**
     * One blink at the minimum on time plus the minimum pause. The tests treat it as the length of
     * one blink at default settings.
     */
    static final int CYCLE = PrefsName.MIN_FLASH_ON + PrefsName.MIN_FLASH_PAUSE;

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // idle runs the receivers that the broadcast queued on the main looper.
        shadowOf(getMainLooper()).idle();
    }

    private void phoneState(String state) {
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    private void sms() {
        send(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp"));
    }

    private static void assertNothingPending() {
        // ZERO means no task is scheduled, so no blink step or timer is left behind.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void ringingBlinksUntilAnsweredAndIdleStoresTheState() {
        cameraFlash();
        startLightingService();
        // A ring takes the camera, and after one cycle the torch is on.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        Camera cam = LightingService.cam;
        assertNotNull(cam);
        idleFor(CYCLE);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());

        // Answering a ringing call releases the camera at once. The later IDLE is stored under the
        // EXTRA_STATE key.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertNull(LightingService.cam);
        assertTrue(shadowOf(cam).isReleased());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(TelephonyManager.EXTRA_STATE_IDLE, prefs.getString(TelephonyManager.EXTRA_STATE, null));
    }

    @Test
    public void callAndSmsFlashWhileTheServiceIsStillStarting() {
        cameraFlash();
        // The service is never started here, yet a ringing call must still flash.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertNotNull(LightingService.cam);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);

        // Clearing the context imitates a service that is not running, and an SMS must still start
        // blinking.
        LightingService.context = null;
        sms();
        Camera cam = LightingService.cam;
        assertNotNull(cam);
        // The default SMS run is expected to end within two cycles; the extra 50 ms gives slack
        // past the exact end.
        idleFor(2 * CYCLE + 50);
        assertTrue(shadowOf(cam).isReleased());
        assertNothingPending();
    }

    @Test
    public void callStopsOnlyAfterARingOrOutgoingCallAndNotOnRepeatedIdle() {
        cameraFlash();
        startLightingService();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        sms();
        // An IDLE after IDLE, and an answer without a ring, leave the SMS blinking alone.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertNotNull(LightingService.cam);

        // An outgoing call arms the stop, so the next OFFHOOK ends the SMS blinking.
        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "123"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertNull(LightingService.cam);
    }

    @Test
    public void switchedOffCallsAndSmsDoNotFlash() {
        cameraFlash();
        startLightingService();
        // Both switches are off, so neither the ring nor the SMS may take the camera.
        prefs.edit().putBoolean(PrefsName.PREF_FLASH, false).putBoolean(PrefsName.PREF_FLASH_SMS, false).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        sms();
        assertNull(LightingService.cam);
    }

    @Test
    public void smsBlinksTheStoredNumberOfTimes() {
        cameraFlash();
        startLightingService();
        // Count 3: after two cycles plus 50 ms the camera is still held, and the third cycle
        // releases it.
        prefs.edit().putInt(PrefsName.FLASH_LIGHT_NUMBER_SMS, 3).commit();
        sms();
        Camera cam = LightingService.cam;
        idleFor(2 * CYCLE + 50);
        assertFalse(shadowOf(cam).isReleased());
        idleFor(CYCLE);
        assertTrue(shadowOf(cam).isReleased());
        assertNull(LightingService.cam);
    }

    private StatusBarNotification posted(String packageName, String ticker) {
        Notification notification = new Notification();
        notification.tickerText = ticker;
        // Uses the same package as package and op package, id 1, the own uid and user, and a post
        // time of 0.
        return new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0, notification,
                Process.myUserHandle(), null, 0);
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        // Collects the notification_event extras of the listener's event broadcasts, in the order
        // they were sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (PrefsName.ACTION_NOTIFICATION_EVENT.equals(intent.getAction()))
                events.add(intent.getStringExtra("notification_event"));
        return events;
    }

    @Test
    public void listedAppNotificationBlinksTheStoredNumberOfTimes() {
        cameraFlash();
        notificationAccess();
        // With flash-all on and chat in the saved list, a chat post must ask LightingService to
        // flash.
        prefs.edit().putBoolean(PrefsName.PREF_FLASH_ALL, true).commit();
        LoadSaveListIgnor.SaveList(app, Collections.singletonList("org.example.chat"));
        AppNotificationService listener = Robolectric.buildService(AppNotificationService.class).create().get();
        listener.onNotificationPosted(posted("org.example.chat", "Hi"));
        listener.onNotificationRemoved(posted("org.example.chat", "Hi"));
        // Each callback reports "name :package\n" as an event.
        assertEquals(Arrays.asList("onNotificationPosted :org.example.chat\n", "onNotificationRemoved :org.example.chat\n"), events());

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PrefsName.ACTION_FLASH_NOTIFICATIONS, start.getAction());
        // The service is created with the listener's intent and given one start command.
        Robolectric.buildService(LightingService.class, start).create().startCommand(0, 1);
        Camera cam = LightingService.cam;
        // The torch is on after one cycle, and the run has ended by the end of the second cycle.
        idleFor(CYCLE);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
        idleFor(CYCLE + 50);
        assertTrue(shadowOf(cam).isReleased());
    }

    @Test
    public void overlappingFlashesAllEndAfterTheNewestBlinksItsCount() {
        cameraFlash();
        // The service is created with the notification action but is not started yet.
        ServiceController<LightingService> service = Robolectric.buildService(LightingService.class,
                new Intent(app, LightingService.class).setAction(PrefsName.ACTION_FLASH_NOTIFICATIONS)).create();
        prefs.edit().putBoolean(PrefsName.PREF_FLASH_ALL, true).commit();
        sms();
        idleFor(CYCLE);
        // Two notifications come while the SMS blinks.
        service.startCommand(0, 1).startCommand(0, 2);
        Camera cam = LightingService.cam;
        idleFor(CYCLE + 50);
        assertFalse(shadowOf(cam).isReleased());
        idleFor(CYCLE);
        assertTrue(shadowOf(cam).isReleased());
        assertNothingPending();
    }

    @Test
    public void systemUnlistedOrSwitchedOffNotificationsStartNothing() {
        prefs.edit().putBoolean(PrefsName.PREF_FLASH_ALL, true).commit();
        LoadSaveListIgnor.SaveList(app, Collections.singletonList("com.android.chrome"));
        AppNotificationService listener = Robolectric.buildService(AppNotificationService.class).create().get();
        // A system package, an unlisted app, a post with no ticker, and a listed app with
        // flash-all off must all start nothing.
        listener.onNotificationPosted(posted("android", "System"));
        listener.onNotificationPosted(posted("org.example.chat", "Hi"));
        listener.onNotificationPosted(posted("com.android.chrome", null));
        prefs.edit().putBoolean(PrefsName.PREF_FLASH_ALL, false).commit();
        listener.onNotificationPosted(posted("com.android.chrome", "Page"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void listenerAnswersListAndClearsAll() {
        AppNotificationService listener = Robolectric.buildService(AppNotificationService.class).create().get();
        shadowOf(listener).addActiveNotification("org.example.chat", 1, new Notification());
        // The listener answers the list command with three event broadcasts, in the order asserted
        // next.
        send(new Intent(PrefsName.ACTION_NOTIFICATION_COMMAND).putExtra("command", "list"));
        assertEquals(Arrays.asList("=====================", "1 org.example.chat\n", "===== Notification List ===="), events());

        // clearall must cancel every active notification.
        send(new Intent(PrefsName.ACTION_NOTIFICATION_COMMAND).putExtra("command", "clearall"));
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void lightingServiceAsksForListWithAccessAndTurnsAppFlashOffWithout() {
        prefs.edit().putBoolean(PrefsName.PREF_FLASH_ALL, true).commit();
        // Without notification access, creating the service switches PREF_FLASH_ALL off.
        startLightingService();
        assertFalse(prefs.getBoolean(PrefsName.PREF_FLASH_ALL, true));

        notificationAccess();
        prefs.edit().putBoolean(PrefsName.PREF_FLASH_ALL, true).commit();
        startLightingService();
        assertTrue(prefs.getBoolean(PrefsName.PREF_FLASH_ALL, false));
        // With access, the switch stays on and the first broadcast is the list command.
        Intent list = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(PrefsName.ACTION_NOTIFICATION_COMMAND, list.getAction());
        assertEquals("list", list.getStringExtra("command"));
    }

    @Test
    public void flashTogglesTorchWithStoredTimesAndReleasesCamera() {
        cameraFlash();
        startLightingService();
        // Trace with on 100 ms and pause 200 ms: torch on at 300, off at 400, on again at 600.
        prefs.edit().putInt(PrefsName.FLASH_LIGHT_SPEED, 100).putInt(PrefsName.FLASH_LIGHT_SPEED_PAUSE, 200).commit();
        LightingService.flash(true, false, false);
        Camera cam = LightingService.cam;
        assertTrue(shadowOf(cam).isPreviewing());
        idleFor(300);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
        idleFor(100);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cam.getParameters().getFlashMode());
        idleFor(200);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());

        // Stopping turns the torch off, releases the camera and clears cam without waiting for the
        // looper.
        LightingService.flash(false, false, false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cam.getParameters().getFlashMode());
        assertTrue(shadowOf(cam).isReleased());
        assertNull(LightingService.cam);
    }

    @Test
    public void noCameraFlashMeansNothingHappens() {
        startLightingService();
        // Without the flash feature, neither a direct flash nor an SMS may take the camera or
        // schedule work.
        LightingService.flash(true, false, false);
        sms();
        idleFor(CYCLE);
        assertNull(LightingService.cam);
        assertNothingPending();
    }
}
