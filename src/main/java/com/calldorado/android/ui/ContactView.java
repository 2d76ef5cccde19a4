/*
 * Builds a caller card entirely in code, showing an avatar, the caller's name, a formatted number,
 * an optional star rating, an optional share icon and a call-type label. The constructor stores
 * every argument in fields and only then calls init(), which sizes and pads the frame from
 * XMLAttributes and hands off to setViews(). setViews() picks the avatar in one of three branches
 * (spam, business with no saved contact, or contact photo and initials), then stacks the share
 * icon, the avatar and text row, and the call-type label inside this FrameLayout. getPhotoUri is a
 * separate public lookup that resolves a contact's photo URI from the contacts provider. A static
 * block fills the byte table read by decodeString and sets TAG before any instance is built.
 */
package com.calldorado.android.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import config.CallerTextConfig;

import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.DebugLog;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.contact.Contact;
import com.calldorado.android.contact.ContactApi;
import com.calldorado.android.ui.views.CircleImageView;
import com.calldorado.android.ui.views.CircleRelativeViewgroup;
import com.calldorado.android.ui.views.CustomRatingBar;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.android.ui.wic.InitialsDrawable;
import com.calldorado.data.Search;
import com.calldorado.util.ViewUtils;
import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Custom view that displays a caller's contact details.
 */
public class ContactView extends FrameLayout {
    /**
     * Declares no methods; the share click handler only compares the stored instance against null.
     */
    public interface ShareListener {

    }

    /**
     * Assigned only by addRatingBar(), which setViews() calls for business callers.
     */
    private CustomRatingBar bannerRatingBar;
    private Context context;
    /**
     * Label text for the bottom-right corner; setViews() may append a " HH:mm" time to this field
     * in place.
     */
    private String callType;
    private String number;
    /**
     * Shown as the display name, but setViews() replaces it with the configured spam caller name
     * when isSpam is set.
     */
    private String name;
    private boolean isBusiness;
    private boolean hasShare;
    private int rating;
    private boolean isSpam;


    /**
     * Selects the share-click stats event name, suppresses the time suffix on the call type and
     * forces the call-type text to be shown.
     */
    private final boolean manualSearch;
    /**
     * Together with manualSearch, decides whether the call-type label gets its text.
     */
    private boolean isSearch;
    /**
     * Passed to ViewUtils.formatPhoneNumber when the number line is built.
     */
    private Search search;
    private ShareListener shareListener;
    /**
     * Assigned in the static block after the byte table is filled.
     */
    private static final String TAG;

    /**
     * Every field must be assigned before init() runs, because init() calls setViews(), which
     * reads all of them; moving init() earlier would build the views from default values.
     */
    public ContactView(Context context, String callType, String name, String number, boolean isBusiness, boolean hasShare, int rating, boolean manualSearch, boolean isSpam, boolean isSearch, Search search, ShareListener shareListener) {
        super(context);
        this.context = context;
        this.shareListener = shareListener;
        this.callType = callType;
        this.name = name;
        this.number = number;
        this.isBusiness = isBusiness;
        this.hasShare = hasShare;
        this.rating = rating;
        this.manualSearch = manualSearch;
        this.isSpam = isSpam;

        this.isSearch = isSearch;
        this.search = search;
        init();
    }

    /**
     * Renders one star glyph twice from the same SvgFontView, with the "on" colour and then the
     * "off" colour, so each bitmap captures the colour set just before its render. The context
     * must be a CallerIdActivity, because the score comes from a cast at the end; any other
     * Context throws ClassCastException there.
     */
    private CustomRatingBar addRatingBar() {
        bannerRatingBar = new CustomRatingBar(context);
        LinearLayout.LayoutParams rbLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rbLp.setMargins(0, ViewUtils.dpToPx(3, context), 0, 0);
        bannerRatingBar.setLayoutParams(rbLp);
        // A negative 1dp left padding shifts the first star one dp to the left.
        bannerRatingBar.setPadding(ViewUtils.dpToPx(-1, context), 0, 0, 0);
        bannerRatingBar.setStarPadding(ViewUtils.dpToPx(1, context));
        SvgFontView ratingLayer = new SvgFontView(context, "\ue907");

        ratingLayer.setColor(XMLAttributes.getInstance(context).getRatingStarOnColor());
        ratingLayer.setSize(12);
        Bitmap yellow = ViewUtils.renderToBitmap(context, ratingLayer);

        bannerRatingBar.setStarOnResource(yellow);

        ratingLayer.setColor(XMLAttributes.getInstance(context).getRatingStarOffColor());
        Bitmap lightGray = ViewUtils.renderToBitmap(context, ratingLayer);

        bannerRatingBar.setStarOffResource(lightGray);

        // Display-only, whole-star mode is configured before setupStars(), together with both star
        // bitmaps.
        bannerRatingBar.setOnlyForDisplay(true);
        bannerRatingBar.setHalfStars(false);
        bannerRatingBar.setupStars();

        // The score comes from the activity's getRating(0), not from the rating field.
        bannerRatingBar.setScore(((CallerIdActivity) context).getRating(0));
        return bannerRatingBar;
    }

