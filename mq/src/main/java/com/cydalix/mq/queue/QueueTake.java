package com.cydalix.mq.queue;

import com.cydalix.datastore.DataStoreFatalException;

/**
 * Functions allowed for queue entry "take" operations.
 * 
 *
 */
public interface QueueTake<E> {
    
    /**
     * Takes an element from the queue.
     * @return A element from the queue if one exists
     * @throws QueueInvalidStateException Thrown if the queue session is not valid (deleted, shutdown)
     * @throws QueueFatalException Thrown if a fatal error occurs
     * @throws DataStoreFatalException Thrown if an error occurs taking the entry from the data store
     * @throws InterruptedException Thrown if the thread is interrupted
     */
    public E take() throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException, InterruptedException;

    /**
     * Takes an element from the queue, waiting up to the timeout number of
     * milliseconds for one to become available.
     * @param timeout The timeout to wait for an element
     * @return A element from the queue if one exists
     * @throws QueueInvalidStateException Thrown if the queue session is not valid (deleted, shutdown)
     * @throws QueueFatalException Thrown if a fatal error occurs
     * @throws QueueTimeoutException Thrown if a timeout occurred
     * @throws DataStoreFatalException Thrown if an error occurs taking the entry from the data store
     * @throws InterruptedException Thrown if the thread is interrupted
     */
    public E take(long timeout) throws QueueInvalidStateException, QueueFatalException, QueueTimeoutException, DataStoreFatalException, InterruptedException;
}
