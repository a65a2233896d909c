package com.cydalix.mq.message;

import com.cydalix.mq.util.Priority;
import com.cydalix.mq.util.Tiny;

import java.nio.ByteBuffer;

/**
 * Orders by priority first, then by the packed key(), which is timestamp then sequence.
 */
public class PriorityMQMessage<T> extends AttemptCountingMQMessage<T> implements Comparable<PriorityMQMessage> {
    
    /**
     * Priority stays null here, so key() and compareTo() throw NullPointerException until
     * setPriority() is called.
     */
    public PriorityMQMessage() {
        
    }
    
    /**
     * Timestamp and sequence keep their defaults of 0.
     */
    public PriorityMQMessage(Priority priority, T body) {
        this.priority = priority;
        this.body = body;
    }
    
    public PriorityMQMessage(short transferAttempts, short transfers, String logItemIdentifier, Priority priority) {
        super(transferAttempts, transfers, logItemIdentifier);
        this.priority = priority;
    }
        
    /**
     * Goes through the setters so the timestamp range check applies, unlike a direct field write.
     */
    public PriorityMQMessage(short transferAttempts, short transfers, String logItemIdentifier, Priority priority, long ts, int sequence) {
        super(transferAttempts, transfers, logItemIdentifier);
        this.setPriority(priority);
        this.setSequence(sequence);
        this.setTimestamp(ts);
    }
        
    private Priority priority;
    private Tiny sequence;
    private long ts = 0;
    /**
     * 2^47. setTimestamp() accepts 0 through this value inclusive, and any such value fits the 6
     * timestamp bytes of key().
     */
    private static final long SIX_BYTE_LONG = 140737488355328L;

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public long getTimestamp() {
        return ts;
    }

    public void setTimestamp(long ts) {
        // Rejects negative values and anything above 2^47 before the field changes, so a failed
        // call leaves the old value.
        if (ts > SIX_BYTE_LONG || ts < 0) {
            throw new IllegalArgumentException("Ts must be 0-"+ SIX_BYTE_LONG);
        }
        this.ts = ts;
    }

    public int getSequence() {
        return this.sequence == null ? 0 : this.sequence.intValue();
    }

    public void setSequence(int seq) {
        this.sequence = new Tiny(seq);
    }
    
    /**
     * A timestamp of 0 counts as not set.
     */
    public boolean isTimestampSet() {
        return this.ts > 0;
    }
    
    public boolean isSequenceSet() {
        return this.sequence != null;
    }
    
    /**
     * Gets a long representing the ordering of this message in the priority
     * queue.
     * @return A long representing the message's priority.
     */
    public long key() {
        // construct a long value composed of 8 bytes
        // 1-byte priority
        // 6-bytes timestamp
        // 1-byte sequence
        byte[] k = new byte[8];
        
        ByteBuffer buf = ByteBuffer.wrap(k);
        buf.put(this.priority.byteValue()); // 1-byte
        
        // the timestamp will use 48-bits or 6-bytes
        for (int i = 0; i < 6; i++) {
            // Writes bits 47..0 most significant byte first: i=0 shifts by 40, i=5 by 0. For
            // example, 0x010203040506 is written as 01 02 03 04 05 06.
            buf.put((byte)(ts >>> ((5-i)*8)));
        }
        buf.put(new Tiny(getSequence()).byteValue()); // 1-byte
        // ByteBuffer is big-endian by default, so priority becomes the top byte and the sequence
        // byte becomes the lowest unsigned byte. A priority byte of 0x80 or more makes the long
        // negative.
        return ByteBuffer.wrap(k).getLong();
    }

    /**
     * Compare two PriorityMQMessages by priority, then timestamp, then sequence (in order).
     * @param o
     * @return
     */
    @Override
    public int compareTo(PriorityMQMessage o) {
        // Priority is compared on intValue() before the keys, so the key only breaks ties.
        int diff = this.getPriority().intValue() - o.getPriority().intValue();
        if (diff == 0) {
            // compare by key()
            long sdiff = this.key() - o.key();
            // With equal priorities both keys share the top byte, so their difference stays below
            // 2^56 and cannot overflow. Its sign orders by timestamp, then by sequence.
            if (sdiff > 0) {
                return 1;
            } else if (sdiff < 0) {
                return -1;
            } else {
                return 0;
            }
        }
        return diff;
    }
    
    /**
     * The decoded parts of a message key: priority, timestamp and sequence.
     */
    public static class Key {
        private final Priority _priority;
        private final long _timestamp;
        private final Tiny _sequence;
        
