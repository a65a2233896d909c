/*
 * Adds nothing to the shared response fields; it only gives transfer replies their own type.
 */
package com.cydalix.mq.broker.protocol;

public class TransferResponse extends BaseResponse {
    
    public TransferResponse() {       
    }
    
}
