/*
 * Pairs a list position with an ad index; it holds data only.
 */
package com.zenrelix.callbox;

public class AdPosition {
    int position;
    int adIndex;
}
