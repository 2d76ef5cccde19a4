/*
 * Builds in code a horizontal row: a 72 dp circular caller image on the left and, on the right, a
 * vertical column of text with quick-action buttons. The column holds the name with a trailing
 * "..." view, the number, the country or address, then a row with SMS, mute and custom views. The
 * constructor stores the caller data and calls init, which calls setViews; setImage chooses the
 * image and may re-parent civ into a circle group. setWicContactView switches between an unfolded
 * and a folded layout and re-creates the logo. The setters update the same views after
 * construction, and button taps go to the QuickActionListener.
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
import android.text.TextUtils.TruncateAt;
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

import java.io.InputStream;

public class WICContactViewExpandedA extends RelativeLayout {
	private static final String TAG = "WICContactViewExpandedA";
	private TextView nameTv;
	private TextView dancingTv;
	private LinearLayout outerLl;
	private TextView countryTv;
	private TextView numberTv;
	private Context context;
	private boolean isSpam;
	private boolean isBusiness;
	private String number;
	private String country;
	private String name;
	private LinearLayout dancingTvLl;
	private LinearLayout.LayoutParams imageLp;
	private CircleImageView civ;
	private CircleRelativeViewgroup crv = null;
	private LinearLayout logoLayout;
	private LinearLayout innerTvLl;
	private SvgFontView muteButton;
	private SvgFontView wicSMSButton;
	private LinearLayout quickActionView;
	private LinearLayout customViewLl;
	private QuickActionView.QuickActionListener quickActionListener;
	private boolean skipUnknownImage = false;
	private final XMLAttributes xmlAttributes;
	private ClientConfig clientConfig;

	/**
	 * Normalises the name before anything is built, because setViews writes this.name straight
	 * into nameTv.
	 */
	public WICContactViewExpandedA(final Context context, final String name, final String number, final String country,
			final boolean isSpam, final boolean isBusiness,
			final QuickActionView.QuickActionListener quickActionListener) {
		super(context);
		this.context = context;
		// On API levels above 10, every "..." in a non-null name is removed, so "Anna..." is
		// stored as "Anna".
		if (Build.VERSION.SDK_INT > 10 && name != null) {
			this.name = name.replace("...", "");
		} else {
			this.name = name;
		}

		// This test reads the argument as passed, not the stripped field, so only a null or empty
		// argument falls back to CallSettings' defaultName.
		if(name == null || name.isEmpty()){
			this.name = CallSettings.getInstance(context).defaultName;
		}
		this.number = number;
		this.country = country;
		this.isSpam = isSpam;
		this.isBusiness = isBusiness;
		this.quickActionListener = quickActionListener;
		// Both are assigned before init because setViews reads clientConfig through setTextColors
		// and setImage; assigning them later would make those reads hit null.
		xmlAttributes = XMLAttributes.getInstance(context);
		clientConfig = CalldoradoApplication.getInstance(context).getConfig();
		init();
	}

	private void init() {
		android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// Full width and wrapped height; setWicContactView later reads getLayoutParams() and edits
		// its height, which depends on these params being set here.
		setLayoutParams(lp);
		setViews();
	}

	private void setViews() {
		outerLl = new LinearLayout(context);
		outerLl.setOrientation(LinearLayout.HORIZONTAL);
		// Inside this RelativeLayout the row is centred vertically and pinned to the left edge.
		LayoutParams outerLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		outerLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		outerLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		outerLl.setGravity(Gravity.CENTER_VERTICAL);

		// imageLp is kept as a field so that setImage can give a replacement circle group the same
		// 72 dp square slot that civ held.
		int dpSize = ViewUtils.dpToPx(72, context);
		imageLp = new LinearLayout.LayoutParams(dpSize, dpSize);
		imageLp.gravity = Gravity.CENTER_VERTICAL;

		// ImageView
		civ = new CircleImageView(context);

		// textview container
		innerTvLl = new LinearLayout(context);
		innerTvLl.setOrientation(LinearLayout.VERTICAL);
		int padding = ViewUtils.dpToPx(10, context);
		innerTvLl.setPadding(padding, 0, padding, 0);

		// imageView

		civ.setBorderColor(Color.WHITE);
		// The border starts at zero; setCallerImageAndInitial later widens it to 2 dp.
		civ.setBorderWidth(0);

		// civ is added to outerLl first, so in the business branch of setImage crv takes civ's
		// slot.
		outerLl.addView(civ, imageLp);
		// This runs before nameTv exists, so the centerWicText call at the end of setImage finds
		// nameTv null and does nothing during construction.
		setImage(isSpam, isBusiness, number);

		LinearLayout.LayoutParams innerTv2Lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		innerTv2Lp.gravity = Gravity.CENTER_VERTICAL;

		// weightlp makes nameTv fill the row at first; a single wrapLp instance is shared by
		// dancingTv, numberTv and countryTv.
		LinearLayout.LayoutParams weightlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// titledanceLayout

		dancingTvLl = new LinearLayout(context);
		dancingTvLl.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams danceLl_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		dancingTvLl.setLayoutParams(danceLl_lp);

		// Title
		nameTv = new TextView(context);
		nameTv.setMaxLines(1);
		nameTv.setEllipsize(TruncateAt.END);
		nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		nameTv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
		DebugLog.log(TAG, "setting wic name. name = " + name);
		nameTv.setText(name);
		nameTv.setGravity(Gravity.CENTER_HORIZONTAL);
		nameTv.setLayoutParams(weightlp);

		dancingTvLl.addView(nameTv);

		dancingTv = new TextView(context);
		dancingTv.setLayoutParams(wrapLp);
		// The "..." sits beside the name until stopDance hides it.
		dancingTv.setText("...");
		dancingTvLl.addView(dancingTv);

		innerTvLl.addView(dancingTvLl);

		// number
		numberTv = new TextView(context);
		numberTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		numberTv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		numberTv.setMaxLines(1);
		numberTv.setEllipsize(TruncateAt.END);
		numberTv.setText(number);
		numberTv.setGravity(Gravity.CENTER_HORIZONTAL);
		numberTv.setLayoutParams(wrapLp);
		innerTvLl.addView(numberTv, wrapLp);

		// Country
		countryTv = new TextView(context);
		countryTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		countryTv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
		countryTv.setMaxLines(1);
		countryTv.setEllipsize(TruncateAt.END);
		countryTv.setText(country);
		countryTv.setGravity(Gravity.CENTER_HORIZONTAL);
		countryTv.setLayoutParams(wrapLp);
		innerTvLl.addView(countryTv);
		// The country line starts hidden and is shown only for a non-empty value that is not the
		// text "null" in any case, so "NULL" stays hidden.
		countryTv.setVisibility(View.GONE);

		if (country != null && !country.isEmpty() && !country.equalsIgnoreCase("null")) {
			countryTv.setVisibility(View.VISIBLE);
		}

		int quickActionPadding = ViewUtils.dpToPx(4, context);

		LinearLayout.LayoutParams viewLl_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int layoutParamsMarginX;
		if(context != null){
			// Converts -4 dp to pixels and rounds up; for negatives ceil rounds toward zero, so at
			// density 2.625 the value -10.5 becomes -10. Without a context the margin is 0.
			layoutParamsMarginX = (int)Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -4, context.getResources().getDisplayMetrics()));
		}else{
			layoutParamsMarginX =0;
		}
		viewLl_lp.setMargins(layoutParamsMarginX, 0, 0, 0);
		quickActionView = new LinearLayout(context);
		quickActionView.setOrientation(LinearLayout.HORIZONTAL);
		// A weight sum of 3 matches the weight of 1 that getActionLp gives each action button.
		quickActionView.setWeightSum(3f);
		quickActionView.setLayoutParams(viewLl_lp);
		quickActionView.setPadding(quickActionPadding, 0, 0, 0);

		// The mute button stays hidden until setWicMuteButtonVisibility(true).
		muteButton = new SvgFontView(context, "\ue902");
		muteButton.setVisibility(View.GONE);
		muteButton.setSize(20);

		muteButton.setPadding(quickActionPadding, quickActionPadding, quickActionPadding, 0);
		ViewUtils.styleView(context, muteButton, true);

		muteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				quickActionListener.onMute();
			}
		});

		wicSMSButton = new SvgFontView(context, "\ue906");
		wicSMSButton.setVisibility(View.GONE);
		wicSMSButton.setSize(20);

		wicSMSButton.setPadding(quickActionPadding, quickActionPadding, quickActionPadding, 0);
		ViewUtils.styleView(context, wicSMSButton, true);

		wicSMSButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				quickActionListener.onSms();
			}
		});

		LinearLayout.LayoutParams lpPhoneTv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		customViewLl = new LinearLayout(context);
		customViewLl.setPadding(quickActionPadding, quickActionPadding, quickActionPadding, 0);
		customViewLl.setGravity(Gravity.CENTER_HORIZONTAL);
		customViewLl.setLayoutParams(lpPhoneTv);

		// The SMS button joins the row only if SEND_SMS is held at construction; otherwise it is
		// never attached, and setWicSMSVisibility cannot bring it on screen.
		if (ViewUtils.hasPermission(context, Manifest.permission.SEND_SMS)) {
			quickActionView.addView(wicSMSButton, getActionLp());
		}
		// Children are added in this order: the SMS button (if added), the mute button, then the
		// container for custom views.
		quickActionView.addView(muteButton, getActionLp());
		quickActionView.addView(customViewLl);
		innerTvLl.addView(quickActionView);

		// Colours are applied only after all six coloured views exist, because setTextColors also
		// writes to muteButton and wicSMSButton.
		setTextColors(true, isSpam);

		outerLl.addView(innerTvLl, innerTv2Lp);
		addView(outerLl, outerLp);
	}

	/**
	 * Spam callers get the XMLAttributes text colour on the name, the "...", the number, the
	 * country and both buttons; all other callers get the client config's default colour.
	 */
	public void setTextColors(boolean isWicUnfolded, boolean isSpam) {
		if(isSpam) {
			nameTv.setTextColor(XMLAttributes.getInstance(context).getTextColor());
			dancingTv.setTextColor(XMLAttributes.getInstance(context).getTextColor());
			numberTv.setTextColor(XMLAttributes.getInstance(context).getTextColor());
			countryTv.setTextColor(XMLAttributes.getInstance(context).getTextColor());
			muteButton.setColor(XMLAttributes.getInstance(context).getTextColor());
			wicSMSButton.setColor(XMLAttributes.getInstance(context).getTextColor());
		} else {
			nameTv.setTextColor(clientConfig.getDefaultColor());
			dancingTv.setTextColor(clientConfig.getDefaultColor());
			numberTv.setTextColor(clientConfig.getDefaultColor());
			countryTv.setTextColor(clientConfig.getDefaultColor());
			muteButton.setColor(clientConfig.getDefaultColor());
			wicSMSButton.setColor(clientConfig.getDefaultColor());
		}
	}

	/**
	 * Restyles the name for a left-aligned, full-width, single-line bold layout and asks for a
	 * redraw.
	 */
	public void updateViews() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Title
		nameTv.setMaxLines(1);
		nameTv.setEllipsize(TruncateAt.END);
		nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		nameTv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
		nameTv.setGravity(Gravity.LEFT);
		nameTv.setLayoutParams(lp);
		nameTv.invalidate();
	}

	/**
	 * Looks up a contact by number, then picks one of three images: a spam icon, a business icon
	 * in a circle group when no contact matched, or the contact photo; with no photo, civ is
	 * hidden.
	 */
	public void setImage(boolean isSpam, boolean isBusiness, String number) {

		if ((isSpam || isBusiness)) {
			skipUnknownImage = true;
		}

		Contact contact = null;
		Uri contactUri = null;

		// The lookup runs only with READ_CONTACTS granted and a non-empty number; otherwise
		// contactUri stays null.
		if (PermissionUtils.hasPermission(context, Manifest.permission.READ_CONTACTS) && number != null && !number.isEmpty()) {

			contact = ContactApi.getApi().getContactByPhone(this.context, number);

			if (contact != null) {
				// Appends the contact id to the contacts content URI, for example id 42 gives a
				// URI ending in "/contacts/42".
				contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId());
			}
		}

		if (contactUri != null) {
			DebugLog.log(TAG, "contactUri=" + contactUri.toString());
		}
		DebugLog.log(TAG, "Image isSpam:" + isSpam + ", isBusiness:" + isBusiness);

			// civ is made visible before the branches; the final branch can hide it again.
			civ.setVisibility(View.VISIBLE);
		// Spam is tested first, so it wins over the business flag and over a matching contact.
		if (isSpam) {
			SvgFontView sfv = new SvgFontView(context, "\ue905");
			sfv.setColor(Color.WHITE);
			sfv.setSize(80);
			int padding;
			if(context != null){
				// Ten dp of padding on three sides and double that at the bottom; at density 2.0
				// that is 20 px of padding and 40 px at the bottom.
				padding = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
			}else{
				padding = 0;
			}
			sfv.setPadding(padding, padding,padding,padding+padding);
			civ.setImageBitmap(ViewUtils.toBitmap(sfv));
			ViewUtils.setBorderPadding(civ, Color.TRANSPARENT, ViewUtils.dpToPx(33, context));
			civ.setFillColor(XMLAttributes.getInstance(context).getFillColor());
		} else if ((isBusiness && contactUri == null)) {
			DebugLog.log(TAG, "Image isBusiness && contact==null");
			DebugLog.log(TAG, "getWic_bg_color=" + clientConfig.getWicBgColor());

			crv = new CircleRelativeViewgroup(context);
			int contactImageSize;
			if(getContext() != null){
				// A radius of 33 dp, for example 99 px at density 3.0.
				contactImageSize = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, getContext().getResources().getDisplayMetrics()));
			}else{
				contactImageSize=0;
			}
			crv.setmDrawableRadius(contactImageSize);
			if (XMLAttributes.getInstance(context).getWicBgColor() == Color.TRANSPARENT) {
				DebugLog.log(TAG, "altering wic busines icon color");
			}
			crv.setFillColor(Color.BLACK);
			DebugLog.log(TAG, "WIC image bg color = " + XMLAttributes.getInstance(context).getWicBgColor());

			civ.setRadiusDivisor(2.8f);
			civ.setBorderWidth(0);

			civ.setImageBitmap(ViewUtils.toBitmap(getBusinessIcon()));
			ViewUtils.setBorderPadding(civ, Color.TRANSPARENT, ViewUtils.dpToPx(33, context));

			// The index is read before civ is removed so that crv goes into the same position;
			// after setViews, civ is the first child, at index 0.
			int index = outerLl.indexOfChild(civ);

			civ.setFillColor(Color.TRANSPARENT);
			outerLl.removeView(civ);

			// An exception while re-parenting is only printed; civ has already been removed from
			// outerLl at that point.
			try {
				crv.addView(civ, getBusinessLayoutParams());
				outerLl.addView(crv, index, imageLp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			DebugLog.log(TAG, "contactUri!=null");
			Bitmap bmp = null;
			if (contactUri != null) {
				try {
					// The decoded bitmap only tests whether a photo exists; a SQLiteException
					// leaves bmp null, which leads to the hidden-image path.
					InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
					bmp = BitmapFactory.decodeStream(input);
				} catch (SQLiteException e) {
				}
			}

			if (bmp != null) {
				DebugLog.log(TAG, "Image bmp!=null, we have a contact image");
				// Picasso loads the photo from the contact URI into civ, resized to a square of
				// DisplayUtils' contact image size.
				Picasso.with(context).load(contactUri)
						.resize(DisplayUtils.getContactImageSize(context), DisplayUtils.getContactImageSize(context)).into(civ);
				civ.setBorderWidth(0);
				civ.setFillColor(XMLAttributes.getInstance(context).getWicBgColor());
			} else {
				DebugLog.log(TAG, "Image not existent on contact, using initals");
					// With no photo, civ is hidden; setCallerImageAndInitial can show it again
					// with initials.
					civ.setVisibility(View.GONE);
			}
		}

		// Re-lays out the text now that civ's image may have changed.
		centerWicText();

	}

	/**
	 * On API levels above 10, a non-null name is shown with "..." removed, even if that leaves it
	 * empty; defaultName is used for null, and on older levels also for an empty name.
	 */
	public void setName(String name) {
		if (nameTv != null) {
			if (Build.VERSION.SDK_INT > 10 && name != null) {
				nameTv.setText(name.replace("...", ""));
			} else {
				if(name ==null || name.isEmpty()){
					nameTv.setText(CallSettings.getInstance(context).defaultName);
				} else {
					nameTv.setText(name);
				}
			}
		}
	}

	/**
	 * The displayed text is the result of format() on the application's phone number formatter.
	 */
	public void setPhone(String number, Search search) {
		if (numberTv != null)
			numberTv.setText(CalldoradoApplication.getInstance(context).getPhoneNumberFormatter().format());
	}

	/**
	 * This only ever turns the address line on, never off; an empty or "null" address leaves its
	 * visibility as it was.
	 */
	public void setAddress(String address) {
		if (countryTv != null) {

			countryTv.setText(address);
			countryTv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

			if (address != null && !address.isEmpty() && !address.equalsIgnoreCase("null")) {
				countryTv.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Each call builds a new logo view. When unfolded, a 25 dp box is offset 47 dp from the top
	 * and left; 47 + 25 = 72 dp, so the box ends at the image slot's edge. When folded, a
	 * full-width row aligns the logo to the right.
	 */
	public void setLogoIvDimens(boolean isWicUnfolded) {
		ImageView logoIv = new ImageView(context);
		DebugLog.log(TAG, "isWicUnfolded=" + isWicUnfolded);
		if (isWicUnfolded) {
			logoIv.setImageBitmap(ViewUtils.getLogoBitmap(context, 70));
			setPadding((int) ViewUtils.dpToPx(4, context), (int) ViewUtils.dpToPx(4, context),
					(int) ViewUtils.dpToPx(4, context), (int) ViewUtils.dpToPx(4, context));

			RelativeLayout.LayoutParams imageviewRl_lp = new RelativeLayout.LayoutParams(
					(int) ViewUtils.dpToPx(25, context), (int) ViewUtils.dpToPx(25, context));
			imageviewRl_lp.setMargins((int) ViewUtils.dpToPx(47, context), (int) ViewUtils.dpToPx(47, context), 0, 0);

			// The previous logo container is removed first, so repeated fold and unfold calls do
			// not stack logos.
			if (logoLayout != null) {
				removeView(logoLayout);
			}
			logoLayout = new LinearLayout(context);
			logoLayout.setLayoutParams(imageviewRl_lp);
			logoLayout.addView(logoIv);
			addView(logoLayout);
		} else {
			logoIv.setImageBitmap(ViewUtils.getLogoBitmap(context, 60));
			setPadding((int) ViewUtils.dpToPx(12, context), (int) ViewUtils.dpToPx(16, context),
					(int) ViewUtils.dpToPx(6, context), (int) ViewUtils.dpToPx(6, context));
			android.widget.RelativeLayout.LayoutParams imageviewRl_lp = new android.widget.RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);

			if (logoLayout != null) {
				removeView(logoLayout);
			}
			logoLayout = new LinearLayout(context);
			logoLayout.setLayoutParams(imageviewRl_lp);
			logoLayout.setGravity(Gravity.RIGHT);
			logoLayout.addView(logoIv);
			addView(logoLayout);
		}

	}

	private SvgFontView getBusinessIcon() {
		SvgFontView svgFontView = new SvgFontView(context, "\ue923");
		svgFontView.setDrawAsCircle(true);
		svgFontView.setSize(72);
		svgFontView.setColor(Color.WHITE);
		return svgFontView;
	}

	/**
	 * Anchors civ to the bottom-right of crv with -9 dp margins; ceil rounds toward zero, so at
	 * density 1.5 the value -13.5 becomes -13 px.
	 */
	private ViewGroup.LayoutParams getBusinessLayoutParams() {
		LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		int marginSides;
		if(context!=null){
			marginSides = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -9, context.getResources().getDisplayMetrics()));
		}else{
			marginSides = 0;
		}
		lp.setMargins(0, 0, marginSides, marginSides);
		return lp;
	}

	/**
	 * Both states keep the height at wrap_content; the unfolded state restores the number, the
	 * image and any non-empty country line, and the folded state hides them and shrinks the name
	 * to 12 dp.
	 */
	public void setWicContactView(boolean isWicUnfolded) {
		DebugLog.log(TAG, "setWicContactView()    open = " + isWicUnfolded);

		if (isWicUnfolded) {

			// getLayoutParams() returns the params set in init, so it is not null here.
			android.view.ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

			setLayoutParams(lp);

			nameTv.setMaxLines(1);
			nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			nameTv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
			numberTv.setVisibility(View.VISIBLE);
			// The country line comes back only if it has text; an empty text keeps it hidden.
			if (!countryTv.getText().toString().isEmpty()) {
				countryTv.setVisibility(View.VISIBLE);
			}
			civ.setVisibility(View.VISIBLE);

			setLogoIvDimens(true);

			LinearLayout.LayoutParams title2Lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			dancingTvLl.setLayoutParams(title2Lp);
		} else {

			android.view.ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

			setLayoutParams(lp);
			nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			numberTv.setVisibility(View.GONE);
			countryTv.setVisibility(View.GONE);
			civ.setVisibility(View.GONE);
			setLogoIvDimens(false);

			// When folded, the name row wraps its content and drops 5 dp from the top.
			LinearLayout.LayoutParams title2Lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			title2Lp.setMargins(0, ViewUtils.dpToPx(5, context), 0, 0);
			dancingTvLl.setLayoutParams(title2Lp);

		}

		// The image visibility has just changed, so the text layout is reset.
		centerWicText();
	}

	/**
	 * Shows a grey placeholder for blank names and for the unknown, hidden or unavailable names
	 * (compared case-insensitively), and initials otherwise. If the business icon is enabled, it
	 * then replaces either bitmap.
	 */
	public void setCallerImageAndInitial(String name) {
		civ.setVisibility(View.VISIBLE);
		civ.setBorderWidth(ViewUtils.dpToPx(2, context));
		DebugLog.log(TAG, "setCallerImageAndInitial()    name = " + name);

		if (TextUtils.isEmpty(name) || TextUtils.getTrimmedLength(name) == 0
				|| name.equalsIgnoreCase(CallSettings.getInstance(context).unknownName)
				|| name.equalsIgnoreCase(CallSettings.getInstance(context).hiddenName)
				|| name.equalsIgnoreCase(CallSettings.getInstance(context).unavailableName)) {
			DebugLog.log(TAG, "Display unknown placeholder image");
			SvgFontView unknownIv = new SvgFontView(context, "\ue911");
			unknownIv.setColor(Color.parseColor("#A4A4A4"));
			unknownIv.setSize(80);
			int unknownPadding;
			if (context != null){
				unknownPadding = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics()));
			}else{
				unknownPadding = 0;
			}
			unknownIv.setPadding(unknownPadding, unknownPadding, unknownPadding, unknownPadding);
			ViewUtils.setBorderPadding(civ, Color.WHITE, ViewUtils.dpToPx(33, context));
			try {
				civ.setImageBitmap(ViewUtils.toBitmap(unknownIv));
			} catch (Exception e) {
			}
		} else {
			if (!TextUtils.isEmpty(name)) {
				DebugLog.log(TAG, "Name NOT empty");
				// Example: "Mary Ann Smith" gives firstname "Mary" and lastname ".Smith", so the
				// initials are "M" + ".S" = "M.S"; a single word "Mary" gives "M".
				String[] nameArray = name.split(" ");
				String firstname = "";
				String lastname = "";
				for (int i = 0; i < nameArray.length; i++) {
					if (nameArray.length == 1) {
						firstname = nameArray[0];
						lastname = "";
					} else {
						firstname = nameArray[0];
						lastname = "." + nameArray[nameArray.length - 1];
					}
				}
				DebugLog.log(TAG, "Firstname: " + firstname);
				DebugLog.log(TAG, "Lastname: " + lastname);

				// The lastname substring takes two characters because the first one is the "."
				// added above.
				String initalsText = (!TextUtils.isEmpty(firstname) ? firstname.substring(0, 1) : "")
						+ (!TextUtils.isEmpty(lastname) ? lastname.substring(0, 2) : "");
				InitialsDrawable drawable = new InitialsDrawable.Builder().withDefaults()
						.width(ViewUtils.dpToPx(72, context)).height(ViewUtils.dpToPx(72, context))
						.color(clientConfig.getDefaultColor()).fontSize(ViewUtils.dpToPx(20, context))
						.bold().circle().text(initalsText);
				civ.setImageDrawable(drawable);
				civ.setFillColor(clientConfig.getWicBgColor());
			}
		}

		// Runs after both branches, so an enabled business icon overrides the placeholder or the
		// initials in civ.
		if (CalldoradoApplication.getInstance(context).getConfig().isBusinessIconEnabled() ) {
			SvgFontView svgFontView = new SvgFontView(context,"\ue923");
			svgFontView.setSize(60);
			svgFontView.setColor(Color.WHITE);
			int padding;
			if(context != null){
				padding = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics()));
			}else{
				padding = 0;
			}
			svgFontView.setPadding(padding, padding, padding, padding);
			civ.setImageBitmap(ViewUtils.toBitmap(svgFontView));
		}
	}

	/**
	 * Hides the "..." beside the name; nothing here shows it again.
	 */
	public void stopDance() {
		dancingTv.setVisibility(View.GONE);
	}

	/**
	 * Whichever way civ.hasImage() answers, the name, number and country get wrap-content params
	 * and left gravity, which replaces the full-width params nameTv got in setViews. The nameTv
	 * check makes this a no-op while the views are still being built.
	 */
	public void centerWicText() {
		if (nameTv != null) {
			if (civ.hasImage()) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				nameTv.setLayoutParams(lp);
				numberTv.setLayoutParams(lp);
				countryTv.setLayoutParams(lp);
				nameTv.setGravity(Gravity.LEFT);
				numberTv.setGravity(Gravity.LEFT);
				countryTv.setGravity(Gravity.LEFT);
				DebugLog.log(TAG, "centerWicText WRAP_CONTENT");
			} else {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				nameTv.setLayoutParams(lp);
				numberTv.setLayoutParams(lp);
				countryTv.setLayoutParams(lp);
				nameTv.setGravity(Gravity.LEFT);
				numberTv.setGravity(Gravity.LEFT);
				countryTv.setGravity(Gravity.LEFT);
				DebugLog.log(TAG, "centerWicText MATCH_PARENT");
			}
			this.invalidate();
		}
	}

	public LinearLayout getOuterLl() {
		return outerLl;
	}

	/**
	 * Each added view is sized to 20 dp square and appended to customViewLl; removeCustomView
	 * clears them all at once.
	 */
	public void addCustomView(View view) {
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewUtils.dpToPx(20, context),
				ViewUtils.dpToPx(20, context)));
		customViewLl.addView(view);
	}

	public void removeCustomView() {
		customViewLl.removeAllViews();
	}

	/**
	 * The SMS button is shown only on API 23 and above.
	 */
	public void setWicSMSVisibility(boolean show) {
		if (show && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			wicSMSButton.setVisibility(View.VISIBLE);
		} else {
			wicSMSButton.setVisibility(View.GONE);
		}
	}

	public void setWicMuteButtonVisibility(boolean show) {
		if (show) {
			muteButton.setVisibility(View.VISIBLE);
		} else {
			muteButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A new params object is returned on each call because each button needs its own; a weight of
	 * 1 shares the row's weight sum of 3.
	 */
	public LinearLayout.LayoutParams getActionLp() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1f;
		return lp;
	}
}
