/*
 * Callbacks fired when remote brokers or queues are added, removed, change state, or change
 * attributes. DistributedQueueState catches and logs anything these methods throw.
 */
package com.cydalix.mq.broker;

public interface DistributedQueueStateListener {
    public void notifyRemoteBrokerAdded(RemoteBrokerInfo brokerInfo);
    public void notifyRemoteBrokerRemoved(RemoteBrokerInfo brokerInfo);
    public void notifyRemoteBrokerStateChanged(RemoteBrokerInfo brokerInfo, int state);
    public void notifyRemoteQueueAdded(RemoteQueueInfo queueInfo);
    public void notifyRemoteQueueRemoved(RemoteQueueInfo queueInfo);
    public void notifyRemoteQueueStateChanged(RemoteQueueInfo queueInfo, int state);
    public void notifyRemoteQueueAttributesChanged(RemoteQueueInfo queueInfo);
}
