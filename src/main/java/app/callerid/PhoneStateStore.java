package app.callerid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.calldorado.android.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Call state kept in the "PhoneState" SharedPreferences so that it survives process restarts;
 * every setter except setTimeAtHangup writes its value through to the preferences.
 */
public class PhoneStateStore
{
    private static final String TAG;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private String phoneNumber;
    private String formattedNumber;
    private boolean incoming;
    private boolean lastCallSuccessful;
    private long callLength;
    private int phoneState; // possible Telephony Manager phone state data.
    private long callInitiatedTime; // timestamp for most recent call event
    private long previousCallInitiatedTime; // timestamp for previous call event
    private SharedPreferences preferences;
    private long timeAtHangup;
    /**
     * Starts at Long.MAX_VALUE and is only set on SDK 19 and lower.
     */
    private long lastNumberSetTime = Long.MAX_VALUE;
    private String lastStateTransition; // last handled intent action, "android.intent.action.PHONE_STATE" by default
    private int intentCounter;
    private boolean blocked;
    private boolean mutePressed = false;

    /**
     * Logging tag used by every message from this class.
     */
    static
    {
        TAG = "Gj6";
    }

    public PhoneStateStore(Context context)
    {
        DebugLog.debug(TAG, "new Phone state ... reading from shared preferences first ...");
        // Mode 0 is Context.MODE_PRIVATE.
        preferences = context.getSharedPreferences("PhoneState", 0);
        incoming = preferences.getBoolean("mIsIncoming", false);
        // the blocked flag is reset whenever the state is loaded
        preferences.edit().putBoolean("blocked", false).apply();
        blocked = preferences.getBoolean("blocked", false);
        phoneState = preferences.getInt("mPhoneState", 0);
        phoneNumber = preferences.getString("phoneNumber", "");
        // formattedNumber falls back to the raw number, which has been loaded just before so that
        // it can serve as the default.
        formattedNumber = preferences.getString("formattedNumber", phoneNumber);
        lastCallSuccessful = preferences.getBoolean("mIsTheLastCallSuccessful", false);
        callLength = preferences.getLong("mLastCallLength", 0L);
        callInitiatedTime = preferences.getLong("mTimeWhenCallWasInitiated", 0L);
        // If no previous time has been stored, the default is the current initiated time, so both
        // fields then hold the same value.
        previousCallInitiatedTime = preferences.getLong("mPreviousTimeWhenCallWasInitiated", callInitiatedTime);
        mutePressed = preferences.getBoolean("isMutePressed", mutePressed);
        // timeAtHangup is never written to preferences, so this read gives back its default of 0
        // unless some other code has stored the key.
        timeAtHangup = preferences.getLong("timeAtHangup", timeAtHangup);
        lastStateTransition = preferences.getString("lastStateTransition", "android.intent.action.PHONE_STATE");
        intentCounter = preferences.getInt("intentCounter", 0);

    }

    /**
     * Reports whether the last call succeeded; despite the second log message, no call length is
     * returned here.
     */
    public final synchronized boolean isCallCompleted()
    {
        DebugLog.debug(TAG, "get isCurrentCallCompleted() request at " + dateFormat.format(new Date()));
        DebugLog.debug(TAG, "returning call length at " + dateFormat.format(new Date()));
        return lastCallSuccessful;
    }

    public final synchronized void setCallCompleted(boolean callCompleted)
    {
        lastCallSuccessful = callCompleted;
        savePreference("mIsTheLastCallSuccessful", Boolean.valueOf(callCompleted));
    }

    public final boolean isMutePressed()
    {
        return mutePressed;
    }

    public final void setMutePressed(boolean mutePressed)
    {
        this.mutePressed = mutePressed;
        savePreference("isMutePressed", Boolean.valueOf(mutePressed));
    }

    public final boolean isBlocked()
    {
        return blocked;
    }

    public final void setBlocked(boolean blocked)
    {
        this.blocked = blocked;
        savePreference("blocked", Boolean.valueOf(blocked));
    }

    /**
     * Returns the stored call length; the log messages name the wrong values.
     */
    public final synchronized long getCallLength()
    {
        DebugLog.debug(TAG, "get call length request at " + dateFormat.format(new Date()));
        DebugLog.debug(TAG, "returning call completed at " + dateFormat.format(new Date()));
        return callLength;
    }

    public final void setCallLength(long callLength)
    {
        this.callLength = callLength;
        savePreference("mLastCallLength", Long.valueOf(callLength));
    }

    public final boolean isIncoming()
    {
        return incoming;
    }

    public final void setIncoming(boolean incoming)
    {
        this.incoming = incoming;
        savePreference("mIsIncoming", Boolean.valueOf(incoming));
    }

    public final int getPhoneState()
    {
        return phoneState;
    }

