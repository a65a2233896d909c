package com.cydalix.mq.broker;

import com.cydalix.mq.queue.Queue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared by the transfers one {@link RemotingQueueDrain} starts: once {@link #activate(int)} has
 * said how many were started and that many outcomes are in, the queue is handed back to the
 * scheduler, exactly once. Outcomes may arrive before activate; activate(0) completes at once.
 */
public class RemotingCompletionHandler implements CompletionHandler {

    private final Queue queue;
    private final FairRemoteQueueTransferScheduler scheduler;
    private final AtomicInteger outcomes;
    /**
     * -1 until activate is called.
     */
    private volatile int expected;
    private final AtomicBoolean completed;

    public RemotingCompletionHandler(Queue queue, FairRemoteQueueTransferScheduler scheduler) {
        this.queue = queue;
        this.scheduler = scheduler;
        this.outcomes = new AtomicInteger();
        this.expected = -1;
        this.completed = new AtomicBoolean();
    }

    /**
     * @param requests The number of transfers started, each of which reports one outcome
     */
    public void activate(int requests) {
        // Written before checkComplete, and volatile, so an outcome arriving on another thread
        // sees it.
        this.expected = requests;
        checkComplete();
    }

    @Override
    public void onSuccess() {
        outcomes.incrementAndGet();
        checkComplete();
    }

    @Override
    public void onFailure() {
        outcomes.incrementAndGet();
        checkComplete();
    }

    private void checkComplete() {
        // Read once, so the -1 test and the comparison use the same value.
        int n = this.expected;
        // Outcomes past the expected count still pass the test, so the compareAndSet keeps
        // complete() to one call; e.g. activate(2) then three outcomes completes once.
        if (n >= 0 && outcomes.get() >= n && completed.compareAndSet(false, true)) {
            scheduler.complete(queue);
        }
    }
}
