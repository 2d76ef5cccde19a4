/*
 * Builds and drives a floating in-call card: a frame holding three alternative contact views
 * (expanded, minimized, customized), a quick-action bar, an optional note strip and a pair of
 * tooltips underneath. The constructor builds the view tree, and one-shot global-layout listeners
 * finish styling once sizes are known. Caller data pushed in through the setters fills the contact
 * views, and setCallerName triggers the roll-out that chooses minimized or expanded form. Quick
 * actions open full-screen overlay windows for SMS replies, custom SMS text and reminders. These
 * windows share the fields message, targetSdkVersion and smsPermissionStatus, and leaving them
 * leads into handleSMS or the aftercall broadcast.
 */
package com.calldorado.android.ui.wic;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.callerid.CallManager;
import app.callerid.CallSettings;
import app.callerid.StringUtils;

import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.actionreceiver.ActionReceiver;
import com.calldorado.android.contact.ContactApi;
import com.calldorado.android.notifications.ReminderTask;
import com.calldorado.android.ui.Dialogs.DialogHandler;
import com.calldorado.android.ui.QuickActionItem;
import com.calldorado.android.ui.QuickActionView;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.android.ui.views.custom.CalldoradoCustomView;
import com.calldorado.data.BlockedNumbers;
import com.calldorado.data.Search;
import com.calldorado.util.PermissionUtils;
import com.calldorado.permissions.PermissionCheckActivity;
import com.calldorado.util.CountryCodes;
import com.calldorado.util.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Card layout that owns the overlay dialogs it opens. It publishes itself through a static
 * instance field so other components can reach the current card.
 */
public class WICLayoutA extends WICLayoutType {

	private static final String TAG = WICLayoutA.class.getSimpleName();
	/**
	 * Points at the most recently constructed card. It is null until the first constructor call
	 * and is never cleared here.
	 */
	private static WICLayoutA instance;

	private static final float REVERSED_TRANSPARENT_FLOAT = 1.0F;
	private static final int SMS_DELAY_TIME = 12;
	private static final float TRANSPARENT_FLOAT = 0.4F;

	// Encoded data and key used to resolve strings at runtime
	private static int stringKey;
	/**
	 * Filled once by initStringData in the static initializer. The static decode reads it starting
	 * at index 26 - third * 22.
	 */
	private static byte[] stringData;

	static {
		// Runs when the class loads, so stringData and stringKey are set before any instance
		// method can call decode.
		initStringData();
	}

	/**
	 * Custom-text SMS overlay. It is created lazily by setCustomSmsLayout and reused on later
	 * calls, as are its window manager and params below.
	 */
	private WICCustomSmsDialog customSmsDialog;
	private WindowManager.LayoutParams customSmsLp;
	private WindowManager customSmsWm;
	/**
	 * The three contact views stay in wicFrame together. minimizeOrExpand and animateWic switch
	 * which one is visible, while most setters update two or three of them in step.
	 */
	private WICContactViewExpandedA cv;
	private WICContactViewMinimizedA cvMinimized;
	private WICContactViewCustomizedA cvCustom;
	/**
	 * Quick-action bar, built in setQuickActionView and appended to wicFrame after the note
	 * placeholder.
	 */
	private QuickActionView qav;
	private LinearLayout wicFrame;
 	private LinearLayout dragContainer;
	private LinearLayout dismissContainer;
	/**
	 * Canned-reply SMS overlay. It is created once in setSmsLayout and then only re-added to its
	 * window manager.
	 */
	private DialogLayout smsLayout;
	private WindowManager.LayoutParams smsLp;
	private WindowManager smsWm;
	/**
	 * Reminder picker overlay, handled like smsLayout but with a focus-blocking flag set.
	 */
	private DialogLayout reminderLayout;
	private WindowManager.LayoutParams reminderLp;
	private WindowManager reminderWm;
	private Context context;
	/**
	 * Becomes true inside the roll-out layout listener. rollOutWic checks it so the card is not
	 * rolled out a second time.
	 */
	private boolean wicOpen = false;
	/**
	 * Comes from the first search item in setSearch. It switches colors, icons and the spam
	 * branches in the layout listeners.
	 */
	private boolean isSpam = false;
	private boolean isIncoming;
	private Search search;

	/**
	 * Stays -1 until the constructor reads it from the client config. The value 2 turns off the
	 * runtime permission route for SMS and also limits when the SMS quick-action item is added.
	 */
	private int smsPermissionStatus = -1;
	private boolean shouldShowRecordIcon = false;
	/**
	 * Set on the first mute tap in any of the three contact views, so that a later tap in any of
	 * them sends no second mute. The quick-action bar's onMute does not look at it.
	 */
	private boolean wicMutePressed = false;
	/**
	 * The text to send. onSmsChosen and onSmsEntered write it, and handleSMS reads it after the
	 * permission flow.
	 */
	private String message;
	/**
	 * True when the reflected string in setQuickActionView is non-empty. It then offers the SMS
	 * picker on any API level and lets handleSMS send without checking SEND_SMS.
	 */
	private boolean isCia = false;

	/**
	 * Pixel sizes derived from dp in the constructor. WIC_OPENED_HEIGHT changes between 180 dp and
	 * 270 dp depending on whether a note is shown.
	 */
	public final int WIC_CLOSED_HEIGHT;
	public int WIC_OPENED_HEIGHT;
	public int WIC_CLOSED_WIDTH;
	public int WIC_OPENED_WIDTH;
	private final int PADDING_BOTTOM;

	private WICController wcInstance;

	private boolean doAnimation = true;

	/**
	 * Written only as a side effect of hasDisplayCustomView: the measured custom view height plus
	 * 4 dp. setWicBackground uses it as top padding, so it is stale until hasDisplayCustomView has
	 * run.
	 */
	private int displayCustomViewHeight = 0;
	/**
	 * When true, the SMS overlay's detach handler resets it instead of logging its second case.
	 */
	private boolean handleCustomMessage = false;
	/**
	 * Target SDK of the package that onSmsChosen looks up, or -1 if the lookup fails. onSmsEntered
	 * reads it too, so the custom-text path depends on onSmsChosen having run first.
	 */
	private int targetSdkVersion;

	public LinearLayout getDragContainer() {
		return dragContainer;
	}

	public LinearLayout getDismissContainer() {
		return dismissContainer;
	}

	/**
	 * Returns the last card built, or null if none has been built yet.
	 */
	public static WICLayoutA getInstance() {
		return instance;
	}

	/**
	 * The dimension fields and smsPermissionStatus are set before initialize(). The view building
	 * it starts reads both of them.
	 */
	public WICLayoutA(Context context, boolean isIncoming, boolean shouldShowRecordIcon, WICController wcInstance) {
		super(context);

		DebugLog.log(TAG, "setWait(0) t0");
		// Resets the config wait value to 0. The SMS flows later set it to -1 while a dialog is
		// open and back to 0 on cancel.
		CalldoradoApplication.getInstance(context.getApplicationContext()).getClientConfig().setWait(0);

		this.wcInstance = wcInstance;

		instance = this;

		this.context = context;
		this.isIncoming = isIncoming;

		// For example, at 3x density 50 dp becomes 150 px and 220 dp becomes 660 px, assuming
		// dpToPx scales by display density.
		WIC_CLOSED_HEIGHT = ViewUtils.dpToPx(50, context);
		WIC_OPENED_HEIGHT = ViewUtils.dpToPx(180, context);
		WIC_CLOSED_WIDTH = ViewUtils.dpToPx(50, context);
		WIC_OPENED_WIDTH = ViewUtils.dpToPx(220, context);
		PADDING_BOTTOM = ViewUtils.dpToPx(26, context);

		smsPermissionStatus = CalldoradoApplication.getInstance(context.getApplicationContext()).getClientConfig().getSmsPermissionStatus();
		this.shouldShowRecordIcon = shouldShowRecordIcon;

		initialize();
	}

	/**
	 * Builds the three contact views with listeners that are nearly the same; they differ in their
	 * stats event names. Only onSms and onMute do anything in them, and reminder, block, hang-up
	 * and record are handled by the quick-action bar.
	 */
	private void createContactView() {

		cv = new WICContactViewExpandedA(context, CallSettings.getInstance(context).unknownCallerName, phoneNumber,
				null, false, false, new QuickActionView.QuickActionListener() {

					@Override
					public void onReminder() {
					}

					@Override
					public void onSms() {
						// The SMS picker opens only on Android 6.0+ or when isCia is set. On older
						// devices without isCia, the card still hides itself but no dialog
						// appears.
						if (isCia || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							setSmsLayout();
						}
						// Hides the whole card while the SMS dialog is up. Cancel or an outside
						// tap makes it visible again.
						setVisibility(INVISIBLE);
						StatsReceiver.broadCastWicClickEvent(context, "wic_a_expanded_click_sms");
					}

					@Override
					public void onMute() {
						// Stops a repeated tap from muting again or counting another stats event.
						if (!wicMutePressed) {
							CalldoradoApplication.getInstance(context).getCallData().setMuted(true);
							// Records the mute in the shared call data and also asks CallManager
							// to mute the live call, so both stay in agreement.
							CallManager.getInstance(context).muteCall2(true);
							StatsReceiver.broadcastStats(context, "wic_a_expanded_click_silent", null);
							wicMutePressed = true;
						}
					}

					@Override
					public void onBlock() {
					}

					@Override
					public void onHangUp() {
					}

					@Override
					public void onRecord() {
					}
				});

		cvMinimized = new WICContactViewMinimizedA(context, CallSettings.getInstance(context).unknownCallerName,
				phoneNumber, null, false, false, new QuickActionView.QuickActionListener() {

					@Override
					public void onReminder() {
					}

					@Override
					public void onSms() {
						if (isCia || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							setSmsLayout();
						}
						setVisibility(INVISIBLE);
						StatsReceiver.broadCastWicClickEvent(context, "wic_a_minimized_click_sms");
					}

					@Override
					public void onMute() {
						if (!wicMutePressed) {
							CalldoradoApplication.getInstance(context).getCallData().setMuted(true);
							CallManager.getInstance(context).muteCall2(true);
							StatsReceiver.broadCastWicClickEvent(context, "wic_a_minimized_click_silent");
							wicMutePressed = true;
						}
					}

					@Override
					public void onBlock() {
					}

					@Override
					public void onHangUp() {
					}

					@Override
					public void onRecord() {
					}
				});

		cvCustom = new WICContactViewCustomizedA(context, CallSettings.getInstance(context).unknownCallerName,
				phoneNumber, null, false, false, new QuickActionView.QuickActionListener() {

					@Override
					public void onReminder() {
					}

					@Override
					public void onSms() {
						if (isCia || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							DebugLog.log(TAG, "setWait(0) t1");

							// Sets wait to -1 before the dialog opens. setSmsLayout sets the same
							// value again.
							CalldoradoApplication.getInstance(context.getApplicationContext()).getClientConfig().setWait(-1);
							setSmsLayout();
						}
						setVisibility(INVISIBLE);
						StatsReceiver.broadCastWicClickEvent(context, "wic_a_customized_click_sms");
					}

					@Override
					public void onMute() {
						if (!wicMutePressed) {
							CalldoradoApplication.getInstance(context).getCallData().setMuted(true);
							CallManager.getInstance(context).muteCall2(true);
							StatsReceiver.broadcastStats(context, "wic_a_customized_click_silent", null);
							wicMutePressed = true;
						}
					}

					@Override
					public void onBlock() {
					}

					@Override
					public void onHangUp() {
					}

					@Override
					public void onRecord() {
					}
				});

		// Each view goes through prepareView before initialize adds it to wicFrame.
		ViewUtils.prepareView(cv);
		ViewUtils.prepareView(cvCustom);
		ViewUtils.prepareView(cvMinimized);
	}

