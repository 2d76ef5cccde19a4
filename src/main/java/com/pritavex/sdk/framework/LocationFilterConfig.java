package com.pritavex.sdk.framework;

import android.content.Context;

import java.util.AbstractCollection;

/** The areas (boxes of min/max latitude and longitude) where the SDK may start. */
class LocationFilterConfig {
    private final Context context;

    private LocationFilterConfig(Context context) {
        this.context = context;
    }

    /**
     * Each call builds a new instance; no instance is shared.
     */
    static LocationFilterConfig getInstance(Context context) {
        return new LocationFilterConfig(context);
    }

    /**
     * The filters come from AutomationConfiguration and are not kept here.
     */
    AbstractCollection<Double[]> getLocationFilters() {
        return AutomationConfiguration.getLocationFilter();
    }
}
