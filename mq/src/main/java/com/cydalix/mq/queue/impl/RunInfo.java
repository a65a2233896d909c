/*
 * Holds the queue-id and item-id byte lengths used by a run, and refuses to continue when those
 * lengths differ from the ones recorded for an earlier run.
 */
package com.cydalix.mq.queue.impl;

import com.cydalix.mq.queue.QueueFatalException;

public class RunInfo {
    private int queueIdByteLength;
    private int itemIdByteLength;
    
    public void setQueueIdByteLength(int value) {
        this.queueIdByteLength = value;
    }
    
    public int getQueueIdByteLength() {
        return this.queueIdByteLength;
    }
    
    public void setItemIdByteLength(int value) {
        this.itemIdByteLength = value;
    }
    
    public int getItemIdByteLength() {
        return this.itemIdByteLength;
    }
    
    public void checkCompatability(RunInfo previousRunInfo) throws QueueFatalException {
        // ensure that the lengths of both are the same
        if (previousRunInfo.queueIdByteLength != this.queueIdByteLength) {
            throw new QueueFatalException("QueueIdByteLength mismatch with previous run");
        }
        if (previousRunInfo.itemIdByteLength != this.itemIdByteLength) {
            throw new QueueFatalException("ItemIdByteLength mismatch with previous run");
        }
    }
}
