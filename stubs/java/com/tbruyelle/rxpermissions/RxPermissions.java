// Stand-in for the RxPermissions library (not served): asks the platform for the permissions that
// are missing and emits whether all of them are granted once asked (under Robolectric the grant
// state is what the test set through ShadowApplication).
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import rx.Observable;

public class RxPermissions {
    private static final int REQUEST_CODE = 42;

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> {
            if (!allGranted(permissions)) {
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
            }
            return Observable.just(allGranted(permissions));
        });
    }

    private boolean allGranted(String[] permissions) {
        for (String permission : permissions) {
            if (!isGranted(permission)) return false;
        }
        return true;
    }
}
