/*
 * Declares the recording operations a recorder must offer: state queries, starting and stopping,
 * reads into short or byte arrays, and release.
 */
package com.zenrelix.callbox;

public interface AudioRecordInterface {

	int getState();
	void startRecording();
	int read(short[] audioData, int offsetInShorts, int sizeInShorts);
	int read(short[] audioData, int offsetInShorts, int sizeInShorts,
			int readMode);
	public int read(byte[] audioData, int offsetInShorts, int sizeInShorts);
	public void stop() throws IllegalStateException;
	void release();
	public int getRecordingState();
}
