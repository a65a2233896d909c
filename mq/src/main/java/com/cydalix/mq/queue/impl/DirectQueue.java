package com.cydalix.mq.queue.impl;

import com.cydalix.commons.util.CircularIndex;
import com.cydalix.datastore.DataStoreFatalException;
import com.cydalix.datastore.DataStoreIterator;
import com.cydalix.datastore.RecordNotFoundException;
import com.cydalix.mq.queue.QueueFatalException;
import com.cydalix.mq.queue.QueueInvalidStateException;
import com.cydalix.mq.queue.QueueIsFullException;
import com.cydalix.mq.queue.QueueTimeoutException;
import com.cydalix.mq.util.CompositeKey;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A variant of DefaultQueue that keeps its items only in the data store
 * instead of loading them into memory. Only the ids of the first and last
 * items are tracked, and each item is read from the data store when taken.
 */
public class DirectQueue<E> extends AbstractQueue<E> implements Preloadable {
    private static final Logger logger = LoggerFactory.getLogger(DirectQueue.class);

    /**
     * Tracks the item ids of the first and last items held in the data store.
     */
    private CircularIndex index;

    @Override
    protected void doActivate() throws Exception {
        // if brand new, then we init the index to firstItemId = 0
        if (this.firstItemId == -1) {
            this.firstItemId = 0;
        }
        // The index has a capacity of keyUtil.getMaxItems() and starts at firstItemId holding
        // queueSize items. For example, preloaded ids 5, 6, 7 give first 5 and size 3.
        this.index = new CircularIndex(this.keyUtil.getMaxItems(), this.firstItemId, this.queueSize, true);
        this.size.set(this.queueSize);
        this.putCount.set(this.queueSize);
    }

    /**
     * Filled in by preload and read once by doActivate. -1 means no record has been seen.
     */
    private long firstItemId = -1;
    private long lastItemId = -1;
    private long queueSize = 0;

    @Override
    public void preload(DataStoreIterator iter) throws DataStoreFatalException, QueueFatalException {
        while (iter.next()) {
            DataStoreIterator.Record record = iter.getRecord();
            CompositeKey key = this.keyUtil.decode(record.getKey());

            queueSize++;
            if (this.firstItemId < 0) {
                // when firstItemId < 0 (for example -1), this is the first item
                // so we will signal the queue that the current itemId is the first item
                this.firstItemId = key.getItemId();
            } else if (key.getItemId() > lastItemId + 1) {
                // if the next retrieved item's id skips ahead,
                // the queue starts again from this itemId
                this.firstItemId = key.getItemId();
            } else if (key.getItemId() < lastItemId + 1) {
                // if the next retrieved item's id is less than the latest item's id,
                // the out of order item is not handled correctly, DataStore busted
                throw new DataStoreFatalException("ItemId out of order while loading queue itemId=" + key.getItemId() + " < " + (lastItemId + 1));
            }
            //in case the next item is not out of order, update the last itemIdIndex
            lastItemId = key.getItemId();
        }
    }

    @Override
    protected boolean hasElements() {
        // Emptiness is judged by the size counter, not by the index.
        return this.size.get() > 0;
    }

    @Override
    protected byte[] encodeItem(E item) {
        return this.transcoder.encode(item);
    }

    @Override
    protected E decodeItem(byte[] encoded) {
        return this.transcoder.decode(encoded);
    }

    /**
     * Store an item in the datastore with the next free index position as the
     * key name.
     *
     * If an error happens during this attempt to store, the error counter is
     * increased and the method returns false.
     *
     * @param item the item to store
     * @param encoded the encoded element
     * @throws QueueIsFullException if the index has no room for another item
     */
    @Override
    protected boolean doStore(E item, byte[] encoded) throws QueueIsFullException {
        // getNextLast only reads the next free id. The index moves in afterStore, so the id
        // returned by a failed setRecord is not consumed here.
        long itemId  = index.getNextLast();
        logger.trace("[{}] itemId={} in queue.put()", this.getName(), itemId);

        // if the index returns -1, the queue has no room for another element
        if (itemId < 0) {
            throw new QueueIsFullException("Queue is full [method=add(), queue=" + getName() + ", size=" + index.getSize() + "]");
        }

        byte[] key = this.keyUtil.encode(this.getId(), itemId);
        try {
            ds.setRecord(key, encoded);
            return true;
        } catch (DataStoreFatalException e) {
            logger.error("Unable to permanently store key and value for queueId=" + this.getId() + ", itemId=" + itemId, e);
            errorCount.incrementAndGet();
            return false;
        }
    }

