/*
 * Builds a caller card in code: a round avatar, the caller's name, an underlined formatted number
 * behind a small message glyph, an optional call duration, and glyph buttons pinned to the bottom
 * corners. The constructor stores every argument and converts the fixed dp sizes to pixels, then
 * init runs setViews, which fills the card from those fields. The avatar follows a fixed priority:
 * spam glyph, business glyph when the number has no device contact, the contact's photo, a
 * placeholder glyph, or the caller's initials. Colors come from the XMLAttributes singleton, and
 * color strings from the client config override the icon and border colors when they parse.
 * updateView works only after construction, because it reuses nameTv and saveEditFontView created
 * there.
 */
package com.calldorado.android.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import core.CallerTextConfig;
import core.SpamNumberChecker;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.contact.Contact;
import com.calldorado.android.contact.ContactApi;
import com.calldorado.android.ui.views.CircleImageView;
import com.calldorado.android.ui.views.CircleRelativeViewgroup;
import com.calldorado.android.ui.views.CustomRatingBar;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.android.ui.wic.LetterDrawable;
import com.calldorado.data.Search;
import com.calldorado.util.ViewUtils;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Method;

/**
 * The root is a RelativeLayout so the content row can centre vertically while the icon buttons
 * attach to the bottom corners through alignment rules.
 */
public class ContactView40 extends RelativeLayout {
	static {
		// The static initializer fills encodedBytes before any instance or static call can reach
		// decodeString, which indexes that table.
		initTables();
	}

	private static final String TAG = ContactView40.class.getSimpleName();
	/**
	 * Set once by initTables. decodeString reads its entries as successive deltas.
	 */
	private static byte[] encodedBytes;
	private static int decodeSeed;

	public interface AcContentViewListener {
	}

	private Context context;
	private String callType;
	private TextView nameTv;
	private String name;
	private String number;
	private boolean isBusiness;
	private int rating;
	private CustomRatingBar bannerRatingBar;
	/**
	 * This is 30dp in pixels, rounded up, or 0 when the context is null. It is the width of each
	 * corner button, and half of it sizes the small message glyph.
	 */
	private int LOGO_DIMENS;
	/**
	 * This is 5dp in pixels, used as the right-side margin of the glyph buttons.
	 */
	private int ICON_PADDING_RIGHT;
	/**
	 * This is 5dp in pixels, used as the left-side margin of the glyph buttons.
	 */
	private int ICON_PADDING_LEFT;
	/**
	 * Read as seconds when setViews formats the hh:mm:ss duration line.
	 */
	private long callDuration = 0;

	private boolean isInContacts;
	private AcContentViewListener acContentViewListener;
	private HeaderView.IconBackListener iconBackListener;

	private final boolean manualSearch;
	private boolean isSearch;
	private boolean isSpam;
	private int debugCounter = 0;
	/**
	 * Kept as a field so updateView can swap its glyph and color after the view is built.
	 */
	private SvgFontView saveEditFontView;
	private Search search;

