/*
 * Loads a text asset into one string with its lines joined by newline characters. Read errors are
 * logged rather than thrown, so callers get whatever was read before the failure.
 */
package com.zenrelix.lib.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetUtil {
    private static final String TAG = "AssetUtil";
    public static String readFile(Context context, String filename){
        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        try {
            is=context.getAssets().open(filename);
            BufferedReader br=new BufferedReader(new InputStreamReader(is));
            String line;
            boolean firstLine = true;

            while((line=br.readLine())!=null){
                // Separators go only between lines, so a trailing line break in the file is
                // dropped: lines "a" and "b" give "a\nb".
                if(!firstLine) {
                    sb.append("\n");
                }
                else {
                    firstLine = false;
                }
                sb.append(line);
            }
        }catch (IOException e){
            Log.e(TAG, "readFile", e);
        } finally {
            try {
                // is stays null when open fails, for example for a missing asset, and the result
                // is then an empty string.
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "readFile::is.close", e);
            }
        }
        return sb.toString();
    }
}
