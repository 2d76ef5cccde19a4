/*
 * Builds the call-blocking settings screen in code: a header bar, then three sections of card rows
 * for blocking hidden and international numbers, adding numbers, switching between hang-up and
 * mute, and opening the blocked list. loadSettings copies the stored settings from the client
 * config into fields. buildLayout then builds the view tree from string tags, which
 * createLayoutRow maps to a title, icon, subtitle and trailing control. The checkbox listeners and
 * the block-type row write changes straight back to the client config. onResume reloads the
 * settings and rebuilds the whole tree, then updateBlockedCount finds the list row's label by the
 * id requestCode and appends the count from BlockDbHandler.
 */
package com.calldorado.android.blocking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.callerid.CallSettings;

import com.calldorado.Calldorado;
import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.HeaderView;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.util.UiHelper;
import com.calldorado.util.ViewUtils;

/**
 * The activity keeps references to the row layouts, checkboxes and block-type label because click
 * listeners and refresh methods change them after the tree is built.
 */
public class BlockActivity extends AppCompatActivity {

    /**
     * Used only as the view id of the "my list" row's title label, set in createLayoutRow and
     * looked up again in updateBlockedCount with findViewById.
     */
    private final int requestCode = 1234;
    /**
     * This is the content view; every buildLayout call replaces it with a new tree, so a reference
     * held from an earlier call is no longer on screen.
     */
    private LinearLayout rootLayout;
    private LinearLayout scrollContentLayout;
    private FrameLayout headerFrame;
    /**
     * Each row layout is created empty in buildLayout, filled and wrapped in a card by
     * createLayoutRow, and then given its click listener.
     */
    private LinearLayout hiddenNumbersLayout;
    private LinearLayout internationalNumbersLayout;
    private LinearLayout addManualLayout;
    private LinearLayout howToBlockLayout;
    private LinearLayout myListLayout;
    /**
     * This stays null until createHowToBlockRow runs during buildLayout; the block-type click
     * handler checks for null before using it.
     */
    private TextView blockTypeText;
    /**
     * The client config is both where the settings come from and where every change on this screen
     * is written.
     */
    private ClientConfig clientConfig;
    /**
     * Set when the activity is constructed, so it is the activity itself; the `context != null`
     * checks elsewhere therefore always take the conversion branch.
     */
    Context context = this;

    /**
     * HangUp is only the initial value; loadSettings overwrites it from the stored setting before
     * any view is built.
     */
    private Calldorado.BlockType blockType = Calldorado.BlockType.HangUp;
    /**
     * These two flags mirror the stored settings. The row click listeners read them to decide
     * which way to toggle, and the checkbox listeners keep them in step with the config.
     */
    private boolean hiddenNumbersEnabled;
    private boolean internationalNumbersEnabled;
    /**
     * Created by createSwitch during buildLayout, so they are null before the first build; the row
     * listeners check for null.
     */
    private AppCompatCheckBox hiddenNumbersCheckBox;
    private AppCompatCheckBox internationalNumbersCheckBox;
    /**
     * These hold the dialogs last opened from the add-number menu, each created fresh on every
     * selection.
     */
    Dialog prefixDialog;
    Dialog manualNumberDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.log("BlockActivity", "onCreate()");

        // This must run before loadSettings, which reads every value through clientConfig.
        clientConfig = CalldoradoApplication.get(this).getClientConfig();
        loadSettings();

        // buildLayout uses the fields loadSettings just set, such as the block-type label and the
        // initial checkbox states, so the order of these two calls matters.
        buildLayout();

        setContentView(rootLayout);
    }

    /**
     * Turns the stored block-type string into the enum and copies the two toggle flags. Any string
     * other than "HangUp" or "Mute", including null, falls to HangUp. The comparisons cannot throw
     * on null because the constant is the receiver of equals.
     */
    private void loadSettings() {
        String blockTypeType = clientConfig.getBlockType();
        if ("HangUp".equals(blockTypeType)) {
            blockType = Calldorado.BlockType.HangUp;
        } else if ("Mute".equals(blockTypeType)) {
            blockType = Calldorado.BlockType.Mute;
        } else {    //Fallback
            blockType = Calldorado.BlockType.HangUp;
        }

        // These values are read once here; later changes go to the config through the checkbox
        // listeners, which also update these fields.
        hiddenNumbersEnabled = clientConfig.isHiddenNumbersEnabled();
        internationalNumbersEnabled = clientConfig.isInternationalNumbersEnabled();

    }

    /**
     * Builds a completely new view tree on each call and reassigns all the row fields, so
     * listeners and later lookups always refer to the newest views. The order of the addView calls
     * into scrollContentLayout sets the on-screen order: each section header is followed by its
     * section.
     */
    private void buildLayout() {
        rootLayout = new LinearLayout(this);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.parseColor("#f2f3f4"));

