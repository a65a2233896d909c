/*
 * Runs a set of persistent queues through three states. start() checks or writes the run file,
 * reads or creates the map file, opens the data store and has DefaultQueueFactory rebuild every
 * queue listed in the map. Each rebuilt queue is indexed by id and by name and registered as an
 * MBean. createQueue and deleteQueue keep queueInfoMap, the map file, the two lookup maps and the
 * MBean server in step, then tell the listeners. stop() and delete() shut the queues down and
 * close the store. Mutating methods synchronize on the manager, while lookups by name read a
 * concurrent map without the lock.
 */
package com.cydalix.mq.queue.impl;

import com.cydalix.datastore.DataStore;
import com.cydalix.datastore.DataStoreFactory;
import com.cydalix.datastore.DataStoreFatalException;
import com.cydalix.mq.message.PriorityMQMessage;
import com.cydalix.mq.queue.MaxQueuesReachedException;
import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueConfiguration;
import com.cydalix.mq.queue.QueueFatalException;
import com.cydalix.mq.queue.QueueInvalidStateException;
import com.cydalix.mq.queue.QueueManager;
import com.cydalix.mq.queue.QueueManagerListener;
import com.cydalix.mq.queue.QueueTemporarySession;
import com.cydalix.mq.transcoder.Transcoder;
import com.cydalix.mq.transcoder.UTF8StringTranscoder;
import com.cydalix.mq.util.CompositeKeyUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default QueueManager. Keeps a run file ("name.run") and a map file ("name.map") in the
 * configured directory and all queue items in the data store named by the configuration.
 *
 * The run file holds the key byte lengths of the first run; a later start with other lengths
 * fails. The map file holds the QueueInfo of every queue by queue id and is rewritten whenever a
 * queue is created or deleted, so that start() can load the queues of an earlier run.
 */
public class DefaultQueueManager implements QueueManager {
    private static final Logger logger = LoggerFactory.getLogger(DefaultQueueManager.class);

    /**
     * The state codes double as indexes into STATE_NAMES, so the values and the array order must
     * stay aligned.
     */
    static private final int STATE_STOPPED = 0;
    static private final int STATE_STARTED = 1;
    static private final int STATE_DELETED = 2;
    static private final String[] STATE_NAMES = { "STOPPED", "STARTED", "DELETED" };

    /**
     * How long the health check waits for the value it put to come back.
     */
    static private final long HEALTH_CHECK_TAKE_TIMEOUT = 5000L;

    private final QueueConfiguration config;
    private final File runFile;
    private final File mapFile;
    /**
     * A copy-on-write list lets the notify loops iterate a snapshot while listeners are added or
     * removed from other threads without the manager lock.
     */
    private final CopyOnWriteArrayList<QueueManagerListener> listeners = new CopyOnWriteArrayList<QueueManagerListener>();
    /**
     * Queue ids to QueueInfo, exactly what the map file holds.
     */
    private TreeMap<Integer,QueueInfo> queueInfoMap = new TreeMap<Integer,QueueInfo>();
    /**
     * Queues by id and by name; both are empty unless started.
     */
    private final TreeMap<Integer,Queue> queueIdMap = new TreeMap<Integer,Queue>();
    /**
     * A concurrent map, so getQueue, hasQueue and getQueueCount can read it without the lock;
     * queueIdMap is only touched inside synchronized methods.
     */
    private final ConcurrentHashMap<String,Queue> queueNameMap = new ConcurrentHashMap<String,Queue>();

    /**
     * Volatile, so the unsynchronized checks in getQueue and the isStarted/isStopped getters see
     * the latest state.
     */
    private volatile int state = STATE_STOPPED;
    private DataStore ds;
    private DefaultQueueFactory queueFactory;
    /**
     * Set only by a start that finds a run file; a first start leaves the earlier value as it was.
     */
    private volatile boolean failedRestartHealthCheckTest = false;

