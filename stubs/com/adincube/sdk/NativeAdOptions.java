package com.adincube.sdk;

/**
 * Stand-in for AdinCube's native ad request options (com.adincube.sdk, not served).
 */
public class NativeAdOptions {
    public final int nbAds;

    private NativeAdOptions(int nbAds) {
        this.nbAds = nbAds;
    }

    public static class Builder {
        private int nbAds = 1;

        public Builder withNbAds(int nb) {
            nbAds = nb;
            return this;
        }

        public Builder usesIconViewForIcon() {
            return this;
        }

        public Builder usesMediaViewForCover() {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(nbAds);
        }
    }
}
