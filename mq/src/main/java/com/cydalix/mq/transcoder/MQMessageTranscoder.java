package com.cydalix.mq.transcoder;

import com.cydalix.mq.message.MQMessage;

import java.nio.ByteBuffer;

/**
 * The frame is a 16-byte header (body length, then metadata length, both big-endian longs), then
 * the body bytes, then the metadata.
 */
public abstract class MQMessageTranscoder implements Transcoder<MQMessage>, TranscoderWrapped {
    protected Transcoder transcoder;
    
    public MQMessageTranscoder(Transcoder transcoder) {
        this.transcoder = transcoder;
    }
    
    @Override
    public Transcoder getBaseTranscoder() {
        return transcoder;
    }

    /**
     * For example, a 5-byte body and 3 bytes of metadata give 16 + 5 + 3 = 24 bytes.
     */
    @Override
    public byte[] encode(MQMessage decoded) {
        // grab the metadata from the message (ensures we encode it first)
        byte[] meta = getMetadata(decoded);
        // encode the data
        byte[] data = transcoder.encode(decoded.getBody());  
        // get the header
        byte[] header = getHeader(data.length, meta.length);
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
    public abstract MQMessage decode(byte[] encoded);
    
    private byte[] getHeader(long dataLen, long metaLen) {
        byte[] b = new byte[16];
        ByteBuffer buf = ByteBuffer.wrap(b);
        buf.putLong(dataLen);
        buf.putLong(metaLen);
        return b;
    }
    
    /**
     * Its bytes are placed after the body, so decode must read them from that position.
     */
    protected abstract byte[] getMetadata(MQMessage msg);
}
