/*
 * Converts a Double to and from its 8-byte IEEE 754 form in a chosen byte order, big-endian by
 * default. decode rejects arrays of any other length.
 */
package com.cydalix.mq.transcoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class DoubleTranscoder implements Transcoder<Double> {
    private final ByteOrder byteOrder;
    
    public DoubleTranscoder() {
        this(ByteOrder.BIG_ENDIAN);
    }
    
    public DoubleTranscoder(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }
    
    @Override
    public byte[] encode(Double decoded) {
        // Encoder and decoder must share the byte order. Big-endian 1.0 is 3F F0 followed by six
        // zero bytes, and little-endian reverses them.
        return ByteBuffer.allocate(8).order(this.byteOrder).putDouble(decoded.doubleValue()).array();
    }

    @Override
    public Double decode(byte[] encoded) {
        if (encoded.length != 8) {
            throw new IllegalArgumentException("Unable to decode " + Arrays.toString(encoded));
        }
        return ByteBuffer.wrap(encoded).order(this.byteOrder).getDouble();
    }
}
