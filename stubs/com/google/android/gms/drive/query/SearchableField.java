// Stand-in for com.google.android.gms.drive.query.SearchableField of play-services-drive (not
// served): the two fields the app searches by.
package com.google.android.gms.drive.query;

public class SearchableField {

    public static final SearchableField TITLE = new SearchableField();
    public static final SearchableField MIME_TYPE = new SearchableField();

    private SearchableField() {
    }
}
