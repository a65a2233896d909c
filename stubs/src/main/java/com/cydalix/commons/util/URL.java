/*
 * Stand-in for the maker's com.cydalix.commons.util library, which can't be had: only what this project calls.
 */
package com.cydalix.commons.util;

/**
 * A parsed URL, made by {@link URLParser#parse(String)}. Two URLs are equal when their text is.
 */
public class URL {
    private final String url;

    URL(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof URL) && ((URL) o).url.equals(url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    /**
     * @return The URL text, for example http://127.0.0.1:7082/broker
     */
    @Override
    public String toString() {
        return url;
    }
}
