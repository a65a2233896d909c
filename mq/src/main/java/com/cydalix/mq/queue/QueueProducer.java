package com.cydalix.mq.queue;

/**
 * A queue producer is a queue session that puts messages into the queue.
 * 
 *
 */
public interface QueueProducer<E> extends QueueSession<E>, QueuePut<E> {
    
    
}
