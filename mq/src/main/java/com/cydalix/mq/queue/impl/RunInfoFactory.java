/*
 * Builds the RunInfo for the current run by deriving both byte lengths from the configured queue
 * limit and per-queue item limit through CompositeKeyUtil.
 */
package com.cydalix.mq.queue.impl;

import com.cydalix.mq.queue.QueueConfiguration;
import com.cydalix.mq.queue.QueueFatalException;
import com.cydalix.mq.util.CompositeKeyUtil;

public class RunInfoFactory {
    /**
     * Only static creation is offered.
     */
    private RunInfoFactory() {
    }
    
    static public RunInfo create(
        QueueConfiguration configuration) throws QueueFatalException {
        
        final RunInfo runInfo = new RunInfo();
        
        // both of these properties can be calculated based on items in configuration
        runInfo.setQueueIdByteLength(CompositeKeyUtil.getQueueIdByteLength(configuration.getMaxQueues()));
        runInfo.setItemIdByteLength(CompositeKeyUtil.getItemIdByteLength(configuration.getMaxItemsPerQueue()));
        
        return runInfo;
    }
}