	private ImageView closedWicLogo;
	private ImageView initialBgView;
	private ImageView handleView;
	private int moveAbleViewHeight;
	private String callerName;
	private String phoneNumber;
	private View wicActionCustomView;
	private View wicDisplayCustomView;
	private RelativeLayout noteLayout;

	/**
	 * The order matters here. The frame and contact views are created first, then the note
	 * placeholder, then the quick-action bar (added after them), and last the tooltips and the
	 * first-layout listener.
	 */
	private void initialize() {
		this.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The 26 dp bottom padding leaves room below the frame for the tooltip row.
		this.setPadding(0, ViewUtils.dpToPx(6, context), 0, PADDING_BOTTOM);

		// The frame starts at the opened width but the closed height. Later layout passes change
		// both.
		LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(WIC_OPENED_WIDTH, WIC_CLOSED_HEIGHT);

		wicFrame = new LinearLayout(context);
		wicFrame.setOrientation(LinearLayout.VERTICAL);

		ViewUtils.prepareView(wicFrame);

		// Runs before createContactView, so cvMinimized and cvCustom are still null and no custom
		// views exist. Only the rounded background is applied at this point, and the null checks
		// in setWicBackground protect this first call.
		setWicBackground(true);

		createContactView();

		// All three contact views are added, but only cv starts visible. minimizeOrExpand later
		// chooses the one to show.
		wicFrame.addView(cv);

		cvMinimized.setVisibility(GONE);
		wicFrame.addView(cvMinimized);

		cvCustom.setVisibility(GONE);
		wicFrame.addView(cvCustom);

		// A 90 dp placeholder for the call note, hidden until addNoteFeatureLayout finds note
		// data.
		RelativeLayout.LayoutParams noteLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(90, context));
		noteLayout = new RelativeLayout(context);
		noteLayout.setLayoutParams(noteLayoutParams);
		noteLayout.setVisibility(GONE);
		wicFrame.addView(noteLayout);

		// Counts shows until the configured animation count is reached. For example, with a count
		// of 3 the first three cards raise the counter from 0 to 3 and keep doAnimation true, and
		// from the fourth card on doAnimation is false.
		if (CalldoradoApplication.getInstance(context).getClientConfig().getWicShownCount() < CalldoradoApplication.getInstance(context).getClientConfig().getWicAnimationCount()) {
			CalldoradoApplication.getInstance(context).getClientConfig().setWicShownCount(
					CalldoradoApplication.getInstance(context).getClientConfig().getWicShownCount() + 1);
		} else {
			doAnimation = false;
		}

		this.addView(wicFrame, frameLp);

		// The quick-action bar must exist before addToolTips, and both must exist before the
		// first-layout listener in initRollIn styles them.
		setQuickActionView();
		addToolTips();

