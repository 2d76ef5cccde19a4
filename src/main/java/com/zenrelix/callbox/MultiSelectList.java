package com.zenrelix.callbox;

import java.util.ArrayList;

/**
 * The selected rows of the recordings lists, one list per tab (0 all calls, 1 favorites).
 */
public class MultiSelectList {

    private static MultiSelectList instance;

    private final ArrayList<ArrayList<ListItemRecFileData>> lists = new ArrayList<ArrayList<ListItemRecFileData>>();

    private MultiSelectList() {
        lists.add(new ArrayList<ListItemRecFileData>());
        lists.add(new ArrayList<ListItemRecFileData>());
    }

    public static synchronized MultiSelectList getinstance() {
        if (instance == null) {
            instance = new MultiSelectList();
        }
        return instance;
    }

    public ArrayList<ListItemRecFileData> getList(int index) {
        // Only indexes 0 and 1 exist. Any other index throws IndexOutOfBoundsException.
        return lists.get(index);
    }
}
