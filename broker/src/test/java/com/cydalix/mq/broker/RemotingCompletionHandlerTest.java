/*
 * Checks when a RemotingCompletionHandler calls its scheduler's complete(). The stub scheduler
 * counts those calls and overrides registerMBean with nothing.
 */
package com.cydalix.mq.broker;

import static org.junit.Assert.*;

import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueManager;

import org.junit.Test;

public class RemotingCompletionHandlerTest {
    private int completions;

    private final FairRemoteQueueTransferScheduler scheduler = new FairRemoteQueueTransferScheduler(1, null) {
        @Override
        protected void registerMBean(QueueManager queueManager) {
        }

        @Override
        public void complete(Queue queue) {
            completions++;
        }
    };

    @Test
    public void completesAtOnceWhenNothingWasSent() {
        new RemotingCompletionHandler(null, scheduler).activate(0);
        assertEquals(1, completions);
    }

    @Test
    public void completesOnceWhenAllOutcomesAreIn() {
        // Outcomes may come before activate(n). Two arrive early, activate(3) still waits, and the
        // third outcome completes once. In the second handler both outcomes come first, so
        // activate(2) completes by itself and the count reaches 2.
        RemotingCompletionHandler handler = new RemotingCompletionHandler(null, scheduler);
        handler.onSuccess();
        handler.onFailure();
        assertEquals(0, completions);
        handler.activate(3);
        assertEquals(0, completions);
        handler.onSuccess();
        assertEquals(1, completions);

        handler = new RemotingCompletionHandler(null, scheduler);
        handler.onFailure();
        handler.onSuccess();
        handler.activate(2);
        assertEquals(2, completions);
    }
}
