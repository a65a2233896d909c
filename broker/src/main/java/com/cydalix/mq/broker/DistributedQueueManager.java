/*
 * Keeps the set of local-to-remote processors in line with local queue and remote queue state.
 * Listener callbacks from the queue manager, the distributed state and the processors' transfer
 * handlers do not change the processor map themselves: each wraps its work in a Runnable and
 * offers it to the events queue, which the single event thread drains. A processor is registered
 * in the map and then handed to the fair scheduler, whose queue the fixed-size transfer pool takes
 * its work from. Removing a processor takes it out of the scheduler again. start() sets all of
 * this up, and stop() takes it down in a fixed order: listeners, event thread, monitors,
 * processors, transfer threads, then the HTTP client.
 */
package com.cydalix.mq.broker;

import com.cydalix.commons.util.URL;
import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueManager;
import com.cydalix.mq.queue.QueueManagerListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the items of local queues to remote brokers. It monitors the configured remote brokers
 * into a {@link DistributedQueueState}, and gives a local queue a
 * {@link LocalToRemoteQueueProcessor} while the queue is not local-only, has no started local
 * consumer, and its remote queue of the same name is available (after the create and consumer
 * flapping delays). Every queue manager, state and transfer event is handled in order on one event
 * processor thread, which also re-checks all queues every EVENT_POLL_TIMEOUT ms so the delays are
 * honoured without another event.
 */
public class DistributedQueueManager implements DistributedQueueManagerMBean, QueueManagerListener, DistributedQueueStateListener, RemoteQueueTransferListener {
    static private final Logger logger = LoggerFactory.getLogger(DistributedQueueManager.class);

    /**
     * Both the longest wait for one event and the shortest gap between two full re-checks, in ms,
     * so a delay that expires between events is noticed about 100 ms late at most, plus the time
     * the events themselves take.
     */
    static private final long EVENT_POLL_TIMEOUT = 100;

    private final DistributedQueueConfiguration configuration;
    private final QueueManager queueManager;
    private final DistributedQueueState state;
    private final AsyncHttpClientFactory httpFactory;
    private final FairRemoteQueueTransferScheduler scheduler;
    /**
     * Local queue name to its processor; changed only by the event processor and stop().
     */
    private final ConcurrentHashMap<String, LocalToRemoteQueueProcessor> processors;
    /**
     * Unbounded FIFO of pending work for the event thread; offer does not block, so listener
     * callbacks return at once whatever the event thread is doing.
     */
    private final LinkedBlockingQueue<Runnable> events;
    private final List<RemoteBrokerMonitor> monitors;
    /**
     * Bumped by processors on transfer threads when a take times out or yields null; only read
     * back through the MBean getters.
     */
    private final AtomicLong remotingTakeTimeouts;
    private final AtomicLong remotingTakeNulls;
    /**
     * Volatile because the event loop and addEvent read it without the lock that start() and
     * stop() hold.
     */
    private volatile boolean started;
    /**
     * The three fields below are set in start() and stay null until the first start, which is why
     * the MBean getters check them for null.
     */
    private ScheduledThreadPoolExecutor monitorThreadPool;
    private ThreadPoolExecutor transferThreadPool;
    private Thread eventProcessor;

    public DistributedQueueManager(DistributedQueueConfiguration configuration, QueueManager queueManager) {
        this.configuration = configuration;
        this.queueManager = queueManager;
        this.state = new DistributedQueueState(configuration);
        this.httpFactory = new AsyncHttpClientFactory(configuration);
        // The scheduler is given the queue manager and the limit of concurrent requests; it also
        // serves below as the transfer pool's work queue.
        this.scheduler = new FairRemoteQueueTransferScheduler(configuration.getMaxConcurrentRequests(), queueManager);
        this.processors = new ConcurrentHashMap<String, LocalToRemoteQueueProcessor>();
        this.events = new LinkedBlockingQueue<Runnable>();
        this.monitors = new ArrayList<RemoteBrokerMonitor>();
        this.remotingTakeTimeouts = new AtomicLong();
        this.remotingTakeNulls = new AtomicLong();
        // Registration happens in the constructor, so JMX can see the manager before start(),
        // reporting isStarted() as false.
        registerMBean();
    }

    protected void registerMBean() {
        if (queueManager.getConfiguration().isJmxEnabled()) {
            try {
                ObjectName name = new ObjectName(queueManager.getConfiguration().getJmxDomain() + ":name=DistributedQueueManager");
                // Registering a second manager under the same JMX domain throws here; the
                // exception is only logged and the manager works without JMX.
                queueManager.getConfiguration().getMBeanServer().registerMBean(this, name);
            } catch (Exception e) {
                logger.warn("Error while attempting to register DistributedQueueManager as an MBean: {}", e.toString());
            }
        }
    }

