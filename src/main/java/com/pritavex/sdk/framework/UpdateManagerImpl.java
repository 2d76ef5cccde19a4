/*
 * Keeps a locally stored configuration in step with a remote one. start() runs a one-thread
 * scheduler that checks whether the stored expiry has passed and, if so, calls setEnabled(true).
 * setEnabled downloads through DscDownloader, splits the JSON into top-level entries, replaces
 * every stored value, records the update time in MetaStore, and broadcasts a refresh Intent. A
 * download is accepted only if its header time is within a day of the device clock, its salt time
 * has not passed, and DscVerifier accepts its signature. Acceptance saves the expiry and signature
 * to SdkPrefs.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The class is responsible for downloading a partner-specific file that
 * dictates certain SDK behaviors.
 */
final class UpdateManagerImpl implements ConfigurationStore {
    private static final int ALGORITHM_VERSION = 1;
    private static final int CREDENTIAL_VERSION = 1;
    private static final String LOG_TAG = "TUUpdateManagerImpl";
    /**
     * In seconds, since start() schedules with TimeUnit.SECONDS. It is used when setDownloadTime
     * has left the period at 0.
     */
    static long DEFAULT_PERIOD_SECONDS = (60 * 60);
    /**
     * Nothing in this class assigns it, so it stays 0 and the first check runs at once under the
     * default schedule.
     */
    private static long defaultInitialDelay;
    /**
     * CONFIG_LOCK guards setting reads, REFRESH_LOCK serializes whole download-and-replace cycles,
     * and TIMER_LOCK serializes scheduler start and stop.
     */
    private static final Object CONFIG_LOCK = new Object();
    private static final Object REFRESH_LOCK = new Object();
    private static final Object TIMER_LOCK = new Object();
    private final LogSink prefs;
    private final MetaStore metaStore;
    private final LocalBroadcaster broadcaster;
    private Context context;
    private DscDownloader downloader;
    private ScheduledExecutorService scheduler = null;
    /**
     * Both in seconds. A period of 0 makes start() fall back to the defaults.
     */
    private long updatePeriod = 0;
    private long initialDelay = 0;

    /**
     * The closing stop() does nothing here because no scheduler exists yet.
     */
    UpdateManagerImpl(final Context context) {
        this.context = context;
        this.prefs = new ConfigStore(this.context);
        final String deploymentId = SdkPrefs.getDeploymentKey(context);
        this.downloader = new DscDownloader(deploymentId, this.context);
        this.broadcaster = LocalBroadcaster.getInstance(this.context);
        this.metaStore = new MetaStore(this.prefs);
        this.stop();
    }

    /**
     * Maps each top-level key to the text of its JSON object value. Null text, empty text, or text
     * not starting with '{' gives an empty map. Any non-object value throws, and the catch clears
     * the partial results. Example: {"a":{"x":1},"b":{}} gives a to {"x":1} and b to {}.
     */
    private Map<String, String> parseConfigEntries(String rawConfig) {
        final Map<String, String> keys = new HashMap<String, String>();
        if (this.isInvalidConfig(rawConfig)) {
            Logger.log(LogLevel.INFO.code, LOG_TAG, "Invalid DSC configuration." + " Result is:[" + rawConfig + "]", (Throwable) null);
        } else {
            try {
                final JSONObject obj = new JSONObject(rawConfig);
                for (Iterator<String> itr = obj.keys(); itr.hasNext(); ) {
                    String key = itr.next();
                    keys.put(key, obj.getJSONObject(key).toString());
                }
            } catch (Exception ex) {
                Logger.log(LogLevel.WARNING.code, LOG_TAG, "Problem pulling top-level keys out of raw configuration.", ex);
                keys.clear();
            }
        }
        return keys;
    }

    private boolean isInvalidConfig(String rawConfig) {
        return rawConfig == null || rawConfig.isEmpty() || !rawConfig.startsWith("{");
    }

    @Override
    public final String getStringSetting(String key) {
        synchronized (CONFIG_LOCK) {
            return this.prefs.getValue(key);
        }
    }

