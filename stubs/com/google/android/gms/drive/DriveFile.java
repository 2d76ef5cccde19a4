// Stand-in for com.google.android.gms.drive.DriveFile of play-services-drive (not served): a file
// in the local Drive folder (see LocalDrive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class DriveFile implements DriveResource {

    public static final int MODE_WRITE_ONLY = 536870912;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    private final DriveId id;

    DriveFile(DriveId id) {
        this.id = id;
    }

    @Override
    public DriveId getDriveId() {
        return id;
    }

    @Override
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        LocalDrive.Outcome outcome = new LocalDrive.Outcome();
        outcome.metadata = new Metadata(id, LocalDrive.file(client, id));
        return new LocalDrive.Done<MetadataResult>(outcome);
    }

    /**
     * Mode and progress listener are ignored; unlike Drive, the listener is never called.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
                                                            DownloadProgressListener listener) {
        LocalDrive.Outcome outcome = new LocalDrive.Outcome();
        if (LocalDrive.file(client, id).isFile()) {
            outcome.contents = new DriveContents(id);
        } else {
            outcome.status = LocalDrive.error(new java.io.FileNotFoundException(id.path));
        }
        return new LocalDrive.Done<DriveApi.DriveContentsResult>(outcome);
    }
}
