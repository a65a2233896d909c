/*
 * Defines the JMX management view of the broker HTTP server, which covers lifecycle commands, the
 * configured listener settings and thread-pool readings.
 */
package com.cydalix.mq.broker.server;

public interface BrokerServerMBean {
    /* commands */
    
    boolean isStarted();
    
    boolean isStopped();
    
    /**
     * In BrokerServer, start and stop are synchronized and ignore calls that repeat the current
     * state.
     */
    void start() throws Exception;
    
    void stop() throws Exception;
    
    /* configuration */
    
    int getPort();
    
    int getMinThreads();
    
    int getMaxThreads();

    /* thread pool data*/
    
    long getThreadPoolWaitingTaskCount();
    
    long getThreadPoolSubmittedTaskCount();
    
    long getThreadPoolCompletedTaskCount();
    
    int getThreadPoolIdleThreadCount();
    
    int getThreadPoolBusyThreadCount();
    
    int getThreadPoolCurrentThreadCount();
    
    int getThreadPoolMinThreadCount();
    
    int getThreadPoolMaxThreadCount();
    
    int getThreadPoolPeakThreadCount();
}