    /**
     * Runs one download-and-replace cycle. The flag only decides whether a successful replace is
     * broadcast; a download with no entries is always broadcast, with success false.
     */
    @Override
    public final void setEnabled(boolean flag) {
        synchronized (REFRESH_LOCK) {
            boolean configUnchanged = false;
            // Read before downloading, because a verified download overwrites the signature that
            // getConfigId returns.
            final String beforeUpdate = this.getConfigId();

            // Rebuilds a missing downloader; without a context the refresh is skipped silently.
            if (downloader == null) {
                if (context == null) {
                    return;
                }
                String key = SdkPrefs.getDeploymentKey(context);
                downloader = new DscDownloader(key, context);
            }
            final Map<String, String> newConfig = this.parseConfigEntries(downloader.download(this.metaStore));
            final boolean hasNewConfig = !newConfig.isEmpty();
            if (hasNewConfig) {
                // Every old entry is wiped, so keys missing from the new config vanish.
                this.prefs.clearValues();
                // Marked after clearValues because MetaStore writes into this same store, and
                // clearing afterwards would erase the mark.
                this.metaStore.markUpdated();

                for (Map.Entry<String, String> entry : newConfig.entrySet()) {
                    final String key = entry.getKey();
                    final String val = entry.getValue();
                    this.prefs.putValue(key, val);
                }

                final String afterUpdate = this.getConfigId();
                // Unchanged only when the newly saved signature equals the earlier one; a null
                // signature counts as changed.
                if (afterUpdate != null && afterUpdate.equals(beforeUpdate)) {
                    configUnchanged = true;
                }

                if (flag)
                    this.broadcastRefresh(hasNewConfig, configUnchanged);
            } else {
                this.broadcastRefresh(hasNewConfig, configUnchanged);
                Logger.log(LogLevel.INFO.code, LOG_TAG, "Refresh configuration did not replace local, " +
                        "due to no configuration downloaded.", (Throwable) null);
            }
        }
    }

    private void broadcastRefresh(boolean didDownloadNewConfig, boolean configUnchanged) {
        this.broadcaster.dispatch(this.buildRefreshIntent(didDownloadNewConfig, configUnchanged));
    }

    /**
     * Receivers read two booleans: whether a config was downloaded, and whether its signature
     * matched the previous one.
     */
    private Intent buildRefreshIntent(boolean didDownloadNewConfig, boolean configUnchanged) {
        Intent intent = new Intent("TU: Configuration_Refreshed");
        intent.putExtra("TU: UNCHANGED_CONFIGURATION", configUnchanged);
        intent.putExtra("TU: DOWNLOAD_DSC_SUCCESS", didDownloadNewConfig);
        return intent;
    }

    /**
     * Creates the scheduler only when none is active, so repeated calls do nothing while it runs.
     */
    @Override
    public final void start() {
        synchronized (TIMER_LOCK) {
            try {
                if (!this.isActive()) {
                    Runnable refreshTask = new Runnable() {
                        @Override
                        public void run() {
                            Logger.log(LogLevel.INFO.code, LOG_TAG, "Expiry Time: " + UpdateManagerImpl.this.getLastRefreshDate(), (Throwable) null);

                            final Date now = new Date();
                            // With no stored expiry the epoch is returned, so the first run
                            // refreshes.
                            final boolean isDeploymentExpired = now.after(UpdateManagerImpl.this.getLastRefreshDate());
                            if (isDeploymentExpired) {
                                UpdateManagerImpl.this.setEnabled(true);
                            }
                        }
                    };

                    this.scheduler = Executors.newScheduledThreadPool(1);
                    long period;
                    long initial;

                    // A non-zero period from setDownloadTime wins, paired with the delay from
                    // setLastRefreshTime. Example: 600 and 30 give a first check after 30 s, then
                    // one every 600 s. Otherwise the period is one hour.
                    if (this.getDownloadTime() != 0) {
                        period = this.getDownloadTime();
                        initial = this.getLastRefreshTime();
                    } else {
                        period = UpdateManagerImpl.DEFAULT_PERIOD_SECONDS;
                        initial = UpdateManagerImpl.defaultInitialDelay;
                    }

                    if ((this.scheduler != null) && !this.scheduler.isShutdown()) {
                        this.scheduler.scheduleAtFixedRate(refreshTask, initial, period, TimeUnit.SECONDS);
                    }
                }
            } catch (RejectedExecutionException ex) {
                Logger.log(LogLevel.WARNING.code, LOG_TAG, "Error while scheduling Runnable in esTimer.", ex);
            } catch (Exception ex) {
                Logger.log(LogLevel.ERROR.code, LOG_TAG, "Error while starting DSC periodic updater.", ex);
            }
        }
    }

    @Override
    public final long getDownloadTime() {
        return this.updatePeriod;
    }

    /**
     * Read only when start() builds a new scheduler; an active schedule keeps its old period.
     */
    @Override
    public final void setDownloadTime(long interval) {
        this.updatePeriod = interval;
    }

    @Override
    public final long getLastRefreshTime() {
        return this.initialDelay;
    }

    @Override
    public final void setLastRefreshTime(long delay) {
        this.initialDelay = delay;
    }

