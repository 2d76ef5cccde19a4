/*
 * Groups an int index and a folder string into one parameter object.
 */
package com.zenrelix.callbox;

public class AsyncTaskParam {
    int index;
    String folder;
}
