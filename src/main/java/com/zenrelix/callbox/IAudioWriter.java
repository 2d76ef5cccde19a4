package com.zenrelix.callbox;

/**
 * Writes the samples AudioIn reads into the recording file (WaveWriter, ThreadedMp3Writer).
 */
public interface IAudioWriter {
	/**
	 * @param format 1 for PCM
	 * @param bits bits per sample for WAV, bit rate in kbit/s for MP3 (0 lets the encoder choose)
	 * @param dataSize data length written into a header until closeFile sets the real one
	 * @param bufferSize the largest number of samples one writeData call passes
	 */
	void setAudioData(short format, short channels, int sampleRate, short bits, int dataSize, int bufferSize, String filePath);
	void writeHeader();
	void writeData(short[] data, int samples);
	void closeFile();
}
