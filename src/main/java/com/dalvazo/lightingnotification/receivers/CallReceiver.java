/*
 * Turns phone state broadcasts into flash starts and stops. Each event first makes sure
 * LightingService's static context and prefs are set, starting the service if needed. It then
 * records the latest call state in prefs under the EXTRA_STATE key. Ringing starts the blink loop.
 * Answering after ringing, or going idle from any stored state other than IDLE, stops it. The
 * static wasRinging flag and the stored state carry information from one broadcast to the next, so
 * the order of events decides the outcome.
 */
package com.dalvazo.lightingnotification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvazo.lightingnotification.preferences.PrefsName;
import com.dalvazo.lightingnotification.preferences.SharedPreferencesEngine;
import com.dalvazo.lightingnotification.services.LightingService;

import java.util.Calendar;

public class CallReceiver extends BroadcastReceiver {

    /**
     * These fields are static because each broadcast may reach a new receiver instance, and the
     * values must survive until later events.
     */
    public static SharedPreferences prefs;
    public boolean isRegistered;
    public static Context context;

    /**
     * Set by RINGING or by an outgoing call, and cleared by IDLE. It lets a later OFFHOOK tell an
     * answered or dialled call from one with no prior ring.
     */
    public static boolean wasRinging;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Bundle bundle = intent.getExtras();

        // If the service is already running, its context is reused. Otherwise the code falls back
        // to the application context and starts the service.
        if (LightingService.context != null) {
            isRegistered = true;
            context = LightingService.context;
            Log.e("Receiver", "context = LightingService");
        } else {
            isRegistered = false;
            context = ctx.getApplicationContext();
            Log.e("Receiver", "context = ApplicationContext");
            context.startService(new Intent(context, LightingService.class));
            // The service's onCreate runs only after this call, so its context and prefs are set
            // here too, and this first event flashes as well.
            LightingService.context = context;
            LightingService.prefs = SharedPreferencesEngine.getInstance(context);
        }

        // A broadcast without extras only does the context setup above.
        if (bundle != null) {
            prefs = SharedPreferencesEngine.getInstance(context);
            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
            if (state != null)
                Log.d("EXTRA_STATE", state);

            if ("OFFHOOK".equals(prefs.getString(TelephonyManager.EXTRA_STATE, null)))
                Log.e("STATE", prefs.getString(TelephonyManager.EXTRA_STATE, "null"));

            Log.e("RINGER_MODE_CHANGED", intent.getAction());
            // An outgoing call also sets wasRinging, so the OFFHOOK that follows takes the ANSWER
            // branch and sends a stop. That stop is harmless when nothing is flashing, because
            // flash(false) only logs a null camera.
            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                prefs.edit().putString(TelephonyManager.EXTRA_STATE, state).commit();
                wasRinging = true;
            } else if (state != null) {
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    prefs.edit().putString(TelephonyManager.EXTRA_STATE, state).commit();
                    wasRinging = true;
                    // PREF_FLASH defaults to true, so flashing for calls stays on until a setting
                    // turns it off.
                    if (prefs.getBoolean(PrefsName.PREF_FLASH, true))
                        if (LightingService.context != null)
                            try {
                                // Camera.open throws RuntimeException when the camera is busy. It
                                // is logged so the receiver keeps running.
                                LightingService.flash(true, false, false);
                            } catch (RuntimeException e) {
                                Log.e("FLASH", e.toString());
                            }
                } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    prefs.edit().putString(TelephonyManager.EXTRA_STATE, state).commit();
                    // OFFHOOK with no prior ring or outgoing call only logs and leaves the flash
                    // alone.
                    if (!wasRinging) {
                        Log.e("TELEFON", "RING + ");
                    } else {
                        Log.e("TELEFON", "ANSWER");
                        if (prefs.getBoolean(PrefsName.PREF_FLASH, true))
                            if (LightingService.context != null)
                                try {
                                    LightingService.flash(false, false, false);
                                } catch (RuntimeException e) {
                                }
                    }
                } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    wasRinging = false;
                    // Example: RINGING was stored, then IDLE arrives. The stored value differs
                    // from IDLE, so the flash stops. A second IDLE in a row finds IDLE stored and
                    // skips this block.
                    String lastState = prefs.getString(TelephonyManager.EXTRA_STATE, "");
                    if (!lastState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

                        if (prefs.getBoolean(PrefsName.PREF_FLASH, true))
                            if (LightingService.context != null)
                                try {
                                    LightingService.flash(false, false, false);
                                } catch (RuntimeException e) {
                                }

                        prefs.edit().putString(TelephonyManager.EXTRA_STATE, "").commit();

                        if (prefs.getBoolean(PrefsName.SHOW_RATING, false)) {

                        } else {
                            Calendar cal = Calendar.getInstance();
                            int day = cal.get(Calendar.DAY_OF_YEAR);
                            // A stored 0 means no day is recorded yet, so the first call that
                            // reaches this point stores today's day of year (1 to 366).
                            if (prefs.getInt(PrefsName.PREFS_SHOW_RATING_DAY, 0) == 0) {
                                prefs.edit().putInt(PrefsName.PREFS_SHOW_RATING_DAY, day).apply();
                            } else {
                                if (day >= prefs.getInt(PrefsName.PREFS_SHOW_RATING_DAY, 0) + 1) {
                                }
                            }
                        }
                    }
                    // Writing IDLE last, after the empty string above, is what lets a repeated
                    // IDLE skip the stop block.
                    prefs.edit().putString(TelephonyManager.EXTRA_STATE, state).commit();
                }
            }
        }
    }

}
