/*
 * Plays one call recording inside a sliding-up panel, with a seek bar, play/pause, 5-second skip
 * buttons and an optional spectrum visualizer. newInstance packs the recording's metadata into
 * arguments, and onCreateView reads them, binds the views and, on a fresh creation, calls
 * startMediaPlayer, which builds an AudioPlayerControl from the path and this fragment. Once
 * onPrepared runs, it sets the volume, restores any stored position, links the Visualizer, starts
 * playback and schedules two 16 ms loops. One loop reads the player position into currentPosition,
 * and the other pushes that value to the seek bar and time label. The host feeds slide offsets
 * into panelOffsetChanged, which switches between compact and expanded layouts, while completion
 * and destroy stop the loops and may show an interstitial or a rating dialog.
 */
package com.zenrelix.callbox;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.yalantis.waves.util.Horizon;

/**
 * Of the MediaPlayer callbacks, only onPrepared and onCompletion do work; errors are reported as
 * handled and info events as not handled.
 */
public class SlidingPlayerFragment extends Fragment
		implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnInfoListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener
{
	private static final String TAG = "CallRecorder";
	/**
	 * Scale for setmpvolume's logarithmic curve; volume percentages are expected in the range 0 to
	 * MAX_VOLUME.
	 */
	private static final int MAX_VOLUME = 100;
	private static final int RECORDER_SAMPLE_RATE = 44100;
	private static final int RECORDER_CHANNELS = 1;
	private static final int RECORDER_ENCODING_BIT = 16;

	private String fullPath;
	private String username;
	private int duration;
	private String timestamp;
	private String userid;

	/**
	 * Created by link on the current player's audio session; disabled and dropped whenever the
	 * player is rebuilt.
	 */
	Visualizer mVisualizer;
	long packageCnt = 0;
	/**
	 * Whole seconds of the last sampled position, written by positionRunnable; previousSec is the
	 * second last shown, so the time label is rewritten only when the second changes.
	 */
	int currentSec = 0;
	int previousSec = 0;
	/**
	 * Recording length in milliseconds (duration * 1000), used as the seek bar maximum and as the
	 * cap for the forward skip.
	 */
	int fileLength;

	private String type;
	private String phone;

	private int size;

	View view;
	private int state;
	private String fileName;
	private String folder;
	ImageButton ibPlay, ibPlayBig, ibFor, ibRev;
	LinearLayout llPlayControls, llHeader;
	LinearLayout llVisualizer;
    ImageView expandButton;

	TextView callDuration;
	TextView callSize;
	ImageView callStatus;
	ImageView callType;

	// Audio player instance
	private SeekBar recordProgress = null;
	private AudioPlayerControl audioPlayerControl = null;
	/**
	 * Position saved before the player is rebuilt by toogleSpeaker; onPrepared seeks to it only
	 * when it is above zero.
	 */
	int previousposition = 0;
    // Track the prepared state the MediaPlayer
    boolean prepared = false;

	private Horizon mHorizon;
	/**
	 * The first FFT capture builds mHorizon instead of drawing; later captures draw into it.
	 */
	boolean horizonInitiated = false;

	private GLSurfaceView glSurfaceView;

	TextView tvCurrentTime;
	/**
	 * Written by positionRunnable and read by progressRunnable, so the seek bar always shows the
	 * latest sampled position.
	 */
	int currentPosition = 0;

	/**
	 * Fade rate of the visualizer while the panel opens: at offset 0.1 the alpha is 1 - 0.1 * 6 =
	 * 0.4.
	 */
	private static final float panelOutMultiplier = 6;
    /**
     * Set true in onCreateView and false in onDestroy, so it marks that the fragment is alive
     * rather than that audio is playing.
     */
    public static boolean isPlaying = false;
	private boolean currentStateExpanded;
	private float previousOffset = 0;
	/**
	 * Panel offsets that switch layouts: above 0.15 while opening expands, below 0.15 while
	 * closing collapses.
	 */
	private float expandThreshold = 0.15f;
	private float collapseThreshold = 0.15f;

