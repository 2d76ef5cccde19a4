/*
 * Abstract Service base holding private load-tracking state: an AdQueue, counters, a RECOVERED
 * default trigger and a limit of two concurrent loads.
 */
package com.calldorado.android.ad;

import android.app.Service;

import app.callerid.AdQueue;

public abstract class BaseAdLoadingService extends Service {
    public static final String TAG = BaseAdLoadingService.class.getSimpleName();

    private int maxConcurrentLoads = 2;

    private AdQueue adQueue = new AdQueue();
    private AdBufferItem.LoadTrigger triggerType = AdBufferItem.LoadTrigger.RECOVERED;
    private int failureCount = 0;
    private int retryCount = 0;
    private int pendingLoads = 0;
    private boolean isRunning = false;
}