    public DistributedQueueConfiguration getConfiguration() {
        return this.configuration;
    }

    public DistributedQueueState getDistributedQueueState() {
        return this.state;
    }

    /**
     * Returns the live map, not a copy, so callers see processors come and go as the event thread
     * changes it.
     */
    public ConcurrentHashMap<String, LocalToRemoteQueueProcessor> getQueueProcessors() {
        return this.processors;
    }

    @Override
    public synchronized void start() {
        if (started) {
            logger.warn("Ignoring start request, already started");
            return;
        }
        // Set before the listeners are added, so addEvent already accepts notices that arrive
        // before the event thread runs; they wait in the queue.
        started = true;
        state.addListener(this);
        queueManager.addListener(this);
        for (URL url : configuration.getRemoteBrokers()) {
            // Each configured URL is added to the state by its string form; monitors are then
            // built from the state's brokers, not from the configuration.
            state.addRemoteBroker(new RemoteBrokerInfo(url.toString()));
        }

        eventProcessor = new Thread(new Runnable() {
            public void run() {
                processEvents();
            }
        }, "DistributedQueueManager-EventProcessor");
        eventProcessor.start();

        // Core and maximum size are equal, so the pool holds exactly the configured number of
        // request threads; the zero keep-alive has no effect on core threads.
        transferThreadPool = new ThreadPoolExecutor(configuration.getRemotingRequestThreads(), configuration.getRemotingRequestThreads(),
                0L, TimeUnit.MILLISECONDS, scheduler);
        // the threads take their work (RemotingQueueDrains) from the scheduler, nothing is submitted
        transferThreadPool.prestartAllCoreThreads();

        monitorThreadPool = new ScheduledThreadPoolExecutor(configuration.getMonitorThreads());
        // Cleared so that a start after a stop does not keep the monitors of the earlier run.
        monitors.clear();
        for (RemoteBrokerInfo remoteBroker : state.getRemoteBrokers().values()) {
            RemoteBrokerMonitor monitor = new RemoteBrokerMonitor(configuration, state, remoteBroker, httpFactory);
            monitors.add(monitor);
            // Zero initial delay checks each broker at once; with fixed delay, the next check
            // starts the monitor interval after the previous one has ended.
            monitorThreadPool.scheduleWithFixedDelay(monitor, 0, configuration.getMonitorInterval(), TimeUnit.MILLISECONDS);
        }
        logger.info("DistributedQueueManager started with {} remote brokers", monitors.size());
    }

