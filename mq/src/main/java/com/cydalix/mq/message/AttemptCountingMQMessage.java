package com.cydalix.mq.message;

/**
 * A message that tracks the number of attempts that have occured in order to
 * deliver a message.
 * 
 *
 */
public abstract class AttemptCountingMQMessage<T> implements MQMessage<T> {
    
    /**
     * Counters start at zero, and the log identifier starts as an empty string rather than null.
     */
    protected AttemptCountingMQMessage() {
        this((short)0,(short)0,"");
    }
    
    protected AttemptCountingMQMessage(short transferAttempts, short transfers, String logItemIdentifier) {
        this.transferAttempts = transferAttempts;
        this.transfers = transfers;
        this.logItemIdentifier = logItemIdentifier;
    }
    
    /**
     * The attempt count indicates the total attempts that have occured. Note that
     * resetTransferAttemptsCount() may have been called one or more times
     * during a message lifetime which would indicate that this count may
     * be off.
     */
    protected short transferAttempts = 0;
    /**
     * Unlike transferAttempts, this count has no reset method and only ever grows through
     * incrementAndGetTransferCount().
     */
    protected short transfers = 0;
    protected String logItemIdentifier = "";

    /**
     * The body contained within the message.
     */
    protected T body;

    /**
     * Gets the total attempts that have occurred to try to deliver this message
     * to its destination.
     * @return The total attempts that have occurred to try to deliver this message
     */
    public short getTransferAttemptsCount() {
        return transferAttempts;
    }
    
    /**
     * Increments and returns the total attempts that have occurred to try to
     * deliver this message to its destination.
     * @return The updated total attempts that have occurred to try to deliver this message
     */
    public short incrementAndGetTransferAttemptsCount() {
        // Pre-increment, so the returned value already includes this attempt. Short arithmetic
        // wraps past 32767 to -32768.
        return ++transferAttempts;
    }
    
    /**
     * Resets the transfer attempt count for this message. This is useful if you
     * are resending a message or something where you'd like more attempts to
     * be made on the message.
     */
    public void resetTransferAttemptsCount() {
        // Clears only the attempt count; the successful transfer count is kept.
        transferAttempts = 0;
    }
    
    /**
     * Gets the total # of times this message was successfully transferred from
     * one data store to another.
     * @return The total # of times this message was successfully transferred from one data store to another
     */
    public short getTransferCount() {
        return transfers;
    }
    
    /**
     * Increments and returns the total # of times this message was successfully
     * transferred from one data store to another.
     * @return The updated total # of times this message was successfully transferred from one data store to another
     */
    public short incrementAndGetTransferCount() {
        // Returns the new value; it wraps to negative past 32767 like the attempt count.
        return ++transfers;
    }
    
    public String getLogItemIdentifier() {
        return logItemIdentifier;
    }

    /**
     * Accepts null as given; toString() would then print "null".
     */
    public void setLogItemIdentifier(String logItemIdentifier) {
        this.logItemIdentifier = logItemIdentifier;
    }
    
    /**
     * Gets the body for this message.
     * @return The body for this message.
     */
    public T getBody() {
        return body;
    }
    
    /**
     * Sets the body for this message.
     * @param o The body for this message.
     */
    public void setBody(T o) {
        this.body = o;
    }
}
