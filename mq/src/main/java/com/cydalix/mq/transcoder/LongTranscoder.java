/*
 * Converts a Long to and from 8 bytes in a chosen byte order, big-endian by default. decode
 * rejects arrays of any other length.
 */
package com.cydalix.mq.transcoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class LongTranscoder implements Transcoder<Long> {
    private final ByteOrder byteOrder;
    
    public LongTranscoder() {
        this(ByteOrder.BIG_ENDIAN);
    }
    
    public LongTranscoder(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }
    
    @Override
    public byte[] encode(Long decoded) {
        // Big-endian 1L encodes as seven zero bytes followed by 0x01. Little-endian puts 0x01
        // first, so both sides must share the order.
        return ByteBuffer.allocate(8).order(this.byteOrder).putLong(decoded.longValue()).array();
    }

    @Override
    public Long decode(byte[] encoded) {
        if (encoded.length != 8) {
            throw new IllegalArgumentException("Unable to decode " + Arrays.toString(encoded));
        }
        return ByteBuffer.wrap(encoded).order(this.byteOrder).getLong();
    }
}
