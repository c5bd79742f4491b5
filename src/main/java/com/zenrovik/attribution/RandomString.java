/*
 * Makes 16-character nonces drawn uniformly from 62 letters and digits, which gives about 16 ×
 * 5.95 ≈ 95 bits of randomness each.
 */
package com.zenrovik.attribution;

import java.security.SecureRandom;

/**
 * The nonce of each signed request.
 */
class RandomString {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * A single SecureRandom is shared by every call; SecureRandom is thread-safe, so concurrent
     * requests may draw from it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    static String randomString() {
        StringBuilder builder = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return builder.toString();
    }
}
