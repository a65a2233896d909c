/*
 * Stand-in for the maker's com.cydalix.datastore library, which can't be had: only what this project calls.
 */
package com.cydalix.datastore;

/**
 * Checked failure of a data store operation.
 */
public class DataStoreFatalException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataStoreFatalException(String msg) {
        super(msg);
    }

    public DataStoreFatalException(String msg, Throwable t) {
        super(msg, t);
    }
}
