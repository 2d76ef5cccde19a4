/*
 * Applies the result of the background wait for a server search to the in-call widget on the main
 * thread. A non-null search shows its first item as the reply, or the no-result status when there
 * is no first item, and then makes the widget visible and starts its timer.
 */
package com.calldorado.android.actionreceiver.chain;

import app.callerid.CallSettings;

import com.calldorado.android.DebugLog;
import com.calldorado.android.contact.Contact;
import com.calldorado.data.Search;

final class WicUpdateRunnable implements Runnable
{
    final Search search;
    final Contact contact;
    final PhoneStateHandler handler;
    WicUpdateRunnable(PhoneStateHandler handler, Search search, Contact contact)
    {
        this.handler = handler;
        this.search = search;
        this.contact = contact;
    }
    @Override
    public void run()
    {
        if(search != null) {
            DebugLog.i(PhoneStateHandler.logTag, "setSearchOnWic search = " + search.toString() + "");

            if (Search.getFirstItem(search) == null)
            {
                // SHOW FAILED REPLY
                handler.wicController.setStatus(CallSettings.getInstance(handler.context2).statusNoResult, handler.phoneStateData.getPhoneNumber());
            }
            else
            {
                handler.wicController.setWICReply(search);
            }
            handler.wicController.setWICVisible();
            handler.wicController.startWICTimer();
        } else {
            // With no search, the no-result status is shown only when no contact was found and
            // demo mode is off; otherwise the widget is left as it is, so a demo reply is not
            // overwritten.
            if (contact == null && !handler.clientConfig.isDemoMode()) {
                // SHOW NO CONTACT REPLAY
                DebugLog.w(PhoneStateHandler.logTag, "Search was null in WIC ");
                handler.wicController.setStatus(CallSettings.getInstance(handler.context2).statusNoResult, handler.phoneStateData.getPhoneNumber());
                handler.wicController.setWICVisible();
                handler.wicController.startWICTimer();
            }
        }
    }
}
