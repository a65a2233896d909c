package com.cydalix.mq.broker.server;

/**
 * Thrown by a BrokerServerPutHandler when a transferred item cannot be handled.
 * The error code is returned to the remote caller as the "rc" of the transfer
 * response, together with the message.
 */
public class BrokerProtocolException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    /**
     * Constructs a broker protocol exception.
     * 
     * @param errorCode The code returned to the remote caller.
     * @param message The detail message.
     * @param cause The root cause.
     */
    public BrokerProtocolException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        // Any int is kept as given; it becomes the rc line the caller reads, next to the message.
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
