package com.calldorado.android.ui.wic;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import app.callerid.CallSettings;

import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;
import com.calldorado.data.Search;

/**
 * The classic overlay (any WIC type other than "a"): a full-width row, {@link WICContactView},
 * with the caller's image or initials, name with waiting dots, number and address. The dots stop
 * once a real name is known.
 */
public class WICLayout extends WICLayoutType {

    private static final String TAG = WICLayout.class.getSimpleName();

    private final Context context;
    private final WICContactView contactView;
    /**
     * Empty until setCallerName; after that it holds exactly what was passed, null included.
     */
    private String callerName = "";

    public WICLayout(Context context, boolean isIncoming, boolean shouldAnimate, WICController controller) {
        super(context);
        this.context = context;
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(XMLAttributes.getInstance(context).getWicBackGroundColor());
        // Starts as the unknown caller with no number.
        contactView = new WICContactView(context, CallSettings.getInstance(context).unknownCallerName, "", null,
                false, false);
        addView(contactView);
        contactView.updateViews();
    }

    @Override
    public void setCallerName(String name) {
        callerName = name;
        contactView.setName(name);
        contactView.setCallerImageAndInitial(name);
        // The waiting dots stop only for a non-empty name other than the unknown-caller text;
        // nothing here starts them again.
        if (!TextUtils.isEmpty(name) && !CallSettings.getInstance(context).unknownCallerName.equals(name)) {
            contactView.stopDance();
        }
        DebugLog.d(TAG, "setCallerName " + name);
    }

    @Override
    public String getCallerName() {
        return callerName;
    }

    /**
     * Description and address share one line; whichever is set last is shown.
     */
    @Override
    public void setCallerDescription(String description) {
        contactView.setAddress(description);
    }

    @Override
    public void setCallerAddress(String address) {
        contactView.setAddress(address);
    }

    @Override
    public void setCallerPhoneNumber(String number, Search search) {
        contactView.setPhone(number, search);
    }

    @Override
    public void setSearch(Search search) {
        // A missing or empty search changes nothing.
        if (search == null || !Search.hasItems(search)) {
            return;
        }
        boolean isSpam = search.getItems().get(0).isSpam();
        // The first phone of the first item, or null when that item has none.
        String number = search.getItems().get(0).getPhones() != null && !search.getItems().get(0).getPhones().isEmpty()
                ? search.getItems().get(0).getPhones().get(0).getNumber() : null;
        contactView.setImage(isSpam, search.getItems().get(0).isBusiness(), number);
        contactView.setTextColors(true, isSpam);
        if (isSpam) {
            // Only the shown name changes; callerName keeps the last value given to setCallerName.
            contactView.setName(CallSettings.getInstance(context).spamName);
        }
    }
}