//Header
        headerFrame = new FrameLayout(this);
        ViewUtils.applyFrameDefaults(headerFrame);

        // Weight 0 keeps the header at its wrapped height. The scroll view below, with height 0
        // and weight 1, takes all of the remaining vertical space.
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        headerFrame.setLayoutParams(headerLayoutParams);

        View headerView = createHeaderView();
        headerFrame.addView(headerView);

        rootLayout.addView(headerFrame);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        scrollContentLayout = new LinearLayout(this);
        LinearLayout.LayoutParams scrollContentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollContentLayout.setLayoutParams(scrollContentLayoutParams);
        scrollContentLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams headerLayoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Section headers are added directly to scrollContentLayout, not inside the section
        // layouts, so they sit outside the padded section backgrounds.
        LinearLayout headerLayout = createHeaderLayout(this, CallSettings.getInstance(this).blockingTitle);
        scrollContentLayout.addView(headerLayout, headerLayoutParams1);

//Section1
        LinearLayout section1Layout = createSectionLayout();

        // The listener goes on this inner row layout, which createLayoutRow gives a ripple or
        // pressed background, so a tap anywhere on the row toggles it.
        hiddenNumbersLayout = new LinearLayout(context);
        View hiddenRow = createLayoutRow(hiddenNumbersLayout, "hiddenNumbersLayout");
        section1Layout.addView(hiddenRow);

        // The row click does not write the config itself. It flips the checkbox, and the
        // checkbox's listener in createSwitch updates hiddenNumbersEnabled and the config. For
        // example, when the flag is true a tap sends the "deactivated" event, calls
        // setChecked(false), and the listener then stores false.
        hiddenNumbersLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (hiddenNumbersEnabled) {
                    StatsReceiver.broadcastStats(context, "call_blocking_hiddennumbers_deactivated", null);

                    if (hiddenNumbersCheckBox != null) {
                        hiddenNumbersCheckBox.setChecked(false);
                    }
                } else {
                    StatsReceiver.broadcastStats(context, "call_blocking_hiddennumbers_activated", null);
                    if (hiddenNumbersCheckBox != null) {
                        hiddenNumbersCheckBox.setChecked(true);
                    }
                }
            }
        });

        internationalNumbersLayout = new LinearLayout(context);
        View internationalsRow = createLayoutRow(internationalNumbersLayout, "InternationalNumbersLayout");
        section1Layout.addView(internationalsRow);

        internationalNumbersLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DebugLog.log("BlockActivity", "internationalsLayoutListeners clicked");

                if (internationalNumbersEnabled) {
                    StatsReceiver.broadcastStats(context, "call_blocking_internationalnumbers_deactivated", null);
                    if (internationalNumbersCheckBox != null) {
                        internationalNumbersCheckBox.setChecked(false);
                    }
                } else {
                    StatsReceiver.broadcastStats(context, "call_blocking_internationalnumbers_activated", null);
                    if (internationalNumbersCheckBox != null) {
                        internationalNumbersCheckBox.setChecked(true);
                    }
                }
            }
        });

        // createRowContent returns null for this tag, so the row shows only an icon and a title.
        addManualLayout = new LinearLayout(context);
        View addManualRow = createLayoutRow(addManualLayout, "blockNewNumberLayout");
        section1Layout.addView(addManualRow);

        final TextView textView = new TextView(this);
        textView.setId(ViewUtils.generateId());
        // The row's top position on screen is passed to the dialog so that the menu opens level
        // with the tapped row; location[1] is the y coordinate in screen pixels.
        addManualLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int[] location = new int[2];
                addManualLayout.getLocationOnScreen(location);
                DebugLog.log("BlockActivity", "Location on screen of add manually item x = " +
                        location[0] + ",    y = " + location[1]);

                showAddManualDialog(location[1]);
            }
        });

        scrollContentLayout.addView(section1Layout);

