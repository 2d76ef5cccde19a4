package com.pritavex.sdk.framework;

import com.google.android.gms.location.LocationRequest;

/** Accuracy asked of the fused location provider. */
enum LocationPriority {
    /**
     * Each constant carries the matching LocationRequest priority, which getPriorityCode hands out
     * as is.
     */
    PRIORITY_HIGH_ACCURACY(LocationRequest.PRIORITY_HIGH_ACCURACY),
    PRIORITY_BALANCED_POWER_ACCURACY(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),
    PRIORITY_LOW_POWER(LocationRequest.PRIORITY_LOW_POWER),
    PRIORITY_NO_POWER(LocationRequest.PRIORITY_NO_POWER);

    private final int priorityCode;

    LocationPriority(int priorityCode) {
        this.priorityCode = priorityCode;
    }

    int getPriorityCode() {
        return priorityCode;
    }
}
