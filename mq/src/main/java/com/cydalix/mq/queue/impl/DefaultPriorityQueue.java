package com.cydalix.mq.queue.impl;

import com.cydalix.datastore.DataStoreFatalException;
import com.cydalix.datastore.DataStoreIterator;
import com.cydalix.mq.message.PriorityMQMessage;
import com.cydalix.mq.queue.QueueFatalException;
import com.cydalix.mq.queue.QueueInvalidStateException;
import com.cydalix.mq.queue.QueueIsFullException;
import com.cydalix.mq.queue.QueueTimeoutException;
import com.cydalix.mq.transcoder.PriorityMQMessageTranscoder;
import com.cydalix.mq.transcoder.Transcoder;
import com.cydalix.mq.util.CompositeKeyUtil;
import com.cydalix.mq.util.PriorityCompositeKeyUtil;

import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queue of PriorityMQMessage that keeps its items in memory in compareTo order as well as in the
 * data store under the key of the queue id and the message's own {@link PriorityMQMessage#key()}.
 *
 * A message put without a timestamp gets the current time and a sequence that keeps messages of
 * the same millisecond in put order. The sequence is stored in one byte and only 0..127 sort in
 * order, so once they are used up the timestamp moves on by 1 ms and the sequence restarts.
 */
public class DefaultPriorityQueue<E> extends BaseQueue<PriorityMQMessage<E>> implements Preloadable {
    private static final Logger logger = LoggerFactory.getLogger(DefaultPriorityQueue.class);
    private static final int MAX_SEQUENCE = 127;

    protected PriorityCompositeKeyUtil priorityKeyUtil;
    protected PriorityMQMessageTranscoder<E> priorityTranscoder;
    /**
     * The transcoder of the message bodies; its type is the one recorded for this queue.
     */
    private Transcoder<E> elementTranscoder;
    /**
     * The items in compareTo order; only touched while holding the lock (or before activation).
     */
    private final PriorityQueue<PriorityMQMessage<E>> items = new PriorityQueue<PriorityMQMessage<E>>();
    private long lastTimestamp = 0;
    private int lastSequence = 0;

    @Override
    public void setCompositeKeyUtil(CompositeKeyUtil val) {
        super.setCompositeKeyUtil(val);
        // Keys are built from the queue id and an 8-byte item part taken from the message's key().
        this.priorityKeyUtil = new PriorityCompositeKeyUtil(val.getQueueIdByteLength(), 8);
    }

    @Override
    public void setTranscoder(Transcoder val) {
        // The body transcoder is kept, and the base class gets the message wrapper around it.
        this.elementTranscoder = val;
        this.priorityTranscoder = new PriorityMQMessageTranscoder<E>(this.elementTranscoder);
        super.setTranscoder(this.priorityTranscoder);
    }

    @Override
    public Class<?> getTranscoderType() {
        // Reports the body transcoder, not the wrapper, as the queue's transcoder type.
        return this.elementTranscoder.getClass();
    }

    @Override
    protected void doActivate() throws Exception {
        // Preloaded items count as the size and as puts.
        this.size.set(this.items.size());
        this.putCount.set(this.items.size());
    }

    @Override
    public void preload(DataStoreIterator iter) throws DataStoreFatalException, QueueFatalException {
        while (iter.next()) {
            PriorityMQMessage<E> message;
            try {
                message = this.priorityTranscoder.decode(iter.getRecord().getValue());
            } catch (Throwable t) {
                throw new QueueFatalException("Unable to decode element with transcoder for queueId " + getId() + ". Perhaps incorrect transcoder?", t);
            }
            // Records may come in any order; the PriorityQueue orders them by compareTo.
            this.items.add(message);
            // later puts must sort after the stored ones
            if (message.getTimestamp() > this.lastTimestamp || (message.getTimestamp() == this.lastTimestamp && message.getSequence() > this.lastSequence)) {
                this.lastTimestamp = message.getTimestamp();
                this.lastSequence = message.getSequence();
            }
        }
    }

    /**
     * Called under the lock, so timestamps and sequences are given out in put order.
     */
    @Override
    protected byte[] encodeItem(PriorityMQMessage<E> item) {
        // A message with its own timestamp keeps it and does not move lastTimestamp.
        if (!item.isTimestampSet()) {
            long ts = System.currentTimeMillis();
            int sequence = 0;
            // This covers both the same millisecond and a clock behind lastTimestamp. For example,
            // last 1000/127 and now 1000 gives 1001/0.
            if (ts <= this.lastTimestamp) {
                ts = this.lastTimestamp;
                sequence = this.lastSequence + 1;
                if (sequence > MAX_SEQUENCE) {
                    // The timestamp can run ahead of the clock. Later puts then build on
                    // lastTimestamp until the clock passes it.
                    ts++;
                    sequence = 0;
                }
            }
            item.setTimestamp(ts);
            item.setSequence(sequence);
            this.lastTimestamp = ts;
            this.lastSequence = sequence;
        }
        return this.priorityTranscoder.encode(item);
    }

    /**
     * Stores the record and, once stored, keeps the item in memory.
     */
    @Override
    protected boolean doStore(PriorityMQMessage<E> item, byte[] encoded) throws QueueInvalidStateException, QueueFatalException, QueueIsFullException, QueueTimeoutException, DataStoreFatalException {
        try {
            this.ds.setRecord(this.priorityKeyUtil.encode(getId(), item.key()), encoded);
        } catch (DataStoreFatalException e) {
            logger.error("Unable to permanently store item [" + getId() + "]: " + new PriorityMQMessage.Key(item.key()), e);
            this.errorCount.incrementAndGet();
            return false;
        }
        // Kept in memory only once the record is stored, so a failed store leaves memory and store
        // agreeing.
        this.items.add(item);
        return true;
    }

    @Override
    protected PriorityMQMessage<E> doTake() throws QueueInvalidStateException, QueueFatalException, QueueTimeoutException, DataStoreFatalException {
        // poll gives the least element by compareTo. The base calls this only when the size is
        // above 0.
        return this.items.poll();
    }

    /**
     * Deletes the taken item's record; a failed delete is only logged and counted.
     */
    @Override
    protected void afterTake(PriorityMQMessage<E> item) {
        try {
            this.ds.deleteRecord(this.priorityKeyUtil.encode(getId(), item.key()));
        } catch (DataStoreFatalException e) {
            logger.error("Unable to permanently delete key [" + getId() + "]: " + new PriorityMQMessage.Key(item.key()), e);
            this.errorCount.incrementAndGet();
        }
    }
}
