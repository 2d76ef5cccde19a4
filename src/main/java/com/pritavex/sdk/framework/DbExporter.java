package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.File;

/**
 * DbExporter manages the exporting of an internal sqlite database.
 */
final class DbExporter {

    /** The Constant TAG. */
    private static final String TAG = "TUExportDB";

    /** The Constant EXPORT_RESULT_FLAG. */
    private static final String EXPORT_RESULT_FLAG = "Export_Result_Flag";

    /** The Constant CONNECTIVITY_ISSUE_FLAG. */
    private static final String CONNECTIVITY_ISSUE_FLAG = "CONNECTIVITY_ISSUE_Flag";

    /** The Constant DB_CLEAR_REQUEST_FLAG. */
    private static final String DB_CLEAR_REQUEST_FLAG = "DB_CLEAR_REQUEST_Flag";

    /**
     * Starts a background thread that exports the database, uploads it to the server and
     * broadcasts the result.
     *
     * @param c Context for file access and broadcasting
     * @param userID A user ID used to name the uploaded file
     * @param db A writable database instance, cleared after the export when requested
     * @param destination The upload destination
     * @param fromStart A flag passed back in the result broadcast
     */
    protected static void startExport(final Context c, final String userID,
            final SQLiteDatabase db, final String destination, final boolean fromStart) {
        try {
            final ExportRunnable runnable = new ExportRunnable(new DatabaseParams(c, userID, db,
                    destination, fromStart));
            // The thread never returns a value; the outcome is reported only through the broadcast
            // sent by the runnable.
            new Thread(runnable).start();
        } catch (final InternalError e) {
            Logger.log(LogLevel.WARNING.code, DbExporter.TAG,
                    "InternalError while starting exportDB thread.", null);
        } catch (final OutOfMemoryError e) {
            Logger.log(LogLevel.WARNING.code, DbExporter.TAG,
                    "OOM while starting exportDB thread.", null);
        }
    }

    /**
     * Manually export database outside of exportdb thread.
     *
     * @param c the c
     * @param userID the user id
     * @param destination the destination
     * @param isAutoFlush the is auto flush
     * @return the bundle
     */
    protected static Bundle exportDatabase(final Context c, final String userID,
            final String destination, final boolean isAutoFlush) {
        return doExport(c, userID, destination, isAutoFlush);
    }

    /**
     * Do export.
     *
     * @param c the c
     * @param userID the user id
     * @param destination the destination
     * @param isAutoFlush the is auto flush
     * @return the bundle
     */
    private static Bundle doExport(final Context c, final String userID, final String destination,
            final boolean isAutoFlush) {
        final Bundle bundle = new Bundle();

        boolean result = false;
        try {

            // Save current time in seconds.
            final long time = System.currentTimeMillis() / 1000L;
            // Auto-flush skips archiving and relies on a TEMPZIP.zip that is already there.
            if (!isAutoFlush) {
                SdkUtilityFunctions.archiveDatabase(c, userID);
            }
            final File zipFile = new File(c.getFilesDir() + "/TEMPZIP.zip");
            // With no archive there is nothing to send, so all three flags are false and the
            // database is kept.
            if ((!zipFile.exists()) || (!zipFile.isFile())) {
                SdkUtilityFunctions.deleteTempFiles(c, null);
                bundle.putBoolean(DbExporter.EXPORT_RESULT_FLAG, false);
                bundle.putBoolean(DbExporter.CONNECTIVITY_ISSUE_FLAG, false);
                bundle.putBoolean(DbExporter.DB_CLEAR_REQUEST_FLAG, false);
                return bundle;
            }

            // When the mobile quota cannot cover the upload, the data is still flagged for
            // clearing, so it is dropped, not kept for later.
            if (CellInfoUtils.isMobileNetwork(c)
                    && !NetworkQuota.hasQuotaFor(c, zipFile.length())) {
                if (!SdkUtilityFunctions.deleteTempFiles(c, zipFile.getAbsolutePath())) {
                    Logger.log(LogLevel.WARNING.priority, DbExporter.TAG,
                            "Could not delete dbFile - no quota left", null);
                }
                bundle.putBoolean(DbExporter.EXPORT_RESULT_FLAG, false);
                bundle.putBoolean(DbExporter.CONNECTIVITY_ISSUE_FLAG, false);
                bundle.putBoolean(DbExporter.DB_CLEAR_REQUEST_FLAG, true);
                return bundle;
            }

            // The upload name takes the user ID and the epoch seconds, e.g. "u1_1700000000.zip".
            final String zipPath = c.getFilesDir() + "/" + userID + "_" + time + ".zip";
            final File zipOutputFile = new File(zipPath);
            if ((SdkUtilityFunctions.zipFiles(zipFile, zipOutputFile)) && (zipOutputFile.exists())
                    && zipOutputFile.length() != 0) {
                result = FileUploader.uploadFile(c, destination, userID, zipOutputFile, false);
                if (result) {
                    bundle.putBoolean(DbExporter.CONNECTIVITY_ISSUE_FLAG, false);
                    if (!SdkUtilityFunctions.deleteTempFiles(c, null)) {
                        Logger.log(LogLevel.WARNING.priority, DbExporter.TAG,
                                "Could not delete dbFile 2)", null);
                    }
                } else {
                    bundle.putBoolean(DbExporter.CONNECTIVITY_ISSUE_FLAG, true);
                    // After a failed upload the clear flag below is still true, so the database is
                    // cleared even though the upload failed.
                    if (!SdkUtilityFunctions.deleteTempFiles(c, zipFile.getAbsolutePath())) {
                        Logger.log(LogLevel.WARNING.priority, DbExporter.TAG,
                                "Could not delete temp files 3", null);
                    }
                }
                bundle.putBoolean(DbExporter.EXPORT_RESULT_FLAG, result);
                bundle.putBoolean(DbExporter.DB_CLEAR_REQUEST_FLAG, true);
                return bundle;
            }

            // Zipping failed or gave an empty file, so the database is kept for another try.
            SdkUtilityFunctions.deleteTempFiles(c, null);
            bundle.putBoolean(DbExporter.EXPORT_RESULT_FLAG, false);
            bundle.putBoolean(DbExporter.CONNECTIVITY_ISSUE_FLAG, false);
            bundle.putBoolean(DbExporter.DB_CLEAR_REQUEST_FLAG, false);
            return bundle;

        } catch (final Exception e) { // any other errors
            Logger.log(LogLevel.WARNING.priority, DbExporter.TAG,
                    "Exception during Exporting files: " + e.getMessage(), e);
            try {
                final boolean sucess = SdkUtilityFunctions.deleteTempFiles(c, null);
                if (!sucess) {
                    Logger.log(LogLevel.WARNING.priority, DbExporter.TAG,
                            "Could not delete temp files 4", null);
                }
            } catch (final Exception ex) {
                Logger.log(LogLevel.ERROR.priority, DbExporter.TAG,
                        "Could not delete temp files 5.", ex);
            }

            bundle.putBoolean(DbExporter.EXPORT_RESULT_FLAG, false);
            bundle.putBoolean(DbExporter.CONNECTIVITY_ISSUE_FLAG, true);
            // result is true only if the upload succeeded before the exception, so cleared data is
            // always data already uploaded.
            bundle.putBoolean(DbExporter.DB_CLEAR_REQUEST_FLAG, result);
            return bundle;
        }

    }

