package com.cydalix.mq.queue.impl;

import com.cydalix.datastore.DataStoreFatalException;
import com.cydalix.datastore.DataStoreIterator;
import com.cydalix.datastore.RecordNotFoundException;
import com.cydalix.mq.message.PriorityMQMessage;
import com.cydalix.mq.queue.QueueFatalException;
import com.cydalix.mq.queue.QueueInvalidStateException;
import com.cydalix.mq.queue.QueueIsFullException;
import com.cydalix.mq.queue.QueueTimeoutException;
import com.cydalix.mq.util.CompositeKey;
import com.google.common.collect.EvictingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A variant of DefaultPriorityQueue that keeps its items only in the
 * data store instead of loading them into memory.
 *
 * Preloading only counts the stored items. Items are stored under a key built
 * from the message's own key, and the head of the queue is found by jumping a
 * data store iterator to the first key of this queue.
 */
public class DirectPriorityQueue<E> extends DefaultPriorityQueue<E> {
    private static final Logger logger = LoggerFactory.getLogger(DirectPriorityQueue.class);
    private static final boolean DEBUG = false;

    /**
     * Counts the records seen by preload. doActivate copies it into size and putCount, so the
     * counts only match the store if preload runs before activation.
     */
    private long initialSize = 0;
    /**
     * Keeps at most 100 entries. Once it is full, adding an entry evicts the oldest one.
     */
    private final EvictingQueue<String> trxLog = EvictingQueue.create(100);

    @Override
    protected void doActivate() throws Exception {
        size.set(initialSize);
        putCount.set(initialSize);
    }

    @Override
    public void preload(DataStoreIterator iterator) throws DataStoreFatalException, QueueFatalException {
        int itemsLoaded = 0;
        // Each key and value is decoded but not kept, and only the count survives. A value the
        // transcoder rejects aborts the preload with QueueFatalException.
        while (iterator.next()) {
            DataStoreIterator.Record record = iterator.getRecord();
            priorityKeyUtil.decode(record.getKey());
            try {
                priorityTranscoder.decode(record.getValue());
            } catch (Throwable t) {
                throw new QueueFatalException("Unable to decode element with transcoder for" +
                        " queueId " + getId() + ". Perhaps incorrect transcoder?", t);
            }
            initialSize ++;
        }
    }

    /**
     * Store an item in the datastore with the key retrieved from
     * {@link PriorityMQMessage#key()} of the item as the key name.
     *
     * If an error happens during this attempt to store, the error counter is
     * increased but the method will still return true, signalling that the item
     * is considered to be added.
     *
     * @param item the item to store
     * @param encoded the encoded element
     */
    @Override
    protected boolean doStore(PriorityMQMessage<E> item, byte[] encoded) throws QueueInvalidStateException, QueueFatalException, QueueIsFullException, QueueTimeoutException, DataStoreFatalException {
        long itemId = item.key();
        byte[] key = priorityKeyUtil.encode(getId(), itemId);

        try {
            ds.setRecord(key, encoded);
        } catch (DataStoreFatalException e) {
            logger.error("Unable to permanently store item [" + getId() + "]: " + new PriorityMQMessage.Key(itemId), e);
            errorCount.incrementAndGet();
        }
        return true;
    }

    /**
     * Returns the item at the head of this queue in the Datastore. The head is
     * found by jumping a DataStoreIterator to the first key of this queue;
     * the record itself is deleted later in {@link #afterTake}.
     *
     * If the record can't be read or belongs to another queue, the queue size
     * is zeroed and the exception is rethrown.
     *
     * @return the item
     */
    @Override
    protected PriorityMQMessage<E> doTake() throws QueueInvalidStateException, QueueFatalException, QueueTimeoutException, DataStoreFatalException {
        DataStoreIterator iterator = ds.getAscendingIterator();
        // Positions at the encoded key for (this queue, item 0). The record found there may belong
        // to another queue, which is checked below.
        boolean jumped = iterator.jump(priorityKeyUtil.encode(getId(), 0L));
        if (!jumped)
            logger.warn("DataStoreIterator failed to jump to queue's first record {} {}", getId(), 0L);
        try {
            DataStoreIterator.Record record = iterator.getRecord();
            CompositeKey key = priorityKeyUtil.decode(record.getKey());
            PriorityMQMessage.Key pkey = new PriorityMQMessage.Key(key.getItemId());


            // The iterator can land on a different queue's record when none of this queue's keys
            // are found there. That record is reported as an error instead of being returned.
            if (key.getQueueId() != getId()) {
                logger.error("{} != {}: {} for queue {}", key.getQueueId(), getId(), pkey, this);
                throw new DataStoreFatalException("The next item wasn't for this queueId");
            }

            return priorityTranscoder.decode(record.getValue());
        } catch (DataStoreFatalException e) {
            logger.error("Unable to get record from datastore for {}", this);
            dumpTrxLog();
            // After a failed read the size is forced to zero, so the queue reports empty. No
            // records are removed from the store here.
            if (size.get() != 0) {
                logger.warn("This is dangerous, but we're going to zero the queue size.");
                size.set(0);
            }
            errorCount.incrementAndGet();
            throw e;
        } finally {
            // The iterator is closed on every path, including the normal return and the rethrow.
            iterator.close();
        }
    }

    @Override
    protected void afterTake(PriorityMQMessage<E> item) {
        // A failed delete is only logged and counted; nothing is thrown, and the record can stay
        // in the store.
        long itemId = item.key();
        try {
            // remove from permanent storage
            byte[] key = priorityKeyUtil.encode(getId(), itemId);
            ds.deleteRecord(key);
        } catch (RecordNotFoundException e) {
            logger.error("Key not found in DataStore [" + getId() + "]: " + new PriorityMQMessage.Key(itemId), e);
            errorCount.incrementAndGet();
        } catch (DataStoreFatalException e) {
            // if the store was unable to be deleted, ignore for now :(
            logger.error("Unable to permanently delete key [" + getId() + "]" + new PriorityMQMessage.Key(itemId), e);
            errorCount.incrementAndGet();
        }
    }

    @Override
    public PriorityMQMessage<E> take(long timeout) throws QueueInvalidStateException, QueueFatalException, QueueTimeoutException, DataStoreFatalException, InterruptedException {
        return super.take(timeout);
    }

    private void dumpTrxLog() {
    }
}
