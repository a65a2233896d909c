/*
 * Checked exception for remote broker failures, carrying a message and optionally the underlying
 * cause.
 */
package com.cydalix.mq.broker;

public class RemoteBrokerException extends Exception {
    static private final long serialVersionUID = 1L;
    
    public RemoteBrokerException(String msg) {
        super(msg);
    }
    
    public RemoteBrokerException(String msg, Throwable t) {
        super(msg, t);
    }
}
