/*
 * Stand-in for the maker's com.cydalix.commons.util library, which can't be had: only what this project calls.
 */
package com.cydalix.commons.util;

import com.google.common.io.BaseEncoding;

/**
 * Converts between byte arrays and hex strings; hands on to Guava's base16.
 */
public class HexUtil {
    private HexUtil() {
    }

    /**
     * @return Two lower-case hex digits per byte
     */
    public static String toHexString(byte[] b) {
        return BaseEncoding.base16().lowerCase().encode(b);
    }

    /**
     * @throws IllegalArgumentException if the text is not an even number of hex digits
     */
    public static byte[] toByteArray(String s) {
        return BaseEncoding.base16().lowerCase().decode(s.toLowerCase());
    }
}
