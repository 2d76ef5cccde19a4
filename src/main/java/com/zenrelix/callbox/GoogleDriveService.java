package com.zenrelix.callbox;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.zenrelix.lib.log.LogConfig;
import com.zenrelix.lib.util.SharedPreferencesCompat;
import com.squareup.tape.QueueFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;


/**
 * Background uploader that drains the Drive queue file one entry at a time: find or create the
 * folders, create an empty Drive file, write the local bytes into it, then move to the next entry.
 */
public class GoogleDriveService extends Service implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = "GDriveUtil";
    private static final String GDRIVE_CALL_X_FOLDER = "mycallbox";
    private static final String GDRIVE_ALL_RECORDINGS_FOLDER = "allcalls";
    private static final String GDRIVE_FAVORITES_FOLDER = "favorites";
    /**
     * Upper bound on one run: 1000*60*20 = 1,200,000 ms, which is 20 minutes, counted from
     * startTime.
     */
    protected static final int SEND_TIMEOUT = 1000*60*20;
    private static final String FOLDER_MIME_TYPE="application/vnd.google-apps.folder";
    public static final int G_DRIVE_NOTIFICATION_ID = 333;
    private GoogleApiClient googleApiClient;
    private DriveId callXFolderId = null;
    private DriveId allRecordingsFolderId = null;
    private DriveId favoritesFolderId = null;
    private long startTime = 0;
    boolean timeout = false;
    /**
     * Static guard against starting a second run while one is in progress. Every path that ends a
     * run resets it to false, or later calls to runThisService return early.
     */
    static boolean alreadyRunning;


    static private GoogleDriveService instance = null;

    /**
     * Starts the service only when it is not already running, the queue has entries, and the
     * Wi-Fi-only setting is satisfied.
     */
    public static void runThisService(Context context) {

        if(alreadyRunning) {
            if (LogConfig.DEBUG) {
                Log.d(TAG, "Gdrive Service already running, returning...");
            }
            return;
        }

        // If the queue can't be read, isQueueEmpty reports false, so the service still starts.
        boolean empty = isQueueEmpty(context);
        if(empty) {
            return;
        }

        if(MainAppData.getInstance().getWifiOnlyGdrive()) {
            boolean wifionAndConnected = Util.checkWifiOnAndConnected();
            if(!wifionAndConnected) {
                return;
            }
        }

        if (LogConfig.DEBUG) {
            Log.d(TAG, "Starting Gdrive Service...");
        }

        // Set before starting the service so that overlapping calls see it. It is reset in the
        // catch if the start throws.
        alreadyRunning = true;
        try {
            Intent i = new Intent(context, GoogleDriveService.class);
            // From O onwards a background start has to go through startForegroundService, and the
            // service must then call startForeground, which onStartCommand does.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(i);
            } else {
                ContextCompat.startForegroundService(context, i);
            }
        } catch (Exception ex) {
            alreadyRunning = false;
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }

    /**
     * Returns false on any exception, which callers treat as "has work".
     */
    private static boolean isQueueEmpty(Context context) {
        boolean empty = false;
        try {
            FileUtil fileUtil = new FileUtil(context);
            File queuefile = fileUtil.getQueuefileGdrive();
            QueueFile queueFile = new QueueFile(queuefile);
            empty = queueFile.isEmpty();
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
        return empty;
    }

    /**
     * Reads the head of the queue without removing it. The entry stays queued until editContents
     * finishes or it is dropped.
     */
    private gDriveData getNextFile() {
        try {
            // Cleared on every call, so timeout reflects only the latest check.
            timeout = false;
            long ts = System.currentTimeMillis();
            if((ts - startTime) > SEND_TIMEOUT) {
                timeout = true;
                return null;
            }
            // Same queue file name as in resetQueueFile and removeCurrentFile. All three must
            // match.
            File file = new File(getFilesDir(), "queue-file-gdrive");
            QueueFile queueFile = new QueueFile(file);
            byte[] rawData = queueFile.peek();
            queueFile.close();
            if (rawData != null) {
                // A queue entry is a local file path, and its text also decides the target folder
                // in initFile.
                String rawString = new String(rawData);
                gDriveData gda = new gDriveData();
                File innerFile = new File(rawString);
                gda.mfile = innerFile;
                gda.strFolder = rawString;
                gda.timestamp = System.currentTimeMillis();
                return gda;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            resetQueueFile();
        }
        return null;
    }

    private void resetQueueFile() {
        try {
            File filefrompath = new File(getFilesDir(), "queue-file-gdrive");
            QueueFile queueFile = new QueueFile(filefrompath);
            queueFile.clear();
            queueFile.close();
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


    /**
     * Removes the head entry and returns its path, or null if reading or removing fails.
     */
    private String removeCurrentFile() {

        try {
            File file = new File(getFilesDir(), "queue-file-gdrive");
            QueueFile queueFile = new QueueFile(file);
            byte[] rawData = queueFile.peek();
            String localSelectedPath = new String(rawData);
            queueFile.remove();
            queueFile.close();
            return localSelectedPath;
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
        return null;
    }


    /**
     * Polls connectivity up to 10 times, one second apart, so it can block for about 10 seconds.
     * It must run off the main thread.
     */
    private boolean isDeviceOnline() {

        for(int i = 0; i < 10; i++){
            try {
                Thread.sleep(1000);
                ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (LogConfig.DEBUG) {
                        Log.d(TAG, "Device Online! ");
                    }
                    return true;
                }
                if (LogConfig.DEBUG) {
                    Log.d(TAG, "Device NOT Online sleeping....");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
                // Any exception ends polling at once and reports offline.
                return false;
            }
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Must follow ContextCompat.startForegroundService promptly on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForeground();
        }

        // The client is kept across repeated start commands so that callbacks stay registered on
        // one instance.
        if(googleApiClient == null) {
            InitGoogleDrive();
        }

        // Worker thread because isDeviceOnline sleeps.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (LogConfig.DEBUG) {
                    Log.d(TAG, "Gdrive Service Started!");
                }
                boolean onLine = isDeviceOnline();
                if(!onLine) {
                    alreadyRunning = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // stopSelf is called only on O and later. Below O the service is left
                        // running after the flag is cleared.
                        stopSelf();
                    }
                    return;
                }
                // The SEND_TIMEOUT window starts here, after the network check, not at service
                // start.
                startTime = System.currentTimeMillis();
                try {
                    uploadFile();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    alreadyRunning = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopSelf();
                    }
                } finally {
                    Log.i(TAG, "Service exited...");
                }
            }
        });
        thread.start();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void startForeground() {
        if (LogConfig.DEBUG) {
            Log.d(TAG, "startForeground");
        }

        Notification notification;
        // When the icon is hidden or notifications are off, a blank notification with an empty
        // icon is still posted, because foreground start needs one.
        if(MainAppData.getInstance().getHideIcon() || !MainAppData.getInstance().getDisplayNotifications())
        {
            notification = new NotificationCompat.Builder(this, "channel_04")
                    .setContentTitle("")
                    .setContentText("")
                    .setSmallIcon(R.drawable.empty).build();
        } else {
            notification = new NotificationCompat.Builder(this, "channel_04")
                    .setContentTitle(getString(R.string.google_drive))
                    .setContentText(getString(R.string.uploading))
                    .setSmallIcon(R.drawable.ic_cloud_upload_white_24dp).build();
        }
        startForeground(G_DRIVE_NOTIFICATION_ID, notification);
    }

    /**
     * When not connected, connect() is asynchronous and work resumes in onConnected or stops in
     * onConnectionFailed.
     */
    public void uploadFile() {

        if (!googleApiClient.isConnected()) {
            Log.i(TAG, "Upload file, trying to connect...");
            googleApiClient.connect();
        } else {
            Log.i(TAG, "Already Connected, uploading...");

            // Cached folder ids skip the Drive folder search.
            if(checkFoldersInPreferences()) {
                uploadToDrive();
            } else {
                findVoiceXFolder();
            }
        }
    }

    /**
     * One step of the upload loop. It is called again from requestSyncCompleted after each file,
     * until getNextFile returns null.
     */
    private void uploadToDrive() {

        // When setGdriveRetryCount(1) returns false, the head entry is dropped, marked not synced,
        // and the count reset, so one entry cannot stall the queue.
        if(!MainAppData.getInstance().setGdriveRetryCount(1)) {
           String removedPath = removeCurrentFile();
           CallDataManager.getInstance().updateSyncStatus(removedPath, FileUtil.SYNC_STATUS_NOT_SYNCED);
           MainAppData.getInstance().setGdriveRetryCount(0);
        }

        gDriveData gda = getNextFile();

        if(gda != null) {
            // The Wi-Fi-only setting is checked again before each file, because the network can
            // change during a run.
            if (MainAppData.getInstance().getWifiOnlyGdrive()) {
                boolean wifionAndConnected = Util.checkWifiOnAndConnected();
                if (!wifionAndConnected) {
                    alreadyRunning = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopSelf();
                    }
                    return;
                }
            }
            if (LogConfig.DEBUG) {
                Log.d(TAG, "Starting upload to Drive...");
            }
            Drive.DriveApi.newDriveContents(googleApiClient)
                    .setResultCallback(initFile);
        } else {
            alreadyRunning = false;
            // On timeout the retry count is kept, so the entry still at the head counts as retried
            // on the next run.
            if(!timeout) {
                MainAppData.getInstance().setGdriveRetryCount(0);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopSelf();
            }
        }
    }

    /**
     * Second half of an upload: writes the local bytes into the file created in initFile. It uses
     * blocking await calls, so it runs on its own thread.
     */
    private void editContents(DriveFile df) {
        DriveResource.MetadataResult mdRslt = df.getMetadata(googleApiClient).await();

        try {
           // The local path was stored in the description when the file was created
           String pathname = mdRslt.getMetadata().getDescription();
           File file = new File(pathname);

           DriveApi.DriveContentsResult driveContentsResult = df.open(googleApiClient, DriveFile.MODE_WRITE_ONLY, null).await();

           if (!driveContentsResult.getStatus().isSuccess()) {
               // On open failure the entry stays at the head and the loop is entered again, which
               // retries the same entry subject to the retry count.
               uploadToDrive();
               return;
           }
           DriveContents driveContents = driveContentsResult.getDriveContents();
           OutputStream outputStream = driveContents.getOutputStream();

           if (LogConfig.DEBUG) {
               Log.d(TAG, "Start Reading File" + file.getAbsolutePath());
           }
           FileInputStream inputStream = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int b;
            byte[] d = new byte[1024];
            // Copies in chunks of up to 1024 bytes; only the b bytes actually read are written.
            while ((b = inputStream.read(d)) != -1) {
                bos.reset();
                bos.write(d, 0, b);
                outputStream.write(bos.toByteArray());
            }
           inputStream.close();

           outputStream.flush();
           outputStream.close();

            // The queue entry is removed only after commit is issued, so a failure earlier in this
            // method leaves it queued.
            driveContents.commit(googleApiClient, null);

            CallDataManager.getInstance().updateSyncStatus(file.getAbsolutePath(), FileUtil.SYNC_STATUS_SYNCED);
            MainAppData.getInstance().setGdriveRetryCount(0);
            removeCurrentFile();
            if (LogConfig.DEBUG) {
                Log.d(TAG, "Successfully edited contents");
            }

            // The next file is started from requestSyncCompleted, not here.
            Drive.DriveApi.requestSync(googleApiClient).setResultCallback(requestSyncCompleted);

            if (LogConfig.DEBUG) {
                Log.d(TAG, "Finished with edit sequence");
            }
            return;

        } catch (OutOfMemoryError ex) {
           // A file that cannot be loaded or no longer exists is dropped from the queue so later
           // entries can proceed.
           removeCurrentFile();
           ex.printStackTrace();
           Crashlytics.logException(ex);
       } catch (FileNotFoundException ex) {
           removeCurrentFile();
           ex.printStackTrace();
           Crashlytics.logException(ex);
       } catch (Exception ex) {
           Log.e(TAG, "IOException while appending to the output stream", ex);
           Crashlytics.logException(ex);
        }
        Log.e(TAG, "Error while editing contents");
        alreadyRunning = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopSelf();
        }
    }


    /**
     * Builds the client once with file-level Drive scope. Connection results arrive in onConnected
     * and onConnectionFailed.
     */
    public void InitGoogleDrive() {

        try {
            if(googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(CallRecorderApp.getInstance())
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        alreadyRunning = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopSelf();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        Log.i(TAG, "Connected");
        if(checkFoldersInPreferences()) {
            uploadToDrive();
        } else {
            findVoiceXFolder();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

        alreadyRunning = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopSelf();
        }
    }

    /**
     * Loads the three cached folder ids. It returns true only if all three are known.
     */
    private boolean checkFoldersInPreferences() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CallRecorderApp.getInstance());
        String idCallx = settings.getString("PREF_CALL_X_FOLDER_DRIVE_ID", null);
        if(idCallx!=null) {
            callXFolderId = DriveId.decodeFromString(idCallx);
        }

        String idallrecordings = settings.getString("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", null);
        if(idallrecordings!=null) {
            allRecordingsFolderId = DriveId.decodeFromString(idallrecordings);
        }

        String idfavoritres = settings.getString("PREF_FAVORITES_FOLDER_DRIVE_ID", null);
        if(idfavoritres!=null) {
            favoritesFolderId = DriveId.decodeFromString(idfavoritres);
        }

        if ((callXFolderId != null) && (allRecordingsFolderId != null) && (favoritesFolderId != null)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Folder setup chain: the top folder, then allcalls and favorites inside it. Each callback
     * starts the next step and saves the id it finds.
     */
    private void findVoiceXFolder() {

        if (LogConfig.DEBUG) {
            Log.d(TAG, "Starting findVoiceXFolder");
        }
        final DriveFolder rootFolder = Drive.DriveApi.getRootFolder(googleApiClient);
        Query qCallX = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, GDRIVE_CALL_X_FOLDER))
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, FOLDER_MIME_TYPE))
                .build();

        rootFolder.queryChildren(googleApiClient, qCallX).setResultCallback(findVoiceXFolderDone);
    }

    private void findAllRecordingsFolder() {
        // Requires callXFolderId, so it runs only after the top folder is found.
        DriveFolder rootFolder = callXFolderId.asDriveFolder();

        Query qCallX = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, GDRIVE_ALL_RECORDINGS_FOLDER))
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, FOLDER_MIME_TYPE))
                .build();

        rootFolder.queryChildren(googleApiClient, qCallX).setResultCallback(findAllRecordingsFolderDone);
    }

    private void findFavoritesFolder() {
        DriveFolder rootFolder = callXFolderId.asDriveFolder();

        Query qCallX = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, GDRIVE_FAVORITES_FOLDER))
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, FOLDER_MIME_TYPE))
                .build();

        rootFolder.queryChildren(googleApiClient, qCallX).setResultCallback(findFavoritesFolderDone);
    }

    /**
     * Stored in encoded form so checkFoldersInPreferences can decode it on later runs.
     */
    private void saveFolderDriveId(String prefName, DriveId driveId) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CallRecorderApp.getInstance());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(prefName, driveId.encodeToString());
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * The new contents are created before the target file, so the file is created already holding
     * the empty contents.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> initFile = new ResultCallback<DriveApi.DriveContentsResult>() {

        @Override
        public void onResult(DriveApi.DriveContentsResult result) {

            if (!result.getStatus().isSuccess()) {
                Log.e(TAG, "Error while trying to create new file contents");
                Crashlytics.logException(new RuntimeException(result.getStatus().getStatusMessage()));
                alreadyRunning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopSelf();
                }
                return;
            }

            try {
                // Peeks the same head entry that uploadToDrive checked, because nothing removed it
                // in between.
                gDriveData gda = getNextFile();
                if(gda == null) {
                    Crashlytics.logException(new RuntimeException("gDriveData is null"));
                    alreadyRunning = false;
                    if(!timeout) {
                        MainAppData.getInstance().setGdriveRetryCount(0);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopSelf();
                    }
                    return;
                }

                final String fileName = gda.mfile.getName();
                final String filePath = gda.mfile.getAbsolutePath();

                MetadataChangeSet metadataChangeSet
                        = new MetadataChangeSet.Builder()
                        .setDescription(filePath)
                        .setTitle(fileName)
                        .setMimeType("audio/mp3")
                        .setStarred(false)
                        .build();

                // Any path containing "allcalls" goes to that folder; every other path goes to
                // favorites.
                if(gda.strFolder.contains(GDRIVE_ALL_RECORDINGS_FOLDER)) {
                    allRecordingsFolderId.asDriveFolder().createFile(googleApiClient, metadataChangeSet, result.getDriveContents())
                            .setResultCallback(emptyFileCreated);
                } else {
                    favoritesFolderId.asDriveFolder().createFile(googleApiClient, metadataChangeSet, result.getDriveContents())
                            .setResultCallback(emptyFileCreated);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
                alreadyRunning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopSelf();
                }
            }
        }
    };

    private final ResultCallback<DriveFolder.DriveFileResult> emptyFileCreated = new ResultCallback<DriveFolder.DriveFileResult>() {

        @Override
        public void onResult(DriveFolder.DriveFileResult result) {
            try {
                if (!result.getStatus().isSuccess()) {
                    Log.e(TAG, "Error while trying to create the file");
                    Crashlytics.logException(new RuntimeException(result.getStatus().getStatusMessage()));
                    if (LogConfig.DEBUG) {
                        Log.d(TAG, result.getStatus().toString());
                    }
                    alreadyRunning = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopSelf();
                    }
                    return;
                }

                if (LogConfig.DEBUG) {
                    Log.d(TAG, "Created a file: " + result.getDriveFile().getDriveId());
                }
                final DriveFile driveFile = result.getDriveFile();
                // The thread is needed because editContents blocks on await, which must not run on
                // the callback thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        editContents(driveFile);
                    }
                });
                thread.start();
            } catch (Exception ex) {
                alreadyRunning = false;
                ex.printStackTrace();
            }
        }
    };

    /**
     * Runs after each successful edit. It tells the UI through a local broadcast, then goes on to
     * the next file even if the sync failed.
     */
    ResultCallback<Status> requestSyncCompleted = new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {

            try {

                Intent intent = new Intent(Consts.SYNC_INTENT_NAME);
                CallRecorder.newrecordings = true;
                intent.putExtra("sync_status", 1);
                intent.putExtra("position", 1);
                intent.putExtra("index", 0);
                LocalBroadcastManager.getInstance(CallRecorderApp.getInstance()).sendBroadcast(intent);

                if (LogConfig.DEBUG) {
                    Log.d(TAG, "Sync finished");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }
            if(!status.getStatus().isSuccess()) {
                String errorStr = status.getStatus().getStatusMessage();
                if (LogConfig.DEBUG) {
                    Log.d(TAG, "Sync finished but with an error:"+errorStr);
                }
                Crashlytics.logException(new RuntimeException(errorStr));
            }
            uploadToDrive();
        }
    };

    ResultCallback<DriveApi.MetadataBufferResult> findVoiceXFolderDone = new ResultCallback<DriveApi.MetadataBufferResult>() {

        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {

            if (!result.getStatus().isSuccess()) {
                if(LogConfig.DEBUG) {
                    Log.d(TAG, "Error while searching for callx folder");
                }
                Crashlytics.logException(new RuntimeException(result.getStatus().getStatusMessage()));
                alreadyRunning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopSelf();
                }
                return;
            }
            // Takes the first folder with this title that is not trashed.
            if(result.getMetadataBuffer().getCount() > 0) {
                for (Metadata md : result.getMetadataBuffer()) {
                    if (LogConfig.DEBUG) {
                        Log.d(TAG, "how much?");
                    }
                    if(!md.isTrashed()) {
                        callXFolderId = md.getDriveId();
                        break;
                    }
                }
            }
            // The metadata buffer must be closed to release it.
            result.getMetadataBuffer().close();

            // With no usable top folder, all three folders are created anew rather than searched
            // for.
            if(callXFolderId != null) {
                if (LogConfig.DEBUG) {
                    Log.d(TAG, "Found callx folder");
                }
                saveFolderDriveId("PREF_CALL_X_FOLDER_DRIVE_ID", callXFolderId);
                findAllRecordingsFolder();
            } else {
                if (LogConfig.DEBUG) {
                    Log.d(TAG, "No callx folder");
                }
                createFolders();
            }
        }
    };

    ResultCallback<DriveApi.MetadataBufferResult> findAllRecordingsFolderDone = new ResultCallback<DriveApi.MetadataBufferResult>() {

        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {

            if (!result.getStatus().isSuccess()) {
                if(LogConfig.DEBUG) {
                    Log.d(TAG, "Error while searching for allrecordings folder");
                }
                Crashlytics.logException(new RuntimeException(result.getStatus().getStatusMessage()));
                alreadyRunning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopSelf();
                }
                return;
            }
            if(result.getMetadataBuffer().getCount() > 0) {
                for (Metadata md : result.getMetadataBuffer()) {
                    // The title is compared again, ignoring case, on top of the query filter.
                    if(!md.isTrashed() && md.getTitle().equalsIgnoreCase(GDRIVE_ALL_RECORDINGS_FOLDER)) {
                        allRecordingsFolderId = md.getDriveId();
                        break;
                    }
                }
            }
            result.getMetadataBuffer().close();

            // A missing subfolder under an existing top folder is created here.
            if(allRecordingsFolderId != null) {
                if (LogConfig.DEBUG) {
                    Log.d(TAG, "found allrecordings");
                }
                saveFolderDriveId("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", allRecordingsFolderId);
                findFavoritesFolder();
            } else {
                Crashlytics.logException(new RuntimeException("allRecordingsFolderId is null"));
                createAllRecordingsFolder();
            }
        }
    };

    ResultCallback<DriveApi.MetadataBufferResult> findFavoritesFolderDone = new ResultCallback<DriveApi.MetadataBufferResult>() {

        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {

            if (!result.getStatus().isSuccess()) {
                if(LogConfig.DEBUG) {
                    Log.d(TAG, "Error while searching for favorites folder");
                }
                Crashlytics.logException(new RuntimeException(result.getStatus().getStatusMessage()));
                alreadyRunning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopSelf();
                }
                return;
            }
            if(result.getMetadataBuffer().getCount() > 0) {
                for (Metadata md : result.getMetadataBuffer()) {
                    if(!md.isTrashed() && md.getTitle().equalsIgnoreCase(GDRIVE_FAVORITES_FOLDER)) {
                        favoritesFolderId = md.getDriveId();
                        break;
                    }
                }
            }
            result.getMetadataBuffer().close();

            if(favoritesFolderId != null) {
                if (LogConfig.DEBUG) {
                    Log.d(TAG, "found favorites");
                }
                saveFolderDriveId("PREF_FAVORITES_FOLDER_DRIVE_ID", favoritesFolderId);
                uploadToDrive();
            } else {
                Crashlytics.logException(new RuntimeException("favoritesFolderId is null"));
                createFavoritesFolder();
            }
        }
    };

