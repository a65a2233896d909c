package com.cydalix.mq.broker.protocol;

/**
 * Thrown when more than max transfer attempts count is made.
 */
public class MaxTransferAttemptsCountException extends Exception {
    /**
     * Fixed so serialized instances stay compatible while the class's fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a max transfer attempts count exception with the specific detail message.
     * 
     * @param msg The detail message.
     */
    public MaxTransferAttemptsCountException(String msg) {
        super(msg);
    }
    
    /**
     * Constructs a max transfer attempts count exception with the specific detail message
     * and cause exception.
     * 
     * @param msg The detail message.
     * @param t The root cause.
     */
    public MaxTransferAttemptsCountException(String msg, Throwable t) {
        // Keeps the cause so its stack trace is reported along with this one.
        super(msg, t);
    }
}
