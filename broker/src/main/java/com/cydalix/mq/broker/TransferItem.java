package com.cydalix.mq.broker;

import com.cydalix.mq.message.AttemptCountingMQMessage;
import com.cydalix.mq.message.MQMessage;
import com.cydalix.mq.queue.Queue;

/**
 * A wrapper class to encapsulate a local work item.  A generic object
 * handler will cast the localItem into an {@link AttemptCountingMQMessage}
 * or create a wrapper which will encapsulate the work item in an
 * {@link AttemptCountingMQMessage} and track the number of times the
 * objects has been attempted to be processed.
 *
 */
public class TransferItem {

    private final Object item;
    private final AttemptCountingMQMessage message;
    private final Queue localQueue;

    /**
     * message is built before localQueue is assigned, so castOrCreateMQMessage must rely on item
     * alone.
     */
    public TransferItem(Object item, Queue queue) {
        this.item = item;
        this.message = castOrCreateMQMessage();
        this.localQueue = queue;
    }

    public Queue getLocalQueue() {
        return this.localQueue;
    }

    public Object getItem() {
        return this.item;
    }

    /**
     * The type comes from the queue's declared element type, not from the item itself.
     */
    public Class getItemType() {
        return this.localQueue.getElementType();
    }

    public AttemptCountingMQMessage getMessage() {
        return this.message;
    }

    public boolean isMQMessageImplemented() {
        return (item instanceof MQMessage);
    }

    /**
     * An AttemptCountingMQMessage is used as is, keeping its attempt count. Anything else,
     * including other MQMessage types, is wrapped whole as the body with a fresh count.
     */
    private AttemptCountingMQMessage castOrCreateMQMessage() {
        if (item instanceof AttemptCountingMQMessage) {
            return (AttemptCountingMQMessage) item;
        } else {
            return new DefaultMQMessage(item);
        }
    } 

    private static class DefaultMQMessage<T> extends AttemptCountingMQMessage {
        public DefaultMQMessage(MQMessage mqMessage) {
            this.body = mqMessage.getBody();
        }

        public DefaultMQMessage(T item) {
            this.body = item;
        }
    }

    @Override
    public String toString() {
        return ("[itemType=" + this.getItemType().getCanonicalName() + "]");
    }
}
