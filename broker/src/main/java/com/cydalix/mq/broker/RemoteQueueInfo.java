/*
 * Tracks, for one queue name, which remote brokers can take it and with what weight, and picks the
 * next broker by weighted round robin. Brokers in the same area as localAreaId go into the primary
 * list and the rest go into the failover list. getNextRemoteBroker falls back to failover only
 * when primary yields null. setRemoteBrokerWeight is the path here that adds, reweights or removes
 * a broker: it keeps the map and both lists in step, recomputes availability from the map size,
 * and reports what kind of change happened. Equality, hashing and ordering use the name alone.
 */
package com.cydalix.mq.broker;

import com.cydalix.commons.util.LoadBalancedList;
import com.cydalix.commons.util.LoadBalancedLists;
import com.cydalix.commons.util.RoundRobinLoadBalancedList;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteQueueInfo implements Comparable<RemoteQueueInfo> {

	static private final Logger logger = LoggerFactory.getLogger(RemoteQueueInfo.class);
	
    /**
     * These state values double as indexes into STATES, so setState and toString rely on state
     * holding only 0 or 1.
     */
    static public final int STATE_NOT_AVAILABLE = 0;
    static public final int STATE_AVAILABLE = 1;
    static public final String[] STATES = new String[] {
        "Not Available",
        "Available"
    };
    
    /**
     * Result of setRemoteBrokerWeight. A state change is reported in preference to an attribute
     * change when both happen.
     */
    public enum Event {
        NO_CHANGE,
        STATE_CHANGE,
        ATTRIBUTES_CHANGE,
    }
    
    /**
     * Per-broker record held in remoteBrokers. Its counters are atomic so they can be updated
     * concurrently without locking the map.
     */
    public static class Entry {
        public final AtomicInteger weight;
        public final AtomicLong sent;
        public final RemoteBrokerInfo broker;

        public Entry(RemoteBrokerInfo broker) {
        	this(broker, 0);
        }
        
        public Entry(RemoteBrokerInfo broker, int weight) {
        	this.broker = broker;
            this.weight = new AtomicInteger(weight);
            this.sent = new AtomicLong();
        }
        
        public RemoteBrokerInfo getBroker() {
            return this.broker;
        }
    }

    private final String name;
    private final int localAreaId;
    private final AtomicInteger state;
    /**
     * Keyed by broker URL. Through setRemoteBrokerWeight, each URL in this map also sits in
     * exactly one of the two load balancers, and removed URLs leave all three.
     */
    private final ConcurrentHashMap<String,Entry> remoteBrokers;
    private final LoadBalancedList<String> primaryLoadBalancer;
    private final LoadBalancedList<String> failoverLoadBalancer;
    private final AtomicLong lastStateChangedTime;
    
    public RemoteQueueInfo(String name, int localAreaId) {
        this.name = name;
        this.localAreaId = localAreaId;
        this.state = new AtomicInteger(STATE_NOT_AVAILABLE);
        this.remoteBrokers = new ConcurrentHashMap<String,Entry>();
        // Both balancers are wrapped for synchronized access because they are read and changed
        // from different threads than the concurrent map.
        this.primaryLoadBalancer = LoadBalancedLists.synchronizedList(new RoundRobinLoadBalancedList<String>());
        this.failoverLoadBalancer = LoadBalancedLists.synchronizedList(new RoundRobinLoadBalancedList<String>());
        // Starts at construction time, so a queue that has never changed state reports when it was
        // created.
        this.lastStateChangedTime = new AtomicLong(System.currentTimeMillis());
    }
    
    /**
     * state and lastStateChangedTime are left as they are, so a cleared queue keeps its last
     * reported availability until the next weight update.
     */
    public void clear() {
        failoverLoadBalancer.clear();
        primaryLoadBalancer.clear();
        remoteBrokers.clear();
    }
    
    public String getName() {
        return this.name;
    }
    
    public int getLocalAreaId() {
        return this.localAreaId;
    }

    /**
     * Returns the live map, so callers see and can change the same entries this class uses.
     */
    public ConcurrentHashMap<String,Entry> getRemoteBrokers() {
        return this.remoteBrokers;    
    }
    
    public int getSize() {
        return this.remoteBrokers.size();
    }
    
    public int getPrimarySize() {
        return this.primaryLoadBalancer.getSize();
    }
    
    public List<LoadBalancedList.Node<String>> getPrimaryList() {
        return this.primaryLoadBalancer.getValues();
    }
    
    public int getFailoverSize() {
        return this.failoverLoadBalancer.getSize();
    }
    
    public List<LoadBalancedList.Node<String>> getFailoverList() {
        return this.failoverLoadBalancer.getValues();
    }
    
    /**
     * Area-local brokers are always preferred. The failover list is consulted only when the
     * primary balancer returns null, and its result, null included, is returned as is.
     */
    public String getNextRemoteBroker() {
        String url = primaryLoadBalancer.getNext();
        if (url == null) {
            return failoverLoadBalancer.getNext();
        } else {
            return url;
        }
    }
    
    /**
     * Worked example, with local area 1 and broker A in area 1. Weight 5 with no entry creates an
     * Entry at weight 0, and getAndSet(5) returns 0, so attributes changed. A goes into the
     * primary list, size becomes 1, and a queue that was not available returns STATE_CHANGE. A
     * later weight 0 removes A from the map and both lists; size becomes 0, and the call returns
     * STATE_CHANGE again.
     */
    public Event setRemoteBrokerWeight(RemoteBrokerInfo bi, int weight) {
        RemoteQueueInfo.Entry entry = this.remoteBrokers.get(bi.getUrl());
        boolean attributesChanged = false;
        boolean stateChanged = false;
        if (entry == null) {
            // A non-positive weight for an unknown broker never creates an entry.
            if (weight <= 0) {
                // there was no entry and the new weight would equate 0, so
                // there is nothing to do here
                return Event.NO_CHANGE;
            }
            
	        entry = new Entry(bi);
	        // check if new entry was successfully added
	        RemoteQueueInfo.Entry oldentry = remoteBrokers.putIfAbsent(bi.getUrl(), entry);
	        if (oldentry != null) {
	            // old entry was found, statuses may be different
	            entry = oldentry;
	        }
        }
        
        if (weight <= 0) {
        	// this info no longer exists
        	RemoteQueueInfo.Entry curEntry = remoteBrokers.remove(bi.getUrl());
        	if (curEntry != null) {
        	    attributesChanged = true;
        	}
        	// Both lists, since the broker's area id may have changed since it was added.
        	primaryLoadBalancer.remove(bi.getUrl());
        	failoverLoadBalancer.remove(bi.getUrl());
        } else {
        	// update this info
        	int oldWeight = entry.weight.getAndSet(weight);
        	if (oldWeight != weight) {
        	    attributesChanged = true;
        	}
	        // out of the other list, in case the broker's area id has changed
	        if (localAreaId == bi.getAreaId()) {
	        	failoverLoadBalancer.remove(bi.getUrl());
	        	primaryLoadBalancer.set(bi.getUrl(), weight);
	        } else {
	        	primaryLoadBalancer.remove(bi.getUrl());
	        	failoverLoadBalancer.set(bi.getUrl(), weight);
	        }
        }
        
        // update state of the overall queue
        int size = this.getSize();
        if (size <= 0) {
            stateChanged = this.setState(STATE_NOT_AVAILABLE);
        } else {
            stateChanged = this.setState(STATE_AVAILABLE);
        }
        
        if (stateChanged) {
            return RemoteQueueInfo.Event.STATE_CHANGE;
        } else if (attributesChanged) {
            return Event.ATTRIBUTES_CHANGE;
        } else {
            return RemoteQueueInfo.Event.NO_CHANGE;
        }
    }
    
    public int getState() {
        return this.state.get();
    }
    
    /**
     * Returns true and stamps lastStateChangedTime only when the value actually differs; setting
     * the same state again is a no-op apart from the write.
     */
    protected boolean setState(int value) {
        int oldValue = this.state.getAndSet(value);
        if (oldValue != value) {
            lastStateChangedTime.set(System.currentTimeMillis());
            logger.debug("RemoteQueue " + name + " changed state from " + STATES[oldValue] + " to " + STATES[value]);
            return true;
        } else {
            return false;
        }
        
    }

    public long getLastStateChangedTime() {
        return this.lastStateChangedTime.get();
    }
    
    public boolean isAvailable() {
        return (this.state.get() == STATE_AVAILABLE);
    }
    
    public boolean isNotAvailable() {
        return (this.state.get() != STATE_AVAILABLE);
    }
    
    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) {
            return false;
        } else if (!(otherObject instanceof RemoteQueueInfo)) {
            return false;
        }
        RemoteQueueInfo info = (RemoteQueueInfo) otherObject;
        // they must have the same name to be equal
        return this.name.equals(info.name);
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + (name != null ? name.hashCode() : 0);
        return hash;
    }

    /**
     * Orders infos alphabetically by name, which agrees with equals.
     */
    public int compareTo(RemoteQueueInfo o) {
        return this.name.compareTo(o.name);
    }
    
    @Override
    public String toString() {
        return new StringBuilder(50)
                .append("[name=").append(this.getName())
                .append(", state=").append(STATES[this.getState()])
                .append(", brokerSize=").append(this.getSize())
                .append(", primaryBrokerSize=").append(this.getPrimarySize())
                .append(", failoverBrokerSize=").append(this.getFailoverSize())
                .append("]")
                .toString();
    }
}
