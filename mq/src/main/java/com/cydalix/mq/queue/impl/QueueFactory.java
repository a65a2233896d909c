package com.cydalix.mq.queue.impl;

import com.cydalix.datastore.DataStoreFatalException;
import com.cydalix.mq.message.PriorityMQMessage;
import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueFatalException;
import com.cydalix.mq.transcoder.Transcoder;

import java.util.Map;
import java.util.TreeMap;

/**
 * Every queueId must stay fixed because stored keys are encoded from the queue id and item id. A
 * changed id would no longer find its earlier records.
 */
public interface QueueFactory {

    /**
     * Create the specified queue type.  This method can be used to construct
     * custom queue types.  Either a single-argument constructor can be used
     * to set all the basics of the queue (id, name, datastore, etc.) or a
     * no-argument constructor can be used and then all the setters defined
     * within {@link InitializingQueue} should be called by the queue factory.
     * @param queueType The type to instantiate
     * @param properties Optional map of properties specific to that queue type
     * @param queueId The unique queueId for the queue (must never change)
     * @param queueName The name of the queue
     * @param elemType The elem type returned by this generic queue (required)
     * @param transcoder The transcoder used to encode/decode elements (required)
     */
    <E> Queue<E> createQueue(Class<? extends InitializingQueue> queueType, Map<String, Object> properties, int queueId, String queueName, Class<E> elemType, Transcoder<E> transcoder) throws QueueFatalException, DataStoreFatalException;

    /**
     * Convenience method for creating a DefaultQueue.
     * @param queueId The unique queueId for the queue (must never change)
     * @param queueName The name of the queue
     * @param elemType The elem type returned by this queue (required)
     * @param transcoder The transcoder used to encode/decode elements (required)
     */
    @Deprecated
    <E> Queue<E> createQueue(int queueId, String queueName, Class<E> elemType, Transcoder<E> transcoder) throws QueueFatalException, DataStoreFatalException;

    /**
     * Convenience method for creating a DefaultPriorityQueue.
     * @param queueId The unique queueId for the queue (must never change)
     * @param queueName The name of the queue
     * @param elemType The elem type returned by this queue (required)
     * @param transcoder The transcoder used to encode/decode elements (required)
     */
    @Deprecated
    <E> Queue<PriorityMQMessage<E>> createPriorityQueue(int queueId, String queueName, Class<E> elemType, Transcoder<E> transcoder) throws QueueFatalException, DataStoreFatalException;

    /**
     * Loads a group of queues from one or more data store definition.
     *
     * @return A mapping of queueIds to queues
     */
    TreeMap<Integer, Queue> loadQueues(TreeMap<Integer, QueueInfo> queueInfos) throws QueueFatalException, DataStoreFatalException;
}
