/*
 * Holds the version, result code and message shared by protocol responses; subclasses add their
 * own payload fields on top of these.
 */
package com.cydalix.mq.broker.protocol;

public abstract class BaseResponse {
    /**
     * Version starts at 1 and result code at -1, so both read that way until a caller sets them.
     */
    private byte version = 1;
    private int resultCode = -1;
    private String message;

    public BaseResponse() {
        
    }

    public void setVersion(byte value) {
        this.version = value;
    }
    
    public byte getVersion() {
        return version;
    }

    public void setResultCode(int value) {
        this.resultCode = value;
    }
    
    public int getResultCode() {
        return resultCode;
    }

    public void setMessage(String value) {
        this.message = value;
    }
    
    public String getMessage() {
        return message;
    }
    
}
