package com.cydalix.mq.queue;

import com.cydalix.mq.queue.impl.QueueNameRegexList;
import com.cydalix.mq.util.CompositeKeyUtil;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/**
 * Holds settings for one queue manager. The fields are per instance so that several managers can
 * run independently.
 */
public class QueueConfiguration {
    // dont make these static! you prevent the creation of independent
    // queue managers
    private String name = "mq";
    private String directory = "data";
    /**
     * One more than the largest queue id CompositeKeyUtil gives for a 2-byte id.
     */
    private int maxQueues = CompositeKeyUtil.getMaxQueueId(2)+1;
    /**
     * One more than the largest item id CompositeKeyUtil gives for a 4-byte id.
     */
    private long maxItemsPerQueue = CompositeKeyUtil.getMaxItemId(4)+1;
    /**
     * Null until setDataStoreUrl() is called.
     */
    private String dataStoreUrl;
    private QueueNameRegexList localOnlyQueues = new QueueNameRegexList();
    private boolean jmxEnabled = true;
    /**
     * The platform MBean server is captured when the configuration is constructed.
     */
    private MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
    private String jmxDomain = "com.cydalix.mq";
    private String healthCheckQueueName = "health.check.validation.queue";
    
    /**
     * Health check queues are registered as local-only from the start.
     */
    public QueueConfiguration() {
        // prevent local queue access to health check queues
        this.addLocalOnly(healthCheckQueueName+".*");
    }
    
    public void setHealthCheckQueueName(String name) {
        this.healthCheckQueueName = name;
        // Adds the pattern for the new name only; the previous name's pattern stays in the
        // local-only list.
        this.addLocalOnly(healthCheckQueueName+".*");
    }
    
    public String getHealthCheckQueueName() {
        return this.healthCheckQueueName;
    }

    public void addLocalOnly(String regex) throws IllegalArgumentException {
       localOnlyQueues.add(regex);
    }
    
    public QueueNameRegexList getLocalOnlyQueues() {
        return localOnlyQueues;
    }
    
    public boolean isJmxEnabled() {
        return this.jmxEnabled;
    }
    
    public void setJmxEnabled(boolean value) {
        this.jmxEnabled = value;
    }
    
    /**
     * Sets the MBeanServer this manager should register with.
     * @param value 
     */
    public void setMBeanServer(MBeanServer value) {
       this.mbeanServer = value;
    }
    
    /**
     * Gets the MBeanServer used to register instances with.
     * @return 
     */
    public MBeanServer getMBeanServer() {
        return this.mbeanServer;
    }
    
    /**
     * Gets the JMX domain to register objects with.
     * @return 
     */
    public String getJmxDomain() {
        return this.jmxDomain;
    }
    
     /**
     * Sets the JMX domain to register objects with.
     * @param value 
     */
    public void setJmxDomain(String value) {
        this.jmxDomain = value;
    }
    
    public void setName(String value) {
        this.name = value;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setDirectory(String value) {
       this.directory = value;
    }
    
    public String getDirectory() {
        return this.directory;
    }
    
    /**
     * The max # of queues that this queue manager will support
     */
    public void setMaxQueues(int value) {
        maxQueues = value;
        // The result is discarded; the call serves only for any exception it raises. The field has
        // already been assigned by then, so the new value stays even if the call throws.
        CompositeKeyUtil.getQueueIdByteLength(maxQueues);
    }
    
    public int getMaxQueues() {
        return maxQueues;
    }
    
    /**
     * The max # of items that can reside in a particular queue
     */
    public void setMaxItemsPerQueue(long value) {
        maxItemsPerQueue = value;
        // Same pattern as setMaxQueues(): the field is assigned first and the byte-length result
        // is discarded.
        CompositeKeyUtil.getItemIdByteLength(maxItemsPerQueue);
    }
    
    public long getMaxItemsPerQueue() {
        return maxItemsPerQueue;
    }
    
    public void setDataStoreUrl(String value) {
        this.dataStoreUrl = value;
    }
    
    public String getDataStoreUrl() {
        return this.dataStoreUrl;
    }
    
}
