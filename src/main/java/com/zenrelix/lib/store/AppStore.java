package com.zenrelix.lib.store;

/**
 *
 * Enum of supported application stores. Each app store has unique ID
 * and a name.
 */

public enum AppStore {
    GOOGLE(1, "google"), AMAZON(2,"amazon");

    private int id;
    private String name;

    public int getId(){
        return id;
    }
    public String getName(){
        return name;
    }

    AppStore(int id, String name){
        this.id = id;
        this.name = name;
    }

    /**
     * Returns null for any id other than 1 or 2, so callers must handle an unknown store.
     */
    public static AppStore getStore(int id){
        switch(id){
            case 1:
                return AppStore.GOOGLE;
            case 2:
                return AppStore.AMAZON;
        }
        return null;
    }
}
