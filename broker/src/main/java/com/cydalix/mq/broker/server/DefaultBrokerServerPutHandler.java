package com.cydalix.mq.broker.server;

import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueManager;

public class DefaultBrokerServerPutHandler implements BrokerServerPutHandler {

    /**
     * Simply puts the item to the queue.  It catches all exceptions and
     * wraps them with a code 7.
     */
    public void put(QueueManager queueManager, Queue queue, Object item) throws BrokerProtocolException {
        try {
            queue.getTemporarySession().put(item);
        } catch (Exception e) {
            // Every failure, checked or unchecked, reaches the caller as code 7 with the original
            // kept as cause.
            throw new BrokerProtocolException(7, e.getMessage(), e);            
        }
    }
    
}
