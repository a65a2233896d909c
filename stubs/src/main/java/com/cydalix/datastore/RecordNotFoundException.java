/*
 * Stand-in for the maker's com.cydalix.datastore library, which can't be had: only what this project calls.
 */
package com.cydalix.datastore;

/**
 * Thrown when no record is stored under the requested key.
 */
public class RecordNotFoundException extends DataStoreFatalException {
    private static final long serialVersionUID = 1L;

    public RecordNotFoundException(String msg) {
        super(msg);
    }
}
