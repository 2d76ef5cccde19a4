// Stand-in for com.google.android.gms.drive.DriveFolder of play-services-drive (not served): a
// directory in the local Drive folder (see LocalDrive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DriveFolder implements DriveResource {

    public interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }

    public interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }

    private final DriveId id;

    DriveFolder(DriveId id) {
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

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes,
                                                     DriveContents contents) {
        LocalDrive.Outcome outcome = new LocalDrive.Outcome();
        // Unlike Drive, which allows several files with one title, a child of the same title is
        // overwritten here.
        DriveId fileId = id.child(changes.title);
        File f = LocalDrive.file(client, fileId);
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (contents != null) {
                out.write(contents.bytes.toByteArray());
            }
            LocalDrive.writeMeta(f, changes);
            outcome.file = new DriveFile(fileId);
        } catch (Exception e) {
            outcome.status = LocalDrive.error(e);
        }
        return new LocalDrive.Done<DriveFileResult>(outcome);
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changes) {
        LocalDrive.Outcome outcome = new LocalDrive.Outcome();
        DriveId folderId = id.child(changes.title);
        File dir = LocalDrive.file(client, folderId);
        // An existing folder of that title is reused, where Drive would make a second one.
        if (dir.isDirectory() || dir.mkdirs()) {
            outcome.folder = new DriveFolder(folderId);
        } else {
            outcome.status = LocalDrive.error(new java.io.IOException("cannot create " + dir));
        }
        return new LocalDrive.Done<DriveFolderResult>(outcome);
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        List<Metadata> found = new ArrayList<>();
        File[] children = LocalDrive.file(client, id).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.getName().startsWith(".")) {
                    continue;
                }
                Metadata md = new Metadata(id.child(child.getName()), child);
                if (query.matches(md.getTitle(), md.getMimeType())) {
                    found.add(md);
                }
            }
        }
        LocalDrive.Outcome outcome = new LocalDrive.Outcome();
        outcome.buffer = new MetadataBuffer(found);
        return new LocalDrive.Done<DriveApi.MetadataBufferResult>(outcome);
    }
}
