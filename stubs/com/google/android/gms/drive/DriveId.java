// Stand-in for com.google.android.gms.drive.DriveId of play-services-drive (not served): a path
// under the local Drive folder (see LocalDrive).
package com.google.android.gms.drive;

public class DriveId {
    private static final String PREFIX = "DriveId:";

    final String path;

    DriveId(String path) {
        this.path = path;
    }

    public static DriveId decodeFromString(String s) {
        if (s == null || !s.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Invalid DriveId: " + s);
        }
        return new DriveId(s.substring(PREFIX.length()));
    }

    /**
     * Encodes the local path itself, not a Drive resource ID.
     */
    public final String encodeToString() {
        return PREFIX + path;
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    DriveId child(String name) {
        return new DriveId(path.length() == 0 ? name : path + "/" + name);
    }

    @Override
    public String toString() {
        return encodeToString();
    }
}
