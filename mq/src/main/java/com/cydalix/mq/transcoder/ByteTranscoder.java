/*
 * Encodes a Byte as a one-element array and decodes only arrays of exactly one byte.
 */
package com.cydalix.mq.transcoder;

import java.util.Arrays;

public class ByteTranscoder implements Transcoder<Byte> {
    @Override
    public byte[] encode(Byte decoded) {
        return new byte[] {decoded.byteValue()};
    }

    @Override
    public Byte decode(byte[] encoded) {
        if (encoded.length != 1) {
            throw new IllegalArgumentException("Unable to decode " + Arrays.toString(encoded));
        }
        return Byte.valueOf(encoded[0]);
    }
}
