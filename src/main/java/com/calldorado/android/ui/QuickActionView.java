package com.calldorado.android.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callerid.CallSettings;

import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.data.Search;
import com.calldorado.util.ViewUtils;

import java.util.ArrayList;

/**
 * The overlay's row of quick actions: one icon with a label per {@link QuickActionItem}, or the
 * host's own view for type 10. A tap calls the listener method of the item's type. The caller
 * picks the items (a record item only when recording is offered), so the search and the record
 * flag are not needed to build the row.
 */
public class QuickActionView extends LinearLayout {

    private static final String TAG = QuickActionView.class.getSimpleName();

    private final Context context;
    private final QuickActionListener listener;
    private final ArrayList<SvgFontView> icons = new ArrayList<>();

    public interface QuickActionListener {
        void onSms();

        void onMute();

        void onReminder();

        void onBlock();

        void onHangUp();

        void onRecord();
    }

    public QuickActionView(Context context, ArrayList<QuickActionItem> items, QuickActionListener listener,
                           boolean isSpam, Search search, boolean showRecord) {
        super(context);
        this.context = context;
        this.listener = listener;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = ViewUtils.dpToPx(6, context);
        setPadding(0, padding, 0, padding);
        for (QuickActionItem item : items) {
            addItem(item);
        }
        // This runs after every item is added because it walks the collected icons. It also
        // overrides the hang-up accent colour.
        if (isSpam) {
            setSpamIcons();
        }
    }

    private void addItem(final QuickActionItem item) {
        // Zero width with weight 1 gives every item, custom or not, an equal share of the row.
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // A custom item without a view adds nothing and takes no share.
        if (item.getType() == QuickActionItem.TYPE_CUSTOM) {
            if (item.getCustomView() != null) {
                LinearLayout holder = new LinearLayout(context);
                holder.setGravity(Gravity.CENTER);
                // The host may reuse its view between overlays. A view still attached elsewhere
                // would make addView throw.
                if (item.getCustomView().getParent() instanceof ViewGroup) {
                    ((ViewGroup) item.getCustomView().getParent()).removeView(item.getCustomView());
                }
                holder.addView(item.getCustomView());
                addView(holder, itemLp);
            }
            return;
        }
        LinearLayout itemLl = new LinearLayout(context);
        itemLl.setOrientation(VERTICAL);
        itemLl.setGravity(Gravity.CENTER_HORIZONTAL);

        SvgFontView icon = new SvgFontView(context, getIcon(item.getType()));
        icon.setSize(22);
        // Hang-up alone uses the accent colour; its label keeps the normal colour.
        icon.setColor(item.getType() == QuickActionItem.TYPE_HANG_UP
                ? XMLAttributes.getInstance(context).getQuickActionAccentTextColor()
                : XMLAttributes.getInstance(context).getQuickActionTextColor());
        // Kept for setSpamIcons. Custom views are never recoloured.
        icons.add(icon);
        itemLl.addView(icon);

        TextView label = new TextView(context);
        label.setText(getLabel(item.getType()));
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setTextColor(XMLAttributes.getInstance(context).getQuickActionTextColor());
        item.setTextView(label);
        itemLl.addView(label);

        itemLl.setClickable(true);
        itemLl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(item.getType());
            }
        });
        addView(itemLl, itemLp);
    }

    private void onItemClicked(int type) {
        DebugLog.d(TAG, "quick action " + type);
        // Without a listener, taps are only logged.
        if (listener == null) {
            return;
        }
        switch (type) {
            case QuickActionItem.TYPE_BLOCK:
                listener.onBlock();
                break;
            case QuickActionItem.TYPE_SMS:
                listener.onSms();
                break;
            case QuickActionItem.TYPE_MUTE:
                listener.onMute();
                break;
            case QuickActionItem.TYPE_REMINDER:
                listener.onReminder();
                break;
            case QuickActionItem.TYPE_HANG_UP:
                listener.onHangUp();
                break;
            case QuickActionItem.TYPE_RECORD:
                listener.onRecord();
                break;
            // Custom items get no click listener of their own, so types outside 4 to 9 land here
            // and are ignored.
            default:
                break;
        }
    }

    private String getIcon(int type) {
        switch (type) {
            case QuickActionItem.TYPE_BLOCK:
                return "\ue905";
            case QuickActionItem.TYPE_SMS:
                return "\ue906";
            case QuickActionItem.TYPE_MUTE:
                return "\ue902";
            case QuickActionItem.TYPE_REMINDER:
                return "\ue918";
            case QuickActionItem.TYPE_HANG_UP:
                return "\ue91e";
            // Any type outside 4 to 8 gets this glyph, and getLabel gives it the "Record" label.
            default:
                return "\ue919";
        }
    }

    private String getLabel(int type) {
        // Most labels come from the host's string set; "Mute" and "Record" are fixed text.
        CallSettings.StringResourcesBase strings = CallSettings.getInstance(context);
        switch (type) {
            case QuickActionItem.TYPE_BLOCK:
                return strings.blockLabel;
            case QuickActionItem.TYPE_SMS:
                return strings.smsLabel;
            case QuickActionItem.TYPE_MUTE:
                return "Mute";
            case QuickActionItem.TYPE_REMINDER:
                return strings.reminderLabel;
            case QuickActionItem.TYPE_HANG_UP:
                return strings.endCallLabel;
            default:
                return "Record";
        }
    }

    /** Recolours the icons for a spam call (the labels are coloured by the overlay). */
    public void setSpamIcons() {
        for (SvgFontView icon : icons) {
            icon.setColor(XMLAttributes.getInstance(context).getSpamQuickActionTextColor());
        }
    }
}
