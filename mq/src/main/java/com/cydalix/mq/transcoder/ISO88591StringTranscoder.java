package com.cydalix.mq.transcoder;

/**
 * Default String transcoder that uses ISO-8859-1 format.  This is a good default transcoder to use since a queue
 * can contain strings in any character set until the decision is later made to encode them into specific format.
 */
public class ISO88591StringTranscoder extends StringTranscoder {
    /**
     * Each byte value maps to one char and back, so any byte array survives a decode/encode round
     * trip.
     */
    public ISO88591StringTranscoder() {
        super("ISO-8859-1");
    }
}
