/*
 * Enforces an optional storage limit on the recordings in one folder. runCleanup reads the
 * settings from the default SharedPreferences, lists the mp3 and wav files newest first, wraps
 * each as RecFileData, and then deletes files by one of three rules: file count, total bytes, or
 * age in days. The option read by getSettings indexes the arrays of limits, so the settings must
 * be read before any clean method runs. Deletion goes through FileUtil.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MemoryManager {
	private Context m_context;
	private static String TAG = "CallRecorder";
	private String m_folder;
	private int m_folderindex;
	boolean m_useMemoryLimit = false;
	/**
	 * A type of 1 limits by file count, 2 by total size and 3 by age; mm_option indexes the
	 * matching six-entry array below.
	 */
	private int mm_type = 1;
	private int mm_option = 0;
	/**
	 * Example: option 2 means 100 files, 50 MB or 30 days, depending on the type.
	 */
	int[] filescount = { 10, 50, 100, 200, 500, 1000};
	long[] filesizes = { 1024 * 1024 * 5L, 1024 * 1024 * 10L,
			1024 * 1024 * 50L, 1024 * 1024 * 100L,
			1024 * 1024 * 200L, 1024 * 1024 * 500L};
	int[] days = { 7, 14, 30, 60, 90, 180 };
	FileUtil fu;
	private ArrayList<RecFileData> FileList;
	public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;
	private static final int sevenDays = 1000 * 60 * 60 * 24 * 7; //1 week
    private static final long tsNewTimestamp = System.currentTimeMillis() - sevenDays;


    public MemoryManager(String folder, Context context, int folderindex) {
		m_folder = folder;
		m_context = context;
		m_folderindex = folderindex;
		fu = new FileUtil(context);
	}

	private void getSettings() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(m_context);
		m_useMemoryLimit = prefs.getBoolean("USE_MEMORY_LIMIT", false);
		mm_type = prefs.getInt("MEMORY_LIMIT_TYPE", 1);

		// Count defaults to option 2 (100 files), while size and date default to option 0 (5 MB, 7
		// days). Any other type leaves mm_option at its current value.
		if (mm_type == 1) {
			mm_option = prefs.getInt("FILE_NUMBER_LIMIT_OPTION", 2);
		} else if (mm_type == 2) {
			mm_option = prefs.getInt("FILE_SIZE_LIMIT_OPTION", 0);
		} else if (mm_type == 3) {
			mm_option = prefs.getInt("FILE_DATE_LIMIT_OPTION", 0);
		}

	}

	/**
	 * Returns false on every path; it returns early when the limit is turned off, and any
	 * exception is logged.
	 */
	public boolean runCleanup() {
		getSettings();
		if (!m_useMemoryLimit) {
			return false;
		}

		try {
			FileList = new ArrayList<RecFileData>();
			String lastFileTimestamp = "";
			int totalSize = 0;
			File[] filelist = loadFiles();
			if (filelist != null) {
				for (int i = 0; i < filelist.length; i++) {
					RecFileData rd = ParseFilename(filelist[i]);
					if (rd != null) {
						totalSize += rd.size;
						// Because the files are sorted newest first, this ends holding the oldest
						// file's timestamp.
						lastFileTimestamp = rd.timestamp;
						FileList.add(rd);
					}
				}

				if (mm_type == 1) {
					cleanbyfilecount(FileList.size());
				} else if (mm_type == 2) {
					cleanbyfilesize(totalSize, FileList.size());
				} else if (mm_type == 3) {
					cleanbydate(lastFileTimestamp, FileList.size());
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "ERROR", ex);
		}

		return false;
	}

	/**
	 * The list is newest first, so the first maxfiles entries are kept and the rest are deleted.
	 * Example: option 1 (50) with 73 files deletes indexes 50 to 72, the 23 oldest.
	 */
	private void cleanbyfilecount(int size) {
		try {
			if (mm_option < 0 || mm_option > 5) {
				return;
			}
			int maxfiles = filescount[mm_option];
			if (size <= maxfiles) {
				return;
			}

			for (int i = maxfiles; i < size; i++) {
				RecFileData rd = FileList.get(i);
				if (rd != null) {
					fu.deleteFile(rd.file);
				}
			}

			for (int i = 0; i < maxfiles; i++) {
				RecFileData rd = FileList.get(i);
				if (rd != null) {

				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "", ex);
		}
	}

	/**
	 * Walks newest first, adding each size while the running total is still within the cap; every
	 * file after the total passes the cap is deleted. Example: a 10 MB cap with four 4 MB files
	 * gives totals of 4, 8 and 12, so only the fourth is deleted and the kept total can exceed the
	 * cap by one file.
	 */
	private void cleanbyfilesize(int totalsize, int size) {
		if (mm_option < 0 || mm_option > 5) {
			return;
		}

		try {
			long maxSize = filesizes[mm_option];
			if (totalsize <= maxSize) {
				return;
			}

			long currentSize = 0;

			for (int i = 0; i < size; i++) {
				RecFileData rd = FileList.get(i);
				if (rd != null) {
					if (currentSize > maxSize) {
						fu.deleteFile(rd.file);
					} else {
						currentSize += rd.size;
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "", ex);
		}
	}

	/**
	 * Deletes each file whose day difference is greater than the limit; with option 0 (7 days),
	 * files 8 or more days old go.
	 */
	private void cleanbydate(String lastFileTimestamp, int size) {
		if (mm_option < 0 || mm_option > 5) {
			return;
		}

		try {
			int maxdays = days[mm_option];
			long daydiff = 0;
			for (int i = 0; i < size; i++) {
				RecFileData rd = FileList.get(i);
				if (rd != null) {
					daydiff = getdaydifference(rd.timestamp);
					if (daydiff > maxdays) {
						fu.deleteFile(rd.file);
					} else {

					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "", ex);
		}

	}

	/**
	 * Counts the UTC day boundaries crossed, using integer division of epoch millis, rather than
	 * whole 24-hour spans; a file modified at 23:59 UTC the previous day gives 1. Wrapping the
	 * values in Date returns the same millis.
	 */
	private long getdaydifference(String timestamp) {
		long old = Long.parseLong(timestamp);
		long now = System.currentTimeMillis();
		java.sql.Date date1 = new java.sql.Date(old);
		java.sql.Date date2 = new java.sql.Date(now);
		long d1 = date1.getTime();
		long d2 = date2.getTime();
		return d2 / MILLIS_PER_DAY - d1 / MILLIS_PER_DAY;
	}

	/**
	 * Fills in defaults first: the phone equals the filename, the size is the length cast to int,
	 * and the timestamp is lastModified as a string. For a "CALLBOX_" name that splits into
	 * exactly four parts on underscores, the phone is the fourth part without its last four
	 * characters, with "p" turned into "+"; for example "CALLBOX_a_b_p123.mp3" gives "+123". The
	 * result is never null.
	 */
	public static RecFileData ParseFilename(File iFile) {
		String filename = "";
		String Phone = "";
		RecFileData rd = new RecFileData();
		filename = iFile.getName();
		Phone = filename;
		rd.fullPath = iFile.getAbsolutePath();
		rd.file = iFile;
		rd.filename = filename;
		rd.Phone = Phone;
		rd.duration = "0";
		rd.durationstring = "0";
		rd.format = "";
		rd.size = (int) iFile.length();
		rd.timestamp = iFile.lastModified() + "";

		if (filename.startsWith("CALLBOX_", 0)) {
			String[] nameParts = filename.split("\\_");
			if (nameParts.length == 4) {
				Phone = nameParts[3];
				Phone = Phone.substring(0, Phone.length() - 4);
				Phone = Phone.replace("p", "+");
				rd.Phone = Phone;
			}
		}
		return rd;
	}

	// order by lastmodified desc
	public File[] sortFiles(File[] files) {
		// Orders files by lastModified, newest first; equal times compare as 0.
		Arrays.sort(files, new Comparator() {
			public int compare(Object o1, Object o2) {

				try {
					File file1 = (File) o1;
					File file2 = (File) o2;

					long res = file1.lastModified();
					long res2 = file2.lastModified();

					if (res > res2) {
						return -1;
					} else if (res < res2) {
						return 1;
					} else {
						return 0;
					}
				} catch (Exception e) {
					return 0;
				}
			}
		});

		return files;
	}

	/**
	 * If the folder cannot be listed, listFiles gives null and sorting it throws; the exception is
	 * logged and null is returned, which runCleanup treats as nothing to clean.
	 */
	public File[] loadFiles() {
		File[] files = null;
		try {
			File dir = new File(m_folder);
			files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// The match has no dot, so any lowercase name ending in mp3 or wav qualifies,
					// except names starting with "part".
					name = name.toLowerCase();
					return ((name.endsWith("mp3") || name.endsWith("wav")) && !name
							.startsWith("part"));
				}
			});
			// Sorts the array in place; the return value is not needed.
			sortFiles(files);
			return files;
		} catch (Exception ex) {
			Log.e(TAG, "ERROR", ex);
		}

		return files;
	}

}
