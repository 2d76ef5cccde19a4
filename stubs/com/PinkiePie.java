package com;

/**
 * Stand-in for com.PinkiePie (not served), which the Google native-ad classes call where an ad
 * request would be sent; with no ad network here nothing is requested.
 */
public class PinkiePie {
    public static void DianePie() {
    }
}
