package com.zenrelix.callbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Hides or shows the launcher icon (PREF_HIDE_APP_ICON) by disabling or enabling the launcher
 * entry. From Android 9 the launcher may still show the app, so hiding there also asks for the
 * one-time explanation (ShowInfoActivity on the next start).
 */
public class HideCallboxIconFragment extends Fragment implements IRecFragment {
    static final String LAUNCHER_COMPONENT = "com.zenrelix.callbox.LauncherAlias";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.hide_icon_settings, null);
        root.findViewById(R.id.ll_title).setOnClickListener(backClicked);
        CheckBox chkHide = (CheckBox) root.findViewById(R.id.hide_icon_check);
        chkHide.setChecked(MainAppData.getInstance().getHideIcon());
        chkHide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setIconHidden(getActivity().getApplicationContext(), isChecked);
            }
        });
        return root;
    }

    static void setIconHidden(Context context, boolean hide) {
        MainAppData.getInstance().setHideIcon(hide);
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context.getPackageName(), LAUNCHER_COMPONENT),
                hide ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        if (hide && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && !MainAppData.getInstance().getShowHideInfoNotified()) {
            MainAppData.getInstance().setShowHideInfo(true);
        }
    }

    @Override
    public boolean match(Fragment f) {
        return f instanceof HideCallboxIconFragment;
    }

    @Override
    public void hideKeyboard() {
    }

    View.OnClickListener backClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    };
}
