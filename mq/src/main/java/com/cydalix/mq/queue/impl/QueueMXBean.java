/*
 * Declares the management view of one queue: the getters expose its id, name, size, counters,
 * session, consumer and producer counts, timestamps, type names, rates and averages, and the other
 * methods are operations such as deleting, purging, destroying sessions and resetting counters.
 * Because the interface name ends in MXBean, JMX presents each getter of a registered implementing
 * object as a read-only attribute.
 */
package com.cydalix.mq.queue.impl;

import com.cydalix.datastore.DataStoreFatalException;
import com.cydalix.mq.queue.QueueFatalException;
import com.cydalix.mq.queue.QueueInvalidStateException;

public interface QueueMXBean {
    public int getId();

    public String getName();

    public long getSize();

    public long getErrorCount();

    public long getPutCount();
    
    public long getTakeCount();

    public int getSessionCount();
    
    public int getConsumerCount();

    public int getProducerCount();
    
    public long getCreateTime();
    
    public long getLastConsumerCountChangeTime();

    public long getLastProducerCountChangeTime();

    public void destroyAllSessions();

    public boolean delete() throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException, InterruptedException;

    public String getTranscoderTypeName();

    public String getElementTypeName();
    
    public void resetCounters();

    public long purge() throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException, InterruptedException;

    @Deprecated
    public String getMedianEntryString(long sleepInMillis) throws QueueInvalidStateException, InterruptedException;
    
    public double getPutRate();

    public double getTakeRate();

    public double getAverageAge();

    public double getAverageSize();

}
