/*
 * Listens for notifications and forwards them two ways. When all-app flashing is on and the
 * posting package appears in the saved list, it sends LightingService a flash request. It also
 * broadcasts each post and removal as a text event that only this app receives. A private command
 * receiver is registered in onCreate and unregistered in onDestroy, and LightingService's onCreate
 * sends it a "list" request. Every callback does its work only on API 18 and above.
 */
package com.dalvazo.lightingnotification.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.dalvazo.lightingnotification.preferences.PrefsName;
import com.dalvazo.lightingnotification.preferences.SharedPreferencesEngine;
import com.dalvazo.lightingnotification.utils.LoadSaveListIgnor;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts LightingService for posted notifications whose package appears in the saved list. It
 * answers "list" and "clearall" commands sent on ACTION_NOTIFICATION_COMMAND.
 */
public class AppNotificationService extends NotificationListenerService {
    Context context;
    private String TAG = this.getClass().getSimpleName();

    private SharedPreferences prefs;
    /**
     * Reloaded from storage on each qualifying notification, so edits to the list take effect
     * without restarting the listener.
     */
    public static List<String> itemsIgnore = new ArrayList<String>();

    @Override
    public void onCreate() {

        super.onCreate();
        context = this;
        prefs = SharedPreferencesEngine.getInstance(context);
        // onDestroy uses the same version gate, so the receiver is unregistered only on versions
        // where it was registered.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            nlservicereciver = new NLServiceReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(PrefsName.ACTION_NOTIFICATION_COMMAND);
            // RECEIVER_NOT_EXPORTED is available from API 33. Below it, a signature permission
            // that only this app holds does the same. Both keep other apps' broadcasts out.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                registerReceiver(nlservicereciver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(nlservicereciver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            unregisterReceiver(nlservicereciver);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // PREF_FLASH_ALL defaults to false. LightingService clears it when this listener is
            // not enabled in system settings.
            if (prefs.getBoolean(PrefsName.PREF_FLASH_ALL, false))
                if (sbn.getNotification().tickerText != null) {
                    itemsIgnore = LoadSaveListIgnor.LoadList(context);
                    for (int i = 0; i < itemsIgnore.size(); i++) {
                        // Each saved entry is tested with contains. The entry
                        // "com.example.app.beta" therefore matches the package "com.example.app",
                        // and a package matched by two entries starts the service twice.
                        boolean listed = itemsIgnore.get(i).contains(sbn.getPackageName());
                        // The system package "android" never triggers a flash, even when it is
                        // listed.
                        if (!"android".equals(sbn.getPackageName()) & listed) {
                            Intent i1 = new Intent(getBaseContext(), LightingService.class);
                            i1.setAction(PrefsName.ACTION_FLASH_NOTIFICATIONS);
                            // Each start reaches onStartCommand with ACTION_FLASH_NOTIFICATIONS.
                            // That begins the counted blink sequence again, resetting its counter.
                            startService(i1);
                        }
                    }
                }
            Log.i(TAG, "**********  onNotificationPosted");
            Log.i(TAG, "ID :" + sbn.getId() + " : " + sbn.getNotification().tickerText + " : " + sbn.getPackageName());

            // Every posted notification is echoed as an event. setPackage limits delivery to this
            // app.
            Intent i = new Intent(PrefsName.ACTION_NOTIFICATION_EVENT);
            i.putExtra("notification_event", "onNotificationPosted :" + sbn.getPackageName() + "\n");
            i.setPackage(getPackageName());
            sendBroadcast(i);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.i(TAG, "********** onNOtificationRemoved");
            Log.i(TAG, "ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());

            Intent i = new Intent(PrefsName.ACTION_NOTIFICATION_EVENT);
            i.putExtra("notification_event", "onNotificationRemoved :" + sbn.getPackageName() + "\n");
            i.setPackage(getPackageName());
            sendBroadcast(i);
        }
    }

    /**
     * A non-static inner class, so it can call the enclosing listener's cancelAllNotifications and
     * getActiveNotifications.
     */
    class NLServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // "clearall" dismisses all clearable notifications. "list" sends a header, one
                // numbered line per active notification starting at 1, then a footer, all as
                // events.
                if (intent.getStringExtra("command").equals("clearall")) {
                    AppNotificationService.this.cancelAllNotifications();
                } else if (intent.getStringExtra("command").equals("list")) {
                    Intent i1 = new Intent(PrefsName.ACTION_NOTIFICATION_EVENT);
                    i1.putExtra("notification_event", "=====================");
                    i1.setPackage(getPackageName());
                    sendBroadcast(i1);
                    // Numbering starts at 1. If there are no active notifications, only the header
                    // and footer are sent.
                    int i = 1;
                    try {
                        // Any RuntimeException from reading the active list is logged, and the
                        // footer is still sent after it.
                        StatusBarNotification[] barNotifications = AppNotificationService.this.getActiveNotifications();
                        for (StatusBarNotification sbn : barNotifications) {
                            Intent i2 = new Intent(PrefsName.ACTION_NOTIFICATION_EVENT);
                            i2.putExtra("notification_event", i + " " + sbn.getPackageName() + "\n");
                            i2.setPackage(getPackageName());
                            sendBroadcast(i2);
                            i++;
                        }
                    } catch (RuntimeException e) {
                        Log.e("RuntimeException", e.toString());
                    }
                    Intent i3 = new Intent(PrefsName.ACTION_NOTIFICATION_EVENT);
                    i3.putExtra("notification_event", "===== Notification List ====");
                    i3.setPackage(getPackageName());
                    sendBroadcast(i3);
                }
            }
        }
    }


    /**
     * Assigned only on API 18 and above; below that it stays null.
     */
    private NLServiceReceiver nlservicereciver;
}
