package com.cydalix.mq.transcoder;

import com.cydalix.mq.message.PriorityMQMessage;
import com.cydalix.mq.util.Priority;
import com.cydalix.mq.util.Tiny;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The frame is a 24-byte header (magic number, body length, metadata length, all big-endian
 * longs), then the body bytes, then the metadata. Input without the magic number is decoded by the
 * base transcoder alone.
 */
public class PriorityMQMessageTranscoder<T> implements Transcoder<PriorityMQMessage<T>>, TranscoderWrapped {
    private static final Logger logger = LoggerFactory.getLogger(PriorityMQMessageTranscoder.class);
    
    /**
     * decode compares the first 8 bytes with this value. Changing it sends every message already
     * stored in this format down the fallback path.
     */
    private static final long PRIORITY_MAGIC_NUMBER = 318279641053737399L;
    
    // transcoder that decodes the body of the message from a byte array to object
    private Transcoder<? super T> transcoder;
    
    public PriorityMQMessageTranscoder(Transcoder<? super T> transcoder) {
        this.transcoder = transcoder;
    }
    
    @Override
    public Transcoder<? super T> getBaseTranscoder() {
        return transcoder;
    }

    /**
     * For example, a 5-byte body and a 3-byte log item id give metadata of 14 + 3 = 17 bytes and a
     * message of 24 + 5 + 17 = 46 bytes.
     */
    @Override
    public byte[] encode(PriorityMQMessage<T> decoded) {
        // grab the metadata from the message (ensures we encode it first)
        byte[] meta = this.getMetadata(decoded);
        // encode the data
        byte[] data = this.transcoder.encode(decoded.getBody());  
        // get the header
        byte[] header = this.getHeader(data.length, meta.length);
        // total encoded message length
        byte[] message = new byte[header.length + data.length + meta.length];
        // write the contents to it
        ByteBuffer buf = ByteBuffer.wrap(message);
        buf.put(header); // write out the header
        buf.put(data); // write out the encoded data
        buf.put(meta); // write out the encoded metadata
        return message;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PriorityMQMessage<T> decode(byte[] encoded) {
        ByteBuffer buf = ByteBuffer.wrap(encoded);
        // An array shorter than 8 bytes throws BufferUnderflowException here, before the fallback
        // can run.
        long magic = buf.getLong();
        
        // if we don't properly detect the magic number at the front of this byte[],
        // then this message was probably encoded using the base transcoder which
        // is used if we are operating in a backwards compatibility mode
        // this means we probably just have a priority to set
        if (magic != PriorityMQMessageTranscoder.PRIORITY_MAGIC_NUMBER) {
            logger.trace("No PRIORITY_MAGIC_NUMBER detected, attempting backwards compatible.");
            // The whole array, including its first 8 bytes, goes to the base transcoder, and the
            // message gets MIN_PRIORITY.
            return new PriorityMQMessage<T>(Priority.MIN_PRIORITY, (T) this.transcoder.decode(encoded));
        }
        
        // read off the data & metadata lengths
        long dataLen = buf.getLong();
        long metaLen = buf.getLong();
        
        // The body is read before the metadata, matching the order encode writes them.
        byte[] bencoded = new byte[(int)dataLen];
        buf.get(bencoded);
        byte[] mencoded = new byte[(int)metaLen];
        buf.get(mencoded);
        
        // create a message with the properties set from the metadata
        PriorityMQMessage<T> message = this.createFromMetadata(mencoded);
        // now decode the encoded data and set it as the body
        message.setBody((T) this.transcoder.decode(bencoded));
        return message;
    }
    
    private byte[] getHeader(long dataLen, long metaLen) {
        byte[] b = new byte[24];
        ByteBuffer buf = ByteBuffer.wrap(b);
        buf.putLong(PriorityMQMessageTranscoder.PRIORITY_MAGIC_NUMBER);
        buf.putLong(dataLen);
        buf.putLong(metaLen);
        return b;
    }
    
    /**
     * Gets the metadata encoded for the message.  This encoded data does not
     * include the body.  It only contains the data in the message that is
     * used to construct a message object (transferAttempts, transfers, priority,
     * timestamp, sequence, logItemId).
     * @param msg The priority message to encode
     * @return An encoded byte array containing everything but the body of the
     *      original message
     */
    private byte[] getMetadata(PriorityMQMessage<T> msg) {
        // convert the log item identifier from a string to byte array
        byte[] logItemIdentifier = msg.getLogItemIdentifier().getBytes(StandardCharsets.UTF_8);
        // 1 byte each for priority and sequence, 8 bytes for timestamp,
        // and 2 bytes each for transferAttempts & transfers
        byte[] b = new byte[14 + logItemIdentifier.length];
        ByteBuffer buf = ByteBuffer.wrap(b);
        // write the priority
        buf.put(msg.getPriority().byteValue());
        // write the sequence as a tiny
        buf.put(new Tiny(msg.getSequence()).byteValue());
        // write the timestamp
        buf.putLong(msg.getTimestamp());
        // write the transferAttempts count as a short
        buf.putShort(msg.getTransferAttemptsCount());
        // write the transfer count as a short
        buf.putShort(msg.getTransferCount());
        // write the log item identifier
        buf.put(logItemIdentifier);
        
        return b;
    }
    
    private PriorityMQMessage<T> createFromMetadata(byte[] meta) {
        ByteBuffer buf = ByteBuffer.wrap(meta);
        byte priority = buf.get();
        byte sequence = buf.get();
        long timestamp = buf.getLong();
        short transferAttempts = buf.getShort();
        short transfers = buf.getShort();
        // create an array to hold the remaining elements for the log item identifier
        byte[] b = new byte[meta.length - 14];
        buf.get(b);
        // convert the byte array back into a string
        String logItemIdentifier = new String(b, StandardCharsets.UTF_8);
        
        return new PriorityMQMessage<T>(transferAttempts, transfers, logItemIdentifier,
                new Priority(priority), timestamp, new Tiny(sequence).intValue());
    }
}