    @Override
    public synchronized void stop() {
        if (!started) {
            logger.warn("Ignoring stop request, already stopped");
            return;
        }
        // Cleared first so addEvent drops new notices and the event loop ends even if the
        // interrupt below lands outside the poll.
        started = false;
        queueManager.removeListener(this);
        state.removeListener(this);
        // The interrupt wakes the poll; the join then ensures no event or re-check runs while the
        // processors are removed below.
        eventProcessor.interrupt();
        try {
            eventProcessor.join();
        } catch (InterruptedException e) {
            // Restores the caller's interrupt flag; the shutdown carries on regardless.
            Thread.currentThread().interrupt();
        }
        // Events offered before started was cleared but never run are dropped here.
        events.clear();
        monitorThreadPool.shutdownNow();
        for (String name : processors.keySet()) {
            // Iterating the ConcurrentHashMap's key set while removing from it does not throw;
            // each processor leaves both the map and the scheduler.
            removeProcessor(name);
        }
        // shutdownNow interrupts the transfer threads, including those blocked taking work from
        // the scheduler.
        transferThreadPool.shutdownNow();
        try {
            // Each pool may wait the full connection timeout, so stop() can block for up to twice
            // that before the client is closed.
            monitorThreadPool.awaitTermination(configuration.getConnectionTimeout(), TimeUnit.MILLISECONDS);
            transferThreadPool.awaitTermination(configuration.getConnectionTimeout(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        httpFactory.close();
        logger.info("DistributedQueueManager stopped");
    }

    private void processEvents() {
        // Starting at 0 makes the first pass of the loop run a full re-check at once.
        long lastCheck = 0;
        while (started) {
            try {
                // Returns early when an event is waiting. For example, with events every 50 ms,
                // every event is run at once, but the full re-check still runs only once each 100
                // ms.
                Runnable event = events.poll(EVENT_POLL_TIMEOUT, TimeUnit.MILLISECONDS);
                if (event != null) {
                    event.run();
                }
                long now = System.currentTimeMillis();
                if (now - lastCheck >= EVENT_POLL_TIMEOUT) {
                    lastCheck = now;
                    checkAllQueues();
                }
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                logger.error("Unable to process distributed queue event", e);
            }
        }
    }

    private void addEvent(Runnable event) {
        if (started) {
            events.offer(event);
        }
    }

    private void checkAllQueues() {
        // The first pass covers processors whose Queue object the manager may no longer list, so a
        // destroyed queue loses its processor; the second pass covers every current queue.
        for (LocalToRemoteQueueProcessor processor : processors.values()) {
            checkQueue(processor.getQueue());
        }
        Enumeration<Queue> queues = queueManager.getQueues();
        while (queues.hasMoreElements()) {
            checkQueue(queues.nextElement());
        }
    }

    /**
     * Used for remote-queue events: a name with no local queue can only lose a leftover processor.
     */
    private void checkQueue(String name) throws Exception {
        if (queueManager.hasQueue(name)) {
            checkQueue(queueManager.getQueue(name));
        } else if (processors.containsKey(name)) {
            removeProcessor(name);
        }
    }

    /**
     * Applies the rule to one local queue: gives it a processor or takes its processor away.
     */
    private void checkQueue(Queue queue) {
        String name = queue.getName();
        RemoteQueueInfo remoteQueue = state.getRemoteQueue(name);
        // A consumer count of 0 or less counts as having no local consumer; a remote queue unknown
        // to the state makes the queue ineligible.
        boolean eligible = queue.isValid() && !queue.isLocalOnly() && queue.getConsumerCount() <= 0
                && remoteQueue != null && remoteQueue.isAvailable();
        LocalToRemoteQueueProcessor processor = processors.get(name);
        if (processor != null) {
            // The identity test drops a processor whose Queue object is not the current queue of
            // that name, as after a destroy and re-create.
            if (!eligible || processor.getQueue() != queue) {
                removeProcessor(name);
            }
        } else if (eligible) {
            long now = System.currentTimeMillis();
            // Both delays are measured from now. For example, with a create delay of 1000, a queue
            // created at t=10000 whose remote queue becomes available at t=10400 gets no processor
            // from that event; a periodic re-check at t≥11000 creates it.
            if (now - queue.getCreateTime() >= configuration.getLocalQueueCreateDelay()
                    && now - queue.getLastConsumerCountChangeTime() >= configuration.getLocalConsumerFlappingDelay()) {
                // The processor keeps the RemoteQueueInfo found at this moment for its whole life.
                processor = new LocalToRemoteQueueProcessor(this, queue, remoteQueue, httpFactory);
                processors.put(name, processor);
                scheduler.addLocalToRemoteQueueProcessor(queue, processor);
                logger.info("[{}] Transferring queue to remote brokers", name);
            }
        }
    }

    private void removeProcessor(String name) {
        // Removing twice, or removing a name without a processor, does nothing, so callers need
        // not check first.
        LocalToRemoteQueueProcessor processor = processors.remove(name);
        if (processor != null) {
            scheduler.removeLocalToRemoteQueueProcessor(processor.getQueue());
            logger.info("[{}] Stopped transferring queue to remote brokers", name);
        }
    }

    /**
     * Called from transfer threads; the atomic increment needs no lock.
     */
    void incrementRemotingTakeTimeouts() {
        remotingTakeTimeouts.incrementAndGet();
    }

    void incrementRemotingTakeNulls() {
        remotingTakeNulls.incrementAndGet();
    }

    // QueueManagerListener

    @Override
    public void notifyQueueCreated(final Queue q) {
        // Runs on the queue manager's thread and only enqueues; the eligibility check, delays
        // included, happens on the event thread.
        addEvent(new Runnable() {
            public void run() {
                checkQueue(q);
            }
        });
    }

    @Override
    public void notifyQueueDestroyed(final Queue q) {
        addEvent(new Runnable() {
            public void run() {
                LocalToRemoteQueueProcessor processor = processors.get(q.getName());
                // Only a processor built on this very Queue object is removed, so a late destroy
                // notice leaves the processor of a re-created queue of the same name alone.
                if (processor != null && processor.getQueue() == q) {
                    removeProcessor(q.getName());
                }
            }
        });
    }

    @Override
    public void notifyAtLeastOneQueueConsumerStarted(final Queue q) {
        addEvent(new Runnable() {
            public void run() {
                // Removed without the eligibility check; once consumers stop, the flapping delay
                // then holds back a new processor.
                removeProcessor(q.getName());
            }
        });
    }

    @Override
    public void notifyAllQueueConsumersStopped(Queue q) {
        // Rechecked like a new queue; because the consumer count has just changed, the flapping
        // delay usually means a later periodic re-check creates the processor.
        notifyQueueCreated(q);
    }

    // DistributedQueueStateListener

    @Override
    public void notifyRemoteBrokerAdded(RemoteBrokerInfo brokerInfo) {
    }

    @Override
    public void notifyRemoteBrokerRemoved(RemoteBrokerInfo brokerInfo) {
    }

    @Override
    public void notifyRemoteBrokerStateChanged(RemoteBrokerInfo brokerInfo, int state) {
        // a broker no longer available has had its queues' weights set to 0 already
    }

    @Override
    public void notifyRemoteQueueAdded(RemoteQueueInfo queueInfo) {
    }

    @Override
    public void notifyRemoteQueueRemoved(RemoteQueueInfo queueInfo) {
        // The state argument is not read by the event; availability is read again from the state
        // when the queue is checked.
        notifyRemoteQueueStateChanged(queueInfo, RemoteQueueInfo.STATE_NOT_AVAILABLE);
    }

    @Override
    public void notifyRemoteQueueStateChanged(final RemoteQueueInfo queueInfo, int state) {
        addEvent(new Runnable() {
            public void run() {
                try {
                    // A failure to look up the local queue is logged as a warning here, instead of
                    // reaching the event loop's error log.
                    checkQueue(queueInfo.getName());
                } catch (Exception e) {
                    logger.warn("[{}] Unable to check queue: {}", queueInfo.getName(), e.toString());
                }
            }
        });
    }

    @Override
    public void notifyRemoteQueueAttributesChanged(RemoteQueueInfo queueInfo) {
    }

    // RemoteQueueTransferListener

    @Override
    public void notifyRemoteBrokerIsNoLongerAvailable(final String remoteBrokerUrl, final String queueName) {
        addEvent(new Runnable() {
            public void run() {
                // Runs on the event thread, so this state change is ordered with the other events.
                state.updateRemoteBrokerState(remoteBrokerUrl, RemoteBrokerInfo.STATE_NOT_AVAILABLE,
                        "Unable to connect for a transfer of queue " + queueName, System.currentTimeMillis());
            }
        });
    }

    @Override
    public void notifyQueueOnRemoteBrokerIsNoLongerAvailable(final String queueName, final String remoteBrokerUrl) {
        addEvent(new Runnable() {
            public void run() {
                // Sets the weight of this broker's entry for the queue to 0; the event thread's
                // next check of the queue sees the result.
                state.updateRemoteQueueWeight(queueName, remoteBrokerUrl, 0);
            }
        });
    }

    // DistributedQueueManagerMBean

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isStopped() {
        return !started;
    }

    @Override
    public Integer getAreaId() {
        return configuration.getAreaId();
    }

    @Override
    public String getGroupName() {
        return configuration.getGroupName();
    }

    @Override
    public String[] getRemoteBrokerMonitorNames() {
        String[] names = new String[monitors.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = monitors.get(i).getRemoteBroker().getUrl();
        }
        return names;
    }

    @Override
    public int getEventQueueSize() {
        return events.size();
    }

    @Override
    public int getLocalToRemoteQueueProcessorSize() {
        return processors.size();
    }

    @Override
    public String[] getLocalToRemoteQueueProcessorNames() {
        // A snapshot of the names at the time of the call.
        return processors.keySet().toArray(new String[0]);
    }

    @Override
    public boolean isEventProcessorAlive() {
        return eventProcessor != null && eventProcessor.isAlive();
    }

    @Override
    public boolean isMonitorThreadPoolAlive() {
        return monitorThreadPool != null && !monitorThreadPool.isTerminated();
    }

    @Override
    public boolean isTransferThreadPoolAlive() {
        return transferThreadPool != null && !transferThreadPool.isTerminated();
    }

    @Override
    public int getMonitorThreadsSize() {
        return monitorThreadPool == null ? 0 : monitorThreadPool.getPoolSize();
    }

    @Override
    public int getTransferThreadsSize() {
        return transferThreadPool == null ? 0 : transferThreadPool.getPoolSize();
    }

    @Override
    public long getRemotingTakeTimeouts() {
        return remotingTakeTimeouts.get();
    }

    @Override
    public long getRemotingTakeNulls() {
        return remotingTakeNulls.get();
    }
}
