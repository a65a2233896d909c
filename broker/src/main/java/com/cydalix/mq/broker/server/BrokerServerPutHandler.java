package com.cydalix.mq.broker.server;

import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueManager;

/**
 * Optional interface that can be implemented to handle exactly what to do with
 * the entity when the servlet receives a "transfer" request.  The default
 * behavior is to queue the item locally.
 * 
 * 
 */
public interface BrokerServerPutHandler {
    
    /**
     * Handles a "put" for item that was parsed and received from a remote broker
     * server.
     * @param queueManager The local queue manager (not the dqm)
     * @param queue The target queue where the item was addressed.
     * @param item The item to place in the Queue
     * @throws BrokerProtocolException Any protocol exception needed to return to the
     *      caller such as an application specific exception code.
     */
    public void put(QueueManager queueManager, Queue queue, Object item) throws BrokerProtocolException;
    
}