    @Override
    protected void afterStore(E item, byte[] encoded) {
        // changes index
        index.addLast();
    }

    /**
     * Returns the item at the head of this queue in the Datastore and removes it
     * from the datastore.
     *
     * @return the item or null if doTake errored
     */
    @Override
    protected E doTake() {
        // A missing or unreadable record is counted and null is returned instead of an exception.
        // If decoding succeeds but the delete fails, the item is still returned and the record
        // stays in the store.
        long itemId = index.getFirst();
        logger.trace("[{}] itemId={} in queue.take()", this.getName(), itemId);

        byte[] key = this.keyUtil.encode(this.getId(), itemId);

        E item = null;
        try {
            byte[] encoded = ds.getRecord(key);

            item = decodeItem(encoded);

            // remove from permanent storage
            ds.deleteRecord(key);
        } catch (RecordNotFoundException e) {
            logger.error("Key not found in DataStore for queueId=" + this.getId() + ", itemId=" + itemId, e);
            errorCount.incrementAndGet();
        } catch (DataStoreFatalException e) {
            // if the store was unable to be deleted, ignore for now :(
            logger.error("Unable to permanently delete key for queueId=" + this.getId() + ", itemId=" + itemId, e);
            errorCount.incrementAndGet();
        }
        return item;
    }

    @Override
    protected void afterTake(E item) {
        // changes index
        index.removeFirst();
    }

    /**
     * The timeout is in milliseconds. 0 means no waiting: it returns null if the lock is busy or
     * the queue is empty. A positive value bounds the lock wait and each empty-queue wait, and
     * throws QueueTimeoutException when either runs out. A negative value waits indefinitely.
     */
    public E peek(long timeout) throws QueueInvalidStateException, QueueFatalException, QueueTimeoutException, DataStoreFatalException, InterruptedException {
        checkIfShutdown();

        //
        // Let's wait for the lock available (with timeout)
        //
        if (timeout == 0) {
            if (!this.lock.tryLock()) {
                //we don't wait, just return null
                return null;
            }
        } else if (timeout > 0) {
            if (!this.lock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
                throw new QueueTimeoutException("Timeout while waiting for lock [method=take(), queue=" + getName() + "]");
            }
        } else {
            //wait indefinitely
            this.lock.lockInterruptibly();
        }

        //
        // While there is no element in the queue, wait until
        // the situation changes.
        //
        try {
            try {
                //on interrupt, pass the signal on to another waiting thread
                while (!hasElements()) {
                    //
                    // no elements in the queue, lets wait until some producer
                    // put the element to the queue.
                    //
                    if (timeout == 0) {
                        //just return null, no element in the queue
                        return null;
                    } else if (timeout < 0) {
                        //wait indefinitely
                        this.notEmpty.await();
                    } else {
                        //wait for defined timeout time for the new element to arrive
                        boolean waitTimeout = !this.notEmpty.await(timeout, java.util.concurrent.TimeUnit.MILLISECONDS);
                        if (waitTimeout) {
                            throw new QueueTimeoutException("Timeout while waiting for item [method=take(), queue=" + getName() + "]");
                        }
                    } // else
                } // while
            } catch (InterruptedException ie) {
                this.notEmpty.signal();
                throw ie;
            }

            //
            // element is ready for reading
            //
            E item = null;

            // Reads the head without deleting it or moving the index, so repeated peeks return the
            // same item. Read errors are counted and give null.
            long itemId = index.getFirst();
            logger.trace("[{}] itemId={} in queue.take()", this.getName(), itemId);

            byte[] key = this.keyUtil.encode(this.getId(), itemId);
            try {
                byte[] encoded = ds.getRecord(key);

                item = decodeItem(encoded);

                // note that we don't remove the item from the datastore
                // so peek really is a peek =)
            } catch (RecordNotFoundException e) {
                logger.error("Key not found in DataStore for queueId=" + this.getId() + ", itemId=" + itemId, e);
                errorCount.incrementAndGet();
            } catch (DataStoreFatalException e) {
                logger.error("Unable to permanently delete key for queueId=" + this.getId() + ", itemId=" + itemId, e);
                errorCount.incrementAndGet();
            }

            return item;
        } finally {
            // finally unlock
            this.lock.unlock();
        }
    }
}
