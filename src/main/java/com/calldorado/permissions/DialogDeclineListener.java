/*
 * Answers a negative dialog click by queuing a task on the opt-in activity's UI thread that
 * reports false to its loaded web page.
 */
package com.calldorado.permissions;

import android.content.DialogInterface;

final class DialogDeclineListener implements DialogInterface.OnClickListener
{
    final DynamicOptIn optIn;

    DialogDeclineListener(DynamicOptIn optIn)
    {
        this.optIn = optIn;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        DynamicOptIn dynamicOptIn = optIn;
        dynamicOptIn.runOnUiThread(new DialogResponseRunnable(dynamicOptIn, false));
    }
}
