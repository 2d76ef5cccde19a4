// Stand-in for com.google.android.gms.drive.query.Filters of play-services-drive (not served).
package com.google.android.gms.drive.query;

public class Filters {

    public static Filter eq(SearchableField field, String value) {
        return new Filter(field, value);
    }

    private Filters() {
    }
}
