package com.pritavex.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Dispatches intents inside the process. Receivers register with IntentFilters, and dispatch
 * matches an intent against the receivers listed under its action. It queues the matches as a
 * PendingBroadcast and posts one message, and the handler later drains the queue on its looper's
 * thread and calls each receiver's onReceive. The receiverFilters monitor guards all three
 * collections. getInstance shares one instance on TaskExecutor's looper, and getLooperInstance
 * shares another on a caller's looper. The fallback instance, which has no context, turns every
 * operation into a no-op.
 */
class LocalBroadcaster {

    /**
     * *********
     * Private vars            *
     * **********
     */
    private static final String logTag = "TUBroadcastManager";
    private static final boolean debug = false;

    private final Context context;
    private final Handler handler;

    /**
     * Lists every filter each receiver was registered with; unregisterReceiver walks it to find
     * the action lists to clean. Its monitor also guards actionReceivers and pendingBroadcasts.
     */
    private final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> receiverFilters;
    /**
     * Maps an action string to the records registered for it; a filter with three actions puts the
     * same record in three lists.
     */
    private final HashMap<String, ArrayList<ReceiverRecord>> actionReceivers;
    /**
     * Holds broadcasts that have matched but are not yet delivered; dispatch fills it and
     * dispatchPending drains it on the handler thread.
     */
    private final ArrayList<PendingBroadcast> pendingBroadcasts;

    private static LocalBroadcaster defaultInstance;
    private static LocalBroadcaster loopInstance;

    /**
     * Message code that tells the handler to drain pendingBroadcasts.
     */
    static final int dispatchMessage = 1;

    private static final Object instanceLock = new Object();
    private static final Object loopLock = new Object();

