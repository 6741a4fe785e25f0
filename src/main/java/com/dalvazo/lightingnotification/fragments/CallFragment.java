/*
 * Settings screen with a switch and two seek bars for flash-on and pause durations in
 * milliseconds, all restored from shared preferences and written straight back on change.
 * Durations below min are stored and shown as min. The test button runs FlashTest, which calls
 * LightingService.flash to start the flash, waits five seconds on a background thread behind a
 * progress dialog, then calls it again to stop.
 */
package com.dalvazo.lightingnotification.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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
import com.dalvazo.lightingnotification.services.LightingService;

public class CallFragment extends DalvazoFragment {

    SwitchCompat btn_phone;
    TextView btn_test;

    Context context;
    SharedPreferences prefs;

    SeekBar seekBar;
    SeekBar seekBarPause;
    TextView textTimeFlash;
    TextView textTimePause;
    /**
     * Lowest duration in milliseconds that either seek bar stores or shows.
     */
    int min=5;
    public CallFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =inflater.inflate(R.layout.fragment_call, container, false);

        context = getActivity().getBaseContext();
        prefs= SharedPreferencesEngine.getInstance(context);

        btn_phone = v.findViewById(R.id.btn_phone);
        // Defaults to on when nothing is stored.
        btn_phone.setChecked(prefs.getBoolean(PrefsName.PREF_FLASH, true));
        btn_phone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(PrefsName.PREF_FLASH, isChecked).apply();
            }
        });

        btn_test = v.findViewById(R.id.btn_test);

        seekBar = v.findViewById(R.id.seekBar);

        seekBarPause = v.findViewById(R.id.seekBarPause);

        textTimeFlash = v.findViewById(R.id.textTime);

        textTimePause = v.findViewById(R.id.textTimePause);

        btn_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The test does nothing until LightingService.context has been set.
                if (LightingService.context!=null)
                    new FlashTest().execute();
            }
        });

        // Max is raised before progress is restored; with the default max of 100, a stored 500
        // would be clamped to 100.
        seekBar.setMax(2000);
        seekBarPause.setMax(2000);

        // Restored before the listeners are attached, so the restore writes nothing back.
        seekBar.setProgress(prefs.getInt(PrefsName.FLASH_LIGHT_SPEED, PrefsName.MIN_FLASH_ON));
        seekBarPause.setProgress(prefs.getInt(PrefsName.FLASH_LIGHT_SPEED_PAUSE , PrefsName.MIN_FLASH_PAUSE));
        textTimeFlash.setText(prefs.getInt(PrefsName.FLASH_LIGHT_SPEED, PrefsName.MIN_FLASH_ON)+" mls");
        textTimePause.setText(prefs.getInt(PrefsName.FLASH_LIGHT_SPEED_PAUSE , PrefsName.MIN_FLASH_PAUSE)+" mls");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

           @Override
           public void onStopTrackingTouch(SeekBar arg0) {
           }

           @Override
           public void onStartTrackingTouch(SeekBar seekBar) {
           }

           @Override
           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // Values below the minimum are clamped to min
               if (progress>=min) {
                   textTimeFlash.setText(progress + " mls");
                   prefs.edit().putInt(PrefsName.FLASH_LIGHT_SPEED, seekBar.getProgress()).apply();
               }
               else{
                   // The thumb stays where it was dragged: at progress 3 the label reads 5 mls and
                   // 5 is stored, so the bar restores at 5 on next creation.
                   textTimeFlash.setText(min + " mls");
                   prefs.edit().putInt(PrefsName.FLASH_LIGHT_SPEED, min).apply();
               }
           }
        });

        seekBarPause.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same clamp as the flash-on bar, applied to the pause duration.
                if (progress>=min) {
                    textTimePause.setText(progress + " mls");
                    prefs.edit().putInt(PrefsName.FLASH_LIGHT_SPEED_PAUSE, seekBar.getProgress()).apply();
                }
                else{
                    textTimePause.setText(min + " mls");
                    prefs.edit().putInt(PrefsName.FLASH_LIGHT_SPEED_PAUSE, min).apply();
                }
            }
        });

        return v;
    }

    // Turns the flash on for five seconds while showing a progress dialog
    class FlashTest extends AsyncTask<Void, Void, Void> {
        
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.testing_message), true);
            // Runs on the UI thread just before the background wait starts.
            LightingService.flash(true, false , false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The wait runs off the UI thread, so the screen is not blocked while the flash is
                // on.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // When interrupted, the wait ends early and the flash is switched off sooner.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            // Runs after the wait; true as the first argument started the test, false here ends
            // it.
            LightingService.flash(false, false , false);
           dialog.dismiss();
        }
    }
}
