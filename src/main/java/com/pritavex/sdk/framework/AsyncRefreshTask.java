package com.pritavex.sdk.framework;

import android.content.Context;

/**
 * This class kicks off a refresh.
 */
class AsyncRefreshTask implements Runnable {

    private boolean forceRefresh = false;
    private boolean silent = false;
    Context context = null;

    /**
     * Instantiates a new refresh task.
     * 
     * @param context
     *            the context
     * @param forceRefresh
     *            the force refresh
     */
    AsyncRefreshTask(Context context, boolean forceRefresh, boolean silent){
        this.context = context;
        this.forceRefresh = forceRefresh;
        this.silent = silent;
    }

    @Override
    public void run() {
        // Starts a config sync and reports whether new configuration may be available.
        String originalConfigVersion;
        boolean configAvailable = false;

        if(forceRefresh) {
            originalConfigVersion = ConfigSync.getConfigVersion();

            ConfigSync.sync(context, forceRefresh, silent);

            String newVersion = ConfigSync.getConfigVersion();
            // A change counts as new configuration, including null becoming non-null. Non-null
            // becoming null does not count.
            if((originalConfigVersion != null && newVersion != null && !originalConfigVersion.equals(newVersion)) || (originalConfigVersion == null && newVersion != null)) {
                configAvailable = true;
            }
        } else {
            // A non-forced sync gives no version to compare, so new configuration is always
            // reported.
            ConfigSync.sync(context, false, silent);
            //Assume that you have new configuration available.
            configAvailable = true;
        }
        ConfigSync.onSyncFinished(configAvailable);
    }
}
