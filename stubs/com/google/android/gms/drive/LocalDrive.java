// Part of the play-services-drive stand-in (not served): the local folder that plays the Drive
// server, <app files dir>/gdrive. A DriveId is a path under it; a file's metadata other than its
// title sits in a side file ".<title>.meta" next to it.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

final class LocalDrive {

    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    static File file(GoogleApiClient client, DriveId id) {
        return new File(new File(client.getContext().getFilesDir(), "gdrive"), id.path);
    }

    static File metaFile(File f) {
        return new File(f.getParentFile(), "." + f.getName() + ".meta");
    }

    static Properties readMeta(File f) {
        Properties p = new Properties();
        File meta = metaFile(f);
        if (meta.exists()) {
            try (FileInputStream in = new FileInputStream(meta)) {
                p.load(in);
            } catch (IOException ignored) {
            }
        }
        return p;
    }

    static void writeMeta(File f, MetadataChangeSet changes) throws IOException {
        Properties p = readMeta(f);
        if (changes.description != null) p.setProperty("description", changes.description);
        if (changes.mimeType != null) p.setProperty("mimeType", changes.mimeType);
        p.setProperty("starred", String.valueOf(changes.starred));
        try (FileOutputStream out = new FileOutputStream(metaFile(f))) {
            p.store(out, null);
        }
    }

    static Status error(Exception e) {
        return new Status(CommonStatusCodes.INTERNAL_ERROR, e.toString());
    }

    /** All the results the app reads, in one holder. */
    static final class Outcome implements DriveApi.DriveContentsResult, DriveApi.MetadataBufferResult,
            DriveFolder.DriveFileResult, DriveFolder.DriveFolderResult, DriveResource.MetadataResult {
        Status status = Status.RESULT_SUCCESS;
        DriveContents contents;
        MetadataBuffer buffer;
        DriveFile file;
        DriveFolder folder;
        Metadata metadata;

        @Override public Status getStatus() { return status; }
        @Override public DriveContents getDriveContents() { return contents; }
        @Override public MetadataBuffer getMetadataBuffer() { return buffer; }
        @Override public DriveFile getDriveFile() { return file; }
        @Override public DriveFolder getDriveFolder() { return folder; }
        @Override public Metadata getMetadata() { return metadata; }
    }

    /** The work is done when the call is made, so the result is ready at once. */
    static final class Done<R extends Result> extends PendingResult<R> {
        private final R result;
        private boolean canceled;

        Done(R result) {
            this.result = result;
        }

        /**
         * Returns at once on any thread; real PendingResult.await throws when called on the main
         * thread.
         */
        @Override public R await() { return result; }
        @Override public R await(long time, TimeUnit unit) { return result; }
        @Override public void cancel() { canceled = true; }
        @Override public boolean isCanceled() { return canceled; }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback) {
            if (!canceled) {
                // Runs on the caller's thread before this returns, not later on the client's
                // looper as in Play services.
                callback.onResult(result);
            }
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }

    private LocalDrive() {
    }
}
