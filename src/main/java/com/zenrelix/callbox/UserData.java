package com.zenrelix.callbox;

/**
 * Cached contact name and id for a phone number.
 */
public class UserData {
    /**
     * The fields are set directly and stay null until filled in.
     */
    String userName;
    String userId;
}
