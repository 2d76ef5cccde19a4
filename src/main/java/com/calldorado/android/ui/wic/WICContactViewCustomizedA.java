/*
 * Builds and updates, entirely in code, a call-info panel with two parts: the caller's name,
 * number and country in a rounded box on the left, and a round caller image with quick-action
 * buttons in a 50dp column on the right. The constructor stores the caller data and calls init,
 * which builds the child views through setViews; the public methods then change those same views
 * in place. setImage and setCallerImageAndInitial choose what the round image shows.
 * setWicContactView switches between an unfolded and a folded form, and calls setLogoIvDimens for
 * the logo and padding. The isSpam field is shared state: setTextColors updates it, and
 * setBackgrounds reads it to choose the spam or the normal background color, while the mute and
 * SMS buttons pass taps to the QuickActionListener given at construction.
 */
package com.calldorado.android.ui.wic;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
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
import com.calldorado.util.PermissionUtils;
import com.calldorado.util.ViewUtils;
import com.squareup.picasso.Picasso;

public class WICContactViewCustomizedA extends RelativeLayout {
    private static final String TAG = WICContactViewCustomizedA.class.getSimpleName();
    private ClientConfig clientConfig;
    private Context context;
    private LinearLayout arrowContainer, leftContainer;
    private TextView nameTv, numberTv, countryTv, dancingTv;
    private LinearLayout customViewDisplay;
    private SvgFontView muteButton, wicSMSButton;
    private LinearLayout outerLl;

    private LinearLayout customViewIcon;
    private CircleImageView civ;
    private LinearLayout logoLayout, dancingTvLl, innerTvLl;
    private SvgFontView arrow;
    /**
     * Set only by the business branch of setImage, which builds it and colors it with a 33dp
     * radius; it is null until then.
     */
    private CircleRelativeViewgroup crv = null;
    /**
     * Holds 42dp square, horizontally centered params for civ, kept as a field so setImage can
     * re-add civ at the same size.
     */
    private LinearLayout.LayoutParams imageLp;
    private String number, name, country;
    /**
     * Read by setBackgrounds to pick the spam background; after construction only setTextColors
     * changes it.
     */
    private boolean isSpam;
    private boolean isBusiness;
    private QuickActionView.QuickActionListener quickActionListener;
    private LinearLayout contactView;
    private LinearLayout quickActionView;
    /**
     * Looked up once in the constructor, and setLogoIvDimens reads the logo settings from it; the
     * other methods call XMLAttributes.getInstance again.
     */
    private final XMLAttributes xmlAttributes;

    public WICContactViewCustomizedA(Context context, String name, String number,
                                     String country, boolean isSpam, boolean isBusiness,
                                     QuickActionView.QuickActionListener quickActionListener) {
        super(context);
        this.context = context;


        // On API levels above 10, any "..." in the name is removed, so "Ann..." becomes "Ann"; the
        // dancingTv placed after nameTv shows its own "..." until stopDance hides it.
        if (Build.VERSION.SDK_INT > 10 && name != null) {
            this.name = name.replace("...", "");
        } else {
            this.name = name;
        }
        // The check tests the argument, not the stripped field, so the configured default name is
        // used only when the argument is null or empty.
        if (name == null || name.isEmpty()) {
            this.name = CallSettings.get(context).defaultName;
        }
        this.number = number;
        this.country = country;
        this.isSpam = isSpam;
        this.isBusiness = isBusiness;
        this.quickActionListener = quickActionListener;
        // Both lookups must finish before init, because setViews reads clientConfig through
        // setImage and setBackgrounds.
        xmlAttributes = XMLAttributes.getInstance(context);
        clientConfig = CalldoradoApplication.getInstance(context).getClientConfig();
        this.init();

    }

    private void init() {
        // Full width, with the height wrapping the children; setWicContactView later edits these
        // same params, so they must exist before it runs.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setViews();
    }