    /**
     * Only builds the two file paths; nothing on disk is touched until start().
     */
    public DefaultQueueManager(QueueConfiguration config) {
        this.config = config;
        this.runFile = new File(config.getDirectory(), config.getName() + ".run");
        this.mapFile = new File(config.getDirectory(), config.getName() + ".map");
    }

    /**
     * Whether the named queue is local only, by the configuration's local-only patterns.
     */
    public boolean isLocalOnly(String name) {
        return config.getLocalOnlyQueues().matches(name);
    }

    /**
     * The data store opened by start(), null while stopped.
     */
    public DataStore getDataStore() {
        return this.ds;
    }

    /**
     * Queue ids to the QueueInfo of every queue, as written to the map file.
     */
    public TreeMap<Integer,QueueInfo> getQueueInfoMap() {
        // Returns the live map, not a copy; changes made through it are not written to the map
        // file.
        return this.queueInfoMap;
    }

    @Override
    public QueueConfiguration getConfiguration() {
        return this.config;
    }

    @Override
    public File getRunFile() {
        return this.runFile;
    }

    @Override
    public File getMapFile() {
        return this.mapFile;
    }

    @Override
    public boolean isStarted() {
        return this.state == STATE_STARTED;
    }

    @Override
    public boolean isStopped() {
        return this.state == STATE_STOPPED;
    }

    @Override
    public String getStateName() {
        return STATE_NAMES[this.state];
    }

    @Override
    public boolean getFailedRestartHealthCheckTest() {
        return this.failedRestartHealthCheckTest;
    }

    /**
     * Fails in both the STOPPED and the DELETED state.
     */
    private void checkStarted() throws QueueInvalidStateException {
        if (this.state != STATE_STARTED) {
            throw new QueueInvalidStateException("QueueManager must be started [state=" + getStateName() + "]");
        }
    }

    @Override
    public synchronized void start() throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException, IOException {
        // A DELETED manager fails here too, so delete() is final.
        if (this.state != STATE_STOPPED) {
            throw new QueueInvalidStateException("QueueManager can only be started when stopped [state=" + getStateName() + "]");
        }

        File dir = new File(config.getDirectory());
        // If the path exists as a plain file, isDirectory() is false and mkdirs() fails, so
        // start() throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create directory " + dir);
        }

        // the key lengths of this run must match the ones of an earlier run
        RunInfo runInfo = RunInfoFactory.create(config);
        // A first start writes the run file, so every later start in the same directory counts as
        // a restart and runs the health check below.
        boolean restarted = runFile.exists();
        if (restarted) {
            // Runs before the data store is opened, so a mismatch leaves nothing to clean up.
            runInfo.checkCompatability(RunInfoFileUtil.readRunInfo(runFile));
        } else {
            RunInfoFileUtil.writeRunInfo(runFile, runInfo);
        }

        if (mapFile.exists()) {
            this.queueInfoMap = QueueInfoFileUtil.readQueueInfoMap(mapFile);
        } else {
            this.queueInfoMap = new TreeMap<Integer,QueueInfo>();
            // An empty map file is written at once, so a later start always has one to read.
            QueueInfoFileUtil.writeQueueInfoMap(mapFile, queueInfoMap);
        }

        // Keys use the run info's byte lengths; on a restart these were just checked against the
        // run file.
        CompositeKeyUtil keyUtil = new CompositeKeyUtil(runInfo.getQueueIdByteLength(), runInfo.getItemIdByteLength());
        // Opened outside the try: if opening throws, there is no store to close.
        this.ds = DataStoreFactory.open(config.getDataStoreUrl());
        boolean loaded = false;
        // A flag and a finally, rather than a catch, so cleanup runs for any throwable while the
        // original exception still propagates unchanged.
        try {
            this.queueFactory = new DefaultQueueFactory(this, keyUtil, ds);
            TreeMap<Integer,Queue> queues = queueFactory.loadQueues(queueInfoMap);
            for (Map.Entry<Integer,Queue> entry : queues.entrySet()) {
                addQueue(entry.getKey(), entry.getValue());
            }
            loaded = true;
        } finally {
            if (!loaded) {
                // leave nothing open behind a failed start
                for (Queue queue : queueIdMap.values()) {
                    queue.shutdown();
                    unregisterMBean(queue);
                }
                queueIdMap.clear();
                queueNameMap.clear();
                closeDataStore();
            }
        }

