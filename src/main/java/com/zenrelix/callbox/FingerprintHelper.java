/*
 * Wraps the Reprint fingerprint library behind one shared instance that drives an ImageView icon
 * and reports results through a Callback. init must run first to set the icon, callback, success
 * delay and error mode. startListening then starts an authentication whose listener swaps the icon
 * and updates a shared count of non-fatal failures. stopListening marks the cancel as self-made so
 * the fatal failure it causes is not reported.
 */
package com.zenrelix.callbox;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper {
    /**
     * Created lazily in getInstance, so every caller shares the icon, callback and counters set by
     * the latest init.
     */
    private static FingerprintHelper instance;

    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    /**
     * Counts non-fatal failures since the last success or reported fatal error; a value above zero
     * makes the error callback report hasRetries as true.
     */
    private int numOfTries;
    private int successDelayMillis = 0;
    /**
     * Set by stopListening and cleared by startListening, so the fatal failure caused by our own
     * cancel is ignored.
     */
    private boolean mSelfCancelled;
    private ImageView mIcon;
    private Runnable resetIconRunnable;
    private Callback mCallback;
    /**
     * When false, the first fatal error is swallowed and the flag flips to true, so only later
     * fatal errors reach the icon and callback.
     */
    private boolean errorCallback;

    private FingerprintHelper() {

    }

    public static FingerprintHelper getInstance() {
        if (instance == null) {
            instance = new FingerprintHelper();
        }
        return instance;
    }

    public interface Callback {

        void onFingerprintAuthenticated();

        void onFingerprintError(CharSequence errString, boolean hasRetries);
    }

    public boolean isHardwareDetected() {
        return Reprint.isHardwarePresent();
    }

    public boolean isFingerprintAuthAvailable() {
        return Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered();
    }

    public void init(ImageView icon, boolean errorCallback, int successDelayMillis, Callback callback) {
        mIcon = icon;
        this.errorCallback = errorCallback;
        this.successDelayMillis = successDelayMillis;
        mCallback = callback;
        numOfTries = 0;
        // Restores the plain fingerprint icon; it is posted 1600 ms after a non-fatal failure and
        // removed on success so it cannot overwrite the check mark.
        resetIconRunnable = new Runnable() {
            @Override
            public void run() {
                if (mIcon != null) {
                    mIcon.setImageResource(R.drawable.baseline_fingerprint_white_48);
                }
            }
        };
    }

    public void startListening() {
        // Without hardware or an enrolled fingerprint nothing starts and the icon is left
        // unchanged.
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        mSelfCancelled = false;
        Reprint.authenticate(new AuthenticationListener() {
            @Override
            public void onSuccess(int moduleId) {
                if (mIcon != null) {
                    mIcon.removeCallbacks(resetIconRunnable);
                    mIcon.setImageResource(R.drawable.baseline_check_white_48);
                }
                // The Handler binds to the looper of the thread running onSuccess; even with a
                // delay of 0 the callback runs on a later turn of that loop, after the check icon
                // is set.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onFingerprintAuthenticated();
                        }
                    }
                }, successDelayMillis);

                numOfTries = 0;
            }

            @Override
            public void onFailure(AuthenticationFailureReason failureReason, boolean fatal,
                                  CharSequence errorMessage, int moduleId, int errorCode) {
                // Fatal failures end the attempt; non-fatal ones only flash the error icon while
                // the scan goes on.
                if (fatal) {
                    if (!mSelfCancelled) {
                        if (errorCallback) {
                            if (mIcon != null) {
                                mIcon.setImageResource(R.drawable.baseline_priority_high_white_48);
                            }
                            if (mCallback != null) {
                                // Example: two misreads then a fatal error give numOfTries 2, so
                                // hasRetries is true; a fatal error with no misreads gives false.
                                mCallback.onFingerprintError(errorMessage, numOfTries <= 0 ? false : true);
                            }
                            numOfTries = 0;
                        } else {
                            errorCallback = true;
                        }
                    }
                } else {
                    if (mIcon != null) {
                        mIcon.setImageResource(R.drawable.baseline_priority_high_white_48);
                        mIcon.postDelayed(resetIconRunnable, ERROR_TIMEOUT_MILLIS);
                    }
                    numOfTries++;
                }
            }
        });
        // Shows the idle icon once authentication has been requested.
        if (mIcon != null) {
            mIcon.setImageResource(R.drawable.baseline_fingerprint_white_48);
        }
    }

    public void stopListening() {
        mSelfCancelled = true;
        Reprint.cancelAuthentication();
    }
}