    private void setViews() {
        // A 4dp base unit; the paddings below are multiples of it, e.g. contactView gets 8dp left
        // and bottom and 4dp top and right.
        final int defaultSize = ViewUtils.dp(4, this.context);

        // Contact Layout
        contactView = new LinearLayout(context);
        contactView.setOrientation(LinearLayout.VERTICAL);
        contactView.setPadding(defaultSize * 2, defaultSize, defaultSize, defaultSize * 2);
        ViewUtils.resetView(contactView);

        // Custom Display Layout
        customViewDisplay = new LinearLayout(context);
        ViewUtils.resetView(customViewDisplay);

        outerLl = new LinearLayout(context);
        outerLl.setOrientation(LinearLayout.VERTICAL);
        outerLl.setPadding(0,defaultSize,0,defaultSize);
        ViewUtils.resetView(outerLl);

        arrow = new SvgFontView(context, "\ue931");
        arrow.setPadding(0, ViewUtils.dp(12, context), 0, 0);
        arrow.setSize(25);

        // The arrow sits in its own container, and setBackgrounds colors it with the same
        // background color as the boxes.
        arrowContainer = new LinearLayout(context);
        arrowContainer.setOrientation(LinearLayout.VERTICAL);
        arrowContainer.addView(arrow);



        // A 42dp square for the round caller image.
        int profileImageSize = ViewUtils.dp(42, context);
        imageLp = new LinearLayout.LayoutParams(profileImageSize,profileImageSize);
        imageLp.gravity = Gravity.CENTER_HORIZONTAL;
        civ = new CircleImageView(context);
        innerTvLl = new LinearLayout(context);
        innerTvLl.setOrientation(LinearLayout.VERTICAL);
        innerTvLl.setPadding(0,ViewUtils.dp(10, context),0,0);

        civ.setBorderColor(Color.WHITE);
        // Border width in pixels is 1dp rounded up, e.g. 2.75 px at density 2.75 becomes 3.
        civ.setBorderWidth(context != null ?
                (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics())) : 0);

        // setImage runs before civ is added to outerLl on the next line, so on this first call its
        // business branch finds no index and leaves the adding to that line.
        setImage(isSpam, isBusiness, number);

        outerLl.addView(civ, imageLp);

