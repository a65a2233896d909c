/*
 * Checked exception for queue failures; catching it also catches its subclass
 * QueueInvalidStateException.
 */
package com.cydalix.mq.queue;

public class QueueFatalException extends Exception {
    private static final long serialVersionUID = 1L;

    public QueueFatalException(String msg) {
        super(msg);
    }
    
    public QueueFatalException(String msg, Throwable t) {
        super(msg, t);
    }
}
