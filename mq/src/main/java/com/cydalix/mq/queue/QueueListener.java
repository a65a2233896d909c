package com.cydalix.mq.queue;

/**
 * A callback for a queue. Used to alert an external listener that a queue
 * went from empty to not-empty.
 * @see com.cydalix.mq.queue.QueueManagerListener
 */
public interface QueueListener {
    
    /**
     * Indicates that the queue went from empty to not-empty as the result
     * of a put().
     * @param q
     */
    public void onNotEmpty(Queue q);
}
