package com.zenrelix.callbox;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/** Whether the app shows its status notifications (PREF_NOTIFY_BAR_ICON). */
public class NotificationSettingsFragment extends Fragment implements IRecFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.notification_settings, null);
        root.findViewById(R.id.ll_title).setOnClickListener(backClicked);
        CheckBox chkNotify = (CheckBox) root.findViewById(R.id.notify_check);
        chkNotify.setChecked(MainAppData.getInstance().getDisplayNotifications());
        chkNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainAppData.getInstance().setDisplayNotifications(isChecked);
            }
        });
        return root;
    }

    @Override
    public boolean match(Fragment f) {
        return f instanceof NotificationSettingsFragment;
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
