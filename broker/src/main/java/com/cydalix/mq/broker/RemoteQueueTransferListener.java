/*
 * Callbacks for when a remote broker, or one queue on it, stops being available for transfer. The
 * two methods take the same two strings but in opposite order.
 */
package com.cydalix.mq.broker;

public interface RemoteQueueTransferListener {
    
    public void notifyRemoteBrokerIsNoLongerAvailable(String remoteBrokerUrl, String queueName);
    
    public void notifyQueueOnRemoteBrokerIsNoLongerAvailable(String queueName, String remoteBrokerUrl);
    
}