/**
 * The top folder's id is saved before the subfolders are created, so a failure later in the chain
 * keeps it for the next run.
 */
ResultCallback<DriveFolder.DriveFolderResult> voiceXFolderCreated = new ResultCallback<DriveFolder.DriveFolderResult>() {
    @Override
    public void onResult(DriveFolder.DriveFolderResult result) {
        if (!result.getStatus().isSuccess()) {
            Log.e(TAG, "Couldn't create voicex folder");
            Crashlytics.logException(new RuntimeException(result.getStatus().getStatusMessage()));
            alreadyRunning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopSelf();
            }
            return;
        }
        if(LogConfig.DEBUG) {
            Log.d(TAG, "created voicex");
        }

        saveFolderDriveId("PREF_CALL_X_FOLDER_DRIVE_ID", result.getDriveFolder().getDriveId());
        callXFolderId = result.getDriveFolder().getDriveId();
        createAllRecordingsFolder();
    }
};

    ResultCallback<DriveFolder.DriveFolderResult> allRecordingsFolderCreated = new ResultCallback<DriveFolder.DriveFolderResult>() {
        @Override
        public void onResult(DriveFolder.DriveFolderResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.e(TAG, "Couldn't create all recordings folder");
                Crashlytics.logException(new RuntimeException(result.getStatus().getStatusMessage()));
                alreadyRunning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopSelf();
                }
                return;
            }
            if(LogConfig.DEBUG) {
                Log.d(TAG, "Created allrecordings");
            }
            saveFolderDriveId("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", result.getDriveFolder().getDriveId());
            allRecordingsFolderId = result.getDriveFolder().getDriveId();
            findFavoritesFolder();
        }
    };

    ResultCallback<DriveFolder.DriveFolderResult> favoritesFolderCreated = new ResultCallback<DriveFolder.DriveFolderResult>() {
        @Override
        public void onResult(DriveFolder.DriveFolderResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.e(TAG, "Couldn't create favorites folder");
                Crashlytics.logException(new RuntimeException(result.getStatus().getStatusMessage()));
                alreadyRunning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopSelf();
                }
                return;
            }

            if(LogConfig.DEBUG) {
                Log.d(TAG, "Created favorites");
            }
            saveFolderDriveId("PREF_FAVORITES_FOLDER_DRIVE_ID", result.getDriveFolder().getDriveId());
            favoritesFolderId = result.getDriveFolder().getDriveId();
            uploadToDrive();
        }
    };

    /**
     * Creates the folders in order: top folder, then allcalls, then favorites. The subfolders need
     * callXFolderId from the first step.
     */
    private void createFolders() {
        if(LogConfig.DEBUG) {
            Log.d(TAG, "createFolders()");
        }
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(GDRIVE_CALL_X_FOLDER)
                .build();

        Drive.DriveApi.getRootFolder(googleApiClient).createFolder(
                googleApiClient, changeSet).setResultCallback(voiceXFolderCreated);
    }

    private void createAllRecordingsFolder() {
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(GDRIVE_ALL_RECORDINGS_FOLDER)
                .build();
        callXFolderId.asDriveFolder().createFolder(googleApiClient, changeSet).setResultCallback(allRecordingsFolderCreated);
    }

    private void createFavoritesFolder() {
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(GDRIVE_FAVORITES_FOLDER)
                .build();
        callXFolderId.asDriveFolder().createFolder(googleApiClient, changeSet).setResultCallback(favoritesFolderCreated);
    }

}