	LinearLayout playerLabelsSmall;
	FrameLayout playerLabelsFake;
	public FrameLayout fabMenuSlideBackground;

	/**
	 * Flips the stored output setting and rebuilds the player so that onPrepared picks the
	 * matching volume and resumes from the saved position.
	 */
	public void toogleSpeaker() {
		if (MainAppData.getInstance().isSpeakerPhone()) {
			MainAppData.getInstance().setSpeakerPhone(false);
		} else {
			MainAppData.getInstance().setSpeakerPhone(true);
		}

		// Restart playback from the current position with the new output
		if (audioPlayerControl != null) {
			// Read before startMediaPlayer destroys the old control; a position of 0 restarts from
			// the beginning, because onPrepared skips the seek.
			previousposition = audioPlayerControl.getCurrentPosition();
		}
		startMediaPlayer();
	}


	// For player handlers
	private Handler progressHandler = new Handler();
	private Handler positionHandler = new Handler();

	/**
	 * Pushes currentPosition to the UI roughly every 16 ms, about once per frame.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {

			// Returning without reposting ends the loop once the control has been released.
			if (audioPlayerControl == null) {
				return;
			}

			updateSeekBar(currentPosition);
			progressHandler.postDelayed(this, 16);

		}
	};
	/**
	 * Samples the player's position and derives whole seconds, e.g. 65400 ms gives currentSec 65.
	 */
	private Runnable positionRunnable = new Runnable() {

		@Override
		public void run() {
			currentPosition = audioPlayerControl.getCurrentPosition();
			positionHandler.postDelayed(this, 16);
			currentSec = currentPosition / 1000;
		}
	};

