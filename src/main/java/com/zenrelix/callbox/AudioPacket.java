/*
 * Pairs a sample buffer with a read count so both can be passed as one value.
 */
package com.zenrelix.callbox;

public class AudioPacket {
	public short[] buffer;
	public int readSize;
}
