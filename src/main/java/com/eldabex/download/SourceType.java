/*
 * Integer codes for source kinds; validType accepts 1 through 3 and 5, rejecting 0 and 4.
 */
package com.eldabex.download;

public final class SourceType {
    public static final int IMAGE = 1;
    public static final int VIDEO = 2;
    public static final int TEXT = 3;
    public static final int RSS = 5;

    protected SourceType() {
    }

    public static boolean validType(int type) {
        return ((IMAGE <= type) && (type <= TEXT)) || (RSS == type);
    }
}
