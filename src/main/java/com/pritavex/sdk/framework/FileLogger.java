package com.pritavex.sdk.framework;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logger that writes log lines to files and uploads them as zip archives.
 */
final class FileLogger extends LoggerBase
{
	static final boolean DEBUG = false;

	// Constants
	private static final long MAX_FILE_BYTES = 1048576;
	// 512KByte
	private static final long FLUSH_BYTES = 1024 * 512;
	private static final String TAG = "TULoggerImpl";

	private static final Object initLock = new Object();
	private static final Object resetLock = new Object();
	private static final Object sizeLock = new Object();
	private static final Object exportLock = new Object();
	private static final Object queueLock = new Object();
	private static final Object logLock = new Object();
	private static final Object uploadLock = new Object();

	// Fields
	private LogBuffer buffer = null;
	private final LogFileSet config;
	private Timer rotationTimer;
	private volatile boolean exporting = false;
	private volatile boolean initialized = false;
	private long logSize;
	private boolean overSizeLimit;

	private long timerDelayMs = 60 * 60 * 1000L;
	private boolean uploadEnabled; // enabled on init
	private boolean hasErrors;
	private int failureCount;
	private int errorLimit = 3;

	private static LoggerBase activeExporter;

	FileLogger(LogFileSet config)
	{
		uploadEnabled = true;
		hasErrors = false;

		failureCount = 0;

		this.config = config;

		this.buffer = new LogBuffer();
		// The flag must be loaded before reset(true, true), because reset zips existing logs only
		// when hasErrorInLogs() is already true.
		loadErrorFlag();
		// Init
		setUp();
		// With checkDevice true this only clears the directory when the stored device id differs
		// from the current one. On a first run the info file was just written by setUp, so nothing
		// is deleted.
		reset(true, true);
	}

	// precondition: does not return true unless it has read the id from the
	// file, implies readInfo() has run at least once successfully
	// (no exception thrown)
	private boolean isDeviceIdChanged()
	{
		boolean deviceChanged = false;
		try
		{
			JSONObject json = readInfo();
			if (json != null)
			{
				String storedDeviceId = json.getString("deviceId");
				if (storedDeviceId != null)
				{
					// Returns false when the info file is missing, unreadable or has no deviceId,
					// so a corrupt info file never triggers a reset.
					deviceChanged = !storedDeviceId
							.equals(DeviceInfo.getDeviceId(config.getContext()));
				}
			}
		} catch (Exception ex)
		{
			printLog(LogLevel.WARNING.code, TAG,
					"There was an issue initializing logger#1.");
		}
		return deviceChanged;
	}

	/**
	 * Calculates the total size of the files under a directory
	 *
	 * @param file
	 *            the directory to calculate size of
	 * @return the size in bytes of the files in the directory, 0 if it does
	 *         not exist
	 */
	private static long sizeOf(final File file)
	{
		if (file.exists())
		{
			long result = 0;
			final File[] files = file.listFiles();

			// listFiles() returns null on an I/O error or for a non-directory; that case counts as
			// zero bytes.
			if (files == null)
			{
				return 0L;
			}

			for (File f : files)
			{
				if (f.isDirectory())
				{
					result += sizeOf(f);
				} else
				{
					result += f.length();
				}
			}

			return result;
		}

		return 0;
	}

