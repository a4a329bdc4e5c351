/*
 * Combines a string's hash code with two integer seeds into one int.
 */
package com.solsato.lib.collectlog;

public final class HashMixer {

    public static int mixHash(String value, int seedA, int seedB) {
        // Adds seedA then multiplies by seedB, wrapping on int overflow; null value throws.
        return (value.hashCode() + seedA) * seedB;
    }
}
