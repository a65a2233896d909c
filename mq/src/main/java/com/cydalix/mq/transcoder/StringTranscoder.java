/*
 * Base for String transcoders that encode and decode through a charset named at construction.
 * Subclasses only supply the name.
 */
package com.cydalix.mq.transcoder;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public abstract class StringTranscoder implements Transcoder<String> {
    private final String characterEncoding;

    /**
     * The name is not checked here.
     */
    public StringTranscoder(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    @Override
    public String decode(byte[] encoded) {
        try {
            // An unknown charset name first fails at encode or decode time, as an
            // IllegalArgumentException wrapping UnsupportedEncodingException.
            return new String(encoded, this.characterEncoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unable to decode " + Arrays.toString(encoded), e);
        }
    }

    @Override
    public byte[] encode(String decoded) {
        try {
            return decoded.getBytes(this.characterEncoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unable to encode " + decoded, e);
        }
    }
}
