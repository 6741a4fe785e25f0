package com.dalvazo.lightingnotification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.dalvazo.lightingnotification.preferences.PrefsName;
import com.dalvazo.lightingnotification.preferences.SharedPreferencesEngine;
import com.dalvazo.lightingnotification.services.LightingService;

/**
 * Flashes on each incoming SMS and stops after FLASH_LIGHT_NUMBER_SMS blink cycles.
 */
public class SMSReceiver extends BroadcastReceiver {

    public boolean isRegistered;
    public static Context context;

    private SharedPreferences prefs;

    @Override
    public void onReceive(Context ctx, Intent intent) {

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
        prefs = SharedPreferencesEngine.getInstance(context);
        // Matches the SMS broadcast by its literal action string.
        String actionNewSMS = "android.provider.Telephony.SMS_RECEIVED";

        if (intent.getAction().equals(actionNewSMS)) {
            if (prefs.getBoolean(PrefsName.PREF_FLASH_SMS, true))
                if (LightingService.context != null)
                    try {
                        LightingService.flash(true, false, true);
                    } catch (RuntimeException e) {
                        Log.e("FLASH", e.toString());
                    }
            final Handler h = new Handler();
            // Polls the flash counter and stops flashing once the configured number is reached
            h.postDelayed(new Runnable() {

                @Override
                public void run() {
                    int flashNumber = prefs.getInt(PrefsName.FLASH_LIGHT_NUMBER_SMS, PrefsName.MIN_FLASH_NUM_SMS);
                    // The poll is reposted only while SMS flashing stays enabled.
                    if (prefs.getBoolean(PrefsName.PREF_FLASH_SMS, true)) {
                        // INT_FLASH_SMS grows once per blink cycle. With flashNumber = 2 and
                        // default timings, this matches at about 2 × 1005 ms. It also ends once
                        // the flash is off: it never started, or another event stopped it.
                        if (flashNumber == LightingService.INT_FLASH_SMS || LightingService.cam == null) {
                            if (LightingService.context != null)
                                try {
                                    LightingService.flash(false, false, true);
                                } catch (RuntimeException e) {
                                }
                            // Reset so the next SMS counts from zero.
                            LightingService.INT_FLASH_SMS = 0;
                            h.removeCallbacks(this);
                            return;
                        }
                        h.postDelayed(this, 1);
                    }
                }
            }, 1);
        }
    }
}
