package com.cydalix.mq.transcoder;

/**
 * A transcoder allows converting object data into a physical data format (i.e.
 * byte array) used for queue storage and back AND allows converting raw 
 * physical data (byte array) stored in a queue back into object-based data.
 * Serialization is automatically handled when using queues backed by this
 * storage format.
 */
public interface Transcoder<E> {
    byte[] encode(E decoded);

    /**
     * Decoders here throw IllegalArgumentException for byte arrays they cannot convert.
     */
    E decode(byte[] encoded);
}
