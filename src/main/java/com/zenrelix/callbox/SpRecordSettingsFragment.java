/*
 * Settings screen for linking the app to an SpRecord cloud account by email or token, and for its
 * sync options once linked. onCreateView binds the views, getValues loads the stored state into
 * fields, and initControls shows either the link form or the linked settings from those fields.
 * The link button starts a lookup in a headless SpRecordTaskFragment; onSpRecordTaskComplete takes
 * its result, and on success onSpRecordSuccess stores the token and turns sync on. Checkbox
 * changes and the link state go through setValues, which writes to default SharedPreferences or
 * MainAppData and schedules or cancels the cloud job.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrelix.lib.util.SharedPreferencesCompat;

public class SpRecordSettingsFragment extends Fragment implements IPendingTask,
		IRecFragment {

	private static final String PROGRESS_FRAGMENT_DIALOG = "ProgressFragmentDialog";
	private static final String SPRECORD_SIGNUP_URL = "https://service.example/signup";
	public static final String TAG = "SpRecordSettingsFrag";

	/**
	 * Application context, set in onCreateView before getValues runs; setValues uses it for
	 * preferences and job scheduling.
	 */
	Context appContext;

	private View root = null;
	private Button btn_link = null;
	private Button btn_unlink = null;
	CheckBox cb_auto_sync;
	CheckBox cb_fav_sync;

	int defaultCloudProvider;

	/**
	 * Mirror of the stored link, auto-sync and sync-option state; getValues fills these and
	 * initControls reads them.
	 */
	boolean islinked = false;
	boolean isautoenabled = false;
	int syncOption;

	private TextInputEditText emailOrToken;
	private TextInputLayout emailOrTokenWrapper;
	private TextView notRegistered;
	private Button btn_ok;
	LinearLayout settings;
	LinearLayout llLinkHolder;
	LinearLayout llLinkSuccessHolder;
	FrameLayout defaultProviderDelimiter;
	TextView tvDefaultProviderDescription;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each time the view is torn down, an interstitial is requested through the CallRecorder
		// singleton.
		InterstitialController.showInterstitial(CallRecorder.getInstance());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		appContext = getActivity().getApplicationContext();
		root = inflater.inflate(R.layout.sprecord_settings, null);

		RelativeLayout header = (RelativeLayout) root
				.findViewById(R.id.header_holder);
		header.setBackgroundColor(getResources().getColor(
				R.color.left_drawer_red));

		RelativeLayout title = (RelativeLayout) root.findViewById(R.id.ll_title);
		title.setOnClickListener(backClicked);

		btn_link = (Button) root.findViewById(R.id.btn_link);
		btn_link.setOnClickListener(mButtonClicked);

		tvDefaultProviderDescription = (TextView) root.findViewById(R.id.txt_default_provider);

		btn_unlink = (Button) root.findViewById(R.id.btn_unlink);
		btn_unlink.setOnClickListener(mButtonClicked);

		cb_auto_sync = (CheckBox) root.findViewById(R.id.auto_sync_check);
		cb_auto_sync.setOnCheckedChangeListener(m_checkboxlistener);
		cb_fav_sync = (CheckBox) root.findViewById(R.id.sprecord_sync_favorites);
		cb_fav_sync.setOnCheckedChangeListener(m_checkboxlistener);

		llLinkHolder = (LinearLayout) root.findViewById(R.id.btn_link_holder);
		settings = (LinearLayout) root.findViewById(R.id.protected_premium);
		defaultProviderDelimiter = (FrameLayout) root.findViewById(R.id.default_provider_delimiter);

		// The input wrapper, input field, sign-up text and success panel are null-checked here,
		// but the buttons, checkboxes and layout holders are assumed to be in the layout.
		emailOrTokenWrapper = (TextInputLayout)root.findViewById(R.id.email_or_token_wrapper);
		if (emailOrTokenWrapper != null) {
			emailOrTokenWrapper.setHint(getString(R.string.sprecord_email_or_token));
		}

		emailOrToken = (TextInputEditText) root.findViewById(R.id.email_or_token);
		notRegistered = (TextView) root.findViewById(R.id.not_registered);
		if (notRegistered != null) {
			notRegistered.setOnClickListener(notRegisteredClick);
		}
		llLinkSuccessHolder = (LinearLayout) root.findViewById(R.id.link_success_holder);
		// The success panel starts hidden, and in this class only onSpRecordSuccess makes it
		// visible.
		if (llLinkSuccessHolder != null) {
			llLinkSuccessHolder.setVisibility(View.GONE);
		}

		btn_ok = (Button) root.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(mButtonClicked);

		// getValues has to run before initControls, because initControls reads the fields it sets.
		getValues();

		// init controls
		initControls();

		return root;
	}

	/**
	 * When linked, the link form is hidden and the sync settings, unlink button and provider text
	 * are shown; when not linked, the reverse, with the input prefilled and focused.
	 */
	private void initControls() {
		// setChecked calls m_checkboxlistener when the state changes, so if auto sync is stored as
		// on, this call also runs setValues(5) and reschedules the cloud job.
		cb_auto_sync.setChecked(isautoenabled);
		cb_auto_sync.setEnabled(islinked);
		cb_fav_sync.setEnabled(islinked);
		// The favorites box is checked only for SPRECORD_OPTION_FAVORITES, and any other stored
		// option leaves it clear; checking it here fires the listener, which writes the same
		// option back.
		if (syncOption == Consts.SPRECORD_OPTION_FAVORITES) {
			cb_fav_sync.setChecked(true);
		} else {
			cb_fav_sync.setChecked(false);
		}

		btn_link.setEnabled(!islinked);
		btn_unlink.setEnabled(islinked);

		if (islinked) {
			llLinkHolder.setVisibility(View.GONE);
			btn_unlink.setVisibility(View.VISIBLE);
			settings.setVisibility(View.VISIBLE);
			defaultProviderDelimiter.setVisibility(View.VISIBLE);
			tvDefaultProviderDescription.setVisibility(View.VISIBLE);
		} else {
			btn_unlink.setVisibility(View.GONE);
			llLinkHolder.setVisibility(View.VISIBLE);
			settings.setVisibility(View.GONE);
			defaultProviderDelimiter.setVisibility(View.GONE);
			tvDefaultProviderDescription.setVisibility(View.GONE);
			if (emailOrToken != null) {
				// The prefill prefers the stored email, then the stored token, and places the
				// cursor at the end, so a 12-character token gives selection 12; with neither, the
				// cursor goes to 0.
				String email = MainAppData.getInstance().getSpRecordUserEmail();
				if (!TextUtils.isEmpty(email)) {
					emailOrToken.setText(email);
					emailOrToken.setSelection(email.length());
				} else {
					String token = MainAppData.getInstance().getSpRecordUserToken();
					if (!TextUtils.isEmpty(token)) {
						emailOrToken.setText(token);
						emailOrToken.setSelection(token.length());
					} else {
						emailOrToken.setSelection(0);
					}
				}
				emailOrToken.requestFocus();
			}
		}
		// The success panel is hidden on every refresh, including right after an unlink.
		llLinkSuccessHolder.setVisibility(View.GONE);

		// The description reads the current provider from MainAppData, not from the
		// defaultCloudProvider field.
		int currentProvider = MainAppData.getInstance().getCloudProvider();
		if (currentProvider == Consts.CLOUD_PROVIDER_SPRECORD) {
			tvDefaultProviderDescription.setText(R.string.default_desc_sprecord);

		} else {
			tvDefaultProviderDescription.setText(R.string.default_desc_not_sprecord);
		}
	}

	/**
	 * The link flag and provider come from MainAppData; auto sync (default false) and the sync
	 * option (default SPRECORD_OPTION_AUTO) come from default SharedPreferences.
	 */
	private void getValues() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		islinked = MainAppData.getInstance().getSpRecordLinked();
		isautoenabled = prefs.getBoolean("PREF_SPRECORD_AUTO_SYNC", false);
		syncOption = prefs.getInt("PREF_SPRECORD_OPTION_TYPE",
				Consts.SPRECORD_OPTION_AUTO);
		defaultCloudProvider = MainAppData.getInstance().getCloudProvider();
	}

	// options: 2 = sync option type, 3 = linked state, 5 = auto sync, 6 = audio format, 7 = quality level
	private void setValues(int options, int value) {
		// Only options 2, 3, 5, 6 and 7 do anything; any other value returns without writing.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();

		if (options == 2) {
			editor.putInt("PREF_SPRECORD_OPTION_TYPE", value);
			SharedPreferencesCompat.apply(editor);
		} else if (options == 3) {
			MainAppData.getInstance().setSpRecordLinked(islinked);
			CloudStartJobUtil.scheduleOrCancel(appContext, islinked);
		}  else if (options == 5) {
			boolean enabled = cb_auto_sync.isChecked();
			editor.putBoolean("PREF_SPRECORD_AUTO_SYNC", enabled);
			SharedPreferencesCompat.apply(editor);
			CloudStartJobUtil.scheduleOrCancel(appContext, enabled);
		} else if (options == 6) {
			editor.putInt("PREF_AUDIO_FORMAT", value);
			SharedPreferencesCompat.apply(editor);
		} else if (options == 7) {
			editor.putInt("PREF_QUALITY_LEVEL", value);
			SharedPreferencesCompat.apply(editor);
		}
	}

	/**
	 * Changes are routed by view id: auto sync saves through option 5, and favorites stores
	 * SPRECORD_OPTION_FAVORITES when checked or SPRECORD_OPTION_AUTO when cleared.
	 */
	CompoundButton.OnCheckedChangeListener m_checkboxlistener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (buttonView.getId() == R.id.auto_sync_check) {
				setValues(5, 0);
			} else if (buttonView.getId() == R.id.sprecord_sync_favorites) {
				if (cb_fav_sync.isChecked()) {
					setValues(2, Consts.SPRECORD_OPTION_FAVORITES);
				} else {
					setValues(2, Consts.SPRECORD_OPTION_AUTO);
				}
			}
		}
	};

	View.OnClickListener backClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A null name with the inclusive flag pops every entry on the back stack, not just
			// this screen.
			getFragmentManager().popBackStack(
					null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE
			);
		}
	};

	View.OnClickListener mButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_link:
					startActivation();
					break;
				case R.id.btn_unlink:
					// Unlinking resets the provider to CLOUD_PROVIDER_DROPBOX and blanks the
					// stored token and email, so the link form comes back empty.
					MainAppData.getInstance().setCloudProvider(Consts.CLOUD_PROVIDER_DROPBOX);
					MainAppData.getInstance().setSpRecordUserToken("");
					MainAppData.getInstance().setSpRecordUserEmail("");
					// islinked must be false before setValues(3) so that it stores the unlinked
					// state and cancels the job; initControls then shows the link form.
					islinked = false;
					setValues(3, 0);
					initControls();
					FragmentActivity activity = getActivity();
					// Only a CallRecorder host is told to toggle its cloud settings; any other
					// host is left alone.
					if (activity instanceof CallRecorder) {
						((CallRecorder)activity).toggleCloudSettings(true);
					}
					break;
				case R.id.btn_ok:
					// backClicked never reads its view, so passing null is enough.
					backClicked.onClick(null);
					break;
				default:
					break;
			}
		}
	};

	View.OnClickListener notRegisteredClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// If no app can open the sign-up page, startActivity throws, and the exception is
			// logged instead of crashing.
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(SPRECORD_SIGNUP_URL));
				startActivity(i);
			} catch(Exception ex) {
				Log.e(TAG, "Browser open failed", ex);
			}
		}
	};

	@Override
	public void onPendingTaskStatus(int arg0, int arg1, int arg2) {

	}

	@Override
	public boolean match(Fragment fragment) {
		// Any instance of this class matches, whatever its state.
		if (fragment instanceof SpRecordSettingsFragment) {
			return true;
		}
		return false;
	}

	@Override
	public void hideKeyboard() {
		// The keyboard is hidden from whichever view holds focus in the activity; with no focused
		// view, nothing happens.
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * The trimmed input decides the path: empty input shows the activation error and stops,
	 * otherwise a progress dialog appears and the lookup runs in the task fragment.
	 */
	private void startActivation() {
		String emailOrTokenValue = emailOrToken.getText().toString().trim();
		if (TextUtils.isEmpty(emailOrTokenValue)) {
			emailOrToken.setSelection(0);
			emailOrToken.requestFocus();
			emailOrTokenWrapper.setError(getString(R.string.sprecord_activate_error));

			return;
		}

		FragmentManager fm = getActivity().getSupportFragmentManager();

		try {
			// If the activity state is already saved, show throws IllegalStateException, and the
			// lookup still goes ahead without a dialog.
			ProgressFragmentDialog pfd = ProgressFragmentDialog.newInstance(0,
					R.string.progress_message, false);
			pfd.show(fm, PROGRESS_FRAGMENT_DIALOG);
		} catch (IllegalStateException ie) {

		}

		// The task fragment is found by tag and added only when missing, so repeated taps reuse
		// one retained instance.
		SpRecordTaskFragment spRecordTaskFragment =
				(SpRecordTaskFragment) fm.findFragmentByTag(SpRecordTaskFragment.TAG);

		if (spRecordTaskFragment == null) {
			spRecordTaskFragment = new SpRecordTaskFragment();
			fm.beginTransaction().add(spRecordTaskFragment,
					SpRecordTaskFragment.TAG).commitAllowingStateLoss();
		}

		// Input that matches the email pattern is looked up as an email, and anything else is
		// checked as a token; this choice sets the command name that comes back with the result.
		if (isValidEmail(emailOrTokenValue)) {
			spRecordTaskFragment.getUserToken(emailOrTokenValue);
		} else {
			spRecordTaskFragment.isUserTokenSet(emailOrTokenValue);
		}
	}

	/**
	 * Takes the result and command name reported by SpRecordTaskFragment's tasks, applies success
	 * or shows an error, then dismisses the progress dialog in either case.
	 */
	public void onSpRecordTaskComplete(SpRecordTokenResult spRecordTokenResult, String command) {
		hideKeyboard();
		if (spRecordTokenResult.getSpRecordResult() == SpRecordResult.SUCCESS) {
			onSpRecordSuccess(spRecordTokenResult.getToken());
			if (command.equals("COMMAND_GET_USER_TOKEN")) {
				// The email is stored only after an email lookup and is read again from the field,
				// so a token link leaves the stored email as it was.
				MainAppData.getInstance().setSpRecordUserEmail(emailOrToken.getText().toString().trim());
			}
		} else {
			String errorMessage;
			// NOT_FOUND for an email and UNAUTHORIZED for a token both show the same activation
			// error; any other failure shows the result's own name.
			if (command.equals("COMMAND_GET_USER_TOKEN") &&
					spRecordTokenResult.getSpRecordResult() == SpRecordResult.NOT_FOUND) {
				errorMessage = getString(R.string.sprecord_activate_error);
			} else if (command.equals("COMMAND_IS_USER_TOKEN_SET") &&
					spRecordTokenResult.getSpRecordResult() == SpRecordResult.UNAUTHORIZED) {
				errorMessage = getString(R.string.sprecord_activate_error);
			} else {
				errorMessage = spRecordTokenResult.getSpRecordResult().getName();
			}
			emailOrToken.requestFocus();
			emailOrTokenWrapper.setError(errorMessage);
		}

		android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();

		// dismiss the progress dialog
		android.support.v4.app.Fragment pindlg = fm.findFragmentByTag(PROGRESS_FRAGMENT_DIALOG);
		// dismissAllowingStateLoss closes the dialog even if the activity state has already been
		// saved.
		if (pindlg != null && pindlg instanceof ProgressFragmentDialog) {
			ProgressFragmentDialog frdlg = (ProgressFragmentDialog) pindlg;
			frdlg.dismissAllowingStateLoss();
		}
	}

	/**
	 * Stores the provider and token, marks the account linked and persists that with the job
	 * scheduled, then turns auto sync on.
	 */
	private void onSpRecordSuccess(String token) {
		MainAppData.getInstance().setCloudProvider(Consts.CLOUD_PROVIDER_SPRECORD);
		MainAppData.getInstance().setSpRecordUserToken(token);
		islinked = true;
		setValues(3, 0);
		isautoenabled = true;
		// setChecked may already trigger the listener's option 5 write; the explicit setValues(5)
		// still saves it and schedules the job when the box was already checked.
		cb_auto_sync.setChecked(true);
		setValues(5, 0);
		// Audio format and quality are set to the fixed values 0 and 2 on every successful link,
		// overwriting earlier choices.
		setValues(6, 0);
		setValues(7, 2);
		// Only the link form and the success panel change here; the other controls keep their
		// state until initControls runs again.
		llLinkHolder.setVisibility(View.GONE);
		llLinkSuccessHolder.setVisibility(View.VISIBLE);
	}

	private boolean isValidEmail(String email) {
		// Needs a full match of Patterns.EMAIL_ADDRESS; null gives false.
		boolean result = email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
		return result;
	}
}
