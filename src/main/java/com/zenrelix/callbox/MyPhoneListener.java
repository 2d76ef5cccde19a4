/*
 * Tracks phone call state changes to start and stop call recording and to prepare the after-call
 * view. Ringing marks the call as incoming and stores the number. Off-hook starts shake detection
 * and starts RecordService when recording is enabled and the filter accepts the number. Idle
 * builds the after-call custom view, stops recording and hides the widget. inCall, phoneNumber,
 * rec_started and currentFileData are static, so they are shared by every instance and keep their
 * values from one state change to the next until idle resets them. hearShake can start a recording
 * during a call that was not recorded automatically.
 */
package com.zenrelix.callbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calldorado.Calldorado;

public class MyPhoneListener implements ShakeDetector.Listener {
    private static final String TAG = "MyPhoneListener";
    /**
     * Guards startRecording and stopRecording, so RecordService is started at most once per
     * recording and stopped only after a start.
     */
    static boolean rec_started = false;
    /**
     * Set by the first off-hook of a call and cleared at idle; while it is true, a repeated
     * off-hook returns early.
     */
    public static boolean inCall = false;
    private Context context;
    /**
     * Buffered number of the current call; a null number from ringing or off-hook keeps the
     * earlier value, and idle clears it.
     */
    public static String phoneNumber = null;
    private long callStartedTime;
    SharedPreferences m_prefs;
    private ShakeDetector shakeDetector = null;
    /**
     * True after the first shake handled during a call, so later shakes do not start again; reset
     * at idle.
     */
    boolean shakedetected = false, shake_to_rec_enabled;
    private FilterResolver fr = null;
    /**
     * True from ringing until idle and decides whether the recording is tagged "inc" or "out"; an
     * outgoing call reaches off-hook without ringing, so it stays false.
     */
    public boolean incomingCallType = false;
    /**
     * Created by startRecording, read at idle to build the after-call view, then cleared.
     */
    public static RecFileData currentFileData;

