/*
 * Checked exception that both createQueue methods and createPriorityQueue declare, with a message
 * and an optional cause.
 */
package com.cydalix.mq.queue;

public class MaxQueuesReachedException extends Exception {
    private static final long serialVersionUID = 1L;

    public MaxQueuesReachedException(String msg) {
        super(msg);
    }
    
    public MaxQueuesReachedException(String msg, Throwable t) {
        super(msg, t);
    }
}
