/*
 * Each run takes one item within the take timeout, picks one URL from the remote queue, checks and
 * increments the item's counters, encodes it and posts it. The TransferHandler then settles the
 * item. On success it counts the send against the remote queue entry and the broker. On failure it
 * puts the item back and tells the manager which broker or remote queue to mark down.
 * concurrentRequests rises before each post and falls once per settled transfer, whichever path
 * settles it. Every early return in run reports onFailure, so a drain counting outcomes gets one
 * for each run it started.
 */
package com.cydalix.mq.broker;

import com.cydalix.mq.broker.protocol.MaxTransferAttemptsCountException;
import com.cydalix.mq.broker.protocol.ProtocolFactory;
import com.cydalix.mq.broker.protocol.TransferResponse;
import com.cydalix.mq.message.AttemptCountingMQMessage;
import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueTimeoutException;
import com.cydalix.mq.transcoder.Transcoder;
import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.Response;

import java.net.ConnectException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the items of one local queue, which has no local consumer, to the remote brokers whose
 * queue of the same name has one. Each {@link #run(CompletionHandler)} sends at most one item and
 * does not wait for the answer; the handler hears one outcome per run. An item that was not
 * delivered goes back into the local queue.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class LocalToRemoteQueueProcessor {
    static private final Logger logger = LoggerFactory.getLogger(LocalToRemoteQueueProcessor.class);

    private final DistributedQueueManager dqm;
    private final Queue queue;
    private final RemoteQueueInfo remoteQueue;
    private final AsyncHttpClientFactory httpFactory;
    // Incremented in run just before the post, and decremented only by the first outcome a
    // TransferHandler accepts.
    private final AtomicInteger concurrentRequests;

    public LocalToRemoteQueueProcessor(DistributedQueueManager dqm, Queue queue, RemoteQueueInfo remoteQueue, AsyncHttpClientFactory httpFactory) {
        this.dqm = dqm;
        this.queue = queue;
        this.remoteQueue = remoteQueue;
        this.httpFactory = httpFactory;
        this.concurrentRequests = new AtomicInteger();
    }

    public Queue getQueue() {
        return this.queue;
    }

    public RemoteQueueInfo getRemoteQueue() {
        return this.remoteQueue;
    }

    /**
     * @return The number of transfer requests sent and not yet answered
     */
    public int getConcurrentRequests() {
        return this.concurrentRequests.get();
    }

    /**
     * Takes one item from the local queue and sends it to the next remote broker of its queue.
     */
    public void run(CompletionHandler handler) {
        DistributedQueueConfiguration configuration = dqm.getConfiguration();
        Object item;
        try {
            // The item leaves the local queue here, so from now on each path must deliver it, put
            // it back, or drop it.
            item = queue.getTemporarySession().take(configuration.getRemotingTakeTimeout());
        } catch (QueueTimeoutException e) {
            // Nothing was taken, so nothing needs putting back; timeouts are counted apart from
            // null takes.
            dqm.incrementRemotingTakeTimeouts();
            handler.onFailure();
            return;
        } catch (InterruptedException e) {
            // Restores the interrupt flag, such as one from the transfer pool's shutdownNow, so
            // the thread can still see it.
            Thread.currentThread().interrupt();
            handler.onFailure();
            return;
        } catch (Exception e) {
            logger.warn("[" + queue.getName() + "] Unable to take item for a remote transfer", e);
            handler.onFailure();
            return;
        }
        if (item == null) {
            dqm.incrementRemotingTakeNulls();
            handler.onFailure();
            return;
        }

        TransferItem transferItem = new TransferItem(item, queue);
        Transcoder transcoder = queue.getTranscoder();
        // Null when the remote queue has no broker to send to; no counter has been touched yet, so
        // the item goes back unchanged.
        String url = remoteQueue.getNextRemoteBroker();
        if (url == null) {
            logger.debug("[{}] No remote broker left for the queue, keeping item", queue.getName());
            putBack(item);
            handler.onFailure();
            return;
        }

        AttemptCountingMQMessage message = transferItem.getMessage();
        // An AttemptCountingMQMessage carries its counts in its encoding: the peer gets this
        // delivery counted, while an item that is not delivered goes back into the local queue
        // as encoded before it (this attempt counted, the delivery not)
        byte[] undelivered = null;
        byte[] body;
        try {
            // Attempts are incremented before the check. For example, with a maximum of 3, an item
            // at 2 attempts becomes 3 and is sent; the next run makes it 4 and it is refused. A
            // refused item is not put back.
            if (message.incrementAndGetTransferAttemptsCount() > configuration.getMaxTransferAttemptsCount()) {
                throw new MaxTransferAttemptsCountException("Item " + message.getLogItemIdentifier() + " was attempted to be transferred more than "
                        + configuration.getMaxTransferAttemptsCount() + " times");
            }
            // Checked after the attempt increment. For example, with a maximum transfer count of
            // 5, an item already transferred 5 times is logged and not put back, so it leaves the
            // local queue.
            if (message.getTransferCount() >= configuration.getMaxTransferCount()) {
                logger.error("[{}] Item {} was already transferred {} times, it is not sent on", new Object[] { queue.getName(), message.getLogItemIdentifier(), message.getTransferCount() });
                handler.onFailure();
                return;
            }
            if (message == item) {
                // the remote broker keeps the count of deliveries it decodes
                undelivered = transcoder.encode(item);
                message.incrementAndGetTransferCount();
            }
            body = transcoder.encode(item);
        } catch (MaxTransferAttemptsCountException e) {
            logger.error("[{}] Item refused: {}", queue.getName(), e.getMessage());
            handler.onFailure();
            return;
        } catch (Exception e) {
            logger.error("[" + queue.getName() + "] Unable to encode item for a remote transfer", e);
            // The item goes back with its attempt count already incremented in memory.
            putBack(item);
            handler.onFailure();
            return;
        }

        // The peer learns the target queue and, when one is configured, the group from the query
        // parameters.
        String cmdurl = url + "?cmd=transfer&queue=" + queue.getName();
        if (configuration.getGroupName() != null) {
            cmdurl += "&group=" + configuration.getGroupName();
        }
        TransferHandler transfer = new TransferHandler(transferItem, undelivered, url, handler);
        // Raised before execute, so a reply handled on an I/O thread before execute returns cannot
        // decrement the counter first.
        concurrentRequests.incrementAndGet();
        try {
            // not a form: the broker servlet reads the body as the item
            httpFactory.getClient().preparePost(cmdurl).setHeader("Content-Type", "application/octet-stream").setBody(body).execute(transfer);
        } catch (Exception e) {
            // A failure to even send is settled like any other failed transfer: the counter falls,
            // the item goes back, and the handler hears one failure. The done flag keeps this from
            // counting twice if the handler was already called.
            transfer.onThrowable(e);
        }
    }

    private void putBack(Object item) {
        try {
            queue.getTemporarySession().put(item);
        } catch (Exception e) {
            // Past this point the item exists nowhere; only the log records it.
            logger.error("[" + queue.getName() + "] Unable to put undelivered item back into the queue, item lost", e);
        }
    }

    /**
     * Gets the outcome of one transfer, once: the reply, or the failure to get one.
     */
    private class TransferHandler extends AsyncCompletionHandler<TransferResponse> implements TransferResponseHandler {
        private final TransferItem transferItem;
        private final byte[] undelivered;
        private final String url;
        private final CompletionHandler handler;
        /**
         * Lets only the first of onComplete and onThrowable settle the transfer; a later call,
         * such as an error after a parsed reply, returns at once.
         */
        private final AtomicBoolean done;

        public TransferHandler(TransferItem transferItem, byte[] undelivered, String url, CompletionHandler handler) {
            this.transferItem = transferItem;
            this.undelivered = undelivered;
            this.url = url;
            this.handler = handler;
            this.done = new AtomicBoolean();
        }

        @Override
        public TransferResponse onCompleted(Response response) throws Exception {
            TransferResponse transferResponse;
            try {
                if (response.getStatusCode() != 200) {
                    // A non-200 status takes the onThrowable path: the item goes back, and no
                    // broker is marked down, since this is not a ConnectException.
                    throw new RemoteBrokerException("Unexpected status code " + response.getStatusCode() + ": " + response.getResponseBody());
                }
                transferResponse = ProtocolFactory.parseTransferResponse(response.getResponseBody());
            } catch (Exception e) {
                onThrowable(e);
                return null;
            }
            // Settles through the same method that TransferResponseHandler callers use, so both
            // share the done flag.
            onComplete(transferResponse);
            return transferResponse;
        }

        @Override
        public void onComplete(TransferResponse response) {
            if (!done.compareAndSet(false, true)) {
                return;
            }
            concurrentRequests.decrementAndGet();
            if (response.getResultCode() == 0) {
                RemoteQueueInfo.Entry entry = remoteQueue.getRemoteBrokers().get(url);
                // The entry or the broker may be missing from the state; that count is then
                // skipped, but the transfer still counts as a success.
                if (entry != null) {
                    entry.sent.incrementAndGet();
                }
                RemoteBrokerInfo broker = dqm.getDistributedQueueState().getRemoteBroker(url);
                if (broker != null) {
                    broker.incrementSent(1);
                }
                handler.onSuccess();
            } else {
                logger.warn("[{}] Transfer to {} failed with rc {}: {}", new Object[] { queue.getName(), url, response.getResultCode(), response.getMessage() });
                // The item goes back before the remote queue is marked down, so a failed transfer
                // never loses it.
                putBackUndelivered();
                // 1: no such queue there, 2: no consumer for it there
                if (response.getResultCode() == 1 || response.getResultCode() == 2) {
                    dqm.notifyQueueOnRemoteBrokerIsNoLongerAvailable(queue.getName(), url);
                }
                handler.onFailure();
            }
        }

        @Override
        public void onThrowable(Throwable t) {
            if (!done.compareAndSet(false, true)) {
                return;
            }
            concurrentRequests.decrementAndGet();
            logger.warn("[" + queue.getName() + "] Transfer to " + url + " failed: " + t);
            putBackUndelivered();
            // Only connect failures, direct or wrapped one level deep, mark the whole broker not
            // available; timeouts and other errors just put the item back.
            if (t instanceof ConnectException || t.getCause() instanceof ConnectException) {
                dqm.notifyRemoteBrokerIsNoLongerAvailable(url, queue.getName());
            }
            handler.onFailure();
        }

        private void putBackUndelivered() {
            // The decoded copy has this attempt counted but not the delivery; with no copy, the
            // taken object itself goes back.
            putBack(undelivered == null ? transferItem.getItem() : queue.getTranscoder().decode(undelivered));
        }
    }
}
