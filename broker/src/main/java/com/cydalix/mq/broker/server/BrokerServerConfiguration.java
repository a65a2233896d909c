/*
 * Holds the listener settings that BrokerServer copies into its HTTP server on each start. The
 * constructor's defaults are port 7080, 5 to 20 threads, direct buffers on, a keep-alive timeout
 * of 30000 and a null host.
 */
package com.cydalix.mq.broker.server;

public class BrokerServerConfiguration {

    /**
     * The address to listen on; null listens on all interfaces.
     */
    private String host;
    private int port;
    private int minThreads;
    private int maxThreads;
    /**
     * Stored as a long but set from an int. BrokerServer's start does not pass this value to the
     * server.
     */
    private long keepAliveTimeout;
    private boolean useDirectBuffers;
    
    public BrokerServerConfiguration() {
        this.port = 7080;
        this.minThreads = 5;
        this.maxThreads = 20;
        this.useDirectBuffers = true;
        this.keepAliveTimeout = 30000;
    }

    public void setHost(String value) {
        this.host = value;
    }
    
    public String getHost() {
        return host;
    }

    public void setPort(int value) {
        this.port = value;
    }
    
    public int getPort() {
        return port;
    }

    public void setKeepAliveTimeout(int value) {
        this.keepAliveTimeout = value;
    }
    
    public long getKeepAliveTimeout() {
        return keepAliveTimeout;
    }
    
    /**
     * No check keeps minThreads at or below maxThreads; both values are passed through unchanged
     * at start.
     */
    public void setMinThreads(int value) {
        this.minThreads = value;
    }
    
    public int getMinThreads() {
        return minThreads;
    }
    
    public void setMaxThreads(int value) {
        this.maxThreads = value;
    }
    
    public int getMaxThreads() {
        return maxThreads;
    }
    
    public void setUseDirectBuffers(boolean value) {
        this.useDirectBuffers = value;
    }
    
    public boolean getUseDirectBuffers() {
        return useDirectBuffers;
    }

}
