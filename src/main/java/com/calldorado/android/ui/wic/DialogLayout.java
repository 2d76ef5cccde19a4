package com.calldorado.android.ui.wic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import app.callerid.CallSettings;

import com.calldorado.android.ui.Dialogs.DialogHandler;
import com.calldorado.util.ViewUtils;

import java.util.Calendar;

/**
 * Full-screen overlay with a dimmed background and a centred card: either the SMS picker (three
 * ready replies and "custom message", reported as "##$") or the reminder picker (5 min, 30 min,
 * 1 h or a chosen time of day, reported as the time in epoch milliseconds). A tap outside the card
 * goes to the layout's own click listener. The card is centred whether or not the overlay shows a
 * host display view.
 */
public class DialogLayout extends FrameLayout {

    public static final String CUSTOM_SMS = "##$";

    private final Context context;
    private final LinearLayout card;

    public DialogLayout(Context context, boolean hasDisplayCustomView, final DialogHandler.SMSCallback callback) {
        super(context);
        this.context = context;
        card = createCard();
        CallSettings.StringResourcesBase strings = CallSettings.getInstance(context);
        addTitle(strings.sendSmsLabel);
        String[] replies = {strings.cantTalkCallBackText, strings.cantTalkSmsText, strings.onMyWayText};
        for (final String reply : replies) {
            addRow(reply, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onSmsChosen(reply);
                }
            });
        }
        addRow(strings.customMessageLabel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSmsChosen(CUSTOM_SMS);
            }
        });
        addRow(strings.cancelLabel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        });
    }

    public DialogLayout(Context context, final DialogHandler.ReminderCallback callback) {
        super(context);
        this.context = context;
        card = createCard();
        CallSettings.StringResourcesBase strings = CallSettings.getInstance(context);
        addTitle(strings.chooseTimeLabel);
        addRow(strings.fiveMinutesLabel, delayListener(callback, 5));
        addRow(strings.thirtyMinutesLabel, delayListener(callback, 30));
        addRow(strings.oneHourLabel, delayListener(callback, 60));

        final TimePicker timePicker = new TimePicker(context);
        timePicker.setVisibility(GONE);
        card.addView(timePicker);
        addRow(strings.customTimeLabel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timePicker.getVisibility() != VISIBLE) {
                    timePicker.setVisibility(VISIBLE);
                    return;
                }
                callback.onReminderSet(nextTimeOfDay(timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
            }
        });
        addRow(strings.cancelLabel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        });
    }

    private OnClickListener delayListener(final DialogHandler.ReminderCallback callback, final int minutes) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onReminderSet(System.currentTimeMillis() + minutes * 60000L);
            }
        };
    }

    /** The next time the clock shows hour:minute, today or tomorrow. */
    static long nextTimeOfDay(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= now) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    private LinearLayout createCard() {
        setBackgroundColor(Color.argb(120, 0, 0, 0));
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(ViewUtils.dpToPx(4, context));
        card.setBackgroundDrawable(background);
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(ViewUtils.dpToPx(280, context),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(card, cardLp);
        return card;
    }

    private void addTitle(String text) {
        TextView title = new TextView(context);
        title.setText(text);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        int padding = ViewUtils.dpToPx(16, context);
        title.setPadding(padding, padding, padding, padding / 2);
        card.addView(title);
    }

    private void addRow(String text, OnClickListener listener) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextColor(Color.DKGRAY);
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        int padding = ViewUtils.dpToPx(16, context);
        row.setPadding(padding, padding / 2 + padding / 4, padding, padding / 2 + padding / 4);
        row.setOnClickListener(listener);
        card.addView(row);
    }
}
