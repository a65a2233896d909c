/*
 * Management view of the distributed queue manager. It offers lifecycle control through start and
 * stop with their status checks, plus read-only counts, names and liveness flags for broker
 * monitors, local-to-remote processors, event processing, thread pools and remoting take
 * statistics.
 */
package com.cydalix.mq.broker;

public interface DistributedQueueManagerMBean {
    public void start();
    
    public void stop();
    
    public boolean isStarted();
    
    public boolean isStopped();
    
    public Integer getAreaId();
    
    public String getGroupName();
    
    public String[] getRemoteBrokerMonitorNames();
    
    public int getEventQueueSize();
    
    public int getLocalToRemoteQueueProcessorSize();
    
    public String[] getLocalToRemoteQueueProcessorNames();
    
    public boolean isEventProcessorAlive();
    
    public boolean isMonitorThreadPoolAlive();
    
    public boolean isTransferThreadPoolAlive();
    
    public int getMonitorThreadsSize();
    
    public int getTransferThreadsSize();
    
    public long getRemotingTakeTimeouts();
    
    public long getRemotingTakeNulls();
}
