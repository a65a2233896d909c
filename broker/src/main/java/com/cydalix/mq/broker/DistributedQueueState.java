/*
 * Central registry of remote brokers and remote queues, keyed by URL and by queue name, that turns
 * monitoring results into listener notifications. Brokers are added or removed explicitly.
 * updateRemoteBrokerState records availability and, when a broker is not available, sets that
 * broker's weight to zero on every queue it serves by calling updateRemoteQueueWeight. That method
 * creates a queue on its first positive weight, links broker and queue, and asks the
 * RemoteQueueInfo which event the weight change caused. Each listener call runs in its own
 * try/catch, so one failing listener stops neither the others nor the caller.
 */
package com.cydalix.mq.broker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedQueueState {
    static private final Logger logger = LoggerFactory.getLogger(DistributedQueueState.class);
    
    private final DistributedQueueConfiguration configuration;
    /**
     * Copy-on-write, so each notification loop iterates a snapshot. A listener may add or remove
     * listeners during a callback without a ConcurrentModificationException, and the change takes
     * effect from the next notification.
     */
    private final CopyOnWriteArrayList<DistributedQueueStateListener> listeners;
    /**
     * Keyed by the same string that RemoteBrokerInfo.getUrl returns, which addRemoteBroker uses as
     * the key.
     */
    private final ConcurrentHashMap<String, RemoteBrokerInfo> remoteBrokers;
    private final ConcurrentHashMap<String, RemoteQueueInfo> remoteQueues;
    
    public DistributedQueueState(DistributedQueueConfiguration configuration) {
        this.configuration = configuration;
        this.listeners = new CopyOnWriteArrayList<DistributedQueueStateListener>();
        this.remoteBrokers = new ConcurrentHashMap<String, RemoteBrokerInfo>();
        this.remoteQueues = new ConcurrentHashMap<String, RemoteQueueInfo>();
    }
    
    /**
     * Each broker's and each queue's own links are cleared before the maps are emptied. No
     * listener is notified, so listeners keep whatever view they had built. This method is not
     * synchronized, so it can interleave with the synchronized update methods.
     */
    public void clear() {
        for (RemoteBrokerInfo bi : remoteBrokers.values()) {
            bi.clear();
        }
        this.remoteBrokers.clear();
        
        for (RemoteQueueInfo qi : this.remoteQueues.values()) {
            qi.clear();
        }
        this.remoteQueues.clear();
    }
    
    public void addListener(DistributedQueueStateListener listener) {
        // addIfAbsent stops the same listener from being registered twice, which would otherwise
        // make it receive every notification twice.
        this.listeners.addIfAbsent(listener);
    }
    
    public void removeListener(DistributedQueueStateListener listener) {
        this.listeners.remove(listener);
    }
    
    public RemoteBrokerInfo getRemoteBroker(String url) {
        return this.remoteBrokers.get(url);
    }
    
    /**
     * Returns the live map, not a copy, so a caller that puts or removes entries directly fires no
     * listener notification.
     */
    public ConcurrentHashMap<String, RemoteBrokerInfo> getRemoteBrokers() {
        return this.remoteBrokers;
    }
    
    public void addRemoteBroker(RemoteBrokerInfo bi) {
        // putIfAbsent makes registration atomic. If a broker with this URL already exists, the
        // existing object is kept, the passed-in object is not stored, and no notification fires.
        RemoteBrokerInfo oldbi = this.remoteBrokers.putIfAbsent(bi.getUrl(), bi);
        if (oldbi == null) {
            for (DistributedQueueStateListener listener : this.listeners) {
                try {
                    listener.notifyRemoteBrokerAdded(bi);
                } catch (Throwable t) {
                    logger.error("Unable to cleanly propagate RemoteBroker @ " + bi.getUrl() + " was added", t);
                }
            }
        }
    }
    
    public void removeRemoteBroker(String url) {
        // Removing an unknown URL changes nothing and notifies nobody. The removed broker's own
        // queue set and any queue entries that reference it are not touched here.
        RemoteBrokerInfo oldbi = this.remoteBrokers.remove(url);
        if (oldbi != null) {
            for (DistributedQueueStateListener listener : this.listeners) {
                try {
                    listener.notifyRemoteBrokerRemoved(oldbi);
                } catch (Throwable t) {
                    logger.error("Unable to cleanly propagate RemoteBroker was removed", t);
                }
            }
        }
    }
    
    public RemoteQueueInfo getRemoteQueue(String queueName) {
        return this.remoteQueues.get(queueName);
    }
    
    public ConcurrentHashMap<String, RemoteQueueInfo> getRemoteQueues() {
        return this.remoteQueues;
    }
    
    /**
     * Synchronized together with updateRemoteQueueWeight, so a state change and the queue weight
     * updates it triggers are applied as one step relative to other updates. The nested call
     * re-enters the same monitor.
     */
    public synchronized void updateRemoteBrokerState(String url, int state, String errorMessage, long monitorTime) {
        RemoteBrokerInfo bi = this.getRemoteBroker(url);
        if (bi == null) {
            logger.warn("Unable to update state of RemoteBroker @ [" + url + "] since its not in our master list");
            return;
        }
        
        // update the state
        boolean changed = bi.setState(state);
        
        // if state is now available -- save the time
        if (state == RemoteBrokerInfo.STATE_AVAILABLE) {
            bi.setLastAvailableTime(monitorTime);
        } else {
            // the remote broker has become unavailable -- remove it from all available queues
            // otherwise queues never expire
            String[] queueNames = bi.getRemoteQueues().toArray(new String[0]);
            for (String queueName : queueNames) {
                updateRemoteQueueWeight(queueName, bi.getUrl(), 0);
            }
        }
        
        // update the error message
        bi.setLastErrorMessage(errorMessage);
        
        if (changed) {
            // notify all listeners that the RemoteBroker state changed
            for (DistributedQueueStateListener listener : this.listeners) {
                try {
                    listener.notifyRemoteBrokerStateChanged(bi, state);
                } catch (Throwable t) {
                    logger.error("Unable to cleanly propagate RemoteBroker state change notification", t);
                }
            }
        }
    }
    
    /**
     * A weight at or below zero detaches the queue from this broker, while a positive weight
     * creates the queue if needed and attaches it. An unknown broker URL is logged and ignored, so
     * the broker must first be registered through addRemoteBroker.
     */
    public synchronized void updateRemoteQueueWeight(String queueName, String url, int weight) {
        // get the remote broker
        RemoteBrokerInfo bi = this.getRemoteBroker(url);
        if (bi == null) {
            logger.warn("Unable to update weight of RemoteQueue [" + queueName + "] since there is no associated RemoteBroker @ [" + url + "] in our master list");
            return;
        }
        
        boolean queueAdded = false;
        
        RemoteQueueInfo qi = this.remoteQueues.get(queueName);
        // A weight of zero for a queue that does not exist yet creates nothing. As a result, a
        // broker reporting zero for a queue never seen before produces no notification.
        if (weight <= 0) {
            if (qi == null) {
                logger.debug("Unable to update weight of RemoteQueue [" + queueName + "] since it doesn't exist yet AND the weight was zero");
                return;
            }
            
            // we're removing a queue from a broker
            bi.removeRemoteQueue(queueName);
        } else {
            // we're adding or updating a queue
            if (qi == null) {
                logger.debug("RemoteQueue " + queueName + " did not exist, adding it");
                // create a new remote queue
                qi = new RemoteQueueInfo(queueName, this.configuration.getAreaId());
                // putIfAbsent keeps any entry already stored under this name, since the map is
                // also exposed through getRemoteQueues. In that case the existing object is used
                // and no added notification fires.
                RemoteQueueInfo oldqi = this.remoteQueues.putIfAbsent(queueName, qi);
                if (oldqi == null) {
                    queueAdded = true;
                } else {
                    qi = oldqi;
                }
            }
            
            // associate with the remote broker
            bi.addRemoteQueue(queueName);
        }
        
        // this may cause the queue to go from being inactive to active OR
        // the weight has simply changed
        RemoteQueueInfo.Event weightEvent = qi.setRemoteBrokerWeight(bi, weight);

        // if new queue added, the queue weight changed, the state was changed, send notifications!
        if (queueAdded) {
            for (DistributedQueueStateListener listener : this.listeners) {
                try {
                    listener.notifyRemoteQueueAdded(qi);
                } catch (Throwable t) {
                    logger.error("Unable to cleanly propagate RemoteQueue was added notification", t);
                }
            }
        }
        
        if (weightEvent == RemoteQueueInfo.Event.STATE_CHANGE) {
            for (DistributedQueueStateListener listener : this.listeners) {
                try {
                    listener.notifyRemoteQueueStateChanged(qi, qi.getState());
                } catch (Throwable t) {
                    logger.error("Unable to cleanly propagate RemoteQueue state changed notification", t);
                }
            }
        } else if (weightEvent == RemoteQueueInfo.Event.ATTRIBUTES_CHANGE) {
            for (DistributedQueueStateListener listener : this.listeners) {
                try {
                    listener.notifyRemoteQueueAttributesChanged(qi);
                } catch (Throwable t) {
                    logger.error("Unable to cleanly propagate RemoteQueue attributes changed notification", t);
                }
            }
        }
    }
    
    /**
     * Lists each broker with its linked queue names, then each queue with its per-broker weight
     * and sent counters, so both directions of the link can be compared. It takes no lock, so the
     * output can mix values from concurrent updates.
     */
    public String toDebugString() {
        StringBuilder buf = new StringBuilder(200);
        
        buf.append("\nDistributedQueueState\n");
        
        // print all remote brokers, and remote queues they're associated with
        for (RemoteBrokerInfo bi : this.remoteBrokers.values()) {
            buf.append(" RemoteBroker ");
            buf.append(bi.toString());
            buf.append("\n");
            for (String queueName : bi.getRemoteQueues()) {
                buf.append(" -> RemoteQueue [" + queueName + "]\n");
            }
        }
        
        // print all remote queues, and brokers that they're associated with
        for (RemoteQueueInfo qi : this.remoteQueues.values()) {
            buf.append(" RemoteQueue ");
            buf.append(qi.toString());
            buf.append("\n");
            for (Map.Entry<String,RemoteQueueInfo.Entry> entry : qi.getRemoteBrokers().entrySet()) {
                buf.append(" -> RemoteBroker [" + entry.getKey() + "] [weight=" + entry.getValue().weight.get() + ", sent=" + entry.getValue().sent.get() + "]\n");
            }
        }
        
        return buf.toString();
    }
}
