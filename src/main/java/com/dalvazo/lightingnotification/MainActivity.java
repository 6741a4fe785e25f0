/*
 * Hosts the main screen, a ViewPager of three fragments driven by a NavigationTabBar, and gates it
 * on runtime permissions. onCreate attaches MainPagerAdapter and builds the tab models. Every
 * onResume checks RECEIVE_SMS, READ_PHONE_STATE and CAMERA. If all three are granted, it starts
 * LightingService when that service's static context is null. Otherwise it switches to
 * PermissionActivity and finishes itself.
 */
package com.dalvazo.lightingnotification;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.gigamole.navigationtabbar.ntb.NavigationTabBar;
import com.dalvazo.lightingnotification.adapters.MainPagerAdapter;
import com.dalvazo.lightingnotification.services.LightingService;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity {
    ViewPager vpMain;
    NavigationTabBar navigationTabBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_main);
        navigationTabBar = findViewById(R.id.ntb_horizontal);
        vpMain = findViewById(R.id.vp_horizontal_ntb);
        vpMain.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        initTabBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked in onResume rather than onCreate, so permissions revoked in system settings
        // while the app was in the background are caught on return.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // The service is started only while LightingService.context is null, so resuming this
            // screen again does not issue another startService call.
            if (LightingService.context == null) {
                Intent i = new Intent(this, LightingService.class);
                startService(i);
            }
        } else {
            Intent permissionIntent = new Intent(MainActivity.this, PermissionActivity.class);
            startActivity(permissionIntent);
            // Finishing means Back from the permission screen cannot return here while a
            // permission is still missing.
            finish();
        }
    }

    private void initTabBar() {
        // Only index 1 of this resource array is read, so it needs at least two entries, and that
        // entry must be a color string Color.parseColor accepts.
        String[] colors = getResources().getStringArray(R.array.default_preview);

        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        // The models are added in the order of MainPagerAdapter's positions 0, 1 and 2: SMS, CALL,
        // APPS.
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.ic_sms),
                        Color.parseColor(colors[1]))
                        .title("SMS")
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.ic_call),
                        Color.parseColor(colors[1]))
                        .title("CALL")
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.ic_apps),
                        Color.parseColor(colors[1]))
                        .title("APPS")
                        .build()
        );
        navigationTabBar.setModels(models);
        // The index argument makes the pager open at position 1, the CALL tab.
        navigationTabBar.setViewPager(vpMain, 1);


    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the activity's views pick up the configured
        // fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