        // Set before the health check, because the check goes through getQueue, which requires
        // STARTED.
        this.state = STATE_STARTED;
        logger.info("QueueManager " + config.getName() + " started with " + queueIdMap.size() + " queues");

        if (restarted) {
            // The check may create the health check queue, so a restart can leave one more queue
            // than the map file had.
            this.failedRestartHealthCheckTest = !verifyQueuePutTakeSuccess();
            if (this.failedRestartHealthCheckTest) {
                logger.error("Health check after restart of QueueManager " + config.getName() + " failed");
            }
        }
    }

    @Override
    public synchronized void stop() throws QueueInvalidStateException, QueueFatalException {
        checkStarted();
        for (Queue queue : queueIdMap.values()) {
            queue.shutdown();
            unregisterMBean(queue);
        }
        queueIdMap.clear();
        queueNameMap.clear();
        // The state becomes STOPPED before the close; if the close throws, the finally still
        // clears ds, so start() can run again.
        this.state = STATE_STOPPED;
        try {
            this.ds.close();
        } catch (DataStoreFatalException e) {
            throw new QueueFatalException("Unable to close data store of QueueManager " + config.getName(), e);
        } finally {
            this.ds = null;
        }
        logger.info("QueueManager " + config.getName() + " stopped");
    }

    @Override
    public synchronized void delete() throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException {
        checkStarted();
        // Iterates a copy, because deleteQueue removes entries from queueIdMap during the loop.
        for (Queue queue : new ArrayList<Queue>(queueIdMap.values())) {
            try {
                deleteQueue(queue.getName());
            } catch (InterruptedException e) {
                // Restores the interrupt flag before wrapping the exception.
                Thread.currentThread().interrupt();
                throw new QueueFatalException("Interrupted while deleting queue " + queue.getName(), e);
            }
        }
        this.state = STATE_DELETED;
        closeDataStore();
        // The return values of both deletes are ignored; a manager later built on the same
        // configuration finds no run file and starts as if for the first time.
        runFile.delete();
        mapFile.delete();
        logger.info("QueueManager " + config.getName() + " deleted");
    }

    /**
     * Logs a close failure instead of throwing, so on a failed start it cannot replace the
     * exception already propagating.
     */
    private void closeDataStore() {
        try {
            if (this.ds != null) {
                this.ds.close();
            }
        } catch (DataStoreFatalException e) {
            logger.error("Unable to close data store of QueueManager " + config.getName(), e);
        }
        this.ds = null;
    }

    //////////////////////////// CREATE METHODS ////////////////////////

    @Override
    public synchronized <E> Queue<E> createQueue(Class<? extends InitializingQueue> queueClass, Map<String, Object> initProperties, String name, Class<E> elementClass, Transcoder<E> transcoder) throws QueueInvalidStateException, QueueFatalException, MaxQueuesReachedException, InterruptedException, DataStoreFatalException {
        checkStarted();
        // Only the name is checked for uniqueness; element class and transcoder may differ between
        // queues.
        if (queueNameMap.containsKey(name)) {
            throw new QueueFatalException("Queue " + name + " already exists");
        }

        // the lowest queue id not in use
        int queueId = 0;
        // Ids are reused lowest first: with ids 0 and 2 in use the new queue gets 1, and after id
        // 0 is deleted the next queue gets 0.
        while (queueInfoMap.containsKey(queueId)) {
            queueId++;
        }
        // Example: with maxQueues 2 and ids 0 and 1 taken, queueId reaches 2 and creation fails.
        if (queueId >= config.getMaxQueues()) {
            throw new MaxQueuesReachedException("Unable to create queue " + name + ", max queues " + config.getMaxQueues() + " reached");
        }

        // Built before anything is recorded, so if the factory throws, the maps and the map file
        // are untouched.
        Queue<E> queue = queueFactory.createQueue(queueClass, initProperties, queueId, name, elementClass, transcoder);

        queueInfoMap.put(queueId, new QueueInfo(name, queueClass, elementClass, transcoder.getClass()));
        try {
            QueueInfoFileUtil.writeQueueInfoMap(mapFile, queueInfoMap);
        } catch (IOException e) {
            // Rolls back the entry and shuts the new queue down, so memory matches the file; the
            // queue was never added to the lookup maps or the MBean server.
            queueInfoMap.remove(queueId);
            queue.shutdown();
            throw new QueueFatalException("Unable to write map file " + mapFile + " for queue " + name, e);
        }

        // Made visible by name and id only after the map file holds it.
        addQueue(queueId, queue);
        logger.info("Created queue " + name + " with id=" + queueId);

        // Listeners are called while the manager lock is held.
        for (QueueManagerListener l : listeners) {
            l.notifyQueueCreated(queue);
        }
        return queue;
    }

    @Override
    public <E> Queue<E> createQueue(String name, Class<E> elementClass, Transcoder<E> transcoder) throws QueueInvalidStateException, QueueFatalException, MaxQueuesReachedException, InterruptedException, DataStoreFatalException {
        return createQueue(DefaultQueue.class, null, name, elementClass, transcoder);
    }

    /**
     * The map file records DefaultPriorityQueue with the element class and the class of the
     * element's transcoder.
     */
    @Override
    public <E> Queue<PriorityMQMessage<E>> createPriorityQueue(String name, Class<E> elementClass, Transcoder<E> transcoder) throws QueueInvalidStateException, QueueFatalException, MaxQueuesReachedException, InterruptedException, DataStoreFatalException {
        Queue queue = createQueue(DefaultPriorityQueue.class, null, name, elementClass, transcoder);
        // An unchecked cast: the queue is created with element class E, and only the caller's type
        // claims it carries PriorityMQMessage values.
        return (Queue<PriorityMQMessage<E>>)queue;
    }

    /**
     * Shared by start() and createQueue(); with JMX disabled the registration does nothing.
     */
    private void addQueue(int queueId, Queue queue) {
        queueIdMap.put(queueId, queue);
        queueNameMap.put(queue.getName(), queue);
        registerMBean(queue);
    }

    /////////////////////////// GET METHODS ///////////////////////////////

    @Override
    public <E> Queue<E> getQueue(String name) throws QueueInvalidStateException {
        checkStarted();
        // An unchecked cast to the caller's type; an unknown name gives null.
        return (Queue<E>)queueNameMap.get(name);
    }

    @Override
    public boolean hasQueue(String name) {
        // No state check: while stopped the maps are empty, so this gives false.
        return queueNameMap.containsKey(name);
    }

    @Override
    public synchronized Enumeration<Queue> getQueues() {
        // Copies the values in ascending id order, so later creates and deletes do not affect the
        // enumeration.
        return Collections.enumeration(new ArrayList<Queue>(queueIdMap.values()));
    }

    @Override
    public int getQueueCount() {
        return queueNameMap.size();
    }

    /////////////////////////// DELETE METHODS ///////////////////////////

    @Override
    public synchronized boolean deleteQueue(String name) throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException, InterruptedException {
        checkStarted();
        Queue queue = queueNameMap.get(name);
        // An unknown name, or a queue whose delete() returns false, gives false and leaves every
        // map unchanged.
        if (queue == null || !queue.delete()) {
            return false;
        }

        queueIdMap.remove(queue.getId());
        queueNameMap.remove(name);
        // The queue leaves all three maps before the file is written.
        queueInfoMap.remove(queue.getId());
        try {
            QueueInfoFileUtil.writeQueueInfoMap(mapFile, queueInfoMap);
        } catch (IOException e) {
            throw new QueueFatalException("Unable to write map file " + mapFile + " after deleting queue " + name, e);
        } finally {
            // Runs even when the map file write fails, so the MBean is removed and the listeners
            // hear of the deletion either way.
            unregisterMBean(queue);
            logger.info("Deleted queue " + name);
            for (QueueManagerListener l : listeners) {
                l.notifyQueueDestroyed(queue);
            }
        }
        return true;
    }

    //////////////////////////// LISTENERS ////////////////////////////////

    @Override
    public void addListener(QueueManagerListener l) {
        listeners.add(l);
    }

    @Override
    public void removeListener(QueueManagerListener l) {
        listeners.remove(l);
    }

    /**
     * Called by a queue when its first consumer starts; passed on to every listener.
     */
    public void notifyAtLeastOneQueueConsumerStarted(Queue q) {
        for (QueueManagerListener l : listeners) {
            l.notifyAtLeastOneQueueConsumerStarted(q);
        }
    }

    /**
     * Called by a queue once all its consumers stopped; passed on to every listener.
     */
    public void notifyAllQueueConsumersStopped(Queue q) {
        for (QueueManagerListener l : listeners) {
            l.notifyAllQueueConsumersStopped(q);
        }
    }

    //////////////////////////// HEALTH CHECK /////////////////////////////

    /**
     * Puts a value into the health check queue (created as a String queue if missing) and takes
     * values back until it returns. Values an earlier check left behind are taken on the way.
     */
    @Override
    public synchronized boolean verifyQueuePutTakeSuccess() {
        // The name is read on each call, so a changed configuration takes effect on the next
        // check.
        String name = config.getHealthCheckQueueName();
        try {
            Queue<String> queue = getQueue(name);
            if (queue == null) {
                // Creation can throw, for instance when maxQueues is reached; the catch below
                // turns that into false.
                queue = createQueue(name, String.class, new UTF8StringTranscoder());
            }
            QueueTemporarySession<String> session = queue.getTemporarySession();
            // The timestamp tells this value apart from values that earlier checks left in the
            // queue.
            String value = "health check " + System.currentTimeMillis();
            session.put(value);
            String taken;
            do {
                taken = session.take(HEALTH_CHECK_TAKE_TIMEOUT);
            } while (taken != null && !value.equals(taken));
            // Null means a take waited HEALTH_CHECK_TAKE_TIMEOUT milliseconds without getting a
            // value.
            return taken != null;
        } catch (Exception e) {
            logger.error("Put/take health check on queue " + name + " failed", e);
            return false;
        }
    }

    //////////////////////////// JMX //////////////////////////////////////

    private ObjectName createObjectName(Queue queue) throws Exception {
        // The name is quoted, so characters such as commas or colons still form a valid
        // ObjectName; queue q becomes domain:type=Queue,name="q".
        return new ObjectName(config.getJmxDomain() + ":type=Queue,name=" + ObjectName.quote(queue.getName()));
    }

    private void registerMBean(Queue queue) {
        // Only queues that implement QueueMXBean are registered.
        if (!config.isJmxEnabled() || !(queue instanceof QueueMXBean)) {
            return;
        }
        try {
            config.getMBeanServer().registerMBean(queue, createObjectName(queue));
        } catch (Exception e) {
            // A failed registration is only logged; the queue stays in the maps and usable.
            logger.warn("Unable to register queue " + queue.getName() + " as an MBean: {}", e.toString());
        }
    }

    private void unregisterMBean(Queue queue) {
        if (!config.isJmxEnabled() || !(queue instanceof QueueMXBean)) {
            return;
        }
        try {
            MBeanServer server = config.getMBeanServer();
            ObjectName name = createObjectName(queue);
            // The isRegistered check means a queue whose registration failed is skipped without an
            // exception.
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
        } catch (Exception e) {
            logger.warn("Unable to unregister MBean of queue " + queue.getName() + ": {}", e.toString());
        }
    }
}