    /**
     * shutdownNow leaves isActive false, so a later start() creates a fresh scheduler.
     */
    @Override
    public final void stop() {
        synchronized (TIMER_LOCK) {
            if (this.isActive()) {
                this.scheduler.shutdownNow();
            }
        }
    }

    @Override
    public final boolean isActive() {
        return (this.scheduler != null) && !this.scheduler.isShutdown();
    }

    /**
     * Time of the last successful replace, or the epoch if none is stored or after reset().
     */
    @Override
    public final Date getLastRunTime() {
        return this.metaStore.getLastUpdate();
    }

    /**
     * Writes 0 as the last-update time; stored settings and SdkPrefs values are left as they are.
     */
    @Override
    public final void reset() {
        this.metaStore.clearMeta();
    }

    /**
     * Reads the timestamp, salt and signature headers of a DSC response.
     */
    private static DscPayload parseDscHeaders(Map<String, List<String>> headers)
            throws UnsupportedEncodingException {
        // Each header below is read with get(0), so the response must carry uTimeSeconds and
        // uTimeSecondsSalt.
        DscPayload payload = new DscPayload();

        if (headers.get("uTimeSeconds").get(0) != null) {
            payload.setTimeSeconds(Long.valueOf(headers.get("uTimeSeconds").get(0).toString()));
        } else {
            payload.setTimeSeconds(0l);
        }

        // The salt header is Base64 whose UTF-8 text is a decimal count of seconds; download
        // compares that count with the clock as an expiry.
        String salt = headers.get("uTimeSecondsSalt").get(0);
        payload.setSalt(salt);

        if (salt != null) {
            byte[] s = Base64Util.toBytes(salt);
            payload.setSaltValue(Long.valueOf(new String(s, "UTF-8")));
        } else {
            payload.setSaltValue(0L);
        }

        StringBuilder sig = new StringBuilder();

        // Signature0, Signature1 and so on are joined in order up to the first missing number;
        // e.g. ab and cd give abcd.
        int index = 0;
        while (headers.containsKey("Signature" + String.valueOf(index))) {
            String s = headers.get("Signature" + String.valueOf(index)).get(0);
            if (s != null) {
                sig.append(s);
                ++index;
            }
        }

        payload.setSignature(sig.toString());

        return payload;
    }

    @Override
    public final String getConfigId() {
        return SdkPrefs.getPreference(this.context, "LastSuccessfulDSCSignature");
    }

    /**
     * Stored in seconds, so it is multiplied by 1000; a stored 1000 gives 1,000,000 ms past the
     * epoch.
     */
    @Override
    public final Date getLastRefreshDate() {
        String ts = SdkPrefs.getPreference(this.context, "LastDSCExpiryTime");
        if (ts == null) {
            return new Date(0);
        } else {
            long time = Long.parseLong(ts) * 1000;
            return new Date(time);
        }
    }

    /**
     * Class representing the payload of headers needed for validating a DSC
     * download.
     */
    protected static final class DscPayload {
        /**
         * Boxed values; download() unboxes timeSeconds and saltValue into longs.
         */
        Long timeSeconds;
        String salt;
        String signature;
        Long saltValue;

        final Long getTimeSeconds() {
            return this.timeSeconds;
        }

        final void setTimeSeconds(Long timeSeconds) {
            this.timeSeconds = timeSeconds;
        }

        final String getSalt() {
            return this.salt;
        }

        final void setSalt(String salt) {
            this.salt = salt;
        }

        final String getSignature() {
            return this.signature;
        }

        final void setSignature(String signature) {
            this.signature = signature;
        }

        final Long getSaltValue() {
            return this.saltValue;
        }

        final void setSaltValue(Long saltValue) {
            this.saltValue = saltValue;
        }
    }

    /**
     * Fetches and checks the remote configuration for one deployment key. It returns the body when
     * accepted and an empty string on every failure, which parseConfigEntries treats as no update.
     */
    private static class DscDownloader {
        private static final int SECONDS_PER_DAY = 86400;
        private final String token;
        private final Context context;
        private HttpClient httpClient;

        DscDownloader(String token, Context context) {
            this.httpClient = DownloaderHolder.getDownloader();
            this.token = token;
            this.context = context;
        }

