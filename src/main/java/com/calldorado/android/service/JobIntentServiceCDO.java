/*
 * Abstract service base with static shared state, a lock and a map of workers keyed by class, plus
 * a per-instance pending command list.
 */
package com.calldorado.android.service;

import android.app.Service;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class JobIntentServiceCDO extends Service {

    public static boolean debugEnabled = false;

    static final Object sLock = new Object();
    static final HashMap<Class, Object> workers = new HashMap<>();


    final ArrayList<Object> pendingCommands;


    public JobIntentServiceCDO() {
        // From API 26 (Android O) on, pendingCommands stays null, so readers must check for null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingCommands = null;
        } else {
            pendingCommands = new ArrayList<Object>();
        }
    }



}
