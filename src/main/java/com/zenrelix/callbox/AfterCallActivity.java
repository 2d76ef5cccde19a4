/*
 * Shows a small screen after a phone call, picking one of three layouts from the "calltype" extra:
 * a recorded call, a missed call, or a call made while recording was off. For a recorded call it
 * wires buttons that delete, play, share, move to favorites or annotate the file named in the
 * extras, each ending the activity after handing off. The missed-call and recording-disabled
 * layouts start a background thread that looks up the contact name and measures storage, then
 * posts the results to the main thread to fill the name, free-space text and a two-part usage bar.
 * The setup methods must find their views before loadAsyncData runs, since its posted task writes
 * into them.
 */
package com.zenrelix.callbox;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.sql.Date;

public class AfterCallActivity extends Activity implements IPendingTask {
	public static final String TAG = "LongpressMenuFragment";
	private String Filename;
	private String timestamp;
	private String date;
	private String name;
	private String m_phone;
	private String duration;
	private String type;
	private String format;
	private int size;
	ImageButton m_delete = null;
	LinearLayout m_play = null;
	ImageButton m_favorites = null;
	ImageButton m_share = null;
	ImageButton m_newnote = null;
	/**
	 * Both folders are read once, when the activity is constructed; the delete, share, favorites
	 * and note actions build paths from these cached values.
	 */
	private String m_Folder = MainAppData.getInstance().getDefaultStorageLocation();
	private String m_destfolder = MainAppData.getInstance().getFavoritesStorageLocation();;
	LinearLayout ll;
	TextView tv_duration;
	TextView tv_name;
	TextView tv_format;
	TextView tv_size;
	ImageView iv_calltype;
	TextView tvFreeSpace;
	FrameLayout progressUsed;
	FrameLayout progressFree;
	String strFreeMemory;
	private Activity m_activity;
	/**
	 * 40 × 1024 × 1024 = 41,943,040 bytes; loadRecordingsFromDir divides free space by this.
	 */
	int oneHourMusicSize = 1024 * 1024 * 40;
    AfterCallActivity afterCallActivity;
	private Handler mHandler = null;
	LocalBroadcastManager lbm = null;
	private FinishBroadcastReceiver receiver = null;