	/**
	 * The duration string is parsed as seconds; a null or non-numeric value leaves 0, which gives
	 * the seek bar a maximum of 0.
	 */
	public static SlidingPlayerFragment newInstance(int state, String fullPath,
				String username, String durationStr,
				int size, String timestamp,
				String userid, String type,
				String phone, String folder, String filename) {
		SlidingPlayerFragment f = new SlidingPlayerFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("state", state);
		args.putInt("size", size);
		int srcInt = 0;
		try {
			srcInt = Integer.parseInt(durationStr);
		} catch (Exception e) {
			/// ignore
		}

		args.putInt("duration", srcInt);
		args.putString("type", type);
		args.putString("fullpath", fullPath);
		args.putString("username", username);
		args.putString("timestamp", timestamp);
		args.putString("userid", userid);
		args.putString("phone", phone);
		args.putString("folder", folder);
		args.putString("filename", filename);

		f.setArguments(args);

		return f;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Log.e(TAG, "CallPlayer onCreateView");

		// Arguments are always set by newInstance, and these keys must match the ones written
		// there.
		state = getArguments().getInt("state");
		fullPath = getArguments().getString("fullpath");
		username = getArguments().getString("username");
		duration = Integer.valueOf(getArguments().getInt("duration"));
		timestamp = getArguments().getString("timestamp");
		userid = getArguments().getString("userid");
		phone = getArguments().getString("phone");
		size = getArguments().getInt("size");
		type = getArguments().getString("type");
		folder = getArguments().getString("folder");
		fileName = getArguments().getString("filename");

		// A new view resets the rating flag and marks the player as open.
		showCalled = false;
        isPlaying = true;


		view = inflater.inflate(R.layout.sliding_player, null);
		final TextView tvUser = (TextView) view.findViewById(R.id.user_name);
		final TextView tvUserBig = (TextView) view.findViewById(R.id.user_name_player_big);
		final TextView tvTotal = (TextView) view.findViewById(R.id.tv_total_time);
		TextView tvDateBig = (TextView) view.findViewById(R.id.date_player_big);
		try {
			// The timestamp is read as epoch milliseconds; if parsing fails, the big date label
			// keeps its layout text.
			long timestampMs = Long.parseLong(timestamp);
			tvDateBig.setText(DateUtils.formatDateTime(getContext(), timestampMs,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
							| DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME));
		} catch (Exception e) {
			e.printStackTrace();
		}

		tvCurrentTime = (TextView) view.findViewById(R.id.tv_current_time);
		ibPlay = (ImageButton) view.findViewById(R.id.av_play);
		// Both play buttons and the skip buttons share one listener that branches on the view id.
		ibPlay.setOnClickListener(mPlayButtonsClicked);

		fabMenuSlideBackground = (FrameLayout) view.findViewById(R.id.fab_menu_slide_background);
		// Tapping the dimmed background hides it and collapses the host's floating menu.
		fabMenuSlideBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fabMenuSlideBackground.setVisibility(View.GONE);
				CallRecorder.getInstance().fabMenu.collapse();
			}
		});

        // Expand button
        expandButton = (ImageView)view.findViewById(R.id.expand_button);
        expandButton.setOnClickListener(collapseButtonClicked);

		ibPlayBig = (ImageButton) view.findViewById(R.id.av_play_big);
		ibPlayBig.setOnClickListener(mPlayButtonsClicked);

		ibRev = (ImageButton) view.findViewById(R.id.av_rew);
		ibRev.setOnClickListener(mPlayButtonsClicked);

		playerLabelsSmall = (LinearLayout) view.findViewById(R.id.player_labels_small);
		playerLabelsFake = (FrameLayout) view.findViewById(R.id.player_labels_fake);

		ImageView ivSync = (ImageView) view.findViewById(R.id.ic_player_syncstatus);
		// State 0 shows the empty cloud icon; any other state shows the full one.
		if (state == 0) {
			ivSync.setImageResource(R.drawable.ic_cloud_empty_small);
		} else {
			ivSync.setImageResource(R.drawable.ic_cloud_full_small);
		}

		ibFor = (ImageButton) view.findViewById(R.id.av_forward);
		ibFor.setOnClickListener(mPlayButtonsClicked);

		ImageButton btCollapse = (ImageButton) view.findViewById(R.id.collapse_button);
		btCollapse.setOnClickListener(collapseButtonClicked);

		ImageButton btClose = (ImageButton) view.findViewById(R.id.close_button);
		btClose.setOnClickListener(collapseButtonClicked);

		llPlayControls = (LinearLayout) view.findViewById(R.id.play_controls);
		llHeader = (LinearLayout) view.findViewById(R.id.av_header);
		llVisualizer = (LinearLayout) view.findViewById(R.id.av_visualizer);

		callType = (ImageView) view.findViewById(R.id.ic_player_call_type);
		// Only the exact type "inc" counts as incoming; null or any other value shows the outgoing
		// icon.
		if (type != null && type.contentEquals("inc")) {
			callType.setImageResource(R.drawable.ic_incoming_call_big);
		} else {
			callType.setImageResource(R.drawable.ic_outgoing_call_big);
		}

		callDuration = (TextView) view.findViewById(R.id.tv_length_player);
		callStatus = (ImageView) view.findViewById(R.id.ic_player_syncstatus);
		callSize = (TextView) view.findViewById(R.id.ic_player_call_size);
		String sizeStr = Util.humanReadableByteCount(size, true);
		callSize.setText(sizeStr);

		// The contact name is preferred, and the phone number is used when the name is null or
		// empty.
		if (username != null && username.length() > 0) {
			tvUser.setText(username);
			tvUserBig.setText(username);
		} else {
			tvUser.setText(phone);
			tvUserBig.setText(phone);
		}

		// The user id is passed to the image loader as the avatar image URI.
		if (userid != null && userid.length() > 0) {
			ImageView photo = (ImageView) view.findViewById(R.id.avatar_image);

			DisplayImageOptions options = CallRecorder.getimageoptions();
			ImageLoader.getInstance().displayImage(userid, photo, options);
		}

		TextView firstTV = (TextView) view.findViewById(R.id.first_letter);
		TextView lastTV = (TextView) view.findViewById(R.id.second_letter);

		// Initials come from the first two whitespace-separated words, e.g. "Anna Maria Lopez"
		// gives "A" and "M"; a leading space makes the first piece empty, so " Anna" gives "" and
		// "A".
		if (username == null || username.length() == 0) {
			firstTV.setText("?");
			lastTV.setText("");
		} else {
			firstTV.setText("");
			lastTV.setText("");

			String data[] = username.split("\\s+");
			if (data != null && data.length > 0) {
				if (data[0] != null && data[0].length() > 0) {
					String firstName = data[0];
					firstTV.setText(firstName.substring(0,1));
				}
				if (data.length > 1 && data[1] != null && data[1].length() > 0) {
					String lastName = data[1];
					lastTV.setText(lastName.substring(0,1));
				}
			}
		}

		glSurfaceView = (GLSurfaceView) view.findViewById(R.id.gl_surface);

		recordProgress = (SeekBar) view.findViewById(R.id.seekBarPlay);

		try {
			String totalString = Util.getDurationStringFromSecond(duration);

			// Converting seconds to milliseconds keeps the seek bar in the same unit as player
			// positions, e.g. 90 s gives a maximum of 90000.
			fileLength = duration * 1000;
			recordProgress.setMax(fileLength);

			tvTotal.setText(totalString);
			callDuration.setText(totalString);

			tvCurrentTime.setText("0:00");
		} catch (Exception e) {
			e.printStackTrace();
		}

		recordProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user seek the player; the programmatic setProgress calls made
				// every 16 ms by updateSeekBar arrive with fromUser false.
				if (fromUser) {
					try {
						recordProgress.setProgress(progress);

						if (audioPlayerControl != null) {
							audioPlayerControl.seekTo(progress);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});


		// Start and prep the media player
		if (savedInstanceState == null) {
			startMediaPlayer();
		}

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Playback is paused and the icons are refreshed; nothing here resumes it later.
		if (audioPlayerControl != null) {
			audioPlayerControl.pause();
			updateControls();
		}
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "CallPlayer onDestroy");

		// An interstitial is preferred when allowed; otherwise the rating dialog is forced unless
		// showCalled is set.
		if (InterstitialController.isInterstitialAllowedtoShow(getActivity().getApplicationContext())) {
			// Show interstitial when ad will be available
			InterstitialController.showInterstitial(getActivity());
		} else if (!showCalled) {
			// Try to show rating immediately
			AppRater.getInstance().forceShowDialog(getActivity());
		}


		// Teardown order: the visualizer is stopped, then the control is released and nulled, and
		// finally both loops are removed so they cannot fire again.
		if (mVisualizer != null) {
			mVisualizer.setEnabled(false);
		}

		if (audioPlayerControl != null) {
			audioPlayerControl.destroy();
			audioPlayerControl = null;
		}

		progressHandler.removeCallbacks(progressRunnable);
		positionHandler.removeCallbacks(positionRunnable);

        isPlaying = false;

		super.onDestroy();
	}

	/**
	 * Used to update the information in the seek bar.
	 *
	 * @param position the current position of the audio track being played.
	 */
	public void updateSeekBar(int position) {
		// The seek bar moves on every tick, but the label is rewritten only at position 0 or when
		// currentSec changes; positions 1000 to 1999 ms write "1 s" once.
		recordProgress.setProgress(position);
		if (position == 0) {
			tvCurrentTime.setText(Util.getDurationString(position));
			previousSec = 0;
		} else if (currentSec != previousSec) {
			tvCurrentTime.setText(Util.getDurationString(position));
			previousSec = currentSec;
		}
	}


	/**
		 * Create a Visualizer linked to the MediaPlayer.
		 *
		 * @param player An instance of MediaPlayer
		 */
	public void link(MediaPlayer player) {
		// The visualizer attaches to the player's audio session using the largest supported
		// capture size; any failure while creating it returns before a listener is attached.
		if (player == null) {
			throw new NullPointerException("Cannot link to null MediaPlayer");
		}

		// Create the Visualizer object and attach it to our media player.
		int sessionId = player.getAudioSessionId();
		try {
			mVisualizer = new Visualizer(sessionId);
			mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}


		Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
			@Override
			public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
				// not used
				Log.i(TAG, "update view, bytes:" + bytes.length);
			}

			// The first callback only creates the Horizon renderer on the GL surface and makes the
			// surface visible; Visualizer reports the sampling rate in milliHertz, so 44100000
			// becomes 44100.
			@Override
			public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

				try {
					if (horizonInitiated == false) {
						horizonInitiated = true;
						glSurfaceView.setVisibility(View.VISIBLE);
						mHorizon = new Horizon(glSurfaceView, getResources().getColor(R.color.player_background), samplingRate / 1000, 1, 16);
						mHorizon.setMaxVolumeDb(120);
					} else {
						mHorizon.updateView(bytes);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		if (mVisualizer != null) {
			// Captures are taken at half the maximum rate, with both waveform and FFT data
			// requested; only the FFT data is drawn.
			mVisualizer.setDataCaptureListener(captureListener, Visualizer.getMaxCaptureRate() / 2, true, true);
			mVisualizer.setEnabled(true);
		}
	}

	/**
	 * Start and prepare media player for playing.
	 */
	public void startMediaPlayer() {
		try {

			if (audioPlayerControl != null && audioPlayerControl.player != null) {
				audioPlayerControl.player
						.setVolume(80f, 80f);
			}


			// Clean up previous player instance
			if (audioPlayerControl != null) {
				Log.i(TAG, "CallPlayer onCreate called with aplayer already allocated, destroying old one.");
				audioPlayerControl.destroy();
				audioPlayerControl = null;
			}

			if (mVisualizer != null) {
				mVisualizer.setEnabled(false);
				mVisualizer = null;
			}

			Log.i(TAG, "CallPlayer onCreate with data: " + fullPath);
			// If construction throws, a toast is shown and audioPlayerControl stays null, so
			// progressRunnable stops at its null check.
			audioPlayerControl = new AudioPlayerControl(fullPath, this);
		} catch (Exception e) {
			Log.e(TAG, "CallPlayer onCreate failed while creating AudioPlayerControl", e);
			Toast.makeText(getActivity(), "CallPlayer received error attempting to create AudioPlayerControl: " + e, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Rewinds to zero and pauses, so the next tap on play restarts from the beginning; the icons
	 * refresh first because the player has already stopped.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			updateControls();

			progressHandler.removeCallbacks(progressRunnable);
			positionHandler.removeCallbacks(positionRunnable);
			currentPosition = 0;
			updateSeekBar(0);
			audioPlayerControl.seekTo(0);
			audioPlayerControl.pause();
			Log.w(TAG, "CallPlayer finished playing");

			if (mVisualizer != null) {
				mVisualizer.setEnabled(false);
			}

			if (InterstitialController.isInterstitialAllowedtoShow(getActivity())) {
				InterstitialController.showInterstitial(getActivity());
			} else if (!showCalled) {
				AppRater.getInstance().forceShowDialog(getActivity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not follow it with
	 * onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	/**
	 * Volume, the seek to the saved position and the visualizer link are all set up before start,
	 * so playback begins with the right output and position.
	 */
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		Log.i(TAG, "CallPlayer onPrepared about to construct MediaController object");
		// The volume percentage is taken from the speaker or earpiece setting, whichever output is
		// active.
		int volumePercent = MainAppData.getInstance().isSpeakerPhone()
				? MainAppData.getInstance().getPlaybackVolumeSpeaker()
				: MainAppData.getInstance().getPlaybackVolumeEar();
		setmpvolume(volumePercent);

		if (previousposition > 0) {
			// seek to last stored position
			audioPlayerControl.seekTo(previousposition);
		}

		// Link the MediaPlayer to the Visualizer
		if (MainAppData.getInstance().getUseVisualizer()) {
            link(audioPlayerControl.player);
        }

		mp.start();

		updateControls();

		progressHandler.post(progressRunnable);
		positionHandler.post(positionRunnable);

        // Mark as prepared
        prepared = true;
	}


	/**
	 * Maps a percentage to a logarithmic gain applied equally to both channels: 0 gives 0, 90
	 * gives 1 - ln10/ln100 = 0.5, and 99 gives 1.
	 */
	private void setmpvolume(int progress) {
		final int MAX_NUM = MAX_VOLUME;
		final float valueD = (float) (1 - (Math.log(MAX_NUM - progress) / Math.log(MAX_NUM)));
		final float valueF = (float) (1 - (Math.log(MAX_NUM - progress) / Math.log(MAX_NUM)));

		if (audioPlayerControl.player != null) {
			audioPlayerControl.player.setVolume(valueF, valueD);
		}
	}


	/**
	 * Updates the state of the controls.
	 */
	public void updateControls() {
		// The small and big play buttons always show the same icon, chosen from the player's
		// current state.
		if (audioPlayerControl.isPlaying()) {
			ibPlay.setBackgroundResource(R.drawable.pause_selector);
			ibPlayBig.setBackgroundResource(R.drawable.pause_selector);
		} else {
			ibPlay.setBackgroundResource(R.drawable.play_selector);
			ibPlayBig.setBackgroundResource(R.drawable.play_selector);
		}
	}


	/**
	 * Compares the new offset with the previous one to tell opening from closing; the switch to
	 * expanded or collapsed runs once per crossing, guarded by currentStateExpanded.
	 */
	public void panelOffsetChanged(final float percent) {
		if (llVisualizer == null) {
			return;
		}

		if (percent > previousOffset) {
			if (percent > expandThreshold && !currentStateExpanded) {
				currentStateExpanded = true;
				panelStateChanged(true);
			} else if (percent < expandThreshold && !currentStateExpanded) {
				// Below the threshold while opening, the compact visualizer fades, e.g. offset
				// 0.05 gives alpha 0.7.
				float fade = percent * panelOutMultiplier;
				float invert = 1 - fade;
				llVisualizer.setAlpha(invert);
			}
		} else if (percent < previousOffset) {
			if (percent < collapseThreshold && currentStateExpanded) {
				currentStateExpanded = false;
				panelStateChanged(false);
			}
			// Once collapsed, any further closing movement restores full opacity.
			if (percent < collapseThreshold && !currentStateExpanded) {
				llVisualizer.setAlpha(1f);
			}
		}

		// Stored so the next call can tell the slide direction; equal offsets change nothing else.
		previousOffset = percent;
	}

	/**
	 * Feeds offsets from min to max into panelOffsetChanged over 800 ms; the overshoot
	 * interpolator briefly passes max before settling.
	 */
	public void animate(final float min, final float max) {
		ValueAnimator anim = ValueAnimator.ofPropertyValuesHolder(
				PropertyValuesHolder.ofFloat("pointerCenterX", min, max));

		anim.setDuration(800);
		anim.setInterpolator(new OvershootInterpolator());

		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue("pointerCenterX");
				panelOffsetChanged(f);
			}
		});
		anim.start();
	}

	/**
	 * Expanded shows the full controls and header and hides the small play and expand buttons,
	 * while collapsed reverses this; the visualizer is resized and made clickable only when
	 * expanded.
	 */
	public void panelStateChanged(boolean expanded) {
		if (expanded) {
			llPlayControls.setVisibility(View.VISIBLE);
			ibPlay.setVisibility(View.GONE);
			llHeader.setVisibility(View.VISIBLE);

            expandButton.setVisibility(View.GONE);

			playerLabelsSmall.setVisibility(View.GONE);
			playerLabelsFake.setVisibility(View.VISIBLE);

			ViewGroup.LayoutParams params = llVisualizer.getLayoutParams();
			// Sizes are in dp and are converted to pixels for the current screen.
			params.height = (int) Util.dipToPixels(CallRecorder.visualizer_size_big, getContext());
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			llVisualizer.setLayoutParams(params);
			llVisualizer.setAlpha(1f);
			llVisualizer.setClickable(true);
		} else {
			// The collapsed branch runs only after the views have been bound.
			if (llPlayControls != null) {
				llPlayControls.setVisibility(View.GONE);

                expandButton.setVisibility(View.VISIBLE);
				ibPlay.setVisibility(View.VISIBLE);

				llHeader.setVisibility(View.GONE);

				playerLabelsSmall.setVisibility(View.VISIBLE);
				playerLabelsFake.setVisibility(View.GONE);

				ViewGroup.LayoutParams params = llVisualizer.getLayoutParams();
				params.height = (int) Util.dipToPixels(CallRecorder.visualizer_size_small, getContext());
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				llVisualizer.setLayoutParams(params);
				llVisualizer.setAlpha(1f);
				llVisualizer.setClickable(false);
			}
		}
	}


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////  LISTENERS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    View.OnClickListener collapseButtonClicked = new View.OnClickListener() {
        // The collapse and expand buttons drive the panel state; the close button is checked
        // separately and closes the whole player.
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.collapse_button) {
                CallRecorder.mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else if (id == R.id.expand_button) {
                CallRecorder.mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
            if (id == R.id.close_button) {
                CallRecorder.getInstance().closePlayer();
            }
        }
    };

	private boolean showCalled = false;

	View.OnClickListener mPlayButtonsClicked = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();

			try {
				if (id == R.id.av_rew) {
					int currentPosition = audioPlayerControl.getCurrentPosition();
					// The skip steps back 5000 ms; the SeekBar clamps a negative progress to 0,
					// and the player seek is clamped explicitly, e.g. 3000 ms goes to 0.
					int rewindPosition = currentPosition - 5000;
					recordProgress.setProgress(rewindPosition);
					if (rewindPosition < 0) {
						rewindPosition = 0;
					}
					audioPlayerControl.seekTo(rewindPosition);
					tvCurrentTime.setText(Util.getDurationString(rewindPosition));
				} else if (id == R.id.av_play || id == R.id.av_play_big) {
					// Pausing also stops visualizer capture; resuming re-enables it and posts both
					// update loops again.
					if (audioPlayerControl.isPlaying()) {
						audioPlayerControl.pause();
						if (mVisualizer != null) {
							mVisualizer.setEnabled(false);
						}

						ibPlay.setBackgroundResource(R.drawable.play_selector);
						ibPlayBig.setBackgroundResource(R.drawable.play_selector);
					} else {
						audioPlayerControl.start();
						if (mVisualizer != null) {
							mVisualizer.setEnabled(true);
						}
						progressHandler.post(progressRunnable);
						positionHandler.post(positionRunnable);
						ibPlay.setBackgroundResource(R.drawable.pause_selector);
						ibPlayBig.setBackgroundResource(R.drawable.pause_selector);
					}

				} else if (id == R.id.av_forward) {
					int currentPosition = audioPlayerControl.getCurrentPosition();
					// The skip steps forward 5000 ms, capped at the recording length, e.g. 88000
					// ms of 90000 goes to 90000.
					int forwardPosition = currentPosition + 5000;
					if (forwardPosition > fileLength) {
						forwardPosition = fileLength;
					}
					recordProgress.setProgress(forwardPosition);
					audioPlayerControl.seekTo(forwardPosition);
					tvCurrentTime.setText(Util.getDurationString(forwardPosition));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
