/*
 * Builds a RelativeLayout for the minimized caller panel: a circular caller image above a vertical
 * column of quick-action buttons (SMS, mute and a slot for custom views), with an optional logo
 * pinned to the right. The constructor stores the caller data and builds the whole view tree once
 * through init and setViews, and setImage runs during that build to pick a spam icon, a business
 * icon or the contact's photo. Callers then drive the panel through the public setters:
 * setWicContactView folds or unfolds it and calls setLogoIvDimens, setCallerImageAndInitial
 * replaces the image with initials or a placeholder, and the visibility setters show or hide the
 * buttons. Button taps go straight to the QuickActionListener passed to the constructor.
 */
package com.calldorado.android.ui.wic;

import static android.util.TypedValue.COMPLEX_UNIT_DIP;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;

import app.callerid.CallSettings;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.contact.Contact;
import com.calldorado.android.contact.ContactApi;
import com.calldorado.android.ui.DisplayUtils;
import com.calldorado.android.ui.QuickActionView;
import com.calldorado.android.ui.views.CircleImageView;
import com.calldorado.android.ui.views.CircleRelativeViewgroup;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.data.Search;
import com.calldorado.util.ViewUtils;
import com.calldorado.util.PermissionUtils;
import com.squareup.picasso.Picasso;

/**
 * Every child view is created in the constructor, so the public setters assume setViews has
 * already run and the fields it fills are non-null.
 */
public class WICContactViewMinimizedA extends RelativeLayout {
    private static final String TAG = "WICContactViewMinimizedA";
    /**
     * Kept as a field so that setImage can re-insert circleImageView with the same 42dp square
     * size and centered gravity it had at first.
     */
    private LinearLayout.LayoutParams imageLp;
    private CircleImageView circleImageView;
    private TextView nameTv;
    private TextView dancingTv;
    private TextView numberTv;
    private TextView countryTv;
    private LinearLayout dancingTvLl;
    private String name;
    private String number;
    private Context context;
    private SvgFontView muteButton;
    private boolean isSpam;
    private boolean isBusiness;
    /**
     * Assigned only in the business branch of setImage; it stays null otherwise.
     */
    private CircleRelativeViewgroup circleRelativeView = null;
    private String country;
    private QuickActionView.QuickActionListener quickActionListener;
    private LinearLayout quickActionView;
    private SvgFontView wicSMSButton;
    private LinearLayout customViewLl;
    private LinearLayout logoLayout;
    /**
     * Read once in the constructor; it supplies the accent and background colors used for the
     * buttons, the initials and the business image.
     */
    private ClientConfig clientConfig;
    /**
     * Theme attributes for the logo, text colors, spam color and image background; some methods
     * read them through this field and others through XMLAttributes.getInstance.
     */
    private final XMLAttributes xmlAttributes;
    private LinearLayout outerLl;

    private LinearLayout innerTvLl;

    /**
     * All fields must be set before init, because setViews reads number, isSpam, isBusiness,
     * clientConfig and quickActionListener while it builds the views.
     */
    public WICContactViewMinimizedA(Context context, String name, String number, String country,
                                    boolean isSpam, boolean isBusiness, QuickActionView.QuickActionListener quickActionListener) {
        super(context);
        this.context = context;
        // Above API 10 every "..." in the name is removed, so "John Sm..." is stored as "John Sm";
        // at API 10 or below the name is kept as given.
        if (Build.VERSION.SDK_INT > 10) {
            this.name = name != null ? name.replace("...", "") : null;
        } else {
            this.name = name;

        }
        // The test uses the parameter, not the cleaned field, so a name that is null or empty as
        // passed falls back to the default name from CallSettings.
        if (name == null || name.isEmpty()) {
            this.name = CallSettings.getInstance(context).defaultName;
        }
        this.number = number;
        this.country = country;
        this.isSpam = isSpam;
        this.isBusiness = isBusiness;
        this.quickActionListener = quickActionListener;
        xmlAttributes = XMLAttributes.getInstance(context);
        clientConfig = CalldoradoApplication.getInstance(context).getClientConfig();
        init();
    }


