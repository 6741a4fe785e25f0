/*
 * Gathers the SharedPreferences keys, the defaults used when a key is unset, the broadcast action
 * strings and the parts of the saved list file name. Every field is public static and non-final,
 * so any code can reassign them at runtime.
 */
package com.dalvazo.lightingnotification.preferences;

public class PrefsName {


    /**
     * These are the default blink ON time and pause in milliseconds. LightingService adds them to
     * get the cycle length: 5 + 1000 = 1005 ms.
     */
    public static int MIN_FLASH_ON = 5;
    public static int MIN_FLASH_PAUSE = 1000;

    public static String FLASH_LIGHT_NUMBER = "_FLASH_LIGHT_NUMBER";
    /**
     * This is the default blink count when FLASH_LIGHT_NUMBER is unset. The stop checks compare
     * the cycle counter to it with ==, so a count of 2 stops at the second cycle.
     */
    public static int MIN_FLASH_NUM = 2;

    public static String FLASH_LIGHT_NUMBER_SMS = "_FLASH_LIGHT_NUMBER_SMS";
    public static int MIN_FLASH_NUM_SMS = 2;


    public static String PREF_FLASH = "_PREF_FLASH";
    public static String PREF_FLASH_SMS = "_PREF_FLASH_SMS";
    public static String PREF_FLASH_ALL = "_PREF_FLASH_ALL";


    public static String SHOW_RATING = "_SHOW_RATING";
    public static String PREFS_SHOW_RATING_DAY = "_PREFS_SHOW_RATING_DAY";


    public static String FLASH_LIGHT_SPEED = "_FLASH_LIGHT_SPEED";
    public static String FLASH_LIGHT_SPEED_PAUSE = "_FLASH_LIGHT_SPEED_PAUSE";


    public static String Get_Acces_Notification = "_Get_Acces_Notification";


    /**
     * The first carries notification events out of AppNotificationService, and the second carries
     * commands into it.
     */
    public static String ACTION_NOTIFICATION_EVENT = "com.dalvazo.lightingnotification.NOTIFICATION_LISTENER_EXAMPLE";
    public static String ACTION_NOTIFICATION_COMMAND = "com.dalvazo.lightingnotification.NOTIFICATION_LISTENER_SERVICE_EXAMPLE";


    public static String ACTION_FLASH_NOTIFICATIONS = "com.dalvazo.lightingnotification.ACTION_FLASH_NOTIFICATIONS";


    public static String IgnoreListName = "Ignor";
    public static String IgnoreListFolder = "List";
    public static String ListEnds = ".dat";
}
