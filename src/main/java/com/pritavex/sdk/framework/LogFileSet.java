/*
 * Builds one log directory per reporting name under the app's files directory, with a .tdinfo and
 * a .tlog file inside it. It keeps those paths with the deployment key and version strings, and
 * the getters read them back. Equality and hashing both go through toString, so two sets match
 * exactly when key, reporting name and the three versions match. Context and file paths are left
 * out of that comparison. The constructor only makes File objects; nothing here creates the
 * directory on disk.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

import java.io.File;

class LogFileSet {
	private static final String LOG_DIR_NAME = "TLogs";
	private static final String LOG_EXTENSION = ".tlog";
	private static final String INFO_EXTENSION = ".tdinfo";
	private final Context context;
	private final String deploymentKey;
	private final String sdkReportingName;
	private final String sdkVersion;
	private final String dbVersion;
	private final String gpsVersion;
	private final File directory;
	private final File infoFile;
	private final File logFile;

	protected LogFileSet(Context context, String deploymentKey, String sdkReportingName, String sdkVersion,
						 String dbVersion, String gpsVersion) {
		this.context = context;
		this.deploymentKey = deploymentKey;
		this.sdkReportingName = sdkReportingName;
		this.sdkVersion = sdkVersion;
		this.dbVersion = dbVersion;
		this.gpsVersion = gpsVersion;
		// createLogDirectory reads context and sdkReportingName, so it must run after both are
		// assigned. For example, the name "abc" gives <filesDir>/TLogs/abc/ holding abc.tdinfo and
		// abc.tlog.
		this.directory = createLogDirectory();
		this.infoFile = new File(directory, this.sdkReportingName + INFO_EXTENSION);
		this.logFile = new File(directory, this.sdkReportingName + LOG_EXTENSION);
	}

	private File createLogDirectory() {
		String path =
				context.getFilesDir().getAbsolutePath() + "/" + LOG_DIR_NAME + "/" + sdkReportingName + "/";
		return new File(path);
	}


	protected final Context getContext() {
		return context;
	}

	protected final String getDeploymentKey() {
		return deploymentKey;
	}

	final String getSdkReportingName() {
		return sdkReportingName;
	}

	final String getSdkVersion() {
		return sdkVersion;
	}

	final String getDbVersion() {
		return dbVersion;
	}

	final String getGpsVersion() {
		return gpsVersion;
	}

	final File getDirectory() {
		return directory;
	}

	File getInfoFile() {
		return infoFile;
	}

	final File getLogFile() {
		return logFile;
	}

	@Override
	public String toString() {
		return "TULC: [deploymentKey=" + deploymentKey
				+ ", sdkReportingName=" + sdkReportingName
				+ ", sdkVer=" + sdkVersion
				+ ", dbVer=" + dbVersion
				+ ", gps_version=" + gpsVersion
				+ "]";
	}

	@Override
	public int hashCode() {
		// Hashing the same string that equals compares keeps equal sets at equal hash codes.
		return this.toString().hashCode();
	}

	@Override
	public boolean equals(Object object) {
		if (null == object) {
			return false;
		}

		if (!(object instanceof LogFileSet)) {
			return false;
		}

		LogFileSet other = (LogFileSet) object;
		if (this.toString().equals(other.toString())) {
			return true;
		}

		return false;
	}
}