    private static class ReceiverRecord {
        final IntentFilter filter;
        final BroadcastReceiver receiver;
        /**
         * Set only during one dispatch pass, so a record listed twice under one action is added
         * once; it is cleared before dispatch returns.
         */
        boolean queued;

        ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(128);
            builder.append("Receiver{");
            builder.append(receiver);
            builder.append(" filter=");
            builder.append(filter);
            builder.append("}");
            return builder.toString();
        }
    }

    private static class PendingBroadcast {
        final Intent intent;
        final ArrayList<ReceiverRecord> receivers;

        PendingBroadcast(Intent intent, ArrayList<ReceiverRecord> receivers) {
            this.intent = intent;
            this.receivers = receivers;
        }
    }

    private LocalBroadcaster() {
        // fallback instance without context or handler
        this.handler = null;
        this.context = null;
        receiverFilters = new HashMap<>();
        actionReceivers = new HashMap<>();
        pendingBroadcasts = new ArrayList<>();
    }

    private LocalBroadcaster(Context context, Looper looper) {
        // define all variables
        receiverFilters = new HashMap<>();
        actionReceivers = new HashMap<>();
        pendingBroadcasts = new ArrayList<>();

        this.context = context;
        // Messages run on the given looper's thread, so receivers are called there and not on the
        // thread that called dispatch.
        this.handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case dispatchMessage:
                        dispatchPending();
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    protected static LocalBroadcaster getInstance(Context context) {
        synchronized (instanceLock) {
            try {
                // if our defaultInstance isn't initialized, or our handler's looper's thread isn't alive, initialize a new defaultInstance with
                // a valid handler looper
                if (defaultInstance == null || !defaultInstance.handler.getLooper().getThread().isAlive()) {
                    // Called before getLooper is read; the new instance binds to the looper
                    // returned afterwards.
                    TaskExecutor.startHandlerThread();
                    // The application context is kept rather than the caller's, so the shared
                    // instance does not hold on to an activity or service.
                    defaultInstance = new LocalBroadcaster(context.getApplicationContext(), TaskExecutor.getLooper());
                }
                return defaultInstance;
            } catch (Exception e) {
                // Any failure, such as a null context, yields a new fallback instance whose
                // register, unregister and dispatch do nothing. It is not cached, so the next call
                // tries again.
                return new LocalBroadcaster();
            }
        }
    }

    protected static LocalBroadcaster getLooperInstance(Context context, Looper looper) {
        synchronized (loopLock) {
            try {
                // Created only once: later calls return the first instance even if they pass a
                // different looper. Unlike getInstance, it is not rebuilt when that looper's
                // thread dies.
                if (loopInstance == null) {
                    loopInstance = new LocalBroadcaster(context.getApplicationContext(), looper);
                }
                return loopInstance;
            } catch (Exception e) {
                // A failure here returns null rather than a fallback, so callers must check the
                // result.
                return null;
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (context == null || handler == null) {
            return;
        }
        synchronized (receiverFilters) {
            // One record is shared by every action of this filter.
            ReceiverRecord entry = new ReceiverRecord(filter, receiver);
            ArrayList<IntentFilter> filters = receiverFilters.get(receiver);
            if (filters == null) {
                filters = new ArrayList<>(1);
                receiverFilters.put(receiver, filters);
            }
            // Registering the same receiver and filter twice adds two records, so one dispatch
            // would call that receiver twice.
            filters.add(filter);
            for (int i = 0; i < filter.countActions(); i++) {
                String action = filter.getAction(i);
                ArrayList<ReceiverRecord> entries = actionReceivers.get(action);
                if (entries == null) {
                    entries = new ArrayList<>(1);
                    actionReceivers.put(action, entries);
                }
                entries.add(entry);
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        if (context == null || handler == null) {
            return;
        }
        synchronized (receiverFilters) {
            // The receiver's entry is removed first, so a second unregister call returns at once.
            ArrayList<IntentFilter> filters = receiverFilters.remove(receiver);
            if (filters == null) {
                return;
            }
            for (int i = 0; i < filters.size(); i++) {
                IntentFilter filter = filters.get(i);

                for (int j = 0; j < filter.countActions(); j++) {
                    String action = filter.getAction(j);
                    ArrayList<ReceiverRecord> receivers = actionReceivers.get(action);
                    if (receivers != null) {
                        for (int k = 0; k < receivers.size(); k++) {
                            // The identity comparison removes every record of this receiver under
                            // the action, including records from its other filters; k-- keeps the
                            // index on the element that shifted into place.
                            if (receivers.get(k).receiver == receiver) {
                                receivers.remove(k);
                                k--;
                            }
                        }
                        // Empty lists are dropped, so dispatch finds null for that action and
                        // returns false.
                        if (receivers.size() <= 0) {
                            actionReceivers.remove(action);
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected boolean dispatch(Intent intent) {
        if (context == null || handler == null) {
            return false;
        }
        synchronized (receiverFilters) {
            final String action = intent.getAction();
            // Gets the MIME type used for matching; the content resolver supplies it for content
            // URIs that carry no explicit type.
            final String type = intent.resolveTypeIfNeeded(context.getContentResolver());
            final Uri data = intent.getData();
            final String scheme = intent.getScheme();
            final Set<String> categories = intent.getCategories();

            // Verbose logging follows the intent's FLAG_DEBUG_LOG_RESOLUTION, and this local hides
            // the static debug field.
            final boolean debug = (intent.getFlags() & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0;
            if (debug)
                Log.v(
                        logTag, "Resolving type " + type + " scheme " + scheme
                                + " of intent " + intent
                );

            // Only receivers registered under the intent's exact action are candidates; each is
            // then checked against its full filter.
            ArrayList<ReceiverRecord> entries = actionReceivers.get(intent.getAction());
            if (entries != null) {
                if (debug) Log.v(logTag, "Action list: " + entries);

                ArrayList<ReceiverRecord> receivers = null;
                for (int i = 0; i < entries.size(); i++) {
                    ReceiverRecord receiver = entries.get(i);
                    if (debug)
                        Log.v(logTag, "Matching against filter " + receiver.filter);

                    if (receiver.queued) {
                        if (debug)
                            Log.v(logTag, "  Filter's target already added");
                        continue;
                    }

                    // match returns a negative NO_MATCH code on failure and a non-negative value
                    // on success; the last argument only labels log output.
                    int match = receiver.filter.match(action, type, scheme, data, categories, "TUBroadcastManager");
                    if (match >= 0) {
                        if (debug)
                            Log.v(logTag, "  Filter matched!  match=0x" + Integer.toHexString(match));

                        if (receivers == null) {
                            receivers = new ArrayList<>();
                        }
                        receivers.add(receiver);
                        receiver.queued = true;
                    } else {
                        if (debug) {
                            String reason;
                            switch (match) {
                                case IntentFilter.NO_MATCH_ACTION:
                                    reason = "action";
                                    break;
                                case IntentFilter.NO_MATCH_CATEGORY:
                                    reason = "category";
                                    break;
                                case IntentFilter.NO_MATCH_DATA:
                                    reason = "data";
                                    break;
                                case IntentFilter.NO_MATCH_TYPE:
                                    reason = "type";
                                    break;
                                default:
                                    reason = "unknown reason";
                                    break;
                            }
                            Log.v(logTag, "  Filter did not match: " + reason);
                        }
                    }
                }

                if (receivers != null) {
                    for (int i = 0; i < receivers.size(); i++) {
                        // The queued flags are reset while the lock is still held, so the next
                        // dispatch starts with them clear.
                        receivers.get(i).queued = false;
                    }

                    pendingBroadcasts.add(new PendingBroadcast(intent, receivers));
                    // At most one dispatch message is kept queued. dispatchPending drains every
                    // pending broadcast, so a burst of dispatch calls is delivered in one pass.
                    if (!handler.hasMessages(dispatchMessage)) {
                        handler.sendEmptyMessage(dispatchMessage);
                    }
                    // true means at least one receiver matched; the actual delivery happens later
                    // on the handler thread.
                    return true;
                }
            }
            return false;
        }
    }

    private void dispatchPending() {
        // Repeats until the queue is empty, so broadcasts dispatched by receivers during delivery
        // go out in this same run.
        while (true) {
            PendingBroadcast[] broadcasts;
            synchronized (receiverFilters) {
                int size = pendingBroadcasts.size();
                if (size <= 0) {
                    return;
                }
                broadcasts = new PendingBroadcast[size];
                pendingBroadcasts.toArray(broadcasts);
                // The queue is copied and cleared under the lock, and receivers are then called
                // from the copy.
                pendingBroadcasts.clear();
            }
            // deliver outside the lock so receivers may register or dispatch again
            for (int h = 0; h < broadcasts.length; h++) {
                PendingBroadcast broadcast = broadcasts[h];
                for (int i = 0; i < broadcast.receivers.size(); i++) {
                    // The records were captured at dispatch time, so a receiver unregistered after
                    // dispatch but before this point still gets the intent.
                    broadcast.receivers.get(i).receiver.onReceive(context, broadcast.intent);
                }
            }
        }
    }
}
