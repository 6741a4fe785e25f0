/*
 * Blinks the camera flash in a repeating loop. flash(true, ...) opens the camera and schedules
 * UpdateTimerFlashOn. That task turns the torch on through setFlash, which schedules its own off
 * after TIME_FLASH_ON. The task then reposts itself every ON + PAUSE and bumps a counter for the
 * current source. Callers poll those counters and call flash(false, ...), which cancels the loop
 * and releases the camera. Because all of this state is static, the receivers, the listener and
 * startFlashAll share one camera, one loop and one set of counters.
 */
package com.dalvazo.lightingnotification.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.dalvazo.lightingnotification.preferences.PrefsName;
import com.dalvazo.lightingnotification.preferences.SharedPreferencesEngine;

/**
 * Drives the camera flash through static state shared with the receivers. flash() needs context
 * and prefs set first, by onCreate or by a receiver that starts this service.
 */
public class LightingService extends Service {
    boolean DEBUG = true;
    final String LOG_TAG = "Service";

    public static SharedPreferences prefs;
    public static Context context;

    /**
     * Counts blink cycles since the last start while the SMS flag is set. SMSReceiver compares it
     * with the configured count and resets it.
     */
    public static int INT_FLASH_SMS = 0;

    /**
     * Null until a start opens the camera, and null again after a stop releases it. The polling
     * loops treat null as stopped.
     */
    public static Camera cam = null;

    static Service service;


    /**
     * flash() and every loop cycle replace these starting values with the values from prefs before
     * using them.
     */
    static int TIME_FLASH_ON = 200;
    static int TIME_FLASH_PAUSE = 200;

    public static int INT_FLASH = 0;

    /**
     * Static, so a stop from any caller cancels a loop started by any other caller. A stop sets it
     * to null, and the next flash call creates it again.
     */
    static Handler TimerFlashOn;

    Handler handler_all;

