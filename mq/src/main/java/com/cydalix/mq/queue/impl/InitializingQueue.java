package com.cydalix.mq.queue.impl;

import com.cydalix.datastore.DataStore;
import com.cydalix.mq.queue.QueueManager;
import com.cydalix.mq.transcoder.Transcoder;
import com.cydalix.mq.util.CompositeKeyUtil;

/**
 * This interface is the expected interface that any Queue implementation
 * should extend if it wants to be dynamically instantiated and configured by a
 * QueueManager and QueueDaemon.
 */
public interface InitializingQueue<E> {
    /**
     * Sets the queue manager for this queue
     * @param val The queue manager instance
     */
    public void setQueueManager(QueueManager val);

    /**
     * Sets the queue's unique id
     * @param val The queue id
     */
    public void setQueueId(int val);

    /**
     * Sets the queue's name
     * @param val The queue name
     */
    public void setQueueName(String val);

    /**
     * Should this queue only be made available locally?  In other words, should
     * it not be internally registered to the mq so nodes outside this
     * particular machine can access it.
     *
     * Best to think of a temporary "reply to queue" where it shouldn't be
     * externally accessible.
     * @param val True if local-only
     */
    public void setLocalOnly(boolean val);

    /**
     * Sets the data store handle for this queue (required)
     * @param val The data store
     */
    public void setDataStore(DataStore val);

    /**
     * Set the composite key util implementation for this queue (required)
     * @param val The composite key util implementation
     */
    public void setCompositeKeyUtil(CompositeKeyUtil val);

    /**
     * Set the transcoder for this queue
     * @param val The transcoder instance
     */
    public void setTranscoder(Transcoder val);

    /**
     * Set the element type for this queue
     * @param val The class of the generic element managed by this queue
     */
    public void setElementType(Class<E> val);

    /**
     * Sets one queue-type-specific property. Per activate(), all properties have to be set before
     * the queue is activated.
     */
    public void setProperty(String key, Object value);

    /**
     * Activate the queue, which should handle pre-loading of elements from the
     * data store.  This should be called after the various setters have been
     * configured and all properties have been set.
     */
    public void activate() throws Exception;
}
