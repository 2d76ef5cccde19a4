package com.calldorado.android.ui.views.reengagement;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calldorado.android.DebugLog;
import com.calldorado.android.ui.CardList.CardListItem;
import com.calldorado.util.PermissionUtils;
import com.calldorado.util.ViewUtils;

import java.util.Date;

/**
 * A message from the server shown over other apps (DYNAMIC_RE_ENGAGEMENT): title, text, an image
 * and a button that opens the campaign's link. Shown only between its start and end dates, when
 * they are set.
 */
public class ReEngagementDialog extends Dialog {

    private final ReEngagementBuilder builder;

    private ReEngagementDialog(Context context, ReEngagementBuilder builder) {
        super(context);
        this.builder = builder;
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Context context = getContext();
        int pad = ViewUtils.dpToPx(16, context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(pad, pad, pad, pad);
        if (builder.image != null) {
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(builder.image, 0, builder.image.length));
            layout.addView(imageView);
        } else if (builder.imageId != 0) {
            CardListItem iconItem = new CardListItem();
            iconItem.setReengagementIcon(context, builder.imageId);
            layout.addView(iconItem.getIconContainer());
        }
        TextView title = new TextView(context);
        title.setText(builder.name);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        layout.addView(title);
        TextView message = new TextView(context);
        message.setText(builder.message);
        message.setTextColor(Color.DKGRAY);
        layout.addView(message);
        if (!TextUtils.isEmpty(builder.url)) {
            Button open = new Button(context);
            open.setText("Open");
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(builder.url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    dismiss();
                }
            });
            layout.addView(open);
        }
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(close);
        setContentView(layout);
    }

    /** Collects the campaign's fields; show() puts the dialog on screen. */
    public static class ReEngagementBuilder {
        private final String name;
        private String url;
        private String message;
        private byte[] image;
        private int imageId;
        private Date[] dates;

        public ReEngagementBuilder(String name) {
            this.name = name;
        }

        public ReEngagementBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public ReEngagementBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ReEngagementBuilder setImage(byte[] image) {
            this.image = image;
            return this;
        }

        public ReEngagementBuilder setImageId(int imageId) {
            this.imageId = imageId;
            return this;
        }

        public ReEngagementBuilder setDates(Date[] dates) {
            this.dates = dates;
            return this;
        }

        /** Returns the dialog shown, or null outside the dates or without the overlay permission. */
        public ReEngagementDialog show(Context context) {
            Date now = new Date();
            if (dates != null && (now.before(dates[0]) || now.after(dates[1]))) {
                DebugLog.d("ReEngagementDialog", "Outside the campaign dates");
                return null;
            }
            if (!PermissionUtils.canDrawOverlays(context)) {
                DebugLog.d("ReEngagementDialog", "No overlay permission");
                return null;
            }
            ReEngagementDialog dialog = new ReEngagementDialog(context, this);
            dialog.getWindow().setType(ViewUtils.getWindowType());
            dialog.show();
            return dialog;
        }
    }
}
