/*
 * Defers the end of a call to the main thread: refresh posts a MainThreadPostRunnable to the
 * handler context's main looper, which then runs onCallEnded with the saved call length and state.
 */
package com.calldorado.android.actionreceiver.chain;

import android.os.Handler;

import app.callerid.Refresher;

final class MainThreadCallback implements Refresher
{
    final PhoneStateHandler handler;
    final long callLength;
    final int state;

    MainThreadCallback(PhoneStateHandler handler, long callLength, int state)
    {
        this.handler = handler;
        this.callLength = callLength;
        this.state = state;
    }

    @Override
    public void refresh()
    {
        new Handler(handler.context2.getMainLooper()).post(new MainThreadPostRunnable(MainThreadCallback.this));
    }
}
