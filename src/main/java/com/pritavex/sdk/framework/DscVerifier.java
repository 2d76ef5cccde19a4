package com.pritavex.sdk.framework;

import android.content.Context;

import java.security.MessageDigest;

/**
 * Integrity check of a downloaded configuration: the signature headers must carry the SHA-256
 * (hex) of the salt header followed by the configuration text.
 */
class DscVerifier {
    static boolean verify(Context context, String token, String config, String salt, String signature) {
        // A missing configuration, salt or signature, or an empty signature, never verifies.
        if (config == null || salt == null || signature == null || signature.isEmpty()) {
            return false;
        }
        try {
            // The salt comes before the configuration text, so swapping the order changes the
            // digest.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + config).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            // The comparison ignores case, so an upper-case hex signature also matches.
            return hex.toString().equalsIgnoreCase(signature);
        } catch (Exception e) {
            // Any digest or encoding failure counts as not verified.
            return false;
        }
    }
}
