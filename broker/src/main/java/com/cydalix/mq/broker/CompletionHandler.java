/*
 * Callback contract reporting whether an asynchronous operation succeeded or failed.
 */
package com.cydalix.mq.broker;

public interface CompletionHandler {
    public void onSuccess();
    public void onFailure();
}
