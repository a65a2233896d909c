package com.cydalix.mq.util;

/**
 * The decoded parts of a data store key: the queue id and the item id.
 */
public class CompositeKey {
    /**
     * equals and hashCode are not overridden, so two keys holding the same ids are unequal and are
     * not found as map keys.
     */
    private final int queueId;
    private final long itemId;

    public CompositeKey(int queueId, long itemId) {
        this.queueId = queueId;
        this.itemId = itemId;
    }

    public int getQueueId() {
        return queueId;
    }

    public long getItemId() {
        return itemId;
    }

    @Override
    public String toString() {
        return "CompositeKey [queueId=" + queueId + ", itemId=" + itemId + "]";
    }
}
