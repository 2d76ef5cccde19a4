/*
 * Calls the page function dialogResponse with true or false in the opt-in activity's web view and
 * ignores what the script returns.
 */
package com.calldorado.permissions;

final class DialogResponseRunnable implements Runnable
{
    final DynamicOptIn optIn;
    final boolean response;

    DialogResponseRunnable(DynamicOptIn optIn, boolean response)
    {
        this.optIn = optIn;
        this.response = response;
    }

    @Override
    public final void run()
    {
        optIn.webView.evaluateJavascript("dialogResponse(" + response + ")", null);
    }
}
