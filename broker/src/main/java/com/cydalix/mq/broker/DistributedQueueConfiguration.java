/*
 * Holds the tunable settings for the distributed queue: a set of remote broker URLs, plus group
 * name, area id, thread counts, timeouts, delays and transfer limits. The constructor fills every
 * field from the DEFAULT_ constants, except monitorThreads, which is set to a literal 3. Callers
 * then override values through plain setters. Remote brokers are parsed from strings and kept
 * unique in a hash set, and getRemoteBrokers hands back an array snapshot of that set.
 */
package com.cydalix.mq.broker;

import com.cydalix.commons.util.URL;
import com.cydalix.commons.util.URLParser;

import java.net.MalformedURLException;
import java.util.HashSet;

public class DistributedQueueConfiguration {
    static public final int DEFAULT_BROKER_ID = 0;
    static public final String DEFAULT_GROUP_NAME = "CydalixMQ";
    static public final int DEFAULT_AREA_ID = 0;
    static public final long DEFAULT_MONITOR_INTERVAL = 5000;
    static public final long DEFAULT_CONNECTION_TIMEOUT = 10000;
    static public final long DEFAULT_LOCAL_CONSUMER_FLAPPING_DELAY = 10000;
    static public final long DEFAULT_LOCAL_QUEUE_CREATE_DELAY = 5000;
    /**
     * Both transfer limits are bytes, and their setters take byte, so any configured value must
     * fit in -128..127.
     */
    static public final byte DEFAULT_MAX_TRANSFER_COUNT = 3;
    static public final byte DEFAULT_MAX_TRANSFER_ATTEMPTS_COUNT = 10;
    static public final int DEFAULT_MAX_CONCURRENT_REQEUSTS = 5;
    static public final int DEFAULT_REMOTING_REQUEST_THREADS = 4;
    static public final int DEFAULT_REMOTING_RESPONSE_THREADS = 4;
    static public final long DEFAULT_REMOTING_TAKE_TIMEOUT = 50;
    
    /**
     * Uniqueness of configured brokers depends on URL's equals and hashCode. Being a HashSet, the
     * order of the array returned by getRemoteBrokers is not defined and need not match the order
     * in which brokers were added.
     */
    private HashSet<URL> remoteBrokers;
    private String groupName;
    /**
     * Boxed Integer, so setAreaId can store null and getAreaId will then return null. Any caller
     * that unboxes that value to an int would throw NullPointerException.
     */
    private Integer areaId;
    private int monitorThreads;
    private long monitorInterval;
    private long connectionTimeout;
    private long localConsumerFlappingDelay;
    private long localQueueCreateDelay;
    private byte maxTransferCount;
    private byte maxTransferAttemptsCount;
    private int maxConcurrentRequests;
    private int remotingRequestThreads;
    private int remotingResponseThreads;
    private long remotingTakeTimeout;
    
    public DistributedQueueConfiguration() {
        remoteBrokers = new HashSet<URL>();
        groupName = DEFAULT_GROUP_NAME;
        areaId = DEFAULT_AREA_ID;
        // Unlike every other field, the monitor thread count has no DEFAULT_ constant and is fixed
        // at 3 here.
        this.monitorThreads = 3;
        this.monitorInterval = DEFAULT_MONITOR_INTERVAL;
        this.connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
        this.localConsumerFlappingDelay = DEFAULT_LOCAL_CONSUMER_FLAPPING_DELAY;
        this.localQueueCreateDelay = DEFAULT_LOCAL_QUEUE_CREATE_DELAY;
        this.maxTransferCount = DEFAULT_MAX_TRANSFER_COUNT;
        this.maxTransferAttemptsCount = DEFAULT_MAX_TRANSFER_ATTEMPTS_COUNT;
        this.maxConcurrentRequests = DEFAULT_MAX_CONCURRENT_REQEUSTS;
        this.remotingRequestThreads = DEFAULT_REMOTING_REQUEST_THREADS;
        this.remotingResponseThreads = DEFAULT_REMOTING_RESPONSE_THREADS;
        this.remotingTakeTimeout = DEFAULT_REMOTING_TAKE_TIMEOUT;
    }
    
    /**
     * None of the setters check ranges. Zero or negative thread counts, timeouts, delays and
     * limits are stored as given, and any problem appears only where the consuming code uses them.
     */
    public void setMaxConcurrentRequests(int value) {
        this.maxConcurrentRequests = value;
    }
    
    public int getMaxConcurrentRequests() {
        return this.maxConcurrentRequests;
    }
    
    public void setRemotingRequestThreads(int value) {
        this.remotingRequestThreads = value;
    }
    
    public int getRemotingRequestThreads() {
        return this.remotingRequestThreads;
    }
    
    public void setRemotingResponseThreads(int value) {
        this.remotingResponseThreads = value;
    }
    
    public int getRemotingResponseThreads() {
        return this.remotingResponseThreads;
    }
    
    public void setRemotingTakeTimeout(long value) {
        this.remotingTakeTimeout = value;
    }
    
    public long getRemotingTakeTimeout() {
        return this.remotingTakeTimeout;
    }
    
    public void setMaxTransferCount(byte value) {
        this.maxTransferCount = value;
    }
    
    public byte getMaxTransferCount() {
        return this.maxTransferCount;
    }
    
    public void setMaxTransferAttemptsCount(byte value) {
        this.maxTransferAttemptsCount = value;
    }
    
    public byte getMaxTransferAttemptsCount() {
        return this.maxTransferAttemptsCount;
    }
    
    public void setLocalConsumerFlappingDelay(long delay) {
        this.localConsumerFlappingDelay = delay;
    }
    
    public long getLocalConsumerFlappingDelay() {
        return this.localConsumerFlappingDelay;
    }
    
    public void setLocalQueueCreateDelay(long delay) {
        this.localQueueCreateDelay = delay;
    }
    
    public long getLocalQueueCreateDelay() {
        return this.localQueueCreateDelay;
    }
    
    public void setMonitorThreads(int threads) {
        this.monitorThreads = threads;
    }
    
    public int getMonitorThreads() {
        return this.monitorThreads;
    }
    
    public void setMonitorInterval(long interval) {
        this.monitorInterval = interval;
    }
    
    public long getMonitorInterval() {
        return this.monitorInterval;
    }
    
    public void setConnectionTimeout(long timeout) {
        this.connectionTimeout = timeout;
    }
    
    public long getConnectionTimeout() {
        return this.connectionTimeout;
    }
    
    public void setAreaId(Integer value) {
        this.areaId = value;
    }
    
    public Integer getAreaId() {
        return this.areaId;
    }
    
    public void setGroupName(String value) {
        this.groupName = value;
    }
    
    public String getGroupName() {
        return this.groupName;
    }
    
    /**
     * The string is parsed before the set is touched, so an unparseable value fails without
     * changing the configuration. A URL already present, as judged by URL.equals, raises
     * IllegalArgumentException instead of being silently ignored. For example, adding the same
     * broker string twice succeeds the first time and throws on the second call, and the set still
     * holds one entry.
     */
    public void addRemoteBroker(String value) throws MalformedURLException, IllegalArgumentException {
        URL url = URLParser.parse(value);
        if (this.remoteBrokers.contains(url)) {
            throw new IllegalArgumentException("Duplicate URL [" + value + "] cannot be configured");
        }
        this.remoteBrokers.add(url);
    }
    
    /**
     * A new array is built on each call, so changing its elements' positions does not alter the
     * configured set. With no brokers added, this returns a zero-length array, never null.
     */
    public URL[] getRemoteBrokers() {
        return this.remoteBrokers.toArray(new URL[0]);
    }
}
