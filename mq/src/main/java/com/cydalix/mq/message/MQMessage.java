package com.cydalix.mq.message;

/**
 * A data structure that wraps another object so that it can traverse 
 * in a queue.
 * 
 *
 */
public interface MQMessage<T> {
    
    /**
     * Gets the body for this message.
     * @return The body for this message.
     */
    T getBody();
    
    /**
     * Sets the body for this message.
     */
    void setBody(T b);
}
