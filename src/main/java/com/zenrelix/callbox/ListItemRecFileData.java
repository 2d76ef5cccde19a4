/*
 * Plain holder for one row of the recordings list: file details, note, favourite and sync state,
 * header flags, and the row's view and position, with no behaviour of its own.
 */
package com.zenrelix.callbox;

import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;

public class ListItemRecFileData {
	String format;
	String timestamp;
	String Phone;
	String name;
	File file;
	String filename;
	String duration;
	int size;
	String durationstring;
	String folder;
	String date;
	String note;
	String destfolder;
	String user_id;
	boolean favorite;
	int sync_status;
	String type;
	boolean isheader;
	String headertitle;
	View viewHolder;
	RelativeLayout checkFrameHolder;
	int position;
}
