package com.cydalix.mq.queue;

/**
 * A temporary session that allows a consumer or producer to put or take messages
 * immediately without having to open/close a long-lived session.
 * 
 *
 */
public interface QueueTemporarySession<E> extends QueuePut<E>, QueueTake<E> {
    
    
}
