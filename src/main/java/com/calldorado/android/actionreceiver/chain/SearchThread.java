/*
 * Sends one search request from a worker thread. It adds itself to the shared resultCache and
 * resets the stored search in the client config to null. It then records the manual-search flag
 * and starts the communication service with the "search" bundle plus phone, isAb and manualSearch
 * extras. Finally it removes itself from the cache; onInterrupt removes it as well, so the cache
 * holds only threads still running. The lock is only inspected for logging and is not taken here.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Intent;

import callerid.WorkerThread;

import com.calldorado.android.DebugLog;
import com.calldorado.android.service.CalldoradoCommunicationService;
import com.calldorado.data.Search;

final class SearchThread extends WorkerThread {
    final SearchHandler searchHandler;
    final boolean manualSearch;
    final String phone;
    final boolean isAb;

    SearchThread(SearchHandler searchHandler, String str, boolean b, String unencryptedNumber,
                 boolean isAb) {
        super(str, false);
        this.searchHandler = searchHandler;
        manualSearch = b;
        phone = unencryptedNumber;
        this.isAb = isAb;
    }

    @Override
    protected void runTask() {

        DebugLog.d(getThreadName(), "Lock count Search: " + AbstractIntentHandler.lock.getHoldCount());
        DebugLog.d(getThreadName(), "Lock held by Search: " + AbstractIntentHandler.lock.isHeldByCurrentThread());
        AbstractIntentHandler.resultCache.add(this);
        DebugLog.d(getThreadName(), "Threads running while searching: " + AbstractIntentHandler.resultCache.summary());

        searchHandler.application.getClientConfig().setSearch((Search) null);

        searchHandler.application.getClientConfig().setManualSearch(manualSearch);
        Intent i = new Intent(searchHandler.context, CalldoradoCommunicationService.class);
        i.putExtras(searchHandler.loadBundle("search"));
        i.putExtra("phone", phone);
        i.putExtra("isAb", isAb);
        i.putExtra("manualSearch", manualSearch);
        try {
            // A failed service start is printed and swallowed, so the thread still reaches the
            // cache removal below.
            searchHandler.context.startService(i);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DebugLog.d(getThreadName(), "Search request is send : phonenumber = " + phone
                        + " :  isAB = " + isAb + " nr.OfThreads: "
                        + AbstractIntentHandler.resultCache.size());

        AbstractIntentHandler.resultCache.remove(this);
        DebugLog.d(getThreadName(), "Threads left in the pool: " + AbstractIntentHandler.resultCache.summary());
    }


    @Override
    protected void onInterrupt() {
        // Interrupts the thread itself, then drops it from resultCache just as a finished run
        // does.
        super.interrupt();
        AbstractIntentHandler.resultCache.remove(this);
        DebugLog.d(getThreadName(), "Threads left in the pool: " + AbstractIntentHandler.resultCache.summary());
    }
}
