package com.cydalix.mq.queue;

import com.cydalix.datastore.DataStoreFatalException;
import com.cydalix.mq.transcoder.Transcoder;

/**
 * <p>A thread-safe thin implementation of a queue that stores a uniquely identified
 * integer key with an object. The element can be any type as long as a Transcoder
 * instance exists to handle the conversion of the element to a byte[].</p>
 * 
 * <p>Queue implementations may also support priorities. In this case,
 * multiple keys in the underlying data store must be managed to effectively
 * accomplish this. The underlying implementation is up to you.</p>
 * 
 * <p>All queues must support opening a session so they can be consumed. All queues
 * must support closing a session they previously opened.</p>
 * 
 * <p>Queues are designed to be thread-safe and support multiple producers and consumers
 * to place and take messages from the same queue.</p>
 * 
 *
 */
public interface Queue<E> {
    
    /**
     * Gets the unique id for this queue.
     * @return The unique id for this queue
     */
    public int getId();
    
    /**
     * Gets the name of this queue.
     * @return The name of the queue.
     */
    public String getName();
    
    /**
     * Converts elements of type E to the byte[] stored in the data store. A queue can hold only
     * those types its transcoder can handle.
     */
    public Transcoder<E> getTranscoder();
    
    /**
     * The class of the transcoder in use, reported separately from getElementType().
     */
    public Class<?> getTranscoderType();
    
    /**
     * Gets the base-level element type that is put into the queue.
     * @return The base-level element type.
     */
    public Class<?> getElementType();
    
    /**
     * Instructs the queue to begin the shutdown process. This will prevent
     * any more entries from being put into this queue and allow takers
     * to complete and close cleanly.
     */
    public void shutdown();
    
    /**
     * Returns true if this queue is still valid and usable.
     * @return True if this queue is still valid and usable, false otherwise
     */
    public boolean isValid();
    
    /**
     * Gets if this queue is local only. This value is based on naming convention
     * and registered local-only queues.
     * @return If this queue is local only
     */
    public boolean isLocalOnly();
    
    /**
     * Gets a temporary session to this queue. This session object is only
     * valid for the lifetime of this particular queue object. Upon deletion
     * or shutdown, all operations on getTemporarySession() objects will fail.
     * @return A temporary session to this queue.
     */
    public <E> QueueTemporarySession<E> getTemporarySession();
    
    /**
     * Creates a consumer session used to take entries from this queue.
     * @return A new queue consumer session
     */
    public <E> QueueConsumer<E> createConsumer() throws QueueInvalidStateException;
    
    /**
     * Creates a producer session used to put entries to this queue.
     * @return A new queue producer session
     */
    public <E> QueueProducer<E> createProducer() throws QueueInvalidStateException;
    
    /**
     * Creates a prosumer session used to put and take entries to this queue.
     * @return A new queue prosumer session
     */
    public <E> QueueProsumer<E> createProsumer() throws QueueInvalidStateException;
    
    /**
     * Destroys all sessions on this specific queue.
     * This might occur if an exception occurs in one of the consumer threads
     * or some other fatal issue occurs.
     */
    public void destroyAllSessions();
    
    /**
     * Deletes this queue, stopping all producers from producing, stopping
     * and invalidating all consumers as well. This is a non-reversable
     * final step for an object in the queue. If you are looking for the
     * ability to stop/restart, then look into a combination of QueueManager.getQueue,
     * Queue.createConsumer and QueueSession.start(). The delete() function
     * itself should be controlled through a QueueManager.
     * @return Whether the queue was successfully deleted.
     * @throws QueueInvalidStateException
     * @throws QueueFatalException
     * @throws DataStoreFatalException Thrown if a fatal exception occurs while attempting to delete the underlying data store.
     */
    public boolean delete() throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException, InterruptedException;
    
    /**
     * Return an approximation of the current queue size. Queue
     * sizes are not precise in a multi-threaded environment.
     * @return Queue size approximation
     */
    public long getSize();
    
    /**
     * Gets the middle-most element in this queue. Note that if peeks
     * are not supported by the underlying queue data store, then
     * this operation will be incredibly expensive.
     * @return
     * @throws QueueTimeoutException
     * @throws QueueInvalidStateException
     * @throws InterruptedException 
     */
    @Deprecated
    public E getMedianEntry(long peekTimeout)  throws QueueTimeoutException, QueueInvalidStateException, InterruptedException;
    
    /**
     * Gets the time that this queue was created as the # of milliseconds since January 1, 1970.
     * @return The time this queue was created
     */
    public long getCreateTime();

    /**
     * Returns the total number of sessions opened to this queue.
     * @return The total number of sessions opened
     */
    int getSessionCount();

    /**
     * Returns the total number of consumer sessions opened to this queue.
     * @return The total number of consumer sessions opened
     */
    int getConsumerCount();
    
    /**
     * Returns the total number of producer sessions opened to this queue.
     * @return The total number of producer sessions opened
     */
    int getProducerCount();

    /**
     * Gets the last time the consumer count changed
     * @return
     */
    public long getLastConsumerCountChangeTime();
    
    /**
     * Gets the last time the producer count changed
     * @return
     */
    public long getLastProducerCountChangeTime();
    
    /**
     * Gets the number of errors that occurred since the last time resetCounters() was called.
     * @return The number of errors that occurred since the last time resetCounters() was called
     */
    public long getErrorCount();
        
    /**
     * Gets the number of successful put() messages since the last time
     * resetCounters() was called.
     * @return The number of successful put() messages since the last time resetCounters() was called
     */
    public long getPutCount();
    
    /**
     * Gets the number of successful take() messages since the last time
     * resetCounters() was called.
     * @return The number of successful take() messages since the last time resetCounters() was called
     */
    public long getTakeCount();
    
    /**
     * Resets all statistical counters to 0. This does not affect modification
     * timestamps. Statistical counters include error counts and success
     * counts for take and put operations.
     */
    public void resetCounters();
    
    /**
     * Purges this queue, removing all entries and returning the # of entries
     * purged.
     * @return The # of entries purged.
     * @throws QueueInvalidStateException
     * @throws QueueFatalException
     * @throws DataStoreFatalException
     * @throws InterruptedException 
     */
    public long purge() throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException, InterruptedException;
     
    /**
     * Sets a queue listener.
     * @param l 
     */
    public void setQueueListener(QueueListener l);
    
    /**
     * Gets the entries/sec of all puts.
     * @return 
     */
    public double getPutRate();
    
    /**
     * Gets the entries/sec of all takes.
     * @return 
     */
    public double getTakeRate();
    
    /**
     * Gets the average age in seconds of the entries stored in this queue.
     * @return 
     */
    public double getAverageAge();
    
    /**
     * Gets the average number of items in this queue over a period
     * of time.
     * @return 
     */
    public double getAverageSize();
}