    private void init() {

        // Width MATCH_PARENT (-1) and height WRAP_CONTENT (-2); setting these here means
        // getLayoutParams is non-null when setWicContactView later changes the height.
        setLayoutParams(new ViewGroup.LayoutParams(-1, -2));

        setViews();
    }

    /**
     * Builds the tree outerLl (vertical) holding circleImageView and then innerTvLl, which holds
     * quickActionView with the SMS button, the mute button and customViewLl in that order; outerLl
     * is finally added to this layout.
     */
    private void setViews() {

        outerLl = new LinearLayout(context);
        outerLl.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams outerLp = new RelativeLayout.LayoutParams(-1, -2);
        outerLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        outerLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        outerLl.setGravity(Gravity.CENTER_HORIZONTAL);

        // 42dp converted to pixels sets the size of the square that holds the circle image.
        int width = ViewUtils.dpToPx(42, context);

        imageLp = new LinearLayout.LayoutParams(width, width);
        imageLp.gravity = Gravity.CENTER_HORIZONTAL;

        circleImageView = new CircleImageView(context);

        innerTvLl = new LinearLayout(context);
        innerTvLl.setOrientation(LinearLayout.VERTICAL);
        int tenPadding = ViewUtils.dpToPx(10, context);
        innerTvLl.setPadding(0, ViewUtils.dpToPx(10, context), 0, 0);

        circleImageView.setBorderColor(Color.WHITE);

        // One dp in pixels, rounded up: at a density of 2.625 this gives ceil(2.625) = 3 px; with
        // no context the width is 0.
        int rint = context != null ? (int) Math.ceil(TypedValue
                .applyDimension(COMPLEX_UNIT_DIP, 1F,
                        context.getResources().getDisplayMetrics())) : 0;

        circleImageView.setBorderWidth(rint);

        // The image is chosen after the view is added to outerLl, using the number passed to the
        // constructor.
        outerLl.addView(circleImageView, imageLp);
        setImage(isSpam, isBusiness, number);

        LinearLayout.LayoutParams innerLp = new LinearLayout.LayoutParams(-1, -2);
        innerLp.gravity = Gravity.CENTER_HORIZONTAL;
        LinearLayout.LayoutParams centerWic = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams wrapwrap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dancingTvLl = new LinearLayout(context);
        dancingTv = new TextView(context);
        nameTv = new TextView(context);

        numberTv = new TextView(context);

        countryTv = new TextView(context);

        // Four dp in pixels, used as the top margin of the action column and as the padding of
        // each button and of the custom view slot.
        int padding = ViewUtils.dpToPx(4, context);

        LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actionLp.topMargin = padding;

        quickActionView = new LinearLayout(context);
        quickActionView.setGravity(Gravity.CENTER_HORIZONTAL);
        quickActionView.setOrientation(LinearLayout.VERTICAL);
        // With a weight sum of 3 and getActionLp giving each button a weight of 1, up to three
        // weighted children share the column.
        quickActionView.setWeightSum(3);
        quickActionView.setLayoutParams(actionLp);

        // Starts hidden; setWicMuteButtonVisibility shows it, and a tap calls
        // quickActionListener.onMute.
        muteButton = new SvgFontView(context, "\ue902");
        muteButton.setVisibility(GONE);
        muteButton.setSize(30);
        muteButton.setPadding(padding, padding, padding, padding);
        ViewUtils.setClickFeedback(context, muteButton, true);
        muteButton.setColor(clientConfig.getWicAccentColor());
        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                quickActionListener.onMute();
            }
        });

        // Starts hidden; setWicSMSVisibility shows it, and a tap calls quickActionListener.onSms.
        wicSMSButton = new SvgFontView(context, "\ue906");
        wicSMSButton.setVisibility(GONE);
        wicSMSButton.setSize(30);
        wicSMSButton.setPadding(padding, padding, padding, padding);
        ViewUtils.setClickFeedback(context, wicSMSButton, true);
        wicSMSButton.setColor(clientConfig.getWicAccentColor());
        wicSMSButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                quickActionListener.onSms();
            }
        });

        LinearLayout.LayoutParams customViewLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Holds views added later through addCustomView; it is the last child of the action
        // column.
        customViewLl = new LinearLayout(context);
        customViewLl.setPadding(padding, padding, padding, padding);
        customViewLl.setGravity(Gravity.CENTER_HORIZONTAL);
        customViewLl.setLayoutParams(customViewLp);

        // The SMS button joins the layout only when the app's manifest declares SEND_SMS;
        // otherwise it stays detached and setWicSMSVisibility has no effect on the screen.
        if (ViewUtils.hasManifestPermission(context, Manifest.permission.SEND_SMS)) {
            quickActionView.addView(wicSMSButton, getActionLp());
        }
        quickActionView.addView(muteButton, getActionLp());
        quickActionView.addView(customViewLl);

        innerTvLl.addView(quickActionView);

        outerLl.addView(innerTvLl, innerLp);
        addView(outerLl, outerLp);
    }

    /**
     * A light theme gives the four text views and both buttons the highlight text color, any other
     * theme gives them the default text color; either way this overrides the accent color set on
     * the buttons in setViews.
     */
    public void setTextColors(boolean blueIsSet, boolean isLightTheme) {

        if (isLightTheme) {
            nameTv.setTextColor(XMLAttributes.getInstance(context).getHighlightTextColor());
            dancingTv.setTextColor(XMLAttributes.getInstance(context).getHighlightTextColor());
            numberTv.setTextColor(XMLAttributes.getInstance(context).getHighlightTextColor());
            countryTv.setTextColor(XMLAttributes.getInstance(context).getHighlightTextColor());
            muteButton.setColor(XMLAttributes.getInstance(context).getHighlightTextColor());
            wicSMSButton.setColor(XMLAttributes.getInstance(context).getHighlightTextColor());
        } else {
            nameTv.setTextColor(XMLAttributes.getInstance(context).getDefaultTextColor());
            dancingTv.setTextColor(XMLAttributes.getInstance(context).getDefaultTextColor());
            numberTv.setTextColor(XMLAttributes.getInstance(context).getDefaultTextColor());
            countryTv.setTextColor(XMLAttributes.getInstance(context).getDefaultTextColor());
            muteButton.setColor(XMLAttributes.getInstance(context).getDefaultTextColor());
            wicSMSButton.setColor(XMLAttributes.getInstance(context).getDefaultTextColor());
        }

    }

    /**
     * Makes the name a single line ending in an ellipsis, 16dp bold condensed, left aligned and
     * full width.
     */
    public void updateViews() {
        LinearLayout.LayoutParams wrapContent = new LinearLayout.LayoutParams(-1, -2);

        nameTv.setMaxLines(1);

        nameTv.setEllipsize(TextUtils.TruncateAt.END);

        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        nameTv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));

        nameTv.setGravity(Gravity.LEFT);
        nameTv.setLayoutParams(wrapContent);
        nameTv.invalidate();
    }

    /**
     * Chooses one of three images: a spam icon when isSpam, a business icon when isBusiness and no
     * matching contact exists, and otherwise the contact's photo, or a hidden image when there is
     * no photo.
     */
    public void setImage(boolean isSpam, boolean isBusiness, String phone) {
        Bitmap bmp = null;
        Uri contactUri = null;
        Contact contact;
        // A contact lookup happens only with READ_CONTACTS granted and a non-empty number;
        // otherwise contactUri stays null, which sends a business caller to the business icon.
        if (PermissionUtils.hasPermission(context, Manifest.permission.READ_CONTACTS) && phone != null && !phone.isEmpty()) {
            contact = ContactApi.getApi().getContactByPhone(context, phone);
            if (contact != null) {
                // The contact's id is appended to the Contacts content URI, which is later used
                // both to open the photo stream and as the Picasso source.
                contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        contact.getId());
            } else {
                contactUri = null;
            }
        }
        if (contactUri != null) {
            DebugLog.d(TAG, "contactUri=" + contactUri.toString());
        }
        DebugLog.d(TAG, "Image isSpam:" + isSpam + ", isBusiness:" + isBusiness);

        circleImageView.setVisibility(View.VISIBLE);

        if (isSpam) {

            SvgFontView view = new SvgFontView(context, "\ue905");
            view.setColor(Color.WHITE);
            view.setSize(40);
            // Ten dp in pixels, rounded up; the bottom gets twice that padding so the icon sits
            // higher inside the circle.
            int tenPadding = (int) (context != null ? Math.ceil(TypedValue.applyDimension(
                    COMPLEX_UNIT_DIP,
                    10F,
                    context.getResources()
                            .getDisplayMetrics())) : 0);
            view.setPadding(tenPadding, tenPadding, tenPadding, tenPadding + tenPadding);
            circleImageView.setImageBitmap(ViewUtils.viewToBitmap((View) view));
            // Spam keeps the white border but fills the circle with the theme's spam color and
            // recolors both buttons to the highlight text color.
            circleImageView.setFillColor(
                    XMLAttributes.getInstance(context)
                            .getSpamColor());

            circleImageView.setBorderWidth(ViewUtils.dpToPx(1, context));

            muteButton.setColor(
                    XMLAttributes.getInstance(context)
                            .getHighlightTextColor());
            wicSMSButton.setColor(
                    XMLAttributes.getInstance(context)
                            .getHighlightTextColor());
        } else if (isBusiness && contactUri == null) {// isBusiness
            DebugLog.d(TAG, "Image isBusiness && contact==null");
            DebugLog.d(TAG, "getWic_bg_color=" + clientConfig.getWicBgColor());

            circleRelativeView = new CircleRelativeViewgroup(context);
            circleRelativeView.setmDrawableRadius(
                    context != null ? (int) Math.ceil(TypedValue
                            .applyDimension(COMPLEX_UNIT_DIP, 33F,
                                    context.getResources().getDisplayMetrics())) : 0);

            int imageBgColor =
                    XMLAttributes.getInstance(context).getWicImageBgColor();
            // A zero image background color from the theme falls back to the client's WIC
            // background color.
            if (imageBgColor == 0) {
                imageBgColor = clientConfig.getWicBgColor();
            }
            circleRelativeView.setFillColor(imageBgColor);

            DebugLog.d(TAG, "WIC image bg color = " +
                    XMLAttributes.getInstance(context).getWicImageBgColor());
            circleImageView.setRadiusDivisor(2f);
            circleImageView.setBorderColor(Color.WHITE);
            circleImageView.setBorderWidth(ViewUtils.dpToPx(1, context));
            ViewUtils.setCircleBackground(circleImageView,
                    Color.BLACK, ViewUtils.dpToPx(33, context));
            circleImageView.setImageBitmap(ViewUtils.viewToBitmap((View) getBusinessIcon()));
            // A fill color of 0 leaves the circle transparent, so the black circular background
            // set just above shows behind the icon.
            circleImageView.setFillColor(0);

            // Removing the view and adding it back at its old index re-applies imageLp while
            // keeping it before innerTvLl.
            int index = outerLl.indexOfChild(circleImageView);
            outerLl.removeView(circleImageView);
            outerLl.addView(circleImageView, index, imageLp);
        } else {
            DebugLog.d(TAG, "contactUri!=null");
            if (contactUri != null) {
                InputStream input;
                try {
                    // The photo is decoded only to learn whether one exists; a SQLiteException
                    // here leaves bmp null, so the image is hidden.
                    input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
                    bmp = BitmapFactory.decodeStream(input);
                } catch (SQLiteException e) {
                }
            }
            if (bmp != null) { // Contact has a photo
                DebugLog.d(TAG, "Image bmp!=null, we have a contact image");
                // Picasso loads the photo again from the contact URI, resized to the display's
                // contact image size, straight into circleImageView.
                Picasso.with(context).load(
                        contactUri
                ).resize(DisplayUtils.getContactImageSize(context),
                        DisplayUtils.getContactImageSize(context)).into(circleImageView);
                circleImageView.setBorderWidth(0);
                circleImageView.setFillColor(
                        XMLAttributes.getInstance(context)
                                .getWicImageBgColor());
            } else {
                // With no photo the circle is hidden; setCallerImageAndInitial can show it again
                // with initials.
                DebugLog.d(TAG, "Image not existent on contact, using initals");
                circleImageView.setVisibility(View.GONE);
            }

        }
    }

    public void setName(String name) {
        if (nameTv != null) {
            if (Build.VERSION.SDK_INT > 10) {
                // On API levels above 10, every "..." is removed, and a null or empty name falls
                // back to the default name.
                if (name == null || name.isEmpty()) {
                    nameTv.setText(CallSettings.getInstance(context).defaultName);
                } else {
                    nameTv.setText(name.replace("...", ""));
                }

            } else {
                if (name == null || name.isEmpty()) {
                    nameTv.setText(CallSettings.getInstance(context).defaultName);
                } else {
                    nameTv.setText(name);
                }
            }
        }
    }

    /**
     * With a Search the number is formatted through ViewUtils.formatPhoneNumber before display;
     * without one it is shown as passed, null included.
     */
    public void setPhone(String number, Search search) {
        if (numberTv != null) {
            if (search != null) {
                number = ViewUtils.formatPhoneNumber(context, number, search);
                numberTv.setText(number);
            } else {
                numberTv.setText(number);
            }
        }
    }

    /**
     * The text is always set, but the view is only made visible for an address that is not null,
     * not empty and not the literal string "null" in any case; this method never hides it.
     */
    public void setAddress(String address) {
        if (countryTv != null) {
            countryTv.setText(address);

            countryTv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            if (address != null && !(address.isEmpty()) && !(address.equalsIgnoreCase("null"))) {
                countryTv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the logo on the right edge when the theme enables one, then sets the padding for
     * the unfolded or folded state.
     */
    public void setLogoIvDimens(boolean unfolded) {

        DebugLog.d(TAG, "xmlAttributes.isUseLogo() " + xmlAttributes.isUseLogo());
        if (xmlAttributes.isUseLogo()) {

            Bitmap logoScaledBmp = null;
            BitmapFactory.Options optionsLogo = new BitmapFactory.Options();
            optionsLogo.inPurgeable = true; //Tell to gc that whether it needs free memory, the Bitmap can be cleared
            try {
                // The logo bytes are decoded and scaled to 50 by 50 pixels; if decoding yields
                // null, createScaledBitmap throws, the catch prints the trace and logoScaledBmp
                // stays null, so no logo is added.
                Bitmap logoDecodeBmp =
                        BitmapFactory.decodeByteArray(
                                xmlAttributes.getLogo(),
                                0,
                                xmlAttributes.getLogo().length);
                if (logoDecodeBmp == null) {
                    DebugLog.d(TAG,
                            "xmlAttributes.getLogo() logoDecodeBmp is null!");
                }
                logoScaledBmp = Bitmap.createScaledBitmap(logoDecodeBmp, 50, 50, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (logoScaledBmp != null) {
                DebugLog.d(TAG, "logoScaledBmp not null");
                ImageView logoImageView = new ImageView(context);
                logoImageView.setImageBitmap(logoScaledBmp);
                logoImageView.setScaleType(
                        ImageView.ScaleType.CENTER_CROP);
                // The previous logo is removed first, so fold and unfold keep one logo, at the right.
                if (logoLayout != null) {
                    removeView(logoLayout);
                }
                logoLayout = new LinearLayout(context);
                logoLayout.addView(logoImageView);
                RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                logoParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
                addView(logoLayout, logoParams);

            } else {
                DebugLog.d(TAG, "logoScaledBmp is null");
            }
        }
        DebugLog.d(TAG, "isWicUnfolded=" + unfolded);
        // Unfolded uses 0dp sides and 4dp top and bottom; folded uses 12dp left and top, 6dp right
        // and bottom.
        if (unfolded) {
            setPadding(ViewUtils.dpToPx(0, context),
                    ViewUtils.dpToPx(4, context),
                    ViewUtils.dpToPx(0, context),
                    ViewUtils.dpToPx(4, context));
        } else {
            setPadding(ViewUtils.dpToPx(12, context),
                    ViewUtils.dpToPx(12, context),
                    ViewUtils.dpToPx(6, context),
                    ViewUtils.dpToPx(6, context));
        }
    }

    /**
     * Builds the business glyph as a white circle of size 42; setImage turns it into a bitmap for
     * the circle image.
     */
    private SvgFontView getBusinessIcon() {

        SvgFontView view =
                new SvgFontView(context,
                        "\ue923");
        view.setDrawAsCircle(true);
        view.setSize(42);
        view.setColor(Color.WHITE);
        return view;
    }

    /**
     * Bottom-right placement with -9dp right and bottom margins, so a view using it extends about
     * 9dp past that corner; at density 2 the margin is ceil(-18) = -18 px.
     */
    private ViewGroup.LayoutParams getBusinessLayoutParams() {

        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        int margin = context != null ? (int) Math.ceil(TypedValue
                .applyDimension(COMPLEX_UNIT_DIP, -9F,
                        context.getResources().getDisplayMetrics())) : 0;

        lp.setMargins(0, 0, margin, margin);
        return lp;
    }

    /**
     * Unfolding shows the number, the country when it has text, and the image, with a 16dp bold
     * name; folding hides all three and shrinks the name to 12dp. Both states keep the height at
     * WRAP_CONTENT and call setLogoIvDimens.
     */
    public void setWicContactView(boolean isVisible) {
        DebugLog.d(TAG, "setWicContactView()    open = " + isVisible);

        if (isVisible) {
            ViewGroup.LayoutParams params = getLayoutParams();
            // getLayoutParams is non-null here because init set them in the constructor.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(params);

            nameTv.setMaxLines(1);
            nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            nameTv.setTypeface(Typeface
                    .create("sans-serif-condensed", Typeface.BOLD));
            numberTv.setVisibility(VISIBLE);
            if (!countryTv.getText().toString()
                    .isEmpty()) {
                countryTv.setVisibility(VISIBLE);
            }
            this.circleImageView.setVisibility(VISIBLE);

            setLogoIvDimens(true);

            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(-1, -2);
            dancingTvLl.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(params);

            nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            numberTv.setVisibility(GONE);
            countryTv.setVisibility(GONE);
            this.circleImageView.setVisibility(GONE);
            setLogoIvDimens(false);

            LinearLayout.LayoutParams layoutParams
                    = new LinearLayout.LayoutParams(-2, -2);
            dancingTvLl.setLayoutParams(layoutParams);

        }
    }

    // Shows initials for a known name, otherwise a placeholder icon
    public void setCallerImageAndInitial(String name) {

        circleImageView.setVisibility(View.VISIBLE);

        int rint = context != null ? (int) Math.ceil(TypedValue
                .applyDimension(COMPLEX_UNIT_DIP, 1F,
                        context.getResources().getDisplayMetrics())) : 0;

        circleImageView.setBorderWidth(rint);

        // A name that is empty, only whitespace, or equal (ignoring case) to the unknown, withheld
        // or private name from CallSettings gets the grey placeholder glyph on a white circle.
        if (TextUtils.isEmpty(name) || TextUtils.getTrimmedLength(name) == 0
                || name.equalsIgnoreCase(CallSettings.getInstance(context).unknownName)
                || name.equalsIgnoreCase(CallSettings.getInstance(context).withheldName)
                || name.equalsIgnoreCase(CallSettings.getInstance(context).privateName)) {
            DebugLog.d(TAG, "Display unknown placeholder image");
            SvgFontView view =
                    new SvgFontView(context,
                            "\ue911");
            view.setColor(Color.parseColor(
                    "#A4A4A4"));
            view.setSize(80);
            int pixels = context != null ? (int) Math.ceil(TypedValue
                    .applyDimension(COMPLEX_UNIT_DIP, 20F,
                            context.getResources()
                                    .getDisplayMetrics())) : 0;
            view.setPadding(pixels, pixels, pixels, pixels);

            ViewUtils.setCircleBackground(circleImageView,

                    Color.WHITE, ViewUtils.dpToPx(33, context));

            // Any failure while converting the glyph to a bitmap is ignored, which leaves the
            // previous image in place.
            try {
                circleImageView.setImageBitmap(ViewUtils.viewToBitmap((View) view));
            } catch (Exception e) {
            }
        } else if (!TextUtils.isEmpty(name)) {
            DebugLog.d(TAG, "Name NOT empty");
            // The initials use the first and last space-separated words: "Anna Maria Berg" gives
            // "Anna" and ".Berg", so the text is "A" plus ".B", that is "A.B"; a single word
            // "Anna" gives just "A".
            String nameDelims[] = name.split(" ");

            String firstNamePart = "";
            String lastNamePart = "";
            for (int i = 0;
                 i < nameDelims.length; i++) {
                if (nameDelims.length == 1) {
                    firstNamePart = nameDelims[0];
                    lastNamePart = "";
                } else {
                    firstNamePart = nameDelims[0];
                    lastNamePart = "." + nameDelims[(nameDelims.length - 1)];
                }
            }

            DebugLog.d(TAG, "Firstname: " + firstNamePart);
            DebugLog.d(TAG, "Lastname: " + lastNamePart);
            StringBuilder initial = new StringBuilder();
            if (!TextUtils.isEmpty(firstNamePart)) {
                initial.append(firstNamePart.substring(0, 1));
            }
            if (!TextUtils.isEmpty(lastNamePart)) {
                // lastNamePart always starts with the added dot and a non-empty last word, so it
                // has at least two characters and substring(0, 2) cannot go out of range.
                initial.append(lastNamePart.substring(0, 2));
            }

            InitialsDrawable.Config initialsDrawable = new InitialsDrawable.Builder().beginConfig()
                    .width(ViewUtils.dpToPx(42, context))
                    .height(ViewUtils.dpToPx(42, context))
                    .textColor(clientConfig.getWicAccentColor())
                    .fontSize(ViewUtils.dpToPx(18, context))
                    .bold()
                    .endConfig();
            String initialString = initial.toString();
            int bgColor = clientConfig.getWicBgColor();

            // The initials are drawn on a rounded rectangle in the client background color with a
            // 33dp corner radius; at density 2 that is 66 px, which together with the 42dp size
            // makes it a circle.
            InitialsDrawable initialsDrawable1 = initialsDrawable.buildRoundRect(initialString,
                    bgColor,
                    context != null ? (int) Math.ceil(TypedValue
                            .applyDimension(COMPLEX_UNIT_DIP, 33F,
                                    context.getResources()
                                            .getDisplayMetrics())) : 0);

            this.circleImageView.setImageDrawable(initialsDrawable1);
            this.circleImageView.setFillColor(clientConfig.getWicBgColor());
        }

        // When the client config asks for an icon image, this runs after either branch and
        // replaces whatever image was just set with the white glyph.
        if (clientConfig.isUseIconImage()) {
            SvgFontView svgFontView = new SvgFontView(context, "\ue923");
            svgFontView.setSize(60);
            svgFontView.setColor(Color.WHITE);
            int passing = context != null ? (int) Math.ceil(TypedValue
                    .applyDimension(COMPLEX_UNIT_DIP, 4F,
                            context.getResources()
                                    .getDisplayMetrics())) : 0;
            svgFontView.setPadding(passing, passing, passing, passing);

            circleImageView.setImageBitmap(ViewUtils.viewToBitmap((View) svgFontView));
        }
    }

    /**
     * Only hides dancingTv; nothing in this class shows it again.
     */
    public void stopDance() {
        dancingTv.setVisibility(GONE);
    }

    /**
     * Whether or not the circle holds an image, the name, number and country views get
     * wrap-content params and left gravity; the two branches differ only in their log line.
     */
    public void centerWicText() {
        if (nameTv != null) {
            if (circleImageView.hasImage()) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                nameTv.setLayoutParams(lp);
                numberTv.setLayoutParams(lp);
                countryTv.setLayoutParams(lp);

                nameTv.setGravity(Gravity.LEFT);
                numberTv.setGravity(Gravity.LEFT);
                countryTv.setGravity(Gravity.LEFT);
                DebugLog.d(TAG, "centerWicText WRAP_CONTENT");
            } else {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                nameTv.setLayoutParams(lp);
                numberTv.setLayoutParams(lp);
                countryTv.setLayoutParams(lp);

                nameTv.setGravity(Gravity.LEFT);
                numberTv.setGravity(Gravity.LEFT);
                countryTv.setGravity(Gravity.LEFT);

                DebugLog.d(TAG, "centerWicText MATCH_PARENT");
            }
            invalidate();
        }
    }

    public LinearLayout getOuterLl() {
        return outerLl;
    }

    /**
     * Each custom view is forced to a 30dp square and appended to customViewLl after any earlier
     * ones; removeCustomView clears them all.
     */
    public void addCustomView(View view) {

        view.setLayoutParams(new LinearLayout.LayoutParams(
                ViewUtils.dpToPx(30, context), ViewUtils.dpToPx(30, context)
        ));

        customViewLl.addView(view);
    }

    public void removeCustomView() {

        customViewLl.removeAllViews();
    }

    /**
     * Below API 23 the SMS button stays hidden even when visible is true.
     */
    public void setWicSMSVisibility(boolean visible) {

        if (!visible || Build.VERSION.SDK_INT < 23) {
            wicSMSButton.setVisibility(GONE);

        } else {
            wicSMSButton.setVisibility(VISIBLE);

        }
    }

    public void setWicMuteButtonVisibility(boolean visibility) {
        if (visibility) {
            muteButton.setVisibility(VISIBLE);
        } else {
            muteButton.setVisibility(GONE);
        }
    }

    /**
     * Adds the app icon at 25dp square: centered with a 30dp top margin, or at the right edge with
     * a 25dp top margin. Each call creates a new ImageView and adds it.
     */
    public void addAppIconCentered(boolean isCentered) {
        ImageView appLogo = new ImageView(context);
        appLogo.setImageBitmap(ViewUtils.getAppIcon(context, 50));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewUtils.dpToPx(25, context),
                ViewUtils.dpToPx(25, context)
        );
        if (isCentered) {
            params.setMargins(0, ViewUtils.dpToPx(30, context), 0, 0);
            params.addRule(CENTER_HORIZONTAL, TRUE);
        } else {
            params.setMargins(0, ViewUtils.dpToPx(25, context), 0, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, TRUE);
        }
        removeView(appLogo);
        addView(appLogo, params);
    }

    /**
     * Returns a new wrap-content params object with weight 1 on each call, so every button gets
     * its own instance to share the column's weight sum of 3.
     */
    public LinearLayout.LayoutParams getActionLp() {
        LinearLayout.LayoutParams actionLp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        actionLp.weight = 1;
        return actionLp;
    }
}
