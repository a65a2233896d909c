package com.cydalix.mq.util;

/**
 * Keys of priority queues: the queue id then the 8-byte {@link com.cydalix.mq.message.PriorityMQMessage#key()}, so
 * for priorities 0 to 127 the store's order is the order the messages come out in, and encode(queueId, 0L) sorts
 * before every record of that queue.
 */
public class PriorityCompositeKeyUtil extends CompositeKeyUtil {

    /**
     * The priority tools always pass 8 for itemIdByteLength, the width of PriorityMQMessage's key,
     * whatever the run file says.
     */
    public PriorityCompositeKeyUtil(int queueIdByteLength, int itemIdByteLength) {
        super(queueIdByteLength, itemIdByteLength);
    }
}