//Section2
        LinearLayout section2Layout = createSectionLayout();

        LinearLayout headerLayout2 = createHeaderLayout(this, CallSettings.getInstance(this).howToBlockTitle);
        scrollContentLayout.addView(headerLayout2, headerLayoutParams1);

        // This row's trailing view is the blockTypeText label made by createHowToBlockRow, which
        // shows the current mode.
        howToBlockLayout = new LinearLayout(context);
        View blockTypeRow = createLayoutRow(howToBlockLayout, "howToBlockLayout");
        section2Layout.addView(blockTypeRow);

        // The click toggles HangUp to Mute or Mute to HangUp, updates the label and saves the
        // choice. When the config does not allow the change, or the label does not exist, the tap
        // does nothing.
        howToBlockLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The config is fetched again from the application here, not taken from the
                // clientConfig field.
                if (CalldoradoApplication.get(context).getClientConfig().canChangeBlockType()) {
                    if (blockType == Calldorado.BlockType.HangUp && blockTypeText != null) {
                        StatsReceiver.broadcastStats(context, "call_blocking_blocktype_mute_selected", null);
                        blockType = Calldorado.BlockType.Mute;
                        blockTypeText.setText(getBlockTypeLabel(blockType));

                        // The new mode is saved at once; loadSettings reads it back on the next
                        // onResume.
                        saveBlockType();

                    } else if (blockType == Calldorado.BlockType.Mute && blockTypeText != null) {
                        StatsReceiver.broadcastStats(context, "call_blocking_blocktype_hangup_selected", null);
                        blockType = Calldorado.BlockType.HangUp;
                        blockTypeText.setText(getBlockTypeLabel(blockType));

                        saveBlockType();
                    }
                }
            }
        });

        scrollContentLayout.addView(section2Layout);