    /**
     * Send export result.
     *
     * @param c the c
     * @param result the result
     * @param fromStart the from start
     */
    private static void sendExportResult(final Context c, final Boolean result,
            final Boolean fromStart) {
        try {
            // Unboxing throws on a null result; the catch below then logs it and no broadcast is
            // sent.
            if (result) {
                DbUtilities.setSizeWarningSent(false);
            }
            broadcastExportResult(c, result, fromStart);
        } catch (final Exception e) {
            Logger.log(LogLevel.WARNING.priority, DbExporter.TAG, "Warning: " + e.getMessage(),
                    e);
        }
    }

    /**
     * Broadcast export result.
     *
     * @param c the c
     * @param result the result
     * @param fromStart the from start
     */
    private static void broadcastExportResult(final Context c, final boolean result,
            final boolean fromStart) {
        final Intent i = new Intent();
        i.setAction(TelemetryKeys.getExportCompleteKey());
        i.putExtra(TelemetryKeys.getExportSuccessKey(), result);
        i.putExtra(TelemetryKeys.getExportFromStartKey(), fromStart);
        LocalBroadcaster.getInstance(c).dispatch(i);
    }

    /**
     * The Class ExportRunnable.
     */
    static class ExportRunnable implements Runnable {

        /** The request. */
        private DatabaseParams request;

        /**
         * Instantiates a new export runnable.
         *
         * @param params the params
         */
        protected ExportRunnable(final DatabaseParams params) {
            this.request = params;
        }

        /**
         * Run.
         */
        @Override
        public void run() {

            try {
                // The request's key and table fields serve as the user ID and destination here.
                final Bundle bundle = doExport(request.context, request.key, request.table, false);
                bundle.putBoolean("FROM_START", request.enabled);

                // Tables are cleared before the broadcast, so listeners see a database that is
                // already cleared.
                if (bundle.getBoolean(DbExporter.DB_CLEAR_REQUEST_FLAG, false)) {
                    try {
                        DbUtilities.clearAllTables(request.database, true);
                    } catch (final Exception e) {
                        Logger.log(LogLevel.ERROR.priority, DbExporter.TAG,
                                "Cannot clear DB after manual export attempt", e);
                    }
                }

                final BundleParams params = new BundleParams(bundle, request);

                final Bundle exportBundle = params.bundle;
                final boolean result = exportBundle.getBoolean(DbExporter.EXPORT_RESULT_FLAG, false);
                final boolean fromStart = exportBundle.getBoolean("FROM_START", false);
                sendExportResult(params.params.context, result, fromStart);
            } catch (final Exception e) {
                Logger.log(LogLevel.ERROR.priority, DbExporter.TAG,
                        "Exception during manual export(ExportDBRunnable).", e);
            }
        }
    }
}
