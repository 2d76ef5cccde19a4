package com.zenrelix.callbox;

import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrelix.lib.util.SharedPreferencesCompat;

/**
 * Recording settings: recording on/off, format (0 MP3, 1 WAV), quality level (0..3, 8 to 44.1 kHz),
 * audio source (PREF_AUDIO_SOURCE, read by AudioIn), gain, visualiser and the recording widget.
 */
public class SettingsFragment extends Fragment implements IRecFragment {
    /** Spinner positions of R.array.audio_sources. */
    static final int[] AUDIO_SOURCES = {MediaRecorder.AudioSource.VOICE_CALL,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.VOICE_RECOGNITION};

    View root;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.settings_fragment, null);
        root.findViewById(R.id.ll_title).setOnClickListener(backClicked);
        final MainAppData data = MainAppData.getInstance();

        CheckBox chkRecord = (CheckBox) root.findViewById(R.id.recording_check);
        chkRecord.setChecked(data.isRecordingEnabled());
        chkRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                data.setRecording(isChecked);
            }
        });

        RadioGroup rgFormat = (RadioGroup) root.findViewById(R.id.rg_format);
        rgFormat.check(data.getAudioFormat() == 1 ? R.id.rb_wav : R.id.rb_mp3);
        rgFormat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                data.setAudioFormat(checkedId == R.id.rb_wav ? 1 : 0);
            }
        });

        Spinner spQuality = (Spinner) root.findViewById(R.id.sp_quality);
        spQuality.setSelection(data.getQualityLevel(), false);
        spQuality.setOnItemSelectedListener(new Selected(data.getQualityLevel()) {
            @Override
            void changed(int position) {
                data.setQualityLevel(position);
            }
        });

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Spinner spSource = (Spinner) root.findViewById(R.id.sp_source);
        int source = prefs.getInt(Preferences.PREF_AUDIO_SOURCE, MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        int shown = 0;
        for (int i = 0; i < AUDIO_SOURCES.length; i++) {
            if (AUDIO_SOURCES[i] == source) {
                shown = i;
            }
        }
        spSource.setSelection(shown, false);
        spSource.setOnItemSelectedListener(new Selected(shown) {
            @Override
            void changed(int position) {
                SharedPreferencesCompat.apply(prefs.edit().putInt(Preferences.PREF_AUDIO_SOURCE, AUDIO_SOURCES[position]));
            }
        });

        final SeekBar sbGain = (SeekBar) root.findViewById(R.id.gain_seek);
        sbGain.setProgress(data.getGainLevel());
        sbGain.setEnabled(data.getUseAudioGain());
        sbGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    data.setGainLevel(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        CheckBox chkGain = (CheckBox) root.findViewById(R.id.gain_check);
        chkGain.setChecked(data.getUseAudioGain());
        chkGain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                data.setUseAudioGain(isChecked);
                sbGain.setEnabled(isChecked);
            }
        });

        CheckBox chkVisualizer = (CheckBox) root.findViewById(R.id.visualizer_check);
        chkVisualizer.setChecked(data.getUseVisualizer());
        chkVisualizer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                data.setUseVisualizer(isChecked);
            }
        });

        CheckBox chkWidget = (CheckBox) root.findViewById(R.id.widget_check);
        chkWidget.setChecked(data.getDisplayRecordingWidget());
        chkWidget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                data.setDisplayRecordingWidget(isChecked);
            }
        });

        ((TextView) root.findViewById(R.id.txt_storage)).setText(data.getDefaultStorageLocation());
        return root;
    }

    /** Hears only real changes, not the spinner's first layout reporting the shown item. */
    abstract static class Selected implements AdapterView.OnItemSelectedListener {
        private int shown;

        Selected(int shown) {
            this.shown = shown;
        }

        abstract void changed(int position);

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position != shown) {
                shown = position;
                changed(position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    @Override
    public boolean match(Fragment f) {
        return f instanceof SettingsFragment;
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
