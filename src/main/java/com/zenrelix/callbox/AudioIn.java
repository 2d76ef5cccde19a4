/*
 * Runs as its own thread that captures audio through MyAudioRecord and streams the samples to an
 * MP3 or WAV writer. Callers build it with a Context, call loadSettings with the output path (and
 * loadLame when MP3 is chosen), then start it. run() creates the recorder, falling back over
 * sample rates, encodings and channel layouts and saving whatever works, then picks a writer and
 * loops on reads, applying optional gain and a periodic beep. close() sets the stopped flag from
 * another thread and waits for run's finally block to release everything, which sets done.
 * Settings are shared through default SharedPreferences and the MainAppData singleton.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zenrelix.lib.util.SharedPreferencesCompat;
import com.uraroji.garage.android.lame.Lame;

public class AudioIn extends Thread {
	/**
	 * Sized by createBuffer after a recorder is created; each read in run fills at most
	 * minBufferSize of its elements.
	 */
	short[] readbuffer;
	int readbufferSize;
	private static final String TAG = "CallRecorder";
	IAudioWriter audioWriter;
	/**
	 * Set by createRecorder from the last getMinBufferSize call and reused in run as the read
	 * length, while the recorder itself gets twice this size.
	 */
	int minBufferSize;
	private int audioSource;
	/**
	 * stopped is set by close and polled by the run loop; done is set at the end of
	 * releaseResources and polled by close, and it turns any later release into a no-op.
	 */
	private boolean stopped = false;
	private boolean done = false;
	private String m_filePath;
	private Context m_context;
	private int mSampleRate = 8000;
	private int mChannels;
	private int mEncoding;
	private int mAudioFormat = 0; // 0 is MP3, 1 is WAV
	private static int MIN_SIZE_MULTIPLIER = 2;
	private boolean useAudioGain;
	private float gainLevel;
	/**
	 * Static, so one recorder reference is shared by every instance of this class.
	 */
	private static MyAudioRecord recorder;
	private int bitRate = 0;

	/**
	 * Time in milliseconds of the last beep, compared against sp_beep_sec (15000 ms) after each
	 * successful read.
	 */
	private long sp_beep_counter = 0;
	private int sp_beep_sec = 15000;
	private MediaPlayer mediaPlayer = null;

	
	AudioIn() {
	}
	
	AudioIn(Context c)
	{
		m_context = c;
	}
	
	/**
	 * Loads the Lame native library only for format 0 (MP3); returns false only when that load
	 * fails to link, and true for every other format.
	 */
	public boolean loadLame(int audioFormat)
	{
		if(audioFormat == 0)
		{
			try {
				Lame.loadLibrary();
			} catch (UnsatisfiedLinkError e1) {
				e1.printStackTrace();
				Crashlytics.log("UnsatisfiedLinkError");
				Crashlytics.logException(e1);
				return false;
			}
		}
		
		return true;
	}
	
	private void saveAudioSource()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_CALL);
		SharedPreferencesCompat.apply(editor);
	}
	
	private void saveAudioSourceNew()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_COMMUNICATION);						
		SharedPreferencesCompat.apply(editor);
	}
	
	public void loadSettings(String filePath)
	{
		m_filePath = filePath;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
		// A stored PREF_AUDIO_SOURCE always wins; the branches below only choose the default used
		// when none is stored.
		if(MyAudioRecord.useNativeAudioRecord() > 0)
		{
			// native class
			audioSource = prefs.getInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_CALL);
		}
		else
		{
			if(android.os.Build.VERSION.SDK_INT == 28)
			{
				audioSource = prefs.getInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_COMMUNICATION);
			}
			else if(android.os.Build.VERSION.SDK_INT < 23
					&& !(android.os.Build.VERSION.SDK_INT == 22 && android.os.Build.BOARD.contains("msm89"))) 
			{
				audioSource = prefs.getInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_CALL);
			} else {
				audioSource = prefs.getInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_COMMUNICATION);
			}
		}
		
		
		
		int qualityLevel = MainAppData.getInstance().getQualityLevel();
		mAudioFormat = MainAppData.getInstance().getAudioFormat();
		useAudioGain = MainAppData.getInstance().getUseAudioGain();
		// Gain multiplier is the stored level divided by 10 plus 1, so level 0 gives 1.0 and level
		// 5 gives 1.5.
		gainLevel = (float)MainAppData.getInstance().getGainLevel();
		gainLevel = gainLevel/10;
		gainLevel = gainLevel + 1;
		
		// Only level 0 sets bitRate; other levels keep its current value (0 on a new instance),
		// and an unknown level keeps the previous sample rate.
		if(qualityLevel == 0) 
		{
			mSampleRate = 8000;
			bitRate = 16;
		} else if(qualityLevel == 1) 
		{
			mSampleRate = 11025;
		}else if(qualityLevel == 2)
		{
			mSampleRate = 22050;
		}
		else if(qualityLevel == 3)
		{
			mSampleRate = 44100;
		}
		
		mChannels = MainAppData.getInstance().getAudioChannels();
		mEncoding = MainAppData.getInstance().getAudioEncoding();
	
		
		Log.i(TAG, "Setting Sampling rate to" + mSampleRate);
	}
	
	private void prepareMp3Writer(int bufferSize)
	{
		try {
			Log.d(TAG,"MP3, Using MP3 Encoder");
			audioWriter = new ThreadedMp3Writer();			
			
			// The MP3 writer is always given one channel, whatever mChannels holds, and bitRate
			// goes in the bits field.
			audioWriter.setAudioData((short)1, (short)1, mSampleRate, (short)bitRate, 1000000, bufferSize, m_filePath);
		} catch (UnsatisfiedLinkError e1) {
			// fall back on Wav Writer
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("PREF_AUDIO_FORMAT", 1);
			mAudioFormat = 1;
			editor.commit();
			
			prepareWavWriter(bufferSize);
		}
	}
	
	private void prepareWavWriter(int bufferSize)
	{		
		Log.d(TAG,"WAV, Using WAV Audio format");
		audioWriter = new WaveWriter();		
		
		// Mono maps to 1 channel and anything else to 2; 16-bit PCM maps to 16 bits and anything
		// else to 8. The header is written before any sample data.
		int ch = 0;
		int bitsPerSample = 8;
		
		if(mChannels == AudioFormat.CHANNEL_IN_MONO)
		{
			ch = 1;
		}
		else
		{
			ch = 2;
		}
		
		if(mEncoding == AudioFormat.ENCODING_PCM_16BIT)
		{
			bitsPerSample = 16;
		}
		
		audioWriter.setAudioData((short)1, (short)ch, mSampleRate, (short)bitsPerSample, 1000000, bufferSize, m_filePath);
		audioWriter.writeHeader();
	}
	
	private void createBuffer()
	{
		int ch = 0;
		int bitsPerSample = 1;
		
		if(mChannels == AudioFormat.CHANNEL_IN_MONO)
		{
			ch = 1;
		}
		else
		{
			ch = 2;
		}
		
		if(mEncoding == AudioFormat.ENCODING_PCM_16BIT)
		{
			bitsPerSample = 2;
		}
		
		// Element count of the short buffer: rate times bytes per sample times channels times 5,
		// e.g. 8000 Hz, 16-bit, mono gives 8000*2*1*5 = 80000.
		readbufferSize = mSampleRate * bitsPerSample * ch * 5;
		readbuffer = new short[readbufferSize];
	}
	
	/**
	 * Records the combination that createRecorder found working: maps the rate to a quality level,
	 * forces WAV for 11025 Hz, 8-bit or stereo, and stores everything in MainAppData. Only 8000 Hz
	 * gives bitRate 16; an unlisted rate leaves mSampleRate unchanged with quality 0.
	 */
	private void saveSettings(int samplingRate, int channels, int encoding)
	{
		
		int qualityLevel = 0;
		bitRate = 0;
		mAudioFormat = 0; // 0 is MP3, 1 is WAV
		
		if(samplingRate == 8000) 
		{
			mSampleRate = 8000;
			qualityLevel = 0;
			bitRate = 16;
		} else if(samplingRate == 11025) 
		{
			mSampleRate = 11025;
			qualityLevel = 1;
			mAudioFormat = 1;
			Log.d(TAG,"11025, Forced to use 11025");
			Crashlytics.log("11025, Forced to use 11025");
			Crashlytics
					.logException(new RuntimeException(
							"11025"));
		}else if(samplingRate == 22050)
		{
			mSampleRate = 22050;
			qualityLevel = 2;
		}
		else if(samplingRate == 44100)
		{
			mSampleRate = 44100;
			qualityLevel = 3;
		}
		
		if(encoding == AudioFormat.ENCODING_PCM_8BIT)
		{
			mAudioFormat = 1;
			Log.d(TAG,"8BITOCM, Forced to use ENCODING_PCM_8BIT");
			Crashlytics.log("8BITOCM, Forced to use ENCODING_PCM_8BIT");
			Crashlytics
					.logException(new RuntimeException(
							"ENCODING_PCM_8BIT"));
		}
		
		if(channels == AudioFormat.CHANNEL_IN_STEREO)
		{
			mAudioFormat = 1;
			Log.d(TAG,"STEREO, Forced to use CHANNEL_IN_STEREO");
			Crashlytics.log("STEREO, Forced to use CHANNEL_IN_STEREO");
			Crashlytics.logException(new RuntimeException("CHANNEL_IN_STEREO"));
		}
		
		mChannels = channels;
		mEncoding = encoding;
		
		MainAppData.getInstance().setAudioChannels(mChannels);
		MainAppData.getInstance().setAudioEncoding(mEncoding);
		MainAppData.getInstance().setQualityLevel(qualityLevel);
		MainAppData.getInstance().setAudioFormat(mAudioFormat);
	}
	
	// Tries to create audio recorder with already prepared parameters
	// if it fails will try to optimize them and then create
	private MyAudioRecord createRecorder()
	{
		// First attempt uses the settings from loadSettings as they are; nothing is saved if it
		// succeeds.
		minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, mChannels, mEncoding);
		int tries = 0;
		
		try
		{
			MyAudioRecord record = new MyAudioRecord(m_context, audioSource, mSampleRate, mChannels, mEncoding, MIN_SIZE_MULTIPLIER * minBufferSize, true);
			
			tries = 0; // total possible wait 600ms
			// Polls up to six times at 100 ms, so an uninitialized recorder is given about 600 ms
			// before being treated as failed.
			while(record.getState() != AudioRecord.STATE_INITIALIZED)
			{
				SystemClock.sleep(100);
				tries ++;
				if(tries > 5)
				{
					break;
				}
			}		
			
			if(record.getState() == AudioRecord.STATE_INITIALIZED)
			{		
				
				Log.d(TAG,"RECORDER CREATED" + mSampleRate + mChannels + mEncoding + "source:" + audioSource);
				// createBuffer must run after the fields are final, because it sizes the buffer
				// from them.
				createBuffer();
				return record;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		
		// Fallback order tries 16-bit before 8-bit, mono before stereo, and rates 44100, 22050,
		// 8000, then 11025, so the first success in a 16-bit mono-capable case is 44100 Hz.
		int[]mSampleRates = new int[] { 44100, 22050, 8000, 11025 };
		
	 	short[] ENCODING_PCM = new short[]{AudioFormat.ENCODING_PCM_16BIT,
	 			AudioFormat.ENCODING_PCM_8BIT}; 
	 	
	 	short[] CHANNEL_IN = new short[]{AudioFormat.CHANNEL_IN_MONO,
	 			AudioFormat.CHANNEL_IN_STEREO};
		
		for (int enc = 0; enc < ENCODING_PCM.length; enc++) 
		{
			for (int ch = 0; ch < CHANNEL_IN.length; ch++) 
			{
				for (int rate = 0; rate < mSampleRates.length; rate++) 
				{				
					try 
					{
						Log.d(TAG, "Attempting rate " + mSampleRates[rate] + "Hz, bits: " + ENCODING_PCM[enc]
						                                                                                      + ", channel: "
						                                                                                      + CHANNEL_IN[ch]);
						minBufferSize = AudioRecord.getMinBufferSize(mSampleRates[rate], CHANNEL_IN[ch], ENCODING_PCM[enc]);

						// Combinations that getMinBufferSize rejects are skipped without creating
						// a recorder.
						if (minBufferSize != AudioRecord.ERROR_BAD_VALUE && minBufferSize != AudioRecord.ERROR) {
							MyAudioRecord record = new MyAudioRecord(m_context, audioSource, mSampleRates[rate], CHANNEL_IN[ch], ENCODING_PCM[enc],
									MIN_SIZE_MULTIPLIER * minBufferSize, true);
							
							tries = 0; // total possible wait 600ms
							while(record.getState() != AudioRecord.STATE_INITIALIZED)
							{
								SystemClock.sleep(100);
								tries ++;
								if(tries > 5)
								{
									break;
								}
							}								
							
							if(record.getState() == AudioRecord.STATE_INITIALIZED)
							{
								// saveSettings runs before createBuffer so the buffer is sized for
								// the new rate, channels and encoding.
								saveSettings(mSampleRates[rate], CHANNEL_IN[ch], ENCODING_PCM[enc]);
								createBuffer();
								String message = "RECORDER CREATED IN LOOP, rate:" + mSampleRates[rate] + " channels:" + CHANNEL_IN[ch] + " encoding:" + ENCODING_PCM[enc];
								Log.d(TAG, message);
								Crashlytics.log(message);
								Crashlytics
										.logException(new RuntimeException(
												"LOOP"));
								return record;
							}
						}
					} catch (Exception e) {
						// Any exception only moves the search on to the next combination.
						Log.e(TAG, mSampleRates[rate] + "Exception, keep trying.", e);
					}
				}
			}
		}
		
		// Null only after all 16 combinations have failed.
		return null;		
	}
	
	
	@Override
	public void run() {
		
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			done = false;

		// Stored flag that allows the switch to VOICE_COMMUNICATION below only once.
		boolean switchedToMic = MainAppData.getInstance().getSwitchedToMic();
			
		try {		
					
			recorder = createRecorder();
			
			// Retries one time with VOICE_COMMUNICATION and persists that source so later
			// loadSettings calls start with it.
			if(recorder == null && audioSource == MediaRecorder.AudioSource.VOICE_CALL && !switchedToMic)
			{
				// first failed, try MIC
				Log.d(TAG, "ERROR while setting audio source, retrying with MIC");
				MainAppData.getInstance().setSwitchedToMic(true);
				audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
				saveAudioSourceNew();
				Crashlytics.log("Audio IN::Run, Error Creating recorder with default source, switched to MIC");
				Crashlytics
						.logException(new RuntimeException(
								"Recorder Exception"));
				recorder = createRecorder();
				
			}
			
			if(recorder == null)
			{
				Crashlytics.log("Audio IN::FATAL, Error Creating recorder with all possible options!");
				Crashlytics
						.logException(new RuntimeException(
								"Recorder Exception"));
				// Returning still runs the finally block, so done is set and close does not wait
				// out its timeout.
				return;
			}
			
			// mAudioFormat may have been forced to WAV by saveSettings during the fallback search.
			if(mAudioFormat == 0)
			{ 
				prepareMp3Writer(readbufferSize);
			}
			else
			{
				prepareWavWriter(readbufferSize);
			}			
			
			recorder.startRecording();
			Log.d(TAG,"Entering main loop");

			// When linked, a beep plays as recording starts and again after each interval.
			boolean spLinked = MainAppData.getInstance().getSpRecordLinked();
			if (spLinked)
			{
				sp_beep_counter = System.currentTimeMillis();
				PlaySound();
			}
			
			while (true) {
				if (stopped) {
					return;
				}
				
				int samplesRead = 0;
				// On API 23 and later the read does not block and returns 0 when nothing is ready;
				// the 20 ms sleep keeps the loop from spinning.
				if (android.os.Build.VERSION.SDK_INT >= 23) {
					samplesRead = recorder.read(readbuffer, 0, minBufferSize,
							AudioRecord.READ_NON_BLOCKING);
				}
				else {
					samplesRead = recorder.read(readbuffer, 0, minBufferSize);
				}
				
				if (samplesRead == 0) {
					Thread.sleep(20);
				}
				else if (samplesRead < 0) {
					Log.e(TAG, "Error reading voice audio, read returned:"
							+ samplesRead);
					Crashlytics
							.log("Error reading voice audio, read returned:"
									+ samplesRead);
					Crashlytics
							.logException(new RuntimeException(
									"Recorder Read Exception"));
					return;

				} else {
					WriteData(readbuffer, samplesRead);

					if (spLinked)
					{
						long now = System.currentTimeMillis();
						// Example: a beep at time t is repeated by the first successful read after
						// more than 15000 ms have passed.
						if (now - sp_beep_counter > sp_beep_sec)
						{
							sp_beep_counter = now;
							PlaySound();
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error reading voice audio", e);
			Crashlytics.log("Audio IN::Run, Error reading voice audio");
			Crashlytics.logException(e);
		} finally {
			// Release runs on every exit path: stop request, read error, failed creation or
			// exception.
			try {
				releaseResources();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
	
	// sample based gain
	private void WriteData(short []data, int samplesRead)
	{
		if(useAudioGain)
		{
			// apply a simple gain multiplier
			int current = 0;
			try
			{
				for(current = 0; current < samplesRead; current++)
				{
					int value = (int) (data[current] * gainLevel);
				    if (value < -32768) { value = -32768; }
				    else if (value > 32767) { value = 32767; }
				    data[current] = (short) value;
				}
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
				Crashlytics.logException(exception);
			}
		}
		
		audioWriter.writeData(data, samplesRead);
	}

	/**
	 * Synchronized so the finally block in run and the helper thread in close cannot release at
	 * the same time. The recorder is stopped before the writer is closed, and each step has its
	 * own try so one failure does not skip the others.
	 */
	public synchronized void releaseResources() {
		Log.i(TAG, "Trying to release resources");
		if (done) {
			return;
		}
		if (recorder != null) {
			try {
				recorder.stop();
				recorder.release();
				recorder = null;
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		try {
			if (audioWriter != null) {
				audioWriter.closeFile();
			}
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}

		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			catch (Exception exception) {
			}
		}
		Log.i(TAG, "Resources Released");
		done = true;
		return;
	}
	
	/**
	 * Requests a stop and waits up to ten 200 ms sleeps (about 2 s) for done; after that it starts
	 * a thread that joins this one and then releases, and returns without waiting for it.
	 */
	public void close(){
		
		Log.i(TAG, "Trying to STOP recording");
		int waitCnt = 0;
	
		stopped = true;	
		
		// blocking wait to avoid thread problems
		while(done == false)
		{
			waitCnt ++;
			if(waitCnt <= 10)
			{
				try {
					Log.d(TAG,"SLEEPING, WAITING...");
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				if(done == false)
				{
					Log.e(TAG, "Audio IN Close, done is still false");
					Crashlytics.log("Audio IN Close, done is still false");
					Crashlytics.logException(new RuntimeException("Audio IN Close"));
				
					Thread thread = new Thread()
					{	
					     @Override
					     public void run()
					     {	
					    	 try {
					    		 // The join returns only once run has finished; if run already
					    		 // released, releaseResources returns early because done is set.
					    		 AudioIn.this.join();
					    	 } catch (InterruptedException e) {
					    		 e.printStackTrace();
					    		 return;
					    	 }
					    	 Log.e(TAG, "Releaseing Resources from the Thread");
							 releaseResources();
							 			
					     }
					 };
					 thread.start();
				}
				break;
			}
		}

		Log.d(TAG, "DONE");		
		
				
	}

	/**
	 * Creates and prepares the player from the raw beep resource on first use and rewinds it on
	 * later calls; every exception here is caught so a beep problem never stops the recording.
	 */
	private void PlaySound() {
		if (mediaPlayer == null) {
			try {

				AssetFileDescriptor afd = CallRecorderApp.getInstance().getResources().openRawResourceFd(R.raw.beep_sp);
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setVolume(50.0f, 50.0f);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				mediaPlayer.prepare();
			}
			catch (Exception ex) {
			}
		}
		else {
			try {
				mediaPlayer.seekTo(0);
			}
			catch (Exception ex) {
			}
		}

		try {
			mediaPlayer.start();
		}
		catch (Exception ex) {
		}
	}
}
