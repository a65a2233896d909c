/*
 * Checked exception that the timed put and take overloads declare for when the wait expires.
 */
package com.cydalix.mq.queue;

public class QueueTimeoutException extends Exception {
    private static final long serialVersionUID = 1L;

    public QueueTimeoutException(String msg) {
        super(msg);
    }
    
    public QueueTimeoutException(String msg, Throwable t) {
        super(msg, t);
    }
}