	/**
	 * Set to 2 only when a recording is moved to favorites.
	 */
	private int m_datachanged = 0;
	private static int timeleft = 8;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;
		// A missing extras bundle or an unparseable duration throws inside this try, so the
		// activity stays open without any content view; an unknown calltype likewise sets none.
		Bundle bundle = getIntent().getExtras();
		try {
			int calltype = bundle.getInt("calltype");
			if (calltype == Consts.CALL_TYPE_CALL_RECORDED) {
				setCallRecorded(bundle);
			} else if (calltype == Consts.CALL_TYPE_MISSED_CALL) {
				setMissedCall(bundle);
			} else if (calltype == Consts.CALL_TYPE_RECORDING_DISABLED) {
				setRecordingDisabled(bundle);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}

		// Translucent status and navigation bars only exist from API 19.
		if(Build.VERSION.SDK_INT >= 19) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// receiver is non-null only after registerReceiver; nulling it keeps a repeated onPause
		// from unregistering twice.
		try {
			if (receiver != null) {
				LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
				receiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Splits seconds into h/m/s and drops the hour field when it is zero: 3725 gives 1 h,
	 * remainder 125, so "01:02:05"; 65 gives "01:05".
	 */
	private String getDurationString(int secondsInt) {
		int hours = secondsInt / 3600;
		int remainder = secondsInt % 3600;
		int minutes = remainder / 60;
		int seconds = remainder % 60;
		String displayStr = ((hours > 0) ? twoDigitString(hours) + ":" : "")
				+ twoDigitString(minutes) + ":"
				+ twoDigitString(seconds);
		return displayStr;
	}

	/**
	 * Pads single digits with a leading zero: 7 gives "07", 42 stays "42".
	 */
	private String twoDigitString(int number) {
		if (number == 0) {
			return "00";
		}
		if (number / 10 == 0) {
			return "0" + number;
		}
		return String.valueOf(number);
	}


    View.OnClickListener OpenAppAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The PIN dialog is shown instead of the main screen when the lock manager asks for
            // it; the activity finishes in both cases.
            if(PinLockManager.showPinDialog(getApplicationContext())){
                Intent dialogIntent = new Intent(getApplicationContext(), PinEntryDialog.class);
                startActivity(dialogIntent);
            }else {
                Intent callRecorderIntent = new Intent(getApplicationContext(), CallRecorder.class);
                startActivity(callRecorderIntent);
            }
            finish();
        }
    };

	View.OnClickListener DeleteAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Filename is set only in setCallRecorded, which is also the only place these file
			// buttons get their listeners.
			File fileorig = new File(m_Folder + "/" + Filename);
			FileUtil fileUtil = new FileUtil(getApplicationContext());
			fileUtil.deleteFile(fileorig);
			finish();
		}
	};

	View.OnClickListener PlayAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Asks StartActivity to open its instant player with the recording's details; m_phone
			// may hold the contact name here, because setCallRecorded replaces it when one is
			// found.
			Intent extraServiceIntent = new Intent(getApplicationContext(), StartActivity.class);
			RecFileData rfd = new RecFileData();
			rfd.Phone = m_phone;
			rfd = CallDataManager.getInstance().getAdditionalContactData(rfd);
			// This path uses a fresh storage-location lookup rather than the cached m_Folder.
			String fullPath = MainAppData.getInstance().getDefaultStorageLocation() + "/" + Filename;
			extraServiceIntent.putExtra("runinstantplayer", true);
			extraServiceIntent.putExtra("fullpath", fullPath);
			extraServiceIntent.putExtra("filename", Filename);
			extraServiceIntent.putExtra("phone", m_phone);
			extraServiceIntent.putExtra("user", rfd.name);
			extraServiceIntent.putExtra("userid", rfd.user_id);
			extraServiceIntent.putExtra("duration", duration);
			extraServiceIntent.putExtra("ct", type);
			extraServiceIntent.putExtra("size", size);
			extraServiceIntent.putExtra("format", format);
			startActivity(extraServiceIntent);
			finish();
		}
	};

	View.OnClickListener ShareAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			File fl = new File(m_Folder + "/" + Filename);

			ShareCompat.IntentBuilder ib = ShareCompat.IntentBuilder.from(m_activity);
			// The HTML body is the caller (number or name), the localized call date, then the
			// app's share signature.
			String contactName = m_phone + "<br>" + date + "<br><br>";
			String sig = getString(R.string.share_signature);
			ib.setHtmlText(contactName+sig);
			ib.setSubject(getString(R.string.share_email_subject));
			Intent intent = ib.getIntent();
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setType("audio/*");

			Uri uri = null;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uri = ContentUriProvider.getUriForFile(m_activity, Consts.FILE_PROVIDER_AUTHORITY, fl);
			}else{
				uri = Uri.parse("file://" + fl.getAbsolutePath());
			}

			intent.putExtra(Intent.EXTRA_STREAM, uri);

			try {
				// If no app accepts the plain share intent directly, a chooser is started in a new
				// task instead.
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {

				String title = m_activity.getString(R.string.btn_share);
				Intent chooser = Intent.createChooser(intent, title);
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(chooser);
			}


			finish();
		}
	};

	View.OnClickListener FavoritesAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			File fileorig = new File(m_Folder + "/" + Filename);
			File destfile = new File(m_destfolder + "/" + Filename);
			// The file is renamed on disk first; the call-data store and the Dropbox copy are then
			// told about the same source and destination paths.
			fileorig.renameTo(destfile);
			CallDataManager.getInstance().fileMoved(fileorig.getAbsolutePath(), destfile.getAbsolutePath(), false, null);
			FileUtil fu = new FileUtil(getApplicationContext());
			fu.moveDropboxFile(fileorig, destfile, 0, false);
			m_datachanged = 2;
			finish();
		}
	};

	View.OnClickListener NewNoteAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(m_activity, NewNoteActivity.class);
			File fl = new File(m_Folder + "/" + Filename);
			intent.putExtra("file", fl.getAbsolutePath());
			intent.putExtra("name", Filename);
			intent.putExtra("folder", m_Folder);

			// The note screen gets the full path, the bare file name and its folder.
			startActivityForResult(intent, CallRecorder.NEW_NOTE_DIALOG_CODE);
			finish();
		}
	};

	View.OnClickListener missedCallActions = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.call_back) {
				try {
					// ACTION_DIAL opens the dialer prefilled with the number instead of placing
					// the call; the activity only finishes once the start succeeds.
					Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", m_phone, null));
					startActivity(callIntent);
					finish();
				}catch (Exception e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}

			} else if (v.getId() == R.id.send_sms) {
				try {
					// The sms: URI opens a messaging app addressed to the number.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + m_phone));
					startActivity(i);
					finish();
				}catch (Exception e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}
		}
	};

	private void setMissedCall(Bundle bundle) {
		// Missed calls carry the number under "phone", while setRecordingDisabled reads
		// "phonenumber".
		m_phone = bundle.getString("phone");
		setContentView(R.layout.after_call_menu_missed_call);
		tv_name = (TextView) findViewById(R.id.after_user_name);
		tv_name.setText(m_phone);
		progressUsed = (FrameLayout) findViewById(R.id.progress_used);
		progressFree = (FrameLayout) findViewById(R.id.progress_free);
		tvFreeSpace = (TextView) findViewById(R.id.tv_free_space);

		ImageButton callback = (ImageButton) AfterCallActivity.this.findViewById(R.id.call_back);
		callback.setOnClickListener(missedCallActions);
		ImageButton sendsms = (ImageButton) AfterCallActivity.this.findViewById(R.id.send_sms);
		sendsms.setOnClickListener(missedCallActions);

		loadAsyncData();
	}

	private void setRecordingDisabled(Bundle bundle) {
		m_phone = bundle.getString("phonenumber");
		duration = bundle.getString("duration");
		type = bundle.getString("type");
		setContentView(R.layout.after_call_menu_rec_disabled);
		tv_name = (TextView) findViewById(R.id.after_user_name);
		tv_name.setText(m_phone);
		progressUsed = (FrameLayout) findViewById(R.id.progress_used);
		progressFree = (FrameLayout) findViewById(R.id.progress_free);
		tvFreeSpace = (TextView) findViewById(R.id.tv_free_space);
		iv_calltype = (ImageView)findViewById(R.id.play_call_type);

		// Any type other than "inc" shows the outgoing icon.
		if (type.contentEquals("inc"))
			iv_calltype.setImageResource(R.drawable.ic_incoming_call_big);
		else {
			iv_calltype.setImageResource(R.drawable.ic_outgoing_call_big);
		}

		// Duration arrives as a string of whole seconds; a non-numeric value throws
		// NumberFormatException, which reaches onCreate's catch.
		String duration_string = Util.getDurationStringFromSecond(Integer.parseInt(duration));
		tv_duration = (TextView) findViewById(R.id.play_call_duration);
		tv_duration.setText(duration_string);

		// The box mirrors the global recording setting and writes each change straight back to
		// MainAppData.
		CheckBox cb = (CheckBox)findViewById(R.id.recording_check);
		cb.setChecked(MainAppData.getInstance().isRecordingEnabled());

		cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				MainAppData.getInstance().setRecording(isChecked);
			}

		});
		loadAsyncData();
	}

	private void loadAsyncData() {
		// Contact lookup and directory scanning run off the main thread; the results are then
		// posted through a Handler on the main looper, because views may only be changed there.
		Thread t = new Thread() {

			public void run() {
				RecFileData rfd = new RecFileData();
				rfd.Phone = m_phone;
				final RecFileData finalRfd = CallDataManager.getInstance().getAdditionalContactData(rfd);
				Handler mainUIHandler = new Handler(getMainLooper());
				// This also sets strFreeMemory before the post, so the posted task reads a value
				// already written.
				final float percent = loadRecordingsFromDir();
				mainUIHandler.post(new Runnable() {
					@Override
					public void run() {

							// The number stays displayed when no contact name is found.
							if (finalRfd.name != null && finalRfd.name.length() > 0) {
								tv_name.setText(finalRfd.name);
							}
							tvFreeSpace.setText(strFreeMemory);
							setProgress(percent);
					}
					}
				);
			}
		};
		t.start();
	}

	/**
	 * Free bytes on the data partition; the product is taken in long, since for example 4096-byte
	 * blocks × 1,000,000 blocks is 4,096,000,000, which would overflow an int.
	 */
	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Returns the share of storage used by recordings, relative to recordings plus free space; any
	 * exception is logged and the value reached so far (0 if the failure comes before the ratio)
	 * is returned.
	 */
	private float loadRecordingsFromDir() {
		float percentUsed = 0;
		try {
			String recFolder = MainAppData.getInstance().getDefaultStorageLocation();
			MemoryManager mgr = new MemoryManager(recFolder, this, 0);
			File files[] = mgr.loadFiles();

			long totalSize = 0;
			if (files != null) {
				for (int i = 0; i < files.length; i++)
					totalSize += files[i].length();
			}

			long availableFreeMemory = getAvailableInternalMemorySize();

			strFreeMemory = Util.humanReadableByteCount(availableFreeMemory, true);

			int minutesLeft = (int) (availableFreeMemory / oneHourMusicSize);

			// Example: 50 MB of recordings and 950 MB free give 0.05, which the bump below raises
			// to 0.10; 100 MB and 900 MB give exactly 0.10 and stay unchanged.
			percentUsed = (float)totalSize / ((float)totalSize + (float)availableFreeMemory);
			// Small ratios get 0.05 added so the used part of the bar stays visible, including
			// when there are no recordings at all.
			if(percentUsed < 0.10f){
				percentUsed +=0.05f;
			}

		} catch (Exception ex) {
			Log.e(TAG, "loadRecordingsFromDir",ex);
		}

		return percentUsed;
	}

	/**
	 * Uses layout weights: for used = 0.3 the used frame gets weight 0.3 and the free frame 0.7.
	 */
	private void setProgress(float used){
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, used);
		progressUsed.setLayoutParams(params1);

		float free = 1.0f - used;
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, free);
		progressFree.setLayoutParams(params2);
	}

	private void setCallRecorded(Bundle bundle) {
		try {

			// Recorded calls also carry the number under "phone".
			m_phone = bundle.getString("phone");

			RecFileData rfd = new RecFileData();
			rfd.Phone = m_phone;
			CallDataManager.getInstance().getAdditionalContactData(rfd);
			// The name is read from rfd after the lookup and, when non-empty, later replaces
			// m_phone for display, playback and sharing.
			if (rfd.name != null && rfd.name.length() > 0) {
				name = rfd.name;
			}

			Filename = bundle.getString("filename");
			duration = bundle.getString("duration");
			type = bundle.getString("type");
			format = bundle.getString("format");
			size = bundle.getInt("size");
			timestamp = bundle.getString("date");
			// "date" holds epoch milliseconds as a string, formatted for the device locale.
			Date datereal = new Date(Long.parseLong(timestamp));
			date = datereal.toLocaleString();

			if(name != null && name.length() > 0) {
				m_phone = name;
			}
			setContentView(R.layout.after_call_menu);
			m_delete = (ImageButton)findViewById(R.id.btn_delete);
			m_play = (LinearLayout)findViewById(R.id.btn_play);
			m_favorites = (ImageButton)findViewById(R.id.btn_favorites);
			m_share = (ImageButton)findViewById(R.id.btn_share);
			m_newnote = (ImageButton)findViewById(R.id.btn_new_note);

			tv_name = (TextView) findViewById(R.id.after_user_name);
			tv_name.setText(m_phone);

			String duration_string = Util.getDurationStringFromSecond(Integer.parseInt(duration));
			tv_duration = (TextView) findViewById(R.id.play_call_duration);
			tv_duration.setText(duration_string);

			ll = (LinearLayout)findViewById(R.id.calldetails_aftetcall);
            ll.setOnClickListener(OpenAppAction);

			iv_calltype = (ImageView)findViewById(R.id.play_call_type);
			if (type.contentEquals("inc")) {
				iv_calltype.setImageResource(R.drawable.ic_incoming_call_big);
			} else {
				iv_calltype.setImageResource(R.drawable.ic_outgoing_call_big);
			}

			m_delete.setOnClickListener(DeleteAction);
			m_play.setOnClickListener(PlayAction);
			m_favorites.setOnClickListener(FavoritesAction);
			m_share.setOnClickListener(ShareAction);
			m_newnote.setOnClickListener(NewNoteAction);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void setSelector(Button button) {
		try {
			// StateListDrawable uses the first state that matches, so the empty catch-all state
			// must be added after the pressed state.
			StateListDrawable selectorDawable = new StateListDrawable();
			selectorDawable.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.b));
			GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.b1_selected);
			// The default background takes its color from FirebaseHelper before it is added to the
			// selector.
			int defaultColor = FirebaseHelper.getCtaButtonColor();
			drawable.setColor(defaultColor);
			selectorDawable.addState(new int[]{}, drawable);
			// View.setBackground exists only from API 16.
			if (Build.VERSION.SDK_INT >= 16) {
				button.setBackground(selectorDawable);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Listens for the local AFTER_CALL_AD_LOADED broadcast and passes it to a NotificationHandler
	 * bound to this activity; onPause removes the registration.
	 */
	private void registerReceiver() {
		mHandler = new NotificationHandler(this);
		receiver = new FinishBroadcastReceiver(mHandler);
		lbm = LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(receiver, new IntentFilter(Consts.AFTER_CALL_AD_LOADED));

	}

    /**
     * IPendingTask progress callback, implemented with an empty body.
     */
    @Override
    public void onPendingTaskStatus(int left, int total, int status) {

    }
}