    private ShapeDrawable applyBackground() {
        ShapeDrawable myShape;

        myShape = new ShapeDrawable(
        );

        myShape.getPaint().setStyle(Paint.Style.FILL);
        myShape.getPaint().setColor(Color.TRANSPARENT);

        myShape.getPaint().setStyle(Paint.Style.STROKE);
        myShape.getPaint().setStrokeWidth(1f);
        myShape.getPaint().setColor(XMLAttributes.getInstance(context).getContactViewBorderColor());

        return null;
    }

    /**
     * Builds a LayerDrawable for the ratingBar
     *
     * @param s bitmaps for the background, secondary progress and progress layers
     * @return the layered drawable with the progress ids assigned
     */
    private Drawable buildRatingBarDrawables(Bitmap[] s) {
        // Reads s[0], s[1] and s[2], so the array needs at least three bitmaps or indexing throws.
        Drawable mDrawable = null;

        Shader shader;
        Drawable mProgressLevel = null;
        // define an array of ids as your branch elements. For a progress controlbar, we set
        // android.R.id.background, sendondaryProgress and progress along with their own
        // backgrounds
        int[] arrId = new int[]{android.R.id.background, android.R.id.secondaryProgress, android.R.id.progress};

        // the rounded corners for the shape bounds. We use the same rounded corners for all
        // the branch of the LayerDrawable
        float[] outerRadii = new float[]{5, 5, 5, 5, 5, 5, 5, 5};

        ShapeDrawable[] shape = new ShapeDrawable[3];

        Drawable[] layers = new Drawable[arrId.length];

        for (int i = 0; i < arrId.length; ++i) {
            // build a Shape and its corresponding Drawable with the round corners that
            // attaches the proper background bitmap
            shape[i] = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
            // REPEAT tiles the bitmap across the width, while CLAMP repeats the edge row
            // vertically if the shape is taller than the bitmap.
            shader = new BitmapShader(s[i], Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            shape[i].getPaint().setShader(shader);
            // ClipDrawable shows a left-anchored share of the shape in proportion to its level,
            // out of 10000; level 5000 reveals the left half. One is built on every pass, but the
            // first pass keeps only the plain shape.
            mProgressLevel = new ClipDrawable(shape[i], Gravity.LEFT, ClipDrawable.HORIZONTAL);

            // the background layer is the plain shape, the progress layers are clipped
            if (i == 0) {
                layers[0] = shape[0];
            } else {
                layers[i] = mProgressLevel;
            }
        }

        // Finally, create the multi layer drawable
        mDrawable = new LayerDrawable(layers);

        // assign the ids to the layers
        for (int i = 0; i < arrId.length; i++) {
            ((LayerDrawable) mDrawable).setId(i, arrId[i]);
        }

        return mDrawable;
    }

    /**
     * The minimum height and the paddings are read as dp from XMLAttributes and converted to
     * pixels; horizontal and vertical padding are each applied to both opposite sides.
     */
    private void init() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setMinimumHeight(ViewUtils.dpToPx(XMLAttributes.getInstance(context).getContactViewMinHeight(), context));
        setPadding(ViewUtils.dpToPx(XMLAttributes.getInstance(context).getContactViewHorizontalPadding(), context), ViewUtils.dpToPx(XMLAttributes.getInstance(context).getContactViewVerticalPadding(), context),
                ViewUtils.dpToPx(XMLAttributes.getInstance(context).getContactViewHorizontalPadding(), context), ViewUtils.dpToPx(XMLAttributes.getInstance(context).getContactViewVerticalPadding(), context));


        setViews();


    }

