/*
 * Base for the Robolectric test classes. Before each test it resets the static fields of
 * LightingService and CallReceiver and clears the preferences from SharedPreferencesEngine, so no
 * state carries over from an earlier test. Subclasses call the helpers to grant the three runtime
 * permissions, report a camera flash, register the notification listener, or create
 * LightingService. idleFor moves the paused main looper's clock forward by a fixed time. waitFor
 * polls for work done on other threads.
 */
package com.dalvazo.lightingnotification;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.dalvazo.lightingnotification.preferences.SharedPreferencesEngine;
import com.dalvazo.lightingnotification.receivers.CallReceiver;
import com.dalvazo.lightingnotification.services.LightingService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device for the tests: a fresh app state, the camera flash, notification access, and
 * waiting for work that the app hands to background threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    SharedPreferences prefs;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // The app keeps its state in static fields, which outlive one test.
        LightingService.context = null;
        LightingService.cam = null;
        CallReceiver.wasRinging = false;
        prefs = SharedPreferencesEngine.getInstance(app);
        // commit writes synchronously, so the cleared preferences are in place before the test
        // body reads them.
        prefs.edit().clear().commit();
    }

    void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
    }

    void cameraFlash() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    void notificationAccess() {
        // The setting holds flattened component names, here
        // "package/package.services.AppNotificationService".
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + app.getPackageName() + ".services.AppNotificationService");
    }

    void startLightingService() {
        Robolectric.buildService(LightingService.class).create();
    }

    void idleFor(long millis) {
        // Runs only the main-looper tasks that fall due within millis of looper time; no real time
        // passes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // waitFor gives up after 15 seconds of real time, and the closing assert then fails the
        // test.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Between checks, idle runs whatever background threads have posted to the main
            // looper, and the 20 ms sleep lets those threads go on.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
