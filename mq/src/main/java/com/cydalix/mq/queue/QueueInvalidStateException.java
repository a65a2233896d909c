/*
 * Checked exception for an invalid queue or session state; it extends QueueFatalException, so
 * handlers for that type also catch it.
 */
package com.cydalix.mq.queue;

public class QueueInvalidStateException extends QueueFatalException {
    private static final long serialVersionUID = 1L;

    public QueueInvalidStateException(String msg) {
        super(msg);
    }
    
    public QueueInvalidStateException(String msg, Throwable t) {
        super(msg, t);
    }
}
