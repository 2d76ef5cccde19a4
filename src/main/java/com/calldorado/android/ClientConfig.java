package com.calldorado.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.calldorado.android.blocking.BlockDbHandler;
import com.calldorado.data.AcList;
import com.calldorado.data.ContactList;
import com.calldorado.data.NoShowNumbers;
import com.calldorado.data.PackageGroup;
import com.calldorado.data.Search;
import com.calldorado.data.Setting;
import com.calldorado.data.SkuInfo;
import com.calldorado.data.TrackingItemList;

import app.callerid.ServerSettingsItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The SDK's client state, kept in SharedPreferences. The short setters and getters are the names
 * CommReplyReceiver uses to copy the server config (DebugDataItem) in; each one is joined to the
 * readable member that reads the same value.
 */
public class ClientConfig {

	private static final String PREFS = "calldorado_client_config";

	private final SharedPreferences prefs;

	// held in memory only: the current call's search results
	private Search serverSearch;
	private Search contactSearch;

	private final Context context;

	public ClientConfig(Context context) {
		this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		this.context = context.getApplicationContext();
	}

	// ---- storage helpers ----

	private boolean b(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}

	private int i(String key, int def) {
		return prefs.getInt(key, def);
	}

	private long l(String key, long def) {
		return prefs.getLong(key, def);
	}

	private String s(String key, String def) {
		return prefs.getString(key, def);
	}

