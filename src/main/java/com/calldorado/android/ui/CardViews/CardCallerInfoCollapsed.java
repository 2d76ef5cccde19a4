/*
 * Extends LinearLayout with only a context constructor and adds no layout or behaviour of its own.
 */
package com.calldorado.android.ui.CardViews;

import android.content.Context;
import android.widget.LinearLayout;

public class CardCallerInfoCollapsed extends LinearLayout
{
    public CardCallerInfoCollapsed(Context context)
    {
        super(context);
    }
}