//Section3
        LinearLayout section3Layout = createSectionLayout();

        LinearLayout headerLayout3 = createHeaderLayout(this, CallSettings.getInstance(this).myListTitle);
        scrollContentLayout.addView(headerLayout3, headerLayoutParams1);

        // The title label in this row gets the id requestCode, and updateBlockedCount later
        // appends the blocked count to it.
        myListLayout = new LinearLayout(context);
        View myListRow = createLayoutRow(myListLayout, "myListLayout");
        section3Layout.addView(myListRow);

        myListLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When the user comes back from the list screen, onResume rebuilds the screen, so
                // the count reflects any removals made there.
                StatsReceiver.broadcastStats(context, "call_blocking_mylist_shown", null);
                Intent intent = new Intent(BlockActivity.this, BlockedNumberListActivity.class);
                startActivity(intent);
            }
        });

        scrollContentLayout.addView(section3Layout);

        // A ScrollView accepts only one direct child, so every header and section goes into
        // scrollContentLayout first.
        scrollView.addView(scrollContentLayout);
        rootLayout.addView(scrollView);
    }

    /**
     * Builds the 56dp top bar. Its back action finishes the activity and its secondary action does
     * nothing. On API 21 and above it also sets the status bar to black.
     */
    private View createHeaderView() {
        ImageView imageView = new ImageView(this);

        View headerView = new HeaderView(this, null, true, false, false, false, imageView, false, true, "a", CallSettings.getInstance(context).headerTitle, new HeaderView.IconBackListener() {
            @Override
            public void onBackClicked() {
                finish();
            }

            @Override
            public void onSecondaryClicked() {

            }
        });

        // setStatusBarColor exists from API 21. The translucent flag must be cleared and the
        // system-bar-backgrounds flag added for the color to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        headerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(56, this)));

        return headerView;
    }

    /**
     * Builds a vertical, full-width section container with 8dp of horizontal and 4dp of vertical
     * padding. Math.ceil rounds the converted pixels up; for example, 4dp at a density of 2.625 is
     * 10.5px, which becomes 11px.
     */
    private LinearLayout createSectionLayout() {
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(layoutParams);
        // The section background color comes from XMLAttributes, not a fixed value, so it follows
        // the configured styling.
        layout.setBackgroundColor(XMLAttributes.getInstance(this).getBackgroundColor());
        layout.setPadding(
                (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics())),
                (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics())),
                (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics())),
                (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()))
        );
        return layout;
    }

    /**
     * Builds a white title strip: a 1dp shadow line, the bold title with a left indent and
     * vertical margins taken from XMLAttributes, and a 4dp shadow line below.
     */
    private LinearLayout createHeaderLayout(Context context, String title) {
        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setContentDescription("Header Layout");

        // The top line fades from transparent to translucent black and the bottom line fades the
        // other way, so both shadows are darkest at the edge next to the title.
        FrameLayout topDivider = createTopDivider();
        headerLayout.addView(topDivider);

        TextView headerText = new TextView(context);
        headerText.setContentDescription("HeaderText");
        headerText.setTextSize(XMLAttributes.getInstance(context).getTitleTextSize());
        headerText.setTextColor(Color.parseColor("#000000"));
        headerText.setTypeface(null, Typeface.BOLD);
        headerText.setText(title);
        headerText.setGravity(Gravity.CENTER_VERTICAL);

        // Only the left padding is set, so the title lines up with the horizontal padding used by
        // the rows.
        headerText.setPadding((int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(this).getHorizontalPadding(), context.getResources().getDisplayMetrics())), 0, 0, 0);

        LinearLayout.LayoutParams headerTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        headerTextParams.setMargins(0,
                (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(this).getVerticalPadding(), context.getResources().getDisplayMetrics())),
                0,
                (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(this).getVerticalPadding(), context.getResources().getDisplayMetrics())));

        headerLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        headerLayout.addView(headerText, headerTextParams);

        FrameLayout bottomDivider = createBottomDivider();
        headerLayout.addView(bottomDivider);

        return headerLayout;
    }

    /**
     * A 1dp strip whose vertical gradient runs from transparent at the top to translucent black at
     * the bottom.
     */
    private FrameLayout createTopDivider() {
        FrameLayout topDivider = new FrameLayout(this);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(1, this));
        GradientDrawable dividerDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.TRANSPARENT, Color.parseColor("#40000000")});
        topDivider.setBackgroundDrawable(dividerDrawable);

        topDivider.setLayoutParams(dividerParams);
        return topDivider;
    }

    /**
     * A 4dp strip whose gradient runs from translucent black at the top to transparent, which
     * draws a soft shadow under the header.
     */
    private FrameLayout createBottomDivider() {
        FrameLayout bottomDivider = new FrameLayout(this);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(4, this));
        GradientDrawable dividerDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#40000000"), Color.TRANSPARENT});
        bottomDivider.setBackgroundDrawable(dividerDrawable);

        bottomDivider.setLayoutParams(dividerParams);
        return bottomDivider;
    }

    /**
     * Fills the caller's empty layout with an icon, a text column and an optional trailing control
     * chosen by tag, then nests it as layout → white FrameLayout → CardView and returns the card.
     * The caller keeps the inner layout to attach its click listener. An unknown tag gives an
     * empty title, icon and subtitle and no control.
     */
    private FrameLayout createLayoutRow(LinearLayout layout, String tag) {
        DebugLog.log("BlockActivity", "Adding layout: " + tag);
        String title = getLayoutTitle(tag);
        String icon = getLayoutIcon(tag);
        String subtitle = getLayoutSubtitle(tag);

        CardView cv = createCardView(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        FrameLayout cardLayout = new FrameLayout(context);
        cardLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

        // The caller's layout is changed in place; the same object is the one that receives the
        // click listener in buildLayout.
        layout.setOrientation(LinearLayout.HORIZONTAL);

        layout.setPadding(0, (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(this).getVerticalPadding(), getResources().getDisplayMetrics())), 0, (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(this).getVerticalPadding(), getResources().getDisplayMetrics())));

        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout iconLayout = createIconView(context, icon);
        layout.addView(iconLayout);

        LinearLayout textWrapper = new LinearLayout(context);
        // A width of 0 with weight 1 lets the text column take all the width left after the icon
        // and the trailing control, which pushes the control to the right edge.
        LinearLayout.LayoutParams textWrapperLayoutParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);
        textWrapper.setLayoutParams(textWrapperLayoutParams);
        textWrapper.setOrientation(LinearLayout.VERTICAL);

        TextView labelView = new TextView(context);
        // Only the "my list" label gets this id; without it, updateBlockedCount could not find the
        // label to show the count.
        if (tag.equals("myListLayout")) {
            labelView.setId(requestCode);
        }
        labelView.setText(title);
        labelView.setTextColor(Color.parseColor("#000000"));
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        labelView.setTypeface(null, Typeface.BOLD);

        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int horizontalPadding = XMLAttributes.getInstance(context).getHorizontalPadding();
        // The right margin is the configured horizontal padding converted from dp to pixels.
        int margin = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, horizontalPadding, context.getResources().getDisplayMetrics())) : 0;
        labelParams.rightMargin = margin;
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        labelParams.addRule(RelativeLayout.RIGHT_OF, iconLayout.getId());

        textWrapper.addView(labelView, labelParams);

        // getLayoutSubtitle returns "" for every tag except the two toggle rows, so only those
        // rows can get a second line, and only when their configured subtitle is not empty.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleView = new TextView(context);

            subtitleView.setText(subtitle);
            subtitleView.setTextColor(Color.parseColor("#000000"));
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, XMLAttributes.getInstance(context).getSubtitleTextSize());

            RelativeLayout.LayoutParams subtitleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            int subHorizontalPadding = XMLAttributes.getInstance(context).getHorizontalPadding();
            int subMargin = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, subHorizontalPadding, context.getResources().getDisplayMetrics())) : 0;
            subtitleParams.rightMargin = subMargin;
            subtitleParams.addRule(RelativeLayout.BELOW, labelView.getId());
            subtitleParams.addRule(RelativeLayout.RIGHT_OF, iconLayout.getId());

            textWrapper.addView(subtitleView, subtitleParams);
        }

        layout.addView(textWrapper);

        // Weight 0 with wrapped size keeps the trailing control at its natural width. The margins
        // on all four sides come from the configured horizontal and vertical padding.
        LinearLayout.LayoutParams rowContentLayoutParams = new
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0);

        rowContentLayoutParams.setMargins((int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(this).getHorizontalPadding(), this.getResources().getDisplayMetrics())),
                (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(this).getVerticalPadding(), this.getResources().getDisplayMetrics())),
                (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(this).getHorizontalPadding(), this.getResources().getDisplayMetrics())),
                (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(this).getVerticalPadding(), this.getResources().getDisplayMetrics()))
        );

        // Returns a checkbox for the two toggle rows, the mode label for the block-type row, and
        // null otherwise; a null result adds no trailing view.
        View rowContent = createRowContent(tag);
        if (rowContent != null) {
            layout.addView(rowContent, rowContentLayoutParams);
        }

        // On API 21 and above the row gets a ripple background. Older versions get a flat grey
        // drawable with a black stroke built by ViewUtils.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new UiHelper();

            boolean borderless = true;

            layout.setBackground(ViewUtils.createRippleBackground(getApplicationContext(), layout, Color.parseColor("#8A8A8A"), borderless));
        } else {
            Drawable background = ViewUtils.createBackground("#D4D4D4", ViewUtils.createStroke(Color.parseColor("#000000")));

            layout.setBackgroundDrawable(background);
        }

        cardLayout.addView(layout);
        cv.addView(cardLayout);

        return cv;
    }

    /**
     * Builds a 30dp square RelativeLayout with a round pale background, holding a font glyph drawn
     * by SvgFontView with 11dp padding. It is centered in a FrameLayout with 6dp side margins.
     * Because the method is static, every dimension uses the context passed in.
     */
    private static FrameLayout createIconView(Context context, String icon) {
        DebugLog.log("BlockActivity", "setIconLargeCenterSmall()     iconResource = " + icon);

        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        iconLayoutParams.gravity = Gravity.CENTER;
        iconLayoutParams.setMargins(ViewUtils.dpToPx(6, context), 0, ViewUtils.dpToPx(6, context), 0);

        FrameLayout iconLayout = new FrameLayout(context);
        iconLayout.setLayoutParams(iconLayoutParams);

        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        int circlePadding = ViewUtils.dpToPx(11, context);

        // The 30dp square is computed with the same ceil conversion used elsewhere; it falls back
        // to 0 only when the context is null.
        FrameLayout.LayoutParams svgParams = new FrameLayout.LayoutParams(
                context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics())) : 0,
                context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics())) : 0);

        SvgFontView svgView = new SvgFontView(context, icon);
        svgView.setTextColor(Color.parseColor("#000000"));
        svgView.setSize(25);
        svgView.setPadding(circlePadding, circlePadding, circlePadding, circlePadding);
        svgView.setGravity(Gravity.CENTER);
        ViewUtils.applyStyle(context, svgView, true);

        // The 50dp corner radius is far larger than the 30dp box, so the corners meet and the
        // background draws as a circle. Passing the same color twice makes the gradient flat.
        GradientDrawable background = createRoundedDrawable(ViewUtils.dpToPx(50, context), "#f2f3f4", "#f2f3f4");

        RelativeLayout relativeLayout = new RelativeLayout(context);
        svgParams.gravity = Gravity.CENTER;
        relativeLayout.setLayoutParams(svgParams);
        relativeLayout.setBackgroundDrawable(background);

        relativeLayout.addView(svgView);

        iconLayout.addView(relativeLayout, imgParams);

        return iconLayout;
    }

    /**
     * Makes a top-left to bottom-right gradient between two parsed colors, with every corner
     * rounded by endDp. Despite the name, callers pass a pixel value that has already been
     * converted by dpToPx.
     */
    private static GradientDrawable createRoundedDrawable(int endDp, String startColor, String endColor) {
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Color.parseColor(startColor), Color.parseColor(endColor)});
        // setCornerRadii takes eight values, an x and y radius for each of the four corners, so
        // repeating endDp gives uniform round corners.
        gradient.setCornerRadii(new float[]{endDp, endDp, endDp, endDp, endDp, endDp, endDp, endDp});
        return gradient;
    }

    /**
     * Builds a full-width card with 4dp margins above and below, plus a 2dp corner radius and
     * elevation, each converted to pixels with ceil rounding.
     */
    private CardView createCardView(Context context) {

        CardView cv = new CardView(context);

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources().getDisplayMetrics())),
                0, (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources().getDisplayMetrics())));
        cardParams.gravity = Gravity.CENTER;

        cv.setLayoutParams(cardParams);

        DebugLog.log("BlockActivity", "cardRadius px = " +
                ViewUtils.dpToPx(R.dimen.card_view_radius, context) + ",       cardElevation = " + ViewUtils.dpToPx(R.dimen.card_view_elevation, context));

        // setRadius and setCardElevation take pixel floats. For example, 2dp at density 3 gives 6.
        cv.setRadius((int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics())));
        cv.setCardElevation((int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics())));

        return cv;
    }

    /**
     * Assigns the blockTypeText field as well as returning it, so the block-type click handler can
     * update the label that is shown.
     */
    private View createHowToBlockRow() {
        blockTypeText = new TextView(context);
        blockTypeText.setText(getBlockTypeLabel(blockType));
        blockTypeText.setTextColor(Color.parseColor("#000000"));
        blockTypeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, XMLAttributes.getInstance(context).getTitleTextSize());

        return blockTypeText;
    }

    /**
     * Maps the mode to the text the label shows; any other enum value gives an empty label.
     */
    private static String getBlockTypeLabel(Calldorado.BlockType type) {
        switch (type) {
            case HangUp:
                return "Hang up";
            case Mute:
                return "Mute call";
            default:
                return "";
        }
    }

    /**
     * Creates the checkbox for a toggle row. It starts in the matching flag's state, and its
     * listener writes each change to both the field and the config. Any other tag returns null.
     */
    private View createSwitch(String tag) {
        DebugLog.log("BlockActivity", "getSwitch()   layoutName = " + tag);
        int[][] state = new int[2][];
        // In a ColorStateList a negated attribute means "state absent". The entries are matched in
        // order, so the unchecked spec comes first and the checked spec second.
        state[0] = new int[]{-android.R.attr.state_checked};
        state[1] = new int[]{android.R.attr.state_checked};

        // Both states take the accent color, so the box keeps the same tint whether it is checked
        // or not.
        int normalColor = CalldoradoApplication.get(context).getClientConfig().getAccentColor();
        int checkedColor = CalldoradoApplication.get(context).getClientConfig().getAccentColor();

        ColorStateList awesomeStateList = new ColorStateList(state, new int[]{normalColor, checkedColor});

        if ("hiddenNumbersLayout".equals(tag)) {
            hiddenNumbersCheckBox = new AppCompatCheckBox(this);
            // The initial state is set before the listener is attached, so setting it does not
            // fire the listener or write the config.
            hiddenNumbersCheckBox.setChecked(hiddenNumbersEnabled);
            CompoundButtonCompat.setButtonTintList(hiddenNumbersCheckBox, awesomeStateList);
            hiddenNumbersCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DebugLog.log("BlockActivity", "hiddenOnCheckedChange     checked = " + isChecked);
                    hiddenNumbersEnabled = isChecked;
                    clientConfig.setHiddenNumbersEnabled(isChecked);
                }
            });

            LinearLayout.LayoutParams hiddenNumbers = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
            // The left margin is the configured horizontal padding in dp, converted to pixels and
            // rounded up.
            hiddenNumbers.leftMargin = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(BlockActivity.this).getHorizontalPadding(), context.getResources().getDisplayMetrics())) : 0;
            hiddenNumbers.gravity = Gravity.CENTER_VERTICAL;
            hiddenNumbersCheckBox.setLayoutParams(hiddenNumbers);
            return hiddenNumbersCheckBox;

        } else if ("InternationalNumbersLayout".equals(tag)) {
            internationalNumbersCheckBox = new AppCompatCheckBox(this);
            internationalNumbersCheckBox.setChecked(internationalNumbersEnabled);
            CompoundButtonCompat.setButtonTintList(internationalNumbersCheckBox, awesomeStateList);
            internationalNumbersCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DebugLog.log("BlockActivity", "internationalsOnCheckedChange     checked = " + isChecked);
                    internationalNumbersEnabled = isChecked;
                    clientConfig.setInternationalNumbersEnabled(isChecked);
                }
            });

            LinearLayout.LayoutParams internationalsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
            internationalsLayoutParams.leftMargin = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(BlockActivity.this).getHorizontalPadding(), context.getResources().getDisplayMetrics())) : 0;
            internationalsLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            internationalNumbersCheckBox.setLayoutParams(internationalsLayoutParams);
            return internationalNumbersCheckBox;

        }
        return null;
    }

    /**
     * Chooses the trailing view for each row tag. The add-number row, the "my list" row and any
     * unknown tag get null, so no control is added.
     */
    private View createRowContent(String layoutType) {
        switch (layoutType) {
            case "hiddenNumbersLayout":
                return createSwitch(layoutType);
            case "InternationalNumbersLayout":
                return createSwitch(layoutType);
            case "howToBlockLayout":
                return createHowToBlockRow();
            case "blockNewNumberLayout":
                return null;
            case "myListLayout":
                return null;
            default:
                return null;
        }
    }

    /**
     * Reads the row titles from the CallSettings instance; an unknown tag gives "".
     */
    private String getLayoutTitle(String layout) {
        switch (layout) {
            case "hiddenNumbersLayout":
                return CallSettings.getInstance(this).hiddenNumbersTitle;
            case "InternationalNumbersLayout":
                return CallSettings.getInstance(this).internationalNumbersTitle;
            case "howToBlockLayout":
                return CallSettings.getInstance(this).howToBlockTitle;
            case "blockNewNumberLayout":
                return CallSettings.getInstance(this).addManualTitle;
            case "myListLayout":
                return CallSettings.getInstance(this).myListTitle;
            default:
                return "";
        }
    }

    /**
     * Returns the glyph string that createIconView passes to SvgFontView for each row; an unknown
     * tag gives "".
     */
    private static String getLayoutIcon(String layout) {
        switch (layout) {
            case "hiddenNumbersLayout":
                return "\uE938";
            case "InternationalNumbersLayout":
                return "\uE937";
            case "howToBlockLayout":
                return "\uE939";
            case "blockNewNumberLayout":
                return "\uE935";
            case "myListLayout":
                return "\uE936";
            default:
                return "";
        }
    }

    /**
     * Only the two toggle rows read a subtitle from CallSettings; every other tag returns "",
     * which createLayoutRow treats as having no subtitle.
     */
    private String getLayoutSubtitle(String layout) {
        switch (layout) {
            case "hiddenNumbersLayout":
                return CallSettings.getInstance(this).hiddenNumbersSubtitle;
            case "InternationalNumbersLayout":
                return CallSettings.getInstance(this).internationalNumbersSubtitle;
            case "blockNewNumberLayout":
                return "";
            case "myListLayout":
                return "";
            case "howToBlockLayout":
                return "";
            default:
                return "";
        }
    }

    /**
     * Opens a new BlockDbHandler on each call and uses the size of the list it returns. For
     * example, the title "My list" with 5 blocked numbers gives "My list(5)".
     */
    private String getBlockedCountText() {
        BlockDbHandler dbHandler = new BlockDbHandler(context);
        return CallSettings.getInstance(context).myListTitle +
                "(" + dbHandler.getBlockedNumbers().size() + ")";
    }

    /**
     * On first start this runs right after onCreate. When the user returns from the list, contacts
     * or call-log screens, it reloads the settings and rebuilds the whole tree so that the rows
     * and the count are current.
     */
    @Override
    protected void onResume() {
        super.onResume();

        clientConfig = CalldoradoApplication.get(this).getClientConfig();
        loadSettings();

        buildLayout();

        setContentView(rootLayout);

        // This must come after buildLayout and setContentView, because it searches the new
        // rootLayout for the label.
        updateBlockedCount();
    }

    /**
     * Replaces the "my list" label text with the title plus the current count. It is also called
     * when the prefix and manual-number dialogs close. It does nothing while rootLayout is null.
     */
    protected final void updateBlockedCount() {

        if (rootLayout != null) {
            final TextView labelView = (TextView) rootLayout.findViewById(requestCode);
            String label = getBlockedCountText();
            SpannableString spannableString = new SpannableString(label);
            // Shrinks the trailing count in parentheses
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.8f);
            // The span covers the final three characters with flag 0. For "My list(5)", that is
            // "(5)", drawn at 80% size.
            spannableString.setSpan(relativeSizeSpan, label.length() - 3, label.length(), 0);
            labelView.setText(spannableString);
        }
    }

    /**
     * Shows a four-item menu near the tapped row, using the row's screen y. The choices open the
     * contacts or call-log picker activities, or the prefix or manual-number dialog. The item
     * order must match the case indexes in the click handler.
     */
    private void showAddManualDialog(int y) {

        String[] items = new String[4];
        items[0] = "From contacts";
        items[1] = "From call log";
        items[2] = "Block prefix";
        items[3] = "Enter number";


        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.SettingsNoteDialogTheme);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;

                // which is the index of the tapped item, 0 to 3, matching the items array above.
                switch (which) {
                    case 0:
                        StatsReceiver.broadcastStats(context, "call_blocking_addmanual_contacts", null);
                        DebugLog.log("BlockActivity", "User selected to add number from contacts");
                        intent = new Intent(BlockActivity.this, BlockFromContactsActivity.class);
                        startActivity(intent);

                        break;

                    case 1:
                        StatsReceiver.broadcastStats(context, "call_blocking_addmanual_calllog", null);
                        intent = new Intent(BlockActivity.this, BlockFromCallLogActivity.class);
                        startActivity(intent);
                        DebugLog.log("BlockActivity", "User selected to add number from call log");

                        break;

                    case 2:
                        StatsReceiver.broadcastStats(context, "call_blocking_addmanual_prefix", null);
                        DebugLog.log("BlockActivity", "User selected to block prefix");
                        // The dismiss listener refreshes the count, so a newly blocked prefix
                        // shows up without leaving this screen.
                        prefixDialog = new BlockPrefixDialog(BlockActivity.this);
                        prefixDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                updateBlockedCount();
                            }
                        });
                        // isFinishing stops a dialog from being shown on a closing activity, where
                        // showing a window can fail with a bad-token error.
                        if (prefixDialog != null && !isFinishing()) {
                            // Touches outside are ignored, so only the dialog's own controls can
                            // close it.
                            prefixDialog.setCanceledOnTouchOutside(false);
                            prefixDialog.show();
                        }

                        break;

                    case 3:
                        StatsReceiver.broadcastStats(context, "call_blocking_addmanual_manual", null);
                        DebugLog.log("BlockActivity", "User selected to manually enter number");
                        // This works like the prefix case: closing the dialog refreshes the
                        // blocked count on the list row.
                        manualNumberDialog = new ManualNumberDialog(BlockActivity.this);
                        manualNumberDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                updateBlockedCount();
                            }
                        });
                        if (manualNumberDialog != null && !isFinishing()) {
                            manualNumberDialog.setCanceledOnTouchOutside(false);
                            manualNumberDialog.show();
                        }

                        break;

                    default:
                        break;
                }

            }
        });


        AlertDialog alertDialog = builder.create();
        // getListView is available after create because the builder was given items.
        ListView listView = alertDialog.getListView();
        listView.setDivider(new ColorDrawable(Color.parseColor("#C4C4C4"))); // set color
        listView.setDividerHeight(1); // set height

        // The title feature is removed before show(), while the dialog's window content has not
        // yet been set up.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Any failure while positioning is only logged, and the dialog still opens at its default
        // position.
        try {
            Window window = alertDialog.getWindow();

            if (window != null) {
                WindowManager.LayoutParams wmlp = window.getAttributes();

                // START|TOP gravity makes wmlp.x and wmlp.y offsets from the top-left corner, so y
                // lines the dialog's top up with the row's top on screen.
                wmlp.gravity = Gravity.START | Gravity.TOP;
                int x = 400;   //x position

                wmlp.x = x;
                wmlp.y = y;
            }
        } catch (Exception e) {
            DebugLog.log("BlockActivity", "Failed to customize manual block dialog behaviour1");
        }
        alertDialog.show();

        // The width is set after show(). For example, 220dp at density 2 is 440px, and the height
        // wraps the four items. A failure is logged and the dialog keeps its default size.
        try {
            int width = 220;
            alertDialog.getWindow().setLayout(context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, context.getResources().getDisplayMetrics())) : 0, WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            DebugLog.log("BlockActivity", "Failed to customize manual block dialog behaviour2");
        }
    }

    /**
     * Stores "Mute" only when blockType is Mute; every other value stores "HangUp". These are the
     * two strings loadSettings reads back.
     */
    private void saveBlockType() {
        if (blockType != Calldorado.BlockType.HangUp && blockType == Calldorado.BlockType.Mute) {
            clientConfig.setBlockType("Mute");
        } else {
            clientConfig.setBlockType("HangUp");
        }
    }
}
