package com.zenrelix.callbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Warning on devices whose maker stops background apps unless they are listed as protected or
 * allowed to auto-start: shown on the first start when such a settings screen exists, with a
 * button that opens it.
 */
public class ProtectedDeviceWarning extends Fragment {
    static final ComponentName[] PROTECTED_APPS_SCREENS = {
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
    };

    static Intent protectedAppsIntent(Context context) {
        for (ComponentName screen : PROTECTED_APPS_SCREENS) {
            Intent intent = new Intent().setComponent(screen);
            if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }

    public static boolean shouldInstantiate(Context context, boolean firstTime) {
        return firstTime && protectedAppsIntent(context) != null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.protected_device_warning, null);
        root.findViewById(R.id.btn_protected_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = protectedAppsIntent(getActivity());
                if (intent != null) {
                    startActivity(intent);
                }
                getFragmentManager().popBackStack();
            }
        });
        root.findViewById(R.id.btn_protected_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        return root;
    }
}