	public ContactView40(Context context,
			String callType,
			String name,
			String number,
			boolean isBusiness,
			long callDuration,
			int rating,
			boolean manualSearch,
			boolean isSpam,
			boolean isSearch,
			Search search,
			boolean isInContacts,
			AcContentViewListener acContentViewListener,
			HeaderView.IconBackListener iconBackListener) {
		super(context);

		this.context = context;
		this.callType = callType;
		this.name = name;
		this.number = number;
		this.isBusiness = isBusiness;
		this.callDuration = callDuration;
		this.rating = rating;
		this.manualSearch = manualSearch;
		this.isSpam = isSpam;
		this.isSearch = isSearch;
		this.isInContacts = isInContacts;
		this.search = search;
		this.acContentViewListener = acContentViewListener;
		this.iconBackListener = iconBackListener;
		// Each dp size falls back to 0 when no context is given. For example, 30dp at density 2.75
		// is 82.5, which Math.ceil rounds up to 83 px.
		if (context == null) {
			this.LOGO_DIMENS = 0;
		} else {
			this.LOGO_DIMENS =
					(int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics()));
		}
		if (context == null) {
			this.ICON_PADDING_RIGHT = 0;
		} else {
			this.ICON_PADDING_RIGHT =
					(int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics()));
		}
		if (context == null) {
			this.ICON_PADDING_LEFT = 0;
		} else {
			this.ICON_PADDING_LEFT =
					(int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics()));
		}
		// init must come after all assignments, because setViews reads the name, number, flags,
		// listeners and pixel sizes stored above.
		init();
	}

	// Decodes a string from the encoded byte table.
	private static String decodeString(short startSeed, short lengthSeed, int indexSeed) {
		// The output has lengthSeed*9+14 bytes, and the first byte is 103-startSeed*6. Each later
		// byte adds the next table entry minus 8 to a running value, reading from index
		// 4+indexSeed*22. For example, lengthSeed 0 gives 14 bytes and consumes 13 table entries.
		int index = 4 + indexSeed * 22;
		int current = 103 - startSeed * 6;
		byte[] table = encodedBytes;
		int length = lengthSeed * 9 + 14;
		byte[] out = new byte[length];
		int position = -1;
		int last = length - 1;
		if (table == null) {
			current += last;
			++index;
			current -= 8;
		}

		while(true) {
			++position;
			out[position] = (byte) current;
			if (position == last) {
				// The two-argument String constructor takes a high byte of 0, so each byte becomes
				// the char with the same low eight bits and no charset is applied.
				return new String(out, 0);
			}

			byte delta = table[index];
			++index;
			current += delta;
			// A table entry of 8 therefore repeats the previous character, and smaller entries
			// step the value down.
			current -= 8;
		}
	}

	/**
	 * Builds the 39-entry table that decodeString reads. The static initializer calls it, so the
	 * contents stay fixed for the life of the process.
	 */
	private static void initTables() {
		byte[] table = new byte[39];
		table[0] = 10;
		table[1] = 55;
		table[2] = -13;
		table[3] = -67;
		table[4] = 21;
		table[5] = -2;
		table[6] = 22;
		table[7] = 5;
		table[8] = 2;
		table[9] = 3;
		table[10] = -46;
		table[11] = 61;
		table[12] = 20;
		table[13] = 7;
		table[14] = 14;
		table[15] = -7;
		table[16] = 17;
		table[17] = 14;
		table[18] = -62;
		table[19] = 29;
		table[20] = 52;
		table[21] = 7;
		table[22] = 14;
		table[23] = -7;
		table[24] = 27;
		table[25] = 4;
		table[26] = 6;
		table[27] = 23;
		table[28] = -28;
		table[29] = 25;
		table[30] = 10;
		table[31] = 16;
		table[32] = -2;
		table[33] = 14;
		table[34] = 6;
		table[35] = -15;
		table[36] = 27;
		table[37] = 20;
		table[38] = 0;
		encodedBytes = table;
		decodeSeed = 126;
	}

	// Decodes class and method names at runtime and invokes the method reflectively on the context.
	private static String invokeContextAccessor(Context context) {
		// Both the class name and the no-argument method name come from decodeString, with seeds
		// read from the table. The method is invoked on the given context and its result is cast
		// to String. Any failure is rethrown unchecked.
		try {
			byte classSeed = (byte) (encodedBytes[8] - 1);
			Class<?> targetClass = Class.forName(decodeString(classSeed, (byte) classSeed, (byte) encodedBytes[38]));
			byte methodSeed = (byte) encodedBytes[38];
			byte methodLengthSeed = (byte) methodSeed;
			return (String) targetClass.getMethod(decodeString(methodSeed, methodLengthSeed, (byte) (methodLengthSeed + 1)))
					.invoke(context);
		} catch (Throwable e) {
			// Reflection wraps whatever the invoked method throws, so the cause is rethrown when
			// present. Otherwise the reflective error itself is rethrown.
			Throwable cause = e.getCause();
			if (cause != null) {
				throw sneakyThrow(cause);
			}
			throw sneakyThrow(e);
		}
	}

	/**
	 * The cast to the erased type T is not checked at runtime, so a checked Throwable escapes
	 * without a throws clause. The method never returns normally, and callers write "throw
	 * sneakyThrow(...)" so flow analysis sees the branch end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private void init() {
		// The card fills its parent's width and wraps its height, with 5dp of padding on each side
		// and none above or below.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setPadding(ViewUtils.dpToPx(5, context),
				ViewUtils.dpToPx(0, context), ViewUtils.dpToPx(5, context),
				ViewUtils.dpToPx(0, context));

		setViews();
	}

	/**
	 * Builds the tree in this order: the avatar (wrapped in a circle group for businesses), then a
	 * vertical column holding the name, the number row and the optional duration. The row goes
	 * into this layout next, and the corner buttons are added after it.
	 */
	private void setViews() {
		Context viewContext = context;
		LinearLayout content = new LinearLayout(viewContext);
		content.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		contentParams.setMargins(0, 0, ViewUtils.dpToPx(20, context), 0);
		// The avatar is 62dp square, with 40dp of space before it and 10dp between it and the text
		// column.
		int imcDimens = ViewUtils.dpToPx(62, context);

		LinearLayout.LayoutParams imcParams = new LinearLayout.LayoutParams(imcDimens, imcDimens);
		imcParams.setMargins(ViewUtils.dpToPx(40, context), 0, ViewUtils.dpToPx(10, context), 0);
		imcParams.gravity = Gravity.CENTER_VERTICAL;
		CircleImageView imc = new CircleImageView(context);

		// When no number was passed, the number of the current call from the application singleton
		// is used. It is stored back so the later lookup and formatting see it.
		if (number == null) {
			number = CalldoradoApplication.getInstance(context).getCallInfo().getPhoneNumber();
		}

		// The contact lookup feeds two decisions. A match gives contactUri, which is used to load
		// the photo and also rules out the business glyph.
		Contact contact = ContactApi.getApi().getContactByPhone(context, number);
		Uri contactUri = null;
		if (contact != null) {
			contactUri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI,
					contact.getId());
		}

		viewContext = context;
		LinearLayout contentVGroup = new LinearLayout(viewContext);
		contentVGroup.setOrientation(LinearLayout.VERTICAL);
		contentVGroup.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams contentVParams =
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
		contentVParams.gravity = Gravity.CENTER_VERTICAL;

		// vGroup becomes non-null only in the business branch. It later decides whether the
		// wrapper or the bare avatar joins the row.
		CircleRelativeViewgroup vGroup = null;
		// Spam takes priority over the business and contact cases, even when the number is saved
		// in the contacts.
		if (isSpam) {
			DebugLog.debug(TAG, "SPAM");
			imc.setFillColor(XMLAttributes.getInstance(context).getSpamFillColor());

			viewContext = context;
			SvgFontView svs = new SvgFontView(viewContext, "\ue905");
			svs.setColor(Color.WHITE);
			svs.setSize(80);
			int spamPadding;
			if (context == null) {
				spamPadding = 0;
			} else {
				spamPadding = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context
						.getResources().getDisplayMetrics()));
			}

			// The bottom padding is doubled. For example, 10dp at density 2 gives 20 px on three
			// sides and 40 px at the bottom, which lifts the glyph within the rendered bitmap.
			svs.setPadding(spamPadding, spamPadding, spamPadding, spamPadding + spamPadding);
			imc.setImageBitmap(ViewUtils.viewToBitmap(svs));
			// Overwriting name here means the label logic further down shows the configured spam
			// name instead of the passed one.
			name = CallerTextConfig.getInstance(context).spamName;
		} else if (isBusiness && contactUri == null) {
			DebugLog.debug(TAG, "isBusiness && contactUri==null");

			viewContext = context;
			vGroup = new CircleRelativeViewgroup(viewContext);
			vGroup.setCircleRadius(28);
			vGroup.setFillColor(XMLAttributes.getInstance(context).getBusinessFillColor());
			imc.setRadiusDivisor(2.6f);

			viewContext = context;
			SvgFontView svs = new SvgFontView(viewContext, "\ue923");
			svs.setDrawAsCircle(true);
			svs.setSize(60);
			svs.setColor(Color.WHITE);
			RelativeLayout.LayoutParams businessParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			businessParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			businessParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			int cornerOffset;
			if (context == null) {
				cornerOffset = 0;
			} else {
				cornerOffset = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -7, context.getResources().getDisplayMetrics()));
			}
			// The negative 7dp margins push the avatar past the group's bottom-right edge, so it
			// overlaps the circle's rim.
			businessParams.setMargins(0, 0, cornerOffset, cornerOffset);
			imc.setImageBitmap(ViewUtils.viewToBitmap(svs));
			vGroup.addView(imc, businessParams);
		} else {
			Bitmap contactBitmap = null;
			if (contactUri != null) {
				DebugLog.debug(TAG, "contactUri!=null");

				// The photo is decoded only to test whether it exists. An SQLiteException from the
				// contacts provider is swallowed and leaves the bitmap null.
				try {
					contactBitmap = BitmapFactory
							.decodeStream(ContactsContract.Contacts.openContactPhotoInputStream(
									context.getContentResolver(), contactUri));
				} catch (SQLiteException ignore) {

				}
			}

			DebugLog.debug(TAG, "contact bmp = " + contactBitmap);
			if (contactBitmap != null) {
				DebugLog.debug(TAG, "contactUri!=null");
				imc.setVisibility(VISIBLE);
				// Picasso loads the photo again from the contact URI, resized to the density-based
				// photo size. The bitmap decoded above is used only for the presence test.
				Picasso.with(context).load(contactUri).resize(ScreenDensity.getContactPhotoSize(context),
						ScreenDensity.getContactPhotoSize(context)).into(imc);
			} else {
				// A fill color of 0 is fully transparent, so only the drawable set below is
				// visible.
				imc.setFillColor(0);

				String[] nameParts;
				// A name counts as a placeholder when it is empty or matches either configured
				// placeholder, ignoring case. The same test decides the label text further down.
				if (TextUtils.isEmpty(name) || name.equalsIgnoreCase(CallerTextConfig.getInstance(context).placeholderName)
						|| name.equalsIgnoreCase(CallerTextConfig.getInstance(context).alternatePlaceholderName)) {
					DebugLog.debug(TAG, "Display unknown placeholder image");
					viewContext = context;
					SvgFontView svs = new SvgFontView(viewContext, "\ue911");
					svs.setColor(Color.parseColor("#A4A4A4"));
					svs.setSize(80);
					int placeholderPadding;
					if (context == null) {
						placeholderPadding = 0;
					} else {
						placeholderPadding = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics()));
					}
					svs.setPadding(placeholderPadding, placeholderPadding, placeholderPadding, placeholderPadding);
					ViewUtils.setCircleBackground(imc, -1, ViewUtils.dpToPx(33, context));
					imc.setImageBitmap(ViewUtils.viewToBitmap(svs));
				} else if (!TextUtils.isEmpty(name)) {
					String lastName = "";
					String firstName = "";
					// The loop sets the same values on every pass, so the result is the first and
					// last space-separated token. For example, "ab cd ef" gives "a" and "e", so
					// the initials are "ae". " ab" splits into "" and "ab", so the initials are
					// just "a".
					nameParts = name.split(" ");
					for (int i = 0; i < nameParts.length; ++i) {
						if (nameParts.length == 1) {
							firstName = nameParts[0];
						} else {
							firstName = nameParts[0];
							lastName = nameParts[nameParts.length - 1];
						}
					}

					DebugLog.debug(TAG, "Firstname: " + firstName);
					DebugLog.debug(TAG, "Lastname: " + lastName);

					StringBuilder initialsBuilder = new StringBuilder();
					String initial;
					if (!TextUtils.isEmpty(firstName)) {
						initial = firstName.substring(0, 1);
					} else {
						initial = "";
					}

					initialsBuilder.append(initial);
					if (TextUtils.isEmpty(lastName)) {
						initial = "";
					} else {
						initial = lastName.substring(0, 1);
					}

					initialsBuilder.append(initial);
					String initials = initialsBuilder.toString();

					// The initials are drawn into a 70dp round drawable in 26dp bold condensed
					// text, using the configured initials color.
					Drawable initialsDrawable = LetterDrawable.builder().beginConfig()
							.width(ViewUtils.dpToPx(70, context)).height(ViewUtils.dpToPx(70, context))
							.textColor(XMLAttributes.getInstance(context).getInitialsColor())
							.useFont(Typeface.create("sans-serif-condensed", Typeface.NORMAL))
							.fontSize(ViewUtils.dpToPx(26, context))
							.bold().endConfig().buildRound(initials);
					imc.setImageDrawable(initialsDrawable);
				}
			}
		}

		if (vGroup != null) {
			content.addView(vGroup, imcParams);
		} else {
			DebugLog.debug(TAG, "handling circle1");
			// The border color comes from the client config. An empty value, a missing value, or a
			// string Color.parseColor rejects all fall back to white.
			String borderColor = CalldoradoApplication.getInstance(context).getClientConfig().getCircleBorderColor();

			if (borderColor != null && !borderColor.isEmpty()) {
				try {
					imc.setBorderColor(Color.parseColor(borderColor));
				} catch(Exception e) {
					DebugLog.warn(TAG, "Failed to parse custom circle image border color. Reverting back to default.");
					imc.setBorderColor(Color.WHITE);
				}
			} else {
				imc.setBorderColor(Color.WHITE);
			}

			// The 1dp border applies only to the bare avatar, not to the business circle group.
			imc.setBorderWidth(ViewUtils.dpToPx(1, context));
			content.addView(imc, imcParams);
		}

		LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nameParams.setMargins(0, 0, ViewUtils.dpToPx(20, context), 0);
		nameTv = new TextView(context);
		// The name stays on one line and is cut with an ellipsis at the end.
		nameTv.setMaxLines(1);
		nameTv.setEllipsize(TextUtils.TruncateAt.END);
		if (isSpam) {
			nameTv.setTextColor(XMLAttributes.getInstance(context).getSpamTextColor());
		} else {
			nameTv.setTextColor(XMLAttributes.getInstance(context).getTextColor());
		}
		nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getNameTextSize());
		nameTv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
		// The negative top padding pulls the name up: 1dp for a business, 3dp otherwise.
		if (isBusiness) {
			nameTv.setPadding(0, -ViewUtils.dpToPx(1, getContext()), 0, 0);
		} else {
			nameTv.setPadding(0, -ViewUtils.dpToPx(3, getContext()), 0, 0);
		}
		if (TextUtils.isEmpty(name) || name.equalsIgnoreCase(CallerTextConfig.getInstance(context).placeholderName)
				|| name.equalsIgnoreCase(CallerTextConfig.getInstance(context).alternatePlaceholderName)) {
			// Placeholder names show the configured placeholder with all Unicode punctuation
			// removed, so "Unknown!" becomes "Unknown".
			String hideNameText = CallerTextConfig.getInstance(context).placeholderName.replaceAll("\\p{P}", "");
			nameTv.setText(hideNameText);
		} else {
			nameTv.setText(name);
		}
		contentVGroup.addView(nameTv, nameParams);

		viewContext = context;
		LinearLayout nrvg = new LinearLayout(viewContext);
		LinearLayout.LayoutParams nrvParams =
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
		nrvg.setOrientation(LinearLayout.HORIZONTAL);

		viewContext = context;
		SvgFontView smsIcon = new SvgFontView(viewContext);
		LinearLayout.LayoutParams smsIconParams =
				new LinearLayout.LayoutParams(
						(int) (LOGO_DIMENS * 0.5),
						(int) (LOGO_DIMENS * 0.5));
		smsIconParams.gravity = Gravity.CENTER_VERTICAL;
		smsIconParams.setMargins(0, 0, ICON_PADDING_RIGHT, 0);
		smsIcon.setLayoutParams(smsIconParams);
		smsIcon.setClickable(false);
		smsIcon.setSize(15);
		smsIcon.setGravity(Gravity.CENTER);
		smsIcon.setIcon("\ue91b");

		if (isSpam) {
			// For spam, the glyph takes the accent color when SpamNumberChecker accepts the string
			// returned by the reflective context call, and the spam icon color otherwise.
			if (SpamNumberChecker.check(invokeContextAccessor(context))) {
				smsIcon.setTextColor(XMLAttributes.getInstance(context).getSpamAccentColor());
			} else {
				smsIcon.setTextColor(XMLAttributes.getInstance(context).getSpamIconColor());
			}
		} else {
			// A custom color that fails to parse falls back to the text color, while a missing one
			// uses the icon color. The same rule is repeated for each glyph button.
			String customColor = CalldoradoApplication.getInstance(context).getClientConfig().getContactViewIconColor();

			if (customColor != null && !customColor.isEmpty()) {
				try {
					smsIcon.setTextColor(Color.parseColor(customColor));
				} catch(Exception e) {
					DebugLog.warn(TAG, "Failed to parse custom contactview sms icon color. Reverting back to default.");
					smsIcon.setTextColor(XMLAttributes.getInstance(context).getTextColor());
				}
			} else {
				smsIcon.setTextColor(XMLAttributes.getInstance(context).getIconColor());
			}
		}

		ViewUtils.setClickEffect(context, smsIcon, true);
		nrvg.addView(smsIcon);

		viewContext = context;
		TextView nrvTv = new TextView(viewContext);
		// A width of 0 with weight 1 lets the number take all the row's width left after the
		// glyph.
		LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		if (isSpam) {
			nrvTv.setTextColor(XMLAttributes.getInstance(context).getSpamTextColor());
		} else {
			nrvTv.setTextColor(XMLAttributes.getInstance(context).getTextColor());
		}
		nrvTv.setAlpha(0.8f);
		nrvTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getNumberTextSize());
		nrvTv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
		// The number is formatted together with the search result. The underline span covers the
		// whole text, and flags of 0 are the default span behaviour.
		String text = ViewUtils.formatNumber(context, number, search);
		SpannableString spannableString = new SpannableString(text);
		UnderlineSpan underlineSpan = new UnderlineSpan();
		spannableString.setSpan(underlineSpan, 0, spannableString.length(), 0);
		nrvTv.setText(spannableString);
		nrvTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				AcContentViewListener listener = acContentViewListener;
			}
		});

		ViewUtils.setClickEffect(context, nrvTv, true);
		nrvg.addView(nrvTv, numberParams);
		contentVGroup.addView(nrvg, nrvParams);

		// The duration line appears only outside search mode.
		if (!isSearch) {
			viewContext = context;
			TextView callDurationTv = new TextView(viewContext);
			if (isSpam) {
				callDurationTv.setTextColor(XMLAttributes.getInstance(context).getSpamTextColor());
			} else {
				callDurationTv.setTextColor(XMLAttributes.getInstance(context).getTextColor());
			}
			callDurationTv
					.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getNumberTextSize());
			callDurationTv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

			try {
				// The duration is cast to int, so values above Integer.MAX_VALUE wrap around. For
				// example, 3725 splits into 1 hour and 125 seconds, then 2 minutes and 5 seconds,
				// giving "01:02:05". Zero or negative durations leave the line empty.
				int callDurationInteger = (int) callDuration;
				DebugLog.debug(TAG, "callDurationInteger = " + callDurationInteger);
				if (callDurationInteger > 0) {
					int hours = callDurationInteger / 3600;
					int diff = callDurationInteger % 3600;
					int minutes = diff / 60;
					int seconds = diff % 60;
					// String.format uses the default locale, so digits follow that locale. Hours
					// above 99 print more than two digits.
					callDurationTv.setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
				}
			} catch (Exception ignore) {
				callDurationTv.setText("");
			}

			callDurationTv.setAlpha(0.7f);
			// Reusing nameParams gives the duration line the same 20dp right margin as the name.
			contentVGroup.addView(callDurationTv, nameParams);
		}
		content.addView(contentVGroup, contentVParams);
		addView(content, contentParams);
		// The corner buttons are added after the content row, so they come later in child order
		// and draw over it.
		addSaveEditIcon();
		addSmsIcon();
	}

	/**
	 * Builds a 30-glyph-size button LOGO_DIMENS wide and 40dp tall, with a 5dp negative top
	 * margin. In spam mode it takes the accent or spam icon color; otherwise it uses the plain
	 * text color.
	 */
	private void addSettingsIcon() {
		SvgFontView settingsIcon = new SvgFontView(context);
		FrameLayout.LayoutParams settingsParams =
				new FrameLayout.LayoutParams(LOGO_DIMENS,
						this.context != null
								? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, this.context
										.getResources().getDisplayMetrics()))
								: 0);
		settingsParams.gravity = Gravity.TOP | Gravity.RIGHT;
		settingsParams.setMargins(this.ICON_PADDING_LEFT, -(this.context != null
				? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.context
						.getResources().getDisplayMetrics()))
				: 0), this.ICON_PADDING_RIGHT, 0);

		settingsIcon.setLayoutParams(settingsParams);
		settingsIcon.setClickable(true);
		settingsIcon.setSize(30);
		settingsIcon.setGravity(Gravity.CENTER);
		settingsIcon.setIcon("\ue93c");
		settingsIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (acContentViewListener != null) {
					AcContentViewListener listener = acContentViewListener;

				}
			}
		});

		if (isSpam) {
			if (SpamNumberChecker.check(invokeContextAccessor(context))) {
				settingsIcon.setTextColor(XMLAttributes.getInstance(context).getSpamAccentColor());
			} else {
				settingsIcon.setTextColor(XMLAttributes.getInstance(context).getSpamIconColor());
			}
		} else {
			settingsIcon.setTextColor(XMLAttributes.getInstance(context).getTextColor());
		}

		ViewUtils.setClickEffect(this.context, settingsIcon, true);
		this.addView(settingsIcon);
	}

	/**
	 * Builds a button LOGO_DIMENS wide and 40dp tall, pinned to the bottom-right corner 5dp above
	 * the edge. It uses the same spam and custom-color rules as the message glyph in the number
	 * row.
	 */
	private void addSmsIcon() {
		SvgFontView smsFontView = new SvgFontView(this.context);
		LayoutParams smsParams =
				new LayoutParams(LOGO_DIMENS,
						context != null
								? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context
										.getResources().getDisplayMetrics()))
								: 0);
		smsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		smsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		smsParams.setMargins(this.ICON_PADDING_LEFT, 0, this.ICON_PADDING_RIGHT, context != null
				? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context
						.getResources().getDisplayMetrics()))
				: 0);

		smsFontView.setLayoutParams(smsParams);
		smsFontView.setClickable(true);
		smsFontView.setSize(30);
		smsFontView.setGravity(Gravity.CENTER);
		smsFontView.setIcon("\ue906");
		smsFontView.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (acContentViewListener != null) {
					AcContentViewListener listener = acContentViewListener;

				}
			}
		});

		if (isSpam) {
			if (SpamNumberChecker.check(invokeContextAccessor(context))) {
				smsFontView.setTextColor(XMLAttributes.getInstance(context).getSpamAccentColor());
			} else {
				smsFontView.setTextColor(XMLAttributes.getInstance(context).getSpamIconColor());
			}
		} else {
			String customColor = CalldoradoApplication.getInstance(context).getClientConfig().getContactViewIconColor();

			if (customColor != null && !customColor.isEmpty()) {
				try {
					smsFontView.setTextColor(Color.parseColor(customColor));
				} catch (Exception e) {
					DebugLog.warn(TAG, "Failed to parse custom contactview sms icon color. Reverting back to default.");
					smsFontView.setTextColor(XMLAttributes.getInstance(context).getTextColor());
				}
			} else {
				smsFontView.setTextColor(XMLAttributes.getInstance(context).getIconColor());
			}
		}

		ViewUtils.setClickEffect(this.context, smsFontView, true);
		this.addView(smsFontView);
	}

	/**
	 * Builds the bottom-left button with the same size and margins as the right one. Its glyph
	 * depends on isInContacts, and both branches apply the same color rule.
	 */
	private void addSaveEditIcon() {
		saveEditFontView = new SvgFontView(this.context);
		LayoutParams saveEditParams =
				new LayoutParams(LOGO_DIMENS,
						this.context != null
								? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										40,
										this.context.getResources().getDisplayMetrics()))
								: 0);
		saveEditParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		saveEditParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		saveEditParams.setMargins(this.ICON_PADDING_LEFT,
				0,
				this.ICON_PADDING_RIGHT,
				this.context != null
						? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								5,
								this.context.getResources().getDisplayMetrics()))
						: 0);

		saveEditFontView.setLayoutParams(saveEditParams);
		saveEditFontView.setClickable(true);
		saveEditFontView.setSize(26);
		saveEditFontView.setGravity(Gravity.CENTER);

		if (isInContacts) {
			saveEditFontView.setIcon("\ue920");
			saveEditFontView.setOnClickListener(new OnClickListener() {
				@Override
				public final void onClick(View v) {
					if (acContentViewListener != null) {
						AcContentViewListener listener = acContentViewListener;

					}
				}
			});

			if (isSpam) {
				if (SpamNumberChecker.check(invokeContextAccessor(context))) {
					saveEditFontView.setTextColor(XMLAttributes.getInstance(context).getSpamAccentColor());
				} else {
					saveEditFontView.setTextColor(XMLAttributes.getInstance(context).getSpamIconColor());
				}
			} else {
				String customColor = CalldoradoApplication.getInstance(context).getClientConfig().getContactViewIconColor();

				if (customColor != null && !customColor.isEmpty()) {
					try {
						saveEditFontView.setTextColor(Color.parseColor(customColor));
					} catch (Exception e) {
						DebugLog.warn(TAG, "Failed to parse custom contactview save/edit icon color. Reverting back to default.");
						saveEditFontView.setTextColor(XMLAttributes.getInstance(context).getTextColor());
					}
				} else {
					saveEditFontView.setTextColor(XMLAttributes.getInstance(context).getIconColor());
				}
			}
		} else {
			saveEditFontView.setIcon("\ue921");
			saveEditFontView.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					if (acContentViewListener != null) {
						AcContentViewListener listener = acContentViewListener;
						// This reads the outer field, which still refers to the button built here
						// unless updateView has replaced its glyph.
						SvgFontView saveEditFontView = ContactView40.this.saveEditFontView;

					}
				}
			});

			if (isSpam) {
				if (SpamNumberChecker.check(invokeContextAccessor(context))) {
					saveEditFontView.setTextColor(XMLAttributes.getInstance(context).getSpamAccentColor());
				} else {
					saveEditFontView.setTextColor(XMLAttributes.getInstance(context).getSpamIconColor());
				}
			} else {
				String customColor = CalldoradoApplication.getInstance(context).getClientConfig().getContactViewIconColor();

				if (customColor != null && !customColor.isEmpty()) {
					try {
						saveEditFontView.setTextColor(Color.parseColor(customColor));
					} catch (Exception e) {
						DebugLog.warn(TAG, "Failed to parse custom contactview save/edit icon color. Reverting back to default.");
						saveEditFontView.setTextColor(XMLAttributes.getInstance(context).getTextColor());
					}
				} else {
					saveEditFontView.setTextColor(XMLAttributes.getInstance(context).getIconColor());
				}
			}
		}

		ViewUtils.setClickEffect(this.context, saveEditFontView, true);
		this.addView(saveEditFontView);
	}

	/**
	 * Switches the left button to the in-contacts glyph and reapplies the color rule, then shows
	 * the contact's name when it has one. The avatar is not rebuilt. contact must be non-null, and
	 * the view must already be built.
	 */
	public void updateView(Contact contact) {
		saveEditFontView.setIcon("\ue920");

		saveEditFontView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (acContentViewListener != null) {
					AcContentViewListener listener = acContentViewListener;

				}
			}
		});

		if (isSpam) {
			if (SpamNumberChecker.check(invokeContextAccessor(context))) {
				saveEditFontView.setTextColor(XMLAttributes.getInstance(context).getSpamAccentColor());
			} else {
				saveEditFontView.setTextColor(XMLAttributes.getInstance(context).getSpamIconColor());
			}
		} else {
			String customColor = CalldoradoApplication.getInstance(context).getClientConfig().getContactViewIconColor();

			if (customColor != null && !customColor.isEmpty()) {
				try {
					saveEditFontView.setTextColor(Color.parseColor(customColor));
				} catch (Exception e) {
					DebugLog.warn(TAG, "Failed to parse custom contactview save/edit icon color. Reverting back to default.");
					saveEditFontView.setTextColor(XMLAttributes.getInstance(context).getTextColor());
				}
			} else {
				saveEditFontView.setTextColor(XMLAttributes.getInstance(context).getIconColor());
			}
		}

		if (contact.getName() != null) {
			nameTv.setText(contact.getName());
		}
	}

	/**
	 * Shows either a drawable found by name in the package returned by the reflective context
	 * call, sized LOGO_DIMENS, or a bitmap decoded from configured bytes at 70% size. The click
	 * listener is attached in either case.
	 */
	private void addAppIcon() {
		DebugLog.debug(TAG, "addAppIcon()");
		XMLAttributes xmlAttributes = XMLAttributes.getInstance(this.context);
		Context viewContext = this.context;
		ImageView appIcon = new ImageView(viewContext);
		if (xmlAttributes.useAppIconResource()) {
			Resources resources = this.getResources();
			String resourceIdString = xmlAttributes.getAppIconResourceName();
			Context context = this.context;
			String packageName = null;

			// Class and method names are decoded at runtime and invoked reflectively.
			try {
				byte classSeed = (byte) (encodedBytes[8] - 1);
				Class<?> targetClass = Class.forName(decodeString(classSeed, (byte) classSeed, (byte) encodedBytes[38]));
				byte methodSeed = (byte) encodedBytes[38];
				byte methodLengthSeed = (byte) methodSeed;
				String methodName = decodeString(methodSeed, methodLengthSeed, (byte) (methodLengthSeed + 1));
				Method method = targetClass.getMethod(methodName);
				Object[] noArgs = null;
				packageName = (String) method.invoke(context, noArgs);
			} catch (Throwable e) {
				Throwable cause = e.getCause();
				if (cause != null) {
					throw sneakyThrow(cause);
				}

				throw sneakyThrow(e);
			}

			// getIdentifier returns 0 when no drawable has that name, and then no icon is added.
			int iconResId = resources.getIdentifier(resourceIdString, "drawable", packageName);
			if (iconResId != 0) {
				DebugLog.debug(TAG, "adding icon to contentView1");
				appIcon.setImageResource(iconResId);

				int iconWidth = this.LOGO_DIMENS;
				int iconHeight = this.LOGO_DIMENS;

				FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(iconWidth, iconHeight);
				lps.gravity = Gravity.TOP | Gravity.LEFT;
				lps.gravity = Gravity.CENTER_VERTICAL;
				lps.setMargins(this.ICON_PADDING_LEFT, 0, this.ICON_PADDING_RIGHT, 0);
				this.addView(appIcon, lps);
			}
		} else {
			try {
				DebugLog.debug(TAG, "adding icon to contentView2");

				byte[] iconBytes = XMLAttributes.getInstance(this.context).getAppIconBytes();
				appIcon.setImageBitmap(BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes
						.length));
				// 70% of LOGO_DIMENS, truncated, so 83 px gives 58 px.
				int iconWidth = (int) ((double) this.LOGO_DIMENS * 0.7D);
				int iconHeight = (int) ((double) this.LOGO_DIMENS * 0.7D);

				FrameLayout.LayoutParams sitParams = new FrameLayout.LayoutParams(iconWidth, iconHeight);
				sitParams.gravity = Gravity.TOP | Gravity.LEFT;
				sitParams.setMargins(this.ICON_PADDING_LEFT, 0, this.ICON_PADDING_RIGHT, 0);
				appIcon.setScaleType(ImageView.ScaleType.FIT_XY);
				// A zero-length byte array adds nothing. A null array throws inside the try and is
				// only logged.
				if (iconBytes.length > 0) {
					this.addView(appIcon, sitParams);
				}
			} catch (NullPointerException e) {
				DebugLog.warn(TAG, "app_icon bitmap is missing!");
			}
		}

		final ClientConfig clientConfig = CalldoradoApplication.getInstance(this.context).getClientConfig();
		appIcon.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				// With debug enabled, every second tap resets the counter and fires onDebugClick.
				// Otherwise, in search mode, each tap fires onBackClick.
				if (clientConfig.isDebugEnabled()) {
					++debugCounter;
					if (debugCounter == 2) {
						debugCounter = 0;
						iconBackListener.onDebugClick();
					}
				} else if (isSearch) {
					iconBackListener.onBackClick();
				}

			}
		});
	}
}
