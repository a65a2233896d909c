package com.cydalix.mq.util;

/**
 * Builds and reads data store keys: the queue id then the item id, each big-endian in a fixed number of bytes.
 * The store's unsigned byte order thus groups a queue's records together, item ids ascending.
 */
public class CompositeKeyUtil {
    /**
     * Queue ids take 1 to 4 bytes, item ids 1 to 8.
     */
    private static final int MAX_QUEUE_ID_BYTES = 4;
    private static final int MAX_ITEM_ID_BYTES = 8;

    private final int queueIdByteLength;
    private final int itemIdByteLength;

    public CompositeKeyUtil(int queueIdByteLength, int itemIdByteLength) {
        // validates both lengths
        getMaxQueueId(queueIdByteLength);
        getMaxItemId(itemIdByteLength);
        this.queueIdByteLength = queueIdByteLength;
        this.itemIdByteLength = itemIdByteLength;
    }

    /**
     * Gets the largest queue id that fits the given number of bytes (4 bytes stop at Integer.MAX_VALUE).
     */
    public static int getMaxQueueId(int bytes) {
        if (bytes < 1 || bytes > MAX_QUEUE_ID_BYTES) {
            throw new IllegalArgumentException("Queue ids take 1 to " + MAX_QUEUE_ID_BYTES + " bytes, not " + bytes);
        }
        // For 1 to 3 bytes this is 2^(8*bytes) - 1; for example, 2 bytes give 65535. The 4-byte
        // maximum is capped because int is signed.
        return (bytes == MAX_QUEUE_ID_BYTES) ? Integer.MAX_VALUE : (1 << (8 * bytes)) - 1;
    }

    /**
     * Gets the largest item id that fits the given number of bytes (8 bytes stop at Long.MAX_VALUE).
     */
    public static long getMaxItemId(int bytes) {
        if (bytes < 1 || bytes > MAX_ITEM_ID_BYTES) {
            throw new IllegalArgumentException("Item ids take 1 to " + MAX_ITEM_ID_BYTES + " bytes, not " + bytes);
        }
        // For example, 3 bytes give 16777215. The 8-byte maximum is capped because long is signed.
        return (bytes == MAX_ITEM_ID_BYTES) ? Long.MAX_VALUE : (1L << (8 * bytes)) - 1;
    }

    /**
     * Gets the fewest bytes whose ids 0 to maxQueues-1 hold maxQueues queues.
     */
    public static int getQueueIdByteLength(int maxQueues) {
        // A maxQueues of 0 or less skips the loop and throws. For example, 256 queues use ids 0 to
        // 255 and need 1 byte, while 257 need 2.
        for (int bytes = 1; bytes <= MAX_QUEUE_ID_BYTES && maxQueues > 0; bytes++) {
            if (maxQueues - 1 <= getMaxQueueId(bytes)) {
                return bytes;
            }
        }
        throw new IllegalArgumentException("No supported queue id length holds " + maxQueues + " queues");
    }

    /**
     * Gets the fewest bytes whose ids 0 to maxItems-1 hold maxItems items.
     */
    public static int getItemIdByteLength(long maxItems) {
        // Every positive long fits, since maxItems - 1 never exceeds Long.MAX_VALUE, so only 0 or
        // negative throws.
        for (int bytes = 1; bytes <= MAX_ITEM_ID_BYTES && maxItems > 0; bytes++) {
            if (maxItems - 1 <= getMaxItemId(bytes)) {
                return bytes;
            }
        }
        throw new IllegalArgumentException("No supported item id length holds " + maxItems + " items");
    }

    public int getQueueIdByteLength() {
        return queueIdByteLength;
    }

    public int getItemIdByteLength() {
        return itemIdByteLength;
    }

    /**
     * Gets how many item ids a queue has (8-byte ids stop at Long.MAX_VALUE).
     */
    public long getMaxItems() {
        long max = getMaxItemId(itemIdByteLength);
        // The +1 counts id 0; for example, 2 bytes give 65536 items.
        return (max == Long.MAX_VALUE) ? max : max + 1;
    }

    public byte[] encode(int queueId, long itemId) {
        byte[] key = new byte[queueIdByteLength + itemIdByteLength];
        for (int i = 0; i < queueIdByteLength; i++) {
            // Bits above the chosen length are dropped without a check: with 1 byte, queueId 256
            // encodes as 0x00.
            key[i] = (byte) (queueId >>> (8 * (queueIdByteLength - 1 - i)));
        }
        for (int i = 0; i < itemIdByteLength; i++) {
            key[queueIdByteLength + i] = (byte) (itemId >>> (8 * (itemIdByteLength - 1 - i)));
        }
        return key;
    }

    /**
     * Reads the queue id from the first queueIdByteLength bytes and the item id from all the bytes after them, so the
     * queue id of a key of any item id length can be read.
     */
    public CompositeKey decode(byte[] key) {
        // A key holding only the queue id decodes with itemId 0. Up to 8 item bytes are accepted
        // whatever itemIdByteLength is.
        if (key.length < queueIdByteLength || key.length > queueIdByteLength + MAX_ITEM_ID_BYTES) {
            throw new IllegalArgumentException("Key of " + key.length + " bytes does not fit a queue id of " + queueIdByteLength + " bytes");
        }
        int queueId = 0;
        for (int i = 0; i < queueIdByteLength; i++) {
            // The & 0xFF mask undoes sign extension, so byte 0xFF adds 255, not -1.
            queueId = (queueId << 8) | (key[i] & 0xFF);
        }
        long itemId = 0;
        for (int i = queueIdByteLength; i < key.length; i++) {
            // An 8-byte item id whose first byte is 0x80 or above comes back negative.
            itemId = (itemId << 8) | (key[i] & 0xFF);
        }
        return new CompositeKey(queueId, itemId);
    }
}
