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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrelix.lib.util.SharedPreferencesCompat;

import java.io.File;

/**
 * Storage use of the recordings, and the automatic cleanup MemoryManager runs after each
 * recording: on/off (USE_MEMORY_LIMIT), by count, size or age (MEMORY_LIMIT_TYPE 1..3) and the
 * limit (FILE_*_LIMIT_OPTION, index 0..5 into MemoryManager's tables).
 */
public class MemorySettingsFragment extends Fragment implements IRecFragment {
    /** Per limit type 1..3: option key, MemoryManager's default option, option labels. */
    static final String[] OPTION_KEYS = {Preferences.FILE_NUMBER_LIMIT_OPTION,
            Preferences.FILE_SIZE_LIMIT_OPTION, Preferences.FILE_DATE_LIMIT_OPTION};
    /**
     * Index t-1 serves limit type t in all three arrays, so the arrays must stay the same length
     * and order.
     */
    static final int[] OPTION_DEFAULTS = {2, 0, 0};
    static final int[] OPTION_LABELS = {R.array.memory_count_options, R.array.memory_size_options,
            R.array.memory_date_options};

    SharedPreferences prefs;
    Spinner spOption;
    int limitType;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.memory_settings, null);
        root.findViewById(R.id.ll_title).setOnClickListener(backClicked);
        // These are the same default SharedPreferences that MainAppData uses, so the keys written
        // here are the ones the cleanup reads.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        ((TextView) root.findViewById(R.id.txt_memory_usage)).setText(usageText());

        spOption = (Spinner) root.findViewById(R.id.sp_limit_option);
        final RadioGroup rgType = (RadioGroup) root.findViewById(R.id.rg_limit_type);
        CheckBox chkLimit = (CheckBox) root.findViewById(R.id.memory_check);
        boolean useLimit = prefs.getBoolean(Preferences.USE_MEMORY_LIMIT, false);
        chkLimit.setChecked(useLimit);
        // The controls follow the checkbox. Turning the limit off keeps the stored type and
        // option.
        rgType.setEnabled(useLimit);
        spOption.setEnabled(useLimit);
        chkLimit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesCompat.apply(prefs.edit().putBoolean(Preferences.USE_MEMORY_LIMIT, isChecked));
                rgType.setEnabled(isChecked);
                spOption.setEnabled(isChecked);
            }
        });

        // The radio button is checked before its listener is attached, so restoring the choice
        // stores nothing.
        limitType = prefs.getInt(Preferences.MEMORY_LIMIT_TYPE, 1);
        rgType.check(limitType == 2 ? R.id.rb_limit_size : limitType == 3 ? R.id.rb_limit_date : R.id.rb_limit_count);
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than size or date falls back to count (1).
                limitType = checkedId == R.id.rb_limit_size ? 2 : checkedId == R.id.rb_limit_date ? 3 : 1;
                SharedPreferencesCompat.apply(prefs.edit().putInt(Preferences.MEMORY_LIMIT_TYPE, limitType));
                showOptions();
            }
        });
        showOptions();
        spOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored under the key of the current type, so each type keeps its own choice
                // across switches.
                SharedPreferencesCompat.apply(prefs.edit().putInt(OPTION_KEYS[limitType - 1], position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return root;
    }

    /** Shows the limits of the chosen type, with the stored one selected. */
    private void showOptions() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                OPTION_LABELS[limitType - 1], android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spOption.setAdapter(adapter);
        // The stored index must lie inside the label array of that type.
        spOption.setSelection(prefs.getInt(OPTION_KEYS[limitType - 1], OPTION_DEFAULTS[limitType - 1]), false);
    }

    /** Count and size of the recordings in both folders, and the free space there. */
    private String usageText() {
        MainAppData data = MainAppData.getInstance();
        int count = 0;
        long size = 0;
        for (String folder : new String[]{data.getDefaultStorageLocation(), data.getFavoritesStorageLocation()}) {
            // A missing or unreadable folder gives null and adds nothing to the totals.
            File[] files = new MemoryManager(folder, getActivity().getApplicationContext(), 0).loadFiles();
            if (files != null) {
                for (File f : files) {
                    count++;
                    size += f.length();
                }
            }
        }
        // getUsableSpace returns 0 when the root path names no partition, for example when it does
        // not exist.
        long free = new File(data.getRootStorageLocation()).getUsableSpace();
        return getString(R.string.memory_usage, count, Util.humanReadableByteCount(size, true),
                Util.humanReadableByteCount(free, true));
    }

    @Override
    public boolean match(Fragment f) {
        return f instanceof MemorySettingsFragment;
    }

    @Override
    public void hideKeyboard() {
    }

    View.OnClickListener backClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Pops every back stack entry, so this returns to the bottom screen, not just one
            // level up.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    };
}
