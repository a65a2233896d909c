package com.cydalix.mq.broker;

/**
 * Management view of a RemoteQueueTransferScheduler: read-only counters plus one writable setting,
 * the concurrent request limit.
 */
public interface RemoteQueueTransferSchedulerMBean {

    public int getLocalToRemoteQueueProcessorSize();

    public int getWorkListSize();

    public int getMaxConcurrentRequests();

    public void setMaxConcurrentRequests(int maxConcurrentRequests);

    public long getScheduledCount();

}