    public static Runnable UpdateTimerFlashOn = new Runnable() {
        public void run() {
            // The timings are reread on every cycle, so changed settings apply from the next
            // blink.
            TIME_FLASH_ON = prefs.getInt(PrefsName.FLASH_LIGHT_SPEED, PrefsName.MIN_FLASH_ON);
            TIME_FLASH_PAUSE = prefs.getInt(PrefsName.FLASH_LIGHT_SPEED_PAUSE, PrefsName.MIN_FLASH_PAUSE);
            setFlash();
            // The task reposts itself before counting, so the counter equals the number of cycles
            // run. With defaults, cycle n runs n × 1005 ms after the start.
            TimerFlashOn.postDelayed(this, TIME_FLASH_ON + TIME_FLASH_PAUSE);
            // The flags come from the latest flash() call, so a later call with other flags
            // changes which counter grows.
            if (ALL_APP) {
                INT_FLASH += 1;
            }
            if (SMS_APP) {
                INT_FLASH_SMS += 1;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        context = this;

        prefs = SharedPreferencesEngine.getInstance(context);

        // Reads the system list of enabled notification listeners. If this package is missing from
        // it, all-app flashing is switched off.
        String notification_listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String packageName = context.getPackageName();
        if (notification_listeners == null || !notification_listeners.contains(packageName)) {
            prefs.edit().putBoolean(PrefsName.PREF_FLASH_ALL, false).apply();
        } else {
            // Otherwise, asks AppNotificationService to broadcast its active notification list,
            // delivered only to this package.
            Intent i = new Intent(PrefsName.ACTION_NOTIFICATION_COMMAND);
            i.putExtra("command", "list");
            i.setPackage(packageName);
            sendBroadcast(i);
        }

        if (DEBUG)
            Log.d(LOG_TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        prefs = SharedPreferencesEngine.getInstance(context);
        // A null intent, or one without an action, only refreshes the context and prefs.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Log.e("<<< ACTION >>>", action);
            if (PrefsName.ACTION_FLASH_NOTIFICATIONS.equals(action)) {
                startFlashAll();
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        if (DEBUG)
            Log.d(LOG_TAG, "onDestroy");
    }

    public IBinder onBind(Intent intent) {
        if (DEBUG)
            Log.d(LOG_TAG, "onBind");
        return null;
    }

    private static boolean ALL_APP;
    private static boolean SMS_APP;

    /**
     * START true opens or reuses the camera and restarts the loop; false cancels the loop and
     * releases the camera. ALL and SMS choose which counter the loop bumps. It does nothing on
     * devices without a camera flash.
     */
    public static void flash(boolean START, boolean ALL, boolean SMS) {
        TIME_FLASH_ON = prefs.getInt(PrefsName.FLASH_LIGHT_SPEED, PrefsName.MIN_FLASH_ON);
        TIME_FLASH_PAUSE = prefs.getInt(PrefsName.FLASH_LIGHT_SPEED_PAUSE, PrefsName.MIN_FLASH_PAUSE);
        ALL_APP = ALL;
        SMS_APP = SMS;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            if (TimerFlashOn == null) {
                TimerFlashOn = new Handler();
            }
            if (START) {
                // Both counters reset on every start. A start for a call or an SMS therefore also
                // resets the count of a running app-notification sequence.
                INT_FLASH = 0;
                INT_FLASH_SMS = 0;
                if (cam == null) {
                    cam = Camera.open();
                    cam.startPreview();
                } else {
                    cam.startPreview();
                }
                // The first blink comes one full ON + PAUSE after the start, not immediately. A
                // start while blinking restarts that wait, so one blink loop runs.
                TimerFlashOn.removeCallbacks(UpdateTimerFlashOn);
                TimerFlashOn.postDelayed(UpdateTimerFlashOn, TIME_FLASH_ON + TIME_FLASH_PAUSE);
                Log.e("FLASH", "START");
            } else {
                TimerFlashOn.removeCallbacks(UpdateTimerFlashOn);
                // Nulling the handler makes the next flash call create a fresh one.
                TimerFlashOn = null;
                try {
                    if (cam != null) {
                        // The torch is switched off before release in case the stop arrives during
                        // an ON window.
                        Camera.Parameters p = cam.getParameters();
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        cam.setParameters(p);
                        cam.stopPreview();
                        cam.release();
                        cam = null;
                    } else {
                        Log.e("FLASH", "Error: null");
                    }
                } catch (Exception e) {
                    Log.e("FLASH", "Error: " + e.toString());
                }
            }
        }
    }

    /**
     * Turns the torch on, then posts a one-shot task on a new Handler that turns it off after
     * TIME_FLASH_ON ms. If the camera has been released by then, the off step does nothing.
     */
    public static void setFlash() {
        try {
            if (cam != null) {
                Camera.Parameters p = cam.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cam.setParameters(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    if (cam != null) {
                        Camera.Parameters p = cam.getParameters();
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        cam.setParameters(p);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                h.removeCallbacks(this);
            }
        }, TIME_FLASH_ON);
    }

    public void startFlashAll() {
        // Does nothing unless PREF_FLASH_ALL is true.
        if (prefs.getBoolean(PrefsName.PREF_FLASH_ALL, false)) {
            try {
                flash(true, true, false);
            } catch (RuntimeException e) {
                Log.e("FLASH", e.toString());
            }
            // The handler is created once and reused by later sequences.
            if (handler_all == null)
                handler_all = new Handler();
            // Polls the flash counter and stops flashing once the configured number is reached
            handler_all.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Stops when the cycle counter equals the configured count. With the default
                    // 2, that is about 2010 ms after the start. Also stops once the flash is
                    // off: it never started, or another event stopped it.
                    int flashNumber = prefs.getInt(PrefsName.FLASH_LIGHT_NUMBER, PrefsName.MIN_FLASH_NUM);

                    if (flashNumber == INT_FLASH || cam == null) {
                        try {
                            flash(false, true, false);
                        } catch (RuntimeException e) {
                            Log.e("FLASH", e.toString());
                        }
                        // Reset so the next sequence counts from zero.
                        INT_FLASH = 0;
                        handler_all.removeCallbacks(this);
                        return;
                    }
                    // Rechecks every millisecond until a stop condition holds. With a configured
                    // count of 0, the first check matches at once and the sequence stops before
                    // any blink.
                    handler_all.postDelayed(this, 1);
                }
            }, 1);
        }
    }

}
