package com.zenrelix.callbox;

import java.io.File;

/**
 * One queued Google Drive upload: the local file, the queued path text that picks the Drive
 * folder, and when it was read from the queue.
 */
class gDriveData {
    /**
     * The fields are set one by one and are not checked here.
     */
    File mfile;
    String strFolder;
    long timestamp;
}
