/*
 * Caches a String-to-String map in memory and in a file named "numberMap" in the app's files
 * directory, stored with Java object serialization. getNumberMap reads the file on its first call
 * and returns the same in-memory map after that. saveNumberMap replaces the in-memory map and
 * overwrites the file. Read and write failures are logged and do not propagate.
 */
package com.calldorado.data;

import android.content.Context;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Map;

public class NumberMapCache
{
    private static final String TAG                         = "Ans";
    private ClientConfig config;
    private Context context;
    private HashMap<String, String> numberMap;
    
    public NumberMapCache(final Context context, final ClientConfig config) {
        this.context = context;
        this.config = config;
    }
    
    /**
     * Every caught failure (missing file, corrupt stream, unknown class) is logged and ends in an
     * empty map, so the result is never null.
     */
    private HashMap<String, String> loadNumberMap(final String s) {
        HashMap hashMap = null;
        try {
            final ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(new File(this.context.getFilesDir(), s)));
            hashMap = (HashMap)objectInputStream.readObject();
            objectInputStream.close();
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        catch (OptionalDataException ex2) {
            ex2.printStackTrace();
        }
        catch (StreamCorruptedException ex3) {
            ex3.printStackTrace();
        }
        catch (IOException ex4) {
            ex4.printStackTrace();
        }
        catch (ClassNotFoundException ex5) {
            ex5.printStackTrace();
        }
        HashMap hashMap2;
        if ((hashMap2 = hashMap) == null) {
            hashMap2 = new HashMap();
        }
        return hashMap2;
    }
    
    public final HashMap<String, String> getNumberMap() {
        DebugLog.log(NumberMapCache.TAG, "getCallLogAndContactNumberMap()");
        // The file is read only while the field is null. saveNumberMap(null) sets it back to null
        // without writing, so the next call reloads from the file.
        if (this.numberMap == null) {
            this.numberMap = new HashMap<String, String>();
            // The loaded map is copied into a fresh HashMap that then becomes the cached instance.
            this.numberMap.putAll(this.loadNumberMap("numberMap"));
            // Logs every entry, one line each, on each load.
            for (final Map.Entry<String, String> entry : this.numberMap.entrySet()) {
                final String tag = NumberMapCache.TAG;
                final StringBuilder sb = new StringBuilder("getCallLogAndContactNumberMap()   key = ");
                sb.append(entry.getKey());
                sb.append(",        value = ");
                sb.append(entry.getValue());
                DebugLog.logDetail(tag, sb.toString());
            }
        }
        return this.numberMap;
    }
    
    /**
     * Keeps the caller's map by reference: later changes by the caller show in getNumberMap but
     * reach the file only when this is called again. A null map clears the cache and writes
     * nothing.
     */
    public final void saveNumberMap(final HashMap<String, String> numberMap) {
        this.numberMap = numberMap;
        if (numberMap != null) {
            final String tag = NumberMapCache.TAG;
            final StringBuilder sb = new StringBuilder("writeObject Size ");
            sb.append(numberMap.size());
            DebugLog.log(tag, sb.toString());
            try {
                // Opening the stream truncates the file, so each save fully replaces the previous
                // contents.
                final ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(new File(this.context.getFilesDir(), "numberMap")));
                objectOutputStream.writeObject(numberMap);
                objectOutputStream.close();
            }
            catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
    }
}
