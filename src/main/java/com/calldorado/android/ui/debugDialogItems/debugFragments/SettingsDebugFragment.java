/*
 * Builds a settings debug page entirely in code, as a scrollable vertical stack of text blocks
 * separated by dividers. The blocks report premium state, target SDK, aftercall data, the user's
 * aftercall switches and a stored cardListSize. Below them sits a row of four buttons that pick
 * the caller info card setting index. All values are read once in createView from the clientConfig
 * field and the default shared preferences, so the text does not refresh while shown. The four
 * buttons are kept in fields so that a click on one can turn the other three back to black before
 * saving the new index through ClientConfig.
 */
package com.calldorado.android.ui.debugDialogItems.debugFragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.ui.debugDialogItems.AdvertisingIdTask;
import com.calldorado.data.Setting;
import com.calldorado.data.SkuInfo;
import com.calldorado.util.ViewUtils;

public class SettingsDebugFragment extends BaseDebugFragment {
    public static final String TAG = "GUS";
    /**
     * Assigned from getContext at the start of createView, and used by every view built after
     * that.
     */
    Context context;
    final CalldoradoApplication application = CalldoradoApplication.getInstance(context);
    /**
     * Every text block in createView reads from this config instance.
     */
    final ClientConfig clientConfig = application.getClientConfig();
    /**
     * Kept as fields so the click handler can reach all four buttons, not just the one that was
     * clicked.
     */
    Button callTimePerTimeButton, callsPerTimeButton, ranButton, totalTimeButton;

    @Override
    protected final int getLayoutResId() {
        // Returns -1 because createView builds its whole view tree in code instead of inflating a
        // layout.
        return -1;
    }

    @Override
    protected final View createView(View view) {
        context = getContext();

        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(layoutParams);

        TextView textView = new TextView(context);
        textView.setTextColor(Color.BLACK);
        SkuInfo cdoSku = this.clientConfig.getCdoSku();
        // Premium is shown as the inverse of isFreeUser. When getCdoSku returns null, the last
        // line prints "null".
        textView.setText((new StringBuilder())
                .append("\n").append("Premium details: \n")
                .append("\n").append("Is premium = ").append(!this.clientConfig.isFreeUser())
                .append("\n").append("Owned items = ").append(this.clientConfig.getOwnedItems())
                .append("\n").append("Active subs = ").append(this.clientConfig.getActiveSubscriptions())
                .append("\n").append("Sku from app = ").append(this.clientConfig.getAppSku())
                .append("\n").append("Sku from cdo = ").append(cdoSku != null ? cdoSku.getSku() : null)
                .toString());
        linearLayout.addView(textView);
        linearLayout.addView(createDivider());

        TextView textView2 = new TextView(context);
        textView2.setTextColor(Color.BLACK);
        // The target SDK line is read through ViewUtils with the same context.
        textView2.setText((new StringBuilder()).append("Target SDK = ").append(ViewUtils.getTargetSdkVersion(context)).toString());
        linearLayout.addView(textView2);
        linearLayout.addView(createDivider());

        TextView textView3 = new TextView(context);
        // Unlike the blocks around it, this block has its text set before its color. The order
        // does not change the result.
        textView3.setText((new StringBuilder())
                .append("Aftercall created at = ").append(this.clientConfig.getAftercallCreatedAt())
                .append("\n").append("Load type = ").append(this.clientConfig.getAftercallLoadType())
                .toString());
        textView3.setTextColor(Color.BLACK);
        linearLayout.addView(textView3);
        linearLayout.addView(createDivider());

        TextView textView4 = new TextView(context);
        // Ten switches from the user's aftercall Setting are printed as true or false, one per
        // line.
        Setting setting = this.clientConfig.getSetting();
        textView4.setText((new StringBuilder())
                .append("User aftercall settings: \n")
                .append("\n").append("isWic = ").append(setting.isWic())
                .append("\n").append("isWic_in_contacts = ").append(setting.isWicInContacts())
                .append("\n").append("noAnswer = ").append(setting.isNoAnswer())
                .append("\n").append("noAnswer_in_contacts = ").append(setting.isNoAnswerInContacts())
                .append("\n").append("isMissed_call = ").append(setting.isMissedCall())
                .append("\n").append("isMissed_call_in_contacts = ").append(setting.isMissedCallInContacts())
                .append("\n").append("isCompleted_call = ").append(setting.isCompletedCall())
                .append("\n").append("isCompleted_call_in_contacts = ").append(setting.isCompletedCallInContacts())
                .append("\n").append("isShow_unknown_caller = ").append(setting.isUnknownCaller())
                .append("\n").append("isLocation_enabled = ").append(setting.isLocationEnabled())
                .toString());
        textView4.setTextColor(Color.BLACK);
        linearLayout.addView(textView4);
        linearLayout.addView(createDivider());

        TextView textView5 = new TextView(context);
        textView5.setTextColor(Color.BLACK);
        // The count is read from default shared preferences under cardListSize and shows 0 when no
        // value is stored.
        textView5.setText((new StringBuilder()).append("cardListSize: ").append(PreferenceManager.getDefaultSharedPreferences(context).getInt("cardListSize", 0)).append("\n").toString());
        linearLayout.addView(textView5);
        linearLayout.addView(createDivider());

        // The card settings button row comes after the last divider, at the bottom of the page.
        linearLayout.addView(createCardSettingsView());

        // The stack is placed in the ViewGroup built by AdvertisingIdTask.createScrollView, and
        // that container, not the stack, is what createView returns.
        ViewGroup scrollContainer = AdvertisingIdTask.createScrollView(context);

        scrollContainer.addView(linearLayout);

        return scrollContainer;
    }

