/*
 * Checked exception that both QueuePut.put methods declare when the queue is full; offer does not
 * declare it.
 */
package com.cydalix.mq.queue;

public class QueueIsFullException extends Exception {
    private static final long serialVersionUID = 1L;

    public QueueIsFullException(String msg) {
        super(msg);
    }
    
    public QueueIsFullException(String msg, Throwable t) {
        super(msg, t);
    }
}
