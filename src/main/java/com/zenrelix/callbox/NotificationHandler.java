/*
 * Passes each message's what, arg1 and arg2 to an IPendingTask held through a weak reference, so
 * pending messages do not keep the parent alive; messages that arrive after the parent is
 * collected are dropped.
 */
package com.zenrelix.callbox;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class NotificationHandler extends Handler
{
    private final WeakReference<IPendingTask> parentRef;
    public NotificationHandler(IPendingTask parent) {
        parentRef = new WeakReference<IPendingTask>( parent );
    }
    @Override
    public void handleMessage(final Message timepassedMsg)
    {
        // get() is checked first because the parent may have been garbage-collected.
        if ( parentRef.get() != null ) {
            parentRef.get().onPendingTaskStatus(timepassedMsg.what, timepassedMsg.arg1, timepassedMsg.arg2);
        }
    }
}