    public MyPhoneListener(Context context) {
        Log.e(TAG, "MyPhoneListener constructor");
        this.context = context;
        fr = new FilterResolver(context);
        m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Makes idle handling run once; ringing and off-hook reset it so the next call's idle is
     * handled.
     */
    boolean idleCalled = false;

    public void onCallStateChanged(int state, String incomingNumber) {

        try {
            Log.i(TAG, "MyPhoneListener::onCallStateChanged state:" + state + " incomingNumber:" + incomingNumber);
            switch(state)
            {
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG, "CALL_STATE_RINGING, incoming number:" + incomingNumber);
                    incomingCallType = true;
                    idleCalled = false;
                    if (incomingNumber != null) {
                        MyPhoneListener.phoneNumber = incomingNumber;
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    idleCalled = false;
                    // A duplicate off-hook returns here, but the finally block still runs and
                    // calls showWidget again.
                    if(inCall)
                    {
                        Log.e(TAG, "CALL_STATE_OFFHOOK, ALREADY CALLED");
                        return;
                    }
                    inCall = true;
                    if (incomingNumber != null) {
                        MyPhoneListener.phoneNumber = incomingNumber;
                    }

                    Log.d(TAG, "CALL_STATE_OFFHOOK starting recording, phone:" + phoneNumber);
                    setupshakedetection();
                    callStartedTime = System.currentTimeMillis();

                    // Automatic recording needs both the global setting and the number filter;
                    // otherwise only a shake can start it.
                    if (MainAppData.getInstance().isRecordingEnabled()) {
                        String ph = getphone();
                        boolean go = checkfilter(ph);
                        if (go) {
                            startRecording();
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.e(TAG, "CALL_STATE_IDLE, stoping recording");
                    // Repeated idle notifications are ignored until the next ringing or off-hook.
                    if(idleCalled == true)
                    {
                        Log.e(TAG, "CALL_STATE_IDLE, ALREADY CALLED");
                        return;
                    }
                    idleCalled = true;
                    incomingCallType = false;
                    MyPhoneListener.phoneNumber = null;

                    try
                    {
                        // Wrapped separately so a failure setting colors does not skip the cleanup
                        // below.
                        Calldorado.setCalldoradoAftercallColors(context, context.getResources().getColor(R.color.white), context.getResources().getColor(R.color.after_call_green), context.getResources().getColor(R.color.after_call_green));
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }


                    // Idle without an off-hook, such as a missed incoming call, shows the view
                    // with no file data and the true flag, then breaks before the cleanup.
                    if(!inCall)
                    {
                        Log.d(TAG, "CALL_STATE_IDLE, NOT IN CALL");
                        currentFileData = null;

                        RecFileData example = null;
                        AftercallCustomView customView = new AftercallCustomView(context, example, true);
                        Calldorado.setAftercallCustomView(customView);
                        break;
                    }


                    // A recording was started for this call, so its data is refreshed through
                    // FileUtil.getFileData before being shown.
                    if(currentFileData != null) {
                        currentFileData = FileUtil.getFileData(currentFileData);


                        AftercallCustomView customView = new AftercallCustomView(context, currentFileData, false);
                        Calldorado.setAftercallCustomView(customView);
                    }
                    else
                    {
                        // With recording disabled the view gets false; with recording enabled but
                        // nothing started (for example, the filter refused the number) it gets
                        // true.
                        if(MainAppData.getInstance().isRecordingEnabled() == false) {
                            AftercallCustomView customView = new AftercallCustomView(context, currentFileData, false);
                            Calldorado.setAftercallCustomView(customView);
                        }
                        else {
                            RecFileData example = null;
                            AftercallCustomView customView = new AftercallCustomView(context, example, true);
                            Calldorado.setAftercallCustomView(customView);
                        }
                    }


                    // Per-call state is reset here so the next call starts clean; stopRecording
                    // acts only if rec_started is set.
                    currentFileData = null;
                    inCall = false;
                    if(shakeDetector != null) {
                        shakeDetector.stop();
                        shakeDetector = null;
                    }
                    shakedetected = false;
                    stopRecording();
                    hideWidget();
                    break;
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "", e);
        }
        finally
        {
            // Runs for off-hook even after an early return or an exception, so the widget is shown
            // for every off-hook.
            if(state == TelephonyManager.CALL_STATE_OFFHOOK)
            {
                showWidget();
            }
        }

    }

    private void showWidget()
    {
        // The widget service starts only when the user setting allows it.
        if(MainAppData.getInstance().getDisplayRecordingWidget())
        {
            Log.w(TAG, "Showing Widget!");
            Intent intent = new Intent(context, ChatHeadService.class);
            context.startService(intent);
        }
    }

    private void hideWidget()
    {
        try
        {
            context.stopService(new Intent(context, ChatHeadService.class));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void setupshakedetection()
    {
        try
        {
            // Read again on every off-hook, so a settings change applies from the next call; the
            // default is off, and sensitivity defaults to 1.
            shake_to_rec_enabled = m_prefs.getBoolean("PREF_SHAKE_TO_RECORD", false);
            if(shake_to_rec_enabled == true) {
                Log.w(TAG, "Shake to Record Enabled, starting detection!!!");

                // The detector calls hearShake on this listener.
                shakeDetector = new ShakeDetector(this);
                shakeDetector.setSensitivity(m_prefs.getInt("PREF_SHAKE_SENSITIVITY", 1));
                SensorManager s = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                shakeDetector.start(s);
            }
            else
            {
                Log.w(TAG, "Shake to Record Disabled, detection not active!!!");
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Asks FilterResolver whether this number should be recorded; the result is only logged and
     * returned.
     */
    private boolean checkfilter(String phone) {
        boolean go = fr.FilterShouldRecord(phone);
        if (go == false) {
            Log.w(TAG, "RecordService::onStartCommand RESOLVER SAD FALSE, not recording");
        } else {
            Log.w(TAG, "RecordService::onStartCommand RESOLVER SAD TRUE, starting recording");
        }
        return go;
    }

    public void stopRecording()
    {
        // The flag is cleared before stopping, so a second call does nothing.
        if (rec_started == true) {
            rec_started = false;
            Intent stopIntent = new Intent(context, RecordService.class);
            context.stopService(stopIntent);
        }
    }

    public void startRecording()
    {
        if(rec_started == true)
        {
            Log.i(TAG, "Recording Already started, skipping...");
            return;
        }
        // The flag is set before the service start, so if the start throws it stays true until
        // stopRecording at idle.
        rec_started = true;

        // Holds the call type and number so the idle handler can build the after-call view for
        // this recording.
        currentFileData = new RecFileData();

        try
        {
            Intent intent = new Intent(context, RecordService.class);

            if(incomingCallType == false) {
                intent.putExtra("phonenumber", phoneNumber);
                intent.putExtra("calltype", "out");
                currentFileData.type = "out";
                currentFileData.Phone = phoneNumber;
                Log.d(TAG, "call type:out, usind dialed phone from buffer:" + phoneNumber);
            }
            else if(incomingCallType == true)
            {
                intent.putExtra("phonenumber", phoneNumber);
                intent.putExtra("calltype", "inc");
                currentFileData.type = "inc";
                currentFileData.Phone = phoneNumber;
                Log.d(TAG, "call type:inc, usind incoming phone from buffer:" + phoneNumber);
            }

            // On Android O and later a service started while the app may be in the background must
            // be started as a foreground service.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                ContextCompat.startForegroundService(context, intent);
            }
            else
            {
                ComponentName cname = context.startService(intent);
                if (cname == null)
                {
                    Log.e(TAG, "startService for RecordService returned null ComponentName");
                }
                else
                {
                    Log.i(TAG, "startService returned " + cname.flattenToString());
                }
            }
        } catch (Exception e)
        {
            Log.e(TAG, "", e);
        }
    }

    private String getphone()
    {
        return phoneNumber;
    }

    @Override
    public void hearShake()
    {
        Log.i(TAG, "Shake detected!!!");

        // Shakes count only during a call with shake-to-record turned on.
        if(inCall == false)
        {
            Log.e(TAG, "hearShake received while not in call!");
            return;
        }
        if(shake_to_rec_enabled == false)
        {
            Log.e(TAG, "hearShake received but shake disabled!");
            return;
        }
        try
        {
            if(shakedetected == false)
            {
                Log.i(TAG, "Shake detected starting service!");
                startRecording();
            }
            else
            {
                Log.i(TAG, "Shake detected but already recording!");
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "", e);
        }
        // Set even if startRecording threw or was skipped, so each call gets one shake-triggered
        // attempt.
        shakedetected = true;
    }

    @Override
    public void faceDown()
    {
        //IGNORE
    }
}
