/*
 * Builds the caller-information card inside a layout handed in by the caller. The constructor
 * stores the call details and then runs init, which finds the child views in that layout and fills
 * them in a fixed order. The bar gradient and icon colors switch on whether the call is spam;
 * otherwise they come from the client config. The contact picture is a device contact photo, a
 * business or spam glyph, initials, or a placeholder. Phone and contact taps go to the
 * AcContentViewListener passed in, and a static byte table with decodeString yields names that are
 * invoked by reflection on the context to get a string.
 */
package com.calldorado.android.ui.CardViews;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callerid.CallSettings;
import app.callerid.StringUtils;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.contact.Contact;
import com.calldorado.android.contact.ContactApi;
import com.calldorado.android.ui.DisplayUtils;
import com.calldorado.android.ui.HeaderView;
import com.calldorado.android.ui.views.CircleImageView;
import com.calldorado.android.ui.views.CircleRelativeViewgroup;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.android.ui.wic.InitialsDrawable;
import com.calldorado.data.Search;
import com.calldorado.util.ViewUtils;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.util.Calendar;

import lombok.SneakyThrows;

public class CardCallerInfo extends LinearLayout
{
	private int						debugCounter	= 0;
	/**
	 * Width in pixels, compared with the display's widthPixels in checkScreenSize; at or below it
	 * the duration text is hidden.
	 */
	private final int SCREEN_WIDTH_LIMIT			= 576;
	private static final String TAG					= CardCallerInfo.class
															.getSimpleName();

	/**
	 * Receives taps from the card; neither callback fires when the constructor got a null
	 * listener.
	 */
	public interface AcContentViewListener
	{
		public void onPhoneClick();

		public void onContactClick();
	}

	/**
	 * Every child view looked up in init comes from this layout, not from this LinearLayout
	 * itself, which stays empty.
	 */
	private ViewGroup baseMainLayout;
	private Context context;
	private String name;
	private boolean isBusiness;
	private String number;
	private boolean manualSearch;
	private boolean isSpam;
	private boolean isSearch;
	private boolean isInContacts;
	private Search search;
	private String callType;

	private TextView contactNameTV, phonenumberTV, calldurationTV, callStatusTV;

	private RelativeLayout phoneImageContainer, appIconContainer, contactViewContainer, phoneIconContainerCollapsed;

	private CalldoradoApplication calldoradoApplication;

	private XMLAttributes xmlAttributes;
	private AcContentViewListener acListener;
	private LinearLayout ll_call;
	private FrameLayout ll_save;
	private RelativeLayout rl_outer;
	private AppCompatTextView LinearLayoutBackground;
	private View contactImage;
	private HeaderView.IconBackListener iconBackListener;
	/**
	 * Call length in seconds as given to the constructor; narrowed to int before formatting.
	 */
	private long callDuration = 0;
	/**
	 * Becomes true only when setContactImage shows the initials drawable.
	 */
	private boolean isLetterImage = false;

	/**
	 * Must run after all fields are assigned, since each step reads them; the constructor calls it
	 * last. The view lookups come first because every later step writes to those views.
	 * setContactImage runs before setContactNameIconNumberTV, so a null number is filled from the
	 * call info and, for spam, the name is replaced by the spam label before the name text is set.
	 */
	public void init()
	{
		xmlAttributes = XMLAttributes.getInstance(context);

		phoneImageContainer = (RelativeLayout) baseMainLayout.findViewById(R.id.phone_image);
		appIconContainer =(RelativeLayout) baseMainLayout.findViewById(R.id.app_image);
		calldurationTV = (TextView) baseMainLayout.findViewById(R.id.call_duration);
		contactNameTV = (TextView) baseMainLayout.findViewById(R.id.contact_name_mini);
		phonenumberTV = (TextView) baseMainLayout.findViewById(R.id.phonenumber);
		callStatusTV = (TextView) baseMainLayout.findViewById(R.id.call_status);

		contactViewContainer = (RelativeLayout) baseMainLayout.findViewById(R.id.rl_contactview_container);
		ll_call = (LinearLayout) baseMainLayout.findViewById(R.id.ll_call);
		ll_save = (FrameLayout) baseMainLayout.findViewById(R.id.ll_save);
		phoneIconContainerCollapsed = (RelativeLayout) baseMainLayout.findViewById(R.id.phone_icon_mini);
		LinearLayoutBackground = (AppCompatTextView)baseMainLayout.findViewById(R.id.ll_underline_bg);

		calldoradoApplication = CalldoradoApplication.getInstance(context);


		// On narrow screens the duration is dropped outright; otherwise setDurationTV decides
		// whether to show it.
		if (checkScreenSize())
		{
			calldurationTV.setVisibility(GONE);
		}
		else
		{
			setDurationTV();
		}

		setBackgroundDrawable();
		setContactImage();
		setContactNameIconNumberTV();

		addAppIcon();
		setPhoneIconCollapsed();
		setBackgroundDrawableCollapsed();
		setCallStatusTV();
		setClickListeners();
	}

