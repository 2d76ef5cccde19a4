// Stand-in for com.google.android.gms.drive.Metadata of play-services-drive (not served): read from
// a file or directory of the local Drive folder (see LocalDrive).
package com.google.android.gms.drive;

import java.io.File;
import java.util.Properties;

public class Metadata {

    private final DriveId id;
    private final File file;
    private final Properties meta;

    Metadata(DriveId id, File file) {
        this.id = id;
        this.file = file;
        this.meta = LocalDrive.readMeta(file);
    }

    public DriveId getDriveId() {
        return id;
    }

    public String getTitle() {
        return file.getName();
    }

    public String getDescription() {
        return meta.getProperty("description");
    }

    public String getMimeType() {
        return file.isDirectory() ? LocalDrive.FOLDER_MIME_TYPE : meta.getProperty("mimeType");
    }

    /** Removed items are gone from the folder, so nothing found is trashed. */
    public boolean isTrashed() {
        return false;
    }
}
