package com.calldorado.android.ui.wic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callerid.CallSettings;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.util.ViewUtils;

/**
 * Full-screen overlay to write the SMS reply by hand: a text field (starting with the last custom
 * message), Send and Cancel. Send with an empty text does nothing.
 */
public class WICCustomSmsDialog extends FrameLayout {

    private final EditText messageEt;

    public WICCustomSmsDialog(Context context, final WICLayoutA.CustomSmsCallback callback) {
        super(context);
        // Alpha 120 of 255 darkens whatever lies under the overlay by roughly half.
        setBackgroundColor(Color.argb(120, 0, 0, 0));
        CallSettings.StringResourcesBase strings = CallSettings.getInstance(context);
        int padding = ViewUtils.dpToPx(16, context);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        // Clickable so touches on the card stop at the card and do not reach the views beneath it.
        card.setClickable(true);
        // Less padding at the bottom, where the row of buttons sits.
        card.setPadding(padding, padding, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(ViewUtils.dpToPx(4, context));
        card.setBackgroundDrawable(background);

        TextView title = new TextView(context);
        title.setText(strings.customMessageLabel);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        card.addView(title);

        messageEt = new EditText(context);
        messageEt.setTextColor(Color.BLACK);
        messageEt.setMinLines(2);
        // Starts with the stored custom message so the user can edit the last one.
        messageEt.setText(CalldoradoApplication.getInstance(context).getClientConfig().getCustomSmsMessage());
        card.addView(messageEt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(context);
        cancel.setText(strings.cancelLabel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog does not remove itself; the callback has to.
                callback.onCancel();
            }
        });
        buttons.addView(cancel);
        Button send = new Button(context);
        send.setText(strings.sendLabel);
        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a message of only spaces counts as empty and does nothing. The
                // trimmed text is what gets sent.
                String message = messageEt.getText().toString().trim();
                if (!TextUtils.isEmpty(message)) {
                    callback.onSmsEntered(message);
                }
            }
        });
        buttons.addView(send);
        card.addView(buttons);

        // Fixed width, centred in the dimmed full-screen frame.
        addView(card, new FrameLayout.LayoutParams(ViewUtils.dpToPx(300, context),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
