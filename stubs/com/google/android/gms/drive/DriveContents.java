// Stand-in for com.google.android.gms.drive.DriveContents of play-services-drive (not served):
// bytes written here land in the local Drive file on commit (see LocalDrive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DriveContents {

    final DriveId target;
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    DriveContents(DriveId target) {
        this.target = target;
    }

    public OutputStream getOutputStream() {
        return bytes;
    }

    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changes) {
        Status status = Status.RESULT_SUCCESS;
        try (FileOutputStream out = new FileOutputStream(LocalDrive.file(client, target))) {
            out.write(bytes.toByteArray());
            if (changes != null) {
                LocalDrive.writeMeta(LocalDrive.file(client, target), changes);
            }
        } catch (Exception e) {
            status = LocalDrive.error(e);
        }
        return new LocalDrive.Done<Status>(status);
    }
}
