package com.cydalix.mq.queue;

/**
 * A queue consumer is a queue session that takes messages from the queue.
 * 
 *
 */
public interface QueueConsumer<E> extends QueueSession<E>, QueueTake<E> {
    
}
