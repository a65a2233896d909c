/*
 * Stand-in for the maker's com.cydalix.commons.util library, which can't be had: only what this project calls.
 */
package com.cydalix.commons.util;

public class StringUtil {
    private StringUtil() {
    }

    /**
     * @return True for null or ""
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
