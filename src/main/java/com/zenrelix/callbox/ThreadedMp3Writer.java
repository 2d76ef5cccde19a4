package com.zenrelix.callbox;

import android.util.Log;

import com.uraroji.garage.android.lame.Lame;

import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * MP3 writer: AudioIn's read buffer is copied into an AudioPacket and queued, and a worker thread
 * encodes the packets with LAME into the file, so encoding never holds up the recorder.
 * setAudioData throws UnsatisfiedLinkError when LAME is missing; AudioIn then falls back on WAV.
 */
public class ThreadedMp3Writer implements IAudioWriter {
	private static final String TAG = "ThreadedMp3Writer";
	private static final int LAME_QUALITY = 7;
	private final LinkedBlockingQueue<AudioPacket> mQueue = new LinkedBlockingQueue<AudioPacket>();
	private final AudioPacket mEnd = new AudioPacket();
	private FileOutputStream mOut;
	private Thread mWorker;

	@Override
	public void setAudioData(short format, short channels, int sampleRate, short bitRate, int dataSize, int bufferSize, String filePath) {
		Lame.init(sampleRate, channels, sampleRate, bitRate, LAME_QUALITY);
		try {
			mOut = new FileOutputStream(filePath);
		} catch (Exception e) {
			Log.e(TAG, "open " + filePath, e);
			Lame.close();
			throw new RuntimeException("open " + filePath, e);
		}
		mWorker = new Thread("Mp3Writer") {
			@Override
			public void run() {
				encodeLoop();
			}
		};
		mWorker.start();
	}

	@Override
	public void writeHeader() {
		// MP3 frames carry their own headers
	}

	@Override
	public void writeData(short[] data, int samples) {
		if (mWorker == null) {
			return;
		}
		AudioPacket p = new AudioPacket();
		p.buffer = new short[samples];
		System.arraycopy(data, 0, p.buffer, 0, samples);
		p.readSize = samples;
		mQueue.add(p);
	}

	private void encodeLoop() {
		byte[] mp3buf = new byte[0];
		try {
			while (true) {
				AudioPacket p = mQueue.take();
				if (p == mEnd) {
					break;
				}
				int need = (int) (7200 + p.readSize * 1.25);
				if (mp3buf.length < need) {
					mp3buf = new byte[need];
				}
				int n = Lame.encode(p.buffer, p.buffer, p.readSize, mp3buf);
				if (n > 0) {
					mOut.write(mp3buf, 0, n);
				}
			}
			if (mp3buf.length < 7200) {
				mp3buf = new byte[7200];
			}
			int n = Lame.flush(mp3buf);
			if (n > 0) {
				mOut.write(mp3buf, 0, n);
			}
		} catch (Exception e) {
			Log.e(TAG, "encode", e);
		} finally {
			Lame.close();
			try {
				mOut.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void closeFile() {
		if (mWorker == null) {
			return;
		}
		mQueue.add(mEnd);
		try {
			mWorker.join();
		} catch (InterruptedException e) {
			Log.e(TAG, "closeFile", e);
		}
	}
}
