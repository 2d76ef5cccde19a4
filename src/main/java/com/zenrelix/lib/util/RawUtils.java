/*
 * Reads one text file from a zip archive stored as a raw resource and joins its lines with newline
 * characters. Entries are scanned in order, and the first whose name equals filename exactly is
 * read. A missing entry or any exception returns whatever text was read by then, often an empty
 * string.
 */
package com.zenrelix.lib.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RawUtils {
    private static final String TAG = "RawUtils";
    public static String unzipTextFiles(Context context, int resourceId, String filename) {
        StringBuilder sb = new StringBuilder();
        ZipInputStream zipIs = null;
        try {
            zipIs = new ZipInputStream(context.getResources().openRawResource(resourceId));
            ZipEntry zipEntry;
            while ((zipEntry = zipIs.getNextEntry()) != null) {
                if (zipEntry.getName().equals(filename) ) {
                    // The reader wraps zipIs itself, which signals end of stream at the end of the
                    // current entry, so only this entry's bytes are read.
                    BufferedReader br = new BufferedReader(new InputStreamReader(zipIs));

                    String line;
                    boolean firstLine = true;

                    while((line=br.readLine())!=null){
                        if(!firstLine) {
                            sb.append("\n");
                        }
                        else {
                            firstLine = false;
                        }
                        sb.append(line);
                    }

                    zipIs.closeEntry();
                    // Stopping at the first match means a later entry with the same name is
                    // ignored.
                    break;
                }
            }
        }
        catch (Exception e){
            Log.e(TAG, "unzipTextFiles", e);
        }
        finally {
            try {
                if (zipIs != null) {
                    zipIs.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "unzipTextFiles::zipIs.close", e);
            }
        }
        return sb.toString();
    }
}
