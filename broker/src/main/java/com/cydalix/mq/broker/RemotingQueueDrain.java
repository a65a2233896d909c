package com.cydalix.mq.broker;

import com.cydalix.mq.queue.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Assists {@link com.cydalix.mq.broker.FairRemoteQueueTransferScheduler}
 * by creating an operation which can be scheduled for execution on a
 * Queue.  The maxConcurrentRequests and current number of active
 * requests on the associated LocalToRemoteQueueProcessor are used to
 * determine if an immediate attempt to complete the transfer of
 * messages for the Queue should be attempted.
 * </pre>
 *
 */
public class RemotingQueueDrain implements Runnable {

    static private final Logger logger = LoggerFactory.getLogger(RemotingQueueDrain.class);

    private Queue queue;
    private LocalToRemoteQueueProcessor processor;
    private int maxConcurrentRequests;
    private FairRemoteQueueTransferScheduler scheduler;

    public RemotingQueueDrain(Queue queue, LocalToRemoteQueueProcessor processor, int maxConcurrentRequests, FairRemoteQueueTransferScheduler scheduler) {
        this.queue = queue;
        this.processor = processor;
        this.maxConcurrentRequests = maxConcurrentRequests;
        this.scheduler = scheduler;
    }

    /**
     * Exceptions are logged and swallowed so the executing thread survives. In that case the queue
     * is not handed back to the scheduler.
     */
    public void run() {
        try {
            doRun();
        } catch (Exception e) {
            logger.warn("[" + queue.getName() + "] Error running RemotingQueueDrain: ", e);
        }
	}

    private void doRun() {
        int takes = 0;
        int size = (int) queue.getSize();
        // Free request slots. A negative value sends nothing and reaches activate(0).
        int slots = (maxConcurrentRequests - processor.getConcurrentRequests());
        logger.trace("[{}] {}/{} slots available, and {} messages in Queue",
                queue.getName(), slots, maxConcurrentRequests, size);
        if (size > 0) {
            // No free slot: the queue is returned to the scheduler so it can be tried again later.
            if (slots == 0) {
                // resubmit queue to list of elements waiting for a slot on the remote servers
                scheduler.complete(queue);
            } else {
                RemotingCompletionHandler handler = new RemotingCompletionHandler(queue, scheduler);
                // Sends min(size, slots). Example: 10 messages, max 4, 1 active gives 3 sends.
                for (int i = 0; i < size && i < slots; i++) {
                    // attempt an immediate send of the request
                    processor.run(handler);
                    takes++;
                }
                // Called only after the loop, with the number of requests actually started.
                handler.activate(takes);
            }
        }
        logger.trace("[{}] Took {} items from Queue.", queue.getName(), takes);
    }
}
