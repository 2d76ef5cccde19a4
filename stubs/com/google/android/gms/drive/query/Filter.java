// Stand-in for com.google.android.gms.drive.query.Filter of play-services-drive (not served).
package com.google.android.gms.drive.query;

public class Filter {

    final SearchableField field;
    final String value;

    Filter(SearchableField field, String value) {
        this.field = field;
        this.value = value;
    }
}
