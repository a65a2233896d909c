package com.cydalix.mq;

/**
 * Represents library version information.  Versions should adhere to a
 * simple major.minor.bugfix convention.
 * 
 */
public final class Version {
    
    /**
     * Compile-time constants; each getter returns them unchanged and nothing here computes them at
     * run time.
     */
    private static final String COMMIT = "3b75c3dd";
    private static final String TIMESTAMP = "20140122-0839";
    private static final String VERSION = "3.0.4";
    private static final String NAME = "ch-mq";
    private static final String VENDOR = "com.cydalix";

    /**
     * Built once at class load from the four constants, in the form VERSION (commit COMMIT @
     * TIMESTAMP), so a release only needs the constants above changed.
     */
    private static final String LONG_VERSION = VERSION + " (commit " + COMMIT + " @ " + TIMESTAMP + ")";
    
    /**
     * Returns the source control commit id of this version.
     * @return
     */
    static public String getCommit() {
        return COMMIT;
    }

    /**
     * Returns the organization that produced and maintains this jar.
     * @return
     */
    static public String getVendor() {
        return VENDOR;
    }
    
    /**
     * Returns the timestamp in YYYYMMDD-HHmm format of when this version
     * was built.
     * @return
     */
    static public String getTimestamp() {
        return TIMESTAMP;
    }
    
    /**
     * Returns the name of this library.
     * @return
     */
    static public String getName() {
        return NAME;
    }
    
    /**
     * Returns the version string in major.minor.bugfix format.
     * @return
     */
    static public String getVersion() {
        return VERSION;
    }
    
    /**
     * Returns a formatted string of getVersion() and the commit
     * and timestamp info.
     * @return
     */
    static public String getLongVersion() {
        return LONG_VERSION;
    }
    
}
