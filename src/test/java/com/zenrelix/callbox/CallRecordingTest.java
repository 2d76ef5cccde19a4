package com.zenrelix.callbox;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.calldorado.Calldorado;
import com.squareup.tape.QueueFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.calldorado.SdkTestSupport.phoneState;

/**
 * Calls simulated with the phone-state broadcasts; the microphone is Robolectric's AudioRecord
 * shadow fed with a test tone.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
    static final String NUMBER = "+38591111222";
    static final String CONTACT_ID = "7";
    static final String CONTACT_NAME = "Ana Test";

    Application app;
    Tone tone;

    /** A 440 Hz tone at 8 kHz that the AudioRecord shadow hands out; fed counts the samples read. */
    public static class Tone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * 8000 samples per second, so Tone(3) holds 24000 samples, peaking at 8000 of the 32767
         * short range.
         */
        public final short[] samples;
        /**
         * Volatile because the recording thread advances it while the test thread polls it in
         * recordCall.
         */
        public volatile int fed;

        public Tone(int seconds) {
            samples = new short[8000 * seconds];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            }
            // Registered globally with the AudioRecord shadow; tearDown clears it so later tests
            // do not read this tone.
            ShadowAudioRecord.setSource(this);
        }

        @Override
        public int readInShortArray(short[] a, int off, int size, boolean blocking) {
            // Once every sample is handed out this copies nothing and returns 0.
            int n = Math.min(size, samples.length - fed);
            System.arraycopy(samples, fed, a, off, n);
            fed += n;
            return n;
        }
    }

    /** The system contacts provider: one contact, for NUMBER. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            // PhoneLookup URIs end in the looked-up number, so only NUMBER finds a contact; any
            // other number gets an empty cursor.
            if (NUMBER.equals(uri.getLastPathSegment())) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Every requested column except the display name gets CONTACT_ID.
                    row[i] = projection[i].equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? CONTACT_NAME : CONTACT_ID;
                }
                c.addRow(row);
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // These statics survive from one test to the next in the same JVM, so each test starts
        // outside a call with no listener.
        CallBroadcastReceiver.phoneListener = null;
        MyPhoneListener.rec_started = false;
        MyPhoneListener.inCall = false;
        MyPhoneListener.currentFileData = null;
        MyPhoneListener.phoneNumber = null;
        java.lang.reflect.Field db = CallDbHelper.class.getDeclaredField("singleDbInstance"); // this test's app, this test's database
        db.setAccessible(true);
        // The previous test's database handle is closed before the singleton is cleared.
        android.database.sqlite.SQLiteDatabase old = (android.database.sqlite.SQLiteDatabase) db.get(null);
        if (old != null) {
            old.close();
        }
        db.set(null, null);

        tone = new Tone(3);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private Intent nextStarted(Class<?> service) {
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", i);
        assertEquals(service.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Rings, answers, records the whole tone, hangs up; returns the one file in the storage folder. */
    private File recordCall() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // Ringing then off-hook marks the call incoming; off-hook makes the receiver ask for
        // RecordService, which is created and started here by hand.
        ServiceController<RecordService> rec = Robolectric.buildService(RecordService.class, nextStarted(RecordService.class))
                .create().startCommand(0, 1);
        assertEquals(NotificationHelper.CHANNEL_1, shadowOf(rec.get()).getLastForegroundNotification().getChannelId());
        // Waits up to 500 × 20 ms = 10 s for the recorder to read the whole tone; the extra 200 ms
        // lets it write the last buffer before hang-up.
        for (int i = 0; i < 500 && tone.fed < tone.samples.length; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Going idle must stop RecordService; destroying it and draining the looper then let the
        // file be finished and listed.
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        rec.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        File[] files = new File(MainAppData.getInstance().getDefaultStorageLocation()).listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void answeredCallLeavesMp3RecordingListedWithContact() throws Exception {
        // Gmail and Dropbox auto-upload are switched on so the finished recording is queued for
        // both below.
        MainAppData.getInstance().setUseAutoGmail(true);
        MainAppData.getInstance().setDropboxLinked(true);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_DROPBOX_AUTO_SYNC", true).commit();

        File f = recordCall();

        // The file name ends with the number without its plus sign.
        assertTrue(f.getName(), f.getName().endsWith("_p38591111222.mp3"));
        int frames = mp3Frames(Files.readAllBytes(f.toPath()), 8000);
        // Each frame here carries 576 samples; 24000 samples need at least 42 frames, and up to 6
        // more are allowed for encoder padding, so 42 to 47 frames pass.
        assertTrue("frames " + frames, frames * 576 >= tone.samples.length && frames * 576 < tone.samples.length + 6 * 576);
        // jump3r decodes it back to the 440 Hz tone
        File wav = new File(app.getCacheDir(), "decoded.wav");
        de.sciss.jump3r.Main.main(new String[]{"--quiet", "--decode", f.getPath(), wav.getPath()});
        byte[] pcm = Files.readAllBytes(wav.toPath());
        // Skips the 44-byte WAV header; the rest is 16-bit samples.
        int samples = (pcm.length - 44) / 2, crossings = 0, sign = 0;
        assertTrue("samples " + samples, Math.abs(samples - tone.samples.length) < 576);
        for (int i = 0; i < samples; i++) {
            // Little-endian 16-bit sample.
            short v = (short) ((pcm[44 + 2 * i] & 0xFF) | (pcm[45 + 2 * i] << 8));
            // Hysteresis: a sample between -2000 and 2000 keeps the previous sign, so noise near
            // zero does not count as a crossing.
            int now = v > 2000 ? 1 : v < -2000 ? -1 : sign;
            if (sign != 0 && now != sign) {
                crossings++;
            }
            sign = now;
        }
        // A 440 Hz tone crosses zero twice per cycle: 2 × 440 × 3 s = 2640 crossings, within 20.
        assertEquals(2 * 440 * 3, crossings, 20);

        // the "all calls" list: a day header, then the recording with its call data and contact
        java.util.ArrayList<RecFileData> rows = LoadFilesTaskFragment.readFolder(MainAppData.getInstance().getDefaultStorageLocation(), 0);
        // Row 0 is the day header, row 1 the recording.
        assertEquals(2, rows.size());
        RecFileData row = rows.get(1);
        assertEquals(f, row.file);
        assertEquals(NUMBER, row.Phone);
        assertEquals("inc", row.type);
        assertEquals("MP3", row.format);
        assertEquals((int) f.length(), row.size);
        assertTrue(Integer.parseInt(row.duration) >= 0);
        assertEquals(CONTACT_NAME, CallDataManager.getInstance().getAdditionalContactData(row).name);

        // the after-call view got the finished recording
        AftercallCustomView after = (AftercallCustomView) Calldorado.getAftercallCustomView();
        assertEquals(f.getName(), after.recFileData.filename);
        assertNotNull(after.getRootView().findViewById(R.id.btn_play));

        assertEquals(FileUtil.SYNC_STATUS_PENDING, row.sync_status);
        // Both upload queues hold the recording's absolute path as their head entry.
        for (String queue : new String[]{"queue-file", "queue-file-gmail"}) {
            QueueFile q = new QueueFile(new File(app.getFilesDir(), queue));
            assertEquals(f.getAbsolutePath(), new String(q.peek()));
            q.close();
        }

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(NotificationHelper.CHANNEL_1));
        Notification n = shadowOf(nm).getNotification(NotificationUtil.ID_NEW_RECORDINGS);
        assertEquals(1, MainAppData.getInstance().getNewRecoringsCount());
        // Sending the notification's delete intent, as on a dismiss, resets the new-recordings
        // count.
        app.sendBroadcast(shadowOf(n.deleteIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, MainAppData.getInstance().getNewRecoringsCount());
    }

    @Test
    public void wavSettingRecordsTheSamplesIntoAWaveFile() throws Exception {
        // Format 1 selects WAV; with quality level 3 the header below must carry a 44100 sample
        // rate.
        MainAppData.getInstance().setAudioFormat(1);
        MainAppData.getInstance().setQualityLevel(3);

        File f = recordCall();

        assertTrue(f.getName(), f.getName().endsWith(".wav"));
        byte[] b = Files.readAllBytes(f.toPath());
        assertEquals("RIFF", new String(b, 0, 4));
        assertEquals("WAVE", new String(b, 8, 4));
        // Header offsets: 24 holds the sample rate, 34 the bits per sample, 40 the data length.
        assertEquals(44100, le32(b, 24));
        assertEquals(16, b[34]);
        // 24000 samples × 2 bytes = 48000 data bytes, and the file is exactly the 44-byte header
        // plus those.
        assertEquals(tone.samples.length * 2, le32(b, 40));
        assertEquals(44 + tone.samples.length * 2, b.length);
        // Samples are stored unchanged, so every one must match the tone.
        for (int i = 0; i < tone.samples.length; i++) {
            assertEquals(tone.samples[i], (short) ((b[44 + 2 * i] & 0xFF) | (b[45 + 2 * i] << 8)));
        }
    }

    @Test
    public void filterFollowsTheContactsTabModes() {
        FilterResolver fr = new FilterResolver(app);
        ContactDbList lists = ContactDbList.getinstance(app);
        String unknown = "+15550001";

        // the lists as the contacts tab builds them: checked in lists 0 and 1, unchecked in list 2
        lists.addtolist(CONTACT_ID, 0, 1);
        // As the assertions below show, list 0 governs the default all-calls mode, list 1
        // contacts-only, list 2 the unknown-plus-checked mode.
        lists.addtolist(CONTACT_ID, 1, 1);
        lists.addtolist(CONTACT_ID, 2, 0);

        assertTrue(fr.FilterShouldRecord(unknown));            // default: all calls
        assertTrue(fr.FilterShouldRecord(NUMBER));
        lists.updateSelected(CONTACT_ID, 0, 0);
        assertFalse(fr.FilterShouldRecord(NUMBER));            // unchecked contact ignored

        lists.saverectype("2");                                 // contacts only
        assertFalse(fr.FilterShouldRecord(unknown));
        // In contacts-only mode a call without a number is not recorded.
        assertFalse(fr.FilterShouldRecord(null));
        assertTrue(fr.FilterShouldRecord(NUMBER));
        lists.updateSelected(CONTACT_ID, 1, 0);
        assertFalse(fr.FilterShouldRecord(NUMBER));

        lists.saverectype("3");                                 // unknown numbers + checked contacts
        assertTrue(fr.FilterShouldRecord(unknown));
        assertFalse(fr.FilterShouldRecord(NUMBER));
        lists.updateSelected(CONTACT_ID, 2, 1);
        assertTrue(fr.FilterShouldRecord(NUMBER));

        // a filtered call starts no recording
        lists.saverectype("2");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, unknown);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // The filter rejects the unknown number, so off-hook starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void shakeDuringCallStartsRecording() {
        // Automatic recording is off, so answering alone must start nothing; only the shake does.
        MainAppData.getInstance().setRecording(false);
        MainAppData.getInstance().setShakeEnabled(true);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertNull(shadowOf(app).getNextStartedService());

        // Eight readings alternating ±18 m/s² on x, 60 ms apart (timestamps are in nanoseconds).
        for (int i = 0; i < 8; i++) {
            float x = i % 2 == 0 ? 18f : -18f;
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(acc).setValues(new float[]{x, 0f, 9.8f}).setTimestamp(i * 60000000L).build());
        }
        Intent rec = nextStarted(RecordService.class);
        assertEquals(NUMBER, rec.getStringExtra("phonenumber"));
        assertEquals("inc", rec.getStringExtra("calltype"));

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Hanging up must unregister the shake listener.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void widgetShowsDuringCallAndTogglesRecording() {
        MainAppData.getInstance().setDisplayRecordingWidget(true);
        // Off-hook with no ringing first counts as an outgoing call, so the restarted recording is
        // "out".
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
        nextStarted(RecordService.class);
        ServiceController<ChatHeadService> widget = Robolectric.buildService(ChatHeadService.class,
                nextStarted(ChatHeadService.class)).create();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size());

        View button = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().get(0).findViewById(R.id.widgetbutton);
        button.performClick();                                   // stop
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        button.performClick();                                   // record again
        assertEquals("out", nextStarted(RecordService.class).getStringExtra("calltype"));

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The first stop after idle is RecordService; ChatHeadService is stopped next.
        shadowOf(app).getNextStoppedService();
        assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        widget.destroy();
        // Destroying the widget service removes its overlay view.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().isEmpty());
    }

    /**
     * Reads a little-endian 32-bit int, the byte order of WAV header fields.
     */
    private static int le32(byte[] b, int p) {
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | (b[p + 3] & 0xFF) << 24;
    }

    /** Walks the MPEG audio frames from start to end; returns their count. */
    private static int mp3Frames(byte[] b, int sampleRate) {
        // Layer III bitrates in kbit/s by header index: v1 for MPEG-1, v2 for MPEG-2 and 2.5.
        int[] v1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] v2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        // Sample rates by version bits, then rate index: 0 is MPEG-2.5, 1 reserved, 2 MPEG-2, 3
        // MPEG-1.
        int[][] rates = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};
        int p = 0, frames = 0;
        while (p < b.length) {
            assertTrue(p + 4 <= b.length);
            // Every frame must start with the 11-bit sync pattern, so any stray byte between
            // frames fails here.
            assertEquals(0xFFE0, ((b[p] & 0xFF) << 8 | (b[p + 1] & 0xE0)));
            int ver = (b[p + 1] >> 3) & 3;
            assertEquals("layer III", 1, (b[p + 1] >> 1) & 3);
            assertEquals(sampleRate, rates[ver][(b[p + 2] >> 2) & 3]);
            int bitrate = (ver == 3 ? v1 : v2)[(b[p + 2] >> 4) & 15] * 1000;
            // Frame length: 144 (MPEG-1) or 72 (MPEG-2/2.5) × bitrate / sample rate, plus 1 if the
            // padding bit is set; 32 kbit/s at 8000 Hz gives 72 × 32000 / 8000 = 288 bytes.
            p += (ver == 3 ? 144 : 72) * bitrate / sampleRate + ((b[p + 2] >> 1) & 1);
            frames++;
        }
        // Frames must end exactly at the end of the file, with no trailing tag or partial frame.
        assertEquals(b.length, p);
        return frames;
    }
}
