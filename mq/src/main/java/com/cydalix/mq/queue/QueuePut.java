package com.cydalix.mq.queue;

import com.cydalix.datastore.DataStoreFatalException;

/**
 * Functions allowed for queue entry "put" operations.
 * 
 *
 */
public interface QueuePut<E> {
    
    /**
     * Puts an element into the queue immediately if space is available. If
     * the queue is full, it immediately throws a QueueIsFullException.
     * @param e An element to put into the queue
     * @throws QueueInvalidStateException Thrown if the queue session is not valid (deleted, shutdown)
     * @throws QueueFatalException Thrown if a fatal error occurs
     * @throws QueueIsFullException Thrown if the queue is full and additional entries can't be added
     * @throws DataStoreFatalException Thrown if an error occurs adding the entry to the data store
     * @throws InterruptedException Thrown if the thread is interrupted
     */
    public void put(E e) throws QueueInvalidStateException, QueueFatalException, QueueIsFullException, DataStoreFatalException, InterruptedException;

    /**
     * Puts an element into the queue immediately if space is available. If
     * the queue is full, wait up to timeout milliseconds.
     * @param e An element to put into the queue
     * @throws QueueInvalidStateException Thrown if the queue session is not valid (deleted, shutdown)
     * @throws QueueFatalException Thrown if a fatal error occurs
     * @throws QueueIsFullException Thrown if the queue is full and additional entries can't be added
     * @throws QueueTimeoutException Thrown if a timeout occurred
     * @throws DataStoreFatalException Thrown if an error occurs adding the entry to the data store
     * @throws InterruptedException Thrown if the thread is interrupted
     */
    public boolean put(E e, long timeout) throws QueueInvalidStateException, QueueFatalException, QueueIsFullException, QueueTimeoutException, DataStoreFatalException, InterruptedException;
    
    /**
     * Puts an element into the queue immediately if space is available. If
     * the queue is full, discard the element
     * @param e An element to put into the queue
     * @throws QueueInvalidStateException Thrown if the queue session is not valid (deleted, shutdown)
     * @throws QueueFatalException Thrown if a fatal error occurs
     * @throws DataStoreFatalException Thrown if an error occurs adding the entry to the data store
     * @throws InterruptedException Thrown if the thread is interrupted
     */
    public boolean offer(E e) throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException, InterruptedException;
}
