/*
 * Tracks one remote broker, identified solely by its URL. equals, hashCode and compareTo all use
 * only the URL, so two instances with the same URL are interchangeable as keys and sort by URL
 * string. Most mutable fields are atomics, so single reads and writes need no lock, and the linked
 * queue names live in a synchronized set. State is a 0/1 code that also indexes STATES for
 * display.
 */
package com.cydalix.mq.broker;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteBrokerInfo implements Comparable<RemoteBrokerInfo> {
    static private final Logger logger = LoggerFactory.getLogger(RemoteBrokerInfo.class);
        
    static public final int STATE_NOT_AVAILABLE = 0;
    static public final int STATE_AVAILABLE = 1;
    /**
     * Indexed by the state value, so any state passed to setState must be 0 or 1, or the logging
     * there and toString would throw ArrayIndexOutOfBoundsException.
     */
    static public final String[] STATES = new String[]{
        "Not Available",
        "Available"
    };
    
    private final String url;
    private final AtomicInteger id;
    private final AtomicInteger areaId;
    private final AtomicLong lastMonitorTime;
    private final AtomicInteger state;
    private final AtomicLong sent;
    private final AtomicLong lastStateChangedTime;
    private final AtomicLong lastAvailableTime;
    private String lastErrorMessage;
    private byte version;
    private final Set<String> remoteQueues;
    
    public RemoteBrokerInfo(String url) {
        this.url = url;
        this.id = new AtomicInteger();
        this.areaId = new AtomicInteger();
        // Creation counts as the first state change, so lastStateChangedTime starts at the
        // construction time. The monitor and available times start at 0 until they are set.
        this.lastStateChangedTime = new AtomicLong(System.currentTimeMillis());
        this.lastMonitorTime = new AtomicLong(0);
        this.lastAvailableTime = new AtomicLong(0);
        this.state = new AtomicInteger(RemoteBrokerInfo.STATE_NOT_AVAILABLE);
        this.lastErrorMessage = "Not yet monitored";
        this.sent = new AtomicLong(0);
        this.version = 0x01;
        // The synchronized wrapper makes each single add, remove or clear atomic. Callers that
        // iterate it should work on a copy, as updateRemoteBrokerState does with toArray.
        this.remoteQueues = Collections.synchronizedSet(new HashSet<String>());
    }
    
    public void clear() {
        this.remoteQueues.clear();
    }
    
    public String getUrl() {
        return this.url;
    }
    
    /**
     * Returns the live set, so any changes a caller makes affect this broker directly.
     */
    public Set<String> getRemoteQueues() {
        return this.remoteQueues;
    }
    
    /**
     * The return value reports whether membership changed: adding a name already present, or
     * removing one that is absent, returns false.
     */
    public boolean addRemoteQueue(String queueName) {
        return this.remoteQueues.add(queueName);
    }
    
    public boolean removeRemoteQueue(String queueName) {
        return this.remoteQueues.remove(queueName);
    }
    
    public void clearRemoteQueues() {
        this.remoteQueues.clear();
    }
    
    public int getId() {
        return this.id.get();
    }
    
    protected void setId(int value) {
        this.id.set(value);
    }
    
    public int getAreaId() {
        return this.areaId.get();
    }
    
    protected void setAreaId(int value) {
        this.areaId.set(value);
    }
    
    public long getLastMonitorTime() {
        return this.lastMonitorTime.get();
    }
    
    protected void setLastMonitorTime(long when) {
        this.lastMonitorTime.set(when);
    }
    
    public long getLastAvailableTime() {
        return this.lastAvailableTime.get();
    }
    
    protected void setLastAvailableTime(long when) {
        this.lastAvailableTime.set(when);
    }
    
    public int getState() {
        return this.state.get();
    }
    
    /**
     * Adds to a running total; a negative count lowers it.
     */
    public void incrementSent(int count) {
        this.sent.addAndGet(count);
    }

    public long getSent() {
        return this.sent.get();
    }
    
    /**
     * getAndSet swaps the value atomically, so concurrent callers agree on a single transition.
     * For example, starting at 0, two calls to setState(1) give true and a new timestamp to the
     * first, and false to the second.
     */
    protected boolean setState(int value) {
        // save the old value
        int oldValue = this.state.getAndSet(value);
        // if changed, update the changed timestamp
        if (oldValue != value) {
            this.lastStateChangedTime.set(System.currentTimeMillis());
            
            logger.info("RemoteBroker @ " + this.url + " changed from " + STATES[oldValue] + " to " + STATES[value]);
            return true;
        } else {
            return false;
        }
    }
    
    public long getLastStateChangedTime() {
        return this.lastStateChangedTime.get();
    }
    
    public void setLastErrorMessage(String value) {
        this.lastErrorMessage = value;
    }
    
    public String getLastErrorMessage() {
        return this.lastErrorMessage;
    }
    
    public void setVersion(byte value) {
        this.version = value;
    }
    
    public byte getVersion() {
        return this.version;
    }
    
    public boolean isAvailable() {
        return (this.state.get() == STATE_AVAILABLE);
    }
    
    public boolean isNotAvailable() {
        // Any value other than STATE_AVAILABLE counts as not available.
        return (this.state.get() != STATE_AVAILABLE);
    }
    
    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) return false;
        if (!(otherObject instanceof RemoteBrokerInfo)) return false;
        RemoteBrokerInfo info = (RemoteBrokerInfo)otherObject;
        // two remote brokers are the same if they have the same url
        return (this.url.equals(info.url));
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + (this.url != null ? this.url.hashCode() : 0);
        return hash;
    }

    @Override
    public int compareTo(RemoteBrokerInfo o) {
        // Ordering by URL string agrees with equals, so a sorted set keeps one broker per URL.
        return url.compareTo(o.url);
    }
    
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder(50);
        sb.append("[url=").append(this.getUrl());
        sb.append(", state=").append(STATES[this.getState()]);
        sb.append(", areaId=").append(this.getAreaId());
        // lastMonitorTime is shown as a Joda DateTime in the default time zone; a broker that has
        // never been monitored shows the epoch.
        sb.append(", lastMonitorTime=").append(new DateTime(this.getLastMonitorTime()));
        sb.append("}");
        return sb.toString();
    }
}