        String download(MetaStore meta) {
            Exception err = null;

            try {
                final URL url = this.buildUrl();
                HttpClient clientRef = this.httpClient;
                // A missing client is fetched again from DownloaderHolder unless there is no
                // context.
                if (clientRef == null) {
                    if (this.context == null) {
                        return "";
                    }

                    clientRef = DownloaderHolder.getDownloader();
                    this.httpClient = clientRef;
                }

                final HttpResponse response = clientRef.download(url);
                if (response == null) {
                    Logger.log(LogLevel.INFO.code, UpdateManagerImpl.LOG_TAG, "Downloading DSC config failed #1.", (Throwable) null);
                    return "";
                } else {
                    final String config = response.getBodyString();
                    final DscPayload payload = UpdateManagerImpl.parseDscHeaders(response.getHeaders());

                    // Two time checks. The salt time must not be in the past, and the header time
                    // must be within 86400 s of the clock either way. Example: now 1000, salt
                    // 1500, header 900 passes; salt 999 fails as expired.
                    final long uTimeSecSalt = payload.getSaltValue();
                    final long now = System.currentTimeMillis() / 1000L;
                    final boolean isSaltExpired = uTimeSecSalt < now;
                    final long delta = Math.abs(now - payload.getTimeSeconds());
                    final boolean isSaltValid = delta < 86400L;

                    if (!isSaltExpired && isSaltValid) {
                        final String salt = payload.getSalt();
                        final String signature = payload.getSignature();
                        // This exact body means the deployment has no configuration, and it yields
                        // no update.
                        if (config.equals("Deployment Configuration Not Available.")) {
                            Logger.log(LogLevel.INFO.code, UpdateManagerImpl.LOG_TAG, "Deployment Configuration Not Available.", (Throwable) null);
                            return "";
                        } else {
                            //VERIFY DSC
                            if (DscVerifier.verify(this.context, this.token, config, salt, signature)) {
                                //Store LastDSCExpiryTime
                                SdkPrefs.putStringDefaultPref(this.context, "LastDSCExpiryTime", String.valueOf(uTimeSecSalt));

                                //Store LastSuccessfulDSCSignature
                                SdkPrefs.putStringDefaultPref(this.context, "LastSuccessfulDSCSignature", signature);

                                // Expiry and signature were saved just above, and only after
                                // verification, so a rejected download keeps the previous values.
                                return config;
                            } else {
                                Logger.log(LogLevel.INFO.code, UpdateManagerImpl.LOG_TAG, "Downloaded DSC failed security check.", (Throwable) null);
                                return "";
                            }
                        }
                    } else {
                        if (isSaltExpired) {
                            Logger.log(LogLevel.WARNING.code, UpdateManagerImpl.LOG_TAG, "DSC Download Timestamp Expired", (Throwable) null);
                        } else {
                            Logger.log(LogLevel.WARNING.code, UpdateManagerImpl.LOG_TAG, "DSC Download Check Delta Timestamp Error", (Throwable) null);
                        }

                        return "";
                    }
                }
            } catch (Exception exc) {
                err = exc;
                Logger.log(LogLevel.WARNING.code, UpdateManagerImpl.LOG_TAG, ("DSC Download Check  Error: " + err.getMessage()), err);
                return "";
            }
        }

        /**
         * Joins the updater's base URL, the token with a suffix, and credential and algorithm
         * versions both written as the literal 1. A malformed URL is logged and null is returned
         * to download.
         */
        private URL buildUrl() {
            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(UpdaterProvider.getUpdater(this.context).getBaseUrl())
                    .append("?token=")
                    .append(this.token)
                    .append("_5")
                    .append("&credentialVersion=")
                    .append(1)
                    .append("&algorithmVersion=")
                    .append(1);

            try {
                return new URL(uriBuilder.toString());
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.code, UpdateManagerImpl.LOG_TAG, e.getMessage(), e);
                return null;
            }
        }
    }

    /**
     * Stores the last replace time as epoch-millisecond text in the shared LogSink under META_KEY.
     */
    private static class MetaStore {
        private static final String META_KEY = "updateManagerMeta";
        private static final String EXPIRY_KEY = "updateManagerExpiry";

        private final LogSink prefs;

        MetaStore(LogSink dialect) {
            this.prefs = dialect;
        }

        /**
         * A missing or empty value yields the epoch.
         */
        private Date getLastUpdate() {
            final String ts = this.prefs.getValue(META_KEY);

            if (ts != null && !ts.isEmpty()) {
                final long time = Long.parseLong(ts);
                return new Date(time);
            } else {
                return new Date(0);
            }
        }

        private void markUpdated() {
            final long time = System.currentTimeMillis();
            final String ts = Long.toString(time);
            this.prefs.putValue(META_KEY, ts);
        }

        private void clearMeta() {
            final long time = 0L;
            final String ts = Long.toString(time);
            this.prefs.putValue(META_KEY, ts);
        }
    }
}
