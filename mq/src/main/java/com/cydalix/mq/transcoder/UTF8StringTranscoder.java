/*
 * String transcoder fixed to UTF-8 through the StringTranscoder base.
 */
package com.cydalix.mq.transcoder;

public class UTF8StringTranscoder extends StringTranscoder {
    public UTF8StringTranscoder() {
        super("UTF-8");
    }
}
