package com.zenrelix.callbox;

import java.io.File;

/**
 * One row of a recordings list: a recording (with its call data), a day header (isheader,
 * headertitle) or an ad slot (isAd: 0 row, 1 unassigned ad, 2-4 ad types).
 */
public class RecFileData {
	String fullPath;
	String filename;
	String Phone;
	String name;
	String user_id;
	String type;
	String format;
	String timestamp;
	String duration;
	String durationstring;
	String note;
	String headertitle;
	File file;
	int size;
	int sync_status;
	int isAd;
	boolean isheader;
	boolean isPlaying;
	boolean contactDataLoaded;
}
