package com.pritavex.sdk.framework;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * This class provides hashing and random hex helpers used for device identification.
 */
class CryptoUtils {

    /** The Constant TAG. */
    private static final String TAG = "TUEncryption";

    /**
     * Compute an identifier hash using salt values. This implementation uses SHA-256 and creates
     * an upper case hexadecimal string of the digest.
     *
     * @param val Any source for the hash
     * @param salt A salt value appended last
     * @param offset A salt value appended directly after the source
     * @return A hexidecimal string of the digest of the hash
     */
    static String computeHash(final String val, final String salt, final String offset) {
        String retVal = "";

        try {
            // compute hash with SHA-256 algorithm, producing a 256-bit digest value
            final MessageDigest md = MessageDigest.getInstance("SHA-256"); // NON-NLS
            // add salt to the base hash source
            final String base = val + offset + salt;
            // set value to a byte array
            final byte[] dataToHash = base.getBytes(Charset.forName("UTF-8")); // NON-NLS
            // digest the byte array
            final byte[] sha256Digest = md.digest(dataToHash);

            final int saltLen = sha256Digest.length;
            final StringBuilder sb = new StringBuilder(saltLen * 2);
            for (final byte b : sha256Digest) {
                sb.append(String.format("%02X", b));
            }

            retVal = sb.toString();

            Logger.log(LogLevel.DEBUG.code, CryptoUtils.TAG,
                    "hash (" + retVal.length() + "): " + retVal, null);
        } catch (final Exception e) {
            Logger.log(LogLevel.ERROR.code, CryptoUtils.TAG, "Error creating device ID:"
                    + e.getMessage(), e);
            // On failure the result is the error code as text, not a hash, so callers must tell
            // the two apart.
            retVal = String.valueOf(TUException.getErrorCode());
        }

        return retVal;
    }

    /**
     * Generate random hex.
     *
     * @param numbits the numbits
     * @param source the source
     * @return the string
     */
    protected static String generateRandomHex(final int numbits, final SecureRandom source) {
        // %016X pads to at least 16 hex digits. More bits give a longer string, e.g. 64 bits gives
        // exactly 16 digits.
        return (String.format("%016X", new BigInteger(numbits, source)));
    }
}