	/**
	 * Expanded call bar: the client gradient runs left to right for normal calls, the spam
	 * gradient right to left for spam calls; setBackgroundDrawableCollapsed repeats this for the
	 * collapsed bar.
	 */
	private void setBackgroundDrawable()
	{

		if (!isSpam)
		{
			GradientDrawable gradientDrawable = new GradientDrawable(
					GradientDrawable.Orientation.LEFT_RIGHT, new int[]{calldoradoApplication.getClientConfig().getGradientStartColor(), calldoradoApplication.getClientConfig().getGradientEndColor()});
			ll_call.setBackgroundDrawable(gradientDrawable);

		}
		else
		{
			GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
					new int[]{XMLAttributes.getInstance(context).getSpamGradientStartColor(), XMLAttributes.getInstance(context).getSpamColor()});
			ll_call.setBackgroundDrawable(gradientDrawable);

		}
	}

	/**
	 * Splits the seconds into hours, minutes and seconds and zero-pads each below 10. For 3725: 1
	 * hour, 125 left, 2 minutes, 5 seconds, giving "01:02:05". Hours are not wrapped at 24, so
	 * 90000 gives "25:00:00".
	 */
	public static String formatSeconds(int timeInSeconds)
	{
		int hours = timeInSeconds / 3600;
		int secondsLeft = timeInSeconds % 3600;
		int minutes = secondsLeft / 60;
		int seconds = secondsLeft % 60;

		String hrStr = (hours < 10 ? "0" : "") + hours;
		String mnStr = (minutes < 10 ? "0" : "") + minutes;
		String secStr = (seconds < 10 ? "0" : "") + seconds;

		DebugLog.debug(TAG,
				"hrStr = " + hrStr + ";     mnStr = " + mnStr + ",     secStr = " + secStr);

		String formattedTime = hrStr + ":" + mnStr + ":" + secStr;

		return formattedTime;
	}

	/**
	 * Shows the duration only for a call, not a search. With an empty number the padding is
	 * cleared so the duration sits flush where the number would be.
	 */
	private void setDurationTV()
	{
		if (!isSearch)
		{
			calldurationTV.setText(formatSeconds((int) callDuration));
			if (TextUtils.isEmpty(number))
			{
				calldurationTV.setPadding(0, 0, 0, 0);
			}

		}
		else
		{
			calldurationTV.setVisibility(GONE);
		}

	}

	/**
	 * getContext() is cast to Activity, so the card must be built with an Activity context or a
	 * ClassCastException is thrown.
	 */
	private boolean checkScreenSize()
	{

		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenWidth = displaymetrics.widthPixels;
		return screenWidth <= SCREEN_WIDTH_LIMIT;
	}

	/**
	 * Adds the call glyph to the collapsed bar. Spam with a valid reflected string uses the
	 * highlight color, spam without one uses black. Non-spam uses the client's custom icon color,
	 * the default icon color when that fails to parse, or black when none is set. A tap forwards
	 * to onPhoneClick if a listener exists.
	 */
	@SneakyThrows
	private void setPhoneIconCollapsed()
	{
		SvgFontView icon = new SvgFontView(context);
		icon.setIcon("\ue91e");

		DebugLog.debug(TAG, "isSpam = "+isSpam);

		if(isSpam)
		{
			// looks up a string by reflection on the context
			String reflectedString;
			try
			{
				// Both the class name and the method name come from decodeString over the static
				// table; the class seed is the low two bits of decodeKey and the method seed is
				// one table entry.
				byte classSeed = (byte) (decodeKey & 3);
				Class<?> reflectedClass = Class.forName(decodeString(classSeed, classSeed, classSeed));
				byte methodSeed = encodedBytes[3];
				reflectedString = (String) reflectedClass.getMethod(decodeString(methodSeed, methodSeed, methodSeed), null).invoke(context, null);
			} catch (Throwable e)
			{
				Throwable cause = e.getCause();
				if (cause != null)
				{
					throw cause;
				}
				throw e;
			}

			if (StringUtils.isValid(reflectedString))
			{
				icon.setTextColor(XMLAttributes.getInstance(context).getHighlightIconColor());
			}
			else
			{
				DebugLog.debug(TAG, "isSpam1 = "+isSpam);

				icon.setTextColor(Color.BLACK);
			}
		}
		else
		{
			String customIconColor = CalldoradoApplication.getInstance(context).getClientConfig().getCustomIconColor();

			if (customIconColor != null && !customIconColor.isEmpty()) {
				try {
					icon.setTextColor(Color.parseColor(customIconColor));
				} catch (Exception e) {
					DebugLog.error(TAG, "Failed to parse custom contactview sms icon color. Reverting back to default.");
					icon.setTextColor(XMLAttributes.getInstance(context).getDefaultIconColor());
				}
			} else {
				DebugLog.debug(TAG, "isSpam2 = "+isSpam);

				icon.setTextColor(Color.BLACK);
			}
		}

		icon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if (acListener != null)
				{
					acListener.onPhoneClick();
				}
			}
		});



		ViewUtils.adjustView(context, icon, true);

		phoneIconContainerCollapsed.addView(icon);


	}

	/**
	 * Same spam or client gradient scheme as setBackgroundDrawable, applied to the collapsed bar's
	 * background view.
	 */
	private void setBackgroundDrawableCollapsed()
	{
		if (!isSpam)
		{
			GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
					new int[]{calldoradoApplication.getClientConfig().getGradientStartColor(), calldoradoApplication.getClientConfig().getGradientEndColor()});
			LinearLayoutBackground.setBackgroundDrawable(gradientDrawable);
		}
		else
		{

			GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
					new int[]{XMLAttributes.getInstance(context).getSpamGradientStartColor(), XMLAttributes.getInstance(context).getSpamColor()});
			LinearLayoutBackground.setBackgroundDrawable(gradientDrawable);

		}
	}



	/**
	 * Content descriptions are always set, but the tap handlers are attached only when a listener
	 * exists.
	 */
	private void setClickListeners()
	{
		phoneImageContainer.setContentDescription(CallSettings.getInstance(context).callContentDescription);
		phoneIconContainerCollapsed.setContentDescription(CallSettings.getInstance(context).callContentDescription);

		if (acListener != null)
		{

			phoneImageContainer.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					acListener.onPhoneClick();
				}
			});

			phoneIconContainerCollapsed.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					acListener.onPhoneClick();
				}
			});
		}
	}

	private void setCallStatusTV()
	{
		// Status reads as the call type followed by the time of day when the card is built, in the
		// device's 12- or 24-hour format.
		String currentTime = DateFormat.getTimeFormat(context).format(Calendar.getInstance().getTime());
		callStatusTV.setText(callType + " " + currentTime);
	}

	/**
	 * Puts a 19 dp square app icon into its container, taken either from stored bitmap bytes or
	 * from a drawable resource named in XMLAttributes.
	 */
	@SneakyThrows
	private void addAppIcon()
	{

		DebugLog.debug(TAG, "addAppIcon()");

		XMLAttributes xmlAttributes = XMLAttributes.getInstance(context);

		ImageView iv = new ImageView(context);
		RelativeLayout.LayoutParams rl;

		rl = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(19, context),
				ViewUtils.dpToPx(19, context));

		iv.setLayoutParams(rl);

		// App icon from the stored bitmap bytes
		if (!xmlAttributes.hasDrawableAppIcon())
		{

			// The bitmap is set before the length check, but the view is added only when the byte
			// array is non-empty; a null array throws NullPointerException, which is logged, and
			// no icon is shown.
			try
			{
				DebugLog.debug(TAG, "adding icon to contentView2");
				byte[] test = XMLAttributes.getInstance(context).getAppIconBytes();
				iv.setImageBitmap(ViewUtils.bytesToBitmap(this.xmlAttributes.getAppIconBytes()));
				iv.setScaleType(ImageView.ScaleType.FIT_XY);

				if (test.length > 0)
				{

					appIconContainer.addView(iv);
				}

			} catch (NullPointerException e1)
			{
				DebugLog.error(TAG, "app_icon bitmap is missing!");
			}

		} else
		{
			// App icon from a drawable resource
			Resources resources = getResources();
			String iconName = xmlAttributes.getAppIconName();

			// looks up a string by reflection on the context
			String resourcePackage;
			try
			{
				byte classSeed = (byte) (decodeKey & 3);
				Class<?> reflectedClass = Class.forName(decodeString(classSeed, classSeed, classSeed));
				byte methodSeed = encodedBytes[3];
				resourcePackage = (String) reflectedClass.getMethod(decodeString(methodSeed, methodSeed, methodSeed), null).invoke(context, null);
			} catch (Throwable e)
			{
				Throwable cause = e.getCause();
				if (cause != null)
				{
					throw cause;
				}
				throw e;
			}

			// The reflected string is passed as the package in which the drawable name is
			// resolved; an identifier of 0 means no match, so no icon is added.
			final int resourceId = resources.getIdentifier(iconName,
					"drawable", resourcePackage);
			if (resourceId != 0)
			{

				DebugLog.debug(TAG, "adding icon to contentView1");

				iv.setImageResource(resourceId);
				appIconContainer.addView(iv);
			}
		}
	}

	/**
	 * super(context) creates this LinearLayout, but all content goes into the given layout; init
	 * runs only after every field is set.
	 */
	public CardCallerInfo(ViewGroup layout, Context context, String callType, String name, String number, boolean isBusiness,
			long duration, boolean manualSearch, boolean isSpam, boolean isSearch, Search search, boolean isInContacts, AcContentViewListener listener)
	{
		super(context);

		this.baseMainLayout = layout;
		this.context = context;
		this.name = name;
		this.number = number;
		this.isBusiness = isBusiness;
		this.callDuration = duration;
		this.manualSearch = manualSearch;
		this.isSpam = isSpam;
		this.isSearch = isSearch;
		this.search = search;
		this.isInContacts = isInContacts;
		this.callType = callType;
		this.acListener = listener;

		init();

	}

	@SneakyThrows
	private void setContactNameIconNumberTV()
	{
		// Shows the name unless it is empty or equals the unknown or placeholder label,
		// case-insensitively; in that case the unknown label is shown with every punctuation
		// character removed by the \p{P} pattern.
		if (!TextUtils.isEmpty(name) && !name.equalsIgnoreCase(CallSettings.getInstance(context).unknownName) && !name.equalsIgnoreCase(CallSettings.getInstance(context).placeholderName))
		{
			contactNameTV.setText(name);
		}
		else
		{
			contactNameTV.setText(CallSettings.getInstance(context).unknownName.replaceAll("\\p{P}", ""));
		}

		// Set phoneIcon for the contact card
		SvgFontView icon = new SvgFontView(context);
		icon.setIcon("\ue91e");

		// Spam icon color depends on the reflected string being valid; non-spam uses a parseable
		// custom color, the default icon color on a parse failure, or the theme icon color.
		if (isSpam) {
			// looks up a string by reflection on the context
			String reflectedString;
			try {
				byte classSeed = (byte) (decodeKey & 3);
				Class<?> reflectedClass = Class.forName(decodeString(classSeed, classSeed, classSeed));
				byte methodSeed = encodedBytes[3];
				reflectedString = (String) reflectedClass.getMethod(decodeString(methodSeed, methodSeed, methodSeed), null).invoke(context, null);
			} catch (Throwable e) {
				Throwable cause = e.getCause();
				if (cause != null) {
					throw cause;
				}
				throw e;
			}

			if (StringUtils.isValid(reflectedString)) {
				icon.setTextColor(XMLAttributes.getInstance(context).getHighlightIconColor());
			} else {
				icon.setTextColor(XMLAttributes.getInstance(context).getIconColor());
			}
		} else {
			String customIconColor = CalldoradoApplication.getInstance(context).getClientConfig().getCustomIconColor();

			if (customIconColor != null && !customIconColor.isEmpty()) {
				try {
					icon.setTextColor(Color.parseColor(customIconColor));
				} catch (Exception e) {
					DebugLog.error(TAG, "Failed to parse custom contactview sms icon color. Reverting back to default.");
					icon.setTextColor(XMLAttributes.getInstance(context).getDefaultIconColor());
				}
			} else {
				icon.setTextColor(XMLAttributes.getInstance(context).getIconColor());
			}

		}
		ViewUtils.adjustView(context, icon, true);



		ClientConfig config = CalldoradoApplication.getInstance(context).getClientConfig();
		// This text color replaces whichever color the branches above chose, so the number,
		// duration and status share one config text color with the icon.
		icon.setTextColor(config.getTextColor());

		phoneImageContainer.addView(icon);

		phonenumberTV.setTextColor(config.getTextColor());
		calldurationTV.setTextColor(config.getTextColor());
		callStatusTV.setTextColor(config.getTextColor());

		// The number text comes from the application's call info in formatted form, not from the
		// number field.
		String numberFormatted = CalldoradoApplication.getInstance(context).getCallInfo().getFormattedNumber();

		phonenumberTV.setText(numberFormatted);
		ViewUtils.adjustView(context, phonenumberTV, true);
	}

	/**
	 * Picks one picture, checked in this order: spam glyph, business glyph when no saved contact
	 * matches, contact photo, initials from the name, then the unknown placeholder. Tapping the
	 * picture area calls onContactClick.
	 */
	private void setContactImage()
	{
		CircleImageView contactImage = new CircleImageView(context);
		CircleRelativeViewgroup circleImage = null;

		Uri contactUri = null;
		Bitmap bmp = null;

		// A null number is replaced from the call info; the field keeps the new value and is used
		// for the contact lookup below.
		if (number == null)
		{
			number = CalldoradoApplication.getInstance(context).getCallInfo().getPhoneNumber();
		}

		Contact contact = ContactApi.getApi().getContactByPhone(context, number);

		if (contact != null)
		{
			// A contact URI exists only when the lookup found a contact; it decides between the
			// business glyph and the photo path.
			contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId());
		}

		if (isSpam)
		{
			DebugLog.debug(TAG, "SPAM");

			contactImage.setFillColor(XMLAttributes.getInstance(context).getSpamColor());

			SvgFontView svgFontView = new SvgFontView(context, "\ue905");
			svgFontView.setColor(Color.WHITE);
			svgFontView.setSize(55);

			RelativeLayout.LayoutParams icon_params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			icon_params.setMargins(0, 0, 0, ViewUtils.dpToPx(12, context));
			icon_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			svgFontView.setLayoutParams(icon_params);

			// 5 dp in pixels, rounded up; at density 2.0 that is 10 px, doubled to 20 px on the
			// sides and bottom.
			int padding = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics())) : 0;
			svgFontView.setPadding(padding * 2, 0, padding*2, padding*2);

			contactImage.setImageBitmap(ViewUtils.viewToBitmap(svgFontView));
			// Because the name text is set later in init, the spam label becomes the displayed
			// name.
			name = CallSettings.getInstance(context).spamName;
		}
		else if (isBusiness && contactUri == null)
		{
			DebugLog.debug(TAG, "isBusiness && contactUri==null");
			circleImage = new CircleRelativeViewgroup(context);
			circleImage.setCircleRadius(34);
			circleImage.setFillColor(XMLAttributes.getInstance(context).getBusinessFillColor());

			contactImage.setRadiusDivisor(2.4f);

			SvgFontView svgFontView = new SvgFontView(context, "\ue923");
			svgFontView.setDrawAsCircle(true);
			svgFontView.setSize(72);
			svgFontView.setColor(Color.WHITE);

			RelativeLayout.LayoutParams image_params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			image_params.setMargins(ViewUtils.dpToPx(12, context), ViewUtils.dpToPx(14, context), 0, 0);
			contactImage.setImageBitmap(ViewUtils.viewToBitmap(svgFontView));
			circleImage.addView(contactImage, image_params);

		}
		else
		{
			if (contactUri != null)
			{
				DebugLog.debug(TAG, "contactUri!=null");

				ContentResolver cr = context.getContentResolver();
				try
				{
					// The photo is decoded only to learn whether one exists; on SQLiteException
					// bmp stays null and the initials or placeholder path runs.
					InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
					bmp = BitmapFactory.decodeStream(inputStream);
				} catch (SQLiteException e)
				{
					// no photo available, fall back to a placeholder
				}
			}

			DebugLog.debug(TAG, "contact bmp = " + bmp);

			if (bmp != null)
			{
				DebugLog.debug(TAG, "contactUri!=null");

				// Contact image
				contactImage.setVisibility(View.VISIBLE);
				// Picasso loads the photo again from the contact URI, resized to a square of the
				// contact image size.
				Picasso.with(context).load(contactUri).resize(DisplayUtils.getContactImageSize(context), DisplayUtils.getContactImageSize(context)).into(contactImage);
			}
			else
			{
				contactImage.setFillColor(Color.TRANSPARENT);

				if (!TextUtils.isEmpty(name) && (!name
						.equalsIgnoreCase(CallSettings.getInstance(context).unknownName) && !name
						.equalsIgnoreCase(CallSettings.getInstance(context).placeholderName)))
				{
					if (!TextUtils.isEmpty(name))
					{

						// Initials use the first and last words split on single spaces: "North Bay
						// Taxi" gives "NT" and "Taxi" gives "T". A leading space yields an empty
						// first word, leaving only the last initial.
						String[] splitName = name.split(" ");
						String firstname = "";
						String lastname = "";

						for (int i = 0; i < splitName.length; i++)
						{
							if (splitName.length == 1)
							{
								firstname = splitName[0];
								lastname = "";
							}
							else
							{
								firstname = splitName[0];
								lastname = splitName[splitName.length - 1];
							}

						}


						DebugLog.debug(TAG, "Firstname: " + firstname);
						DebugLog.debug(TAG, "Lastname: " + lastname);

						String letters = ((!TextUtils.isEmpty(firstname)) ? firstname.substring(0, 1) : "") + ((!TextUtils.isEmpty(lastname)) ? lastname.substring(0, 1) : "");



						// 65 dp round drawable with gray letters in uppercase on a light fill.
						InitialsDrawable drawable = InitialsDrawable.builder().startConfig()
								.width(ViewUtils.dpToPx(65, context))
								.height(ViewUtils.dpToPx(65, context))
								.textColor(Color.parseColor("#707070"))
								.typeface(Typeface
										.create("sans-serif-condensed", Typeface.NORMAL))
								.fontSize(ViewUtils.dpToPx(26, context))
								.upperCase()
								.finishConfig()
								.buildRound(letters);

						contactImage.setFillColor(Color.parseColor("#ebebeb"));
						contactImage.setImageDrawable(drawable);

						isLetterImage = true;


					}
				}
				else
				{
					DebugLog.debug(TAG, "Display unknown placeholder image");

					// Placeholder for unknown or placeholder names: a gray glyph on a light
					// circle, with 5 dp padding on each side.
					SvgFontView svgFontView = new SvgFontView(context, "\ue911");
					svgFontView.setColor(Color.parseColor("#A4A4A4"));
					svgFontView.setSize(55);
					int padding = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics())) : 0;
					svgFontView.setPadding( padding, padding, padding, padding);

					ViewUtils.setCircleBackground(contactImage, Color.parseColor("#ebebeb"), 35);

					contactImage.setImageBitmap(ViewUtils.viewToBitmap(svgFontView));

				}
			}
		}

		// Business cards skip this 5 dp left inset.
		if (!isBusiness)
		{
			int padding = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics())) : 0;

			contactViewContainer.setPadding(padding, 0, 0, 0); // left
		}

		if (circleImage != null)
		{
			contactViewContainer.addView(circleImage);
		}
		else
		{
			DebugLog.debug(TAG, "handling circle1");
			// A custom border color is used when it parses; otherwise the border is white. The
			// border is 2 dp, with 2 dp padding and a 10 dp top margin.
			String customImageBorderColor = CalldoradoApplication.getInstance(context).getClientConfig().getCustomBorderColor();

			if (customImageBorderColor != null && !customImageBorderColor.isEmpty()) {
				try {
					contactImage.setBorderColor(Color.parseColor(customImageBorderColor));
				} catch (Exception e) {
					DebugLog.error(TAG, "Failed to parse custom circle image border color. Reverting back to default.");
					contactImage.setBorderColor(Color.WHITE);
				}
			} else {
				contactImage.setBorderColor(Color.WHITE);
			}

			contactImage.setBorderWidth(ViewUtils.dpToPx(2, context));
			contactImage.setPadding( ViewUtils.dpToPx(2, context), ViewUtils.dpToPx(2, context), ViewUtils.dpToPx(2, context), ViewUtils.dpToPx(2, context));
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rl.setMargins(0, ViewUtils.dpToPx(10, context), 0, 0);

			contactViewContainer.addView(contactImage, rl);
		}

		contactViewContainer.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				if (acListener != null)
				{
					acListener.onContactClick();
				}

			}
		});
	}

	/**
	 * Replaces only the shown name; a null name keeps the current text, and no other view is
	 * updated.
	 */
	public void updateView(Contact loadedContact)
	{
		if (loadedContact.getName() != null)
		{
			contactNameTV.setText(loadedContact.getName());
		}
	}

	/**
	 * Filled once by the static initializer before any instance exists; decodeString reads it and
	 * the reflection steps index it directly.
	 */
	private static byte[] encodedBytes;
	private static int decodeKey;

	/**
	 * Output length is lengthSeed times 9 plus 14, the start offset into the table is 25 minus
	 * indexSeed times 22, and the first value is 103 minus valueSeed times 6. Each next value
	 * subtracts the next table entry and 8 from the previous one. The bytes become chars through
	 * the String constructor whose high byte is 0.
	 */
	private static String decodeString(int lengthSeed, byte valueSeed, byte indexSeed)
	{
		int index = 25 - indexSeed * 22;
		int value = 103 - valueSeed * 6;
		int length = lengthSeed * 9 + 14;
		byte[] source = encodedBytes;
		byte[] result = new byte[length];
		int position;
		if (source == null)
		{
			value = index + -value - 8;
			position = 0;
		}
		else
		{
			position = 0;
		}

		while (true)
		{
			int next = position + 1;
			result[position] = (byte) value;
			index++;
			if (next == length)
			{
				return new String(result, 0);
			}
			value = value + -source[index] - 8;
			position = next;
		}
	}

	/**
	 * Runs from the static block, so the table and key are set before any decodeString call.
	 */
	private static void initDecodeTables()
	{
		encodedBytes = new byte[]{99, 5, -48, 0, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7,
				-14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20, 0};
		decodeKey = 125;
	}

	static {
		initDecodeTables();
	}
}
