/*
 * Lazily creates one private SharedPreferences file named LightingPrefs and caches it, so the
 * services and receivers share the same instance.
 */
package com.dalvazo.lightingnotification.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesEngine {

    static SharedPreferences preferences;

    public static SharedPreferences getInstance(Context context) {
        // Only the first caller's context is used to open it; later contexts are ignored.
        if (preferences == null)
            preferences = context.getSharedPreferences("LightingPrefs",
                    Context.MODE_PRIVATE);
        return preferences;
    }

}
