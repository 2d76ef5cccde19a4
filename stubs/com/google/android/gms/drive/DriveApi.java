// Stand-in for com.google.android.gms.drive.DriveApi of play-services-drive (not served): the
// calls the app makes, worked on the local Drive folder (see LocalDrive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class DriveApi {

    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    public interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }

    DriveApi() {
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        LocalDrive.file(client, new DriveId("")).mkdirs();
        return new DriveFolder(new DriveId(""));
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        LocalDrive.Outcome outcome = new LocalDrive.Outcome();
        // Bound to no file, so commit on these contents gives an error status; createFile writes
        // them.
        outcome.contents = new DriveContents(null);
        return new LocalDrive.Done<DriveContentsResult>(outcome);
    }

    /** Files are written straight into the folder, so there is nothing left to sync. */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        return new LocalDrive.Done<Status>(Status.RESULT_SUCCESS);
    }
}
