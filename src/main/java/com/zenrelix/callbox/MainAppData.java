package com.zenrelix.callbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.zenrelix.lib.util.SharedPreferencesCompat;

/**
 * App settings, kept in the default SharedPreferences under the key names of {@link Preferences};
 * other classes read some of the same keys directly.
 */
public class MainAppData {

    /** Upload/send attempts allowed in a row before a retry counter says "no more". */
    static final int MAX_RETRY_COUNT = 3;

    static final String PREF_SHOW_AFTER_CALL_MENU = "PREF_SHOW_AFTER_CALL_MENU";

    private static MainAppData instance;

    /**
     * Created lazily under a lock. The class holds no values itself, and every getter reads
     * SharedPreferences again.
     */
    public static synchronized MainAppData getInstance() {
        if (instance == null) {
            instance = new MainAppData();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(CallRecorderApp.getInstance());
    }

    private boolean getBool(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private void putBool(String key, boolean value) {
        // Each setter makes its own edit, so setting two values is two separate edits, not one
        // atomic change.
        SharedPreferencesCompat.apply(prefs().edit().putBoolean(key, value));
    }

    private int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    private void putInt(String key, int value) {
        SharedPreferencesCompat.apply(prefs().edit().putInt(key, value));
    }

    private String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    private void putString(String key, String value) {
        SharedPreferencesCompat.apply(prefs().edit().putString(key, value));
    }

    // recording and playback

    public boolean isRecordingEnabled() { return getBool(Preferences.PREF_RECORD_CALLS, true); }
    public void setRecording(boolean enabled) { putBool(Preferences.PREF_RECORD_CALLS, enabled); }

    public boolean getShakeEnabled() { return getBool(Preferences.PREF_SHAKE_TO_RECORD, false); }
    public void setShakeEnabled(boolean enabled) { putBool(Preferences.PREF_SHAKE_TO_RECORD, enabled); }

    public boolean isSpeakerPhone() { return getBool(Preferences.PREF_PLAYBACK_SPEAKER, true); }
    public void setSpeakerPhone(boolean speaker) { putBool(Preferences.PREF_PLAYBACK_SPEAKER, speaker); }

    public int getPlaybackVolumeSpeaker() { return getInt(Preferences.PREF_PLAYBACK_VOLUME_LEVEL, 99); }
    public int getPlaybackVolumeEar() { return getInt(Preferences.PREF_PLAYBACK_VOLUME_LEVEL_EAR, 99); }

    public boolean getUseVisualizer() { return getBool(Preferences.PREF_USE_VISUALIZER, true); }
    public void setUseVisualizer(boolean use) { putBool(Preferences.PREF_USE_VISUALIZER, use); }

    public int getQualityLevel() { return getInt(Preferences.PREF_QUALITY_LEVEL, 0); }
    public void setQualityLevel(int level) { putInt(Preferences.PREF_QUALITY_LEVEL, level); }

    /** 0 is MP3, 1 is WAV. */
    public int getAudioFormat() { return getInt(Preferences.PREF_AUDIO_FORMAT, 0); }
    public void setAudioFormat(int format) { putInt(Preferences.PREF_AUDIO_FORMAT, format); }

    /**
     * Stores the AudioFormat channel constant itself, not an index. The default is mono.
     */
    public int getAudioChannels() { return getInt(Preferences.AUDIO_CHANNELS, AudioFormat.CHANNEL_IN_MONO); }
    public void setAudioChannels(int channels) { putInt(Preferences.AUDIO_CHANNELS, channels); }

    /**
     * Holds an AudioFormat encoding constant, not a bit rate. The default is 16-bit PCM.
     */
    public int getAudioEncoding() { return getInt(Preferences.AUDIO_ENCODING_BIT_RATE, AudioFormat.ENCODING_PCM_16BIT); }
    public void setAudioEncoding(int encoding) { putInt(Preferences.AUDIO_ENCODING_BIT_RATE, encoding); }

    public boolean getUseAudioGain() { return getBool(Preferences.USE_AUDIO_GAIN, false); }
    public int getGainLevel() { return getInt(Preferences.AUDIO_GAIN_LEVEL, 0); }
    public void setUseAudioGain(boolean use) { putBool(Preferences.USE_AUDIO_GAIN, use); }
    public void setGainLevel(int level) { putInt(Preferences.AUDIO_GAIN_LEVEL, level); }

    public boolean getSwitchedToMic() { return getBool(Preferences.PREF_SWITCHED_TO_MIC, false); }
    public void setSwitchedToMic(boolean switched) { putBool(Preferences.PREF_SWITCHED_TO_MIC, switched); }

    // storage

    public String getRootStorageLocation() {
        // The root default follows external storage. The folder defaults below are built from
        // whatever root is stored, so changing only the root moves both folders unless they were
        // stored on their own.
        return getString(Preferences.PREF_ROOT_LOCATION,
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/mycallbox");
    }

    public String getDefaultStorageLocation() {
        return getString(Preferences.PREF_DEFAULT_LOCATION, getRootStorageLocation() + "/allcalls");
    }

    public String getFavoritesStorageLocation() {
        return getString(Preferences.PREF_FAVORITES_LOCATION, getRootStorageLocation() + "/favorites");
    }

    // app state

    public boolean isPremium() { return getBool(Preferences.PREF_IS_PREMIUM, false); }
    public void setPremium(boolean premium) { putBool(Preferences.PREF_IS_PREMIUM, premium); }

    /**
     * Stays true until false is stored, so a fresh install counts as the first time.
     */
    public boolean isFirstTime() { return getBool(Preferences.PREF_IS_FIRST_TIME, true); }
    public void setFirstTime(boolean first) { putBool(Preferences.PREF_IS_FIRST_TIME, first); }

    public boolean getTermsAccepted() { return getBool(Preferences.PREF_TERMS_ACCEPTED, false); }
    public void setTermsAccepted(boolean accepted) { putBool(Preferences.PREF_TERMS_ACCEPTED, accepted); }

    public boolean getContactsCreated() { return getBool(Preferences.PREF_CONTACTS_CREATED, false); }
    public void setContactsCreated(boolean created) { putBool(Preferences.PREF_CONTACTS_CREATED, created); }
    public void setLastContactId(int id) { putInt(Preferences.PREF_LAST_CONTACT_ID, id); }

    public boolean getDisplayNotifications() { return getBool(Preferences.PREF_NOTIFY_BAR_ICON, true); }
    public boolean getDisplayRecordingWidget() { return getBool(Preferences.PREF_RECORDING_WIDGET, false); }
    public boolean getHideIcon() { return getBool(Preferences.PREF_HIDE_APP_ICON, false); }
    public void setDisplayNotifications(boolean display) { putBool(Preferences.PREF_NOTIFY_BAR_ICON, display); }
    public void setDisplayRecordingWidget(boolean display) { putBool(Preferences.PREF_RECORDING_WIDGET, display); }
    public void setHideIcon(boolean hide) { putBool(Preferences.PREF_HIDE_APP_ICON, hide); }

    /** The lock PIN; empty when none is set. */
    public String getPinCode() { return getString(Preferences.PREF_PIN_CODE, ""); }
    public void setPinCode(String pin) { putString(Preferences.PREF_PIN_CODE, pin); }
    public boolean getLockWithFingerprint() { return getBool(Preferences.LOCK_WITH_FINGERPRINT, false); }
    public void setLockWithFingerprint(boolean use) { putBool(Preferences.LOCK_WITH_FINGERPRINT, use); }

    public int getWidgetX() { return getInt(Preferences.WIDGET_X, 0); }
    public void setWidgetX(int x) { putInt(Preferences.WIDGET_X, x); }
    public int getWidgetY() { return getInt(Preferences.WIDGET_Y, 100); }
    public void setWidgetY(int y) { putInt(Preferences.WIDGET_Y, y); }

    public boolean getGdprHandled() { return getBool(Preferences.GDPR_HANDLED, false); }
    public void setGdprHandled(boolean handled) { putBool(Preferences.GDPR_HANDLED, handled); }
    public boolean getShouldCheckGDPR() { return getBool(Preferences.GDPR_SHOULD_CHECK, false); }
    public void setShouldCheckGDPR(boolean check) { putBool(Preferences.GDPR_SHOULD_CHECK, check); }

    public boolean getShowHideInfo() { return getBool(Preferences.SHOW_PIE_HIDE_INFO, false); }
    public void setShowHideInfo(boolean show) { putBool(Preferences.SHOW_PIE_HIDE_INFO, show); }
    public void setShowHideInfoNotified(boolean notified) { putBool(Preferences.SHOW_PIE_HIDE_INFO_NOTIFIED, notified); }
    public boolean getShowHideInfoNotified() { return getBool(Preferences.SHOW_PIE_HIDE_INFO_NOTIFIED, false); }

    public boolean getAfterCallSettingsImported() { return getBool(Preferences.PREF_AFTER_CALL_SETTINGS_IMPORTED, false); }
    public void setAfterCallSettingsImported(boolean imported) { putBool(Preferences.PREF_AFTER_CALL_SETTINGS_IMPORTED, imported); }
    /** Preferences names no key for the old after-call menu switch; it has its own. */
    public boolean getShowAfterCallMenu() { return getBool(PREF_SHOW_AFTER_CALL_MENU, true); }
    public void setShowAfterCallMenu(boolean show) { putBool(PREF_SHOW_AFTER_CALL_MENU, show); }

    /**
     * Stored as int seconds, which holds values only up to 2147483647.
     */
    public void setAppUsedTime(int epochSeconds) { putInt(Preferences.APP_USED_TIME, epochSeconds); }
    public int getNewRecoringsCount() { return getInt(Preferences.NEW_RECORDINGS_COUNT, 0); }
    public void setNewRecoringsCount(int count) { putInt(Preferences.NEW_RECORDINGS_COUNT, count); }

    /** The overlay dialog is offered until it was granted or asked OVERLAY_PERMISSION_COUNTER_MAX times. */
    public boolean showOverlayPermissionDialog() {
        int counter = getInt(Preferences.OVERLAY_PERMISSION_COUNTER, 0);
        if (counter >= Preferences.OVERLAY_PERMISSION_COUNTER_MAX) {
            return false;
        }
        // The counter is raised before the dialog is shown, so every true result uses up one ask.
        // If the max were 3, calls would return true, true, true, then false.
        putInt(Preferences.OVERLAY_PERMISSION_COUNTER, counter + 1);
        return true;
    }

    public void setOverlayPermissionCounter(int counter) { putInt(Preferences.OVERLAY_PERMISSION_COUNTER, counter); }

    /**
     * A grant fills the counter to the max so the dialog is not offered again. Passing false
     * leaves the counter as it is.
     */
    public void setOverlayPermissionGranted(boolean granted) {
        if (granted) {
            setOverlayPermissionCounter(Preferences.OVERLAY_PERMISSION_COUNTER_MAX);
        }
    }

    // ads

    public int getUseBannerAd() { return getInt(Preferences.PREF_USE_BANNER_AD, 0); }
    public int getUseAdsInList() { return getInt(Preferences.PREF_USE_ADS_IN_LIST, 0); }
    public void setUseAdsInList(int use) { putInt(Preferences.PREF_USE_ADS_IN_LIST, use); }
    /** The list-ad switch the ad-config download sets (setUseAdsInList). */
    public int getUseListAd() { return getUseAdsInList(); }
    public int getUseExitDialog() { return getInt(Preferences.PREF_USE_EXIT_DIALOG, 0); }
    public void setUseExitDialog(int use) { putInt(Preferences.PREF_USE_EXIT_DIALOG, use); }
    public int getUseInterstitial() { return getInt(Preferences.PREF_USE_INTERSTITIAL, 0); }
    public void setUseInterstitial(int use) { putInt(Preferences.PREF_USE_INTERSTITIAL, use); }
    public String getExitNativeAdId() { return "YOUR_PLACEMENT_ID"; }

    // cloud

    public int getCloudProvider() { return getInt(Preferences.PREF_CLOUD_PROVIDER_ID, Consts.CLOUD_PROVIDER_DROPBOX); }
    public void setCloudProvider(int provider) { putInt(Preferences.PREF_CLOUD_PROVIDER_ID, provider); }

    public boolean getDropboxLinked() { return getBool(Preferences.PREF_DROPBOX_LINKED, false); }
    public void setDropboxLinked(boolean linked) { putBool(Preferences.PREF_DROPBOX_LINKED, linked); }
    public String getDropboxAccessToken() { return getString(Preferences.DROPBOX_ACCESS_TOKEN, ""); }
    public void setDropboxAccessToken(String token) { putString(Preferences.DROPBOX_ACCESS_TOKEN, token); }
    public boolean getDropboxTokenError() { return getBool(Preferences.DROPBOX_TOKEN_ERROR, false); }
    public void setDropboxTokenError(boolean error) { putBool(Preferences.DROPBOX_TOKEN_ERROR, error); }
    public boolean getWifiOnlyDropbox() { return getBool(Preferences.WIFI_ONLY_DROPBOX, false); }
    public void setWifiOnlyDropbox(boolean wifiOnly) { putBool(Preferences.WIFI_ONLY_DROPBOX, wifiOnly); }

    public boolean getGdriveLinked() { return getBool(Preferences.PREF_GDRIVE_LINKED, false); }
    public void setGdriveLinked(boolean linked) { putBool(Preferences.PREF_GDRIVE_LINKED, linked); }
    public boolean getWifiOnlyGdrive() { return getBool(Preferences.WIFI_ONLY_GDRIVE, false); }
    public void setWifiOnlyGdrive(boolean wifiOnly) { putBool(Preferences.WIFI_ONLY_GDRIVE, wifiOnly); }

    public boolean getOneDriveLinked() { return getBool(Preferences.PREF_ONEDRIVE_LINKED, false); }

    public boolean getSpRecordLinked() { return getBool(Preferences.PREF_SPRECORD_LINKED, false); }
    public void setSpRecordLinked(boolean linked) { putBool(Preferences.PREF_SPRECORD_LINKED, linked); }
    public boolean getSpRecordUserPremium() { return getBool(Preferences.PREF_SPRECORD_USER_PREMIUM, false); }
    public void setSpRecordUserPremium(boolean premium) { putBool(Preferences.PREF_SPRECORD_USER_PREMIUM, premium); }
    public String getSpRecordUserToken() { return getString(Preferences.SPRECORD_USER_TOKEN, ""); }
    public void setSpRecordUserToken(String token) { putString(Preferences.SPRECORD_USER_TOKEN, token); }
    public String getSpRecordUserEmail() { return getString(Preferences.SPRECORD_USER_EMAIL, ""); }
    public void setSpRecordUserEmail(String email) { putString(Preferences.SPRECORD_USER_EMAIL, email); }

    public boolean getUseAutoGmail() { return getBool(Preferences.USE_AUTO_GMAIL, false); }
    public void setUseAutoGmail(boolean use) { putBool(Preferences.USE_AUTO_GMAIL, use); }
    public boolean getUseAutoGmailWifiOnly() { return getBool(Preferences.USE_AUTO_GMAIL_WIFI_ONLY, false); }
    public void setUseAutoGmailWifiOnly(boolean wifiOnly) { putBool(Preferences.USE_AUTO_GMAIL_WIFI_ONLY, wifiOnly); }
    public String getAutoGmailAccountName() { return getString(Preferences.USE_AUTO_GMAIL_ACCOUNT_NAME, ""); }
    public void setAutoGmailAccountName(String name) { putString(Preferences.USE_AUTO_GMAIL_ACCOUNT_NAME, name); }
    public String getAutoGmailSendTo() { return getString(Preferences.USE_AUTO_GMAIL_SEND_TO, ""); }
    public void setAutoGmailSendTo(String sendTo) { putString(Preferences.USE_AUTO_GMAIL_SEND_TO, sendTo); }
    public String getAutoGmailSubject() { return getString(Preferences.USE_AUTO_GMAIL_SUBJECT, ""); }
    public void setAutoGmailSubject(String subject) { putString(Preferences.USE_AUTO_GMAIL_SUBJECT, subject); }
    public String getAutoGmailMessage() { return getString(Preferences.USE_AUTO_GMAIL_MESSAGE, ""); }
    public void setAutoGmailMessage(String message) { putString(Preferences.USE_AUTO_GMAIL_MESSAGE, message); }

    /**
     * Retry counters: 0 resets the counter (and allows another attempt), any other value counts
     * one more failed attempt. Returns whether another attempt is allowed.
     */
    private boolean setRetryCount(String key, int value) {
        if (value == 0) {
            putInt(key, 0);
            return true;
        }
        // With MAX_RETRY_COUNT 3, failures store 1, 2 and 3 and return true, true, false. Further
        // failures keep counting and stay false until a 0 resets the counter.
        int count = getInt(key, 0) + 1;
        putInt(key, count);
        return count < MAX_RETRY_COUNT;
    }

    /**
     * Each channel has its own counter key, so failures on one channel never block another.
     */
    public boolean setDropboxRetryCount(int value, Context context) { return setRetryCount(Preferences.DROPBOX_UPLOAD_COUNT, value); }
    public boolean setGmailRetryCount(int value, Context context) { return setRetryCount(Preferences.GMAIL_SEND_COUNT, value); }
    public boolean setSpRecordRetryCount(int value, Context context) { return setRetryCount(Preferences.SPRECORD_UPLOAD_COUNT, value); }
    public boolean setGdriveRetryCount(int value) { return setRetryCount(Preferences.GDRIVE_UPLOAD_COUNT, value); }
}
