package com.cydalix.mq.broker;

import com.cydalix.mq.broker.protocol.TransferResponse;

/**
 * Callback for the outcome of a transfer: a parsed TransferResponse on completion, or the
 * Throwable on failure.
 */
public interface TransferResponseHandler {
    
    public void onThrowable(Throwable t);
    
    public void onComplete(TransferResponse response);
}
