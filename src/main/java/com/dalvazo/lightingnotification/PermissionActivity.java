/*
 * Asks for the RECEIVE_SMS, READ_PHONE_STATE and CAMERA permissions through TedPermission when the
 * user turns a switch on, and acts as the TedPermission listener. When all are granted, it opens
 * MainActivity and finishes. When any is denied, it turns the switch back off so the user can try
 * again.
 */
package com.dalvazo.lightingnotification;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PermissionActivity extends AppCompatActivity implements PermissionListener {
    SwitchCompat permissionSwitch;
    TextView lblDescription;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_permission);
        lblDescription = findViewById(R.id.lblDescription_aPermission);
        permissionSwitch = findViewById(R.id.switch_aPermission);
        // Each visit starts with the switch off, so the request is only made by a fresh toggle
        // from the user.
        permissionSwitch.setChecked(false);
        permissionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only turning the switch on triggers a request; turning it off, including the
                // reset in onPermissionDenied, does nothing.
                if (isChecked) {
                    new TedPermission(PermissionActivity.this)
                            .setPermissionListener(PermissionActivity.this)
                            .setDeniedMessage(getString(R.string.denied_notification_access_text))
                            .setPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA
                            )
                            .check();
                }
            }
        });
    }

    @Override
    public void onPermissionGranted() {
        Intent mainIntent = new Intent(PermissionActivity.this, MainActivity.class);
        startActivity(mainIntent);
        // Finishing keeps Back in MainActivity from returning to this screen.
        finish();
    }

    @Override
    public void onPermissionDenied(ArrayList<String> arrayList) {
        // Resetting the switch lets the user turn it on again to repeat the request.
        permissionSwitch.setChecked(false);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
