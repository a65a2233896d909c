/*
 * Holds fixed build identification strings and returns them through static getters; the final
 * class keeps no instance state.
 */
package com.cydalix.mq.broker;

/**
 * Version information (compile-time information about this lib).
 * 
 */
public final class Version {
	
    static private final String COMMIT = "3b75c3dd";
    static private final String TIMESTAMP = "20140122-0839";
    static private final String VERSION = "3.0.4";
    static private final String NAME = "ch-mq-remote";
    static private final String VENDOR = "com.cydalix";
    
    // hold "long version" as a constant
    static private final String LONG_VERSION = VERSION + " (commit " + COMMIT + " @ " + TIMESTAMP + ")";

    static public String getCommit() {
        return COMMIT;
    }

    static public String getVendor() {
        return VENDOR;
    }
    
    static public String getTimestamp() {
        return TIMESTAMP;
    }

    static public String getName() {
        return NAME;
    }

    static public String getVersion() {
        return VERSION;
    }

    /**
     * Joins version, commit and timestamp into the form "version (commit C @ T)". The string is
     * built once when the class loads.
     */
    static public String getLongVersion() {
        return LONG_VERSION;
    }
}
