package com.calldorado.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.calldorado.data.CalldoradoXml;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's look: colours, sizes (dp/sp), the logo and the custom icon. The server sends a style
 * (CalldoradoXml, its data a JSON object of these names); values it leaves out keep their defaults.
 */
public class XMLAttributes {

	private static XMLAttributes instance;

	private final Context appContext;
	private final SharedPreferences prefs;
	private JSONObject style;

	private XMLAttributes(Context context) {
		appContext = context.getApplicationContext();
		prefs = context.getApplicationContext().getSharedPreferences("calldorado_xml", Context.MODE_PRIVATE);
		style = parse(prefs.getString("data", "{}"));
	}

	public static synchronized XMLAttributes getInstance(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new XMLAttributes(context);
		}
		return instance;
	}

	private static JSONObject parse(String data) {
		try {
			return new JSONObject(data == null || data.isEmpty() ? "{}" : data);
		} catch (JSONException e) {
			DebugLog.e("XMLAttributes", "style is no JSON object: " + e.getMessage());
			return new JSONObject();
		}
	}

	/** Keeps the server style and its id. */
	public void saveStyle(CalldoradoXml xml) {
		prefs.edit().putString("xlid", xml.getXlid()).putString("data", xml.getData()).apply();
	}

	/** Applies the server style. */
	public synchronized void applyStyle(CalldoradoXml xml) {
		style = parse(xml.getData());
	}

	public void setCustomIcon(String icon) {
		prefs.edit().putString("customIcon", icon).apply();
	}

	private int i(String key, int def) {
		return style.optInt(key, def);
	}

	private byte[] bytes(String key) {
		String b64 = style.optString(key, "");
		return b64.isEmpty() ? null : Base64.decode(b64, Base64.DEFAULT);
	}

	/** Seconds the WIC stays up before it hides (30 unless the style sets it). */
	public long getWicTimeout() {
		return style.optLong("wicTimeout", 30L);
	}

	public boolean isUseLogo() {
		return bytes("logo") != null;
	}

	public byte[] getLogo() {
		return bytes("logo");
	}

	public byte[] getAppIconBytes() {
		return bytes("appIcon");
	}

	public boolean hasDrawableAppIcon() {
		return getAppIconBytes() != null;
	}

	/** The icon set with SET_CUSTOM_ICON, else the server's. */
	public String getAppIconName() {
		String custom = prefs.getString("customIcon", "");
		return custom.isEmpty() ? style.optString("appIconName", "") : custom;
	}

	public boolean useAppIconResource() {
		return !getAppIconResourceName().isEmpty();
	}

	public String getAppIconResourceName() {
		return getAppIconName();
	}

	public int getBackgroundColor() {
		return i("backgroundColor", 0xFFFFFFFF);
	}

	public int getBannerButtonStrokeColor() {
		return i("bannerButtonStrokeColor", 0xFF1E88E5);
	}

	public int getBannerButtonTextColor() {
		return i("bannerButtonTextColor", 0xFF1E88E5);
	}

	public int getBannerDescriptionTextColor() {
		return i("bannerDescriptionTextColor", 0xFF616161);
	}

	public int getBannerHeight() {
		return i("bannerHeight", 250);
	}

	public int getBannerSponsoredTextColor() {
		return i("bannerSponsoredTextColor", 0xFF9E9E9E);
	}

	public int getBannerTitleTextColor() {
		return i("bannerTitleTextColor", 0xFF212121);
	}

	public int getBusinessFillColor() {
		return i("businessFillColor", 0xFF43A047);
	}

	public int getBusinessIconBackgroundColor() {
		return i("businessIconBackgroundColor", 0xFFE8F5E9);
	}

	public int getBusinessImageFillColor() {
		return i("businessImageFillColor", 0xFF43A047);
	}

	public int getCallTypeTextColor() {
		return i("callTypeTextColor", 0xFF757575);
	}

	public int getCallTypeTextSize() {
		return i("callTypeTextSize", 12);
	}

	public int getCardBackgroundColor() {
		return i("cardBackgroundColor", 0xFFFFFFFF);
	}

	public int getCardBodyTextColor() {
		return i("cardBodyTextColor", 0xFF424242);
	}

	public int getCardHeaderTextColor() {
		return i("cardHeaderTextColor", 0xFF212121);
	}

	public int getCardSeparatorColor() {
		return i("cardSeparatorColor", 0xFFE0E0E0);
	}

	public int getCardSeparatorHeight() {
		return i("cardSeparatorHeight", 1);
	}

	public int getContactFillColor() {
		return i("contactFillColor", 0xFF1E88E5);
	}

	public int getContactTextColor() {
		return i("contactTextColor", 0xFF212121);
	}

	public int getContactViewBorderColor() {
		return i("contactViewBorderColor", 0xFFBDBDBD);
	}

	public int getContactViewHorizontalPadding() {
		return i("contactViewHorizontalPadding", 16);
	}

	public int getContactViewMinHeight() {
		return i("contactViewMinHeight", 72);
	}

	public int getContactViewVerticalPadding() {
		return i("contactViewVerticalPadding", 8);
	}

	public int getDefaultIconColor() {
		return i("defaultIconColor", 0xFF757575);
	}

	public int getDefaultTextColor() {
		return i("defaultTextColor", 0xFFFFFFFF);
	}

	public int getDialogButtonBackgroundColor() {
		return i("dialogButtonBackgroundColor", 0xFF1E88E5);
	}

	public int getDialogButtonRippleColor() {
		return i("dialogButtonRippleColor", 0xFF64B5F6);
	}

	public int getDialogButtonTextColor() {
		return i("dialogButtonTextColor", 0xFFFFFFFF);
	}

	public int getDialogHeaderBackgroundColor() {
		return i("dialogHeaderBackgroundColor", 0xFF1E88E5);
	}

	public int getDialogHeaderTextColor() {
		return i("dialogHeaderTextColor", 0xFFFFFFFF);
	}

	public int getFillColor() {
		return i("fillColor", 0xFF1E88E5);
	}

	public int getHighlightIconColor() {
		return i("highlightIconColor", 0xFF1E88E5);
	}

	public int getHighlightTextColor() {
		return i("highlightTextColor", 0xFFFFEB3B);
	}

	public int getHorizontalPadding() {
		return i("horizontalPadding", 16);
	}

	public int getIconColor() {
		return i("iconColor", 0xFF616161);
	}

	public int getInitialsColor() {
		return i("initialsColor", 0xFF90CAF9);
	}

	public int getInitialsTextColor() {
		return i("initialsTextColor", 0xFFFFFFFF);
	}

	public int getItemBackgroundColor() {
		return i("itemBackgroundColor", 0xFFF5F5F5);
	}

	public int getItemPadding() {
		return i("itemPadding", 8);
	}

	public int getLogoHeight() {
		return i("logoHeight", 24);
	}

	public int getLogoWidth() {
		return i("logoWidth", 24);
	}

	public int getMinHeight() {
		return i("minHeight", 64);
	}

	public int getNameTextSize() {
		return i("nameTextSize", 18);
	}

	public int getNameTextSizeOpen() {
		return i("nameTextSizeOpen", 22);
	}

	public int getNoteHeaderTextSize() {
		return i("noteHeaderTextSize", 14);
	}

	public int getNoteTextSize() {
		return i("noteTextSize", 12);
	}

	public int getNumberTextSize() {
		return i("numberTextSize", 14);
	}

	public int getQuickActionAccentTextColor() {
		return i("quickActionAccentTextColor", 0xFFFFEB3B);
	}

	public int getQuickActionColor() {
		return i("quickActionColor", 0xFF37474F);
	}

	public int getQuickActionTextColor() {
		return i("quickActionTextColor", 0xFFFFFFFF);
	}

	public int getRatingStarOffColor() {
		return i("ratingStarOffColor", 0xFFBDBDBD);
	}

	public int getRatingStarOnColor() {
		return i("ratingStarOnColor", 0xFFFFC107);
	}

	public int getSearchBarPadding() {
		return i("searchBarPadding", 8);
	}

	public int getShareIconColor() {
		return i("shareIconColor", 0xFF1E88E5);
	}

	public int getSpamAccentColor() {
		return i("spamAccentColor", 0xFFFFCDD2);
	}

	public int getSpamBackgroundColor() {
		return i("spamBackgroundColor", 0xFFC62828);
	}

	public int getSpamBgColor() {
		return i("spamBgColor", 0xFFC62828);
	}

	public int getSpamColor() {
		return i("spamColor", 0xFFE53935);
	}

	public int getSpamFillColor() {
		return i("spamFillColor", 0xFFE53935);
	}

	public int getSpamGradientStartColor() {
		return i("spamGradientStartColor", 0xFFEF5350);
	}

	public int getSpamIconColor() {
		return i("spamIconColor", 0xFFFFFFFF);
	}

	public int getSpamImageFillColor() {
		return i("spamImageFillColor", 0xFFE53935);
	}

	public int getSpamQuickActionColor() {
		return i("spamQuickActionColor", 0xFFB71C1C);
	}

	public int getSpamQuickActionTextColor() {
		return i("spamQuickActionTextColor", 0xFFFFFFFF);
	}

	public int getSpamTextColor() {
		return i("spamTextColor", 0xFFFFFFFF);
	}

	public int getSubtitleTextSize() {
		return i("subtitleTextSize", 14);
	}

	public int getTextColor() {
		return i("textColor", 0xFF212121);
	}

	public int getTitleTextSize() {
		return i("titleTextSize", 18);
	}

	public int getTooltipColor() {
		return i("tooltipColor", 0xFF323232);
	}

	public int getTooltipTextSize() {
		return i("tooltipTextSize", 12);
	}

	public int getVerticalPadding() {
		return i("verticalPadding", 8);
	}

	public int getWicBackGroundColor() {
		return i("wicBackGroundColor", 0xFF263238);
	}

	public int getWicBgColor() {
		return i("wicBgColor", 0xFF263238);
	}

	public int getWicImageBgColor() {
		return i("wicImageBgColor", 0xFF455A64);
	}
}