    public final void setPhoneState(int phoneState)
    {
        this.phoneState = phoneState;
        savePreference("mPhoneState", Integer.valueOf(phoneState));
    }

    public final long getCallInitiatedTime()
    {
        return callInitiatedTime;
    }

    /**
     * The current value is moved to previous before it is overwritten, so the two fields always
     * hold the last two times that were set; the write order matters only to the in-memory fields.
     */
    public final void setCallInitiatedTime(long time)
    {
        previousCallInitiatedTime = callInitiatedTime;
        callInitiatedTime = time;
        savePreference("mTimeWhenCallWasInitiated", Long.valueOf(time));
        savePreference("mPreviousTimeWhenCallWasInitiated", Long.valueOf(previousCallInitiatedTime));
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("PhoneStateData{phoneNumber=").append(phoneNumber);
        builder.append(", formattedNumber = ").append(formattedNumber);
        builder.append(", incomingCall=").append(incoming);
        builder.append(", phoneState=");
        // Values 0, 1 and 2 match TelephonyManager CALL_STATE_IDLE, RINGING and OFFHOOK; any other
        // value prints as "unknown".
        if (phoneState == 2) {
            builder.append("offhook");
        } else if (phoneState == 1) {
            builder.append("ringing");
        } else if (phoneState == 0) {
            builder.append("idle");
        } else {
            builder.append("unknown");
        }
        // SimpleDateFormat accepts a Number as epoch milliseconds; with the HH:mm:ss pattern only
        // the time of day is shown, in the default time zone.
        builder.append(", timeWhenPreviousCallWasInitiated=").append(this.dateFormat.format(Long.valueOf(previousCallInitiatedTime)));
        builder.append(", timeWhenCallWasInitiated=").append(this.dateFormat.format(Long.valueOf(callInitiatedTime)));
        builder.append(", currentCallLength=").append(callLength);
        builder.append(", isCurrentCallCompleted=").append(lastCallSuccessful);
        builder.append('}');
        return builder.toString();
    }

    public final long getPreviousCallInitiatedTime()
    {
        return previousCallInitiatedTime;
    }

    public final String getPhoneNumber()
    {
        return phoneNumber;
    }

    /**
     * Null is stored as an empty string, so getPhoneNumber never returns null once this has been
     * called.
     */
    public final void setPhoneNumber2(String number)
    {
        DebugLog.debug(TAG, "setPhoneNumber()    number = " + number);
        if (number == null) {
            number = "";
        }
        if (Build.VERSION.SDK_INT <= 19) {
            lastNumberSetTime = System.currentTimeMillis();
        }
        phoneNumber = number;
        savePreference("phoneNumber", phoneNumber);
    }



    /**
     * Only Integer, String, Boolean, Long and Float values are written; any other type, or null,
     * leaves the key unchanged but still commits. commit() is synchronous and blocks the calling
     * thread until the disk write is done.
     */
    private void savePreference(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Integer) {
            editor.putInt(key, ((Integer) value).intValue());
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, ((Boolean) value).booleanValue());
        } else if (value instanceof Long) {
            editor.putLong(key, ((Long) value).longValue());
        } else if (value instanceof Float) {
            editor.putFloat(key, ((Float) value).floatValue());
        }
        editor.commit();
    }


    /**
     * Returns true when more than timeout milliseconds have passed since hangup; with timeAtHangup
     * at 0 this is the time since the epoch, so it is almost always true.
     */
    public final boolean isHangupTimeoutExceeded(long timeNow, long timeout)
    {
        return timeNow - timeAtHangup > timeout;
    }

    /**
     * This value is kept in memory only, unlike the other setters.
     */
    public final void setTimeAtHangup(long timeAtHangup) {
        this.timeAtHangup = timeAtHangup;
    }

    public final String getLastStateTransition()
    {
        return lastStateTransition;
    }

    public final void setLastStateTransition(String lastStateTransition)
    {
        this.lastStateTransition = lastStateTransition;
        savePreference("lastStateTransition", lastStateTransition);
    }

    public final int getIntentCounter()
    {
        return intentCounter;
    }

    public final void setIntentCounter(int intentCounter)
    {
        this.intentCounter = intentCounter;
        savePreference("intentCounter", Integer.valueOf(intentCounter));
    }

    /**
     * A null or empty value falls back to the current raw number, so the raw number should be set
     * first.
     */
    public final void setFormattedNumber2(String number)
    {
        DebugLog.debug(TAG, "setFormattedNumber()     fNumber = " + number);
        if ((number == null) || (number.isEmpty())) {
            number = phoneNumber;
        }
        formattedNumber = number;
        savePreference("formattedNumber", formattedNumber);
    }

    public final String getFormattedNumber()
    {
        return formattedNumber;
    }
}
