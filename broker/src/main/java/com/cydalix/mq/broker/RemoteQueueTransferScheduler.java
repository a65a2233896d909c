/*
 * Abstract base that is both the blocking work queue of Runnables handed to workers and the
 * QueueListener of every local queue it manages. Subclasses supply onNotEmpty, take, drainTo and
 * size. Here add, offer, put, poll, peek, remove and contains throw UnsupportedOperationException,
 * so callers cannot insert or inspect work directly. Adding a processor makes this scheduler the
 * queue's listener, and removing it detaches the listener first. Counters and the concurrency
 * limit are exposed through the MBean interface when JMX is enabled.
 */
package com.cydalix.mq.broker;

import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueListener;
import com.cydalix.mq.queue.QueueManager;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Provide basic {@link com.cydalix.mq.queue.QueueListener} implementation.  With the notable
 * exception of notifyNotEmpty, making this class to unobtrusive as possible.
 * </pre>
 *
 */
public abstract class RemoteQueueTransferScheduler extends AbstractQueue<Runnable> implements BlockingQueue<Runnable>, QueueListener, RemoteQueueTransferSchedulerMBean {

    static private final Logger logger = LoggerFactory.getLogger(RemoteQueueTransferScheduler.class);

    /**
     * Maps each local queue to the processor that transfers its messages. It is wrapped as a
     * synchronized map because listener callbacks and management calls may come from different
     * threads.
     */
    protected final Map<Queue, LocalToRemoteQueueProcessor> processors;
    protected final AtomicLong scheduledCount;
    /**
     * Volatile, so a limit changed through JMX is seen by worker threads without locking.
     */
    protected volatile int maxConcurrentRequests;

    public RemoteQueueTransferScheduler(int maxConcurrentRequests, QueueManager queueManager) {
        this.maxConcurrentRequests = maxConcurrentRequests;
        this.processors = Collections.synchronizedMap(new HashMap<Queue, LocalToRemoteQueueProcessor>());
        this.scheduledCount = new AtomicLong();
        // Registration happens inside the constructor, so the object is visible to the MBean
        // server as soon as it exists.
        registerMBean(queueManager);
    }

    protected void registerMBean(QueueManager queueManager) {
        // Registers only when JMX is enabled. The object name is the configured domain with a
        // fixed name key.
        if (queueManager.getConfiguration().isJmxEnabled()) {
            try {
                ObjectName name = new ObjectName(queueManager.getConfiguration().getJmxDomain() + ":name=RemoteQueueTransferScheduler");
                queueManager.getConfiguration().getMBeanServer().registerMBean(this, name);
            } catch (Exception e) {
                logger.warn("Error while attempting to register DistributedQueueManager as an MBean: {}", e.toString());
            }
        }
    }

    public void addLocalToRemoteQueueProcessor(Queue queue, LocalToRemoteQueueProcessor processor) {
        logger.debug("[{}] Adding LocalToRemoteQueueProcessor for Queue to scheduler.", queue.getName());
        // The processor is stored before the listener is set, so it is already in the map when the
        // queue first calls back.
        this.processors.put(queue, processor);
        queue.setQueueListener(this);
    }

    public void removeLocalToRemoteQueueProcessor(Queue queue) {
        logger.debug("[{}] Removing LocalToRemoteQueueProcessor for Queue from scheduler.", queue.getName());
        // The listener is cleared before the processor is removed, so the queue stops notifying
        // before its processor disappears.
        queue.setQueueListener(null);
        this.processors.remove(queue);
    }

    public int getMaxConcurrentRequests() {
        return maxConcurrentRequests;
    }

    public void setMaxConcurrentRequests(int maxConcurrentRequests) {
        this.maxConcurrentRequests = maxConcurrentRequests;
    }

    public int getLocalToRemoteQueueProcessorSize() {
        return this.processors.size();
    }

    public int getWorkListSize() {
        // Delegates to the subclass's size(), the count of pending work.
        return this.size();
    }

    public long getScheduledCount() {
        return this.scheduledCount.get();
    }

    abstract public void onNotEmpty(Queue queue);


    @Override
    abstract public Runnable take() throws InterruptedException;

    @Override
    abstract public int drainTo(Collection<? super Runnable> c);

    @Override
    abstract public int size();

    @Override
    public boolean add(Runnable r) {
        logger.trace("add(Runnable)");
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(Object o) {
        logger.trace("contains(Object)");
        throw new UnsupportedOperationException();
    }

    @Override
    public int drainTo(Collection<? super Runnable> c, int maxElements) {
        logger.trace("drainTo(Collection, int)");
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean offer(Runnable r) {
        logger.trace("offer(Runnable)");
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean offer(Runnable r, long timeout, TimeUnit unit) {
        logger.trace("offer(Runnable, long, TimeUnit)");
        throw new UnsupportedOperationException();
    }

    @Override
    public Runnable peek() {
        logger.trace("peek()");
        throw new UnsupportedOperationException();
    }

    @Override
    public Runnable poll() {
        logger.trace("poll()");
        throw new UnsupportedOperationException();
    }

    @Override
    public Runnable poll(long timeout, TimeUnit unit) {
        logger.trace("poll(long, TimeUnit)");
        throw new UnsupportedOperationException();
    }

    @Override
    public void put(Runnable r) {
        logger.trace("put(Runnable)");
        throw new UnsupportedOperationException();
    }

    @Override
    public int remainingCapacity() {
        logger.trace("remainingCapacity()");
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean remove(Object o) {
        logger.trace("remove(Object)");
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<Runnable> iterator() {
        logger.trace("iterator()");
        List<Runnable> l = new ArrayList<Runnable>();
        drainTo(l);
        return l.iterator();
    }
}