	static boolean hasMessages(JSONObject json)
	{
		if (json != null && json.has("messages"))
		{
			try
			{
				JSONArray messageJson = (JSONArray) json.get("messages");
				return messageJson.length() > 0;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return false;
	}

	private void setUp()
	{
		synchronized (initLock)
		{
			if (isConfigValid())
			{
				// Init Dirs/Files
				if (!config.getDirectory().exists()
						&& !config.getDirectory().mkdirs())
				{
					// couldn't create directory
					return;
				}

				if (!config.getInfoFile().exists())
				{
					// If the info file cannot be written, initialized stays false and log() drops
					// every message.
					if (!writeInfoFile())
					{
						return;
					}
				}

				updateLogSize();

				updateOverSize();

				initialized = true;
			} else
			{
				printLog(LogLevel.WARNING.code, TAG,
						"TULogger configuration invalid.  Logger not initialized.");
			}
		}
	}

	private void updateOverSize()
	{
		// Strictly greater than 1048576 bytes, while log() sets the flag at greater or equal. A
		// size of exactly 1 MiB is over the limit only after a log() call.
		overSizeLimit = logSize > MAX_FILE_BYTES;
	}

	private void updateLogSize()
	{
		logSize = sizeOf(config.getDirectory());
	}

	private boolean isConfigValid()
	{
		return config != null && config.getContext() != null
				&& config.getDbVersion() != null
				&& config.getDeploymentKey() != null
				&& config.getInfoFile() != null
				&& config.getDirectory() != null && config.getLogFile() != null
				&& config.getSdkReportingName() != null
				&& config.getSdkVersion() != null;
	}

	private boolean writeInfoFile()
	{
		BufferedWriter bw = null;

		try
		{
			bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(config.getInfoFile(), false), "UTF-8"));

			DeviceInformation di = new DeviceInformation(config);
			String json = di.toJson();
			bw.write(json);
			bw.flush();
			bw.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();

			// Close writer.
			if (bw != null)
			{
				try
				{
					bw.flush();
					bw.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			return false;
		}
		return true;
	}

	/**
	 * Deletes the files of the directory (not the subdirs) and calls setup
	 *
	 * @param checkDevice
	 *            only resets when the stored device id has changed
	 * @param exportZips
	 *            keeps the zip files when true
	 */
	@Override
	protected final void reset(boolean checkDevice, boolean exportZips)
	{
		synchronized (resetLock)
		{
			if (checkDevice)
			{
				if (!isDeviceIdChanged())
				{
					return;
				}
			}

			// Old logs are zipped before deletion only on a device change with a non-empty log and
			// the error flag set. The zip survives because exportZips is true.
			if (checkDevice && config.getLogFile().length() > 0)
			{
				if (hasErrorInLogs())
				{
					zipLogs();
				}
			}

			initialized = false;
			File files[] = config.getDirectory().listFiles();
			if (files == null)
			{
				return;
			}
			for (File f : files)
			{
				// With exportZips true, names containing ".zip" are kept. Subdirectories are never
				// deleted. The first failed delete aborts, leaving initialized false until setUp
				// runs again.
				if (!exportZips || !f.getName().contains(".zip"))
				{
					if (f.isFile())
					{
						if (!f.delete())
						{
							/* we couldn't delete the file, so just return */
							return;
						}
					}
				}
			}

			setUp();
			setPendingExport(false);
			setErrorFlag(false);
		}
	}

	protected final boolean hasZipFiles()
	{
		File files[] = config.getDirectory().listFiles();

		if (files == null)
		{
			return false;
		}

		for (File f : files)
		{
			if (f.getName().contains("tlog_") && f.getName().contains(".zip"))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	protected final void exportIfNeeded()
	{
		synchronized (sizeLock)
		{
			boolean logSizeExceeded = false;
			boolean zipMode = true;
			// Despite the name, this is true when the log file is empty or missing, since length()
			// returns 0 for a missing file.
			logSizeExceeded = config.getLogFile().length() == 0;

			boolean hasZipFiles = hasZipFiles();

			// Nothing to upload: an empty log and no zip. Reset clears state instead of uploading.
			if (logSizeExceeded && !hasZipFiles)
			{
				reset(false, true);
			} else
			{
				// With an empty log, only the existing zip is sent. Otherwise the current log is
				// zipped first, merging into any old zip.
				if (logSizeExceeded && hasZipFiles)
				{
					zipMode = true;
				} else
				{
					zipMode = false;
				}

				uploadAsync(zipMode);
			}
		}
	}

	@Override
	protected final void uploadPending()
	{
		synchronized (exportLock)
		{
			boolean logSizeExceeded = false;
			boolean zipMode = true;
			logSizeExceeded = config.getLogFile().length() == 0;

			boolean hasZipFiles = hasZipFiles();

			if (logSizeExceeded && !hasZipFiles)
			{
				exporting = false;
			} else
			{
				boolean uploadEnabled = canUpload();
				boolean hasNetworkConnection = CellInfoUtils
						.isWifiConnected(config.getContext());

				if (hasNetworkConnection && uploadEnabled)
				{
					exporting = true;

					if (logSizeExceeded && hasZipFiles)
					{
						zipMode = true;
					} else
					{
						zipMode = false;
					}
					// Runs synchronously on the calling thread, so exporting stays true for the
					// whole upload.
					handleUploadResult(zipMode);
					exporting = false;
				} else
				{
					exporting = false;

					// Without Wi-Fi or with uploads paused, the pending flag in preferences keeps
					// the export for a later try.
					setPendingExport(true);
					printLog(LogLevel.WARNING.code, "TULog",
							"Connect to Wifi To Upload Error Logs");
				}
			}
		}

	}

	@Override
	protected final void exportLogs()
	{

		// verify that we have something to upload before doing anything
		if (config.getLogFile().length() <= 0 && !hasZipFiles())
		{
			reset(false, true);
			return;
		}

		queueExport();
	}

	private void queueExport()
	{

		synchronized (queueLock)
		{
			// Stops a second export from being queued while one is in flight. ExportTask clears
			// the flag through uploadPending.
			if (exporting)
			{
				return;
			}

			final boolean enabled = canUpload();
			final boolean hasNetworkConnection = CellInfoUtils
					.isWifiConnected(config.getContext());

			String message = "";
			if (enabled && hasNetworkConnection)
			{
				if (!exporting)
				{
					exporting = true;
					// ExportTask is static and calls this static reference. A later logger that
					// queues an export replaces the earlier one.
					activeExporter = this;
					printLog(
							LogLevel.INFO.code,
							TAG,
							"Adding to Queue: Export Logs at time: "
									+ System.currentTimeMillis());

					String taskType = "EXPORT_LOGS_";

					// app logs and SDK logs are exported as different task types
					if (config.getSdkReportingName().equals("TNATAppLogs"))
					{
						taskType += "APP";
					} else
					{
						taskType += "SDK";
					}

					TaskDispatcher.submit(new ExportTask(), taskType);
				}
			} else
			{

				if (!hasNetworkConnection)
				{
					message = "Connect to Wifi To Upload Error Logs";
				} else
				{
					message = "Unable to export at this time";
				}
				setPendingExport(true);
				printLog(LogLevel.WARNING.code, "TULog", message);
			}
		}
	}

	@Override
	protected final void log(final int code, final String className,
			final String message, final String exceptionDetails)
	{
		synchronized (logLock)
		{
			if (initialized)
			{
				final boolean isGpsReq = LogLevel
						.requiresLocation(code);
				final boolean needsFlush = LogLevel.requiresFlush(code);
				final long timestamp = System.currentTimeMillis();
				String out;
				final String dist;
				String ed = exceptionDetails;

				// Null details become empty so the pipe-delimited line always has eight fields.
				if (ed == null)
				{
					ed = "";
				}

				try
				{
					final String NEW_LINE = System.getProperty("line.separator");

					if (NEW_LINE == null)
					{
						// Line breaks are flattened to spaces because readMessages parses one
						// record per line. Message, details and class name are also cleaned of
						// line breaks and '|' before the record is built.
						ed = ed.replace("\n", " ");
					} else if (ed.contains(NEW_LINE))
					{
						ed = ed.replace(NEW_LINE, " ");
					}
					out = message;

				} catch (Exception ex)
				{
					dist = " + (Error getting sys property-NEW_LINE: "
							+ System.getProperty("line.separator") + ")";
					out = message + dist;
				}

				out = cleanField(out);
				ed = cleanField(ed);

				String logMessage;
				if (isGpsReq)
				{
					final double lat = GoogleLocationService.getLatitude();
					final double lon = GoogleLocationService.getLongitude();
					final double alt = GoogleLocationService.getAltitude();
					boolean hasLocation = true;
					// If any coordinate is invalid, all three are written as 0.0 so the field
					// count stays fixed.
					if (lat == TUException.getInvalidValue()
							|| lon == TUException.getInvalidValue()
							|| alt == TUException.getInvalidValue())
					{
						hasLocation = false;
					}

					if (hasLocation)
					{
						logMessage = String.valueOf(timestamp) + "|"
								+ String.valueOf(code) + "|" + out + "|" + ed
								+ "|" + cleanField(className) + "|"
								+ String.valueOf(lat) + "|"
								+ String.valueOf(lon) + "|"
								+ String.valueOf(alt);
					} else
					{
						logMessage = String.valueOf(timestamp) + "|"
								+ String.valueOf(code) + "|" + out + "|" + ed
								+ "|" + cleanField(className) + "|0.0|0.0|0.0";
					}
				} else
				{
					logMessage = String.valueOf(timestamp) + "|"
							+ String.valueOf(code) + "|" + out + "|" + ed + "|"
							+ cleanField(className) + "|0.0|0.0|0.0";
				}

				// dump out to disk
				final long currentLogSize = logSize;

				// Uses the size seen before this line is added. Once set here, AppendLogsTask
				// stops writing.
				if (currentLogSize >= MAX_FILE_BYTES)
				{
					overSizeLimit = true;
				}

				if (buffer == null)
				{
					buffer = new LogBuffer();
				}
				buffer.add(logMessage);

				// Lines stay buffered until the size reaches 512 KiB, or the level needs location
				// or a flush. Only the first two conditions also trigger an export.
				if (currentLogSize >= FLUSH_BYTES || isGpsReq || needsFlush)
				{
					try
					{
						final List<String> lines = buffer.getLines();

						SdkGlobals
								.getGenExecutor()
								.execute(
										new AppendLogsTask(
												lines,
												(currentLogSize >= FLUSH_BYTES || isGpsReq) ? true
														: false, isGpsReq));

					} catch (final Exception e)
					{
						e.printStackTrace();
					}
				}

				printLog(code, className, out);
			} else
			{
				printLog(LogLevel.INFO.code, TAG,
						"TULogger not initialized correctly.  Logging disabled.");
			}
		}
	}

	private void handleUploadResult(boolean zipMode)
	{
		final boolean success = uploadFile(zipMode);

		// Re-creates the info file and recomputes the size after uploadFile may have reset the
		// directory.
		setUp();

		if (success)
		{
			printLog(LogLevel.INFO.code, "TULog", "Logs Uploaded Successfully");
			failureCount = 0;
			setPendingExport(false);
		} else
		{
			printLog(LogLevel.WARNING.code, "TULog", "Logs Upload Failed");
			// After errorLimit consecutive failures (3 by default), canUpload pauses uploads for
			// timerDelayMs, one hour by default.
			failureCount++;
			setPendingExport(true);
		}
	}

	final void uploadAsync(boolean zipMode)
	{
		boolean uploadEnabled = canUpload();
		boolean hasInternetConnection = CellInfoUtils
				.isWifiConnected(config.getContext());

		String message = "";

		if (hasInternetConnection && uploadEnabled)
		{

			// exporting is set before submission, and UploadTask clears it when finished. If
			// submit throws, the flag stays true and later exports are skipped.
			if (!exporting)
			{
				exporting = true;
				try
				{
					UploadTask uploadTask = new UploadTask(zipMode);

					TaskDispatcher.submit(uploadTask, "EXPORT_LOGS_SDK");
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

		} else
		{
			if (!hasInternetConnection)
			{
				message = "Connect to Wifi To Upload Error Logs";
			} else
			{
				message = "Unable to export at this time";
			}
			printLog(LogLevel.WARNING.code, "TULog", message);
		}
	}

	/**
	 * Uploads the existing zip file (zipMode) or a newly zipped copy of the
	 * logs, and resets the logs after a successful upload.
	 *
	 * @param zipMode
	 *            true to upload the existing zip file
	 * @return true if the upload succeeded
	 */
	private boolean uploadFile(boolean zipMode)
	{

		// no other uploads will be accepted until this one is done
		synchronized (uploadLock)
		{

			try
			{
				if (zipMode)
				{
					File zipFile = findExistingZip();

					boolean uploadSuccess = false;

					if (zipFile != null)
					{
						uploadSuccess = uploadZip(zipFile);
					}

					if (uploadSuccess)
					{
						// reset with exportZips false also deletes the zip just uploaded.
						reset(false, false);
						return true;
					} else
					{
						return false;
					}
				} else
				{
					File zipFile = zipLogs();

					boolean uploadSuccess = false;

					// A null or empty zip means nothing was built, for example with no messages.
					// Logs are reset and the result is reported as failure.
					if (zipFile != null && zipFile.length() != 0)
					{
						uploadSuccess = uploadZip(zipFile);
					} else
					{
						reset(false, zipFile == null);
						return false;
					}

					if (uploadSuccess)
					{
						reset(false, false);
						return true;
					} else
					{
						return false;
					}
				}

			} catch (Exception e)
			{
				printLog(LogLevel.WARNING.priority, TAG, e.getMessage());
				return false;
			}
		}
	}

	protected final File zipLogs()
	{
		try
		{
			// The temporary JSON path is the log path plus "_" and the current milliseconds, for
			// example "log_1700000000000". The zip adds ".zip".
			final String ts = config.getLogFile().getAbsolutePath() + "_"
					+ String.valueOf(System.currentTimeMillis());

			final JSONObject json = buildPayload();

			if (json == null)
			{
				return null;
			}

			File jsonFile = null;
			// When over the size limit, the JSON is still written if it has messages. buildPayload
			// returns null for no messages, so this case always holds.
			if (!overSizeLimit || hasMessages(json))
			{
				// write out messages so they can be included
				BufferedWriter bw = null;

				try
				{
					jsonFile = new File(ts);
					bw = new BufferedWriter(new OutputStreamWriter(
							new FileOutputStream(jsonFile), "UTF-8"));
					String toWrite = json.toString();
					bw.write(toWrite);
					bw.close();
				} catch (Exception e)
				{
					if (bw != null)
					{
						try
						{
							bw.close();
						} catch (IOException ioEx)
						{
							ioEx.printStackTrace();
						}
					}

					if (jsonFile != null && jsonFile.isFile())
					{
						if (!jsonFile.delete())
						{
							Log.w(TAG, "Could not delete file");
						}
					}

					e.printStackTrace();
				}
			}

			// delete the log and info files
			if (!config.getLogFile().delete())
			{
				Log.w(TAG, "Could not delete main config file");
			}

			if (!config.getInfoFile().delete())
			{
				Log.w(TAG, "Could not delete main info file");
			}

			final String finalDest = ts + ".zip";
			File fileDest = new File(finalDest);
			File oldZipFile = findExistingZip();

			// if an old zip exists, put the json file into it
			// instead of creating a new zip
			if (oldZipFile != null)
			{
				// jsonFile may be null here if the write failed. The old zip is then renamed to
				// the new timestamped name.
				SdkUtilityFunctions.replaceFileInZip(oldZipFile, jsonFile);

				// rename
				if (!oldZipFile.renameTo(fileDest))
				{
					Log.w(TAG, "Could not rename oldZipFile");
				}
			} else
			{
				SdkUtilityFunctions.zipDirectory(config.getDirectory(), fileDest);
			}

			if (jsonFile != null && jsonFile.exists())
			{
				if (!jsonFile.delete())
				{
					Log.w(TAG, "Could not delete jsonFile");
				}
			}

			if (fileDest.exists())
			{
				return fileDest;
			}
		} catch (final IOException e1)
		{
			Log.e(TAG,
					"IOException in smartZipDirectory(): " + e1.getMessage());
			e1.printStackTrace();
		} catch (Exception e1)
		{
			Log.e(TAG, "Exception in smartZipDirectory(): " + e1.getMessage());
			e1.printStackTrace();
		}
		return null;
	}

	private File findExistingZip()
	{
		ArrayList<File> oldZips = SdkUtilityFunctions.listFilesWithExtension(
				config.getDirectory(), "zip");

		// more than one zip is unexpected; the first one is used
		if (oldZips.size() >= 2)
		{
			printLog(LogLevel.ERROR.code, "TULog",
					"Multiple zip files found when only 1 is expected");
			return oldZips.get(0);
		} else if (oldZips.size() == 1)
		{
			return oldZips.get(0);
		} else
		{
			return null;
		}
	}

	private boolean uploadZip(File zip)
	{
		boolean uploadStatus = false;

		try
		{
			uploadStatus = FileUploader.uploadFile(config.getContext(),
					config.getDeploymentKey(), config.getSdkReportingName(),
					zip, true);
		} catch (Exception e)
		{
			e.printStackTrace();
			uploadStatus = false;
		}

		return uploadStatus;
	}

	/**
	 * Reads Info File and Message Array to produce JSONOBject
	 *
	 * @return JSONObject
	 *         containing the values from the files that were read, or null if
	 *         there are no messages
	 */
	private JSONObject buildPayload()
	{
		JSONObject infoJson = null;
		JSONArray messageJson = null;
		JSONObject json = null;

		infoJson = readInfo();
		messageJson = readMessages();

		// readInfo may return null, in which case "device" is stored as null. readMessages never
		// returns null.
		if (messageJson.length() == 0)
		{
			return null;
		} else
		{
			try
			{
				json = new JSONObject();
				json.put("device", infoJson);
				json.put("messages", messageJson);
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return json;
	}

	/**
	 * Reads the Information File containing device specific information.
	 *
	 * @return JSONObject, or null if the file could not be read
	 *
	 */
	final JSONObject readInfo()
	{
		JSONObject json = null;
		BufferedReader br = null;

		try
		{
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					config.getInfoFile()), "UTF-8"));

			String line = null;
			StringBuilder jsonString = new StringBuilder();

			while ((line = br.readLine()) != null)
			{
				jsonString.append(line);
			}
			br.close();

			json = new JSONObject(jsonString.toString());
		} catch (Exception ex)
		{
			ex.printStackTrace();
			if (br != null)
			{
				try
				{
					br.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return json;
	}

	/**
	 * Reads in all message lines from the logFile and returns it as a JSONArray
	 * object.
	 *
	 * @return the JSONArray object with the information read in from the file,
	 *         empty if reading failed
	 */
	final JSONArray readMessages()
	{
		JSONArray msgArray = new JSONArray();
		// line starts as a placeholder so the error message has a value if opening the file fails.
		String line = String.valueOf(TUException.getDefaultValue());
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(config.getLogFile()), "UTF-8"));

			while ((line = br.readLine()) != null)
			{
				if (!line.isEmpty())
				{
					// Expects eight pipe-separated fields. Fewer fields or a non-numeric number
					// field throws, and only that line is skipped.
					try
					{
						final String jsonTokens[] = line.split("\\|");
						Map<String, Object> map = new HashMap<String, Object>();

						map.put("timestamp", Long.parseLong(jsonTokens[0]));
						map.put("code", Integer.parseInt(jsonTokens[1]));
						map.put("message", jsonTokens[2]);
						map.put("stackTrace", jsonTokens[3]);
						map.put("className", jsonTokens[4]);
						Map<String, Object> locationMap = new HashMap<String, Object>();
						locationMap.put("latitude", Double.parseDouble(jsonTokens[5]));
						locationMap
								.put("longitude", Double.parseDouble(jsonTokens[6]));
						locationMap
								.put("altitude", Double.parseDouble(jsonTokens[7]));
						map.put("location", new JSONObject(locationMap));
						JSONObject msgJson = new JSONObject(map);
						// add the newly constructed json object to an array of other
						// json objects
						msgArray.put(msgJson);
					} catch (final Exception lineEx)
					{
						printLog(LogLevel.ERROR.code, TAG, "Problem reading json line: "
								+ lineEx.getMessage() + " [" + line + "]");
					}
				}
			}

			br.close();
		} catch (final Exception ex)
		{
			printLog(
					LogLevel.ERROR.code,
					TAG,
					"Problem reading json line: " + ex.getMessage() + " ["
							+ line + "]");
			if (br != null)
			{
				try
				{
					br.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			return new JSONArray();
		}
		return msgArray;
	}

	final boolean canUpload()
	{
		// This call has a side effect: at the limit it disables uploads and starts the one-hour
		// reset timer when uploads were still enabled.
		if ((failureCount < getErrorLimit()) && uploadEnabled)
		{
			return enableUploads();
		}
		return disableUploads();
	}

	/**
	 * Sets a boolean value in shared preferences file indicating that the logs
	 * need to be exported
	 *
	 * @param pending
	 *            true if pending, false otherwise
	 */
	protected final void setPendingExport(boolean pending)
	{
		Context context = config.getContext();
		if (context != null)
		{
			try
			{
				SdkPrefs
						.putStringDefaultPref(context, "sharedPreferencePendingExportLogs",
										 String.valueOf(pending));
			} catch (Exception ex)
			{
				Log.e(TAG, ex.getMessage());
			}
		}
	}

	/**
	 * Loads the error flag value into memory
	 */
	private void loadErrorFlag()
	{
		Context context = config.getContext();
		if (context != null)
		{
			try
			{
				hasErrors = Boolean.valueOf(SdkPrefs.getPreference(
						context, "GetHasErrorInLogs"));
			} catch (Exception ex)
			{
				hasErrors = false;
			}
		}
	}

	/**
	 * Returns whether or not the app has error related to logs
	 *
	 * @return true if the logs have an error, false otherwise
	 */
	protected final boolean hasErrorInLogs()
	{
		return hasErrors;
	}

	/**
	 * Sets a boolean value in shared preferences file indicating that there is
	 * an error related to logs
	 *
	 * @param hasError
	 *            true if there is an error, false otherwise
	 */
	protected final void setErrorFlag(boolean hasError)
	{
		hasErrors = hasError;
		Context context = config.getContext();
		if (context != null)
		{
			try
			{
				SdkPrefs.putStringDefaultPref(context,
						"GetHasErrorInLogs", String.valueOf(hasError));
			} catch (Exception ex)
			{
				Log.e(TAG, ex.getMessage());
			}
		}
	}

	/**
	 * @return gets the errorLimit, the number of failures after which
	 *         uploading is paused
	 */
	private int getErrorLimit()
	{
		return errorLimit;
	}

	/**
	 * @param value
	 *            the errorLimit, the number of failures after which
	 *            uploading is paused
	 */
	final void setErrorLimit(int value)
	{
		errorLimit = value;
	}

	/**
	 * @return errorCount
	 */
	final int getFailureCount()
	{
		return failureCount;
	}

	/**
	 * Disables upload attempts
	 *
	 * @return true if the uploads were disabled, false otherwise
	 */
	private boolean disableUploads()
	{
		if (uploadEnabled)
		{
			uploadEnabled = false;
			scheduleReset();
		}
		return uploadEnabled;
	}

	/**
	 * Enables uploads
	 *
	 * @return true
	 */
	private boolean enableUploads()
	{
		uploadEnabled = true;
		return true;
	}

	/**
	 * Resets all error count to 0
	 */
	final void resetFailure()
	{
		enableUploads();
		failureCount = 0;
	}

	/**
	 * Schedules a task that resets the error count after timerDelayMs
	 */
	private void scheduleReset()
	{
		if (rotationTimer != null)
		{
			// A cancelled Timer cannot be reused, so a new one replaces it. This keeps a single
			// pending reset.
			rotationTimer.cancel();
			rotationTimer.purge();
		}
		rotationTimer = new Timer();
		rotationTimer.schedule(new ResetTimerTask(), timerDelayMs);
	}

	/**
	 * Resets failure count. called from Timer
	 *
	 */
	private class ResetTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			resetFailure();
			// Cancels this task, not the Timer, so the Timer thread stays alive until replaced.
			cancel();
		}
	}

	class AppendLogsTask implements Runnable
	{
		private boolean exportAfter;
		private boolean markError;
		private List<String> lines;

		protected AppendLogsTask(final List<String> lines,
				final boolean exportAfter, final boolean markError)
		{
			this.exportAfter = exportAfter;
			this.markError = markError;
			this.lines = lines;
		}

		@Override
		public void run()
		{
			try
			{
				final BufferedWriter bw = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(
								config.getLogFile(), true), "UTF-8"));

				boolean complete = false;

				try
				{
					// When over the limit, lines are dropped, yet the task still completes, and
					// the error flag and export still apply.
					if (!overSizeLimit)
					{
						for (int i = 0; i < lines.size(); i++)
						{
							bw.write((lines.get(i)) + "\n");
							// Counts chars plus the newline, not UTF-8 bytes, so the tracked size
							// can undercount multi-byte text.
							logSize += (lines.get(i).length() + 1);
						}
					}

					bw.flush();
					bw.close();
					complete = true;
				} catch (Exception e)
				{
					e.printStackTrace();
					try
					{
						bw.flush();
						bw.close();
					} catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				if (complete)
				{
					if (markError)
					{
						setErrorFlag(true);
					}

					if (exportAfter)
					{
						// Writing completed, so queue an upload of the file just appended.
						exportLogs();
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	class UploadTask implements Runnable
	{
		private boolean zipMode;

		protected UploadTask(boolean zipMode)
		{
			this.zipMode = zipMode;
		}

		@Override
		public void run()
		{
			try
			{
				// Cleared after setUp. If uploadFile or setUp throws, it stays true and blocks
				// further uploads.
				exporting = true;

				final boolean success = uploadFile(zipMode);

				setUp();

				exporting = false;

				if (success)
				{
					printLog(LogLevel.INFO.code, "TULog",
							"Logs Uploaded Successfully");
					failureCount = 0;
				} else
				{
					printLog(LogLevel.ERROR.code, "TULog",
							"Logs Failed to Upload Successfully");
					failureCount++;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	static class ExportTask implements Runnable
	{
		@Override
		public void run()
		{
			if (activeExporter != null)
			{
				activeExporter.uploadPending();
			}
		}
	}

	private static String cleanField(String value)
	{
		if (value == null)
		{
			return null;
		}
		return value.replace("\r", " ").replace("\n", " ").replace("|", " ");
	}

	private void printLog(int type, String TAG, String message)
	{
	}
}
