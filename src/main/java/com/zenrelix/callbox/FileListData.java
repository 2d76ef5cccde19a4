/*
 * Holds two process-wide lists of call records, chosen by an int type: 0 for all calls and any
 * other value for favorites. Each list has its own dirty flag and last-query timestamp. Lists are
 * created on first request and the same instance is returned afterwards, so every caller shares
 * and edits one list.
 */
package com.zenrelix.callbox;

import java.util.ArrayList;

public class FileListData {
    private static ArrayList<RecFileData> FavoritesList;            // Favorites list, singlesone
    private static ArrayList<RecFileData> AllCallsList;            // All calls list, singlesone
    private static boolean allCallsDirty;  // All Calls list is "dirty"
    private static boolean favoritesDirty;
    private static long allCallsTimestamp; // time stamp of last executed query
    private static long favoritesTimestamp; // time stamp of last executed query

    /**
     * Only types 0 and 1 are stored; any other type changes nothing, although the getters read
     * favorites for every non-zero type.
     */
    public static void setdataDirty(int type, boolean flag) {
        if (type == 0 ) {
            allCallsDirty = flag;
        }
        else if (type == 1 ) {
            FileListData.favoritesDirty = flag;
        }
    }

    public static boolean getdataDirty(int type) {
        if (type == 0 ) {
            return allCallsDirty;
        }
        else {
            return favoritesDirty;
        }
    }

    public static void setLastTimestamp (int type, long timestamp) {
        if (type == 0 ) {
            allCallsTimestamp = timestamp;
        }
        else if (type == 1 ) {
            FileListData.favoritesTimestamp = timestamp;
        }
    }

    /**
     * Gives 0 until a timestamp has been set, the default for a static long.
     */
    public static long getLastTimestamp(int type) {
        if (type == 0 ) {
            return allCallsTimestamp;
        }
        else {
            return favoritesTimestamp;
        }
    }

    /**
     * Example: getInstance(2) returns the favorites list, creating it if still null.
     */
    public static ArrayList<RecFileData> getInstance(int type) {
        if ( type == 0 ) {
            if (AllCallsList == null) {
                AllCallsList = new ArrayList<RecFileData>();
            }
            return AllCallsList;
        }
        else {
            if (FavoritesList == null) {
                FavoritesList = new ArrayList<RecFileData>();
            }
            return FavoritesList;
        }
    }
}