		initRollIn();
	}

	/**
	 * Builds a solid rounded background in the wic color, or the spam color when isSpam is set. In
	 * open mode it goes on the frame, or on cvMinimized when a display view pushes the minimized
	 * bar down. In closed mode it goes on cvMinimized with other corner radii.
	 */
	private void setWicBackground(boolean open)
	{
		int colorAction = CalldoradoApplication.getInstance(context).getClientConfig().getWicBackgroundColor();
		if(isSpam)
		{
			colorAction = XMLAttributes.getInstance(context).getSpamBackgroundColor();
		}
		// Both gradient stops are the same color, so the drawable is a solid fill that can carry
		// per-corner radii.
		GradientDrawable shapeDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
				new int[]{colorAction, colorAction});
		// mutate gives this drawable its own state, so the corner radius changes below do not leak
		// into other drawables built from the same source.
		shapeDrawable.mutate();

		int round1 = ViewUtils.dpToPx(40, context);
		int round2 = ViewUtils.dpToPx(5, context);

		wicFrame.setBackgroundColor(Color.TRANSPARENT);

		if (open)
		{
			wicFrame.setPadding(0, 0, 0, 0);
			if(!hasDisplayCustomView()) {
				// Radii come in x,y pairs for the top-left, top-right, bottom-right and
				// bottom-left corners. This rounds only the left side, by 40 dp, and leaves the
				// right edge square.
				shapeDrawable.setCornerRadii(new float[]{round1, round1, 0, 0, 0, 0, round1, round1});
				wicFrame.setBackgroundDrawable(shapeDrawable);
			}

			boolean minimizeWic = CalldoradoApplication.getInstance(context).getClientConfig().isWicMinimized();
			// Applies only to an outgoing call with no action view, with the minimize setting on
			// and a display view taller than 14 px. The frame then wraps its content, and the
			// minimized bar gets the background under a top padding equal to the display view
			// height.
			if (wicActionCustomView == null && cvMinimized != null && displayCustomViewHeight > 14
					&& !isIncoming && minimizeWic)
			{

				wicFrame.getLayoutParams().height = LayoutParams.WRAP_CONTENT;

				wicFrame.setPadding(0, displayCustomViewHeight, 0, 0);
				shapeDrawable.setCornerRadii(new float[]{round1, round1, 0, 0, 0, 0, round1, round1});
				cvMinimized.getLayoutParams().height = WIC_CLOSED_HEIGHT;
				cvMinimized.setBackgroundDrawable(shapeDrawable);

			}

			if(cvCustom != null)
			{
				// For an outgoing call without an action view, cvCustom's own backgrounds are
				// turned off and the app icon is not centered. In every other case the icon is
				// centered.
				if(wicActionCustomView == null && !isIncoming)
				{
					cvCustom.setBackgrounds(false);
					cvCustom.addAppIconCentered(false);
				}else {
					cvCustom.addAppIconCentered(true);
				}
			}
		} else
		{
			// Closed form: the top-left and top-right corners are rounded by 25 dp, the
			// bottom-right is square and the bottom-left gets 5 dp. The top padding leaves space
			// for any display view.
			int round4 = ViewUtils.dpToPx(25, context);
			wicFrame.setPadding(0, displayCustomViewHeight, 0, 0);

			shapeDrawable.setCornerRadii(new float[]{round4, round4, round4, round4, 0, 0, round2, round2});
			cvMinimized.setBackgroundDrawable(shapeDrawable);
		}
	}

	/**
	 * Switches the frame between its minimized and expanded forms. A view can belong to only one
	 * parent, so the shared action view is first removed from every contact view and then placed
	 * into the one that will be shown.
	 */
	public void minimizeOrExpand(boolean minimize) {
		if (minimize)
		{
			cv.setVisibility(GONE);
			cvCustom.setVisibility(GONE);
			cvMinimized.setVisibility(VISIBLE);

			if (wicActionCustomView != null)
			{
				cv.removeCustomView();
				cvCustom.removeCustomViews();
				cvMinimized.removeCustomView();
				cvMinimized.addCustomView(wicActionCustomView);
			}

			// Outgoing calls with no action view shrink to a fixed 50 by 50 dp square with the
			// open-style background. Other cases keep a narrow, wrapping column that uses the
			// closed-style corners.
			if (wicActionCustomView == null && !isIncoming)
			{
				wicFrame.getLayoutParams().height = WIC_CLOSED_HEIGHT;
				wicFrame.getLayoutParams().width = WIC_CLOSED_WIDTH;
				setWicBackground(true);
				cvMinimized.addAppIconCentered(false);
			} else
			{
				wicFrame.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				wicFrame.getLayoutParams().width = WIC_CLOSED_WIDTH;
				setWicBackground(false);
				cvMinimized.addAppIconCentered(true);
			}
		} else
		{
			// hasDisplayCustomView measures the display view and refreshes
			// displayCustomViewHeight, which the setWicBackground call below then uses.
			if(hasDisplayCustomView())
			{
				cvCustom.removeCustomViews();
				cv.setVisibility(GONE);
				cvMinimized.setVisibility(GONE);
				cvCustom.setVisibility(VISIBLE);
				// if action item
				if(wicActionCustomView != null)
				{
					cv.removeCustomView();
					cvMinimized.removeCustomView();
					cvCustom.addCustomViewAction(wicActionCustomView);
				}
				// The display view always goes into cvCustom in this branch, and the action view
				// goes in only when it exists.
				cvCustom.addCustomViewDisplay(wicDisplayCustomView);
				wicFrame.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				wicFrame.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
				setWicBackground(true);
			}else
			{
				cv.removeCustomView();
				cv.setVisibility(VISIBLE);
				cvCustom.setVisibility(GONE);
				cvMinimized.setVisibility(GONE);
				if(wicActionCustomView != null)
				{
					cvMinimized.removeCustomView();
					cvCustom.removeCustomViews();
					cv.addCustomView(wicActionCustomView);
				}

				wicFrame.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				wicFrame.getLayoutParams().width = WIC_OPENED_WIDTH;
				setWicBackground(true);
			}

		}
		// A layout pass is needed because only the layout params fields were changed, which does
		// not relayout the frame on its own.
		wicFrame.requestLayout();
	}

	/**
	 * Shows the note feature only when the "feature_config" preferences hold type 1. Colors and
	 * header text come from the same preferences, and any exception thrown while building the note
	 * views, such as a color string that fails to parse, is caught and printed.
	 */
	private void handleAppSpecialFeatures()
	{
		SharedPreferences prefs = context.getSharedPreferences("feature_config", Context.MODE_PRIVATE);
		if (prefs.contains("type") && prefs.getInt("type", 0) == 1) {
			String headerText = prefs.getString("headerText", null);
			String headerbg_color = prefs.getString("colorBgMain", null);
			String header_bg_color = prefs.getString("colorBgHeader", null);
			String divider_color = prefs.getString("colorDivider", null);
			String text_color = prefs.getString("colorText", null);
			String header_text_color = prefs.getString("colorHeaderText", null);
			// Defaulting header_text_color to text_color if null.
			header_text_color = header_text_color == null ? text_color : header_text_color;
			try {
				addNoteFeatureLayout(headerText, header_bg_color, headerbg_color, text_color, divider_color, header_text_color);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up saved note data for the current number and either hides the note strip, restoring
	 * the 180 dp height, or builds the header, divider and note rows and grows the frame to 270
	 * dp.
	 */
	private void addNoteFeatureLayout(String header, String header_bg_color, String main_bg_color, String text_color, String divider_color, String header_text_color) {
		DebugLog.log(TAG, "addNoteFeatureLayout()" + "   headerText=" + header + ",  header_bg_color="
				+ header_bg_color + ",    main_bg_color=" + main_bg_color + ",    text_color=" + text_color
				+ ",     phone=" + phoneNumber);
		SharedPreferences feature_prefs = context.getSharedPreferences("cdoNoteFeature", Context.MODE_PRIVATE);
		// The lookup first uses the number exactly as stored, then falls back to the number
		// without its country calling code from getCleanPhoneNo.
		String lastCallData = feature_prefs.getString(phoneNumber, "");
		DebugLog.log(TAG, "#1 lastCallData = " + lastCallData);

		if (lastCallData == null || lastCallData.isEmpty()) {
			try {
				String clean_no = getCleanPhoneNo(phoneNumber);
				DebugLog.log(TAG, "clean no = " + clean_no);
				if (null != clean_no && !clean_no.isEmpty()) {
					lastCallData = feature_prefs.getString(clean_no, "");
				}
			} catch (Exception ex) {
				// ignore
			}
		}

		if (lastCallData == null || lastCallData.isEmpty()) {
			DebugLog.log(TAG, "lastCallData either null or empty -removing note layout");
			noteLayout.setVisibility(GONE);
			WIC_OPENED_HEIGHT = ViewUtils.dpToPx(180, context);
			wicFrame.getLayoutParams().height = WIC_OPENED_HEIGHT;

			noteLayout.invalidate();
			wicFrame.invalidate();
			invalidate();
			return;
		}

		DebugLog.log(TAG, "Crating note layout");

		// The stored value holds parts joined by ";;". The first part goes in the right-hand
		// column next to the note, and the second part is the note text. The note shows only when
		// that second part is non-empty.
		final String[] cdoNote = lastCallData.split(";;");
		if (cdoNote[1] != null && !cdoNote[1].isEmpty()) {

			noteLayout.setVisibility(VISIBLE);
			// 270 dp is the usual 180 dp opened height plus the 90 dp note area.
			WIC_OPENED_HEIGHT = ViewUtils.dpToPx(270, context);
			wicFrame.getLayoutParams().height = WIC_OPENED_HEIGHT;
			wicFrame.requestLayout();

			LinearLayout.LayoutParams param_noteLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(90, context));
			noteLayout.setLayoutParams(param_noteLayout);
			LinearLayout notePlacer = new LinearLayout(context);
			notePlacer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			notePlacer.setOrientation(LinearLayout.VERTICAL);

			// The header row appears only if header text, header background and text color are all
			// present. Its text color falls back to text_color in handleAppSpecialFeatures.
			if (header_bg_color != null && !header_bg_color.isEmpty() && header != null && !header.isEmpty() && text_color != null && !text_color.isEmpty()) {
				LinearLayout.LayoutParams headerLayParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(30, context));
				headerLayParam.gravity = Gravity.CENTER;

				LinearLayout headerLayout = new LinearLayout(context);
				headerLayout.setLayoutParams(headerLayParam);
				headerLayout.setGravity(Gravity.CENTER);
				headerLayout.setOrientation(LinearLayout.VERTICAL);
				headerLayout.setBackgroundColor(Color.parseColor(header_bg_color));

				TextView tvHeader = new TextView(context);
				tvHeader.setText(header);
				tvHeader.setTextColor(Color.parseColor(header_text_color));
				tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getNoteHeaderTextSize());
				tvHeader.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
				tvHeader.setGravity(Gravity.CENTER);
				headerLayout.addView(tvHeader);

				notePlacer.addView(headerLayout);
			}


			// divider
			LinearLayout.LayoutParams divider_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(2, context));
			ImageView divider = new ImageView(context);
			divider.setLayoutParams(divider_params);
			divider.setBackgroundColor(Color.parseColor(divider_color));
			notePlacer.addView(divider);


			// The main row needs both note parts and both the text and main background colors. If
			// any is missing, only the header and divider appear.
			if (cdoNote[0] != null && !cdoNote[0].isEmpty() && cdoNote[1] != null && !cdoNote[1].isEmpty() && text_color != null && !text_color.isEmpty() && main_bg_color != null && !main_bg_color.isEmpty()) {
				LinearLayout.LayoutParams mainLayParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(58, context));
				LinearLayout mainLayout = new LinearLayout(context);
				mainLayout.setLayoutParams(mainLayParam);
				mainLayout.setOrientation(LinearLayout.HORIZONTAL);
				mainLayout.setBackgroundColor(Color.parseColor(main_bg_color));
				mainLayout.setPadding(ViewUtils.dpToPx(10, context), ViewUtils.dpToPx(5, context), ViewUtils.dpToPx(10, context), ViewUtils.dpToPx(5, context));

				LinearLayout noteLayout = new LinearLayout(context);
				// With zero width and weight 1, the note column takes all the width the date
				// column leaves, and its 20 dp right margin keeps a gap before the date.
				LinearLayout.LayoutParams paramNote = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
				paramNote.setMargins(0, 0, ViewUtils.dpToPx(20, context), 0);
				noteLayout.setLayoutParams(paramNote);

				TextView tvNoteData = new TextView(context);
				tvNoteData.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				tvNoteData.setText(cdoNote[1]);
				tvNoteData.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getNoteTextSize());
				tvNoteData.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
				tvNoteData.setTextColor(Color.parseColor(text_color));
				tvNoteData.setEllipsize(TextUtils.TruncateAt.END);
				tvNoteData.setSingleLine(false);
				// Long notes wrap onto at most three lines and end in an ellipsis.
				tvNoteData.setMaxLines(3);
				noteLayout.addView(tvNoteData);
				mainLayout.addView(noteLayout);

				LinearLayout dateLayout = new LinearLayout(context);
				LinearLayout.LayoutParams paramDate = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
				dateLayout.setGravity(Gravity.RIGHT);
				dateLayout.setLayoutParams(paramDate);

				TextView tvDateData = new TextView(context);
				tvDateData.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				tvDateData.setText(cdoNote[0]);
				tvDateData.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getNoteTextSize());
				tvDateData.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
				tvDateData.setTextColor(Color.parseColor(text_color));
				dateLayout.addView(tvDateData);
				mainLayout.addView(dateLayout);

				notePlacer.addView(mainLayout);
			}

			noteLayout.addView(notePlacer);
			noteLayout.invalidate();
			wicFrame.addView(noteLayout);
			wicFrame.invalidate();
		}
	}

	/**
	 * Registers a one-shot listener for the frame's first layout. It resets the card to the closed
	 * look and hides the quick-action bar until animateWic(true) shows it again, and in the spam
	 * case it also runs the reflected lookup.
	 */
	private void initRollIn() {

		wicFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private final byte[] encodedData = {76, -10, -13, 117, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7,
					-17, -14, 62, -29, -52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20,
					0};
			private int key = 111;

			@Override
			public void onGlobalLayout() {
				try
				{
					// The background image view stays for spam cards and is hidden for other
					// cards.
					if (initialBgView != null && !isSpam) {
						initialBgView.setVisibility(GONE);
					}

					if (qav != null) {
						qav.setVisibility(INVISIBLE);
					}

					if (!isSpam) {
						DebugLog.log(TAG, "animatewic(). Wic closed. not spam");
					} else {
						String reflectedValue;
						// Builds a class name and a no-argument method name from this listener's
						// encoded bytes, then invokes that method on context to get a string. If
						// reflection wraps a failure, the underlying cause is rethrown.
						try {
							byte first = (byte) (key & 1);
							byte second = encodedData[38];
							Class<?> reflectedClass = Class.forName(decodeString(first, second, second));
							byte third = encodedData[38];
							byte fourth = (byte) (third + 1);
							reflectedValue = (String) reflectedClass.getMethod(decodeString(third, fourth, fourth), null).invoke(context, null);
						} catch (Throwable e) {
							Throwable cause = e.getCause();
							if (cause != null) {
								throw cause;
							}
							throw e;
						}
						if (StringUtils.isNotEmpty(reflectedValue)) {
							CalldoradoApplication.getInstance(context);
						}
					}

					cv.setTextColors(false, isSpam);
					cv.setWicContactView(false);

					cvCustom.setTextColors(false, isSpam);
					cvCustom.setWicContactView(false);

					cvMinimized.setWicContactView(false);
					// The old removeGlobalOnLayoutListener name is used below API 16, where
					// removeOnGlobalLayoutListener does not exist.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						wicFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						wicFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				} catch (Throwable undeclared) {
					// Passes any throwable on unchanged, checked ones included, through a method
					// that declares none.
					throw sneakyThrow(undeclared);
				}
			}

			// Makes a string of length first * 9 + 14. The first character is second * 6 + 97, and
			// each later character subtracts the previous table byte and 8 from the running value,
			// reading the table from index third * 22 + 4 onward.
			private String decodeString(int first, int second, short third) {
				int value = second * 6 + 97;
				int size = first * 9 + 14;
				int offset = third * 22 + 4;
				byte[] data = encodedData;
				byte[] out = new byte[size];
				int step = size - 1;
				fill: {
					int pos;
					int last;
					if (data == null) {
						value = offset;
						pos = 0;
						last = step;
					} else {
						last = step;
						int index = 0;
						out[index] = (byte) value;
						pos = index + 1;
						if (index == last) {
							break fill;
						}
						step = data[offset];
					}
					while (true) {
						offset++;
						value = value + -step - 8;
						int index = pos;
						out[index] = (byte) value;
						pos = index + 1;
						if (index == last) {
							break;
						}
						step = data[offset];
					}
				}
				return new String(out, 0);
			}

			// The unchecked generic cast lets a checked throwable be thrown from a method that
			// declares none. The RuntimeException return type exists only so callers can write
			// "throw sneakyThrow(e)".
			private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
				throw (T) thrown;
			}
		});
	}

	private void setBackgroundImgOrColor(Context context) {
		if (!CalldoradoApplication.getInstance(context).getClientConfig().useWicBackgroundImage()) {
			return;
		}
	}

	/**
	 * Removes spaces and, for international forms, takes off the first calling code found. For
	 * example, with 45 in the map, "+45 1234" and "00451234" both give "1234", and "(45)1234"
	 * gives "1234" because the text before ')' contains "45". A number with no international
	 * prefix is returned with only spaces removed. A prefixed number with no match gives null, as
	 * does null input or input of one character or less.
	 */
	private String getCleanPhoneNo(String phone) {
		DebugLog.log(TAG, "getCleanPhoneNo()" + "   phone = " + phone);
		if (null != phone && phone.length() > 1) {
			String cleaned = phone.replace(" ", "");
			if (cleaned.charAt(0) == '+' || cleaned.substring(0, 2).equals("00") || cleaned.charAt(0) == '(') {
				CountryCodes tmpObj = new CountryCodes();
				Map<String, Integer> codes = tmpObj.getCallingCodes();
				// Entries are tried in the map's iteration order and the first match wins. So when
				// one code is a prefix of another, which one gets removed depends on that order.
				Iterator it = codes.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry keyVal = (Map.Entry) it.next();
					String ccStr = keyVal.getValue() + "";
					if (null != ccStr && cleaned.charAt(0) == '+'
							&& cleaned.length() > ccStr.length()) {
						if (cleaned.substring(1, ccStr.length() + 1)
								.equals(ccStr)) {
							// CALLING CODE FOUND, return clean number
							return (cleaned
									.substring(1 + ccStr.length()));
						}
					} else if (null != ccStr
							&& cleaned.substring(0, 2).equals("00")
							&& cleaned.length() > ccStr.length() + 1) {
						if (cleaned.substring(2, ccStr.length() + 2)
								.equals(ccStr)) {
							// CALLING CODE FOUND, return clean number
							return (cleaned
									.substring(2 + ccStr.length()));
						}
					} else if (cleaned.charAt(0) == '('
							&& cleaned.contains(")")
							&& cleaned.length() > cleaned
							.indexOf(')')) {
						String match = cleaned.substring(0,
								cleaned.indexOf(')'));
						if (match.contains(ccStr)) {
							// CALLING CODE FOUND, return clean number
							return (cleaned
									.substring(cleaned.indexOf(')') + 1));
						}
					}
				}
				return null;
			}
			return cleaned;
		}

		return null;
	}

	/**
	 * Picks the quick-action item types for the call direction and the reflected flag, adds an
	 * item for the host's custom action view when there is one, builds the bar, and then styles it
	 * on its first layout. Item types are plain integers handed to QuickActionItem.
	 */
	private void setQuickActionView() {
		try {
			final ArrayList<QuickActionItem> actionItems = new ArrayList<>();
			String reflectedValue;
			try {
				byte first = stringData[3];
				Class<?> reflectedClass = Class.forName(decode(first, first, (byte) (first + 1)));
				byte second = (byte) (stringKey & 1);
				reflectedValue = (String) reflectedClass.getMethod(decode(second, second, stringData[3]), null).invoke(context, null);
			} catch (Throwable e) {
				Throwable cause = e.getCause();
				if (cause != null) {
					throw cause;
				}
				throw e;
			}
			// A non-empty reflected string sets isCia. That chooses the fixed item sets and skips
			// the custom action view.
			isCia = StringUtils.isNotEmpty(reflectedValue);
			if (isCia) {
				if (isIncoming) {
					actionItems.add(new QuickActionItem(5));
					actionItems.add(new QuickActionItem(6));
					actionItems.add(new QuickActionItem(7));
					actionItems.add(new QuickActionItem(4));
				} else {
					actionItems.add(new QuickActionItem(8));
				}
			} else {
				if (isIncoming) {
					// Type 5 is offered on incoming calls only on Android 6.0+, and only when
					// smsPermissionStatus is not 2 or SEND_SMS is already granted.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (smsPermissionStatus != 2
							|| PermissionUtils.hasPermission(context, Manifest.permission.SEND_SMS))) {
						actionItems.add(new QuickActionItem(5));
					}
					if (shouldShowRecordIcon) {
						actionItems.add(new QuickActionItem(9));
					}
					actionItems.add(new QuickActionItem(6));
				} else {
					if (shouldShowRecordIcon) {
						actionItems.add(new QuickActionItem(9));
					}
					actionItems.add(new QuickActionItem(8));
				}
				// The host may provide an action view. It receives the current number and caller
				// name, which can still be null this early, and it becomes a type 10 item that
				// carries the view.
				CalldoradoCustomView customViewButton = CalldoradoApplication.getInstance(context).getWicActionView();
				if (customViewButton != null) {
					customViewButton.setSnackBarContainer(null);
					customViewButton.setCalldoradoContext(context);
					customViewButton.saveItem("phone_number", phoneNumber);
					customViewButton.saveItem("contact_name", callerName);
					wicActionCustomView = ViewUtils.toView(customViewButton);
					if (wicActionCustomView != null) {
						QuickActionItem customItem = new QuickActionItem(10);
						customItem.setCustomView(wicActionCustomView);
						actionItems.add(customItem);
					}
				}
			}
			// Listener for the bar's buttons. It reuses the overlay helpers of this class, and
			// unlike the contact views its onMute has no wicMutePressed guard.
			qav = new QuickActionView(context, actionItems, new QuickActionView.QuickActionListener() {
				@Override
				public void onSms() {
					if (isCia || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						setSmsLayout();
					}
					setVisibility(INVISIBLE);
				}

				@Override
				public void onMute() {
					CalldoradoApplication.getInstance(context).getCallData().setMuted(true);
					CallManager.getInstance(context).muteCall2(true);
				}

				@Override
				public void onReminder() {
					setReminderLayout();
					setVisibility(INVISIBLE);
				}

				@Override
				public void onBlock() {
					// The confirm dialog appears only when the number has a contact name. Unknown
					// numbers are blocked at once.
					if (ContactApi.getApi().getName(context, phoneNumber) != null) {
						DialogHandler.showBlockDialog(context,
								!TextUtils.isEmpty(callerName) ? callerName : phoneNumber,
								new DialogHandler.BlockConfirmCallback() {
									@Override
									public void onConfirm() {
										handleBlock();
										StatsReceiver.broadCastWicClickEvent(context, "wic_click_block_submit");
									}

									@Override
									public void onCancel() {
										StatsReceiver.broadCastWicClickEvent(context, "wic_click_block_cancel");
									}
								}, null, true);
					} else {
						handleBlock();
					}
					// This event is sent for every block tap, in addition to the submit or cancel
					// event that the dialog sends later.
					StatsReceiver.broadCastWicClickEvent(context, "wic_click_block");
				}

				@Override
				public void onHangUp() {
					CallManager.getInstance(context).hangUpCall();
				}

				@Override
				public void onRecord() {
					wcInstance.startRecording();
				}
			}, isSpam, search, shouldShowRecordIcon);
			wicFrame.addView(qav);
			// One-shot styling once the bar has been laid out: full width, a background color
			// chosen by spam state, and text colors for each item.
			qav.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				private final byte[] encodedData = {41, -97, -102, -82, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14,
						7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27,
						-20, 0};
				private int key = 139;

				@Override
				public void onGlobalLayout() {
					try {
						ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(0, 0, 0, 0);
						qav.setLayoutParams(params);
						if (isSpam) {
							qav.setBackgroundColor(XMLAttributes.getInstance(context).getSpamQuickActionColor());
						} else {
							qav.setBackgroundColor(XMLAttributes.getInstance(context).getQuickActionColor());
						}
						for (QuickActionItem item : actionItems) {
							// coloring stops at the custom view item
							if (item.getType() == 10) {
								break;
							}
							// For spam cards the text color depends on the reflected lookup. Type
							// 8 always gets the accent color, and other items get the normal color
							// when the lookup string is non-empty and the spam color when it is
							// empty.
							if (isSpam) {
								String reflectedValue;
								try {
									byte first = encodedData[38];
									Class<?> reflectedClass = Class.forName(decodeString(first, (byte) (first + 1), encodedData[38]));
									byte second = (byte) (key & 5);
									byte third = encodedData[38];
									reflectedValue = (String) reflectedClass.getMethod(decodeString(second, third, (byte) (third + 1)), null)
											.invoke(context, null);
								} catch (Throwable e) {
									Throwable cause = e.getCause();
									if (cause != null) {
										throw cause;
									}
									throw e;
								}
								if (StringUtils.isNotEmpty(reflectedValue)) {
									if (item.getType() == 8) {
										item.getTextView().setTextColor(XMLAttributes.getInstance(context).getQuickActionAccentTextColor());
									} else {
										item.getTextView().setTextColor(XMLAttributes.getInstance(context).getQuickActionTextColor());
									}
								} else {
									if (item.getType() == 8) {
										item.getTextView().setTextColor(XMLAttributes.getInstance(context).getQuickActionAccentTextColor());
									} else {
										item.getTextView().setTextColor(XMLAttributes.getInstance(context).getSpamQuickActionTextColor());
									}
								}
							} else {
								if (item.getType() == 8) {
									item.getTextView().setTextColor(XMLAttributes.getInstance(context).getQuickActionAccentTextColor());
								} else {
									item.getTextView().setTextColor(XMLAttributes.getInstance(context).getQuickActionTextColor());
								}
							}
						}
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							qav.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							qav.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					} catch (Throwable undeclared) {
						throw sneakyThrow(undeclared);
					}
				}

				// Same running-value scheme as the other decoders, with its own formulas: length
				// 23 - third * 9, start offset 25 - second * 22, first character first * 6 + 97.
				private String decodeString(int first, byte second, byte third) {
					byte[] data = encodedData;
					int offset = 25 - second * 22;
					int size = 23 - third * 9;
					int value = first * 6 + 97;
					byte[] out = new byte[size];
					int last = size - 1;
					int pos;
					if (data == null) {
						value = value + -last - 8;
						pos = 0;
					} else {
						pos = 0;
					}
					while (true) {
						offset++;
						out[pos] = (byte) value;
						if (pos == last) {
							return new String(out, 0);
						}
						pos++;
						value = value + -data[offset] - 8;
					}
				}

				private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
					throw (T) thrown;
				}
			});
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Adds the number with a null value to the blocked set and saves the whole set. It then hangs
	 * up and tells the config a block happened. The number is saved before the hang-up.
	 */
	public void handleBlock() {
		BlockedNumbers blockedNumbers = CalldoradoApplication.getInstance(context).getBlockedNumbers();
		blockedNumbers.getNumbers().put(phoneNumber, null);
		blockedNumbers.saveNumbers(blockedNumbers.getNumbers());
		CallManager.getInstance(context).hangUpCall();
		CalldoradoApplication.getInstance(context).getClientConfig().onNumberBlocked();
	}

	/**
	 * Shows the canned-reply SMS picker as a full-screen overlay window. Choosing a reply hangs up
	 * and sends it or asks for permission. Cancelling or tapping outside brings the card back and
	 * resets wait to 0.
	 */
	private void setSmsLayout() {

		smsWm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		DebugLog.log(TAG, "setWait(1) t2");

		CalldoradoApplication.getInstance(context.getApplicationContext()).getClientConfig().setWait(-1);

		// Full-screen window of the overlay type from ViewUtils. It passes touches outside
		// through, is reported outside touches, and shows over the lock screen.
		smsLp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, ViewUtils.getWindowType(),
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				PixelFormat.TRANSPARENT);

		smsLp.gravity = Gravity.CENTER;

		// The dialog and its callbacks are built only once. Later calls reuse the same layout and
		// only attach it again.
		if (smsLayout == null) {
			DebugLog.log(TAG, "drawing sms dialog");
			smsLayout = new DialogLayout(context, hasDisplayCustomView(), new DialogHandler.SMSCallback() {
				private final byte[] encodedData = {39, 8, -67, -91, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7,
						-17, -14, 62, -29, -52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27,
						-20, 0};
				private int key = 244;

				@Override
				public void onSmsChosen(String message) {
					try {
						DebugLog.log(TAG, "onSMSChosen org()      smsPermissionStatus = " + smsPermissionStatus);
						WICLayoutA.this.message = message;

						// Starts at -1, so if the package lookup below fails, the targetSdkVersion
						// >= M check fails and the message goes straight to handleSMS(0).
						targetSdkVersion = -1;

						// The reflected string is used as a package name for getPackageInfo. A
						// NameNotFoundException leaves targetSdkVersion at -1, while other
						// reflection failures travel up to sneakyThrow.
						try {
							PackageManager manager = context.getPackageManager();
							String reflectedValue;
							try {
								byte first = (byte) (encodedData[5] - 1);
								Class<?> reflectedClass = Class.forName(decodeString(first, first, encodedData[38]));
								byte second = encodedData[38];
								reflectedValue = (String) reflectedClass.getMethod(decodeString(second, second, (byte) (second + 1)), null).invoke(context, null);
							} catch (Throwable e) {
								Throwable cause = e.getCause();
								if (cause != null) {
									throw cause;
								}
								throw e;
							}
							PackageInfo info = manager.getPackageInfo(reflectedValue, 0);
							targetSdkVersion = info.applicationInfo.targetSdkVersion;
						} catch (PackageManager.NameNotFoundException e) {
							DebugLog.log(TAG, "NameNotFoundException: " + e.getMessage());
						}

						// The card is hidden, the picker removed and the call hung up before any
						// text goes out, whichever path follows.
						WICLayoutA.this.setVisibility(GONE);
						CalldoradoApplication.getInstance(context.getApplicationContext());

						removeSmsView();
						CallManager.getInstance(context).hangUpCall();

						//CHECK IF USER PICKED CUSTOM
						if(message != null && message.equals("##$")) {
							DebugLog.log(TAG, "User picked custom text and first we just hang up the call while texting");
							setCustomSmsLayout();
						} else {
							// The permission activity is used only when the device and the
							// looked-up package both target Android 6.0+ and smsPermissionStatus
							// is not 2. Every other case sends at once.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
									targetSdkVersion >= Build.VERSION_CODES.M && smsPermissionStatus != 2) {
								DebugLog.log(TAG, "moving to PermissionCheckActivity to handle SMS");
								handleSmsAndPermission();
							} else {
								handleSMS(0);
							}
						}
					} catch (Throwable undeclared) {
						throw sneakyThrow(undeclared);
					}
				}

				@Override
				public void onCancel() {
					WICLayoutA.this.setVisibility(VISIBLE);
					DebugLog.log(TAG, "setWait(0) t3");

					CalldoradoApplication.getInstance(context.getApplicationContext()).getClientConfig().setWait(0);

					removeSmsView();
					// A cancel can still lead to the aftercall when the controller has not shown
					// it yet and reports it as blocked.
					if(wcInstance != null && !wcInstance.isAcShown() && wcInstance.acWasBlocked()) {
						startAftercalllIfNotYetShown();
					}
				}

				// Same scheme as the other decoders: length 23 - third * 9, start offset 25 -
				// second * 22, and a first character of 103 - first * 6.
				private String decodeString(int first, short second, byte third) {
					byte[] data = encodedData;
					int value = 103 - first * 6;
					int offset = 25 - second * 22;
					int size = 23 - third * 9;
					byte[] out = new byte[size];
					int pos;
					if (data == null) {
						value = value + -size - 8;
						pos = 0;
					} else {
						pos = 0;
					}
					while (true) {
						offset++;
						int next = pos + 1;
						out[pos] = (byte) value;
						if (next == size) {
							return new String(out, 0);
						}
						value = value + -data[offset] - 8;
						pos = next;
					}
				}

				private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
					throw (T) thrown;
				}
			});

			// Taps on the dim area outside the dialog work like a cancel, but without the
			// aftercall check.
			smsLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					WICLayoutA.this.setVisibility(VISIBLE);
					CalldoradoApplication.getInstance(context.getApplicationContext()).getClientConfig().setWait(0);
					removeSmsView();
				}
			});
		}

		// The reused layout is removed first if it is still attached. A second addView of an
		// attached view throws, and the exception here is only logged.
		try {
			if (smsWm != null && smsLayout != null) {
				if (smsLayout.getParent() != null) {
					smsWm.removeView(smsLayout);
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "Adding reminderLayout to reminderWm", e);
		} catch (IllegalArgumentException e) {
			DebugLog.logError(TAG, "Adding reminderLayout to reminderWm", e);
		}

		try {
			smsWm.addView(smsLayout, smsLp);

			// On detach, when the controller has not shown the aftercall and reports it as
			// blocked, the aftercall starts; otherwise the handleCustomMessage flag is cleared.
			// Each call to setSmsLayout registers another listener on the reused layout.
			smsLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View view) {
				}

				@Override
				public void onViewDetachedFromWindow(View view) {
					if (wcInstance != null && !wcInstance.isAcShown() && wcInstance.acWasBlocked()) {
						DebugLog.log(TAG, "sms dialog dismiss, case1");
						startAftercalllIfNotYetShown();
					} else if(wcInstance != null && !wcInstance.isAcShown() && !wcInstance.acWasBlocked()) {
						if(!handleCustomMessage) {
							DebugLog.log(TAG, "sms dialog dismiss, case2");
							CalldoradoApplication.getInstance(context.getApplicationContext());
							DebugLog.log(TAG,"setWait(0) t4");
						} else {
							//We entered this aftercall check after finished custom message editing
							DebugLog.log(TAG, "handle aftercall after user has finished custom message");
							handleCustomMessage = false;
						}
					}

				}
			});
		} catch (IllegalStateException e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "reminderLayout already added to reminderWm", e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "IllegalArgumentException. e = ", e);
 		}
	}

	/**
	 * Resets wait to 0 and sends ActionReceiver a MAKE_CALL broadcast flagged as coming from SMS,
	 * but only when a controller exists and has not shown the aftercall.
	 */
	private void startAftercalllIfNotYetShown() {
		if (wcInstance != null && !wcInstance.isAcShown()) {
			DebugLog.log(TAG, "setWait(0) t5");
			CalldoradoApplication.getInstance(context).getClientConfig().setWait(0);

			Intent gotApiRes = new Intent(context, ActionReceiver.class);
			gotApiRes.setAction("com.calldorado.android.intent.MAKE_CALL");
			gotApiRes.putExtra("shouldTriggerAcFromSms", true);
			context.sendBroadcast(gotApiRes);
		}
	}

	/**
	 * Shows the custom-text SMS overlay with a translucent pixel format. It is built once and
	 * attached again on later calls, like the canned-reply picker.
	 */
	private void setCustomSmsLayout() {

		customSmsWm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		customSmsLp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, ViewUtils.getWindowType(),
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				PixelFormat.TRANSLUCENT);
		customSmsLp.gravity = Gravity.CENTER;

		if (customSmsDialog == null) {
			customSmsDialog = new WICCustomSmsDialog(context, new CustomSmsCallback() {
				@Override
				public void onSmsEntered(String message) {

					// Update message
					CalldoradoApplication.getInstance(context).getClientConfig().setCustomSmsMessage(message);
					// The entry overlay is removed before sending, so a permission activity or
					// toast is not covered by it.
					removeCustomSmsView();
					WICLayoutA.this.message = message;
					// Uses the targetSdkVersion that onSmsChosen stored just before it opened this
					// dialog.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
							targetSdkVersion >= Build.VERSION_CODES.M && smsPermissionStatus != 2) {
						DebugLog.log(TAG, "moving to PermissionCheckActivity to handle SMS");
						handleSmsAndPermission();
					} else {
						handleSMS(0);
					}
				}

				@Override
				public void onCancel() {
					// Cancelling the custom text still leads to the aftercall, since the call was
					// already hung up when the option was picked.
					removeCustomSmsView();
					DebugLog.log(TAG, "Creating aftercall after user cancelled custom SMS");
					startAftercalllIfNotYetShown();
				}
			});
		}

		try {
			if (customSmsWm != null && customSmsDialog != null)
			{
				if (customSmsDialog.getParent() != null)
				{
					customSmsWm.removeView(customSmsDialog);
				}
			}
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
			DebugLog.logError(TAG, "Adding reminderLayout to reminderWm", e);
		} catch (IllegalArgumentException e)
		{
			DebugLog.logError(TAG, "Adding reminderLayout to reminderWm", e);
		}

		try
		{
			customSmsWm.addView(customSmsDialog, customSmsLp);
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
			DebugLog.logError(TAG, "reminderLayout already added to reminderWm", e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "IllegalArgumentException. e = ", e);

		}
	}
	/**
	 * Removing a view that is not attached throws, and that is caught and printed. So calling this
	 * twice, or before anything was shown, does nothing visible.
	 */
	private void removeCustomSmsView()
	{
		try {
			if (customSmsWm != null)
			{
				if (customSmsDialog != null)
				{
					customSmsWm.removeView(customSmsDialog);
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same idempotent removal for the canned-reply picker.
	 */
	private void removeSmsView() {
		try {
			if (smsWm != null) {
				if (smsLayout != null) {
					smsWm.removeView(smsLayout);
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the reminder picker overlay. Unlike the SMS windows it sets FLAG_NOT_FOCUSABLE.
	 * Setting a reminder schedules a ReminderTask, restores the card and hangs up.
	 */
	private void setReminderLayout() {

		reminderWm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		reminderLp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, ViewUtils.getWindowType(),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				PixelFormat.TRANSPARENT);
		reminderLp.gravity = Gravity.CENTER;

		if (reminderLayout == null) {

			reminderLayout = new DialogLayout(context, new DialogHandler.ReminderCallback() {

				@Override
				public void onCancel() {
					WICLayoutA.this.setVisibility(VISIBLE);
					removeDialogView();
				}

				@Override
				public void onReminderSet(long millis) {
					// The task receives the current number, the chosen time in millis and the
					// latest search result, which may be null.
					new ReminderTask(context, phoneNumber, millis, search).execute();
					WICLayoutA.this.setVisibility(VISIBLE);
					removeDialogView();
					CallManager.getInstance(context).hangUpCall();
				}
			});
			reminderLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					WICLayoutA.this.setVisibility(VISIBLE);
					removeDialogView();
				}
			});
		}

		// Only IllegalStateException is caught here, not IllegalArgumentException as in the SMS
		// variants.
		try {
			if (reminderLayout.getParent() != null) {
				reminderWm.removeView(reminderLayout);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();

			DebugLog.logError(TAG, "Adding reminderLayout to reminderWm", e);
		}

		try {
			reminderWm.addView(reminderLayout, reminderLp);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			DebugLog.logError(TAG, "reminderLayout already added to reminderWm", e);
		}
	}

	/**
	 * Any failure during removal, such as a view that is not attached, is caught and printed.
	 */
	private void removeDialogView() {
		try {
			if (reminderWm != null && reminderLayout != null) {
				reminderWm.removeView(reminderLayout);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the drag and dismiss tooltips under the frame, each a triangle above a rounded label.
	 * After the first layout, when the two overlap, only one is kept, chosen by the show count.
	 */
	private void addToolTips() {
		int background = XMLAttributes.getInstance(context).getTooltipColor();
		int triWidth = ViewUtils.dpToPx(25, context);
		int triHeight = ViewUtils.dpToPx(12, context);
		int pad = ViewUtils.dpToPx(5, context);
		int hor = ViewUtils.dpToPx(25, context);

		RelativeLayout.LayoutParams tipsLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tipsLp.addRule(RelativeLayout.BELOW, wicFrame.getId());
		tipsLp.topMargin = ViewUtils.dpToPx(10, context);

		RelativeLayout tips = new RelativeLayout(context);
		tips.setLayoutParams(tipsLp);

		// DRAG
		dragContainer = new LinearLayout(context);
		RelativeLayout.LayoutParams dragParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// In RelativeLayout, -1 is the TRUE value for a verb rule, so the drag tip is pinned to
		// the left edge.
		dragParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		dragContainer.setLayoutParams(dragParams);
		dragContainer.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams dragTriParams = new LinearLayout.LayoutParams(triWidth, triHeight);
		dragTriParams.gravity = Gravity.CENTER;

		TriangleView dragTriangle = new TriangleView(context);
		dragTriangle.setColorCode(background);
		// Rotated 180 degrees, so the triangle points up toward the frame from above the label.
		ViewCompat.setRotation(dragTriangle, 180);

		dragContainer.addView(dragTriangle, dragTriParams);

		TextView wic = new TextView(context);
		wic.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		wic.setGravity(Gravity.CENTER);
		wic.setPadding(hor, pad, hor, pad);

		wic.setCompoundDrawablePadding(ViewUtils.dpToPx(7, context));

		SvgFontView download = new SvgFontView(context, "\uE918");
		download.setColor(Color.WHITE);
		download.setSize(14);
		wic.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getSvgDrawable(context, download), null, null, null);

		// Rounds the label background in the tooltip color with a radius value of 40.
		ViewUtils.setTextBackground(wic, background, 40);
		String text = CallSettings.getInstance(context).dragText;
		wic.setText(text);
		wic.setTextColor(Color.WHITE);
		wic.setTextSize(TypedValue.COMPLEX_UNIT_SP, XMLAttributes.getInstance(context).getTooltipTextSize());

		dragContainer.addView(wic);

		// DISMISS
		dismissContainer = new LinearLayout(context);
		RelativeLayout.LayoutParams dismissParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		dismissParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		dismissContainer.setLayoutParams(dismissParams);
		dismissContainer.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams dismissTriParams = new LinearLayout.LayoutParams(triWidth, triHeight);
		dismissTriParams.gravity = Gravity.CENTER;

		TriangleView dismissTriangle = new TriangleView(context);
		dismissTriangle.setColorCode(background);
		ViewCompat.setRotation(dismissTriangle, 180);

		dismissContainer.addView(dismissTriangle, dismissTriParams);

		TextView dismiss = new TextView(context);
		dismiss.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		dismiss.setGravity(Gravity.CENTER);
		dismiss.setPadding(hor, pad, hor, pad);

		dismiss.setCompoundDrawablePadding(ViewUtils.dpToPx(7, context));

		SvgFontView cross = new SvgFontView(context, "\uE919");
		cross.setColor(Color.WHITE);
		cross.setSize(14);

		SvgFontView mute = new SvgFontView(context, "\uE91A");
		mute.setColor(Color.WHITE);
		mute.setSize(14);
		dismiss.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getSvgDrawable(context, cross), null,
				ViewUtils.getSvgDrawable(context, mute), null);

		ViewUtils.setTextBackground(dismiss, background, 40);
		text = CallSettings.getInstance(context).dismissText;
		dismiss.setText(text);
		dismiss.setTextColor(Color.WHITE);
		dismiss.setTextSize(TypedValue.COMPLEX_UNIT_SP, XMLAttributes.getInstance(context).getTooltipTextSize());
		dismissContainer.addView(dismiss);

		tips.addView(dragContainer);
		tips.addView(dismissContainer);

		addView(tips);

		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				boolean isOverlapping = isViewOverlapping(dragContainer, dismissContainer);
				DebugLog.log(TAG, "Is tooltips overlapping: " + isOverlapping);
				// When the tips overlap, an even show count keeps dismiss and an odd one keeps
				// drag. For example, count 4 shows dismiss and count 5 shows drag, so repeat users
				// see the two alternate.
				if (isOverlapping == true) {
					if (CalldoradoApplication.getInstance(context).getClientConfig().getWicShownCount() % 2 == 0) {
						dragContainer.setVisibility(View.INVISIBLE);
						dismissContainer.setVisibility(View.VISIBLE);
					} else {
						dragContainer.setVisibility(View.VISIBLE);
						dismissContainer.setVisibility(View.INVISIBLE);
					}
				}
				if (android.os.Build.VERSION.SDK_INT < 16) {
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
	}

	/**
	 * Method to check if two views are overlapping
	 *
	 * @param view1
	 *            View 1
	 * @param view2
	 *            View 2
	 * @return true if the views overlap, else returns false
	 */
	private boolean isViewOverlapping(View view1, View view2) {
		// Builds screen rectangles from each view's location and measured size. Rect.intersect is
		// true only when the areas share space, so views that just touch edge to edge, such as 0
		// to 100 and 100 to 200, do not count as overlapping. It also shrinks firstRect, which is
		// local here.
		int[] firstPosition = new int[2];
		int[] secondPosition = new int[2];

		view1.getLocationOnScreen(firstPosition);
		view2.getLocationOnScreen(secondPosition);

		Rect firstRect = new Rect(firstPosition[0], firstPosition[1], firstPosition[0] + view1.getMeasuredWidth(),
				firstPosition[1] + view1.getMeasuredHeight());

		Rect secondRect = new Rect(secondPosition[0], secondPosition[1], secondPosition[0] + view2.getMeasuredWidth(),
				secondPosition[1] + view2.getMeasuredHeight());

		return firstRect.intersect(secondRect);
	}

	/**
	 * With roll true it switches all three contact views to the open style at the opened width and
	 * shows the bar. With roll false it hides the bar and shrinks to the closed square. In both
	 * cases each view's outer layout goes to alpha 0 before it is handed to WICAnimator.
	 */
	private void animateWic(boolean roll) {
		try {
		if (roll) {
			if (initialBgView != null && !isSpam) {
				initialBgView.setVisibility(VISIBLE);
			}
				// Both open branches run the reflected lookup. The non-spam branch then only
				// queries the background-image setting when the string is empty, and the spam
				// branch only logs.
				if (!isSpam) {
					DebugLog.log(TAG, "animatewic(). Wic open. not spam");
					String reflectedValue;
					try {
						byte first = stringData[3];
						Class<?> reflectedClass = Class.forName(decode(first, first, (byte) (first + 1)));
						byte second = (byte) (stringKey & 1);
						reflectedValue = (String) reflectedClass.getMethod(decode(second, second, stringData[3]), null).invoke(context, null);
					} catch (Throwable e) {
						Throwable cause = e.getCause();
						if (cause != null) {
							throw cause;
						}
						throw e;
					}
					if (!StringUtils.isNotEmpty(reflectedValue)) {
						CalldoradoApplication.getInstance(context).getClientConfig().useWicBackgroundImage();
					}
				}
				else {
					DebugLog.log(TAG, "animateWic(). Wic open. spam");
					String reflectedValue;
					try {
						byte first = stringData[3];
						Class<?> reflectedClass = Class.forName(decode(first, first, (byte) (first + 1)));
						byte second = (byte) (stringKey & 1);
						reflectedValue = (String) reflectedClass.getMethod(decode(second, second, stringData[3]), null).invoke(context, null);
					} catch (Throwable e) {
						Throwable cause = e.getCause();
						if (cause != null) {
							throw cause;
						}
						throw e;
					}
					if (StringUtils.isNotEmpty(reflectedValue)) {
						DebugLog.log(TAG, "animateWic(). is cia, open. Image spam in!");
					}
				}

				// All three outer layouts are cleared to alpha 0 first, so none of them shows in
				// its old state before WICAnimator runs.
				ViewCompat.setAlpha(cv.getOuterLl(), 0f);
				ViewCompat.setAlpha(cvCustom.getOuterLl(), 0f);
				ViewCompat.setAlpha(cvMinimized.getOuterLl(), 0f);

				wicFrame.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				wicFrame.getLayoutParams().width = WIC_OPENED_WIDTH;
				wicFrame.requestLayout();

				cv.setTextColors(true, isSpam);
				cv.setWicContactView(true);
				// The SMS and mute buttons are shown according to isIncoming, so outgoing cards
				// hide them.
				cv.setWicSMSVisibility(isIncoming);
				cv.setWicMuteButtonVisibility(isIncoming);
				WICAnimator.animate(cv.getOuterLl());

				cvCustom.setTextColors(true, isSpam);
				cvCustom.setWicContactView(true);
				cvCustom.setWicSMSVisibility(isIncoming);
				cvCustom.setWicMuteButtonVisibility(isIncoming);
				WICAnimator.animate(cvCustom.getOuterLl());

				cvMinimized.setWicContactView(true);
				cvMinimized.setWicSMSVisibility(isIncoming);
				cvMinimized.setWicMuteButtonVisibility(isIncoming);
				WICAnimator.animate(cvMinimized.getOuterLl());

				if(qav != null)
				{
					qav.setVisibility(VISIBLE);
				}
			cv.updateViews();
			cvCustom.updateViews();
		} else {

			if (initialBgView != null && !isSpam) {
				initialBgView.setVisibility(GONE);
			}
				if (!isSpam) {
					DebugLog.log(TAG, "animatewic(). Wic closed. not spam");
				}
				else {
					String reflectedValue;
					try {
						byte first = stringData[3];
						Class<?> reflectedClass = Class.forName(decode(first, first, (byte) (first + 1)));
						byte second = (byte) (1 & stringKey);
						reflectedValue = (String) reflectedClass.getMethod(decode(second, second, stringData[3]), null).invoke(context, null);
					} catch (Throwable e) {
						Throwable cause = e.getCause();
						if (cause != null) {
							throw cause;
						}
						throw e;
					}
					if (StringUtils.isNotEmpty(reflectedValue)) {
						CalldoradoApplication.getInstance(context);
					}
				}


				if (qav != null)
				{
					qav.setVisibility(INVISIBLE);
				}

				ViewCompat.setAlpha(cv.getOuterLl(), 0f);
				ViewCompat.setAlpha(cvCustom.getOuterLl(), 0f);
				ViewCompat.setAlpha(cvMinimized.getOuterLl(), 0f);

				// Closed size is 50 by 50 dp, set before the restyle, with a layout pass
				// requested.
				wicFrame.getLayoutParams().height = WIC_CLOSED_HEIGHT;
				wicFrame.getLayoutParams().width = WIC_CLOSED_WIDTH;
				wicFrame.requestLayout();

				cv.setTextColors(false, isSpam);
				cv.setWicContactView(false);
				WICAnimator.animate(cv.getOuterLl());

				cvCustom.setTextColors(false, isSpam);
				cvCustom.setWicContactView(false);
				WICAnimator.animate(cvCustom.getOuterLl());

				cvMinimized.setWicContactView(false);
				WICAnimator.animate(cvMinimized.getOuterLl());

		}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}

	}

	/**
	 * The description argument is only logged. The call just reapplies the current callerName to
	 * the expanded and custom views.
	 */
	@Override
	public void setCallerDescription(String description) {
		DebugLog.log(TAG, "setCallerDescription " + description);
		if (cv != null) {
			cv.setName(callerName);
			cvCustom.setName(callerName);
		}
	}

	/**
	 * Only while the card has not yet rolled out, it reads the number from the shared call data
	 * and defers the rest to the next frame layout. At that point it opens the card, attaches any
	 * host views and chooses minimized or expanded form.
	 */
	private void rollOutWic() {
		if (!wicOpen)
		{
			phoneNumber = CalldoradoApplication.getInstance(context).getCallData().getPhoneNumber();
			wicFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					wicOpen = true;
					animateWic(true);
					DebugLog.log(TAG, "rolloutWic()");

					// The action view is built again here with the number now known, and replaces
					// any one made in setQuickActionView.
					CalldoradoCustomView customViewButton = CalldoradoApplication.getInstance(context).getWicActionView();
					DebugLog.log(TAG, "customViewButton = " + customViewButton);
					if(customViewButton != null){
						customViewButton.setSnackBarContainer(null);
						customViewButton.setCalldoradoContext(context);
						customViewButton.saveItem("phone_number", phoneNumber);
						customViewButton.saveItem("contact_name", callerName);
						wicActionCustomView = ViewUtils.toView(customViewButton);
					}

					// A host display view takes priority. The note feature is tried only when
					// there is none.
					CalldoradoCustomView customView = CalldoradoApplication.getInstance(context).getWicDisplayView();
					if(customView != null){
						customView.setSnackBarContainer(null);
						customView.setCalldoradoContext(context);
						customView.saveItem("phone_number", phoneNumber);
						customView.saveItem("contact_name", callerName);
						wicDisplayCustomView = ViewUtils.toView(customView);
					}else
					{
						handleAppSpecialFeatures();
					}

					// minimizeOrExpand has to run after both custom views are assigned, because it
					// decides the layout from them.
					boolean minimizeWic = CalldoradoApplication.getInstance(context).getClientConfig().isWicMinimized();
					minimizeOrExpand(minimizeWic);

					WICLayoutA.this.invalidate();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						wicFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						wicFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			});
		}
	}
	/**
	 * Stores the name and updates the contact views. Any name other than the unknown-caller
	 * placeholder triggers the roll-out and stops the views' dance. A null name also triggers it,
	 * since equals on the placeholder returns false for null.
	 */
	@Override
	public void setCallerName(String name) {
		callerName = name;
		if (cv != null) {
			cv.setName(callerName);
			cv.setCallerImageAndInitial(callerName);

			cvCustom.setName(callerName);
			cvCustom.setCallerImageAndInitial(callerName);

			cvMinimized.setCallerImageAndInitial(callerName);
		}
		if (!CallSettings.getInstance(context).unknownCallerName.equals(name)) {
			rollOutWic();

			if (cv != null) {
				cv.stopDance();
			}
			if(cvCustom != null)
			{
				cvCustom.stopDance();
			}
		}
		DebugLog.log(TAG, "setCallerName " + name);
	}
	@Override
	public String getCallerName() {
		return callerName;
	}

	@Override
	public void setDataSource(String link, Object bitmapType) {

	}

	@Override
	public void showDatasourceHideFoundIn(boolean show) {

	}

	@Override
	public void showFoundInDatasource(boolean show) {

	}


	/**
	 * Only the first search item counts. Its spam and business flags and its first phone number
	 * pick the caller image on all three contact views, and spam also renames and recolors them
	 * and the bar.
	 */
	@Override
	public void setSearch(Search search) {

		try
		{
			this.search = search;
			if (cv != null && search != null && Search.hasItems(search)) {
				boolean businessnum = false;
				String number = null;
				businessnum = search.getItems().get(0).isBusiness();
				isSpam = search.getItems().get(0).isSpam();

				if (isSpam) {
					if (initialBgView != null) {
						initialBgView.setVisibility(GONE);
					}

					if (qav != null) {
						qav.setSpamIcons();
						qav.setBackgroundColor(XMLAttributes.getInstance(context).getSpamQuickActionColor());
					}

					cv.setName(CallSettings.getInstance(context).spamName);
					cv.setTextColors(true, true);

					cvCustom.setName(CallSettings.getInstance(context).spamName);
					cvCustom.setTextColors(true, true);
					DebugLog.log(TAG, "Image spam");
					String reflectedValue;
					try {
						byte first = stringData[3];
						Class<?> reflectedClass = Class.forName(decode(first, first, (byte) (first + 1)));
						byte second = (byte) (1 & stringKey);
						reflectedValue = (String) reflectedClass.getMethod(decode(second, second, stringData[3]), null).invoke(context, null);
					} catch (Throwable e) {
						Throwable cause = e.getCause();
						if (cause != null) {
							throw cause;
						}
						throw e;
					}
					if (StringUtils.isNotEmpty(reflectedValue)) {
						DebugLog.log(TAG, "Image spam in!");
					}

				}
				// Reads the first phone of the first item. An item with no phones fails here, and
				// the throwable travels up through sneakyThrow.
				number = search.getItems().get(0).getPhones().get(0).getNumber();
				DebugLog.log(TAG, "setSearch isBusiness " + businessnum + ", isSpam " + isSpam + ", number " + number);
				cv.setImage(isSpam, businessnum, number);
				if(cvCustom != null)
				{
					cvCustom.setImage(isSpam, businessnum, number);
				}
				if(cvMinimized != null)
				{
					cvMinimized.setImage(isSpam, businessnum, number);
				}
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}

	}

	@Override
	public void setCallerPhoneNumber(String phoneNumber, Search search) {
		// Stored before the views are updated, so later SMS, block and reminder actions see the
		// new number even when cv is still null.
		this.phoneNumber = phoneNumber;
		DebugLog.log(TAG, "setCallerPhoneNumber " + phoneNumber);

		if (cv != null) {
			cv.setPhone(phoneNumber, search);
			cvCustom.setPhone(phoneNumber, search);
		}
	}

	@Override
	public void setCallerAddress(String address) {
		DebugLog.log(TAG, "setCallerAddress " + address);
		if (cv != null) {
			cv.setAddress(address);
			cvCustom.setAddress(address);
		}
	}

	/**
	 * Starts the permission activity that asks for the SMS permission
	 * and then sends the sms.
	 */
	private void handleSmsAndPermission() {
		// The SEND_SMS list is passed both as the requested list and as its copy for the ask-again
		// list. The reflected string goes in as callerPackageName, and handleSms tells the
		// activity to go on with sending.
		try {
			ArrayList<String> caldoPerm = new ArrayList<>();

			ArrayList<String> customPerm = new ArrayList<>();

			// add request permission for sending sms
			caldoPerm.add(Manifest.permission.SEND_SMS);

			ArrayList<String> allPermission = (ArrayList<String>) caldoPerm.clone();

			Class<?> PermCheckActivity = PermissionCheckActivity.class;

			Intent reqPerm = new Intent(context, PermCheckActivity);
			// FLAG_ACTIVITY_NEW_TASK is needed because context here is not assumed to be an
			// Activity.
			reqPerm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			reqPerm.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			reqPerm.addFlags(Intent.FLAG_FROM_BACKGROUND);
			reqPerm.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			reqPerm.putExtra("requestPermissionActivity", false);
			String reflectedValue;
			try {
				byte first = stringData[3];
				Class<?> reflectedClass = Class.forName(decode(first, first, (byte) (first + 1)));
				byte second = (byte) (stringKey & 1);
				reflectedValue = (String) reflectedClass.getMethod(decode(second, second, stringData[3]), null).invoke(context, null);
			} catch (Throwable e) {
				Throwable cause = e.getCause();
				if (cause != null) {
					throw cause;
				}
				throw e;
			}
			reqPerm.putExtra("callerPackageName", reflectedValue);
			reqPerm.putExtra("calldoradoPermissions", caldoPerm);
			reqPerm.putExtra("customPermissions", customPerm);
			reqPerm.putExtra("askAgainPermissionList", allPermission);
			reqPerm.putExtra("fromSearch", false);
			reqPerm.putExtra("handleSms", true);
			context.startActivity(reqPerm);

			DebugLog.log(TAG, "after creating permission activity");
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}

	}

	/**
	 * Permission handled, and sending sms
	 *
	 * @param result
	 *            The result of the permission request. 1 or 2 means the
	 *            permission was turned down, otherwise the sms is sent
	 */
	public void handleSMS(int result) {
		// The number is read again from the shared call data rather than from the field, since the
		// permission activity can call this later from outside.
		phoneNumber = CalldoradoApplication.getInstance(context).getCallData().getPhoneNumber();

		// Make sure we only send the sms message if user granted the permission
		if (result == 1 || result == 2) {
			DebugLog.log(TAG, "User turned down sms permission. We do noting but create an Aftercall");
			startAftercalllIfNotYetShown();
		} else {
			String error = "";
			// A SIM state that blocks sending, or a missing number or message, gives an error
			// string. That shows a toast, starts the aftercall after a delay, and returns.
			if (phoneNumber != null && phoneNumber.length() > 0 && message != null && message.length() > 0) {
				TelephonyManager getSimInfo = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

				switch(getSimInfo.getSimState()){
					case TelephonyManager.SIM_STATE_ABSENT:
						error = "SIM_STATE_ABSENT";
						break;
					case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
						error = "SIM_STATE_NETWORK_LOCKED";
						break;
					case TelephonyManager.SIM_STATE_PIN_REQUIRED:
						error = "SIM_STATE_PIN_REQUIRED";
						break;
					case TelephonyManager.SIM_STATE_PUK_REQUIRED:
						error = "SIM_STATE_PUK_REQUIRED";
						break;
					case TelephonyManager.SIM_STATE_UNKNOWN:
						error = "SIM_STATE_UNKNOWN";
						break;
				}


			} else {
				error = "MISSING PHONE NUMBER OR MESSAGE";
			}
			if (!error.equals("")){
				DebugLog.log(TAG, "We could not send a sms due to error: " + error);
				onFailedToSendSms(error);
				return;
			}

			PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
			PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVERED"), PendingIntent.FLAG_IMMUTABLE);

			// if user has granted permission to send sms, we send the sms
			if (isCia || PermissionUtils.hasPermission(context, Manifest.permission.SEND_SMS)) {

				SmsManager smsManager = SmsManager.getDefault();
				// message must be divided into several smses
				ArrayList<String> parts = smsManager.divideMessage(message);
				// The text is split into carrier-sized parts and sent with no sent or delivery
				// intents.
				smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
			}

			DebugLog.log(TAG, "Creating aftercall");
			// Reached whether or not a message went out, so the aftercall follows every send
			// attempt that did not fail earlier.
			startAftercalllIfNotYetShown();
		}

	}

	/**
	 * A null or empty error does nothing, so no toast and no aftercall.
	 */
	private void onFailedToSendSms(String error){
		if (context != null && error != null && !error.isEmpty()){
			String message = "Failed to send SMS. Error: " + error;
			Toast.makeText(context,message, Toast.LENGTH_LONG).show();

			// 3500 ms is about the length of a long toast, so the aftercall starts after the
			// message has shown.
			showAftercallAfterToast(3500);
		}

	}

	/*
       If we fail to send an SMS we show the aftercall once the error toast has been shown.
	 */

	private void showAftercallAfterToast(int durationMS){
		// Posted to the main looper, so the aftercall broadcast runs on the UI thread even if this
		// was called from elsewhere.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				DebugLog.log(TAG, "Creating aftercall after failed sms and having showed error toast");
				startAftercalllIfNotYetShown();
			}
		}, durationMS);
	}

	public boolean isDoAnimation() {
		return doAnimation;
	}

	/**
	 * Measures the display view with unspecified size (0, 0) and returns whether its height is
	 * non-zero. As a side effect it sets displayCustomViewHeight to that height plus 4 dp, for
	 * example 120 px + 4 dp. Any exception during measuring gives false.
	 */
	public boolean hasDisplayCustomView() {
		if(wicDisplayCustomView != null)
		{
			try{
				wicDisplayCustomView.measure(0, 0);
				int height = wicDisplayCustomView.getMeasuredHeight();
				displayCustomViewHeight = wicDisplayCustomView.getMeasuredHeight() +
						ViewUtils.dpToPx(4, context);
				height = wicDisplayCustomView.getMeasuredHeight();
				if (height != 0) {
					return true;
				} else {
					return false;
				}
			}catch (Exception e)
			{
				return false;
			}

		}else {
			return false;
		}
	}

	public void setTransparentOnDrag()
	{
		// 100 of 255 is about 0.39, close to the 0.4 alpha set on the child views, so the
		// background and content fade together while dragging.
		wicFrame.getBackground().setAlpha(100);
		cv.setAlpha(0.4f);
		cvCustom.setAlpha(0.4f);
		cvMinimized.setAlpha(0.4f);
		if(wicActionCustomView != null) {
			wicActionCustomView.setAlpha(0.4f);
		}
		if(wicDisplayCustomView != null) {
			wicDisplayCustomView.setAlpha(0.4f);
		}
	}

	public void revertTransparentcy()
	{
		// Undoes setTransparentOnDrag: the background goes back to 255 and every view back to
		// alpha 1.
		wicFrame.getBackground().setAlpha(255);
		cv.setAlpha(1f);
		cvCustom.setAlpha(1f);
		cvMinimized.setAlpha(1f);
		if(wicActionCustomView != null) {
			wicActionCustomView.setAlpha(1f);
		}
		if(wicDisplayCustomView != null) {
			wicDisplayCustomView.setAlpha(1f);
		}
	}

	/**
	 * Static decoder over stringData. It makes a string of length 23 - first * 9 that starts at
	 * character second * 6 + 97, and adds each table byte minus 8 from index 26 - third * 22
	 * onward. new String(out, 0) is the deprecated hibyte constructor, so each byte becomes one
	 * character.
	 */
	private static String decode(int first, int second, int third) {
		int offset = 26 - third * 22;
		int value = second * 6 + 97;
		int size = 23 - first * 9;
		byte[] data = stringData;
		byte[] out = new byte[size];
		int step = size;
		fill: {
			int pos;
			int end;
			if (data == null) {
				pos = 0;
				end = size;
			} else {
				end = size;
				int index = 0;
				pos = index + 1;
				out[index] = (byte) value;
				if (pos == end) {
					break fill;
				}
				step = data[offset];
			}
			while (true) {
				offset++;
				value = value + step - 8;
				int index = pos;
				pos = index + 1;
				out[index] = (byte) value;
				if (pos == end) {
					break;
				}
				step = data[offset];
			}
		}
		return new String(out, 0);
	}

	private static void initStringData() {
		stringData = new byte[]{99, 5, -48, 0, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27,
				4, 6, 23, -28, 25, 10, 16, -2, 14, 6, -15, 27, 20, 0};
		stringKey = 135;
	}

	/**
	 * Class-level version of the unchecked throw helper, used by the methods that rethrow
	 * reflection failures.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Callback from WICCustomSmsDialog: the entered text, or a cancel.
	 */
	public interface CustomSmsCallback
	{
		void onSmsEntered(String message);

		void onCancel();
	}
}
