/*
 * Stand-in for the native LAME wrapper com.uraroji.garage.android.lame.Lame (libmp3lame over JNI),
 * which no Maven repository serves. The encoding is handed on to the pure-Java LAME port
 * de.sciss:jump3r (served). Only the members the app calls; one encoder at a time, as with the
 * native wrapper's static state.
 */
package com.uraroji.garage.android.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class Lame {
    private static LameEncoder encoder;
    private static byte[] pcm = new byte[0];
    private static byte[] out = new byte[0];

    /** Where the native wrapper loads libmp3lame: fails the same way when the encoder is absent. */
    public static void loadLibrary() {
        try {
            Class.forName("de.sciss.jump3r.lowlevel.LameEncoder");
        } catch (ClassNotFoundException e) {
            throw new UnsatisfiedLinkError("mp3lame: " + e.getMessage());
        }
    }

    /** outBitrate in kbit/s, 0 lets LAME choose; quality 0 (best) .. 9 (fastest). */
    public static synchronized void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate, int quality) {
        loadLibrary();
        close();
        AudioFormat src = new AudioFormat(inSamplerate, 16, outChannel, true, false);
        encoder = new LameEncoder(src, outBitrate > 0 ? outBitrate : LameEncoder.BITRATE_AUTO,
                outChannel == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO, quality, false);
        out = new byte[encoder.getMP3BufferSize()];
    }

    /** Encodes mono 16-bit samples (bufferRight is ignored for mono); returns the bytes put in mp3buf. */
    public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        if (pcm.length < samples * 2) {
            pcm = new byte[samples * 2];
        }
        for (int i = 0; i < samples; i++) {
            pcm[2 * i] = (byte) bufferLeft[i];
            pcm[2 * i + 1] = (byte) (bufferLeft[i] >> 8);
        }
        int chunk = encoder.getPCMBufferSize();
        int written = 0;
        for (int off = 0; off < samples * 2; off += chunk) {
            int n = encoder.encodeBuffer(pcm, off, Math.min(chunk, samples * 2 - off), out);
            if (written + n > mp3buf.length) {
                return -1;
            }
            System.arraycopy(out, 0, mp3buf, written, n);
            written += n;
        }
        return written;
    }

    /** Writes the last frames into mp3buf; returns their byte count. */
    public static synchronized int flush(byte[] mp3buf) {
        int n = encoder.encodeFinish(out);
        System.arraycopy(out, 0, mp3buf, 0, n);
        return n;
    }

    public static synchronized void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
