package com.zenrelix.callbox;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrelix.lib.util.KeyboardHelper;

/**
 * Sets, changes or clears the lock PIN. Changing or clearing a PIN asks for the current one; a new
 * PIN has at least MIN_LENGTH digits and is typed twice. The host hears Finished() when done.
 */
public class PasswordDialogFragment extends Fragment implements IRecFragment {
    static final int MIN_LENGTH = 4;

    public interface PinSetupListener {
        void Finished();
    }

    private PinSetupListener listener;
    View root;
    EditText edCurrent;
    EditText edNew;
    EditText edConfirm;
    TextView txtMessage;
    CheckBox chkFingerprint;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PinSetupListener) {
            listener = (PinSetupListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.password_settings, null);
        root.findViewById(R.id.ll_title).setOnClickListener(backClicked);
        edCurrent = (EditText) root.findViewById(R.id.pin_current);
        edNew = (EditText) root.findViewById(R.id.pin_new);
        edConfirm = (EditText) root.findViewById(R.id.pin_confirm);
        txtMessage = (TextView) root.findViewById(R.id.pin_message);
        Button btnSave = (Button) root.findViewById(R.id.pin_save);
        Button btnClear = (Button) root.findViewById(R.id.pin_clear);
        chkFingerprint = (CheckBox) root.findViewById(R.id.fingerprint_check);

        boolean pinSet = PinLockManager.isPinSet();
        edCurrent.setVisibility(pinSet ? View.VISIBLE : View.GONE);
        btnClear.setVisibility(pinSet ? View.VISIBLE : View.GONE);
        chkFingerprint.setVisibility(FingerprintHelper.getInstance().isHardwareDetected() ? View.VISIBLE : View.GONE);
        chkFingerprint.setChecked(MainAppData.getInstance().getLockWithFingerprint());

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!currentPinOk()) {
                    return;
                }
                String pin = edNew.getText().toString();
                if (pin.length() < MIN_LENGTH) {
                    txtMessage.setText(R.string.pin_too_short);
                    return;
                }
                if (!pin.equals(edConfirm.getText().toString())) {
                    txtMessage.setText(R.string.pin_no_match);
                    return;
                }
                MainAppData.getInstance().setPinCode(pin);
                MainAppData.getInstance().setLockWithFingerprint(chkFingerprint.isChecked());
                PinLockManager.unlock();
                done(R.string.pin_saved);
            }
        });
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!currentPinOk()) {
                    return;
                }
                MainAppData.getInstance().setPinCode("");
                MainAppData.getInstance().setLockWithFingerprint(false);
                done(R.string.pin_cleared);
            }
        });
        return root;
    }

    private boolean currentPinOk() {
        if (PinLockManager.isPinSet()
                && !MainAppData.getInstance().getPinCode().equals(edCurrent.getText().toString())) {
            txtMessage.setText(R.string.pin_wrong);
            edCurrent.setText("");
            return false;
        }
        return true;
    }

    private void done(int messageRes) {
        Toast.makeText(getActivity(), messageRes, Toast.LENGTH_SHORT).show();
        hideKeyboard();
        if (listener != null) {
            listener.Finished();
        }
    }

    @Override
    public boolean match(Fragment f) {
        return f instanceof PasswordDialogFragment;
    }

    @Override
    public void hideKeyboard() {
        if (root != null && getActivity() != null) {
            KeyboardHelper.hideKeyboard(getActivity(), root);
        }
    }

    View.OnClickListener backClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    };
}
