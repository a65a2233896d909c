package com.cydalix.mq.queue;

/**
 * The base concept behind a queue session is that consumer or producer
 * usually "opens a door" to interact with the queue.
 * 
 *
 */
public interface QueueSession<E> {
    
    /**
     * Indicates the type of queue session. It may either be a consumer,
     * producer or both
     * 
     */
    public enum Type {
        /**
         * The constants carry no fields, so a session type is known only by its name and order.
         * PRODUCER matches QueueProducer, CONSUMER matches QueueConsumer and PROSUMER matches
         * QueueProsumer, which both puts and takes.
         */
        PRODUCER(),
        CONSUMER(),
        PROSUMER();
    }
    
    /**
     * Gets the unique id of this queue session.
     * @return The queue session's unique id
     */
    public int getId();
    
    /**
     * Gets the queue for which this session is based on.
     * @return The queue used for this session
     */
    public <E> Queue<E> getQueue();
    
    /**
     * Starts this queue session. If the session was previously stopped, it
     * can be restarted.
     */
    public void start() throws QueueInvalidStateException;
    
    /**
     * Stops this queue session. While it is stopped, puts or takes will not be allowed.
     */
    public void stop() throws QueueInvalidStateException;
    
    /**
     * Destroys this queue session. This prevents it from being used again.
     */
    public void destroy();
    
    /**
     * Returns true if this session is still valid.
     * @return True if this session is still valid, false otherwise
     */
    public boolean isValid();
    
    /**
     * Gets the state of this queue session, which may be true/false. A value
     * of true indicates puts/takes are still allowed
     * @return True if this session is "started", otherwise false
     */
    public boolean isStarted();
    
    /**
     * Gets the state of this queue session, which may be true/false. A value
     * of true indicates puts/takes will not work.
     * @return True if this session is "stopped", otherwise false
     */
    public boolean isStopped();
}