        LinearLayout.LayoutParams centerLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        centerLp.gravity = Gravity.CENTER_HORIZONTAL;

        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams wrapContentLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);


        // Row holding nameTv and the trailing dancingTv; setWicContactView switches its width
        // between full and wrap.
        dancingTvLl = new LinearLayout(context);
        dancingTvLl.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dancingTvLl.setLayoutParams(l);

        nameTv = new TextView(context);
        nameTv.setMaxLines(1);
        nameTv.setEllipsize(TextUtils.TruncateAt.END);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        nameTv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        DebugLog.log(TAG, "setting wic name. name = " + name);
        nameTv.setText(name);
        nameTv.setGravity(Gravity.CENTER_HORIZONTAL);
        nameTv.setLayoutParams(tvLp);
        dancingTvLl.addView(nameTv);

        dancingTv = new TextView(context);
        dancingTv.setLayoutParams(wrapContentLp);
        // A static "..." shown right after the name until stopDance hides this view.
        dancingTv.setText("...");
        dancingTvLl.addView(dancingTv);

        contactView.addView(dancingTvLl);

        numberTv = new TextView(context);
        numberTv.setMaxLines(1);
        numberTv.setEllipsize(TextUtils.TruncateAt.END);
        numberTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        numberTv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        numberTv.setText(number);
        numberTv.setGravity(Gravity.CENTER_HORIZONTAL);
        numberTv.setLayoutParams(wrapContentLp);

        countryTv = new TextView(context);
        countryTv.setMaxLines(1);
        countryTv.setEllipsize(TextUtils.TruncateAt.END);
        countryTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        countryTv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        countryTv.setText(country);
        countryTv.setGravity(Gravity.CENTER_HORIZONTAL);
        countryTv.setLayoutParams(wrapContentLp);
        // Starts hidden, and is shown only for a non-null, non-empty country that is not the text
        // "null" in any letter case.
        countryTv.setVisibility(GONE);
        countryTv.setPadding(defaultSize, 0, 0, 0);
        if (country != null && !country.isEmpty() && !country.equalsIgnoreCase("null")) {
            countryTv.setVisibility(VISIBLE);
        }

        // Number and country share one horizontal row, with the country padded 4dp to the right of
        // the number.
        LinearLayout wrapLl = new LinearLayout(context);
        wrapLl.setOrientation(LinearLayout.HORIZONTAL);
        wrapLl.addView(numberTv, wrapContentLp);
        wrapLl.addView(countryTv);
        contactView.addView(wrapLl);

        LinearLayout.LayoutParams quickActionViewLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        quickActionViewLp.topMargin = defaultSize;

        quickActionView = new LinearLayout(context);
        quickActionView.setGravity(Gravity.CENTER_HORIZONTAL);
        quickActionView.setOrientation(LinearLayout.VERTICAL);
        // Each action added with getActionLp gets weight 1 of this weight sum of 3.
        quickActionView.setWeightSum(3f);
        quickActionView.setLayoutParams(quickActionViewLp);

        muteButton = new SvgFontView(context, "\ue902");
        // Hidden until setWicMuteButtonVisibility(true); a tap calls onMute on the listener given
        // at construction.
        muteButton.setVisibility(GONE);
        muteButton.setSize(30);
        muteButton.setPadding(defaultSize, defaultSize, defaultSize, defaultSize);
        ViewUtils.setupButton(context, muteButton, true);
        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                quickActionListener.onMute();
            }
        });

        wicSMSButton = new SvgFontView(context, "\ue906");
        // Hidden until setWicSMSVisibility(true) on API 23 or higher; a tap calls onSms on the
        // listener.
        wicSMSButton.setVisibility(GONE);
        wicSMSButton.setSize(30);
        wicSMSButton.setPadding(defaultSize, defaultSize, defaultSize, defaultSize);
        ViewUtils.setupButton(context, wicSMSButton, true);
        wicSMSButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                quickActionListener.onSms();
            }
        });

        LinearLayout.LayoutParams cvaLl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        customViewIcon = new LinearLayout(context);
        customViewIcon.setPadding(defaultSize, defaultSize, defaultSize, defaultSize);
        customViewIcon.setGravity(Gravity.CENTER_HORIZONTAL);
        customViewIcon.setLayoutParams(cvaLl);

        // The SMS button is attached only if SEND_SMS is granted while the views are built;
        // otherwise later visibility changes to it touch no shown view.
        if (ViewUtils.hasPermission(context, Manifest.permission.SEND_SMS)) {
            quickActionView.addView(wicSMSButton, getActionLp());
        }
        quickActionView.addView(muteButton, getActionLp());
        // customViewIcon comes after the buttons, and addCustomViewAction fills it with 30dp
        // views.
        quickActionView.addView(customViewIcon);
        innerTvLl.addView(quickActionView);
        outerLl.addView(innerTvLl, centerLp);

        // This indicates default usage of the contact view

        LayoutParams wicLp_C = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        // customViewDisplay spans from the left edge and keeps 15dp free on its right.
        wicLp_C.setMargins(0, 0, ViewUtils.dp(15, context), 0);
        wicLp_C.addRule(RelativeLayout.LEFT_OF, outerLl.getId());
        wicLp_C.addRule(RelativeLayout.ALIGN_PARENT_LEFT);



        LayoutParams wicLp_CC = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        wicLp_CC.setMargins(0, 0, ViewUtils.dp(15, context), 0);
        // contactView is placed under whatever addCustomViewDisplay puts into customViewDisplay.
        wicLp_CC.addRule(RelativeLayout.BELOW, customViewDisplay.getId());
        wicLp_CC.addRule(RelativeLayout.LEFT_OF, outerLl.getId());

        // outerLl is a fixed 50dp column on the right edge, top-aligned with contactView; -1 is
        // the value of RelativeLayout.TRUE.
        LayoutParams params_outerLl = new LayoutParams(
                ViewUtils.dp(50, context),
                LayoutParams.WRAP_CONTENT);
        params_outerLl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        params_outerLl.addRule(RelativeLayout.ALIGN_TOP, contactView.getId());
        // These params must be in place before setBackgrounds below, because its non-animated form
        // writes outerLl's height into them.
        outerLl.setLayoutParams(params_outerLl);




        LayoutParams params_arrowContainer = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // A 52dp right margin places the arrow just left of the 50dp outerLl column.
        params_arrowContainer.setMargins(0, 0, ViewUtils.dp(52, context), 0);
        params_arrowContainer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        params_arrowContainer.addRule(RelativeLayout.ALIGN_TOP, contactView.getId());
        params_arrowContainer.addRule(RelativeLayout.LEFT_OF, outerLl.getId());



        // Called with true here, so outerLl gets the rounded-top shape and keeps its wrap_content
        // height.
        setBackgrounds(true);

        // Children are drawn in the order they are added, so outerLl, added last, draws above the
        // others where they overlap.
        addView(customViewDisplay, wicLp_C);
        addView(contactView, wicLp_CC);
        addView(arrowContainer, params_arrowContainer);
        addView(outerLl);

    }

    /**
     * Spam colors come from XMLAttributes and normal colors from the client config; one color goes
     * to all four texts and both buttons.
     */
    public void setTextColors(boolean animateWic, boolean isSpam) {
        if (isSpam) {
            nameTv.setTextColor(XMLAttributes.getInstance(context).getSpamTextColor());
            dancingTv.setTextColor(XMLAttributes.getInstance(context).getSpamTextColor());
            numberTv.setTextColor(XMLAttributes.getInstance(context).getSpamTextColor());
            countryTv.setTextColor(XMLAttributes.getInstance(context).getSpamTextColor());
            muteButton.setColor(XMLAttributes.getInstance(context).getSpamTextColor());
            wicSMSButton.setColor(XMLAttributes.getInstance(context).getSpamTextColor());

        } else {
            nameTv.setTextColor(clientConfig.getWicTextColor());
            dancingTv.setTextColor(clientConfig.getWicTextColor());
            numberTv.setTextColor(clientConfig.getWicTextColor());
            countryTv.setTextColor(clientConfig.getWicTextColor());
            muteButton.setColor(clientConfig.getWicTextColor());
            wicSMSButton.setColor(clientConfig.getWicTextColor());
        }
        // The field is stored before setBackgrounds, which reads it, so the background and text
        // colors switch together.
        this.isSpam = isSpam;
        setBackgrounds(true);
    }

    /**
     * Resets nameTv to the unfolded style: one line with an end ellipsis, 14dp bold condensed
     * text, left-aligned across the full row width.
     */
    public void updateViews() {

        LinearLayout.LayoutParams nameTvParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        nameTv.setMaxLines(1);
        nameTv.setEllipsize(TextUtils.TruncateAt.END);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        nameTv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        nameTv.setGravity(Gravity.LEFT);
        nameTv.setLayoutParams(nameTvParams);
        nameTv.invalidate();
    }

    /**
     * Chooses the round image from three cases checked in order: spam, business with no matching
     * contact, and otherwise a contact photo or nothing. The contact URI is looked up only when
     * READ_CONTACTS is granted and the number is non-empty, so without either, a business caller
     * gets the business icon and any other non-spam caller gets a hidden image.
     */
    public void setImage(boolean isSpam, boolean isBusiness, final String number) {
        Uri contactUri = null;
        if (PermissionUtils.checkPermission(context, android.Manifest.permission.READ_CONTACTS)) {
            if (number != null && !number.isEmpty()) {
                Contact contact = ContactApi.getApi().getContactByPhone(context, number);
                if (contact != null) {
                    contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId());
                }
            }
        }

        if (contactUri != null) DebugLog.log(TAG, "contactUri=" + contactUri.toString());
        Bitmap bmp = null;
        DebugLog.log(TAG, "Image isSpam:" + isSpam + ", isBusiness:" + isBusiness);
        // Made visible first; the contact branch hides it again when no photo is found.
        civ.setVisibility(View.VISIBLE);

        if (isSpam) {
            // Spam: a glyph with 10dp padding on three sides and 20dp at the bottom is turned into
            // a bitmap on the spam background color.
            final SvgFontView lockView = new SvgFontView(context, "\ue905");
            lockView.setColor(Color.WHITE);
            lockView.setSize(40);
            int paddingPx = context != null ?
                    (int) Math.ceil(TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics())) : 0;
            lockView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx * 2);
            bmp = ViewUtils.toBitmap(lockView);
            civ.setImageBitmap(bmp);
            civ.setFillColor(XMLAttributes.getInstance(context).getSpamBgColor());
            civ.setBorderWidth(ViewUtils.dp(1, context));

        } else if (isBusiness && contactUri == null) {
            //No contact image, display business icon
            DebugLog.log(TAG, "Image isBusiness && contact==null");
            DebugLog.log(TAG, "getWic_bg_color=" + clientConfig.getWicBgColor());
            crv = new CircleRelativeViewgroup(context);

            crv.setmDrawableRadius((getContext() != null) ?
                    (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, getContext().getResources().getDisplayMetrics())) : 0);
            // A zero image background color from XMLAttributes falls back to the client background
            // color.
            int wicColor = XMLAttributes.getInstance(context).getWicImageBgColor();
            if (wicColor == 0) wicColor = clientConfig.getWicBgColor();
            crv.setFillColor(wicColor);

            DebugLog.log(TAG, "WIC image bg color = " + XMLAttributes.getInstance(context).getWicImageBgColor());

            civ.setRadiusDivisor(2f);
            civ.setBorderColor(Color.WHITE);
            civ.setBorderWidth(ViewUtils.dp(1, context));
            ViewUtils.setShadow(civ, Color.BLACK, ViewUtils.dp(33, context));
            // The business icon view is rendered to a bitmap over a transparent fill, with a 1dp
            // white border and a black 33dp shadow.
            civ.setImageBitmap(ViewUtils.toBitmap(getBusinessIcon()));
            civ.setFillColor(Color.TRANSPARENT);
            // civ is removed and put back at its old index with imageLp, so its place in outerLl
            // is kept. If civ is not a child, indexOfChild gives -1 and civ is left for the
            // caller to add.
            int indexOf = outerLl.indexOfChild(civ);

            if (indexOf >= 0) {
                outerLl.removeView(civ);
                outerLl.addView(civ,indexOf,imageLp);
            }

        } else {
            //Contact image.
                DebugLog.log(TAG, "contactUri!=null");
            try {
                // The decoded bitmap only tests whether the contact has a photo; a read failure
                // from the contacts database counts as no photo.
                if (contactUri != null) {
                    bmp = BitmapFactory.decodeStream(ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri));
                }

            } catch (SQLiteException x) {
                bmp = null;
            }
            if (bmp != null) {
                DebugLog.log(TAG, "Image bmp!=null, we have a contact image");
                // The shown image is loaded by Picasso from the contact URI, resized to
                // DisplayUtils.getImageSize on both sides; Picasso finishes this load
                // asynchronously, after this call returns.
                Picasso.with(context)
                        .load(contactUri)
                        .resize(DisplayUtils.getImageSize(context), DisplayUtils.getImageSize(context))
                        .into(civ);
                civ.setBorderWidth(0);
                civ.setFillColor(XMLAttributes.getInstance(context).getWicImageBgColor());
            } else {
                DebugLog.log(TAG, "Image not existent on contact, using initals");
                // With no photo the image is hidden; setCallerImageAndInitial makes civ visible
                // again and draws initials or a placeholder.
                civ.setVisibility(GONE);
            }
        }
    }

    /**
     * On API levels above 10, a non-null name is shown with "..." removed, even when that leaves
     * it empty, and the default name replaces only a null name; on older levels it replaces a null
     * or empty name.
     */
    public void setName(String name) {
        if (nameTv != null) {
            if (Build.VERSION.SDK_INT > 10 && name != null) {
                nameTv.setText(name.replace("...", ""));
            } else {
                if (name == null || name.isEmpty()) {
                    nameTv.setText(CallSettings.get(context).defaultName);
                } else {
                    nameTv.setText(name);
                }
            }
        }
    }

    /**
     * The shown number is read from the application's current call info.
     */
    public void setPhone(String phoneNumber, Search search) {
        if (numberTv != null) {
            numberTv.setText(CalldoradoApplication.getInstance(context).getCallInfo().getPhoneNumber());
        }
    }

    /**
     * This only ever makes countryTv visible; a null, empty or "null" address sets the text but
     * leaves the visibility as it was.
     */
    public void setAddress(String address) {
        if (countryTv != null) {
            countryTv.setText(address);
            countryTv.setTypeface(
                    Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            if (address != null && !address.isEmpty() && !address.equalsIgnoreCase("null")) {
                countryTv.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * If the logo is enabled, decodes the logo bytes, scales them to 50x50 px and pins the result
     * to the right edge. It then sets this view's padding: 4dp top and bottom when unfolded, or
     * 12dp left and top and 6dp right and bottom when folded.
     */
    public void setLogoIvDimens(boolean unfold) {
        DebugLog.log(TAG, "xmlAttributes.isUseLogo() " + xmlAttributes.isUseLogo());
        if (xmlAttributes.isUseLogo()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPurgeable = true;
            Bitmap bm = null;
            Bitmap logoDecodeBmp = null;
            try {
                logoDecodeBmp = BitmapFactory.decodeByteArray(xmlAttributes.getLogo(), 0, xmlAttributes.getLogo().length);
                // A null decode is logged, after which createScaledBitmap throws on the null
                // source; the catch leaves bm null, so no logo is added.
                if (logoDecodeBmp == null) {
                    DebugLog.log(TAG, "xmlAttributes.getLogo() logoDecodeBmp is null!");
                }
                bm = Bitmap.createScaledBitmap(logoDecodeBmp, 50, 50, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bm != null) {
                DebugLog.log(TAG, "logoScaledBmp not null");
                ImageView logoIv = new ImageView(context);
                logoIv.setImageBitmap(bm);
                logoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The previous logo is removed first, so fold and unfold keep one logo, at the right.
                if (logoLayout != null) {
                    removeView(logoLayout);
                }
                logoLayout = new LinearLayout(context);
                logoLayout.addView(logoIv);
                RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                logoParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
                addView(logoLayout, logoParams);

            } else {
                DebugLog.log(TAG, "logoScaledBmp is null");
            }
        }
        DebugLog.log(TAG, "isWicUnfolded=" + String.valueOf(unfold));
        if (unfold) {
            setPadding(ViewUtils.dp(0, context), ViewUtils.dp(4, context), ViewUtils.dp(0, context), ViewUtils.dp(4, context));
        } else {
            setPadding(ViewUtils.dp(12, context), ViewUtils.dp(12, context), ViewUtils.dp(6, context), ViewUtils.dp(6, context));
        }
    }

    /**
     * Builds the business glyph at size 42, white and drawn as a circle; setImage renders it to a
     * bitmap.
     */
    private SvgFontView getBusinessIcon() {
        SvgFontView businessIv = new SvgFontView(context, "\ue923");
        businessIv.setDrawAsCircle(true);
        businessIv.setSize(42);
        businessIv.setColor(Color.WHITE);
        return businessIv;
    }

    /**
     * Bottom-right params with -9dp margins, which push a view past that corner; at density 2.75,
     * -24.75 rounds up to -24 px.
     */
    private ViewGroup.LayoutParams getBusinessLayoutParams() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int pixels = context != null ?
                (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -9,
                        context.getResources().getDisplayMetrics())) : 0;
        lp.setMargins(0, 0, pixels, pixels);
        return lp;
    }

    /**
     * Both forms keep a wrap_content height and rely on the layout params set in init. Both also
     * call setLogoIvDimens, so the logo is rebuilt and the padding matches the form.
     */
    public void setWicContactView(boolean unfold) {
        DebugLog.log(TAG, "setWicContactView()    open = " + unfold);
        if (unfold) {

            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(lp);

            nameTv.setMaxLines(1);
            nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            nameTv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            numberTv.setVisibility(View.VISIBLE);
            String countryName = countryTv.getText().toString();
            // The country comes back only if its text is non-empty.
            if (!countryName.isEmpty()) {
                countryTv.setVisibility(VISIBLE);
            }
            civ.setVisibility(VISIBLE);
            setLogoIvDimens(true);
            LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The name row spans the full width when unfolded and wraps its content when folded.
            dancingTvLl.setLayoutParams(tvLp);

        } else {
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(lp);

            // The folded form keeps only a 12dp name line; number, country and image are hidden.
            nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            numberTv.setVisibility(View.GONE);
            countryTv.setVisibility(GONE);
            civ.setVisibility(GONE);
            setLogoIvDimens(false);
            LinearLayout.LayoutParams foldedTv = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            dancingTvLl.setLayoutParams(foldedTv);

        }

    }

    /**
     * Shows a placeholder glyph for an empty, blank, hidden, unknown or private name, and drawn
     * initials otherwise; if the client config asks for the business icon, that icon then replaces
     * either image.
     */
    public void setCallerImageAndInitial(String name) {
        civ.setVisibility(View.VISIBLE);
        civ.setBorderWidth(context != null ?
                (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics())) : 0);
        if (TextUtils.isEmpty(name) || TextUtils.getTrimmedLength(name) == 0
                || name.equalsIgnoreCase(CallSettings.get(context).hiddenName)
                || name.equalsIgnoreCase(CallSettings.get(context).unknownName)
                || name.equalsIgnoreCase(CallSettings.get(context).privateName)) {
            DebugLog.log(TAG, "Display unknown placeholder image");
            SvgFontView questionLabel = new SvgFontView(context, "\ue911");
            questionLabel.setColor(Color.parseColor("#A4A4A4"));
            questionLabel.setSize(80);
            int paddingPx = context != null ?
                    (int) Math.ceil(TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics())) : 0;
            questionLabel.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            // Placeholder: a grey glyph at size 80 with 20dp padding, and a white 33dp shadow on
            // civ.
            ViewUtils.setShadow(civ, Color.WHITE, ViewUtils.dp(33, context));

            civ.setImageBitmap(ViewUtils.toBitmap(questionLabel));
        } else if (!TextUtils.isEmpty(name)) {
            DebugLog.log(TAG, "Name NOT empty");
            String fname = "";
            String lname = "";
            String initials = "";

            // Initials are the first letter of the first word, then a dot and the first letter of
            // the last word: "Ann Marie Lee" gives fname "Ann", lname ".Lee" and initials "A.L",
            // while a single word "Ann" gives "A".
            String[] splitName = name.split(" ");
            for (int i = 0; i < splitName.length; i++) {
                if (splitName.length == 1) {
                    fname = splitName[0];
                    lname = "";
                } else {
                    fname = splitName[0];
                    lname = "." + splitName[splitName.length - 1];
                }
            }
            DebugLog.log(TAG, "Firstname: " + fname);
            DebugLog.log(TAG, "Lastname: " + lname);

            String firstInitial = "";
            String secondInitial = "";
            if (!TextUtils.isEmpty(fname)) {
                firstInitial = fname.substring(0, 1);
            }
            if (!TextUtils.isEmpty(lname)) {
                // lname begins with the added dot, so taking two characters yields the dot plus
                // the last word's first letter.
                secondInitial = lname.substring(0, 2);
            }

            initials = firstInitial + secondInitial;

            InitialsDrawable.Builder builder = InitialsDrawable.getBuilder();
            // The drawable is 42dp square with bold 18dp text, and the client text and background
            // colors plus a 33dp radius are passed in.
            InitialsDrawable.Config config = builder.defaults()
                    .width(ViewUtils.dp(42, context))
                    .height(ViewUtils.dp(42, context))
                    .backgroundColor(clientConfig.getWicTextColor())
                    .fontSize(ViewUtils.dp(18, context))
                    .bold()
                    .build();
            InitialsDrawable d = config.create(initials, clientConfig.getWicBgColor(), context != null ?
                    (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, context.getResources().getDisplayMetrics())) : 0);

            civ.setImageDrawable(d);
            civ.setFillColor(clientConfig.getWicBgColor());
        }

        // This runs after either branch, so when enabled it overwrites the placeholder or the
        // initials with a white business glyph at size 60 with 4dp padding.
        if (clientConfig.showBusinessIcon()) {
            //Draw building icon rather than contact draw.
            SvgFontView businessIv = new SvgFontView(context, "\ue923");
            businessIv.setSize(60);
            businessIv.setColor(Color.WHITE);
            int padding4Dp = context != null ?
                    (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics())) : 0;
            businessIv.setPadding(padding4Dp, padding4Dp, padding4Dp, padding4Dp);
            civ.setImageBitmap(ViewUtils.toBitmap(businessIv));
        }

    }

    public void stopDance() {
        // Hides the trailing "..." beside the name; no method here shows it again.
        dancingTv.setVisibility(View.GONE);
    }


    /**
     * Sets name, number and country to wrap their content and align left, then redraws.
     */
    public void centerWicText() {
        if (nameTv != null) {
            if(civ.hasImage()){
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                nameTv.setLayoutParams(params);
                numberTv.setLayoutParams(params);
                countryTv.setLayoutParams(params);
                nameTv.setGravity(Gravity.LEFT);
                numberTv.setGravity(Gravity.LEFT);
                countryTv.setGravity(Gravity.LEFT);
                DebugLog.log(TAG, "centerWicText WRAP_CONTENT");
            }else{
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                nameTv.setLayoutParams(params);
                numberTv.setLayoutParams(params);
                countryTv.setLayoutParams(params);
                nameTv.setGravity(Gravity.LEFT);
                numberTv.setGravity(Gravity.LEFT);
                countryTv.setGravity(Gravity.LEFT);
                DebugLog.log(TAG, "centerWicText MATCH_PARENT");
            }
            invalidate();
        }
    }

    /**
     * Exposes the right-hand column that holds the round image and the quick actions.
     */
    public LinearLayout getOuterLl() {
        return outerLl;
    }

    public void addCustomViewAction(View customView) {
        // Each custom action view is forced to a 30dp square inside customViewIcon;
        // removeCustomViews clears them.
        customView.setLayoutParams(new LinearLayout.LayoutParams(ViewUtils.dp(30, context), ViewUtils.dp(30, context)));

        customViewIcon.addView(customView);
    }

    public void addCustomViewDisplay(View customView) {
        // Views added here sit above contactView, which is laid out below customViewDisplay.
        customViewDisplay.addView(customView);
    }

    public void removeCustomViews() {
        customViewIcon.removeAllViews();
        customViewDisplay.removeAllViews();
    }

    public void setWicSMSVisibility(boolean shouldBeVisible) {
        // The SMS button shows only when asked and the API level is 23 (M) or higher; on older
        // levels it stays hidden.
        if (shouldBeVisible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            wicSMSButton.setVisibility(View.VISIBLE);
        } else {
            wicSMSButton.setVisibility(View.GONE);
        }
    }

    public void setWicMuteButtonVisibility(boolean shouldBeVisible) {
        if (shouldBeVisible) {
            muteButton.setVisibility(View.VISIBLE);
        } else {
            muteButton.setVisibility(View.GONE);
        }
    }

    public LinearLayout.LayoutParams getActionLp() {
        // A new params object on each call, with weight 1 toward quickActionView's weight sum of
        // 3.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        return lp;
    }

    /**
     * Adds an app icon at the top right: 25dp with 35dp top and 13dp right margins when centered,
     * or 18dp with 30dp and 2dp margins otherwise.
     */
    public void addAppIconCentered(boolean centered) {
        ImageView icon = new ImageView(context);
        icon.setImageBitmap(ViewUtils.createIcon(context, 50));
        LayoutParams appIconLp;
        if (centered) {
            appIconLp = new LayoutParams(ViewUtils.dp(25, context), ViewUtils.dp(25, context));
            appIconLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            appIconLp.setMargins(0, ViewUtils.dp(35, context), ViewUtils.dp(13, context), 0);
        } else {
            appIconLp = new LayoutParams(ViewUtils.dp(18, context), ViewUtils.dp(18, context));
            appIconLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            appIconLp.setMargins(0, ViewUtils.dp(30, context), ViewUtils.dp(2, context), 0);
        }
        appIconLp.addRule(RelativeLayout.ALIGN_TOP, contactView.getId());
        removeView(icon);
        addView(icon, appIconLp);
    }

    /**
     * Colors contactView, outerLl and the arrow with one background color, using the spam color
     * when isSpam is set. Corner radii come in x,y pairs for top-left, top-right, bottom-right and
     * bottom-left.
     */
    public void setBackgrounds(boolean animateWic) {
        int bg_color = clientConfig.getWicBgColor();
        if (isSpam) {
            bg_color = XMLAttributes.getInstance(context).getSpamBgColor();
        }

        GradientDrawable outerLlDrawable = new GradientDrawable();
        outerLlDrawable.setColor(bg_color);

        GradientDrawable contactViewDrawable = new GradientDrawable();
        contactViewDrawable.setColor(bg_color);
        int cornerRadius = ViewUtils.dp(40, context);
        int cornerRadiusSlim = ViewUtils.dp(5, context);
        // contactView gets square top corners and 5dp bottom corners.
        contactViewDrawable.setCornerRadii(new float[]{
                0.0f, 0.0f, //Top left
                0.0f, 0.0f, //Top right
                cornerRadiusSlim, cornerRadiusSlim,
                cornerRadiusSlim, cornerRadiusSlim});

        contactView.setBackgroundDrawable(contactViewDrawable);

        arrow.setColor(bg_color);

        if (!animateWic) {
            // Non-animated: outerLl gets 40dp left corners, square right corners and a fixed 50dp
            // height, written into its existing layout params.
            outerLlDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, 0f, 0f, 0f, 0f, cornerRadius, cornerRadius});
            outerLl.getLayoutParams().height = ViewUtils.dp(50, context);
            outerLl.setBackgroundDrawable(outerLlDrawable);

        } else {

            // Animated: 25dp top corners on the 50dp-wide column form a half circle, with a square
            // bottom-right and a 5dp bottom-left corner; the height is not changed here.
            int cornerRadiusCircle = ViewUtils.dp(25, context);

            outerLlDrawable.setCornerRadii(new float[]{
                    cornerRadiusCircle, cornerRadiusCircle, //Top left
                    cornerRadiusCircle, cornerRadiusCircle, //Top right
                    0.0f, 0.0f,
                    cornerRadiusSlim, cornerRadiusSlim});
            outerLl.setBackgroundDrawable(outerLlDrawable);

            }
    }
}
