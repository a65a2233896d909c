package com.cydalix.mq.queue;

import com.cydalix.datastore.DataStoreFatalException;
import com.cydalix.mq.message.PriorityMQMessage;
import com.cydalix.mq.queue.impl.InitializingQueue;
import com.cydalix.mq.transcoder.Transcoder;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

/**
 * <p>The QueueManager is the top-level object used to manage or interact with
 * one or more queues. After startup, one or more queues will be loaded.
 * The developer is responsible for creating new queues or using existing
 * queues to put/take data.</p>
 * 
 * <p>Threading: only one thread must be capable of updating/modifying the
 * queue manager at a time (adding or removing queues). However, as long as
 * you can get a hold of a queue object that is in the "started" state,
 * you can simultaneously interact with it.</p>
 * 
 *
 */
public interface QueueManager {
    
    /**
     * Health check run after a restart.
     * @return The result of the restart health check
     */
    public boolean getFailedRestartHealthCheckTest();
    
    /**
     * Test to verify that the queue put/take operation were successful.
     * @return True if the test succeeded, false otherwise
     */
    public boolean verifyQueuePutTakeSuccess();
    
    
    /**
     * Gets a reference to the run file which contains information
     * about the runtime running state of this queue manager.
     * @return Reference to the run file
     */
    public File getRunFile();
    
    /**
     * Gets a reference to the map file which contains a property mapping
     * between managed queue names and their queue ids.
     * @return Reference to the map file
     */
    public File getMapFile();
    
    /**
     * Gets the current number of queues loaded and managed
     * by this queue manager.
     * @return Number of queues in this queue manager
     */
    public int getQueueCount();

    /**
     * All managed queues are shutdown and deleted. Actual files are deleted
     * and this queue manager is considered invalid after successful
     * deletion.
     * @throws QueueInvalidStateException Thrown if this queue manger is not in the started state
     * @throws QueueFatalException Thrown if an exception occurs that prevents this queue manager from functioning
     * @throws DataStoreFatalException Thrown if an exception occurs when attempting to close/delete a managed queue
     */
    public void delete() throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException;

    /**
     * Adds a queue manager listener.
     * @param l
     */
    public void addListener(QueueManagerListener l);

    /**
     * Removes a queue manager listener.
     * @param l
     */
    public void removeListener(QueueManagerListener l);
    
    /**
     * Gets the configuration used by this QueueManager implementation.
     * @return 
     */
    public QueueConfiguration getConfiguration();

    /**
     * Starts a queue manager. This will verify and load all queues that
     * have files present in the data directory.
     *
     * After successful start, this queue manager is ready to create new queues, 
     * open queues, put data, or take data.
     * @throws QueueInvalidStateException Thrown if the state is such that a queue manager shouldn't be started (delete was called, shutdown)
     * @throws QueueFatalException Thrown if an exception occurs that prevents this queue manager from functioning
     * @throws DataStoreFatalException Thrown if an exception occurs when attempting to load a managed queue
     * @throws IOException Thrown if an IO error occurs that prevents files from being checked or created
     */
    public void start() throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException, IOException;

    /**
     * Stops this queue manager.
     * @throws QueueInvalidStateException Thrown if the state is such that a queue manager can't be stopped
     * @throws QueueFatalException Thrown if an exception occurs that prevents this queue manager from functioning
     */
    public void stop() throws QueueInvalidStateException, QueueFatalException;

    /**
     * Are we in the started state and ready to use?
     * @return Whether the queue manager is started, ready to be used, but not the state of managed queue processing
     */
    public boolean isStarted();

    /**
     * Are we in the stopped state and ready to start() again?
     * @return True if the queue manager is stopped, ready to be started
     */
    public boolean isStopped();

    /**
     * Retrieve a concatenated list of all state settings for this
     * QueueManager.
     * @return The concatenated list of state settings
     */
    public String getStateName();

    //////////////////////////// CREATE METHODS ////////////////////////
    
    public <E> Queue<E> createQueue(Class<? extends InitializingQueue> queueClass, Map<String, Object> initProperties, String name, Class<E> elementClass, Transcoder<E> transcoder) throws QueueInvalidStateException, QueueFatalException, MaxQueuesReachedException, InterruptedException, DataStoreFatalException;
    
    /**
     * Creates a queue.
     * @param name Name of the queue to create
     * @param elementClass the base class/interface type of the element to put into the queue
     * @param transcoder 
     * @return A new queue with the parameters set
     * @throws QueueInvalidStateException Thrown if this queue manager is in the shutdown state
     * @throws QueueFatalException Thrown if this queue manager or this queue could not be created
     * @throws MaxQueuesReachedException Thrown if the max # of queues was reached
     * @throws DataStoreFatalException Thrown if an error occurs involving the queue data store
     * @throws InterruptedException 
     */
    public <E> Queue<E> createQueue(String name, Class<E> elementClass, Transcoder<E> transcoder) throws QueueInvalidStateException, QueueFatalException, MaxQueuesReachedException, InterruptedException, DataStoreFatalException;
    
    /**
     * Creates a priority queue.
     * @param name Name of the queue to create
     * @param elementClass the base class/interface type of the element to put into the queue
     * @param transcoder 
     * @return A new queue with the parameters set
     * @throws QueueInvalidStateException Thrown if this queue manager is in the shutdown state
     * @throws QueueFatalException Thrown if this queue manager or this queue could not be created
     * @throws MaxQueuesReachedException Thrown if the max # of queues was reached
     * @throws DataStoreFatalException Thrown if an error occurs involving the queue data store
     * @throws InterruptedException 
     */
    public <E> Queue<PriorityMQMessage<E>> createPriorityQueue(String name, Class<E> elementClass, Transcoder<E> transcoder) throws QueueInvalidStateException, QueueFatalException, MaxQueuesReachedException, InterruptedException, DataStoreFatalException;

    /////////////////////////// GET METHODS ///////////////////////////////
    
    /**
     * Gets a queue from its name.
     * @param name Name of the queue to retrieve
     * @return The queue with this name or null if one does not exist
     * @throws QueueInvalidStateException Thrown if this queue manager is in the shutdown state
     */
    public <E> Queue<E> getQueue(String name) throws QueueInvalidStateException;

    /////////////////////////// DELETE METHODS ///////////////////////////
    
    /**
     * Delete a queue.
     * @param name Name of the queue to delete
     * @return True if it was deleted, false if it was not deleted or did not exist
     * @throws QueueInvalidStateException Thrown if this queue manager is in the shutdown state
     * @throws QueueFatalException Thrown if this queue manager or this queue could not be deleted
     * @throws DataStoreFatalException Thrown if an error occurs involving the queue data store
     * @throws InterruptedException 
     */
    public boolean deleteQueue(String name) throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException, InterruptedException;

    /**
     * Gets all queues loaded within this queue manager.
     * @return An enumeration of queues in this queue manager
     */
    public Enumeration<Queue> getQueues();
    
    /**
     * A convenience method to test for the existence of a queue with the given name.
     * @param name Name to test for
     * @return True if a queue exists, false otherwise
     */
    public boolean hasQueue(String name);
}
