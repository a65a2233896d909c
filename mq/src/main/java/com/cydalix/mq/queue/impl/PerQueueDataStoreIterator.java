package com.cydalix.mq.queue.impl;

import com.cydalix.datastore.DataStoreFatalException;
import com.cydalix.datastore.DataStoreIterator;
import com.cydalix.mq.util.CompositeKey;
import com.cydalix.mq.util.PriorityCompositeKeyUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps an iterator that the caller has already positioned on one queue's first record. It ends at
 * the first key that belongs to another queue.
 */
public class PerQueueDataStoreIterator implements DataStoreIterator {
    private static final Logger logger = LoggerFactory.getLogger(PerQueueDataStoreIterator.class);

    private boolean firstNext;
    private final DataStoreIterator storeIterator;

    private final int queueId;
    private final int queueIdByteLength;
    private final PriorityCompositeKeyUtil keyUtil;

    public PerQueueDataStoreIterator(int queueId, int queueIdByteLength, DataStoreIterator storeIterator) {
        this.storeIterator = storeIterator;
        this.queueId = queueId;
        this.queueIdByteLength = queueIdByteLength;
        this.keyUtil = new PriorityCompositeKeyUtil(queueIdByteLength, 8);
        this.firstNext = true;
    }

    @Override
    public Record getRecord() throws DataStoreFatalException {
        return storeIterator.getRecord();
    }

    @Override
    public boolean next() throws DataStoreFatalException {
        // the underlying iterator is already on this queue's first record
        if (firstNext) {
            firstNext = false;
            return true;
        }
        // if the dataStoreIterator can advance, check
        // if the key returned is appropriate for this queue (by decoding it)
        if (storeIterator.next()) {
            Record record = storeIterator.getRecord();
            CompositeKey key = keyUtil.decode(record.getKey());

            // if this key's queueId doesn't match this queueId,
            // we're done with this queue
            if (key.getQueueId() != queueId) {
                return false;
            } else {
                return true;
            }
        } else {
            // if the storeIterator can't go forward anymore
            // we can't go forward either
            return false;
        }
    }

    @Override
    public boolean jump(byte[] key) throws DataStoreFatalException {
        throw new UnsupportedOperationException("jump() is not supported in this implementation");
    }

    @Override
    public void close() throws DataStoreFatalException {
        // This always throws, so the wrapped iterator has to be closed through the caller's own
        // reference.
        throw new UnsupportedOperationException("close() is not supported in this implementation");
    }

}