	private void put(String key, Object value) {
		SharedPreferences.Editor e = prefs.edit();
		if (value == null) {
			e.remove(key);
		} else if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			e.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			e.putLong(key, (Long) value);
		} else {
			e.putString(key, value.toString());
		}
		e.apply();
	}

	// ---- identity and init ----

	/** The client id the server gave; "0" until the first handshake. */
	public String getClid() {
		return s("clid", "0");
	}

	public void setClid(String clid) {
		put("clid", clid);
	}

	public String getGuid() {
		return getClid();
	}

	public void setAccountId(String v) {
		put("accountId", v);
	}

	public String getAccountId() {
		return s("accountId", null);
	}

	public void setAppId(String v) {
		put("appId", v);
	}

	public String getAppId() {
		return s("appId", null);
	}

	public void setStoreId(String v) {
		put("storeId", v);
	}

	public String getStoreId() {
		return s("storeId", null);
	}

	public void setWsf(boolean v) {
		put("wsf", v);
	}

	public void setPackageName(String v) {
		put("packageName", v);
	}

	public String getPackageName() {
		return s("packageName", null);
	}

	public boolean isInitEnabled() {
		return b("initEnabled", true);
	}

	public void setInitDone(boolean v) {
		put("initDone", v);
	}

	public boolean isInitialized() {
		return b("initialized", false);
	}

	public void setInitialized(boolean v) {
		put("initialized", v);
	}

	/** Marks the SDK initialized after the first handshake. */
	public void markInitialized() {
		setInitialized(true);
	}

	public boolean getCfgSrvHandshake() {
		return b("cfgSrvHandshake", false);
	}

	/** Handshake done. */
	public void setCfgSrvHandshake(boolean v) {
		put("cfgSrvHandshake", v);
	}

	public void setInitStartTime(long v) {
		put("initStartTime", v);
	}

	public long getInitStartTime() {
		return l("initStartTime", 0L);
	}

	public long getInitTime() {
		return getInitStartTime();
	}

	public void setInitReceiverTime(long v) {
		put("initReceiverTime", v);
	}

	public long getInitReceiverTime() {
		return l("initReceiverTime", 0L);
	}

	public long getReferrerStartTime() {
		return getInitReceiverTime();
	}

	/** Time the last server config was applied. */
	public void setConfigTime(long v) {
		put("configTime", v);
	}

	public long getTimeApi() {
		return l("configTime", 0L);
	}

	public long getTimeBroadcast() {
		return getInitReceiverTime();
	}

	/** Date from which the intent handlers act; far future until the server sets it. */
	public Date getLastResetTime() {
		return new Date(l("resetTime", Long.MAX_VALUE));
	}

	public void setLastResetTime(Date v) {
		put("resetTime", v.getTime());
	}

	public void setInstallReferrer(String v) {
		put("installReferrer", v);
	}

	public String getInstallReferrer() {
		return s("installReferrer", null);
	}

	public String getReferrer() {
		return getInstallReferrer();
	}

	public void setReferrerDelay(long v) {
		put("referrerDelay", v);
	}

	public String getGoogleReferrerId() {
		return s("googleReferrerId", null);
	}

	/** Referral reported by the server. */
	public void markReferral() {
		put("referral", true);
	}

	// ---- communication state ----

	/** The last communication failed. */
	public void markCommFailed() {
		put("commOk", false);
	}

	/** The last communication succeeded. */
	public void markCommOk() {
		put("commOk", true);
	}

	/** Raw text of the last server reply. */
	public void setLastReply(String v) {
		put("lastReply", v);
	}

	public boolean isStaging() {
		return b("staging", false);
	}

	public void setStaging(boolean v) {
		put("staging", v);
	}

	public void setUseStaging(boolean v) {
		setStaging(v);
	}

	public void setStatsUrl(String v) {
		put("statsUrl", v);
	}

	public String getStatsUrl() {
		return s("statsUrl", null);
	}

	public void setReportUrl(String v) {
		put("reportUrl", v);
	}

	public void setStatTimer(Long v) {
		put("statTimer", v);
	}

	public int getStatsRowLimit() {
		return i("statsRowLimit", 500);
	}

	public int getDummyHttpCode() {
		return i("dummyHttpCode", 0);
	}

	public void setDummyHttpCode(Integer v) {
		put("dummyHttpCode", v);
	}

	public boolean isNetworkDebugEnabled() {
		return b("networkDebug", false);
	}

	// ---- debug config ----

	public boolean isDebugConfig() {
		return b("debugConfig", false);
	}

	public boolean isDebugConfigSet() {
		return isDebugConfig();
	}

	public void setDebugConfig(boolean v) {
		put("debugConfig", v);
	}

	public void setConfigLoaded(boolean v) {
		put("configLoaded", v);
	}

	public void setConfigReceived(boolean v) {
		setConfigLoaded(v);
	}

	public void setConfigDownloadEnabled(boolean v) {
		put("configDownload", v);
	}

	public boolean isDebugEnabled() {
		return b("debugEnabled", false);
	}

	public boolean isDemoMode() {
		return b("demoMode", false);
	}

	public void setDemoMode(boolean v) {
		put("demoMode", v);
	}

	public void setDemoModeValue(int v) {
		put("demoModeValue", v);
	}

	public void setCacheSize(int v) {
		put("cacheSize", v);
	}

	public boolean isDebugAdTimeoutEnabled() {
		return prefs.contains("debugAdTimeout");
	}

	public long getDebugAdTimeout() {
		return l("debugAdTimeout", 0L);
	}

	public void setDebugAdTimeout(Long v) {
		put("debugAdTimeout", v);
	}

	public void setCustomWaterfallEnabled(boolean v) {
		put("customWaterfall", v);
	}

	public boolean isCustomWaterfallEnabled() {
		return b("customWaterfall", false);
	}

	public void setWaterfallLoaded(boolean v) {
		put("waterfallLoaded", v);
	}

	// ---- opt-in ----

	public boolean showOptInDialog() {
		return b("showOptIn", true);
	}

	public void setShowOptInDialog(boolean v) {
		put("showOptIn", v);
	}

	public boolean isOptinAccepted() {
		return b("optinAccepted", false);
	}

	public boolean isOptInAccepted() {
		return isOptinAccepted();
	}

	public boolean isNewOptInAccepted() {
		return isOptinAccepted();
	}

	public void setOptinAccepted(boolean v) {
		put("optinAccepted", v);
	}

	public boolean getOptinHasBeenShown() {
		return b("optinShown", false);
	}

	public void setOptInShown(boolean v) {
		put("optinShown", v);
	}

	public boolean isOptInEnabled() {
		return showOptInDialog();
	}

	public void setOptInDismissed(boolean v) {
		put("optinDismissed", v);
	}

	public void setEeaTermsAccepted(boolean v) {
		put("eeaTermsAccepted", v);
	}

	public boolean isOptInDismissed() {
		return b("optinDismissed", false);
	}

	public boolean isEeaTermsAccepted() {
		return b("eeaTermsAccepted", false);
	}

	public boolean isNewUser() {
		return !getOptinHasBeenShown();
	}

	public void setOptInCreateTime(long v) {
		put("optinCreateTime", v);
	}

	public long getOptInCreateTime() {
		return l("optinCreateTime", 0L);
	}

	public void setOptInLoadedTime(long v) {
		put("optinLoadedTime", v);
	}

	public long getOptInLoadedTime() {
		return l("optinLoadedTime", 0L);
	}

	public boolean hasSeenFirstTimeDialog() {
		return getOptinHasBeenShown();
	}

	/** -1 = not asked yet. */
	public int getSmsPermissionStatus() {
		return i("smsPermissionStatus", -1);
	}

	// ---- settings ----

	public Setting getSetting() {
		String json = s("setting", null);
		if (json != null) {
			try {
				return Setting.fromJson(new JSONObject(json));
			} catch (JSONException e) {
				DebugLog.e("ClientConfig", "bad stored setting " + e.getMessage());
			}
		}
		return new Setting(true, true, true, true, true, true, true, true, true, true, true);
	}

	public void setSetting(Setting setting, String from) {
		put("setting", Setting.toJson(setting).toString());
		put("settingFrom", from);
	}

	public int getSettingsUpdateCount() {
		return i("settingsUpdateCount", 0);
	}

	public void setSettingsUpdateCount(int v) {
		put("settingsUpdateCount", v);
	}

	public int getSettingUpdateCount() {
		return getSettingsUpdateCount();
	}

	public void setSettingUpdateCount(int v) {
		setSettingsUpdateCount(v);
	}

	public String getClientSettings() {
		return s("clientSettings", "");
	}

	// ---- searches ----

	public Search getServerSearch() {
		return serverSearch;
	}

	public void setServerSearch(Search v) {
		serverSearch = v;
	}

	public void setSearch(Search v) {
		serverSearch = v;
	}

	public Search getContactSearch() {
		return contactSearch;
	}

	public void setContactSearch(Search v) {
		contactSearch = v;
	}

	public boolean isManualSearch() {
		return b("manualSearch", false);
	}

	public void setManualSearch(boolean v) {
		put("manualSearch", v);
	}

	public void setSearchCounter(int v) {
		put("searchCounter", v);
	}

	/** One more search result arrived for the current call. */
	public void incrementSearchCounter(Context context) {
		setSearchCounter(getSearchCounter() + 1);
	}

	public int getSearchCounter() {
		return i("searchCounter", 0);
	}

	/** Caller-ID coverage of the data providers (JSON array), as the server sent it. */
	public String getCoverageJson() {
		return s("coverage", null);
	}

	public NoShowNumbers getNoShowNumbers() {
		return NoShowNumbers.fromText(s("noShowNumbers", ""));
	}

	// ---- call handling ----

	public int getCallEventThreshold() {
		return i("callEventThreshold", 0);
	}

	public int getCompletedCallThreshold() {
		return i("completedCallThreshold", 0);
	}

	public long getHangupTimeout() {
		return l("hangupTimeout", 0L);
	}

	public int getWaitForSms() {
		return i("wait", 0);
	}

	public void setWait(int v) {
		put("wait", v);
	}

	public void setCustomSmsMessage(String v) {
		put("customSms", v);
	}

	public String getCustomSmsMessage() {
		return s("customSms", null);
	}

	public boolean isNumberBlocked() {
		return b("numberBlocked", false);
	}

	public void setNumberBlocked(boolean v) {
		put("numberBlocked", v);
	}

	public void onNumberBlocked() {
		setNumberBlocked(true);
	}

	/** 0 never checks ringing calls for blocking, 1 when blocking is activated, 2 always. */
	public int getBlockMode() {
		return i("blockMode", 1);
	}

	/** Blocking is activated once the user set something to block (BlockActivity, the WIC). */
	public boolean isBlockActivated() {
		return b("blockActivated", false) || isHiddenNumbersEnabled() || isInternationalNumbersEnabled()
				|| !new BlockDbHandler(context).getBlockedNumbers().isEmpty();
	}

	public String getBlockType() {
		return s("blockType", "HangUp");
	}

	public void setBlockType(String v) {
		put("blockType", v);
	}

	public boolean canChangeBlockType() {
		return b("canChangeBlockType", true);
	}

	public boolean isHiddenNumbersEnabled() {
		return b("hiddenNumbers", false);
	}

	public void setHiddenNumbersEnabled(boolean v) {
		put("hiddenNumbers", v);
	}

	public boolean isInternationalNumbersEnabled() {
		return b("internationalNumbers", false);
	}

	public void setInternationalNumbersEnabled(boolean v) {
		put("internationalNumbers", v);
	}

	/** Block of the home key on the after-call screen (server). */
	public void setBlockHome(boolean v) {
		put("blockHome", v);
	}

	public boolean isBlockHome() {
		return b("blockHome", false);
	}

	/** Block of the back key on the after-call screen (server). */
	public void setBlockBack(boolean v) {
		put("blockBack", v);
	}

	// ---- WIC ----

	/** WIC layout: "a" = WICLayoutA. */
	public String getWicType() {
		return s("wicType", "a");
	}

	public long getWicTimeout() {
		return l("wicTimeout", 0L);
	}

	public void setWicPosition(int v) {
		put("wicPosition", v);
	}

	public int getWicPosition() {
		return i("wicPosition", 0);
	}

	public int getWicShownCount() {
		return i("wicShownCount", 0);
	}

	public void setWicShownCount(int v) {
		put("wicShownCount", v);
	}

	public int getWicAnimationCount() {
		return i("wicAnimationCount", 3);
	}

	public boolean isWicMinimized() {
		return b("wicMinimized", false);
	}

	public void setIsWicRecordingCall(boolean v) {
		put("wicRecording", v);
	}

	public boolean useWicBackgroundImage() {
		return b("wicBgImage", false);
	}

	public boolean isBusinessIconEnabled() {
		return b("businessIcon", true);
	}

	public boolean showBusinessIcon() {
		return isBusinessIconEnabled();
	}

	public boolean isShowDefaultIcon() {
		return b("showDefaultIcon", true);
	}

	public boolean isUseIconImage() {
		return b("useIconImage", false);
	}

	// ---- colours ----

	public int getAccentColor() {
		return i("accentColor", 0xFF1E88E5);
	}

	public int getWicAccentColor() {
		return i("wicAccentColor", getAccentColor());
	}

	public int getWicBgColor() {
		return i("wicBgColor", 0xFF263238);
	}

	public int getWicBackgroundColor() {
		return getWicBgColor();
	}

	public int getWicTextColor() {
		return i("wicTextColor", 0xFFFFFFFF);
	}

	public int getTextColor() {
		return i("textColor", 0xFF212121);
	}

	public int getDefaultColor() {
		return i("defaultColor", 0xFF757575);
	}

	public int getIconColor() {
		return i("iconColor", 0xFF616161);
	}

	/** Colour strings ("#RRGGBB") the host may set; empty = the default colour. */
	public String getCustomIconColor() {
		return s("customIconColor", "");
	}

	public String getCustomBorderColor() {
		return s("customBorderColor", "");
	}

	public String getCircleBorderColor() {
		return s("circleBorderColor", "");
	}

	public String getContactViewIconColor() {
		return s("contactViewIconColor", "");
	}

	public int getGradientStartColor() {
		return i("gradientStart", 0xFF1E88E5);
	}

	public int getGradientEndColor() {
		return i("gradientEnd", 0xFF1565C0);
	}

	/** The host's three after-call colours: main, accent, text. */
	public void setAftercallColors(int main, int accent, int text) {
		put("gradientStart", main);
		put("gradientEnd", accent);
		put("accentColor", accent);
		put("textColor", text);
	}

	// ---- after-call / cards ----

	public int getLoadType() {
		return i("loadType", 0);
	}

	public void setLoadType(int v) {
		put("loadType", v);
	}

	public int getAftercallLoadType() {
		return getLoadType();
	}

	public long getAftercallCreatedAt() {
		return l("aftercallCreatedAt", 0L);
	}

	public int getCardType() {
		return i("cardType", 0);
	}

	public void setCardType(int v) {
		put("cardType", v);
	}

	public int getCardSettingIndex() {
		return i("cardSettingIndex", 0);
	}

	public void setCardSettingIndex(int v) {
		put("cardSettingIndex", v);
	}

	public boolean isCardActionsEnabled() {
		return b("cardActions", true);
	}

	public int getNewsIndex() {
		return i("newsIndex", 0);
	}

	public void setNewsIndex(int v) {
		put("newsIndex", v);
	}

	public long getTimeStamp() {
		return l("newsTimeStamp", 0L);
	}

	public void setTimeStamp(long v) {
		put("newsTimeStamp", v);
	}

	/** The user's rating of a caller (1 to 5 stars) on the after-call screen, sent as a review. */
	public void setReview(String number, int rating) {
		put("reviewNumber", number);
		put("reviewRating", rating);
	}

	public String getReviewNumber() {
		return s("reviewNumber", null);
	}

	public int getReviewRating() {
		return i("reviewRating", 0);
	}

	/** The RSS feed of the after-call news card; empty shows no news card. */
	public String getNewsFeedUrl() {
		return s("newsFeedUrl", "");
	}

	public void setNewsFeedUrl(String v) {
		put("newsFeedUrl", v);
	}

	// ---- ads, premium ----

	public boolean isAdsEnabled() {
		return b("adsEnabled", true) && getSkuInfo().getSku().equals("0");
	}

	public boolean shouldShowAds() {
		return isAdsEnabled();
	}

	public boolean isFreeUser() {
		return getSkuInfo().getSku().equals("0");
	}

	/** How many loaded ads the buffer keeps. */
	public int getAdBufferSize() {
		return i("adBufferSize", 1);
	}

	/** The server's load type (4: ads load into the buffer and reload on a timer). */
	public int getAdTriggerMode() {
		return getLoadType();
	}

	public int getInterstitialCount() {
		return i("interstitialCount", 0);
	}

	public void setInterstitialCount(int v) {
		put("interstitialCount", v);
	}

	public int getFanClickZone() {
		return i("fanClickZone", 0);
	}

	public void setFanClickZone(int v) {
		put("fanClickZone", v);
	}

	public int getFanLayout() {
		return i("fanLayout", 0);
	}

	public void setFanLayout(int v) {
		put("fanLayout", v);
	}

	public int getFanZone() {
		return i("fanZone", 0);
	}

	public void setFanZone(int v) {
		put("fanZone", v);
	}

	public int getTotalAftercallCounter() {
		return i("totalAftercall", 0);
	}

	public int getTotalInterstitialControllerRequestCounter() {
		return i("totalIcRequests", 0);
	}

	public int getTotalInterstitialDFPRequestCounter() {
		return i("totalDfpRequests", 0);
	}

	public int getTotalInterstitialFailed() {
		return i("totalIntFailed", 0);
	}

	public int getTotalInterstitialSuccess() {
		return i("totalIntSuccess", 0);
	}

	public int getTotalLoadscreenStarted() {
		return i("totalLoadscreen", 0);
	}

	public int getTotalTimeouts() {
		return i("totalTimeouts", 0);
	}

	public int getTotalInterstitialsShown() {
		return i("totalIntShown", 0);
	}

	public void setBannerState(boolean v) {
		put("bannerState", v);
	}

	public boolean getBannerState() {
		return b("bannerState", true);
	}

	public SkuInfo getSkuInfo() {
		return new SkuInfo(s("sku", "0"));
	}

	public void xjX(SkuInfo v) {
		put("sku", v.getSku());
	}

	public SkuInfo getSkuFromCdo() {
		return getSkuInfo();
	}

	public SkuInfo getCdoSku() {
		return getSkuFromCdo();
	}

	public String getSkuFromApp() {
		return s("appSku", "0");
	}

	public String getAppSku() {
		return getSkuFromApp();
	}

	public String getOwnedItems() {
		return s("ownedItems", "");
	}

	public String getActiveSubs() {
		return s("activeSubs", "");
	}

	public String getActiveSubscriptions() {
		return getActiveSubs();
	}

	// ---- third-party libraries ----

	public String getAcceptedConditions() {
		return s("acceptedConditions", "");
	}

	/** P3 on (server). */
	public void setP3Enabled(boolean v) {
		put("p3Enabled", v);
	}

	public boolean isP3Enabled() {
		return b("p3Enabled", false);
	}

	/** P3 key (server). */
	public void setP3Key(String v) {
		put("p3Key", v);
	}

	public String getP3Key() {
		return s("p3Key", "");
	}

	public String getServerP3() {
		return getP3Key();
	}

	public String getP3Setting() {
		return getP3Key();
	}

	public String getP3FromServer() {
		return String.valueOf(isP3Enabled());
	}

	public String getP3WebKey() {
		return "p3";
	}

	public String getP3Conditions() {
		return s("p3Conditions", "");
	}

	/** MarsMedia on (server). */
	public void setMarsMediaEnabled(boolean v) {
		put("marsMediaEnabled", v);
	}

	public boolean isMarsMediaEnabled() {
		return b("marsMediaEnabled", false);
	}

	public String getMarsMediaKey() {
		return s("marsMediaKey", "");
	}

	public String getServerMarsMedia() {
		return getMarsMediaKey();
	}

	public String getMarsMediaSetting() {
		return getMarsMediaKey();
	}

	public String getMarsMediaFromServer() {
		return String.valueOf(isMarsMediaEnabled());
	}

	public String getMarsMediaWebKey() {
		return "marsmedia";
	}

	public String getMarsMediaConditions() {
		return s("marsMediaConditions", "");
	}

	/** Tutela on (server). */
	public void setTutelaEnabled(boolean v) {
		put("tutelaEnabled", v);
	}

	public boolean isTutelaEnabled() {
		return b("tutelaEnabled", false);
	}

	/** Tutela key (server). */
	public void setTutelaKey(String v) {
		put("tutelaKey", v);
	}

	public String getTutelaKey() {
		return s("tutelaKey", "");
	}

	public String getServerTutela() {
		return getTutelaKey();
	}

	public String getTutelaSetting() {
		return getTutelaKey();
	}

	public String getTutelaFromServer() {
		return String.valueOf(isTutelaEnabled());
	}

	public String getTutelaWebKey() {
		return "tutela";
	}

	public String getTutelaConditions() {
		return s("tutelaConditions", "");
	}

	/** Tenjin on (server). */
	public void setTenjinEnabled(boolean v) {
		put("tenjinEnabled", v);
	}

	public boolean isTenjinEnabled() {
		return b("tenjinEnabled", false);
	}

	/** Tenjin key (server). */
	public void setTenjinKey(String v) {
		put("tenjinKey", v);
	}

	public String getTenjinKey() {
		return s("tenjinKey", "");
	}

	public String getServerTenjin() {
		return getTenjinKey();
	}

	public String getTenjinSetting() {
		return getTenjinKey();
	}

	public String getTenjinConditions() {
		return s("tenjinConditions", "");
	}

	public boolean hasTenjinRun() {
		return b("tenjinRun", false);
	}

	public void markTenjinRun() {
		put("tenjinRun", true);
	}

	public void setTenjinCampaignId(String v) {
		put("tenjinCampaign", v);
	}

	/** The web config the debug screen reads keys from: the last server reply. */
	public String getWebConfig() {
		return s("lastReply", "{}");
	}

	// ---- server config values without a readable counterpart ----
	// Each stores one value of the server config under the name CommReplyReceiver uses.

	/** Tracking on; an empty tracking list turns it off. */
	public void setTrackingEnabled(boolean v) {
		put("trackingEnabled", v);
	}

	public void setTrackingItems(TrackingItemList v) {
		put("trackingItems", v.getItems().size());
	}

	/** Tracking counter. */
	public void setTrackingCounter(int v) {
		put("trackingCounter", v);
	}

	/** The after-call cards the server chose. */
	public void setAcList(AcList v) {
		StringBuilder sb = new StringBuilder();
		for (String card : AcList.getAcList(v)) {
			sb.append(sb.length() == 0 ? "" : ",").append(card);
		}
		put("acList", sb.toString());
	}

	public void setServerSettings(ServerSettingsItem v) {
		put("serverSettings", v.toString());
	}

	public void cJs(int v) {
		put("server.cJs.int", v);
	}

	public void cJs(String v) {
		put("server.cJs.string", v);
	}

	public void cJs(long v) {
		put("server.cJs.long", v);
	}

	/** Contact-list version from the server and the stored one. */
	public int getServerContactListVersion() {
		return i("contactListVersionSrv", 0);
	}

	public void setServerContactListVersion(int v) {
		put("contactListVersionSrv", v);
	}

	public int getContactListVersion() {
		return i("contactListVersion", 0);
	}

	public void setContactListVersion(int v) {
		put("contactListVersion", v);
	}

	public ContactList getContactList() {
		String text = s("contactList", null);
		return text == null ? null : ContactList.fromText(text);
	}

	public void setContactList(ContactList v) {
		put("contactList", v.toText());
	}

	public void EzP(String v) {
		put("server.EzP.string", v);
	}

	public void EzP(boolean v) {
		put("server.EzP.boolean", v);
	}

	/** Screen priority of this client. */
	public void setScreenPriority(int v) {
		put("screenPriority", v);
	}

	public int getScreenPriority() {
		return i("screenPriority", 0);
	}

	public void MFD(boolean v) {
		put("server.MFD.boolean", v);
	}

	public void MFD(String v) {
		put("server.MFD.string", v);
	}

	public void Pp7(String v) {
		put("server.Pp7.string", v);
	}

	public void vO1(String v) {
		put("server.vO1.string", v);
	}

	public void vO1(int v) {
		put("server.vO1.int", v);
	}

	public void TT(String v) {
		put("server.TT.string", v);
	}

	public void TT(boolean v) {
		put("server.TT.boolean", v);
	}

	public void TT(int v) {
		put("server.TT.int", v);
	}

	public void six(boolean v) {
		put("server.six.boolean", v);
	}

	public void HS(String v) {
		put("server.HS.string", v);
	}

	public void Bb7(int v) {
		put("server.Bb7.int", v);
	}

	public void Bb7(String v) {
		put("server.Bb7.string", v);
	}

	public void setPackageGroup(PackageGroup v) {
		put("packageGroup", PackageGroup.toJson(v).toString());
	}

	public PackageGroup getPackageGroup() {
		String json = s("packageGroup", null);
		try {
			return json == null ? null : PackageGroup.fromJson(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	public void vgq(String v) {
		put("server.vgq.string", v);
	}

	public void LH(String v) {
		put("server.LH.string", v);
	}

	public void d7n(boolean v) {
		put("server.d7n.boolean", v);
	}

	public void d7n(String v) {
		put("server.d7n.string", v);
	}

	public void fLX(String v) {
		put("server.fLX.string", v);
	}

	public void fLX(long v) {
		put("server.fLX.long", v);
	}

	/** Database generation: a new value clears the stored data. */
	public void setDbGeneration(int v) {
		put("dbGeneration", v);
	}

	public int getDbGeneration() {
		return i("dbGeneration", 0);
	}

	public void Ans(String v) {
		put("server.Ans.string", v);
	}

	public void Ans(int v) {
		put("server.Ans.int", v);
	}

	public void oHu(String v) {
		put("server.oHu.string", v);
	}

	public void oHu(int v) {
		put("server.oHu.int", v);
	}

	public void CiW(boolean v) {
		put("server.CiW.boolean", v);
	}

	public void TbA(int v) {
		put("server.TbA.int", v);
	}

	public void njg(String v) {
		put("server.njg.string", v);
	}

	/** Interstitial interval: read by Gj6(). */
	public void ZqM(int v) {
		put("server.ZqM.int", v);
	}

	public int Gj6() {
		return i("server.ZqM.int", 0);
	}

	public void ZqM(boolean v) {
		put("server.ZqM.boolean", v);
	}

	public void g4r(String v) {
		put("server.g4r.string", v);
	}

	public void iq(String v) {
		put("server.iq.string", v);
	}

	public void OlU(String v) {
		put("server.OlU.string", v);
	}

	public void SrS(int v) {
		put("server.SrS.int", v);
	}

	public void SrS(String v) {
		put("server.SrS.string", v);
	}

	public void GUS(String v) {
		put("server.GUS.string", v);
	}

	public String Wf8() {
		return s("server.GUS.string", "");
	}

	public void GUS(int v) {
		put("server.GUS.int", v);
	}

	public void GUS(boolean v) {
		put("server.GUS.boolean", v);
	}

	public void F(int v) {
		put("server.F.int", v);
	}

	public void F(String v) {
		put("server.F.string", v);
	}

	public void Jd(String v) {
		put("server.Jd.string", v);
	}

	public void USk(String v) {
		put("server.USk.string", v);
	}

	public void AjP(boolean v) {
		put("server.AjP.boolean", v);
	}

	public void iEZ(String v) {
		put("server.iEZ.string", v);
	}

	public void Ykc(int v) {
		put("server.Ykc.int", v);
	}

	/** The stored values, one "key = value" line each, as the debug screen's Server tab lists them. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (java.util.Map.Entry<String, ?> e : new java.util.TreeMap<String, Object>(prefs.getAll()).entrySet()) {
			sb.append(e.getKey()).append(" = ").append(e.getValue()).append("\n");
		}
		return sb.toString();
	}
}