    @Override
    public final String getPageName() {
        return "Settings";
    }

    @Override
    public final void onLayoutReady() {

    }

    /**
     * Stores "Settings" under PAGE_NAME_KEY, matching getPageName.
     */
    public static SettingsDebugFragment newInstance() {
        Bundle bundle = new Bundle();
        bundle.putString("PAGE_NAME_KEY", "Settings");

        SettingsDebugFragment fragment = new SettingsDebugFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    // Row of buttons selecting the caller info card setting; the active one is shown in green
    private View createCardSettingsView() {
        LinearLayout mainLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(layoutParams);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        TextView titleView = new TextView(context);
        titleView.setText("Caller info card settings:");
        titleView.setTextColor(Color.BLACK);
        mainLayout.addView(titleView, layoutParams);

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);

        // Indices 0 to 3 are both the button positions and the values passed to
        // setCardSettingIndex.
        for (int i = 0; i < 4; i++) {
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The saved index is read again on each pass. The button whose index matches starts
            // green; for example, a saved value of 2 turns callT/t green.
            final int reverent = CalldoradoApplication.getInstance(context).getClientConfig().getCardSettingIndex();
            final Button button = new Button(context);
            button.setLayoutParams(buttonParams);
            // The numeric label is replaced below by a fixed name for each index from 0 to 3.
            button.setText(i + "");

            if (reverent == i) {
                button.setTextColor(Color.GREEN);
            } else {
                button.setTextColor(Color.BLACK);
            }
            // A final copy of i is needed because the listener is an inner class that captures the
            // index.
            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The four buttons are reset to black before the clicked one turns green, so
                    // only one shows as active.
                    if (ranButton != null) {
                        ranButton.setTextColor(Color.BLACK);
                    }
                    if (callsPerTimeButton != null) {
                        callsPerTimeButton.setTextColor(Color.BLACK);
                    }
                    if (callTimePerTimeButton != null) {
                        callTimePerTimeButton.setTextColor(Color.BLACK);
                    }
                    if (totalTimeButton != null) {
                        totalTimeButton.setTextColor(Color.BLACK);
                    }
                    button.setTextColor(Color.GREEN);

                    // The index is saved through ClientConfig right away. For example, clicking
                    // calls/t stores 1.
                    CalldoradoApplication.getInstance(context).getClientConfig().setCardSettingIndex(index);
                }
            });

            // Besides labelling each button, this assigns it to its field, which the click handler
            // relies on.
            if (i == 0) {
                button.setText("ran");
                ranButton = button;
            } else if (i == 1) {
                button.setText("calls/t");
                callsPerTimeButton = button;
            } else if (i == 2) {
                button.setText("callT/t");
                callTimePerTimeButton = button;
            } else if (i == 3) {
                button.setText("totalT");
                totalTimeButton = button;
            }

            buttonRow.addView(button);
        }

        mainLayout.addView(buttonRow);

        return mainLayout;
    }
}
