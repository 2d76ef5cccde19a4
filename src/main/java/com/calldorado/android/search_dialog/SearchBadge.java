package com.calldorado.android.search_dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calldorado.manual_search.ManualSearchHandler;

/**
 * A round search badge in the corner of an activity; a tap asks for a number and starts a manual
 * search for it.
 */
public final class SearchBadge {

    private static final String BADGE_TAG = "cdo_search_badge";

    private SearchBadge() {
    }

    /** Adds the badge once per activity. */
    public static void create(final Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null || content.findViewWithTag(BADGE_TAG) != null) {
            return;
        }
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, activity.getResources().getDisplayMetrics());
        TextView badge = new TextView(activity);
        badge.setTag(BADGE_TAG);
        badge.setText("\uD83D\uDD0D");
        badge.setGravity(Gravity.CENTER);
        badge.setTextColor(Color.WHITE);
        badge.setContentDescription("Search");
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#1565C0"));
        badge.setBackground(circle);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.END);
        params.setMargins(size / 4, size / 4, size / 4, size / 4);
        badge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog(activity);
            }
        });
        content.addView(badge, params);
    }

    private static void showSearchDialog(final Activity activity) {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint("Phone number");
        new AlertDialog.Builder(activity)
                .setTitle("Search number")
                .setView(input)
                .setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = input.getText().toString().trim();
                        if (!TextUtils.isEmpty(number)) {
                            ManualSearchHandler.create(activity).startSearch(number);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