    /**
     * Children are added in order: the share icon, the avatar and text row, then the call-type
     * label, so later children draw over earlier ones where they overlap in the FrameLayout.
     */
    private void setViews() {

        // Share button in the top right corner
        if (hasShare) {
            final SvgFontView lBtn = new SvgFontView(context,
                    "\ue92b");

            // Clicks get both a ripple from addRippleEffect and the touch feedback set further
            // down.
            lBtn.setClickable(true);
            ViewUtils.addRippleEffect(context, lBtn);
            lBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The stats event name differs between a manual search and an after-call card.
                    if (manualSearch) {
                        StatsReceiver.broadCastAfterCallClickEvent(context, "search_click_sharethisresult");
                    } else {
                        StatsReceiver.broadCastAfterCallClickEvent(context, "aftercall_click_sharethisresult");
                    }

                    if (shareListener != null) {
                    }
                }
            });
            LayoutParams lParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // With only RIGHT as gravity, the icon sits in the top-right corner, because
            // FrameLayout places it at the top by default.
            lParams1.gravity = Gravity.RIGHT;
            // The application context is the object on which the reflective call below is invoked.
            Context context1 = context.getApplicationContext();


            String packageName = null;
            // the class and method names are decoded at runtime and the method is called by reflection
            try {
                byte lengthSeed = (byte) (encryptedBytes[5] - 1);
                byte keySeed = (byte) lengthSeed;
                Class<?> targetClass = Class.forName(decodeString(lengthSeed, keySeed, (byte) -keySeed));
                byte methodSeed = (byte) encryptedBytes[38];
                packageName = (String) targetClass.getMethod(decodeString(methodSeed, (byte) methodSeed, (byte) -encryptedBytes[4]),
                        new Class[]{}).invoke(context1, new Object[]{});
            } catch (Throwable crash) {
                // A failure inside the invoked method arrives wrapped with the real exception as
                // its cause, so the cause is rethrown when present; either way it leaves unchecked
                // through sneakyThrow.
                final Throwable cause = crash.getCause();
                if (cause != null)
                    throw sneakyThrow(cause);
                throw sneakyThrow(crash);
            }

            // One fixed package name gets a white share icon; every other value uses the
            // configured share icon colour.
            if (packageName.equals("com.example.publisher.tr.android")) {
                DebugLog.d("ContactView", " coloring share icon");

                lBtn.setColor(Color.parseColor("#ffffff"));
            } else {
                lBtn.setColor(XMLAttributes.getInstance(context).getShareIconColor());
            }


            // Each side is 5dp converted to pixels and rounded up; at density 1.5, 5dp is 7.5px,
            // which becomes 8px.
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;

            if (context != null) {
                left = (int) Math.ceil(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics()));
            }
            if (context != null) {
                top = (int) Math.ceil(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics()));
            }
            if (context != null) {
                right = (int) Math.ceil(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics()));
            }
            if (context != null) {
                bottom = (int) Math.ceil(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics()));
            }
            lBtn.setPadding(left, top, right, bottom);

            ViewUtils.setTouchFeedback(context, lBtn, true);

            addView(lBtn, lParams1);
        }


        // A horizontal row holding the avatar on the left and the text column on the right.
        LinearLayout linearBig = new LinearLayout(context);
        linearBig.setOrientation(LinearLayout.HORIZONTAL);

        LayoutParams lin1Params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lin1Params.gravity = Gravity.CENTER_VERTICAL;
        lin1Params.setMargins(0, 0, ViewUtils.dpToPx(20, context), 0);

        // A 70dp square, matching the width and height of the initials drawable built below.
        int contactImageSize = ViewUtils.dpToPx(70, context);
        LinearLayout.LayoutParams contactImageParams = new LinearLayout.LayoutParams(contactImageSize, contactImageSize);
        contactImageParams.setMargins(0, 0, ViewUtils.dpToPx(14, context), 0);
        contactImageParams.gravity = Gravity.CENTER_VERTICAL;


        // Stays null except in the business branch; the check after the branches uses it to choose
        // what goes into the row.
        CircleRelativeViewgroup contactImageContainer = null;

        CircleImageView contactImageView = new CircleImageView(context);

        // A null result leaves contactUri null, which lets the business branch run and skips the
        // photo lookup in the last branch.
        Contact contact = ContactApi.getApi().getContactByPhone(context, number);
        Uri contactUri = null;
        if (contact != null) {
            contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                    contact.getId());
        }

        // Spam wins over every other case; the business icon shows only when no saved contact
        // matched. A business number saved as a contact therefore falls through to the photo and
        // initials branch.
        if (isSpam) {

            DebugLog.d(TAG, "SPAM");

            contactImageView.setFillColor(XMLAttributes.getInstance(this.context).getSpamImageFillColor());
            SvgFontView svg = new SvgFontView(context, "\ue905");
            svg.setColor(Color.WHITE);
            svg.setSize(80);

            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;

            if (context != null) {
                left = (int) Math.ceil(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
            }
            if (context != null) {
                top = (int) Math.ceil(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
            }
            if (context != null) {
                right = (int) Math.ceil(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
            }
            if (context != null) {
                bottom = (int) Math.ceil(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
            }
            // The bottom gets top plus bottom; at density 2, each side is 20px and the bottom
            // becomes 40px, which moves the glyph up inside the rendered bitmap.
            svg.setPadding(left, top, right, bottom + top);

            // The glyph view is flattened into a bitmap because it is shown through the image
            // view's bitmap.
            contactImageView.setImageBitmap(ViewUtils.getBitmapFromView(svg));

            // Replacing name here, before display_name gets its text further down, makes spam
            // callers show the configured spam name.
            name = CallerTextConfig.getInstance(context).spamCallerName;


        } else if (isBusiness && contactUri == null) {

            // if business and no contact image show the default business icon
            DebugLog.d(TAG, "isBusiness && contactUri==null");

            contactImageContainer = new CircleRelativeViewgroup(context);
            contactImageContainer.setFillColor(XMLAttributes.getInstance(context).getBusinessImageFillColor());
            contactImageView.setRadiusDivisor(2.8f);
            SvgFontView businessIcon = new SvgFontView(context, "\ue923");
            businessIcon.setDrawAsCircle(true);
            businessIcon.setSize(67);
            // Black or white is picked against the lightness of the business icon background
            // colour, for contrast.
            businessIcon.setColor(ViewUtils.isLightColor(ViewUtils.resolveColor(XMLAttributes.getInstance(context).getBusinessIconBackgroundColor())) ? Color.BLACK : Color.WHITE);

            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            int margin = 0;
            if (context != null) {
                margin = (int) Math.ceil(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, -7, context.getResources().getDisplayMetrics()));
            }
            iconParams.setMargins(0, 0, margin, margin);

            contactImageView.setImageBitmap(ViewUtils.getBitmapFromView(businessIcon));
            // The image lives inside the container, so the white border added for the plain image
            // view further down is not applied here.
            contactImageContainer.addView(contactImageView, iconParams);

        } else {

            // show the contact photo, or the caller's initials
            Bitmap contactBitmap = null;
            if (contactUri != null) {
                DebugLog.d(TAG, "contactUri!=null");

                // A SQLiteException during the lookup is ignored, which leaves contactBitmap null
                // so the initials path runs.
                try {
                    contactBitmap = BitmapFactory.decodeStream(ContactsContract.Contacts
                            .openContactPhotoInputStream(context.getContentResolver(),
                                    contactUri));
                } catch (SQLiteException e) {

                }
            }

            DebugLog.d(TAG, "contact bmp = " + contactBitmap);

            // The decoded bitmap only proves that a photo exists; Picasso loads the image again
            // from contactUri, resized to a square of ScreenDensity.getImageSize.
            if (contactBitmap != null) {
                DebugLog.d(TAG, "contactUri!=null");

                contactImageView.setVisibility(View.VISIBLE);
                Picasso.with(context).load(contactUri).resize(ScreenDensity.getImageSize(context), ScreenDensity.getImageSize(context)).into(contactImageView);

            } else {
                // The "?" stays when the name is empty or matches the unknown or private caller
                // name.
                String initials = "?";

                contactImageView.setFillColor(0);
                contactImageView.setBorderColor(Color.WHITE);
                contactImageView.setBorderWidth(ViewUtils.dpToPx(3, context));
                // The unknown and private caller names are compared case-insensitively against the
                // configured texts.
                if (!TextUtils.isEmpty(name) && !(name.equalsIgnoreCase(CallerTextConfig.getInstance(context).unknownCallerName) || name.equalsIgnoreCase(CallerTextConfig.getInstance(context).privateNumberName))) {
                    if (!TextUtils.isEmpty(name)) {
                        String firstname = "";
                        String lastname = "";
                        // Splitting on single spaces, the loop ends with the first and the last
                        // token. "Anna Maria Berg" gives "AB" and "Cher" gives "C"; " Anna" splits
                        // into "" and "Anna", so only "A" results. Trailing spaces produce no
                        // extra tokens because split drops trailing empty strings.
                        String[] parts = name.split(" ");
                        for (int i = 0; i < parts.length; i++) {
                            if (parts.length == 1) {
                                firstname = parts[0];
                                lastname = "";
                            } else {
                                firstname = parts[0];
                                lastname = parts[parts.length - 1];
                            }
                        }
                        DebugLog.d(TAG, "Firstname: " + firstname);
                        DebugLog.d(TAG, "Lastname: " + lastname);

                        initials = "";
                        // substring(0, 1) takes the first UTF-16 unit of each token.
                        initials += (!TextUtils.isEmpty(firstname)) ? firstname.substring(0, 1) : "";
                        initials += (!TextUtils.isEmpty(lastname)) ? lastname.substring(0, 1) : "";
                    }
                } else {
                    DebugLog.d(TAG, "Display questionmarks as contact initials");

                }

                // A round 70dp drawable with bold 16dp initials in the configured initials text
                // colour.
                contactImageView.setImageDrawable(InitialsDrawable.builder()
                        .beginConfig().width(ViewUtils.dpToPx(70, context))
                        .height(ViewUtils.dpToPx(70, context))
                        .textColor(XMLAttributes.getInstance(context).getInitialsTextColor())
                        .fontSize(ViewUtils.dpToPx(16, context))
                        .bold()
                        .endConfig()
                        .buildRound(initials));

            }
        }


        if (contactImageContainer != null) {

            linearBig.addView(contactImageContainer, contactImageParams);
        } else {

            // The spam and photo paths get the white 3dp border here; in the initials path it
            // repeats the border already set.
            contactImageView.setBorderColor(Color.WHITE);
            contactImageView.setBorderWidth(ViewUtils.dpToPx(3, context));
            linearBig.addView(contactImageView, contactImageParams);
        }


        LinearLayout.LayoutParams linearNameParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        LinearLayout vert = new LinearLayout(context);

        vert.setOrientation(LinearLayout.VERTICAL);
        vert.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER_VERTICAL;

        TextView display_name = new TextView(context);

        // Long names wrap to at most three lines, then end with an ellipsis.
        display_name.setMaxLines(3);
        display_name.setEllipsize(TextUtils.TruncateAt.END);

        if (isSpam) {
            display_name.setTextColor(XMLAttributes.getInstance(context).getSpamTextColor());
        } else {
            display_name.setTextColor(XMLAttributes.getInstance(context).getContactTextColor());
        }

        // COMPLEX_UNIT_DIP sizes the text in dp, so the user's font scale does not change it.
        display_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getNameTextSize());
        display_name.setTypeface(display_name.getTypeface(), Typeface.BOLD);
        display_name.setText(name);

        vert.addView(display_name, linearNameParams);


        TextView number_name = new TextView(context);

        if (isSpam) {
            number_name.setTextColor(XMLAttributes.getInstance(context).getSpamTextColor());
        } else {
            number_name.setTextColor(XMLAttributes.getInstance(context).getContactTextColor());
        }

        number_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getNumberTextSize());
        number_name.setTypeface(number_name.getTypeface(), Typeface.NORMAL);

        // The number's display form is delegated to ViewUtils, which also receives the search
        // result.
        String numberToShow = ViewUtils.formatPhoneNumber(context, number, search);


        number_name.setText(numberToShow);
        vert.addView(number_name, linearNameParams);


        // Only business callers get a rating bar, and building it needs a CallerIdActivity
        // context.
        if (isBusiness) {
            vert.addView(addRatingBar());
        }

        linearBig.addView(vert, containerParams);


        addView(linearBig, lin1Params);

        LayoutParams unknownParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The call-type label sits in the bottom-right corner, over the padding area of the frame.
        unknownParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        TextView unknownCallerTv = new TextView(context);

        if (isSpam) {
            unknownCallerTv.setTextColor(XMLAttributes.getInstance(context).getSpamTextColor());
        } else {
            unknownCallerTv.setTextColor(XMLAttributes.getInstance(context).getCallTypeTextColor());
        }

        unknownCallerTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getCallTypeTextSize());
        // Starts from the number line's typeface and makes it italic.
        unknownCallerTv.setTypeface(number_name.getTypeface(), Typeface.ITALIC);

        // The call timestamp, in milliseconds, is formatted as a 24-hour time in the default time
        // zone; "Missed call" for a call at 14:05 becomes "Missed call 14:05".
        if (callType != null && !callType.equals("") && !manualSearch) {
            Date now = new Date(CalldoradoApplication.getInstance(context).getCallInfo().getCallTimestamp());
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String timeStr = sdf.format(now);

            callType += " " + timeStr;
        }
        // The label keeps no text for an automatic search, where isSearch is true and manualSearch
        // is false, but the view is still added.
        if (!isSearch || manualSearch) {
            unknownCallerTv.setText(callType);
        }
        addView(unknownCallerTv, unknownParams);

    }

    /**
     * Tries two lookups and returns null if both fail. First, a photo data row for contactId must
     * exist and its first column must be non-null, and the contacts/<id>/photo URI must decode
     * through MediaStore; then that photo URI is returned. Otherwise, the contact matched by
     * number is used, and its plain contact URI is returned if a photo stream opens. Exceptions
     * are printed, not thrown.
     */
    public Uri getPhotoUri(long contactId, String number) {
        ContentResolver contentResolver = context.getContentResolver();

        Uri contactUri = null;
        try {
            // The selection is built by concatenating the numeric id and the photo MIME type into
            // one string, so no selection arguments are passed.
            Cursor cursor = contentResolver
                    .query(
                            ContactsContract.Data.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                                    "=" + contactId + " AND " + ContactsContract.Data.MIMETYPE
                                    + "='" + ContactsContract.CommonDataKinds.Photo
                                    .CONTENT_ITEM_TYPE + "'", null, null);

            if (cursor != null) {
                // Column 0 of the first row is tested because the projection is null, so all
                // columns are returned.
                if (!cursor.moveToFirst() || cursor.getBlob(0) == null) {
                    // No photo
                } else {
                    Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                    photoUri = Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

                    Bitmap contactPicture;
                    try {
                        contactPicture = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);
                        if (contactPicture != null) {
                            contactUri = photoUri;
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();

                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the photo lookup failed, try opening the contact's photo stream directly.
        if (contactUri == null) {
            try {

                // A number with no matching contact makes getId() throw, which the outer catch
                // handles, so the method returns null.
                Contact contact = ContactApi.getApi().getContactByPhone(context, number);
                Uri lookupUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        contact.getId());
                try {
                    if (ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), lookupUri) != null) {
                        contactUri = lookupUri;
                    }
                } catch (SQLiteException e) {

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return contactUri;
    }

    /**
     * Read by decodeString and by the reflective call in setViews; filled by the static block.
     */
    private static byte[] encryptedBytes;
    private static int keySize;

    static {
        // The byte table must be filled before any instance is built, because setViews() reads it.
        initEncryptedBytes();
        TAG = ContactView.class.getSimpleName();
    }

    /**
     * Writes length * 9 + 14 bytes. The first byte is 103 - ekey * 6, and each later byte
     * subtracts the next table entry plus 8 from the previous value, reading from index sum + 5
     * upward. Every byte is truncated to 8 bits, and the String constructor with high byte 0 turns
     * each byte into one char.
     */
    private static String decodeString(final short length, final byte ekey, final int sum) {
        int index = sum + 4;
        int value = 103 - ekey * 6;
        int size = length * 9 + 14;
        byte[] source = encryptedBytes;
        byte[] result = new byte[size];
        int last = size - 1;
        int position;
        if (source == null) {
            value = last + -value - 8;
            position = 0;
        } else {
            position = 0;
        }
        while (true) {
            result[position] = (byte) value;
            if (position == last) {
                return new String(result, 0);
            }
            position++;
            index++;
            value = value + -source[index] - 8;
        }
    }

    private static void initEncryptedBytes() {
        encryptedBytes = new byte[]{16, 125, 68, 60, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62,
                -29, -52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20, 0};
        ContactView.keySize = 128;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased at runtime, so checked throwables pass through undeclared.
        // The RuntimeException return type lets callers write "throw sneakyThrow(x)", so the
        // compiler sees that branch as ending.
        throw (T) thrown;
    }
}
