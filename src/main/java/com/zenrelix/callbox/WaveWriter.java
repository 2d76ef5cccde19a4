package com.zenrelix.callbox;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RIFF/WAVE PCM writer: a 44-byte header, little-endian samples, sizes set on close.
 */
public class WaveWriter implements IAudioWriter {
	private static final String TAG = "WaveWriter";
	private short mFormat, mChannels, mBits;
	private int mSampleRate, mDataSize;
	private String mPath;
	private BufferedOutputStream mOut;
	private long mWritten = 0;

	@Override
	public void setAudioData(short format, short channels, int sampleRate, short bits, int dataSize, int bufferSize, String filePath) {
		mFormat = format;
		mChannels = channels;
		mSampleRate = sampleRate;
		mBits = bits;
		mDataSize = dataSize;
		mPath = filePath;
		try {
			// The buffer holds at least 8192 bytes, or two bytes for each sample of the caller's
			// buffer if that is more.
			mOut = new BufferedOutputStream(new FileOutputStream(filePath), Math.max(8192, bufferSize * 2));
		} catch (IOException e) {
			Log.e(TAG, "open " + filePath, e);
		}
	}

	@Override
	public void writeHeader() {
		try {
			// This first header carries the expected size. closeFile writes it again with the real
			// one.
			mOut.write(header(mDataSize));
		} catch (Exception e) {
			Log.e(TAG, "writeHeader", e);
		}
	}

	private byte[] header(int dataSize) {
		// blockAlign is the bytes per frame. Stereo 16-bit gives 4, so the byte rate at 44100 Hz
		// is 176400.
		int blockAlign = mChannels * mBits / 8;
		byte[] h = new byte[44];
		putString(h, 0, "RIFF");
		// The RIFF size excludes the first 8 bytes: the 36 header bytes after them plus the data.
		putInt(h, 4, 36 + dataSize);
		putString(h, 8, "WAVE");
		putString(h, 12, "fmt ");
		// 16 is the length of a PCM fmt chunk.
		putInt(h, 16, 16);
		putShort(h, 20, mFormat);
		putShort(h, 22, mChannels);
		putInt(h, 24, mSampleRate);
		putInt(h, 28, mSampleRate * blockAlign);
		putShort(h, 32, blockAlign);
		putShort(h, 34, mBits);
		putString(h, 36, "data");
		putInt(h, 40, dataSize);
		return h;
	}

	@Override
	public void writeData(short[] data, int samples) {
		try {
			if (mBits == 8) {
				// 8-bit WAV is unsigned
				for (int i = 0; i < samples; i++) {
					// The top 8 bits are moved to 0..255: -32768 becomes 0 and 0 becomes 128.
					mOut.write((data[i] >> 8) + 128);
				}
				mWritten += samples;
			} else {
				byte[] b = new byte[samples * 2];
				for (int i = 0; i < samples; i++) {
					// WAV stores samples little-endian, low byte first.
					b[2 * i] = (byte) data[i];
					b[2 * i + 1] = (byte) (data[i] >> 8);
				}
				mOut.write(b);
				mWritten += b.length;
			}
		} catch (Exception e) {
			Log.e(TAG, "writeData", e);
		}
	}

	@Override
	public void closeFile() {
		try {
			// Closing flushes the buffered data before the header is written over the first 44
			// bytes. Mode "rw" does not truncate the file.
			mOut.close();
			RandomAccessFile f = new RandomAccessFile(mPath, "rw");
			f.write(header((int) mWritten));
			f.close();
		} catch (Exception e) {
			Log.e(TAG, "closeFile", e);
		}
	}

	private static void putString(byte[] b, int off, String s) {
		for (int i = 0; i < 4; i++) {
			b[off + i] = (byte) s.charAt(i);
		}
	}

	private static void putInt(byte[] b, int off, int v) {
		putShort(b, off, v);
		// An int is stored as two little-endian shorts, low half first.
		putShort(b, off + 2, v >> 16);
	}

	private static void putShort(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}
}
