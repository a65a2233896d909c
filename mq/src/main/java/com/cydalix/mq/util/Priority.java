package com.cydalix.mq.util;

/**
 * The priority of a {@link com.cydalix.mq.message.PriorityMQMessage}: a value from 0 to 255 kept in one byte the way
 * {@link Tiny} keeps it. Messages with a lower value come out first.
 */
public class Priority extends Tiny {
    private static final long serialVersionUID = 1L;

    /**
     * The priority given to messages that carry none, such as those stored before priorities existed.
     */
    public static final Priority MIN_PRIORITY = new Priority(Tiny.MIN_VALUE);

    /**
     * Takes the priority as an int in the 0 to 255 range that Tiny keeps in one byte; lower values
     * are taken first.
     */
    public Priority(int p) {
        super(p);
    }

    /**
     * Takes the stored byte, as byteValue() gives it.
     */
    public Priority(byte b) {
        super(b);
    }
}
