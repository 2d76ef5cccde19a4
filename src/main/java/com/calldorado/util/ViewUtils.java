package com.calldorado.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.android.ui.views.custom.CalldoradoCustomView;
import com.calldorado.data.Search;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import app.callerid.TriggerSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** View, number and device helpers of the SDK. */
public final class ViewUtils {

	private static final String PREFS = "calldorado_view_utils";

	/** ISO codes of the EEA countries. */
	private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI",
			"FR", "DE", "GR", "HU", "IS", "IE", "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK",
			"SI", "ES", "SE", "GB");

	private ViewUtils() {
	}

	// ---- sizes ----

	public static int dpToPx(int dp, Context context) {
		// Rounded to the nearest pixel. For example 10 dp at density 2.625 is 26.25, giving 26 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	public static int dpToPx(Context context, int dp) {
		return dpToPx(dp, context);
	}

	public static int dp(int dp, Context context) {
		return dpToPx(dp, context);
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width in dp, not pixels. For example 1080 px at density 2.625 gives 411.
		return Math.round(dm.widthPixels / dm.density);
	}

	// ---- ids ----

	public static int generateId() {
		// Unique within the process, and never clashes with ids from resources.
		return View.generateViewId();
	}

	public static void setGeneratedId(View view) {
		view.setId(View.generateViewId());
	}

	// ---- click feedback and backgrounds ----

	/**
	 * Gives the view a ripple as click feedback (borderless: over its bounds only while pressed).
	 */
	public static void setClickFeedback(Context context, View view, boolean borderless) {
		TypedValue tv = new TypedValue();
		int attr = borderless ? android.R.attr.selectableItemBackgroundBorderless : android.R.attr.selectableItemBackground;
		// If the theme lacks the attribute, the background stays as it was. The view still becomes
		// clickable.
		if (context.getTheme().resolveAttribute(attr, tv, true) && tv.resourceId != 0) {
			// ImageView and TextView take the ripple as background, replacing the old one. Other
			// views get it as foreground, which keeps their background; View.setForeground needs
			// API 23.
			if (view instanceof ImageView || view instanceof TextView) {
				view.setBackgroundResource(tv.resourceId);
			} else {
				view.setForeground(context.getDrawable(tv.resourceId));
			}
		}
		view.setClickable(true);
	}

	public static void styleView(Context context, View view, boolean borderless) {
		setClickFeedback(context, view, borderless);
	}

	public static void setupButton(Context context, View view, boolean borderless) {
		setClickFeedback(context, view, borderless);
	}

	public static void styleIcon(Context context, View view, boolean borderless) {
		setClickFeedback(context, view, borderless);
	}

	public static void adjustView(Context context, View view, boolean borderless) {
		setClickFeedback(context, view, borderless);
	}

	public static void applyStyle(Context context, View view, boolean borderless) {
		setClickFeedback(context, view, borderless);
	}

	public static void setClickEffect(Context context, View view, boolean borderless) {
		setClickFeedback(context, view, borderless);
	}

	public static void setTouchFeedback(Context context, View view, boolean borderless) {
		setClickFeedback(context, view, borderless);
	}

	public static void addRippleEffect(Context context, View view) {
		setClickFeedback(context, view, false);
	}

	public static Drawable createRippleDrawable(Context context, View view, int color, boolean borderless) {
		return createRippleBackground(context, view, color, borderless);
	}

	public static Drawable createRippleBackground(Context context, View view, int color, boolean borderless) {
		// The bounded ripple draws over the current background and is clipped to the mask. The
		// borderless one has neither, so it spreads past the bounds and replaces the old
		// background once set.
		Drawable content = borderless ? null : view.getBackground();
		GradientDrawable mask = new GradientDrawable();
		// Only the mask's alpha counts, and white is fully opaque.
		mask.setColor(Color.WHITE);
		return new RippleDrawable(ColorStateList.valueOf(color), content, borderless ? null : mask);
	}

	/** The colour of a stroke (2 px wide). */
	public static int createStroke(int color) {
		return color;
	}

	public static Drawable createBackground(String fillColor, int strokeColor) {
		GradientDrawable d = new GradientDrawable();
		// Accepts "#RRGGBB", "#AARRGGBB" or a colour name. Anything else throws
		// IllegalArgumentException.
		d.setColor(Color.parseColor(fillColor));
		d.setStroke(2, strokeColor);
		return d;
	}

	public static void setBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	public static void setCircleBackground(ImageView view, int color, int paddingDp) {
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setColor(color);
		view.setBackground(d);
		// A quarter of the dp value, in pixels. For example 16 dp at density 3 is 48 px, giving 12
		// px of padding.
		int p = dpToPx(paddingDp, view.getContext()) / 4;
		view.setPadding(p, p, p, p);
	}

	/** A round background of the colour, with the image kept inside the radius. */
	public static void setBorderPadding(ImageView view, int color, int radiusPx) {
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setColor(color);
		// Sets only the intrinsic size, for example radius 30 gives 60x60 px. The padding is
		// radius / 6, so 5 px.
		d.setSize(radiusPx * 2, radiusPx * 2);
		view.setBackground(d);
		int p = radiusPx / 6;
		view.setPadding(p, p, p, p);
	}

	/** A round background ringed with the shadow colour. */
	public static void setShadow(ImageView view, int shadowColor, int radiusPx) {
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setColor(Color.TRANSPARENT);
		// The ring is radius / 16 wide, at least 1 px. For example 48 gives 3 px, and 10 gives 1
		// px.
		d.setStroke(Math.max(1, radiusPx / 16), shadowColor);
		view.setBackground(d);
	}

	/** A rounded background of the colour behind the text (radius in px). */
	public static void setTextBackground(TextView view, int color, int radius) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		d.setCornerRadius(radius);
		view.setBackground(d);
	}

	public static void applyFrameDefaults(FrameLayout frame) {
		frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Detaches the view from its parent, so it can be added elsewhere, and gives it an id if it has
	 * none (the WIC places views relative to these ids).
	 */
	public static void prepareView(View view) {
		// Adding a view that still has a parent throws IllegalStateException, so it is detached
		// first. A null view is ignored.
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		if (view != null && view.getId() == View.NO_ID) {
			setGeneratedId(view);
		}
	}

	public static void resetView(View view) {
		prepareView(view);
	}

	public static void hideKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	// ---- colours ----

	public static int toRgb(int color) {
		// Drops the alpha byte, for example 0x80FF0000 becomes 0xFF0000.
		return color & 0xFFFFFF;
	}

	/** The colour made fully opaque. */
	public static int resolveColor(int color) {
		// For example 0x00123456 becomes 0xFF123456.
		return color | 0xFF000000;
	}

	public static boolean isLightColor(int color) {
		// Luma from 0..255 channels, with alpha ignored. Yellow gives 226, which is light; pure
		// red gives 76, which is dark.
		double lum = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return lum > 160;
	}

	// ---- bitmaps ----

	/** The view the host built in its custom view (its getRootView()). */
	public static View toView(CalldoradoCustomView customView) {
		return customView.getRootView();
	}

	/** The icon font glyph drawn into a bitmap. */
	public static Bitmap renderSvgFontView(Context context, SvgFontView view) {
		return toBitmap(view);
	}

	public static Bitmap renderToBitmap(Context context, SvgFontView view) {
		return toBitmap(view);
	}

	public static Drawable getSvgDrawable(Context context, SvgFontView view) {
		return new BitmapDrawable(context.getResources(), toBitmap(view));
	}

	public static Bitmap getBitmapFromView(View view) {
		return toBitmap(view);
	}

	public static Bitmap bytesToBitmap(byte[] bytes) {
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** Draws the view, measured at its own size, into a bitmap. */
	public static Bitmap toBitmap(View view) {
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// A view that has not been laid out is measured with UNSPECIFIED, at the size it asks for.
		// A laid-out view keeps its size.
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			view.measure(spec, spec);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// At least 1x1, since createBitmap throws for a zero width or height.
		Bitmap b = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	public static Bitmap viewToBitmap(View view) {
		return toBitmap(view);
	}

	/** The app's launcher icon at the size (dp). */
	public static Bitmap getAppIcon(Context context, int sizeDp) {
		Drawable icon = context.getApplicationInfo().loadIcon(context.getPackageManager());
		int px = dpToPx(sizeDp, context);
		Bitmap b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
		// The icon is stretched to a square of px by px, whatever its own shape.
		icon.setBounds(0, 0, px, px);
		icon.draw(new Canvas(b));
		return b;
	}

	public static Bitmap createIcon(Context context, int sizeDp) {
		return getAppIcon(context, sizeDp);
	}

	/** The server logo, else the app icon, at the size (dp). */
	public static Bitmap getLogoBitmap(Context context, int sizeDp) {
		byte[] logo = com.calldorado.android.XMLAttributes.getInstance(context).getLogo();
		if (logo != null) {
			int px = dpToPx(sizeDp, context);
			// Scaled to a square of px by px, so the logo's aspect ratio is not kept.
			return Bitmap.createScaledBitmap(bytesToBitmap(logo), px, px, true);
		}
		return getAppIcon(context, sizeDp);
	}

	// ---- numbers and countries ----

	private static String simCountry(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String iso = tm == null ? null : tm.getSimCountryIso();
		if (iso == null || iso.isEmpty()) {
			// Falls back to the locale country. This may be empty, in which case no EEA code
			// matches.
			iso = Locale.getDefault().getCountry();
		}
		// getSimCountryIso gives lower case, for example "dk" becomes "DK".
		return iso.toUpperCase(Locale.US);
	}

	/** The number in E.164 form (index 0) and as dialled (index 1). */
	public static String[] cleanNumber(Context context, String number) {
		return new String[] {normalizeNumber(context, number), number};
	}

	public static String normalizeNumber(Context context, String number) {
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try {
			// A number without "+" is read as a national number of the SIM country, for example
			// "12345678" with DK gives "+4512345678". An unparseable number falls back to
			// stripping separators.
			return util.format(util.parse(number, simCountry(context)), PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (NumberParseException e) {
			return TelephonyUtils.trimNumber(number);
		}
	}

	/** The number formatted for display (national form at home, international otherwise). */
	public static String formatPhone(Context context, String number, Search search) {
		if (number == null || number.isEmpty()) {
			return number;
		}
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try {
			String region = simCountry(context);
			Phonenumber.PhoneNumber p = util.parse(number, region);
			// National form only when the number's region equals the SIM region; every other
			// number gets international form with "+".
			return util.format(p, region.equals(util.getRegionCodeForNumber(p))
					? PhoneNumberUtil.PhoneNumberFormat.NATIONAL : PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		} catch (NumberParseException e) {
			return number;
		}
	}

	public static String formatNumber(Context context, String number, Search search) {
		return formatPhone(context, number, search);
	}

	public static String formatPhoneNumber(Context context, String number, Search search) {
		return formatPhone(context, number, search);
	}

	public static List<Country> getCountries() {
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		List<Country> list = new ArrayList<>();
		for (String region : util.getSupportedRegions()) {
			// Names are in the device's default locale, and the list is unsorted; Country sorts by
			// name.
			list.add(new Country(new Locale("", region).getDisplayCountry(), String.valueOf(
					util.getCountryCodeForRegion(region)), region));
		}
		return list;
	}

	/** The country a number is scraped in: the number's own country. */
	public static com.calldorado.android.service.scrapping.Country getScrappingCountry(Context context,
			Search search, String number) {
		if (number == null) {
			return null;
		}
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try {
			Phonenumber.PhoneNumber p = util.parse(number, simCountry(context));
			String region = util.getRegionCodeForNumber(p);
			// No region for the number gives null.
			if (region == null) {
				return null;
			}
			return new com.calldorado.android.service.scrapping.Country(
					new Locale("", region).getDisplayCountry(Locale.US), String.valueOf(p.getCountryCode()));
		} catch (NumberParseException e) {
			return null;
		}
	}

	public static boolean isNumeric(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			// isDigit also accepts non-ASCII digits. "-1" and "1.5" give false.
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	// ---- EEA ----

	public static void setCountryInEea(Context context, boolean inEea, boolean eeaMode) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("inEea", inEea)
				.putBoolean("eeaMode", eeaMode).apply();
	}

	/** Stored answer, else whether the SIM (or locale) country is in the EEA. */
	public static boolean isCountryInEea(Context context) {
		SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Once setCountryInEea has run, the stored answer wins. Until then the country is worked
		// out on each call.
		return p.contains("inEea") ? p.getBoolean("inEea", false) : EEA.contains(simCountry(context));
	}

	public static boolean isEeaModeEnabled(Context context) {
		// False until setCountryInEea stores a value.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("eeaMode", false);
	}

	// ---- device ----

	public static int getTargetSdkVersion(Context context) {
		return context.getApplicationInfo().targetSdkVersion;
	}

	public static int getWindowType() {
		// From API 26, overlays must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE is refused there.
		return Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_PHONE;
	}

	public static boolean hasPermission(Context context, String permission) {
		return PermissionUtils.hasPermission(context, permission);
	}

	/** True when the app's manifest asks for the permission. */
	public static boolean hasManifestPermission(Context context, String permission) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			// Only whether the manifest lists the permission, not whether it is granted.
			return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** ConnectivityManager.TYPE_* of the active network, -1 for none. */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info == null ? -1 : info.getType();
	}

	/** Downstream bandwidth of the active network in kbps, 0 when unknown. */
	public static int getNetworkSpeed(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetwork exists only from API 23. No network, or an older API, gives 0.
		if (cm == null || Build.VERSION.SDK_INT < 23 || cm.getActiveNetwork() == null) {
			return 0;
		}
		NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
		return caps == null ? 0 : caps.getLinkDownstreamBandwidthKbps();
	}

	// ---- debug ----

	/** The value of the key in the client settings (a JSON object), or "not set". */
	public static String resolveSetting(String clientSettings, String key) {
		try {
			// Null or empty text counts as "{}". Invalid JSON also gives "not set".
			org.json.JSONObject settings = new org.json.JSONObject(
					clientSettings == null || clientSettings.isEmpty() ? "{}" : clientSettings);
			// Values are shown through toString, for example true becomes "true" and a nested
			// object becomes its JSON text.
			return settings.has(key) ? settings.get(key).toString() : "not set";
		} catch (org.json.JSONException e) {
			return "not set";
		}
	}

	private static boolean isDebuggable(Context context) {
		// Set by android:debuggable in the host app's manifest.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** Toasts the message in debuggable builds; returns whether it was shown. */
	public static boolean showDebugMessage(Context context, String message) {
		if (!isDebuggable(context)) {
			return false;
		}
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		return true;
	}

	/** Server messages are toasts rather than system dialogs from API 26 (no alert windows). */
	public static boolean isToastEnabled() {
		return Build.VERSION.SDK_INT >= 26;
	}

	/** The after-call screen is skipped when the server answers later than the hang-up timeout. */
	public static boolean isResponseTimeoutEnabled(Context context) {
		// A hang-up timeout of 0 or less disables the check.
		return CalldoradoApplication.getInstance(context).getClientConfig().getHangupTimeout() > 0;
	}

	/** Stores changed caller-ID settings and tells the server. */
	public static void refreshSettings(Context context, boolean force, String from) {
		DebugLog.d("ViewUtils", "refreshSettings from " + from + " force=" + force);
		// Forced sends go at once. Otherwise TriggerSender decides from the changes it finds.
		if (force) {
			TriggerSender.triggerSend(context, from);
		} else {
			TriggerSender.checkForChanges(context, from);
		}
	}
}
