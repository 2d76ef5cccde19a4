package com.adincube.sdk;

/**
 * Stand-in for an AdinCube native ad (com.adincube.sdk, not served); the stand-in never fills one.
 */
public class NativeAd {
    private final String title;
    private final String description;
    private final String callToAction;

    public NativeAd(String title, String description, String callToAction) {
        this.title = title;
        this.description = description;
        this.callToAction = callToAction;
    }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public String getCallToAction() { return callToAction; }
}
