package com.calldorado.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.calldorado.android.DebugLog;
import com.calldorado.android.ui.wic.WICLayoutA;

import java.util.ArrayList;

/**
 * A screen without content that asks for the permissions in the extras calldoradoPermissions and
 * customPermissions. With handleSms it then hands the SMS reply back to the overlay:
 * WICLayoutA.handleSMS(0) when granted, 1 when denied, 2 when denied for good.
 */
public class PermissionCheckActivity extends Activity {

    private static final String TAG = PermissionCheckActivity.class.getSimpleName();
    private static final int REQUEST_CODE = 4001;

    private boolean handleSms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleSms = getIntent().getBooleanExtra("handleSms", false);
        ArrayList<String> missing = new ArrayList<>();
        addMissing(missing, getIntent().getStringArrayListExtra("calldoradoPermissions"));
        addMissing(missing, getIntent().getStringArrayListExtra("customPermissions"));
        DebugLog.d(TAG, "missing permissions " + missing);
        if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finishWith(0);
            return;
        }
        requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    private void addMissing(ArrayList<String> missing, ArrayList<String> permissions) {
        if (permissions == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && !missing.contains(permission)) {
                missing.add(permission);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int result = 0;
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                result = shouldShowRequestPermissionRationale(permissions[i]) ? 1 : 2;
                break;
            }
        }
        finishWith(result);
    }

    private void finishWith(int result) {
        if (handleSms && WICLayoutA.getInstance() != null) {
            WICLayoutA.getInstance().handleSMS(result);
        }
        finish();
    }
}
