package com.cydalix.mq.queue.impl;

import com.cydalix.commons.util.CircularIndex;
import com.cydalix.datastore.DataStoreFatalException;
import com.cydalix.datastore.DataStoreIterator;
import com.cydalix.mq.queue.QueueFatalException;
import com.cydalix.mq.queue.QueueIsFullException;
import com.cydalix.mq.util.CompositeKey;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A FIFO queue that keeps its items in memory as well as in the data store. Each item is stored
 * under the key of the queue id and an item id; a CircularIndex tracks the ids of the first and
 * the next item, wrapping past the last id to 0.
 */
public class DefaultQueue<E> extends BaseQueue<E> implements Preloadable {
    private static final Logger logger = LoggerFactory.getLogger(DefaultQueue.class);

    /**
     * The items in queue order; only touched while holding the lock (or before activation).
     */
    private final ArrayDeque<E> items = new ArrayDeque<E>();
    private CircularIndex index;
    /**
     * Filled in by preload and read once by doActivate. -1 means no record has been seen.
     */
    private long firstItemId = -1;

    @Override
    protected void doActivate() throws Exception {
        // No records were loaded, so item ids start at 0.
        if (this.firstItemId == -1) {
            this.firstItemId = 0;
        }
        // The index starts at the first loaded id and holds as many items as were loaded.
        this.index = new CircularIndex(this.keyUtil.getMaxItems(), this.firstItemId, this.items.size(), true);
        this.size.set(this.items.size());
        this.putCount.set(this.items.size());
    }

    /**
     * Reads the records back in ascending item id order. When the ids wrapped, the records after the
     * gap in the ids are the head of the queue.
     */
    @Override
    public void preload(DataStoreIterator iter) throws DataStoreFatalException, QueueFatalException {
        List<E> loaded = new ArrayList<E>();
        int head = 0;
        long lastItemId = -1;
        while (iter.next()) {
            DataStoreIterator.Record record = iter.getRecord();
            CompositeKey key = this.keyUtil.decode(record.getKey());
            if (this.firstItemId < 0) {
                this.firstItemId = key.getItemId();
            } else if (key.getItemId() > lastItemId + 1) {
                // the ids skip ahead: the queue starts again from this item
                this.firstItemId = key.getItemId();
                head = loaded.size();
            } else if (key.getItemId() < lastItemId + 1) {
                // An id at or below the last one means the records are not in ascending order, so
                // loading stops.
                throw new DataStoreFatalException("ItemId out of order while loading queue itemId=" + key.getItemId() + " < " + (lastItemId + 1));
            }
            lastItemId = key.getItemId();
            try {
                loaded.add(decodeItem(record.getValue()));
            } catch (Throwable t) {
                throw new QueueFatalException("Unable to decode element with transcoder for queueId " + getId() + ". Perhaps incorrect transcoder?", t);
            }
        }
        // Rotates the loaded items into queue order: 8,9,0,1,2 in the example above.
        this.items.addAll(loaded.subList(head, loaded.size()));
        this.items.addAll(loaded.subList(0, head));
    }

    @Override
    protected boolean doStore(E item, byte[] encoded) throws QueueIsFullException {
        long itemId = this.index.getNextLast();
        // A negative id means the index has no free id, even though the base already checked the
        // capacity.
        if (itemId < 0) {
            throw new QueueIsFullException("Queue is full [method=put(), queue=" + getName() + ", size=" + this.index.getSize() + "]");
        }
        try {
            this.ds.setRecord(this.keyUtil.encode(getId(), itemId), encoded);
            return true;
        } catch (DataStoreFatalException e) {
            logger.error("Unable to permanently store key and value for queueId=" + getId() + ", itemId=" + itemId, e);
            this.errorCount.incrementAndGet();
            return false;
        }
    }

    @Override
    protected void afterStore(E item, byte[] encoded) {
        // The index and memory advance only after the record is stored, so a failed store leaves
        // the id free for the next put.
        this.index.addLast();
        this.items.addLast(item);
    }

    /**
     * Returns the head from memory and deletes its record; a failed delete is only logged and
     * counted.
     */
    @Override
    protected E doTake() {
        // The head id is read here but only released by afterTake, so both must run for every
        // take.
        long itemId = this.index.getFirst();
        E item = this.items.pollFirst();
        try {
            this.ds.deleteRecord(this.keyUtil.encode(getId(), itemId));
        } catch (DataStoreFatalException e) {
            logger.error("Unable to permanently delete key for queueId=" + getId() + ", itemId=" + itemId, e);
            this.errorCount.incrementAndGet();
        }
        return item;
    }

    @Override
    protected void afterTake(E item) {
        this.index.removeFirst();
    }
}
