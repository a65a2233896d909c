/*
 * Stand-in for the maker's com.cydalix.commons.util library, which can't be had: only what this project calls.
 */
package com.cydalix.commons.util;

import java.net.MalformedURLException;

public class URLParser {
    private URLParser() {
    }

    /**
     * @throws MalformedURLException if the text is not an absolute URL with a known protocol and a host
     */
    public static URL parse(String s) throws MalformedURLException {
        if (s == null) {
            throw new MalformedURLException("null URL");
        }
        java.net.URL url = new java.net.URL(s);
        if (url.getHost().isEmpty()) {
            throw new MalformedURLException("No host in URL " + s);
        }
        return new URL(s);
    }
}
