/*
 * Gives access to the transcoder that a wrapping transcoder builds on.
 */
package com.cydalix.mq.transcoder;

public interface TranscoderWrapped {
    Transcoder getBaseTranscoder();
}
