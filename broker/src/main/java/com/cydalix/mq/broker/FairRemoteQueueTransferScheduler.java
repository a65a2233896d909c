/*
 * Schedules local-to-remote transfers by keeping a duplicate-free FIFO of queues that have work,
 * and turning each taken queue into a RemotingQueueDrain. A queue enters the list when its
 * processor is registered, when onNotEmpty fires, and through complete if elements remain after a
 * drain. Removing the processor takes the queue out of the list. Because a queue can wait only
 * once, a busy queue re-enters at the tail instead of jumping ahead of queues already waiting.
 */
package com.cydalix.mq.broker;

import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FairRemoteQueueTransferScheduler extends RemoteQueueTransferScheduler {
    static private final Logger logger = LoggerFactory.getLogger(FairRemoteQueueTransferScheduler.class);
    
    private final NoDupBlockingQueue<Queue> workList; 
   
    public FairRemoteQueueTransferScheduler(int maxConcurrentRequests, QueueManager queueManager) {
        super(maxConcurrentRequests, queueManager);
        workList = new NoDupBlockingQueue<>();
    }

    @Override
    public void addLocalToRemoteQueueProcessor(Queue queue, LocalToRemoteQueueProcessor processor) {
        super.addLocalToRemoteQueueProcessor(queue, processor);
        add(queue);
    }

    @Override
    public void removeLocalToRemoteQueueProcessor(Queue queue) {
        // The queue leaves the work list before its processor is dropped, which narrows the window
        // in which a taken queue has no processor. getNextRemoteTransfer still checks for that
        // case.
        remove(queue);
        super.removeLocalToRemoteQueueProcessor(queue);
    }

    /**
     * Loops until it finds a queue that still has a registered processor. Queues whose processor
     * was removed after they were listed are skipped, and the method blocks in take until another
     * queue arrives.
     */
    protected synchronized Runnable getNextRemoteTransfer() throws InterruptedException {
        logger.trace("getNextRemoteTransfer()");
        RemotingQueueDrain r = null;
        do {
            Queue q = workList.take();
            if(q != null) {
                if(processors.get(q) != null) {
                    logger.trace("[{}] Queue from getNext(), returning RemotingQueueDrain.", q.getName());
                    r = new RemotingQueueDrain(q, processors.get(q), maxConcurrentRequests, this);
                } else {
                    logger.trace("[{}] Queue from getNext(), but L2R was already killed/null.", q.getName());
                }
            } else {
                // take() blocks until an item is available, so this should never happen
                logger.warn("Queue from getNext() was null, something is now WRONG.");
            }
        } while (r == null);
        
        return r;
    }

    /**
     * The queue is put back only while it reports a positive size. An empty queue waits for
     * onNotEmpty to bring it back.
     */
    public void complete(Queue queue) {
        long s = queue.getSize();
        logger.trace("[{}] Drain complete, Queue has {} elements.", queue.getName(), Long.valueOf(s));
        
        if (s > 0) {
            add(queue);
        }
    }

    public void remove(Queue item) {
        workList.remove(item);
    }

    public void add(Queue item) {
        logger.trace("[{}] Attempting to add Queue to workList.", item.getName());
        if (workList.add(item)) {
            logger.trace("[{}] Added Queue to workList.", item.getName());
        } else {
            logger.trace("[{}] No need to add Queue, already present.", item.getName());
        }
    }

    @Override
    public void onNotEmpty(Queue queue) {
        logger.trace("[{}] Called onNotEmpty for Queue id={}", queue.getName(), Integer.valueOf(queue.getId()));
        add(queue);
    }

    @Override
    public Runnable take() throws InterruptedException {
        logger.trace("take()");
        try {
            return getNextRemoteTransfer();
        } finally {
            scheduledCount.incrementAndGet();
        }
    }

    @Override
    public int drainTo(Collection<? super Runnable> c) {
        logger.trace("drainTo(Collection)");
        int i = 0;
     
        List<Queue> qs = new ArrayList<>();
        workList.drainTo(qs);
        for(Queue q : qs){
            Runnable r = new RemotingQueueDrain(q, processors.get(q), maxConcurrentRequests, this);
            c.add(r);
            i++;
        }
        return i;
    }

    @Override
    public int size() {
        logger.trace("size()");
        return workList.size();
    }

}
