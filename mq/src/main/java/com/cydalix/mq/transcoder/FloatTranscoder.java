/*
 * Converts a Float to and from its 4-byte IEEE 754 form in a chosen byte order, big-endian by
 * default. decode rejects arrays of any other length.
 */
package com.cydalix.mq.transcoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class FloatTranscoder implements Transcoder<Float> {
    private final ByteOrder byteOrder;
    
    public FloatTranscoder() {
        this(ByteOrder.BIG_ENDIAN);
    }
    
    public FloatTranscoder(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }
    
    @Override
    public byte[] encode(Float decoded) {
        // Encoder and decoder must share the byte order. Big-endian 1.0f is 3F 80 00 00, and
        // little-endian gives 00 00 80 3F.
        return ByteBuffer.allocate(4).order(this.byteOrder).putFloat(decoded.floatValue()).array();
    }

    @Override
    public Float decode(byte[] encoded) {
        if (encoded.length != 4) {
            throw new IllegalArgumentException("Unable to decode " + Arrays.toString(encoded));
        }
        return ByteBuffer.wrap(encoded).order(this.byteOrder).getFloat();
    }
}
