/*
 * Builds one caller card: a circular caller image, a text column with the name and animated dots,
 * the number and the country, and a logo area aligned right. The constructor stores the cleaned
 * name and the flags. init sizes the view, and setViews builds the view tree. setViews calls
 * setImage, which picks the image by spam, business and contact state and ends in centerWicText.
 * After construction, callers update the texts through setName, setPhone and setAddress. They
 * switch between open and closed through setWicContactView, which resizes the card, shows or hides
 * parts and rebuilds the logo through setLogoIvDimens.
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
import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.contact.Contact;
import com.calldorado.android.contact.ContactApi;
import com.calldorado.android.ui.DisplayUtils;
import com.calldorado.android.ui.views.CircleImageView;
import com.calldorado.android.ui.views.CircleRelativeViewgroup;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.android.ui.wic.dancing_dots.DotsTextView;
import com.calldorado.data.Search;
import com.calldorado.util.PermissionUtils;
import com.calldorado.util.ViewUtils;
import com.squareup.picasso.Picasso;

public class WICContactView extends RelativeLayout {
    // the widgets for name and number
    private TextView numberTv;
    private TextView nameTv;
    /**
     * Starts hidden and is shown only for a value that is not null, not empty and not the literal
     * text "null" in any letter case.
     */
    private TextView countryTv;
    /**
     * A DotsTextView on API levels above 10, otherwise a plain TextView showing "...". It is
     * colored with the other texts and hidden by stopDance.
     */
    private TextView dancingTv;
    /**
     * In the business branch of setImage this view is moved into circleWrapper, so its parent is
     * then not always outerLl.
     */
    private CircleImageView callerImage;

    // the horizontal row holding the caller image and the texts.
    private LinearLayout outerLl;
    /**
     * Right-aligned container that setLogoIvDimens empties and refills on each call.
     */
    private LinearLayout logoLayout;

    // the vertical text column, and the row holding the name and the dots.
    private LinearLayout innerTvLl;
    private LinearLayout dancingTvLl;

    private View customView;

    /**
     * Holds the constructor name with "..." removed on API levels above 10, or the default name
     * when the argument is null or empty.
     */
    private String name;
    private String number;
    private String country;

    private static final String TAG = WICContactView.class.getSimpleName();

    private Context context;

    private final XMLAttributes xmlAttributes;
    private boolean isSpam;
    private boolean isBusiness;
    /**
     * Stays null unless setImage reaches the business branch.
     */
    private CircleRelativeViewgroup circleWrapper = null;

    /**
     * The remaining setup reads the fields, so all of them are assigned before init runs.
     */
    public WICContactView(Context context, String name, String number, String country,
                          boolean isSpam, boolean isBusiness) {
        super(context);
        this.context = context;

        // omits any trails of 3 dots to avoid duplicates with the animated dots.
        if (Build.VERSION.SDK_INT > 10 && name != null)
            this.name = name.replace("...", "");
        else {
            this.name = name;
        }

        // if we have no name on this, update with the default name instead.
        if (name == null || name.isEmpty())
            this.name = (CallSettings.getInstance(context)).defaultName;
        this.number = number;
        this.country = country;
        this.isSpam = isSpam;
        this.isBusiness = isBusiness;

        // shortening for the xml manager
        xmlAttributes = XMLAttributes.getInstance(context);
        init();
    }

    /**
     * Starts the card at a fixed 118dp height. The minimum height comes from XMLAttributes in dp,
     * and setWicContactView later replaces the height.
     */
    private void init() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewUtils.dpToPx(118, context)));
        setMinimumHeight(ViewUtils.dpToPx(xmlAttributes.getMinHeight(), context));
        setViews();
    }


    /**
     * Builds the tree in this order: logo area, outer row, image, then the text column. Views
     * added later to outerLl sit to the right of those added earlier.
     */
    private void setViews() {
        logoLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams rLp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                RelativeLayout.TRUE);
        addView(logoLayout, rLp);

        outerLl = new LinearLayout(context);
        outerLl.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams linParams =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
        linParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        linParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                RelativeLayout.TRUE);
        linParams.addRule(RelativeLayout.LEFT_OF, logoLayout.getId());

        outerLl.setGravity(Gravity.CENTER_VERTICAL);

        // 62dp square with 12dp on each side, so the image slot takes 86dp of width.
        int imageWH = ViewUtils.dpToPx(62, context);
        // Kept in a field because setImage reuses the same params when circleWrapper takes the
        // image's slot.
        imageLp = new LinearLayout.LayoutParams(imageWH, imageWH);

        imageLp.setMargins(ViewUtils.dpToPx(12, context), ViewUtils.dpToPx(12, context),
                ViewUtils.dpToPx(12, context), ViewUtils.dpToPx(12, context));
        imageLp.gravity = Gravity.CENTER_VERTICAL;

        callerImage = new CircleImageView(context);

        innerTvLl = new LinearLayout(context);
        innerTvLl.setOrientation(LinearLayout.VERTICAL);

        callerImage.setBorderColor(Color.WHITE);
        callerImage.setBorderWidth(ViewUtils.dpToPx(3, context));

        outerLl.addView(callerImage, imageLp);

        // Must run after callerImage has been added to outerLl, so that in the business branch
        // the circle wrapper takes the image's slot in outerLl.
        setImage(isSpam, isBusiness, number);

        LinearLayout.LayoutParams innerLlLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        innerLlLp.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams defaultLayoutParms = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The 30dp right margin keeps space after the name.
        defaultLayoutParms.setMargins(0, 0, ViewUtils.dpToPx(30, context), 0);

        LinearLayout.LayoutParams noLayoutParms = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // row holding the name followed by the animated dots.
        dancingTvLl = new LinearLayout(context);
        dancingTvLl.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams linearPram = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dancingTvLl.setLayoutParams(linearPram);

        nameTv = new TextView(context);
        // Long names wrap to at most two lines and then end in an ellipsis.
        nameTv.setMaxLines(2);
        nameTv.setEllipsize(TextUtils.TruncateAt.END);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getNameTextSize());
        nameTv.setTypeface(nameTv.getTypeface(), Typeface.BOLD);


        DebugLog.log(TAG, "setting wic name. name = " + name);
        nameTv.setText(name);

        nameTv.setGravity(Gravity.CENTER_HORIZONTAL);
        nameTv.setLayoutParams(defaultLayoutParms);
        dancingTvLl.addView(nameTv);


            // API levels above 10 get animated dots with a 1000 ms period. Older levels get a
            // static "..." instead, which is why the dots are stripped from the name only above
            // level 10.
            if (Build.VERSION.SDK_INT > 10) {
                dancingTv = new DotsTextView(context);
                ((DotsTextView)dancingTv).setPeriod(1000);
                dancingTv.setLayoutParams(noLayoutParms);
                dancingTvLl.addView(dancingTv);
            }
            else {
                dancingTv = new TextView(context);
                dancingTv.setLayoutParams(noLayoutParms);
                dancingTv.setText("...");
                dancingTvLl.addView(dancingTv);
            }

        innerTvLl.addView(dancingTvLl);

        numberTv = new TextView(context);
        numberTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getNumberTextSize());
        numberTv.setTypeface(numberTv.getTypeface(), Typeface.NORMAL);
        numberTv.setText(number);

        numberTv.setGravity(Gravity.CENTER_HORIZONTAL);
        numberTv.setLayoutParams(noLayoutParms);
        innerTvLl.addView(numberTv, noLayoutParms);

        countryTv = new TextView(context);
        countryTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getNumberTextSize());
        countryTv.setTypeface(numberTv.getTypeface(), Typeface.BOLD);
        countryTv.setText(country);

        countryTv.setGravity(Gravity.CENTER_HORIZONTAL);
        countryTv.setLayoutParams(noLayoutParms);
        innerTvLl.addView(countryTv);

        // Hidden first and shown only for a usable value, so "NULL" or "" stay hidden.
        countryTv.setVisibility(View.GONE);

        if (country != null && !country.isEmpty() && !country.equalsIgnoreCase("null")) {
            countryTv.setVisibility(View.VISIBLE);
        }


        // Runs only now, because setTextColors uses all four text views and fails if any of them
        // is still null.
        setTextColors(true, isSpam);

        // Added after the image slot, so the text lies to the right of the image or the circle
        // wrapper.
        outerLl.addView(innerTvLl, innerLlLp);
        addView(outerLl, linParams);
    }




    /**
     * The palette is chosen by isSpam alone: the spam text color or the normal text color from
     * XMLAttributes is applied to the name, the dots, the number and the country.
     */
    public void setTextColors(boolean isColorWidget, boolean isSpam) {
       if (isSpam) {
            nameTv.setTextColor(XMLAttributes.getInstance(this.context).getSpamTextColor());
            dancingTv.setTextColor(XMLAttributes.getInstance(this.context).getSpamTextColor());
            numberTv.setTextColor(XMLAttributes.getInstance(this.context).getSpamTextColor());
            countryTv.setTextColor(XMLAttributes.getInstance(this.context).getSpamTextColor());
        }

        else {
            nameTv.setTextColor(XMLAttributes.getInstance(this.context).getTextColor());
            dancingTv.setTextColor(XMLAttributes.getInstance(this.context).getTextColor());
            numberTv.setTextColor(XMLAttributes.getInstance(this.context).getTextColor());
            countryTv.setTextColor(XMLAttributes.getInstance(this.context).getTextColor());
        }
    }
    /**
     * Restyles the name for the open card with the open text size, left gravity and MATCH_PARENT
     * width with a 30dp right margin. A later centerWicText call replaces these params with
     * WRAP_CONTENT.
     */
    public void updateViews() {
        LinearLayout.LayoutParams defaultLayoutParms = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        defaultLayoutParms.setMargins(0, 0, ViewUtils.dpToPx(30, context), 0);

        nameTv.setMaxLines(2);
        nameTv.setEllipsize(TextUtils.TruncateAt.END);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getNameTextSizeOpen());
        nameTv.setTypeface(nameTv.getTypeface(), Typeface.BOLD);

        nameTv.setGravity(Gravity.LEFT);
        nameTv.setLayoutParams(defaultLayoutParms);

        nameTv.invalidate();
    }
    /**
     * The order of checks sets priority. Spam always wins. The business icon is used only when no
     * local contact was found. Otherwise a contact photo is shown if one can be decoded, and if
     * not the image is hidden. The contact is looked up only with READ_CONTACTS, so without that
     * permission contactUri stays null: business callers get the icon and others get no image.
     */
    public void setImage(boolean isSpam, boolean isBusiness, String number){
        // look up the contact so that its photo can be loaded.
        Uri contactUri = null;

        if (PermissionUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            Contact localContact = ContactApi.getApi().getContactByPhone(context, number);

            if (localContact != null) {
                contactUri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, localContact.getId());
            }
        }
        if (contactUri != null) {
            DebugLog.log(TAG, "contactUri=" + contactUri.toString());
        }


        DebugLog.log(TAG, "Image isSpam:" + isSpam + ", isBusiness:" + isBusiness);

        callerImage.setVisibility(View.VISIBLE);
        if (isSpam) {
            setBackgroundColor(XMLAttributes.getInstance(context).getSpamBackgroundColor());

            // The spam glyph is drawn into a bitmap with 10dp padding and a doubled bottom
            // padding. At density 2.0 that is 20px on three sides and 40px at the bottom.
            SvgFontView spamSvg = new SvgFontView(context, "\ue905");
            spamSvg.setColor(Color.WHITE);
            spamSvg.setSize(80);
            int padding = 0;
            if (context != null)
                padding = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
            spamSvg.setPadding(padding, padding, padding, padding + padding);
            callerImage.setImageBitmap(ViewUtils.toBitmap(spamSvg));
            callerImage.setFillColor(XMLAttributes.getInstance(context).getSpamBackgroundColor());
        }
        else {
            if (isBusiness && contactUri == null) {
                DebugLog.log(TAG, "Image isBusiness && contact==null");
                DebugLog.log(TAG, "getWic_bg_color=" + XMLAttributes.getInstance(context).getWicBackGroundColor());

                setBackgroundColor(XMLAttributes.getInstance(context).getWicBackGroundColor());

                // The wrapper draws a filled circle behind the business icon with a 28dp radius,
                // which is 56px at density 2.0.
                circleWrapper = new CircleRelativeViewgroup(context);
                int diameter = 0;
                if (getContext() != null)
                    diameter = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getContext().getResources().getDisplayMetrics()));
                circleWrapper.setmDrawableRadius(diameter);

                int fillColor = XMLAttributes.getInstance(context).getContactFillColor();
                // A fill color of 0, fully transparent in ARGB, falls back to the card background
                // color, so the circle stays visible.
                if (fillColor == 0)
                    fillColor = XMLAttributes.getInstance(context).getWicBackGroundColor();
                circleWrapper.setFillColor(fillColor);
                DebugLog.log(TAG, "WIC image bg color = " + XMLAttributes.getInstance(context).getContactFillColor());

                callerImage.setRadiusDivisor(2.8f);
                callerImage.setBorderWidth(0);
                callerImage.setImageBitmap(ViewUtils.toBitmap(getBusinessIcon()));

                // Swaps the image for the wrapper in the same slot. The image's index is saved,
                // the image is moved into the wrapper and the wrapper goes back at that index with
                // imageLp, so the image stays left of the text. This relies on callerImage being a
                // direct child of outerLl, as setViews arranges.
                int pos = outerLl.indexOfChild(callerImage);
                outerLl.removeView(callerImage);
                circleWrapper.addView(callerImage, getBusinessLayoutParams());
                outerLl.addView(circleWrapper, pos, imageLp);
            }
            else {
                DebugLog.log(TAG, "contactUri!=null");
                Bitmap bmp = null;
                // The photo stream is decoded only to learn whether a photo exists. If the lookup
                // throws SQLiteException, bmp stays null and the image is hidden.
                if (contactUri != null) {
                    try {
                        bmp = BitmapFactory.decodeStream(ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri));
                    } catch (SQLiteException e) {
                        // no photo available, fall back to no image
                    }
                }
                if (bmp != null) {
                    DebugLog.log(TAG, "Image bmp!=null, we have a contact image");
                    setBackgroundColor(XMLAttributes.getInstance(context).getWicBackGroundColor());
                    // The shown image is loaded again from contactUri by Picasso, resized to a
                    // square of DisplayUtils.getImageSize on each side.
                    Picasso.with(context)
                            .load(contactUri)
                            .resize(DisplayUtils.getImageSize(context), DisplayUtils.getImageSize(context))
                            .into(callerImage);
                    callerImage.setFillColor(XMLAttributes.getInstance(context).getContactFillColor());

                } else {
                    DebugLog.log(TAG, "Image not existent on contact, using initals");
                    setBackgroundColor(XMLAttributes.getInstance(context).getWicBackGroundColor());
                    // Only hides the image. setCallerImageAndInitial is the method that draws
                    // initials and makes the image visible again.
                    callerImage.setVisibility(View.GONE);
                }
            }
        }

        // On the first call from setViews, nameTv is still null, so centerWicText does nothing.
        // Later calls realign the texts.
        centerWicText();
    }
    // sets the name
    public void setName(String s) {
        // On API levels above 10 a non-null value is only stripped of "...", so setName("") shows
        // empty text. The default name is used for null input or, on older levels, for null or
        // empty input.
        if (nameTv != null) {
            if (Build.VERSION.SDK_INT > 10 && s != null)
                nameTv.setText(s.replace("...", ""));
            else {
                if (s == null || s.isEmpty())
                    nameTv.setText((CallSettings.getInstance(context)).defaultName);
                else
                nameTv.setText(s);
            }
        }

    }

    // set the phone number.
    public void setPhone(String string, Search search) {
        // With a Search the number is formatted through ViewUtils.formatPhone. Without one the raw
        // string is shown.
        if (numberTv != null) {
            if (search != null) {
                String l = ViewUtils.formatPhone(context, string, search);
                numberTv.setText(l);
            } else {
                numberTv.setText(string);
            }
        }

    }
    public void setAddress(String s) {
        if (countryTv != null) {
            countryTv.setText(s);
            // This only ever makes the country visible. An empty or "null" value leaves the
            // current visibility as it was.
            if (s != null && !s.isEmpty() && !s.equalsIgnoreCase("null")) {
                countryTv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the logo area, then decodes the logo bytes from XMLAttributes when isUseLogo is set.
     * The logo goes back at the XML logo width and height in dp, aligned right. The open and
     * closed states differ only in the card padding: 6dp all round when open, or 12dp left, 10dp
     * top and 6dp right and bottom when closed.
     */
    public void setLogoIvDimens(boolean isWicUnfolded) {

        logoLayout.removeAllViews();

        Bitmap logoScaledBmp = null;
        DebugLog.log(TAG, "xmlAttributes.isUseLogo() " + xmlAttributes.isUseLogo());
        ImageView logoIv = null;
        if (xmlAttributes.isUseLogo()) {
            BitmapFactory.Options optionz = new BitmapFactory.Options();
            optionz.inPurgeable = true;

            Bitmap logoDecodeBmp = null;
            // Any exception here, including from scaling a null decode result, is caught.
            // logoScaledBmp then stays null and no logo is added.
            try {
                logoDecodeBmp = BitmapFactory.decodeByteArray(
                        xmlAttributes.getLogo(), 0, xmlAttributes.getLogo().length);

                if (logoDecodeBmp == null) {
                    DebugLog.log(TAG, "xmlAttributes.getLogo() logoDecodeBmp is null!");
                }


                // Scaled to a fixed 50x50 pixels, then center-cropped into the dp-sized logo
                // params.
                int h = 50;// height in pixels
                int w = 50;

                logoScaledBmp = Bitmap
                        .createScaledBitmap(logoDecodeBmp, w, h, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (logoScaledBmp != null) {
                DebugLog.log(TAG, "logoScaledBmp not null");
                logoIv = new ImageView(context);
                logoIv.setImageBitmap(logoScaledBmp);
                logoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            }
            else {
                DebugLog.log(TAG, "logoScaledBmp is null");

            }
        }

        DebugLog.log(TAG, "isWicUnfolded=" + isWicUnfolded);

        if (isWicUnfolded) {
            setPadding(ViewUtils.dpToPx(6, context), ViewUtils.dpToPx(6, context), ViewUtils.dpToPx(6, context), ViewUtils.dpToPx(6, context));
            LayoutParams rightInfoRl2 = new LayoutParams(
                    ViewUtils.dpToPx(xmlAttributes.getLogoWidth(), context), ViewUtils.dpToPx(xmlAttributes.getLogoHeight(), context));
            rightInfoRl2.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            // logoIv may be null when the logo is disabled or failed to decode, and is then not
            // added.
            if (logoIv != null)
                logoLayout.addView(logoIv, rightInfoRl2);

        } else {

            setPadding(ViewUtils.dpToPx(12, context), ViewUtils.dpToPx(10, context), ViewUtils.dpToPx(6, context), ViewUtils.dpToPx(6, context));
            LayoutParams rightInfoRl2 = new LayoutParams(
                    ViewUtils.dpToPx(xmlAttributes.getLogoWidth(), context), ViewUtils.dpToPx(xmlAttributes.getLogoHeight(), context));
            rightInfoRl2.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            if (logoIv != null)
                logoLayout.addView(logoIv, rightInfoRl2);
        }


    }

    /**
     * Builds the business glyph as a circle of size 62. It is black on a light contact fill color
     * and white on a dark one, so it stays readable.
     */
    private SvgFontView getBusinessIcon(){
        SvgFontView iconSvg = new SvgFontView(context, "\ue923");
        iconSvg.setDrawAsCircle(true);
        iconSvg.setSize(62);

        iconSvg.setColor(ViewUtils.isLightColor(ViewUtils
                .toRgb(XMLAttributes.getInstance(context)
                        .getContactFillColor())) ? Color.BLACK : Color.WHITE);

        return iconSvg;

    }

    /**
     * Aligns the icon to the bottom right of the wrapper with negative margins of 9dp, converted
     * by ceil. At density 2.0 that is -18px. At 1.5 it is ceil(-13.5) = -13px.
     */
    private ViewGroup.LayoutParams getBusinessLayoutParams() {
        LayoutParams lp = new LayoutParams
                (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int margin = -9;
        int _margin = 0;
        if (context != null)
            _margin = (int) Math.ceil(TypedValue.applyDimension(1, margin, context.getResources().getDisplayMetrics()));
        lp.setMargins(0, 0, _margin, _margin);

        return lp;
    }
    /**
     * Open sets the height to 120dp, uses the open name size, shows the number and the image, and
     * lets the dots row fill the width. Closed wraps the height, sets the name to 12dp, hides the
     * number, the country and the image, and wraps the dots row. The view must already have layout
     * params, which init sets.
     */
    public void setWicContactView(boolean isOpen) {
        DebugLog.log(TAG, "setWicContactView()    open = " + isOpen);
        if (isOpen) {
            ViewGroup.LayoutParams lpParent = getLayoutParams();
            lpParent.height = ViewUtils.dpToPx(120, context);
            setLayoutParams(lpParent);

            nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getNameTextSizeOpen());
            numberTv.setVisibility(View.VISIBLE);
            // On opening, the country is shown only if its text is not empty. The literal "null"
            // check used elsewhere is not applied here.
            if (!countryTv.getText().toString().isEmpty()) {
                countryTv.setVisibility(View.VISIBLE);
            }
            // Opening shows the image even if setImage had hidden it for lack of a photo.
            callerImage.setVisibility(View.VISIBLE);
            setLogoIvDimens(true);

            LinearLayout.LayoutParams linearPram = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            dancingTvLl.setLayoutParams(linearPram);
        }else {
            ViewGroup.LayoutParams lpParent = getLayoutParams();
            lpParent.height = LayoutParams.WRAP_CONTENT;
            setLayoutParams(lpParent);

            nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

            numberTv.setVisibility(View.GONE);
            countryTv.setVisibility(GONE);
            callerImage.setVisibility(View.GONE);
            setLogoIvDimens(false);

            LinearLayout.LayoutParams linearPram = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            dancingTvLl.setLayoutParams(linearPram);

        }
        centerWicText();
    }
    private LinearLayout.LayoutParams imageLp;
    /**
     * Draws initials from the first and last space-separated tokens: "Anna Maria Lind" gives "AL"
     * and "Bob" gives "B". Empty, blank, unknown, private or blocked names keep "?".
     */
    public void setCallerImageAndInitial(String name) {
        callerImage.setVisibility(View.VISIBLE);

        callerImage.setBorderWidth(ViewUtils.dpToPx(3, context));

        String tmpInitials = "?";
        String initials = "?";

        if (TextUtils.isEmpty(name)
                || (TextUtils.getTrimmedLength(name) == 0)
                || name.equalsIgnoreCase(CallSettings
                .getInstance(context).unknownName)
                || name.equalsIgnoreCase(CallSettings
                .getInstance(context).privateName)
                || name.equalsIgnoreCase(CallSettings
                .getInstance(context).blockedName)) {

            DebugLog.log(TAG, "Display questionmarks as contact initials");

        } else {

            if (!TextUtils.isEmpty(name)) {
                DebugLog.log(TAG, "Name NOT empty");

                String firstName = "";
                String lastName = "";

                String[] loadedName = name.split(" ");
                // Each pass assigns the same values, so only the token count matters. With a
                // leading space, " Bob" splits to ["", "Bob"], which gives the initials "B".
                for (int i = 0; i < loadedName.length; i++) {
                    if (loadedName.length == 1) {
                        firstName = loadedName[0];
                        lastName = "";
                    } else {
                        firstName = loadedName[0];
                        lastName = loadedName[loadedName.length - 1];
                    }
                }

                DebugLog.log(TAG, "Firstname: " + firstName);
                DebugLog.log(TAG, "Lastname: " + lastName);

                String c = "";
                if (!TextUtils.isEmpty(firstName)) {
                    c = firstName.substring(0, 1);
                }

                String k = "";
                if (!TextUtils.isEmpty(lastName)) {
                    k = lastName.substring(0, 1);
                }

                tmpInitials = c + k;

                initials = tmpInitials;
            }
        }
        // The initials are drawn at 62dp square, 16dp bold, in the normal text color.
        InitialsDrawable drawable1 = new InitialsDrawable.Builder()
                .withDefaults()
                .width(ViewUtils.dpToPx(62, context))
                .height(ViewUtils.dpToPx(62, context))
                .color(XMLAttributes.getInstance(context).getTextColor())
                .fontSize(ViewUtils.dpToPx(16, context))
                .bold()
                .build().setText(initials);

        callerImage.setImageDrawable(drawable1);

        // When the config asks for the default icon, its bitmap with 4dp padding replaces the
        // initials just set.
        if (CalldoradoApplication.getInstance(context).getConfig().isShowDefaultIcon()) {
            SvgFontView iconSvg = new SvgFontView(context, "\ue923");
            iconSvg.setSize(60);
            int padding = 0;


            iconSvg.setColor(ViewUtils.isLightColor(ViewUtils
                    .toRgb(XMLAttributes.getInstance(context).getContactFillColor())) ? Color.BLACK : Color.WHITE);
            if (context != null)
                padding = (int) Math.ceil(TypedValue.applyDimension(1, 4, context.getResources().getDisplayMetrics()));
            iconSvg.setPadding(padding, padding, padding, padding);

            callerImage.setImageBitmap(ViewUtils.toBitmap(iconSvg));
        }
    }
    // stops the text dancing
    public void stopDance() {
        // No other method here shows the dots again.
        dancingTv.setVisibility(RelativeLayout.GONE);
    }

    /**
     * Gives the name, number and country WRAP_CONTENT params and left gravity, replacing the
     * MATCH_PARENT params from setViews and updateViews. callerImage.hasImage picks the branch and
     * its log text. The nameTv guard makes the call do nothing while setViews is still building.
     */
    public void centerWicText() {
        if (nameTv != null) {

            if (callerImage.hasImage()) {
                LinearLayout.LayoutParams defaultLayoutParms = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                nameTv.setLayoutParams(defaultLayoutParms);
                numberTv.setLayoutParams(defaultLayoutParms);
                countryTv.setLayoutParams(defaultLayoutParms);
                nameTv.setGravity(Gravity.LEFT);
                numberTv.setGravity(Gravity.LEFT);
                countryTv.setGravity(Gravity.LEFT);
                DebugLog.log(TAG, "centerWicText WRAP_CONTENT");
            }
            else {
                LinearLayout.LayoutParams defaultLayoutParms = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                nameTv.setLayoutParams(defaultLayoutParms);
                numberTv.setLayoutParams(defaultLayoutParms);
                countryTv.setLayoutParams(defaultLayoutParms);
                nameTv.setGravity(Gravity.LEFT);
                numberTv.setGravity(Gravity.LEFT);
                countryTv.setGravity(Gravity.LEFT);
                DebugLog.log(TAG, "centerWicText MATCH_PARENT");
            }

            invalidate();
        }

    }

    public LinearLayout getOuterLl() {

        // Returns the live row, so changes made by the caller affect this card directly.
        return outerLl;
    }
}
