package com.zenrelix.callbox;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

/**
 * Foreground service recording one call: MyPhoneListener starts it on off-hook with the number
 * and call type, and stops it on idle. It creates the file, runs AudioIn into it, and when stopped
 * completes the file's record, queues the uploads and notifies.
 */
public class RecordService extends Service {
    private static final String TAG = "RecordService";
    private AudioIn audioIn = null;
    private FileUtil fileUtil = null;
    private File recording = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String phone = intent != null ? intent.getStringExtra("phonenumber") : null;
        String calltype = intent != null ? intent.getStringExtra("calltype") : null;

        NotificationHelper.of(this).setupChannels();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NotificationUtil.ID_RECORDING, NotificationUtil.recordingNotification(this, phone),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NotificationUtil.ID_RECORDING, NotificationUtil.recordingNotification(this, phone));
        }

        if (audioIn != null) {
            Log.w(TAG, "already recording " + recording);
            return START_NOT_STICKY;
        }
        Log.i(TAG, "start recording, phone:" + phone + " type:" + calltype);

        audioIn = new AudioIn(this);
        // The extension is chosen from the format setting, so MP3 falls back on WAV before the file
        // is named when LAME cannot load.
        int format = MainAppData.getInstance().getAudioFormat();
        if (!audioIn.loadLame(format)) {
            MainAppData.getInstance().setAudioFormat(1);
        }

        fileUtil = new FileUtil(this);
        fileUtil.setparams(phone, calltype != null ? calltype : "inc", -1, -1);
        recording = fileUtil.makeRecFile(phone);
        if (recording == null) {
            Log.e(TAG, "no recording file");
            audioIn = null;
            stopSelf();
            return START_NOT_STICKY;
        }
        if (MyPhoneListener.currentFileData != null) {
            MyPhoneListener.currentFileData.file = recording;
            MyPhoneListener.currentFileData.fullPath = recording.getAbsolutePath();
        }

        audioIn.loadSettings(recording.getAbsolutePath());
        audioIn.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (audioIn != null) {
            audioIn.close();
            audioIn = null;
            RecFileData data = fileUtil.CheckRecorderFile();
            if (data != null) {
                fileUtil.uploadfromService(recording);
                fileUtil.uploadGmail(recording);
                NotificationUtil.showNewRecording(this);
                new CleanupRequest(this, MainAppData.getInstance().getDefaultStorageLocation(), null, 0).execute();
            }
        }
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
