package com.zenrelix.callbox;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.zenrelix.lib.util.SharedPreferencesCompat;

/** Shake to record on/off (PREF_SHAKE_TO_RECORD) and its sensitivity (PREF_SHAKE_SENSITIVITY). */
public class ShakeSettingsFragment extends Fragment implements IRecFragment {
    /**
     * Level 1 is medium, where ShakeDetector keeps its base threshold.
     */
    static final int DEFAULT_SENSITIVITY = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.shake_settings, null);
        root.findViewById(R.id.ll_title).setOnClickListener(backClicked);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        final SeekBar sbSensitivity = (SeekBar) root.findViewById(R.id.shake_sensitivity);
        // The seek bar's progress is stored as the sensitivity level itself.
        sbSensitivity.setProgress(prefs.getInt(Preferences.PREF_SHAKE_SENSITIVITY, DEFAULT_SENSITIVITY));
        // Sensitivity can't be changed while shake to record is off. The checkbox below turns it
        // on and off with the setting.
        sbSensitivity.setEnabled(MainAppData.getInstance().getShakeEnabled());
        sbSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only moves by the user are saved, so the setProgress call during setup writes
                // nothing back.
                if (fromUser) {
                    SharedPreferencesCompat.apply(prefs.edit().putInt(Preferences.PREF_SHAKE_SENSITIVITY, progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        CheckBox chkShake = (CheckBox) root.findViewById(R.id.shake_check);
        chkShake.setChecked(MainAppData.getInstance().getShakeEnabled());
        chkShake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainAppData.getInstance().setShakeEnabled(isChecked);
                sbSensitivity.setEnabled(isChecked);
            }
        });
        return root;
    }

    @Override
    public boolean match(Fragment f) {
        // Any instance of this class counts as the same screen.
        return f instanceof ShakeSettingsFragment;
    }

    @Override
    public void hideKeyboard() {
    }

    View.OnClickListener backClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null name with INCLUSIVE pops the whole back stack, not just this fragment.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    };
}
