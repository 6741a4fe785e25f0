/*
 * Settings screen with a switch and a flash-count seek bar, both restored from shared preferences
 * and written straight back on every change. The count is restored before its listener is attached
 * and saved as progress plus one, so the stored count starts at 1.
 */
package com.dalvazo.lightingnotification.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvazo.lightingnotification.R;
import com.dalvazo.lightingnotification.backbone.DalvazoFragment;
import com.dalvazo.lightingnotification.preferences.PrefsName;
import com.dalvazo.lightingnotification.preferences.SharedPreferencesEngine;

public class SMSFragment extends DalvazoFragment {


    SwitchCompat btn_sms;

    SeekBar seekBar;
    TextView lblFlashCount;
    public SMSFragment() {
    }


    Context context;
    SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_sms, container, false);
        // Base context of the host activity; prefs are fetched through it.
        context=getActivity().getBaseContext();
        prefs= SharedPreferencesEngine.getInstance(context);

        seekBar=v.findViewById(R.id.flashCount_fSMS);
        lblFlashCount = v.findViewById(R.id.lblTime_fSMS);

        btn_sms = v.findViewById(R.id.btn_sms);
        // Defaults to on when nothing is stored.
        btn_sms.setChecked(prefs.getBoolean(PrefsName.PREF_FLASH_SMS, true));
        btn_sms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(PrefsName.PREF_FLASH_SMS, isChecked).apply();
            }
        });

        // The seek bar is zero-based, the stored flash count starts at 1
        seekBar.setProgress(prefs.getInt(PrefsName.FLASH_LIGHT_NUMBER_SMS, PrefsName.MIN_FLASH_NUM_SMS)-1);

        // The label shows the stored count itself: a stored 2 shows 2 plus the times text while
        // the bar sits at 1.
        lblFlashCount.setText(prefs.getInt(PrefsName.FLASH_LIGHT_NUMBER_SMS, PrefsName.MIN_FLASH_NUM_SMS)+" "+getString(R.string.notification_time));

        // Attached after the restore, so setting the initial progress writes nothing back.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress 0 stores 1; each change, dragged or set in code, is saved at once.
                prefs.edit().putInt(PrefsName.FLASH_LIGHT_NUMBER_SMS, i+1).apply();

                lblFlashCount.setText((i+1)+" "+getString(R.string.notification_time));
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


}
