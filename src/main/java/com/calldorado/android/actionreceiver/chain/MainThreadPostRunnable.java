/*
 * Runs on the main looper and ends the call by passing the callback's saved call length and state
 * to onCallEnded.
 */
package com.calldorado.android.actionreceiver.chain;

final class MainThreadPostRunnable implements Runnable
{
    final MainThreadCallback callback;

    MainThreadPostRunnable(MainThreadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.handler.onCallEnded(callback.callLength, callback.state);
    }
}
