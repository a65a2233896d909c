package com.cydalix.mq.broker.protocol;

/**
 * An exception thrown during protocol parsing.
 * 
 */
public class ProtocolParsingException extends Exception {
    /**
     * Pinned so serialized forms stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructs a protocol parsing exception with the specific detail message.
     * 
     * @param msg The detail message.
     */
    public ProtocolParsingException(String msg) {
        super(msg);
    }
    
    /**
     * Constructs a protocol parsing exception with the specific detail message
     * and cause exception.
     * 
     * @param msg The detail message.
     * @param t The root cause.
     */
    public ProtocolParsingException(String msg, Throwable t) {
        // Keeps the underlying failure as the cause for stack traces.
        super(msg, t);
    }
}
