/*
 * Stand-in for TedPermission (com.gun0912.tedpermission), which no registry here serves. check()
 * asks Android, through the usual runtime request, for the permissions not yet granted, and takes
 * the answer in a headless Fragment of the calling activity. All granted: onPermissionGranted(),
 * at once if they already were. Any denied: the denied message shows and onPermissionDenied() gets
 * the ones still denied.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

public class TedPermission {
    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    private String[] permissions;

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        ArrayList<String> denied = denied();
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.request = this;
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .add(fragment, RequestFragment.class.getName()).commitNow();
        fragment.requestPermissions(denied.toArray(new String[0]), 1);
    }

    private ArrayList<String> denied() {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                denied.add(permission);
        return denied;
    }

    public static class RequestFragment extends Fragment {
        TedPermission request;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            ArrayList<String> denied = request.denied();
            if (denied.isEmpty()) {
                request.listener.onPermissionGranted();
            } else {
                new AlertDialog.Builder(getActivity()).setMessage(request.deniedMessage)
                        .setPositiveButton(android.R.string.ok, null).show();
                request.listener.onPermissionDenied(denied);
            }
        }
    }
}
