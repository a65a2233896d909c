/*
 * Builds queue objects for the message queue and, at startup, rebuilds them from a persistent data
 * store. Each queue is created by reflection and given the manager, id, name, local-only flag,
 * store, key utility, transcoder and element type, then activated. Loading runs in three passes.
 * First it creates every queue in the info map. Then it walks the store's ascending iterator once,
 * handing each run of records for one queue id to that queue's preload. Last, it activates the
 * queues, so activation follows setup and any preloading.
 */
package com.cydalix.mq.queue.impl;

import com.cydalix.datastore.DataStore;
import com.cydalix.datastore.DataStoreFatalException;
import com.cydalix.datastore.DataStoreIterator;
import com.cydalix.mq.message.PriorityMQMessage;
import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueFatalException;
import com.cydalix.mq.transcoder.Transcoder;
import com.cydalix.mq.util.CompositeKey;
import com.cydalix.mq.util.CompositeKeyUtil;
import com.cydalix.mq.util.PriorityCompositeKeyUtil;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultQueueFactory implements QueueFactory {
    static private final Logger logger = LoggerFactory.getLogger(DefaultQueueFactory.class);

    private final DefaultQueueManager queueManager;
    private final CompositeKeyUtil keyUtil;
    /**
     * Decodes the keys of stored records while loading, so records can be grouped by queue id; it
     * is used for every queue type.
     */
    private final PriorityCompositeKeyUtil priorityKeyUtil;
    private final DataStore ds;

    public DefaultQueueFactory(DefaultQueueManager queueManager, CompositeKeyUtil keyUtil, DataStore ds) {
        this.queueManager = queueManager;
        this.keyUtil = keyUtil;

        // Takes the queue-id width from keyUtil, so the leading bytes of a stored key decode to
        // the same queue id with either utility.
        this.priorityKeyUtil = new PriorityCompositeKeyUtil(keyUtil.getQueueIdByteLength(), 8);
        this.ds = ds;
    }

    @Override
    public <E> Queue<E> createQueue(
        Class<? extends InitializingQueue> queueType,
        Map<String, Object> properties,
        int queueId, 
        String queueName, 
        Class<E> elementType,
        Transcoder<E> transcoder) throws QueueFatalException, DataStoreFatalException {

        try {
            // Needs an accessible no-argument constructor. Any failure from here through
            // activation is caught below and rethrown as QueueFatalException, including a
            // DataStoreFatalException raised by a setter or by activate.
            InitializingQueue iq = queueType.newInstance();
            iq.setQueueManager(queueManager);
            iq.setQueueId(queueId);
            iq.setQueueName(queueName);
            iq.setLocalOnly(queueManager.isLocalOnly(queueName));
            iq.setDataStore(this.ds);
            iq.setCompositeKeyUtil(this.keyUtil);
            iq.setTranscoder(transcoder);
            iq.setElementType(elementType);
        
            // apply all properties
            if (properties != null) {
                // Properties are applied after the fixed setters and before activate, so a
                // property can override anything set above.
                for (Map.Entry<String,Object> prop : properties.entrySet()) {
                    iq.setProperty(prop.getKey(), prop.getValue());
                }
            }
            
            // everything ready, now activate
            iq.activate();
        
            // If queueType does not also implement Queue, this cast fails and the failure is
            // wrapped like any other.
            return (Queue<E>)iq;
        } catch (Exception e) {
            throw new QueueFatalException("Error creating queue " + queueName, e);
        }
    }

    @Override
    public <E> Queue<E> createQueue(int queueId, String queueName, Class<E> elementType, Transcoder<E> transcoder) throws QueueFatalException, DataStoreFatalException {
        // Creates the plain queue type with no extra properties.
        return createQueue(DefaultQueue.class, null, queueId, queueName, elementType, transcoder);
    }

    @Override
    public <E> Queue<PriorityMQMessage<E>> createPriorityQueue(int queueId, String queueName, Class<E> elementType, Transcoder<E> transcoder) throws QueueFatalException, DataStoreFatalException {
        // Builds a DefaultPriorityQueue through the generic path; the raw cast here is what turns
        // it into a queue of PriorityMQMessage.
        return (Queue)createQueue(DefaultPriorityQueue.class, null, queueId, queueName, elementType, transcoder);
    }

    @Override
    public TreeMap<Integer, Queue> loadQueues(TreeMap<Integer,QueueInfo> queueInfoMap) throws QueueFatalException, DataStoreFatalException {
        return loadInitializingQueues(queueInfoMap);
    }

    public TreeMap<Integer, Queue> loadInitializingQueues(TreeMap<Integer,QueueInfo> queueInfoMap) throws QueueFatalException, DataStoreFatalException {
        TreeMap<Integer, Queue> queueIdMap = new TreeMap<Integer,Queue>();

        // first, create all queues
        for (Map.Entry<Integer,QueueInfo> entry : queueInfoMap.entrySet()) {
            try {
                // A type that is not an InitializingQueue still goes into the map, but it is not
                // wired here and is not activated later.
                Queue q = (Queue)entry.getValue().getQueueType().newInstance();
                if (q instanceof InitializingQueue) {
                    InitializingQueue iq = (InitializingQueue)q;
                    iq.setQueueManager(queueManager);
                    iq.setQueueId(entry.getKey().intValue());
                    iq.setQueueName(entry.getValue().getQueueName());
                    iq.setLocalOnly(queueManager.isLocalOnly(entry.getValue().getQueueName()));
                    iq.setDataStore(this.ds);
                    iq.setCompositeKeyUtil(this.keyUtil);
                    // Each queue gets its own new transcoder, built from its no-argument
                    // constructor.
                    iq.setTranscoder((Transcoder<Object>)entry.getValue().getTranscoderType().newInstance());
                    iq.setElementType((Class<Object>)entry.getValue().getElementType());
                }
                queueIdMap.put(entry.getKey(), q);
            } catch (Exception e) {
                throw new QueueFatalException("Error initializing queue", e);
            }
        }

        // now, the iterator will go over the keys in the datastore in
        // ascending order, grouped by queueId
        DataStoreIterator iterator = this.ds.getAscendingIterator();
        try {
            // The first next() positions the iterator on the first record. A null iterator or an
            // empty store skips preloading, but the queues are still activated below.
            if (iterator != null && iterator.next()) {
                // Starting at -1 makes the first record's queue id count as a new queue, assuming
                // stored ids are non-negative.
                int queueId = -1;
                QueueInfo queueInfo = null;
                Queue queue = null;
                // starting at the first queue found
                while ((queueId = moveToNextQueue(iterator, queueId)) >= 0) {
                    queueInfo = queueInfoMap.get(queueId);

                    logger.trace("Current queue at {} is {}", queueId, queueInfo);
                    // Any stored queue id without a matching entry aborts the whole load.
                    if (queueInfo == null) {
                        throw new QueueFatalException(
                            "The queueId " + queueId + " was in the DataStore, "
                            + "but was not in our queueInfoMap");
                    }

                    queue = queueIdMap.get(queueId);
                    logger.info("Loading persistent queue with id=" + queueId);
                    // we found a queue, but now need to scan across the iterator
                    // while the key matches the current queueId
                    if (queue instanceof Preloadable) {
                        try {
                            ((Preloadable)queue).preload(new PerQueueDataStoreIterator(
                                queueId,
                                this.priorityKeyUtil.getQueueIdByteLength(),
                                iterator
                            ));
                        } catch (Exception e) {
                            // A preload failure aborts the load; the finally block still closes
                            // the iterator.
                            throw new QueueFatalException("Error preloading queue " + queueId, e);
                        }
                    }
                }
            }
        } finally {
            if (iterator != null) {
                iterator.close();
            }
        }

        // go over entire map and activate all queues
        for (Map.Entry<Integer,Queue> entry : queueIdMap.entrySet()) {
            if (entry.getValue() instanceof InitializingQueue) {
                InitializingQueue iq = (InitializingQueue)entry.getValue();
                try {
                    iq.activate();
                    logger.trace("Activated queue {}", iq);
                } catch (Exception e) {
                    throw new QueueFatalException("Error activating queue", e);
                }
            }
        }

        return queueIdMap;
    }

    /**
     * Checks the current record before advancing, so a record left in place by the previous step
     * is not skipped. Records whose keys fail to decode are passed over.
     */
    private int moveToNextQueue(DataStoreIterator iterator, int currentQueueId) throws DataStoreFatalException {
        do {
            try {
                DataStoreIterator.Record record = iterator.getRecord();
                CompositeKey key = this.priorityKeyUtil.decode(record.getKey());
                if (key.getQueueId() != currentQueueId) {
                    // found a record of a different queue; leave the iterator on it
                    return key.getQueueId();
                }
            } catch (DataStoreFatalException e) {
                // having problems? we don't care, just indicate we need to
                // go to the next specific record
            }
        } while (iterator.next());

        // Reached when no remaining record belongs to a queue other than currentQueueId.
        return -1;
    }
}
