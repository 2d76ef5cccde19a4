// Stand-in for com.google.android.gms.drive.query.Query of play-services-drive (not served): all
// filters must hold.
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {

    private final List<Filter> filters;

    Query(List<Filter> filters) {
        this.filters = filters;
    }

    /** Used by the local Drive folder to pick the children that match. */
    public boolean matches(String title, String mimeType) {
        for (Filter f : filters) {
            String actual = f.field == SearchableField.TITLE ? title : mimeType;
            if (!f.value.equals(actual)) {
                return false;
            }
        }
        return true;
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(filters);
        }
    }
}
