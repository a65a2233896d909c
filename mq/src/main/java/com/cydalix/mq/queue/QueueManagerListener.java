package com.cydalix.mq.queue;

/**
 * A listener that is called back whenever a queue is created, destroyed
 * or its consumers start or all stop.
 * 
 *
 */
public interface QueueManagerListener {
    
    public void notifyQueueCreated(Queue q);
    
    public void notifyQueueDestroyed(Queue q);
    
    /**
     * Called when a queue's consumers start.
     */
    public void notifyAtLeastOneQueueConsumerStarted(Queue q);
    
    /**
     * Called only once every consumer of the queue has stopped.
     */
    public void notifyAllQueueConsumersStopped(Queue q);
    
}
