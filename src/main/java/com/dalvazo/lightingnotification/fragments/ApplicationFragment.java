/*
 * Settings screen for the notification-listener feature, backed by shared preferences.
 * onCreateView restores the switch and the flash-count seek bar from stored values, then attaches
 * listeners that write every change straight back. Turning the switch on needs
 * notification-listener access: when the secure setting of enabled listeners lacks this package, a
 * dialog sends the user to the system listener settings. Coming back runs onActivityResult, where
 * checkNotification rechecks access, stores the outcome in PREF_FLASH_ALL, broadcasts a list
 * command when access exists, and resyncs the switch through updateUI.
 */
package com.dalvazo.lightingnotification.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvazo.lightingnotification.ApplicationListActivity;
import com.dalvazo.lightingnotification.R;
import com.dalvazo.lightingnotification.backbone.DalvazoFragment;
import com.dalvazo.lightingnotification.preferences.PrefsName;
import com.dalvazo.lightingnotification.preferences.SharedPreferencesEngine;

public class ApplicationFragment extends DalvazoFragment {

    /**
     * Base context of the host activity; checkNotification reads the content resolver and package
     * name from it.
     */
    Context context;
    SharedPreferences prefs;
    SeekBar flashCount;
    TextView lblTime;
    SwitchCompat btn_all;
    TextView btn_apps;

    public ApplicationFragment() {
    }

    /**
     * Request code for opening the listener settings; onActivityResult rechecks access on every
     * result without comparing it.
     */
    final int SETTINGS_REQ=8;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =inflater.inflate(R.layout.fragment_application, container, false);

        flashCount=v.findViewById(R.id.flashCount_fApplication);
        lblTime = v.findViewById(R.id.lblTime_fApplication);
        // context and prefs must be set before checkNotification below, which uses both.
        context=getActivity().getBaseContext();
        prefs=SharedPreferencesEngine.getInstance(getActivity());
        // Without access this forces PREF_FLASH_ALL to false before the switch reads it, so the
        // switch never starts checked while access is missing.
        checkNotification(false);

        btn_all = v.findViewById(R.id.btn_all);
        // Restored before the listener is attached, so a stored true does not open the access
        // dialog.
        btn_all.setChecked(prefs.getBoolean(PrefsName.PREF_FLASH_ALL, false));
        btn_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // A substring match of the package name in this setting counts as granted; a
                    // null setting counts as not granted.
                    String enabledNotificationListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
                    String packageName = context.getPackageName();

                    if (enabledNotificationListeners != null && enabledNotificationListeners.contains(packageName)) {
                        prefs.edit().putBoolean(PrefsName.PREF_FLASH_ALL, true).apply();
                    } else {
                        // Notification access is missing: explain and offer to open the listener settings
                        String my_msg = context.getResources().getString(R.string.get_acces_text_notif) + "\n\n" +
                                context.getResources().getString(R.string.get_acces_text_notif1) + "\n\n" +
                                context.getResources().getString(R.string.get_acces_text_notif2);

                        // OK opens the listener settings for a result so onActivityResult can
                        // recheck access; Cancel records that access was declined and unchecks the
                        // switch.
                        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(my_msg).setPositiveButton(getString(R.string.btn_str_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), SETTINGS_REQ);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(getString(R.string.btn_str_cl), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putBoolean(PrefsName.Get_Acces_Notification, false).apply();
                                // Unchecking fires this listener again with false, which also
                                // stores PREF_FLASH_ALL as false.
                                btn_all.setChecked(false);
                                dialog.dismiss();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or a tap outside closes it without access, so the switch
                                // goes back off too.
                                btn_all.setChecked(false);
                            }
                        }).create();

                        dialog.show();
                    }
                } else {
                    prefs.edit().putBoolean(PrefsName.PREF_FLASH_ALL, false).apply();
                }
            }
        });

        btn_apps = v.findViewById(R.id.btn_apps);
        btn_apps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ApplicationListActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        // Stored counts start at 1 while progress starts at 0: a stored 3 gives progress 2, and
        // the label below shows 3. Set before the listener is attached, so the restore writes
        // nothing back.
        flashCount.setProgress(prefs.getInt(PrefsName.FLASH_LIGHT_NUMBER, PrefsName.MIN_FLASH_NUM)-1);

        lblTime.setText(prefs.getInt(PrefsName.FLASH_LIGHT_NUMBER, PrefsName.MIN_FLASH_NUM)+" "+getString(R.string.notification_time));

        flashCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Every progress change is stored at once as progress plus one, so progress 0
                // stores 1.
                prefs.edit().putInt(PrefsName.FLASH_LIGHT_NUMBER, i+1).apply();

                lblTime.setText((i+1)+" "+getString(R.string.notification_time));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return v;
    }

    /**
     * Brings PREF_FLASH_ALL in line with real listener access: without access it is forced to
     * false; with access it is set true only when isManualChange is true, and a broadcast with
     * command "list" is sent. Either way the switch is then made to mirror the preference.
     */
    public void checkNotification(boolean isManualChange) {
        String enabledNotificationListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String packageName = context.getPackageName();

        if (enabledNotificationListeners != null && enabledNotificationListeners.contains(packageName))
        {
            if(isManualChange)
                prefs.edit().putBoolean(PrefsName.PREF_FLASH_ALL, true).apply();
            Intent i = new Intent(PrefsName.ACTION_NOTIFICATION_COMMAND);
            i.putExtra("command", "list");
            context.sendBroadcast(i);
        }
        else
            prefs.edit().putBoolean(PrefsName.PREF_FLASH_ALL, false).apply();
        updateUI();
    }

    private void updateUI(){
        // btn_all is still null during the first checkNotification call from onCreateView.
        if(btn_all != null){
            // This fires the switch listener; a true here only occurs when access exists, so the
            // listener just stores true again and shows no dialog.
            btn_all.setChecked(prefs.getBoolean(PrefsName.PREF_FLASH_ALL, false));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes true, so access granted in the listener settings turns the feature on and checks
        // the switch.
        checkNotification(true);
    }
}