        /**
         * Create a key representation from an 8-byte long.
         * @param k The long key 
         */
        public Key(long k) {
            // Writes the long big-endian so the byte constructor reads back the same layout that
            // getKey() produces.
            this(ByteBuffer.wrap(new byte[8]).putLong(k).array());
        }
        
        /**
         * Create a key representation from an 8-byte value.
         * @param k The 8-byte array
         */
        public Key(byte[] k) {
            // Reads exactly 8 bytes in key order; a shorter array throws BufferUnderflowException.
            ByteBuffer buf = ByteBuffer.wrap(k);
            this._priority = new Priority(buf.get());
            
            long value = 0;
            byte[] b = new byte[6];
            buf.get(b);
            for (int i=0; i<b.length; i++) {
                // The & 0xFF keeps bytes of 0x80 or more from sign-extending. It rebuilds the
                // 48-bit timestamp, so 01 02 03 04 05 06 gives 0x010203040506.
                value = (value << 8) + (b[i] & 0xFF);
            }
            
            this._timestamp = value;
            this._sequence = new Tiny(buf.get());
        }
        
        public Key(Priority p, long t, Tiny s) {
            this._priority = p;
            this._timestamp = t;
            this._sequence = s;
        }
        
        /**
         * Gets the priority of the message.
         * @return The priority of the message
         */
        public Priority getPriority() {
            return _priority;
        }
        
        /**
         * Gets the timestamp of the message.
         * @return The timestamp of the message
         */
        public long getTimestamp() {
            return _timestamp;
        }
        
        /**
         * Gets the sequence of the message.
         * @return The sequence of the message
         */
        public Tiny getSequence() {
            return _sequence;
        }
        
        /**
         * Get the 8-byte key.
         * @return The 8-byte key
         */
        public long getKey() {
            // Must keep the same byte layout as PriorityMQMessage.key(), or decoded keys will not
            // order the same way.
            byte[] k = new byte[8];

            ByteBuffer buf = ByteBuffer.wrap(k);
            buf.put(_priority.byteValue()); // 1-byte

            for (int i = 0; i < 6; i++) {
                buf.put((byte)(_timestamp >>> ((5-i)*8)));
            }
            buf.put(_sequence.byteValue()); // 1-byte
            return ByteBuffer.wrap(k).getLong();
        }
        
        @Override
        public String toString() {
            StringBuilder o = new StringBuilder();
            o.append("PriorityMQMessage.Key (");
            o.append("priority=").append(this._priority).append(", ");
            o.append("timestamp=").append(this._timestamp).append(", ");
            o.append("sequence=").append(this._sequence).append(")");
            return o.toString();
        }
        
        /**
         * Returns a compact string representation with <prefix><priority>:<timestamp>:<sequence>
         * (eg. h:1:123456789:0)
         * @param prefix A string to prepend onto the string
         * @return The compact string representation
         */
        public String toCompactString(String prefix) {
            StringBuilder o = new StringBuilder(prefix);
            o.append(_priority).append(':');
            o.append(_timestamp).append(':');
            o.append(_sequence);
            return o.toString();
        }
        
        /**
         * Parses a Key from a compact string representation <priority>:<timestamp>:<sequence>
         * (eg. 1:123456789:0)
         * @return The parsed Key
         */
        public static Key fromCompactString(String s) {
            // Needs exactly three ':'-separated fields with no prefix. Non-numeric fields throw
            // NumberFormatException, and the timestamp is not range-checked here.
            String[] es = s.split(":");
            if (es.length != 3) {
                throw new IllegalArgumentException("Must be compact string representation of Key.");
            }
            
            return new Key(new Priority(Integer.parseInt(es[0])),
                    Long.parseLong(es[1]),
                    new Tiny(Integer.parseInt(es[2])));
        }
    }
    
    @Override
    public String toString() {
        StringBuilder o = new StringBuilder();
        o.append("PriorityMQMessage<");
        if (this.getBody() != null) {
            o.append(this.getBody().getClass().getName());
        } else {
            o.append("?");
        }
        o.append("> ");
        o.append("( transferAttempts=").append(this.transferAttempts).append(", ");
        o.append("transfers=").append(this.transfers).append(", ");
        o.append("logItemIdentifier=").append(this.logItemIdentifier).append(", ");
        o.append("priority=").append(this.priority).append(", ");
        o.append("sequence=").append(this.sequence).append(", ");
        o.append("timestamp=").append(this.ts).append(" ) ");
        return o.toString();
    }
}
