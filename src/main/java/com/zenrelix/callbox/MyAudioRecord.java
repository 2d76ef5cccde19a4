package com.zenrelix.callbox;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Build;
import android.util.Log;

/**
 * AudioRecord wrapper for AudioIn. Where the native helper library (Native, libcallbox) is on the
 * device and the caller asks for it, its start/stop fixes run around recording.
 */
public class MyAudioRecord implements AudioRecordInterface {
	private static final String TAG = "MyAudioRecord";
	/**
	 * -1 means not yet tried, 0 means the load failed, 1 means loaded. The library is tried once
	 * per process.
	 */
	private static int nativeLoaded = -1;
	private final AudioRecord mRecord;
	private final Context mContext;
	private final boolean mUseFix;

	public MyAudioRecord(Context context, int audioSource, int sampleRate, int channelConfig, int audioFormat,
						 int bufferSizeInBytes, boolean useFix) {
		mContext = context;
		// The fixes need both the caller's request and the loaded library. This is decided once
		// per instance.
		mUseFix = useFix && useNativeAudioRecord() > 0;
		mRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSizeInBytes);
	}

	/**
	 * Greater than 0 when libcallbox is loaded, so the native start/stop fixes are available.
	 */
	public static synchronized int useNativeAudioRecord() {
		if (nativeLoaded < 0) {
			try {
				System.loadLibrary("callbox");
				nativeLoaded = 1;
			} catch (Throwable e) {
				nativeLoaded = 0;
			}
		}
		return nativeLoaded;
	}

	@Override
	public int getState() {
		return mRecord.getState();
	}

	@Override
	public void startRecording() {
		mRecord.startRecording();
		// The fix runs after startRecording, on the record that has already started.
		if (mUseFix) {
			try {
				if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
					Native.fixAudioRecordHuawei(mContext, mRecord);
				} else {
					Native.fixAudioRecordStart(mContext, mRecord);
				}
			} catch (UnsatisfiedLinkError e) {
				Log.e(TAG, "fixAudioRecordStart", e);
			}
		}
	}

	@Override
	public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
		return mRecord.read(audioData, offsetInShorts, sizeInShorts);
	}

	@Override
	public int read(short[] audioData, int offsetInShorts, int sizeInShorts, int readMode) {
		return mRecord.read(audioData, offsetInShorts, sizeInShorts, readMode);
	}

	@Override
	public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		return mRecord.read(audioData, offsetInBytes, sizeInBytes);
	}

	@Override
	public void stop() throws IllegalStateException {
		mRecord.stop();
		if (mUseFix) {
			Native.fixAudioRecordStop();
		}
	}

	@Override
	public void release() {
		mRecord.release();
	}

	@Override
	public int getRecordingState() {
		return mRecord.getRecordingState();
	}
}
