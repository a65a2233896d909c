package com.cydalix.mq.queue;

/**
 * A queue prosumer is a queue session that both puts messages into and
 * takes messages from the queue.
 * 
 *
 */
public interface QueueProsumer<E> extends QueueConsumer<E>, QueueProducer<E> {

}
